// Stand-in for Minecraft's Player: profile, inventory, game mode and the chat it receives.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private boolean creative;

    protected Player(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Ignores the hand and always returns the selected slot's stack; there is no offhand here.
     */
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelectedItem();
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public boolean isCreative() {
        return creative;
    }

    public boolean hasInfiniteMaterials() {
        return creative;
    }

    /**
     * Fixed at 4.5 here, where Minecraft reads the player's block interaction range attribute.
     */
    public double blockInteractionRange() {
        return 4.5;
    }

    /**
     * Empty here, where Minecraft starts the arm swing animation.
     */
    public void swing(InteractionHand hand) {
    }

    /** Chat to this player: printed, and kept for a reader. */
    public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("[chat " + profile.name() + "] " + message.getString());
    }

    public List<Component> messages() {
        return messages;
    }
}
