// Stand-in for Fabric API's HudElementRegistry: HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already exists.");
    }

    /** The elements in drawing order, for a host drawing the HUD. */
    public static Map<Identifier, HudElement> elements() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(ELEMENTS));
    }
}
