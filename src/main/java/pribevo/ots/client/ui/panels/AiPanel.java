package pribevo.ots.client.ui.panels;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.AiJobDto;
import pribevo.ots.client.api.AiModel;
import pribevo.ots.client.api.AiModels;
import pribevo.ots.client.api.OtsAuthStore;
import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.client.io.ImagesFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.AiJobsListWidget;
import pribevo.ots.client.ui.AiPanelState;
import pribevo.ots.client.ui.IconButton;
import pribevo.ots.client.ui.IconWidget;
import pribevo.ots.client.ui.ImagePickerGridWidget;
import pribevo.ots.client.ui.LoadingLabel;
import pribevo.ots.client.ui.OtsIcons;
import pribevo.ots.client.ui.PrimaryButton;
import pribevo.ots.client.ui.SelectableButton;
import pribevo.ots.client.worker.OtsWorkers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Turns a text prompt or an uploaded image into a 3D model. */
public final class AiPanel {

    private static final int MAX_PROMPT_LENGTH = 500;

    private static final int IMAGE_GRID_HEIGHT = 160;
    private static final int BUTTON_PADDING = 14;
    private static final int SEARCH_LABEL_WIDTH = 40;

    /** Number of fixed rows reserved under the prompt/image input, so the resizable input leaves room above the actions. */
    private static final int ROWS_BELOW_INPUT = 5;

    private static final int AQUA = 0xFF55FFFF;

    private static final String BALANCE_LOADING = "Checking balance";
    private static final String JOBS_LOADING = "Loading your models";

    private AiPanel() {
    }

    public static void build(Font font, AiPanelState state, int x, int y, int width, int bottomY, int fieldHeight, int rowHeight,
            int gap, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        y = buildModeToggle(state, x, y, width, fieldHeight, rowHeight, gap, refreshPanel, register);
        y += gap;

        // The import/download row stays pinned at bottomY; everything expands between there and the prompt.
        int actionsY = bottomY - fieldHeight;
        // The gallery's last row stops one gap above the pinned action row.
        int listBottom = actionsY - gap;

        // The prompt or grid may grow only down to this line, leaving five rows for model choice,
        // credits, blocked reason, gallery header and a minimum gallery.
        int reservedBelowInput = ROWS_BELOW_INPUT * (fieldHeight + gap);
        y = buildInput(font, state, x, y, width, fieldHeight, rowHeight, gap, listBottom - reservedBelowInput, refreshPanel, register);
        y += gap;

        y = buildModelChoice(font, state, x, y, width, fieldHeight, rowHeight, gap, refreshPanel, register);
        y += gap;

        // Balance, top-up and generate, right above the gallery.
        boolean loggedIn = OtsAuthStore.token().isPresent();
        y = buildCreditsRow(font, state, loggedIn, x, y, width, fieldHeight, rowHeight, gap, register);
        y += gap;

        // The gallery fills whatever's left down to the import/download row.
        y = buildJobsListHeader(font, x, y, width, fieldHeight, register);
        y += gap;
        // The gallery always gets at least one field of height, even if the rows above have
        // already pushed y past listBottom.
        int listHeight = Math.max(fieldHeight, listBottom - y);
        buildJobsList(font, state, x, y, width, listHeight, actionsY, fieldHeight, gap, refreshPanel, register);
    }

    /** Drawn between the credits row and the gallery. */
    private static int buildJobsListHeader(Font font, int x, int y, int width, int fieldHeight, Consumer<AbstractWidget> register) {
        String heading = "§nYour Generated Models";
        int headingWidth = font.width(heading) + BUTTON_PADDING;
        register.accept(new StringWidget(x, y, headingWidth, fieldHeight, Component.literal(heading), font));
        return y + fieldHeight;
    }

    /** What the gallery shows when it has nothing to list, or null when it has content to show. */
    private static String jobsListStatusText() {
        // Loading is checked here so the loading spinner and the empty-state text are never shown
        // together.
        if (!AiGenerationTracker.jobs().isEmpty() || jobsListLoading()) {
            return null;
        }
        if (OtsAuthStore.token().isEmpty()) {
            return "Log in to see models you've generated before.";
        }
        return "Nothing generated yet. Your results will appear here.";
    }

