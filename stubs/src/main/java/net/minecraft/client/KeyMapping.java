// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses until they are consumed.
package net.minecraft.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int key;
    private final AtomicInteger clickCount = new AtomicInteger();

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /** The bound GLFW key code. */
    public int getKey() {
        return key;
    }

    /** A press of the bound key, as the keyboard handler records it. */
    public void click() {
        clickCount.incrementAndGet();
    }

    public boolean consumeClick() {
        return clickCount.getAndUpdate(count -> Math.max(0, count - 1)) > 0;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** The bound key's name: the character for printable keys, else its code. */
    public Component getTranslatedKeyMessage() {
        // Codes 33 to 96 show as that character and the rest as "Key <code>", unlike Minecraft's
        // localized key names.
        return Component.literal(key > 32 && key < 97 ? String.valueOf((char) key) : "Key " + key);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
