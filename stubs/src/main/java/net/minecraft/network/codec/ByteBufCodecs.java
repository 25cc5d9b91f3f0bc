// Stand-in for Minecraft's ByteBufCodecs: codecs of plain values over a netty ByteBuf (var-ints, UTF-8, byte arrays).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(ByteBuf buf) {
            return buf.readBoolean();
        }

        @Override
        public void encode(ByteBuf buf, Boolean value) {
            buf.writeBoolean(value);
        }
    };

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(ByteBuf buf) {
            return readVarLong(buf, 10);
        }

        @Override
        public void encode(ByteBuf buf, Long value) {
            writeVarLong(buf, value);
        }
    };

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            return (int) readVarLong(buf, 5);
        }

        @Override
        public void encode(ByteBuf buf, Integer value) {
            writeVarLong(buf, value & 0xFFFFFFFFL);
        }
    };

    /**
     * Has no length limit here; Minecraft's STRING_UTF8 rejects strings over 32767 characters both
     * ways.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = byteArray(Integer.MAX_VALUE).map(
            bytes -> new String(bytes, StandardCharsets.UTF_8), text -> text.getBytes(StandardCharsets.UTF_8));

    private ByteBufCodecs() {
    }

    /** A var-int length then the bytes; longer than {@code maxSize} fails both ways. */
    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            @Override
            public byte[] decode(ByteBuf buf) {
                int size = VAR_INT.decode(buf);
                if (size < 0 || size > maxSize || size > buf.readableBytes()) {
                    throw new DecoderException("Byte array of " + size + " bytes (limit " + maxSize + ", "
                            + buf.readableBytes() + " readable)");
                }
                byte[] bytes = new byte[size];
                buf.readBytes(bytes);
                return bytes;
            }

            @Override
            public void encode(ByteBuf buf, byte[] value) {
                if (value.length > maxSize) throw new EncoderException("Byte array of " + value.length + " bytes (limit " + maxSize + ")");
                VAR_INT.encode(buf, value.length);
                buf.writeBytes(value);
            }
        };
    }

    // Seven bits per byte, low group first, the high bit marking that more follow.
    private static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    private static long readVarLong(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("Var-int longer than " + maxBytes + " bytes");
    }
}
