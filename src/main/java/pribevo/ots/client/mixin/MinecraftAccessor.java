package pribevo.ots.client.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Write access to Minecraft's right-click cooldown, used after a ghost-block place.
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    /**
     * The field name must match the target field in Minecraft exactly, or the mixin fails to apply
     * when loaded.
     */
    @Accessor("rightClickDelay")
    void ots$setRightClickDelay(int delay);
}
