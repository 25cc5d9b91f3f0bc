package pribevo.ots.client.atlas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.core.block.BlockAtlasJson;
import pribevo.ots.platform.Platform;

import net.minecraft.network.chat.Component;

/** The {@code /ots_dump_atlas} dev command: builds the atlas and writes it to {@code gameDir/ots/vanilla_atlas.json}. */
public final class AtlasDumpCommand {

    private AtlasDumpCommand() {}

    public static void init() {
        ClientPlatform.get().registerDevCommand("ots_dump_atlas", AtlasDumpCommand::run);
    }

    /** Builds the atlas in dev mode and writes it to disk. */
    private static void run(OtsCommandSource source) {
        // The dump keeps to vanilla blocks, as the bundled atlas does.
        ClientBlockAtlas clientAtlas = RuntimeAtlasBuilder.build(true);
        String json = BlockAtlasJson.serialize(clientAtlas.atlas());

        Path out = Platform.get().gameDir().resolve("ots").resolve("vanilla_atlas.json");
        try {
            // createDirectories does nothing when the folder already exists. writeString replaces
            // an earlier dump.
            Files.createDirectories(out.getParent());
            Files.writeString(out, json);
        } catch (IOException e) {
            // A failed write reports to the source and returns, so no success message follows.
            source.sendError(Component.literal("Failed to write " + out + ": " + e.getMessage()));
            return;
        }
        source.sendFeedback(Component.literal(
                "Dumped " + (clientAtlas.atlas().size() - 1) + " vanilla blocks to " + out));
    }
}
