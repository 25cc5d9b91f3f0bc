package pribevo.ots.fabric.client;

import pribevo.ots.client.OtsClient;

import net.fabricmc.api.ClientModInitializer;

/** Client entry point for Fabric; delegates to {@link OtsClient}. */
public final class OtsFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // All client setup lives in OtsClient; this only connects it to Fabric's client entry
        // point.
        OtsClient.initClient();
    }
}
