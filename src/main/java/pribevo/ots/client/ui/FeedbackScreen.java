/*
 * Collects a free-text feedback message and sends it through OtsApiClient on a background worker,
 * reporting progress and the outcome in a status line. The submitting flag is set on submit and
 * cleared on the result. While it is set, the Submit button stays disabled and repeat submits are
 * blocked. After a success the form is locked and tick counts down closeInTicks before returning
 * to the parent screen.
 */
package pribevo.ots.client.ui;

import java.util.Optional;

import pribevo.ots.client.api.OtsApiClient;
import pribevo.ots.client.worker.OtsWorkers;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The feedback form: a single message field, submitted anonymously.
 */
public final class FeedbackScreen extends Screen {

    private static final int MARGIN = 10;
    private static final int BOX_Y = 46;
    private static final int STATUS_HEIGHT = 12;
    private static final int BOTTOM_MARGIN = 30;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * The edit box enforces this limit, so the text sent never exceeds this many characters.
     */
    private static final int MAX_MESSAGE_LENGTH = 1000;

    /**
     * How long the confirmation stays on screen after a successful submit before the screen closes.
     */
    private static final int CLOSE_DELAY_TICKS = 30;

    private final Screen parent;

    private MultiLineEditBox messageBox;
    private Button submitButton;
    private StringWidget statusWidget;
    private boolean submitting;

    /** Ticks down to closing after a successful submit, or negative when no close is pending. */
    private int closeInTicks = -1;

    public FeedbackScreen(Screen parent) {
        super(Component.literal("ObjToSchematic: Feedback"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (closeInTicks < 0) {
            return;
        }
        // Post-decrement: starting from 30, the screen closes on the tick that reads 0, which is
        // the 31st tick. The counter then sits at -1, so later ticks return early.
        if (closeInTicks-- == 0) {
            minecraft.gui.setScreen(parent);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    protected void init() {
        addRenderableWidget(new StringWidget(MARGIN, 12, width - MARGIN * 2, 14,
                Component.literal("Send Feedback"), font));
        addRenderableWidget(new StringWidget(MARGIN, 28, width - MARGIN * 2, 12,
                Component.literal("Feedback is submitted anonymously."), font));

        // Fills the space between the header and the status line and buttons, with a 20px floor: a
        // 240px-tall screen gives 240 - 46 - 30 - 12 - 6 = 146.
        var boxHeight = Math.max(20, height - BOX_Y - BOTTOM_MARGIN - STATUS_HEIGHT - 6);
        messageBox = MultiLineEditBox.builder()
                .setX(MARGIN)
                .setY(BOX_Y)
                .build(font, width - MARGIN * 2, boxHeight, Component.literal("Feedback message"));
        messageBox.setCharacterLimit(MAX_MESSAGE_LENGTH);
        // Re-evaluates the Submit button on every edit, so it enables as soon as the text stops
        // being blank.
        messageBox.setValueListener(value -> updateFormState());
        addRenderableWidget(messageBox);

        statusWidget = new StringWidget(MARGIN, BOX_Y + boxHeight + 6, width - MARGIN * 2, STATUS_HEIGHT,
                Component.empty(), font);
        addRenderableWidget(statusWidget);

        var bottomY = height - BOTTOM_MARGIN + 6;
        // Two equal buttons with an 8px gap: a 428px-wide screen gives 200px each, with Cancel
        // starting at x = 218.
        var buttonWidth = (width - MARGIN * 2 - 8) / 2;
        submitButton = Button.builder(Component.literal("Submit"), b -> submit())
                .bounds(MARGIN, bottomY, buttonWidth, BUTTON_HEIGHT)
                .build();
        addRenderableWidget(submitButton);
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(MARGIN + buttonWidth + 8, bottomY, buttonWidth, BUTTON_HEIGHT)
                .build());

        // Sets the initial button state; after a re-init it also reflects a request still in
        // flight.
        updateFormState();
    }

    private void updateFormState() {
        submitButton.active = !submitting && !messageBox.getValue().isBlank();
    }

    private void submit() {
        var message = messageBox.getValue().trim();
        // Checked again here because the button state alone does not stop a second call while a
        // request runs; trimming means whitespace-only text is never sent.
        if (message.isEmpty() || submitting) {
            return;
        }

        submitting = true;
        updateFormState();
        statusWidget.setMessage(Component.literal("Sending\u2026"));

        // The trimmed message is captured before the worker runs, so later edits don't change what
        // is sent. The task returns an empty Optional on success or an error message on failure,
        // and either is passed to onSubmitResult.
        OtsWorkers.submitStandalone(
                "Submit feedback",
                () -> {
                    try {
                        OtsApiClient.submitFeedback(message);
                        return Optional.<String>empty();
                    } catch (Exception e) {
                        // Falls back to a fixed message when the exception carries none.
                        return Optional.of(e.getMessage() != null ? e.getMessage() : "Failed to submit feedback.");
                    }
                },
                this::onSubmitResult
        );
    }

    private void onSubmitResult(Optional<String> error) {
        submitting = false;
        if (error.isPresent()) {
            // On failure the text is kept and the button is re-enabled by the normal rule, so the
            // user can retry.
            updateFormState();
            statusWidget.setMessage(Component.literal("\u00a7c" + error.get() + "\u00a7r"));
            return;
        }
        // Close shortly after a confirmation so the user actually sees it.
        messageBox.active = false;
        submitButton.active = false;
        statusWidget.setMessage(Component.literal("\u00a7aThanks for your feedback!\u00a7r"));
        closeInTicks = CLOSE_DELAY_TICKS;
    }
}
