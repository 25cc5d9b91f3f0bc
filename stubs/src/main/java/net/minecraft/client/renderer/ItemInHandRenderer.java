// Stand-in for Minecraft's held-item renderer: the hand-swing animation it would start is not shown.
package net.minecraft.client.renderer;

import net.minecraft.world.InteractionHand;

public class ItemInHandRenderer {
    public void itemUsed(InteractionHand hand) {
    }
}
