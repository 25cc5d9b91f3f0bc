// Stand-in for Fabric API's ResourceLoader: reload listeners of a pack type; the stand-in never reloads
// resources, so it only accepts the listeners and their ordering.
package net.fabricmc.fabric.api.resource.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
    private static final ResourceLoader INSTANCE = new ResourceLoader();

    private ResourceLoader() {
    }

    /**
     * The pack type is ignored and one instance serves all, unlike Fabric, which keeps a loader
     * per type.
     */
    public static ResourceLoader get(PackType type) {
        return INSTANCE;
    }

    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
    }

    public void addListenerOrdering(Identifier first, Identifier second) {
    }
}
