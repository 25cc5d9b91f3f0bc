// Stand-in launcher helpers for the screen host lines: print, click, type into, press keys on and move, drag and
// scroll the mouse over the open screen.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Drives the open screen the way a player would, through its own input dispatch. */
public final class ScreenDriver {
    private ScreenDriver() {
    }

    /**
     * Prints the open screen: its title, every widget (index, kind, label or value, state), the text it drew
     * (one line per row), then the text the HUD elements draw, the HUD overlay message and the toasts shown so far.
     */
    public static void print(PrintStream out) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("No screen open.");
        } else {
            out.println("Screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
            // Drawn first: a list places its rows as it draws them.
            GuiGraphicsExtractor drawn = render(screen);
            List<Placed> widgets = widgets(screen);
            for (int i = 0; i < widgets.size(); i++) {
                out.println("  [" + i + "] " + describe(widgets.get(i).widget()));
                if (widgets.get(i).widget() instanceof ObjectSelectionList<?> list) {
                    for (ObjectSelectionList.Entry<?> row : list.children()) {
                        out.println("      row \"" + row.getNarration().getString() + "\" at " + row.getX() + ","
                                + row.getY() + " size " + row.getWidth() + "x" + row.getHeight());
                    }
                }
            }
            out.println("  Shows:");
            printRows(out, drawn);
        }
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        HudElementRegistry.elements().values().forEach(element -> element.extractRenderState(hud, minecraft.getDeltaTracker()));
        if (!hud.texts.isEmpty()) {
            out.println("HUD shows:");
            printRows(out, hud);
        }
        if (minecraft.gui.hud.overlayMessage() != null) {
            out.println("Overlay: " + minecraft.gui.hud.overlayMessage().getString());
        }
        minecraft.gui.toastManager().toasts.forEach(toast -> out.println("Toast: " + toast));
    }

    /** Prints the text {@code graphics} recorded, one line per row, top to bottom and left to right. */
    private static void printRows(PrintStream out, GuiGraphicsExtractor graphics) {
        Map<Integer, List<GuiGraphicsExtractor.Text>> rows = new TreeMap<>();
        for (GuiGraphicsExtractor.Text text : graphics.texts) {
            if (!text.text().isBlank()) {
                rows.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
            }
        }
        for (List<GuiGraphicsExtractor.Text> row : rows.values()) {
            row.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::x));
            out.println("    " + String.join(" | ", row.stream().map(GuiGraphicsExtractor.Text::text).toList()));
        }
    }

    /**
     * Left-clicks a widget of the open screen, given by its index from {@link #print} or by its label (the
     * whole label first, else the first containing it, ignoring case; text labels don't count); with no such widget, the first text
     * drawn that contains it. A target ending in {@code @f} clicks at fraction f along the widget's track
     * (a slider's value). A widget scrolled out of its panel is scrolled into view first. Two numbers click at
     * that point (GUI coordinates).
     */
    public static boolean click(String target) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) {
            return false;
        }
        if (target.matches("[0-9.]+ +[0-9.]+")) {
            String[] at = target.split(" +");
            return clickAt(screen, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        }
        double fraction = 0.5;
        int at = target.lastIndexOf('@');
        if (at > 0 && target.substring(at + 1).matches("[0-9.]+")) {
            fraction = Double.parseDouble(target.substring(at + 1));
            target = target.substring(0, at);
        }
        GuiGraphicsExtractor drawn = render(screen);
        Placed placed = find(widgets(screen), target);
        double x;
        double y;
        if (placed != null) {
            AbstractWidget widget = placed.widget();
            if (placed.parent() != null && (widget.getY() < placed.parent().getY()
                    || widget.getY() + widget.getHeight() > placed.parent().getY() + placed.parent().getHeight())) {
                placed.parent().setScrollAmount(placed.parent().scrollAmount() + widget.getY() - placed.parent().getY());
            }
            x = widget.getX() + 4 + fraction * (widget.getWidth() - 8);
            y = widget.getY() + widget.getHeight() / 2.0;
        } else {
            String wanted = plain(target);
            GuiGraphicsExtractor.Text text = drawn.texts.stream()
                    .filter(t -> plain(t.text()).contains(wanted)).findFirst().orElse(null);
            if (text == null) {
                return false;
            }
            x = text.x() + 1;
            y = text.y() + 4;
        }
        return clickAt(screen, x, y);
    }

    /** Presses and releases the left button at (x, y). */
    private static boolean clickAt(Screen screen, double x, double y) {
        // No move comes before the press, so unlike a player's click the screen gets no mouseMoved
        // at (x, y) first and sees no hover there.
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0, 0);
        boolean handled = screen.mouseClicked(event, false);
        // The screen may have closed or changed on the click; the release goes to the one open now.
        Screen now = Minecraft.getInstance().gui.screen();
        if (now != null) {
            now.mouseReleased(event);
        }
        return handled;
    }

    /**
     * A mouse line over the open screen, in GUI coordinates: {@code move x y}; {@code scroll x y amount} (the
     * wheel, more than 0 for up); {@code drag [right] x1 y1 x2 y2 ...}, which presses at the first point, moves and
     * drags through the others and releases at the last. False when the screen didn't take the scroll or the press.
     */
    public static boolean mouse(String kind, String args) {
        int button = args.startsWith("right ") ? 1 : 0;
        double[] at = Arrays.stream(args.replaceFirst("^right ", "").strip().split(" +"))
                .mapToDouble(Double::parseDouble).toArray();
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null || kind.equals("scroll")) {
            return screen != null && screen.mouseScrolled(at[0], at[1], 0.0, at[2]);
        }
        screen.mouseMoved(at[0], at[1]);
        if (kind.equals("move")) {
            return true;
        }
        boolean taken = screen.mouseClicked(new MouseButtonEvent(at[0], at[1], button, 0), false);
        for (int i = 2; i < at.length && (screen = Minecraft.getInstance().gui.screen()) != null; i += 2) {
            screen.mouseMoved(at[i], at[i + 1]);
            screen.mouseDragged(new MouseButtonEvent(at[i], at[i + 1], button, 0),
                    at[i] - at[i - 2], at[i + 1] - at[i - 1]);
        }
        if ((screen = Minecraft.getInstance().gui.screen()) != null) {
            screen.mouseReleased(new MouseButtonEvent(at[at.length - 2], at[at.length - 1], button, 0));
        }
        return taken;
    }

    /** Types {@code text} into the focused widget of the open screen; false when a character wasn't taken. */
    public static boolean type(String text) {
        boolean all = true;
        for (int codepoint : text.codePoints().toArray()) {
            Screen screen = Minecraft.getInstance().gui.screen();
            all &= screen != null && screen.charTyped(new CharacterEvent(codepoint));
        }
        return all;
    }

    /** Presses the GLFW key {@code key} (e.g. 256 Escape, 257 Enter, 259 Backspace) on the open screen. */
    public static boolean key(int key) {
        Screen screen = Minecraft.getInstance().gui.screen();
        // Only the press is sent. A real key also sends keyReleased on release, which this never
        // does.
        return screen != null && screen.keyPressed(new KeyEvent(key, 0));
    }

    /** A widget and the scrolling panel holding it ({@code null} for the screen's own). */
    private record Placed(AbstractWidget widget, AbstractContainerWidget parent) {
    }

    private static List<Placed> widgets(Screen screen) {
        List<Placed> out = new ArrayList<>();
        collect(screen.children(), null, out);
        return out;
    }

    private static void collect(List<? extends GuiEventListener> children, AbstractContainerWidget parent, List<Placed> out) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                out.add(new Placed(widget, parent));
                if (widget instanceof AbstractContainerWidget container) {
                    collect(container.children(), container, out);
                }
            }
        }
    }

    private static Placed find(List<Placed> widgets, String target) {
        if (target.matches("\\d+")) {
            int index = Integer.parseInt(target);
            return index < widgets.size() ? widgets.get(index) : null;
        }
        String wanted = plain(target);
        // Labels take no clicks, so a label never hides the field or button it names.
        List<Placed> shown = widgets.stream().filter(p -> p.widget().visible
                && !(p.widget() instanceof StringWidget) && !(p.widget() instanceof MultiLineTextWidget)).toList();
        return shown.stream().filter(p -> plain(label(p.widget())).equals(wanted)).findFirst()
                .or(() -> shown.stream().filter(p -> plain(label(p.widget())).contains(wanted)).findFirst())
                .orElse(null);
    }

    private static GuiGraphicsExtractor render(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        return graphics;
    }

    private static String label(AbstractWidget widget) {
        return widget.getMessage().getString();
    }

    private static String describe(AbstractWidget widget) {
        Class<?> type = widget.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        String text = "\"" + Font.strip(label(widget)) + "\"";
        if (widget instanceof EditBox box) {
            text += " = \"" + box.getValue() + "\"";
        } else if (widget instanceof MultiLineEditBox box) {
            text += " = \"" + box.getValue().replace("\n", "\\n") + "\"";
        } else if (widget instanceof ObjectSelectionList<?> list && list.getSelected() != null) {
            text += " selected \"" + list.getSelected().getNarration().getString() + "\"";
        }
        String state = (widget.active ? "" : " (inactive)") + (widget.visible ? "" : " (hidden)")
                + (widget.isFocused() ? " (focused)" : "");
        return type.getSimpleName() + " " + text + " at " + widget.getX() + "," + widget.getY() + state;
    }

    private static String plain(String text) {
        return Font.strip(text).trim().toLowerCase(Locale.ROOT);
    }
}