    private static boolean jobsListLoading() {
        // Only counts as loading for a logged-in player with no jobs yet; a logged-out player goes
        // straight to the log-in hint.
        return AiGenerationTracker.jobs().isEmpty() && OtsAuthStore.token().isPresent() && !AiGenerationTracker.jobsLoaded();
    }

    private static int buildModeToggle(AiPanelState state, int x, int y, int width, int fieldHeight, int rowHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        // The right button takes the remainder, so an odd width leaves no one-pixel hole at the
        // right edge.
        int half = (width - gap) / 2;
        register.accept(SelectableButton.of(
                x, y, half, fieldHeight, "Text prompt", !state.imageMode(), () -> setImageMode(state, false, refreshPanel))
                .withTooltip("Describe the object you want in words."));
        register.accept(SelectableButton.of(
                x + half + gap, y, width - half - gap, fieldHeight, "Image prompt", state.imageMode(),
                () -> setImageMode(state, true, refreshPanel))
                .withTooltip("Turn a picture of an object into a 3D model."));
        return y + rowHeight;
    }

    private static void setImageMode(AiPanelState state, boolean imageMode, Runnable refreshPanel) {
        state.setImageMode(imageMode);
        refreshPanel.run();
    }

    private static int buildModelChoice(Font font, AiPanelState state, int x, int y, int width, int fieldHeight, int rowHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        AiModels models = AiGenerationTracker.models();
        List<AiModel> available = models.models();
        if (available.isEmpty()) {
            // No models listed, so no choice row is shown.
            return y;
        }

        // Resolve the stored name the way generations do, so the highlighted button matches what'll be sent.
        AiModel selected = models.byApiNameOrDefault(state.modelApiName());
        String label = "AI Model";
        register.accept(new StringWidget(x, y, font.width(label), fieldHeight, Component.literal(label), font));

        int segmentWidth = 0;
        for (AiModel model : available) {
            segmentWidth = Math.max(segmentWidth, font.width(model.displayLabel()) + BUTTON_PADDING);
        }
        // Buttons are right-aligned and all equal width, sized to the widest model label. With 2
        // models of segment 60 and a gap of 4 in a 300-wide panel, they start at x + 176.
        int segmentsX = x + width - available.size() * segmentWidth - (available.size() - 1) * gap;
        for (int i = 0; i < available.size(); i++) {
            AiModel model = available.get(i);
            register.accept(SelectableButton.of(
                    segmentsX + i * (segmentWidth + gap), y, segmentWidth, fieldHeight, model.displayLabel(),
                    model.apiName().equals(selected.apiName()), () -> {
                        state.setModelApiName(model.apiName());
                        refreshPanel.run();
                    }));
        }
        return y + rowHeight;
    }

    /** Returns the y beneath the input — the prompt box, or the image grid, which grows (never shrinks below one row) to fill the space up to {@code bottomY}. */
    private static int buildInput(Font font, AiPanelState state, int x, int y, int width, int fieldHeight, int rowHeight, int gap,
            int bottomY, Runnable refreshPanel, Consumer<AbstractWidget> register) {
        if (!state.imageMode()) {
            return buildTextPrompt(font, state, x, y, width, fieldHeight, rowHeight, gap, refreshPanel, register);
        }

        // List the folder once per rebuild.
        List<String> paths = ImagesFolder.listImageFiles();

        register.accept(new StringWidget(x, y, SEARCH_LABEL_WIDTH, fieldHeight, Component.literal("Search"), font));
        int folderX = x + width - fieldHeight;
        int uploadX = folderX - fieldHeight - gap;
        int searchX = x + SEARCH_LABEL_WIDTH + gap;
        EditBox search = new EditBox(font, searchX, y, uploadX - gap - searchX, fieldHeight, Component.literal("Search"));
        // Restores the filter saved in the state, so the search field keeps its text after a
        // rebuild.
        search.setValue(state.imageSearchFilter());
        search.setHint(Component.literal("Filter the images in ots/images/…"));
        register.accept(search);
        register.accept(IconButton.uploadImage(uploadX, y, fieldHeight, () -> onUploadImageClicked(state, refreshPanel)));
        register.accept(IconButton.openImagesFolder(folderX, y, fieldHeight, AiPanel::openImagesFolder));
        y += rowHeight;

        if (paths.isEmpty()) {
            register.accept(new StringWidget(x, y, width, fieldHeight, Component.literal("§7No images yet. Use the upload button above to pick one, "
                    + "or the folder button to drop several into ots/images/ yourself."), font));
            return y + rowHeight;
        }

        // Capped at IMAGE_GRID_HEIGHT and floored at one field height, even when bottomY is
        // already above y.
        int gridHeight = Math.max(fieldHeight, Math.min(IMAGE_GRID_HEIGHT, bottomY - y));
        ImagePickerGridWidget grid = new ImagePickerGridWidget(
                Minecraft.getInstance(), width, gridHeight, y, paths, state.selectedImagePath(), choice -> {
                    state.setSelectedImagePath(choice.orElse(null));
                    refreshPanel.run();
                });
        // The constructor gets only width, height and y, so x is set here.
        grid.updateSizeAndPosition(width, gridHeight, x, y);
        // The rebuilt grid shows what the restored search text asks for.
        grid.setFilter(state.imageSearchFilter());
        // Typing filters the grid in place instead of rebuilding the panel.
        search.setResponder(text -> {
            state.setImageSearchFilter(text);
            grid.setFilter(text);
        });
        register.accept(grid);
        return y + gridHeight;
    }

