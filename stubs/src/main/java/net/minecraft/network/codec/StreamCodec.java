// Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back, field by field.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override
            public O decode(B buf) {
                return to.apply(self.decode(buf));
            }

            @Override
            public void encode(B buf, O value) {
                self.encode(buf, from.apply(value));
            }
        };
    }

    /**
     * Only two to five fields are supported here; Minecraft's StreamCodec also has composites for
     * one field and for more than five.
     */
    @SuppressWarnings("unchecked")
    static <B, C, T1, T2> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            BiFunction<T1, T2, C> constructor) {
        return fields(v -> constructor.apply((T1) v[0], (T2) v[1]), c1, g1, c2, g2);
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            Function3<T1, T2, T3, C> constructor) {
        return fields(v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2]), c1, g1, c2, g2, c3, g3);
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            Function4<T1, T2, T3, T4, C> constructor) {
        return fields(v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]), c1, g1, c2, g2, c3, g3, c4, g4);
    }

    @SuppressWarnings("unchecked")
    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1,
            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5,
            Function5<T1, T2, T3, T4, T5, C> constructor) {
        return fields(v -> constructor.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]),
                c1, g1, c2, g2, c3, g3, c4, g4, c5, g5);
    }

    /** The composites' one codec: each (codec, getter) pair in turn, the values read in that order. */
    @SuppressWarnings("unchecked")
    private static <B, C> StreamCodec<B, C> fields(Function<Object[], C> constructor, Object... codecsAndGetters) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buf) {
                Object[] values = new Object[codecsAndGetters.length / 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((StreamCodec<? super B, ?>) codecsAndGetters[2 * i]).decode(buf);
                }
                return constructor.apply(values);
            }

            @Override
            public void encode(B buf, C value) {
                for (int i = 0; i < codecsAndGetters.length; i += 2) {
                    ((StreamCodec<? super B, Object>) codecsAndGetters[i])
                            .encode(buf, ((Function<C, ?>) codecsAndGetters[i + 1]).apply(value));
                }
            }
        };
    }
}
