// Stand-in for blaze3d's render pass: keeps its pipeline, buffers, model-view and colour modulator, and records
// each draw with them instead of drawing.
package com.mojang.blaze3d.systems;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderPass implements AutoCloseable {
    private final List<Draw> draws;
    private RenderPipeline pipeline;
    private GpuBuffer vertexBuffer;
    private GpuBuffer indexBuffer;
    private final Matrix4f modelView = new Matrix4f();
    private float alpha = 1.0F;

    RenderPass(List<Draw> draws) {
        this.draws = draws;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setVertexBuffer(GpuBuffer buffer) {
        vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer) {
        indexBuffer = buffer;
    }

    public void bindTexture(Identifier texture) {
    }

    public void setModelView(Matrix4fc modelView) {
        this.modelView.set(modelView);
    }

    public void setColorModulator(float red, float green, float blue, float alpha) {
        this.alpha = alpha;
    }

    public void drawIndexed(int baseVertex, int indexCount) {
        // The draw is recorded instead of being sent to the GPU as in blaze3d.
        draws.add(new Draw(pipeline, new Matrix4f(modelView), alpha, vertexBuffer, indexBuffer, baseVertex,
                indexCount));
    }

    @Override
    public void close() {
    }

    /** One indexed draw: indices {@code 0..indexCount} of the index buffer, each plus {@code baseVertex}. */
    public record Draw(RenderPipeline pipeline, Matrix4f modelView, float alpha, GpuBuffer vertexBuffer,
            GpuBuffer indexBuffer, int baseVertex, int indexCount) {
    }
}
