// Stand-in for blaze3d's GPU buffer: holds nothing on a GPU, only whether it was closed.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
