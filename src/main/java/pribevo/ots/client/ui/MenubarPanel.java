/*
 * Builds the menubar as a flat set of widgets handed to the register consumer; nothing is kept
 * between calls. The logo and version label sit at the left edge. Settings, Links and Account
 * buttons are packed leftward from the right edge, with any pending device-login status placed
 * left of Account. Open or closed dropdown state comes in as booleans, and the menus are read from
 * auth, profile and entitlement state at build time. Actions that change login state run
 * refreshMenubar so the caller rebuilds the bar with fresh entries.
 */
package pribevo.ots.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import pribevo.ots.client.api.AiGenerationTracker;
import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.api.DeviceLinkSession;
import pribevo.ots.client.api.OtsAuthStore;
import pribevo.ots.client.api.UserProfile;
import pribevo.ots.client.config.OtsClientConfig;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class MenubarPanel {
    /**
     * Extra horizontal pixels added to a text button's measured label width.
     */
    private static final int BUTTON_PADDING = 14;
    private static final int LINKS_MENU_WIDTH = 110;
    private static final int LINKS_MENU_ROW_HEIGHT = 14;
    private static final int ACCOUNT_MENU_WIDTH = 180;
    private static final int ACCOUNT_MENU_ROW_HEIGHT = 22;
    /**
     * Logo edge as a fraction of bar height; a 20-pixel bar gives a 14-pixel logo with 3 pixels
     * above it.
     */
    private static final double LOGO_SCALE = 0.7;
    private static final Identifier LOGO_TEXTURE = Identifier.fromNamespaceAndPath("ots", "textures/gui/logo.png");

    private record Link(String label, String tooltip, Runnable onClick) {}

    /**
     * Status rows are not selectable and carry a no-op action; action rows are selectable and run
     * their handler.
     */
    private record AccountEntry(String label, String description, boolean selectable, Runnable onClick) {
        static AccountEntry status(String label, String description) {
            return new AccountEntry(label, description, false, () -> {});
        }

        static AccountEntry action(String label, String description, Runnable onClick) {
            return new AccountEntry(label, description, true, onClick);
        }
    }

    private MenubarPanel() {}

    public static void build(
            Font font,
            int x,
            int y,
            int width,
            int height,
            int gap,
            Runnable refreshMenubar,
            Runnable onOpenSettings,
            boolean linksOpen,
            Runnable onToggleLinks,
            boolean accountOpen,
            Runnable onToggleAccount,
            Consumer<AbstractWidget> register
    ) {
        int logoSize = (int) (height * LOGO_SCALE);
        int logoY = y + (height - logoSize) / 2;
        register.accept(new IconWidget(x, logoY, logoSize, LOGO_TEXTURE));
        String label = "ObjToSchematic Mod " + modVersion();
        // The label starts one bar height plus a gap from x, so the logo slot is reserved as a
        // height-wide square even though the logo is smaller. The trailing +1 nudges the text one
        // pixel down from true centre.
        int labelY = y + (height - font.lineHeight) / 2 + 1;
        register.accept(new StringWidget(x + height + gap, labelY, font.width(label), font.lineHeight, Component.literal(label), font));

        // The settings button is a height-by-height square flush with the right edge.
        int settingsX = x + width - height;
        register.accept(IconButton.settings(settingsX, y, height, onOpenSettings));

        // The width is always measured with the down arrow, so the laid-out width does not depend
        // on whether the menu is open.
        int linksWidth = font.width("Links ▼") + BUTTON_PADDING;
        int linksX = settingsX - gap - linksWidth;
        register.accept(Button.builder(
                        Component.literal("Links " + (linksOpen ? "▲" : "▼")),
                        b -> onToggleLinks.run()
                )
                .bounds(linksX, y, linksWidth, height)
                .tooltip(Tooltip.create(Component.literal(
                        "Send feedback, or open the project's website, Discord, YouTube and issue tracker.")))
                .build());

        int accountX = linksX - gap - height;
        register.accept(IconButton.account(accountX, y, height, onToggleAccount));

        // Start the profile fetch so the account name shows up once it resolves.
        if (OtsAuthStore.token().isPresent()) {
            // refreshMenubar is passed as the callback, presumably so the bar can be rebuilt once
            // the profile resolves.
            UserProfile.ensureLoaded(refreshMenubar);
        }
        // The pending-login section ends one gap left of the Account button.
        addPendingLoginSection(font, accountX - gap, y, height, gap, refreshMenubar, register);

        if (linksOpen) {
            // The dropdown's right edge lines up with the Links button's right edge. Picking a
            // link runs it and then toggles the menu closed.
            register.accept(new DropdownList<>(
                    font,
                    linksX + linksWidth - LINKS_MENU_WIDTH,
                    y,
                    LINKS_MENU_WIDTH,
                    height,
                    LINKS_MENU_ROW_HEIGHT,
                    links(),
                    Link::label,
                    link -> {
                        link.onClick().run();
                        onToggleLinks.run();
                    },
                    onToggleLinks
            ));
        }

        if (accountOpen) {
            // Right-aligned to the Account button. Choosing a selectable entry runs its action and
            // then toggles the menu closed; the second consumer does nothing.
            register.accept(new DropdownList<>(
                    font,
                    accountX + height - ACCOUNT_MENU_WIDTH,
                    y,
                    ACCOUNT_MENU_WIDTH,
                    height,
                    ACCOUNT_MENU_ROW_HEIGHT,
                    accountEntries(refreshMenubar),
                    AccountEntry::label,
                    AccountEntry::description,
                    AccountEntry::selectable,
                    entry -> {
                        entry.onClick().run();
                        onToggleAccount.run();
                    },
                    entry -> {},
                    onToggleAccount
            ));
        }
    }

    private static List<AccountEntry> accountEntries(Runnable refreshMenubar) {
        // With no token, the menu holds only Log in. It starts a device-link session and refreshes
        // the bar so the pending-login section appears.
        if (OtsAuthStore.token().isEmpty()) {
            return List.of(AccountEntry.action("Log in", null, () -> {
                DeviceLinkSession.start();
                refreshMenubar.run();
            }));
        }

        // The menubar is rebuilt when an action is taken, so these entries are recomputed to reflect
        // the new state.
        List<AccountEntry> entries = new ArrayList<>();
        Optional<String> name = UserProfile.name();
        if (name.isPresent()) {
            entries.add(AccountEntry.status(name.get() + proBadge(), null));
        } else if (UserProfile.hasFailed()) {
            // A failed profile load becomes a selectable row whose action retries the load and
            // rebuilds the bar.
            entries.add(AccountEntry.action("Account unavailable", "Retry", () -> UserProfile.retry(refreshMenubar)));
        } else {
            entries.add(AccountEntry.status("Loading account…", null));
        }
        // Upgrade is offered only when the tier is known to be non-Pro. An unknown tier shows
        // neither the badge nor the offer.
        if (ClientEntitlements.isTierKnown() && !ClientEntitlements.isPro()) {
            String upgradeUrl = OtsClientConfig.get().apiBaseUrlOrDefault() + "/account?tab=pro";
            entries.add(AccountEntry.action(
                    "Upgrade to Pro", "Pro modifiers and the full palette", () -> openExternal("upgrade_pro", upgradeUrl)));
        }
        // Logging out clears the token, profile, entitlements and generation tracking before the
        // rebuild, so the next build shows only Log in.
        entries.add(AccountEntry.action("Log out", null, () -> {
            OtsAuthStore.clear();
            UserProfile.clear();
            ClientEntitlements.onLogout();
            AiGenerationTracker.onLogout();
            refreshMenubar.run();
        }));
        return entries;
    }

    private static String proBadge() {
        // Only claim Pro once the tier is known.
        return ClientEntitlements.isTierKnown() && ClientEntitlements.isPro() ? " §6PRO§r" : "";
    }

    private static List<Link> links() {
        // Every external link emits a telemetry event tagged with its id before the URI is opened.
        return List.of(
                new Link("Feedback", "Tell us what's working and what isn't", MenubarPanel::openFeedbackScreen),
                new Link("Website", "project.example", () -> openExternal("website", "https://project.example/")),
                new Link("Discord", "Chat with other users", () -> openExternal("discord", "https://discord.com/invite/EXAMPLE")),
                new Link("YouTube", "Tutorials and showcases", () -> openExternal("youtube", "https://www.youtube.com/@ExampleChannel")),
                new Link("Bug Report", "File an issue on GitHub", () -> openExternal("bug_report", "https://github.com/example-org/example-repo/issues/new"))
        );
    }

    // The pending device login's status and a Cancel button sit in the menubar, left of the
    // Account button.
    private static void addPendingLoginSection(
            Font font,
            int rightEdge,
            int y,
            int height,
            int gap,
            Runnable refreshMenubar,
            Consumer<AbstractWidget> register
    ) {
        Optional<DeviceLinkSession> session = DeviceLinkSession.active();
        if (session.isEmpty()) {
            return;
        }

        // CANCELLED and ERROR share one message; only WAITING shows the user code.
        String message = switch (session.get().state()) {
            case WAITING -> "Waiting for approval… code " + session.get().userCode();
            case EXPIRED -> "Login code expired.";
            case CANCELLED, ERROR -> "Login failed.";
        };

        int messageWidth = font.width(message);
        int cancelWidth = font.width("Cancel") + BUTTON_PADDING;
        // The message, a gap and the Cancel button end one gap left of rightEdge. For example,
        // with rightEdge 200, gap 4, Cancel 50 wide and message 80 wide, messageX is 62 and Cancel
        // spans 146 to 196.
        int messageX = rightEdge - gap - cancelWidth - gap - messageWidth;
        int messageY = y + (height - font.lineHeight) / 2;
        register.accept(new StringWidget(messageX, messageY, messageWidth, font.lineHeight, Component.literal(message), font));
        // Cancel ends the session and rebuilds the bar so the section reflects the new session
        // state.
        register.accept(Button.builder(Component.literal("Cancel"), b -> {
                    DeviceLinkSession.cancel();
                    refreshMenubar.run();
                })
                .bounds(messageX + messageWidth + gap, y, cancelWidth, height)
                .build());
    }

    private static String modVersion() {
        return "v" + Platform.get().modVersion();
    }

    private static void openFeedbackScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        // The current screen is handed to the feedback screen when it is opened.
        minecraft.gui.setScreen(new FeedbackScreen(minecraft.gui.screen()));
    }

    private static void openExternal(String linkId, String url) {
        Telemetry.emit("mod_link_open", Map.of("link", linkId));
        Util.getPlatform().openUri(url);
    }
}
