// Stand-in for Minecraft's WorldVersion: a game version's name.
package net.minecraft;

@FunctionalInterface
public interface WorldVersion {
    String name();
}