    /** A labelled single-line prompt box. */
    private static int buildTextPrompt(Font font, AiPanelState state, int x, int y, int width, int fieldHeight, int rowHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        String label = "Prompt";
        int labelWidth = font.width(label) + gap;
        register.accept(new StringWidget(x, y, labelWidth, fieldHeight, Component.literal(label), font));

        int promptX = x + labelWidth;
        EditBox prompt = new EditBox(font, promptX, y, width - labelWidth, fieldHeight, Component.literal("Prompt"));
        prompt.setMaxLength(MAX_PROMPT_LENGTH);
        // The prompt outlives the screen it was typed into — a reopened tab should still have what was typed.
        prompt.setValue(state.promptText());
        prompt.setHint(Component.literal("Describe the object to generate..."));
        // Generate is enabled only for a non-blank prompt, so the panel is rebuilt when that flips.
        prompt.setResponder(text -> {
            boolean wasBlank = state.promptText().isBlank();
            state.setPromptText(text);
            if (wasBlank != text.isBlank()) refreshPanel.run();
        });
        register.accept(prompt);
        return y + rowHeight;
    }

    private static void openImagesFolder() {
        Util.getPlatform().openPath(ImagesFolder.directory());
    }

    private static void onUploadImageClicked(AiPanelState state, Runnable refreshPanel) {
        OtsWorkers.submitStandalone("Load image", AiPanel::pickAndImportImage, imported -> {
            // A cancelled dialog says nothing.
            if (imported != null) {
                // A filter that predates the upload could hide the image that was just picked.
                state.setImageSearchFilter("");
                state.setSelectedImagePath(imported);
                refreshPanel.run();
            }
        });
    }

