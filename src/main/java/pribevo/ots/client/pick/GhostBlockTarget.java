package pribevo.ots.client.pick;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GhostBlockTarget {
    private GhostBlockTarget() {
    }

    /**
     * Casts from the camera entity's eye, interpolated to the current partial tick. This keeps the
     * pick in line with what is rendered this frame.
     */
    public static Optional<GhostBlockHit> current() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Entity camera = minecraft.getCameraEntity();
        if (player == null || camera == null) {
            return Optional.empty();
        }

        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 from = camera.getEyePosition(partialTick);
        Vec3 direction = camera.getViewVector(partialTick);
        return GhostBlockPicker.pick(from, direction, pickDistance(minecraft, from, player.blockInteractionRange()));
    }

    // Ghost blocks behind the vanilla hit target are not pickable
    private static double pickDistance(Minecraft minecraft, Vec3 from, double blockInteractionRange) {
        HitResult hitResult = minecraft.hitResult;
        // With no vanilla hit, or a miss, the full interaction range applies.
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) {
            return blockInteractionRange;
        }

        return Math.min(blockInteractionRange, hitResult.getLocation().distanceTo(from));
    }
}
