// Stand-in for blaze3d's GPU device: hands out buffers that hold no GPU memory and passes that draw nothing.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer();
    }

    public RenderPass createRenderPass(Supplier<String> label) {
        return new RenderPass();
    }
}
