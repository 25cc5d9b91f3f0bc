// Stand-in for Minecraft's InteractionResult: whether a use succeeded and who swings the arm.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success(SwingSource.CLIENT);
    InteractionResult PASS = new InteractionResult() {
    };

    record Success(SwingSource swingSource) implements InteractionResult {
    }

    /**
     * Only CLIENT exists here; Minecraft also has NONE and SERVER.
     */
    enum SwingSource {
        CLIENT
    }
}
