// Stand-in for Minecraft's Entity: an id, a position and a view direction (yaw/pitch in degrees).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    /** Moves the entity; yaw 0 looks south (+z), pitch 90 straight down. */
    public void moveTo(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * partialTick is ignored and the eye height is fixed at 1.62, unlike Minecraft's, which
     * interpolates and uses each entity's height.
     */
    public Vec3 getEyePosition(float partialTick) {
        return position.add(0, 1.62, 0);
    }

    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
