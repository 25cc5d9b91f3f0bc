/*
 * Builds a selectable, scrollable list of generation jobs, one Entry per job, and reports clicks
 * to a consumer the caller supplies. The constructor fills the list and preselects the job whose
 * id matches the given id. Each frame, an Entry picks its layout from the job status: pending jobs
 * get an animated indicator frame, the others a coloured label, and every row then gets a model
 * badge and right-aligned status or expiry text. Selection lives in the base list, so selectedJob
 * and the row highlight read the same state.
 */
package pribevo.ots.client.ui;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.AiJobDto;
import pribevo.ots.client.api.GenerationPhase;
import pribevo.ots.client.ui.generating.AiGeneratingIndicator;
import pribevo.ots.client.ui.generating.IndicatorClock;
import pribevo.ots.client.ui.generating.IndicatorFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Selectable list of generation jobs. Each row shows the job's label, a badge with the model
 * label and output count, and either live status text (pending) or an expiry countdown
 * (succeeded, highlighted inside the last ten minutes); failed jobs are dimmed.
 */
public final class AiJobsListWidget extends ObjectSelectionList<AiJobsListWidget.Entry> {
    private static final int ITEM_HEIGHT = 14;

    private static final int SUCCEEDED_COLOR = 0xFFFFFFFF;
    private static final int PENDING_COLOR = 0xFFAAAAAA;
    private static final int FAILED_COLOR = 0xFF888888;
    private static final int BADGE_COLOR = 0xFF777777;
    private static final int EXPIRY_COLOR = 0xFF888888;
    private static final int EXPIRY_SOON_COLOR = 0xFFFF5555;
    /**
     * Alpha 0x80 makes the selection fill half transparent, and it is drawn before any row content
     * so text stays on top.
     */
    private static final int SELECTED_COLOR = 0x8033AAFF;
    private static final int ROW_PADDING = 4;
    private static final int BADGE_GAP = 4;

    /** Below this an expiry countdown is highlighted. */
    private static final Duration EXPIRY_SOON_THRESHOLD = Duration.ofMinutes(10);

    private final Font font;

    public AiJobsListWidget(
            Minecraft client,
            Font font,
            int width,
            int height,
            int y,
            List<AiJobDto> jobs,
            String initialSelectedId,
            Consumer<AiJobDto> onSelectionChanged
    ) {
        super(client, width, height, y, ITEM_HEIGHT);
        this.font = font;

        // Stays null when no id matches, including a null initialSelectedId, so setSelected clears
        // the selection; with duplicate ids the last matching job wins.
        Entry toSelect = null;
        for (AiJobDto job : jobs) {
            final Entry entry = new Entry(job, onSelectionChanged);
            addEntry(entry);
            if (job.id().equals(initialSelectedId)) {
                toSelect = entry;
            }
        }
        setSelected(toSelect);
    }

    /**
     * Empty when nothing is selected, whether the row was chosen by a click or preselected in the
     * constructor.
     */
    public Optional<AiJobDto> selectedJob() {
        final Entry selected = getSelected();
        return selected == null ? Optional.empty() : Optional.of(selected.job);
    }

    public int getRowWidth() {
        // Leave room for the scrollbar.
        return getWidth() - 6;
    }

    public final class Entry extends ObjectSelectionList.Entry<Entry> {
        private final AiJobDto job;
        private final Consumer<AiJobDto> onSelectionChanged;

        Entry(AiJobDto job, Consumer<AiJobDto> onSelectionChanged) {
            this.job = job;
            this.onSelectionChanged = onSelectionChanged;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            if (this == AiJobsListWidget.this.getSelected()) {
                graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), SELECTED_COLOR);
            }

