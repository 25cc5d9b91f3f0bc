// Stand-in for blaze3d's GPU buffer: holds nothing on a GPU, only a copy of the bytes it was created with
// (so a recorded draw can be read back) and whether it was closed.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(ByteBuffer data) {
        this.data = ByteBuffer.allocate(data.remaining()).order(ByteOrder.nativeOrder()).put(data.duplicate()).flip();
    }

    /** The bytes the buffer was created with, in native order. */
    public ByteBuffer data() {
        return data.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only marks the buffer closed here; in blaze3d, closing a buffer releases its GPU
        // storage.
        closed = true;
    }
}
