// Stand-in for Minecraft's per-frame camera state: position, frustum and matrices (identity until a frame sets them).
package net.minecraft.client.renderer.state.level;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum = new Frustum();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}
