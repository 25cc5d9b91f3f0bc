// Stand-in for Minecraft's client: the one client instance with its player, level, screens and services, and tasks for the client thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public ClientLevel level;
    public LocalPlayer player;

    /** Named by the use-item mixin's accessor. */
    private int rightClickDelay;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    /**
     * A fixed partial tick of 1, unlike Minecraft, where it runs from 0 to 1 between ticks.
     */
    private final DeltaTracker deltaTracker = ignoreFrozen -> 1.0F;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Joins {@code server}'s world as {@code player}; null for both leaves it. */
    public void connect(IntegratedServer server, LocalPlayer player) {
        this.singleplayerServer = server;
        this.player = player;
        this.level = player == null ? null : player.level();
        this.gameMode = player == null ? null : new MultiPlayerGameMode();
        this.hitResult = null;
    }

    /** Queues {@code task} for the client thread's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host calls this at the start of each client tick. */
    public void runPendingTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public Entity getCameraEntity() {
        return player;
    }

    /** The multiplayer server joined, null in singleplayer. */
    public ServerData getCurrentServer() {
        // Always null here, so nothing ever runs as joined to a multiplayer server.
        return null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The pick-block key (the pick-block mixin goes first): the targeted block's item into the main hand. */
    public void pickBlockOrEntity() {
        // Only a targeted block is picked, and only on the client; unlike Minecraft, entities are
        // ignored and nothing is sent to the server.
        if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        ItemStack stack = new ItemStack(level.getBlockState(hit.getBlockPos()).getBlock());
        Inventory inventory = player.getInventory();
        int slot = inventory.findSlotMatchingItem(stack);
        if (Inventory.isHotbarSlot(slot)) {
            inventory.setSelectedSlot(slot);
        } else if (player.hasInfiniteMaterials()) {
            inventory.addAndPickItem(stack);
        }
    }

    /** The use key (the use-item mixin goes first): the held item used on the targeted block. */
    public void startUseItem() {
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
        }
    }
}
