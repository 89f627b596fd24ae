/*
 * Shows a column of 180-pixel-wide buttons: cycle presence, start hosting, toggle a Bedrock LAN,
 * open FriendModSocialScreen and close. Below the buttons it draws the share code, the Bedrock
 * port and a status line. The host and Bedrock buttons pass callbacks (updateStatus,
 * updateHostedJoinCode, rebuildButtons) into the service controllers, so results come back into
 * this screen's fields and appear on the next render. The presence button exists only when the
 * parent is not a class_433, and every later button moves up one 26-pixel row when it is absent.
 * Closing goes back to the parent when one was given.
 */
package px86.friendmod.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.GeyserLanController;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModHomeScreen extends class_437 {
    private final class_437 parent;
    /**
     * Service handles are read from FriendModServices once, when this screen instance is created.
     */
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();
    private final GeyserLanController geyserLanController = FriendModServices.geyserLanController();
    private final SocialManager socialManager = FriendModServices.socialManager();
    /**
     * Replaced through updateStatus, either by the controllers' callbacks or after a presence
     * change, and drawn as the last text line.
     */
    private String statusMessage = "Ready";
    /**
     * An empty string means no code to show; renderForeground skips the share lines while this is
     * blank.
     */
    private String hostedJoinCode = "";
    private class_4185 hostWorldButton;
    private class_4185 bedrockLanButton;
    private class_4185 presenceButton;

    public FriendModHomeScreen() {
        this(null);
    }

    public FriendModHomeScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.rebuildButtons();
    }

    /**
     * Runs on init, after each presence change and as the Bedrock controller's callback, so labels
     * such as bedrockLanLabel() and presenceButtonLabel() are read again from current state. The
     * panel origin of width/2-90 and height/2-40 centres the 180-wide column.
     */
    private void rebuildButtons() {
        this.method_37067();
        int panelTop = this.field_22790 / 2 - 40;
        int panelLeft = this.field_22789 / 2 - 90;

        // The presence toggle is hidden when opened from the pause menu
        if (!this.isPauseScreenParent()) {
            this.presenceButton = this.method_37063(class_4185.method_46430(this.socialManager.presenceButtonLabel(), button -> {
                this.cyclePresenceMode();
            }).method_46434(panelLeft, panelTop, 180, 20).method_46431());
        } else {
            this.presenceButton = null;
        }
        // Row offsets step by 26. With the presence button the rows sit at +0, +26, +52, +78 and
        // +104; without it every row moves up one step, so Close ends at +78.
        this.hostWorldButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43471("text.friendmod.host"), button -> this.sessionController.beginHostFlow(this.field_22787, this::updateStatus, this::updateHostedJoinCode))
                .method_46434(panelLeft, panelTop + (this.presenceButton == null ? 0 : 26), 180, 20)
                .method_46431());
        this.bedrockLanButton = this.method_37063(class_4185
                .method_46430(this.bedrockLanLabel(), button -> this.geyserLanController.toggleBedrockLan(this.field_22787, this, this::updateStatus, this::rebuildButtons))
                .method_46434(panelLeft, panelTop + (this.presenceButton == null ? 26 : 52), 180, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Friends"), button -> MinecraftCompat.setScreen(this.field_22787, new FriendModSocialScreen(this)))
                .method_46434(panelLeft, panelTop + (this.presenceButton == null ? 52 : 78), 180, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("text.friendmod.close"), button -> this.method_25419())
                .method_46434(panelLeft, panelTop + (this.presenceButton == null ? 78 : 104), 180, 20)
                .method_46431());
        // Recomputed on every rebuild. Hosting and Bedrock LAN are enabled only when field_22787
        // is non-null and its method_1542() returns true.
        this.hostWorldButton.field_22763 = this.field_22787 != null && this.field_22787.method_1542();
        this.bedrockLanButton.field_22763 = this.field_22787 != null && this.field_22787.method_1542();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_52752(context);
        super.method_25394(context, mouseX, mouseY, delta);
        // Drawn after the superclass render, so the text lands on top of whatever that render
        // drew.
        this.renderForeground(new Draw(context));
    }

    private void renderForeground(Draw context) {
        // Uses the same origin as rebuildButtons, so text starting at +138 stays below the lowest
        // button, which ends at +124. The status line moves from +174 to +180 when a Bedrock port
        // line occupies +166.
        int contentTop = this.field_22790 / 2 - 40;
        if (!this.hostedJoinCode.isBlank()) {
            context.centeredText(this.field_22793, class_2561.method_43470("Share Code: " + this.hostedJoinCode), this.field_22789 / 2, contentTop + 138, 0xFFFFD966);
            context.centeredText(this.field_22793, class_2561.method_43470("Copied to clipboard"), this.field_22789 / 2, contentTop + 152, 0xFFA0FFA0);
        }
        Integer bedrockPort = this.geyserLanController.activeBedrockPort();
        if (bedrockPort != null) {
            context.centeredText(this.field_22793, class_2561.method_43470("Bedrock Port: " + bedrockPort), this.field_22789 / 2, contentTop + 166, 0xFF9FD7FF);
        }
        context.centeredText(this.field_22793, class_2561.method_43470(this.statusMessage), this.field_22789 / 2, contentTop + (bedrockPort == null ? 174 : 180), 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null && this.parent != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
            return;
        }

        super.method_25419();
    }

    private void updateStatus(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    private void updateHostedJoinCode(String hostedJoinCode) {
        // Mapping null to "" keeps the isBlank check in renderForeground from ever seeing null.
        this.hostedJoinCode = hostedJoinCode == null ? "" : hostedJoinCode;
    }

    private void cyclePresenceMode() {
        // The new mode returned by cyclePresenceMode is put into the status text. The rebuild then
        // refreshes the presence button's label.
        this.updateStatus("Status set to " + this.socialManager.cyclePresenceMode() + ".");
        this.rebuildButtons();
    }

    private boolean isPauseScreenParent() {
        return this.parent instanceof class_433;
    }

    /**
     * The starting state is checked before running, so a LAN that is still starting shows the
     * progress label rather than the close label.
     */
    private class_2561 bedrockLanLabel() {
        if (this.geyserLanController.isStarting()) {
            return class_2561.method_43470("Starting Bedrock LAN...");
        }

        if (this.geyserLanController.isRunning()) {
            return class_2561.method_43470("Close Bedrock LAN");
        }

        return class_2561.method_43470("Open to Bedrock LAN");
    }
}
