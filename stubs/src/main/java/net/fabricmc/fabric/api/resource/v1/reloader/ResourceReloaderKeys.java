// Stand-in for Fabric API's ResourceReloaderKeys: ids of vanilla reloaders to order against.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.resources.Identifier;

public final class ResourceReloaderKeys {
    private ResourceReloaderKeys() {
    }

    public static final class Client {
        public static final Identifier MODELS = Identifier.fromNamespaceAndPath("minecraft", "models");
        public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("minecraft", "atlas");

        private Client() {
        }
    }
}
