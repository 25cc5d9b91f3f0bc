// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the client's list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // A mapping registered twice is added again here, where Fabric API throws.
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Every mapping registered so far, for the host pressing one by name. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
