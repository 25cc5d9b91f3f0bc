package pribevo.ots.fabric;

import pribevo.ots.Ots;

import net.fabricmc.api.ModInitializer;

/** The Fabric common entry point; delegates to {@link Ots}. */
public final class OtsFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // All shared setup stays in Ots, so this hook only forwards to it.
        Ots.initCommon();
    }
}
