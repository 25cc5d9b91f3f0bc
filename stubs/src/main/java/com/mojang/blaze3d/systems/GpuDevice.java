// Stand-in for blaze3d's GPU device: hands out buffers that keep their bytes and passes that draw nothing but
// record their draws here, for the host to read back.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class GpuDevice {
    /** Every draw of every pass, in order, until the host clears it. */
    public final List<RenderPass.Draw> draws = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        // Label and usage are ignored, and nothing reaches the GPU, unlike in blaze3d.
        return new GpuBuffer(data);
    }

    public RenderPass createRenderPass(Supplier<String> label) {
        return new RenderPass(draws);
    }
}
