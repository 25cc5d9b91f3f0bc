// Stand-in for blaze3d's render pass: accepts its buffers, texture, uniforms and draws, and draws nothing.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setVertexBuffer(GpuBuffer buffer) {
    }

    public void setIndexBuffer(GpuBuffer buffer) {
    }

    public void bindTexture(Identifier texture) {
    }

    public void setModelView(Matrix4fc modelView) {
    }

    public void setColorModulator(float red, float green, float blue, float alpha) {
    }

    public void drawIndexed(int baseVertex, int indexCount) {
    }

    @Override
    public void close() {
    }
}