            final int labelX = getContentX() + ROW_PADDING;
            // Only pending jobs get an indicator frame; a null frame selects the plain-label
            // layout below.
            final IndicatorFrame frame = job.status() == AiJobDto.Status.PENDING ? pendingFrame(labelX) : null;
            // Pending rows take their text line from the frame so the badge and right text line up
            // with the indicator; otherwise text is centred, e.g. a line height of 9 in a row
            // whose middle is y=107 starts at 103.
            final int textY = frame != null ? frame.textY(font) : getContentYMiddle() - font.lineHeight / 2;

            if (frame != null) {
                // The frame carries the job label, so pending rows draw no separate label text.
                AiGeneratingIndicator.draw(graphics, font, frame);
            } else {
                final int labelColor = job.status() == AiJobDto.Status.FAILED ? FAILED_COLOR : SUCCEEDED_COLOR;
                graphics.text(font, job.label(), labelX, textY, labelColor);
            }

            final String badge = AiGenerationTracker.models().labelFor(job.model()) + " " + job.outputs();
            // The badge goes after the label's pixel width plus BADGE_GAP for every status, e.g.
            // the model label followed by "4" for four outputs.
            graphics.text(font, badge, labelX + font.width(job.label()) + BADGE_GAP, textY, BADGE_COLOR);

            switch (job.status()) {
                case PENDING -> extractRightText(graphics, GenerationPhase.forPendingJob(job, AiGenerationTracker.models()).statusText(), textY, PENDING_COLOR);
                case FAILED -> extractRightText(graphics, "failed, refunded", textY, FAILED_COLOR);
                case SUCCEEDED -> extractSucceededRightText(graphics, textY);
            }
        }

        private void extractSucceededRightText(GuiGraphicsExtractor graphics, int textY) {
            // While the job's outputs are downloading, the downloading status replaces the expiry
            // countdown.
            if (AiGenerationTracker.isDownloading(job.id())) {
                extractRightText(graphics, GenerationPhase.DOWNLOADING.statusText(), textY, PENDING_COLOR);
                return;
            }
            extractExpiry(graphics, textY);
        }

        private IndicatorFrame pendingFrame(int labelX) {
            // Spans from the label start to the row's right padding over the full row height, with
            // the clock seconds driving animation and the estimated progress narrowed to float.
            return new IndicatorFrame(
                    labelX,
                    getY(),
                    getX() + getWidth() - ROW_PADDING - labelX,
                    getHeight(),
                    job.label(),
                    IndicatorClock.seconds(),
                    (float) job.estimatedProgress()
            );
        }

        private void extractExpiry(GuiGraphicsExtractor graphics, int textY) {
            final Duration remaining = Duration.between(Instant.now(), job.listedUntil());
            final String expiry = formatExpiry(remaining);
            // Any remaining time under ten minutes, including already expired, gets the highlight
            // colour; exactly ten minutes does not.
            final int expiryColor = remaining.compareTo(EXPIRY_SOON_THRESHOLD) < 0 ? EXPIRY_SOON_COLOR : EXPIRY_COLOR;
            extractRightText(graphics, expiry, textY, expiryColor);
        }

        private void extractRightText(GuiGraphicsExtractor graphics, String text, int textY, int color) {
            // Right-aligns by subtracting the text width from the right edge less ROW_PADDING; a
            // right edge of 300 and a text width of 40 draws at x=256.
            graphics.text(font, text, getX() + getWidth() - ROW_PADDING - font.width(text), textY, color);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Any mouse button selects the row and notifies the consumer; returning true marks the
            // click handled.
            AiJobsListWidget.this.setSelected(this);
            onSelectionChanged.accept(job);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(job.label());
        }
    }

    private static String formatExpiry(Duration remaining) {
        if (remaining.isNegative()) {
            return "expired";
        }

        // toMinutes truncates, so 9 min 59 s shows "expires in 9m" and 45 s falls to the "<1m"
        // text.
        final long minutes = remaining.toMinutes();
        return minutes >= 1 ? "expires in " + minutes + "m" : "expires in <1m";
    }
}
