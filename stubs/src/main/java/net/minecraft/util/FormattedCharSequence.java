// Stand-in for Minecraft's FormattedCharSequence: one line of laid-out text.
package net.minecraft.util;

/**
 * Unlike Minecraft's, this has no accept method to walk the characters.
 */
public interface FormattedCharSequence {
}
