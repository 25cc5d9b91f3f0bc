// Stand-in for Minecraft's TagKey: the id of a tag.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * Unlike Minecraft's TagKey, this holds no registry key, only the tag id.
 */
public record TagKey<T>(Identifier location) {
}