    /**
     * Opens a native file dialog for a PNG or JPEG and copies the chosen file into the images folder. Returns null if the dialog
     * was cancelled.
     */
    private static String pickAndImportImage() throws IOException {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Exactly three patterns; flip makes the buffer's limit 3 for the dialog.
            PointerBuffer filters = stack.mallocPointer(3);
            filters.put(stack.UTF8("*.png"));
            filters.put(stack.UTF8("*.jpg"));
            filters.put(stack.UTF8("*.jpeg"));
            filters.flip();
            String selected = TinyFileDialogs.tinyfd_openFileDialog("Select an image", null, filters, "Image files", false);
            // null means the dialog was cancelled. Import failures surface as IOException to the
            // worker, not as null.
            return selected == null ? null : ImagesFolder.importFile(Path.of(selected));
        }
    }

    /** Shows what this generation costs and what the player has, the top-up button, the generate button, and why that button can't be
     * pressed if it can't. Returns the y below the whole block. */
    private static int buildCreditsRow(Font font, AiPanelState state, boolean loggedIn, int x, int y, int width, int fieldHeight,
            int rowHeight, int gap, Consumer<AbstractWidget> register) {
        // Resolve the model the same way generation does.
        AiModel model = AiGenerationTracker.models().byApiNameOrDefault(state.modelApiName());
        // The cost depends on both the mode and the model, and it is recomputed on every rebuild.
        int cost = state.imageMode() ? model.imageCost() : model.textCost();
        int balance = AiGenerationTracker.tokens();
        boolean balanceKnown = AiGenerationTracker.tokensLoaded();

        // Wide enough for the longest label so submitting doesn't shift anything; grey once clicked.
        boolean submitting = AiGenerationTracker.submitting();
        String generateLabel = submitting ? "Submitting…" : "Generate";
        // Sized for the longer of the two labels so the row layout is the same while submitting.
        int generateWidth = Math.max(font.width("Generate"), font.width("Submitting…")) + BUTTON_PADDING;
        int generateX = x + width - generateWidth;

        PrimaryButton generate = PrimaryButton.of(generateX, y, generateWidth, fieldHeight, generateLabel, () -> onGenerateClicked(state))
                .withTooltip("Starts a generation and spends " + cost + " credits. The result appears in the list below and at your crosshair.");
        // This mirrors blockedReason, but canGenerate also rejects a blank text prompt, which
        // shows no reason line.
        generate.active = !submitting && canGenerate(state, loggedIn, cost);

        int gemSize = font.lineHeight;
        // The gem is nudged up a pixel and the labels down a pixel so they line up.
        int gemY = y + (fieldHeight - gemSize) / 2 - 1;
        int labelY = y + 1;

        String costLabel = "Uses §b" + cost;
        int costGemX = generateX - gap - gemSize;
        // The layout is built right to left: generate, cost gem, cost label, then buy button,
        // balance gem and balance label.
        int costX = costGemX - gap - font.width(costLabel);
        register.accept(new StringWidget(costX, labelY, font.width(costLabel), fieldHeight, Component.literal(costLabel), font));
        register.accept(new IconWidget(costGemX, gemY, gemSize, OtsIcons.GEM, AQUA));

        register.accept(generate);

        // A logged-out player gets no balance, no top-up button and no reason line, so this row is
        // one rowHeight tall, not rowHeight plus a field.
        if (!loggedIn) {
            register.accept(new StringWidget(x, labelY, costX - x - gap, fieldHeight,
                    Component.literal("§7Log in from the menu bar above to generate models."), font));
            return y + rowHeight;
        }

        int buyX = costX - gap - fieldHeight;
        if (balanceKnown) {
            // Red only when the balance can't cover the cost.
            String balanceLabel = (balance < cost ? "§c" : "§7") + "You have §b" + balance;
            int balanceGemX = buyX - gap - gemSize;
            int balanceX = balanceGemX - gap - font.width(balanceLabel);
            register.accept(new StringWidget(balanceX, labelY, font.width(balanceLabel), fieldHeight, Component.literal(balanceLabel), font));
            register.accept(new IconWidget(balanceGemX, gemY, gemSize, OtsIcons.GEM, AQUA));
        } else {
            // The loading label is right-aligned against the buy button, the same as the balance
            // label it stands in for.
            int loadingX = buyX - gap - LoadingLabel.width(font, BALANCE_LOADING);
            register.accept(new LoadingLabel(font, loadingX, y, fieldHeight, BALANCE_LOADING));
        }

        register.accept(IconButton.buyTokens(buyX, y, fieldHeight, () -> {
            Telemetry.emit("mod_link_open", Map.of("link", "buy_tokens"));
            Util.getPlatform().openUri(buyTokensUrl());
        }));

        y += rowHeight;
        String blocked = blockedReason(state, balance, balanceKnown, cost);
        if (blocked != null) {
            register.accept(new StringWidget(x, y, width, fieldHeight, Component.literal(blocked), font));
        }
        // The reason line's space is reserved even when there is no reason, so the gallery does
        // not jump.
        return y + fieldHeight;
    }

    /** Why Generate is greyed out, in priority order, or null when it isn't. */
    private static String blockedReason(AiPanelState state, int balance, boolean balanceKnown, int cost) {
        // These checks are ordered: an unknown balance is reported before insufficient credit, and
        // both before a missing image.
        if (!balanceKnown) {
            return "§7Checking your credit balance…";
        }
        if (balance < cost) {
            return "§cNeeds " + cost + " credits, you have " + balance + ". Use the + button to top up.";
        }
        if (state.imageMode() && state.selectedImagePath() == null) {
            return "§7Pick an image above to generate from.";
        }
        return null;
    }

    private static boolean canGenerate(AiPanelState state, boolean loggedIn, int cost) {
        if (!loggedIn || !AiGenerationTracker.tokensLoaded() || AiGenerationTracker.tokens() < cost) {
            return false;
        }
        return state.imageMode() ? state.selectedImagePath() != null : !state.promptText().isBlank();
    }

    private static void onGenerateClicked(AiPanelState state) {
        Minecraft client = Minecraft.getInstance();
        // Resolved at click time and passed along with the job.
        BlockPos spawnPos = ObjectSpawner.crosshairBlock(client);
        AiModel model = AiGenerationTracker.models().byApiNameOrDefault(state.modelApiName());
        if (state.imageMode()) {
            String path = state.selectedImagePath();
            if (path != null) {
                // The path is resolved against the images folder, since the state holds a
                // folder-relative path.
                AiGenerationTracker.startImageJob(ImagesFolder.resolve(path), model, spawnPos);
            }
        } else {
            // The prompt is trimmed before the empty check, so whitespace-only input starts no
            // job.
            String prompt = state.promptText().trim();
            if (!prompt.isEmpty()) {
                AiGenerationTracker.startTextJob(prompt, model, spawnPos);
            }
        }
    }

    /** The gallery of generated models, its empty or loading state, and the import/download row beneath it. */
    private static void buildJobsList(Font font, AiPanelState state, int x, int y, int width, int height, int actionsY, int fieldHeight, int gap,
            Runnable refreshPanel, Consumer<AbstractWidget> register) {
        List<AiJobDto> jobs = AiGenerationTracker.jobs();

        // The empty-state copy sits in the middle of the gallery's slot.
        String status = jobsListStatusText();
        if (status != null) {
            int statusWidth = font.width(status);
            int centreX = x + (width - statusWidth) / 2;
            int centreY = y + (height - font.lineHeight) / 2;
            register.accept(new StringWidget(centreX, centreY, statusWidth, font.lineHeight, Component.literal("§7" + status), font));
        } else if (jobsListLoading()) {
            // Spinner while the first load of the list is pending.
            int loadingWidth = LoadingLabel.width(font, JOBS_LOADING);
            register.accept(new LoadingLabel(font, x + (width - loadingWidth) / 2, y, height, JOBS_LOADING));
        }

        // The list is always registered, even behind the status text or spinner, so the selection
        // and sizing stay consistent.
        AiJobsListWidget list = new AiJobsListWidget(Minecraft.getInstance(), font, width, height, y, jobs, state.selectedJobId(), job -> {
            state.setSelectedJobId(job.id());
            refreshPanel.run();
        });
        list.updateSizeAndPosition(width, height, x, y);
        register.accept(list);

        // The selection is dropped to null when the stored id no longer matches any listed job.
        AiJobDto selected = jobs.stream().filter(job -> job.id().equals(state.selectedJobId())).findFirst().orElse(null);
        buildJobActionButtons(selected, x, actionsY, width, fieldHeight, gap, register);
    }

    /** Only a succeeded job has a model worth importing or saving, so both buttons are inert for anything else. */
    private static void buildJobActionButtons(AiJobDto selected, int x, int y, int width, int fieldHeight, int gap,
            Consumer<AbstractWidget> register) {
        boolean canAct = selected != null && selected.status() == AiJobDto.Status.SUCCEEDED;
        int buttonWidth = (width - gap) / 2;

        Button importButton = Button.builder(Component.literal("Import"), b -> {
            // Guards the null case even though an inert button should not fire.
            if (selected != null) {
                BlockPos spawnPos = ObjectSpawner.crosshairBlock(Minecraft.getInstance());
                AiGenerationTracker.importJob(selected, spawnPos);
            }
        }).bounds(x, y, buttonWidth, fieldHeight)
                .tooltip(Tooltip.create(Component.literal("Add the selected result to the world at your crosshair.")))
                .build();
        importButton.active = canAct;
        register.accept(importButton);

        Button downloadButton = Button.builder(Component.literal("Download"), b -> {
            if (selected != null) {
                AiGenerationTracker.downloadJob(selected);
            }
        }).bounds(x + buttonWidth + gap, y, width - buttonWidth - gap, fieldHeight)
                .tooltip(Tooltip.create(Component.literal("Save the selected result into ots/models/ without adding it to the world.")))
                .build();
        downloadButton.active = canAct;
        register.accept(downloadButton);
    }

    private static String buyTokensUrl() {
        return OtsClientConfig.get().apiBaseUrlOrDefault() + "/account?tab=tokens";
    }
}
