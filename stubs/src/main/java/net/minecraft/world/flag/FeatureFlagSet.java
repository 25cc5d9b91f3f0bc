// Stand-in for Minecraft's FeatureFlagSet: the enabled experimental features (none).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet DEFAULT = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
