/*
 * Lets GhostPickBlock.tryPick handle each pick-block press first, and cancels Minecraft's own
 * pickBlockOrEntity when it returns true.
 */
package pribevo.ots.client.mixin;

import pribevo.ots.client.pick.GhostPickBlock;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MinecraftPickBlockMixin {
    // Skips vanilla pick-block whenever GhostPickBlock has handled the pick itself.
    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void ots$pickGhostBlock(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a Minecraft subtype at
        // compile time.
        if (GhostPickBlock.tryPick((Minecraft) (Object) this)) ci.cancel();
    }
}
