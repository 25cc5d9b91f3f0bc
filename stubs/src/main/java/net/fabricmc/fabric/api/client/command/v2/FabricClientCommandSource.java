// Stand-in for Fabric API's FabricClientCommandSource: where a client command reports back.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Only feedback and errors. Fabric API's interface also gives the client and the player.
 */
public interface FabricClientCommandSource extends SharedSuggestionProvider {
    void sendFeedback(Component message);

    void sendError(Component message);
}
