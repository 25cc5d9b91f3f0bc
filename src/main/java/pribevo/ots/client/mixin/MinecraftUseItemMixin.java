package pribevo.ots.client.mixin;

import pribevo.ots.client.pick.GhostPlaceBlock;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MinecraftUseItemMixin {
    /**
     * Ticks until the next right-click may fire, so holding the use key does not place a block
     * every tick.
     */
    private static final int RIGHT_CLICK_DELAY_TICKS = 4;

    // When GhostPlaceBlock places into a ghost block, vanilla item use is skipped
    // and the right-click cooldown is set as if a normal use had happened.
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void ots$placeIntoGhostBlock(CallbackInfo ci) {
        Minecraft client = (Minecraft) (Object) this;
        // When nothing was placed, vanilla item use runs as usual and the cooldown is left alone.
        if (!GhostPlaceBlock.tryPlace(client)) return;
        ((MinecraftAccessor) client).ots$setRightClickDelay(RIGHT_CLICK_DELAY_TICKS);
        // The cancel comes after the delay is set, so a ghost place always leaves a cooldown
        // behind.
        ci.cancel();
    }
}
