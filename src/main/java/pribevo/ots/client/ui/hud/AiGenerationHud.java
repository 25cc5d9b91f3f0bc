/*
 * Draws one backdrop-filled row per in-flight generation in the bottom-right of the HUD, each row
 * holding a progress indicator and that generation's label. init hooks render into the platform's
 * HUD render callback. Each frame, render reads the tracker's active list and does nothing if it
 * is empty. Otherwise it cuts each label to MAX_WIDTH and picks one shared width from the widest
 * label. It then stacks the rows upward from the bottom margin.
 */
package pribevo.ots.client.ui.hud;

import java.util.List;

import pribevo.ots.client.api.ActiveGeneration;
import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.ui.generating.AiGeneratingIndicator;
import pribevo.ots.client.ui.generating.IndicatorClock;
import pribevo.ots.client.ui.generating.IndicatorFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** In-world readout of in-flight generations, stacked in the bottom-right corner of the HUD. */
public final class AiGenerationHud {

    private static final int MARGIN = 4;
    private static final int PADDING = 3;
    private static final int ROW_HEIGHT = 14;
    private static final int ROW_GAP = 2;

    /** Clamp the bar's width so an unusually long prompt can't stretch it across the screen. */
    private static final int MIN_WIDTH = 110;
    private static final int MAX_WIDTH = 170;

    private static final String ELLIPSIS = "...";

    private static final int BACKDROP_COLOR = 0x90000000;

    private AiGenerationHud() {
    }

    public static void init() {
        ClientPlatform.get().onHudRender(AiGenerationHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics) {
        List<ActiveGeneration> active = AiGenerationTracker.activeGenerations();
        if (active.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The clock is read once per frame, so every row animates from the same time value and the
        // indicators stay in step.
        float nowSeconds = IndicatorClock.seconds();

        List<String> labels = active.stream().map(generation -> label(font, generation)).toList();
        int width = width(font, labels);
        // All rows share one width, so their left edges line up at the same x.
        int rightX = graphics.guiWidth() - MARGIN - width;

        // The first generation sits lowest; later ones stack upwards above it.
        for (int i = 0; i < active.size(); i++) {
            // With a GUI height of 240, row 0 sits at 240-4-14=222 and row 1 at 222-16=206, each
            // row moving up by ROW_HEIGHT plus ROW_GAP.
            int y = graphics.guiHeight() - MARGIN - ROW_HEIGHT - i * (ROW_HEIGHT + ROW_GAP);
            // The backdrop reaches PADDING pixels past the row on every side, so the indicator is
            // not drawn flush against its edge.
            graphics.fill(rightX - PADDING, y - PADDING, rightX + width + PADDING, y + ROW_HEIGHT + PADDING, BACKDROP_COLOR);
            AiGeneratingIndicator.draw(graphics, font, new IndicatorFrame(rightX, y, width, ROW_HEIGHT, labels.get(i),
                    nowSeconds, active.get(i).progress()));
        }
    }

    private static int width(Font font, List<String> labels) {
        // orElse(0) is never reached from render, which returns early on an empty list. Labels are
        // already capped at MAX_WIDTH by label(), so the clamp mainly lifts short labels, e.g. a
        // widest of 60 becomes 110.
        int widest = labels.stream().mapToInt(font::width).max().orElse(0);
        return Math.clamp(widest, MIN_WIDTH, MAX_WIDTH);
    }

    /**
     * The label clamped to {@link #MAX_WIDTH}, cut at the end with an ellipsis.
     */
    private static String label(Font font, ActiveGeneration generation) {
        String label = generation.label();
        if (font.width(label) <= MAX_WIDTH) {
            return label;
        }
        // The kept text is cut to MAX_WIDTH minus the ellipsis width, so the text plus ellipsis
        // still fits within 170.
        return font.plainSubstrByWidth(label, MAX_WIDTH - font.width(ELLIPSIS)) + ELLIPSIS;
    }
}
