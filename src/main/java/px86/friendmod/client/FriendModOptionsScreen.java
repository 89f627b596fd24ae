/*
 * Shows three toggle buttons for social settings plus a Back button, in a column 220 pixels wide
 * centred at width/2-110. Each toggle flips its setting in SocialManager and then relabels only
 * its own button from the manager's current label, so the screen is never rebuilt. The title is
 * drawn scaled above the column. Back and close return to the parent only when both field_22787
 * and parent are non-null.
 */
package px86.friendmod.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModOptionsScreen extends class_437 {
    private final class_437 parent;
    private final SocialManager socialManager = FriendModServices.socialManager();

    public FriendModOptionsScreen(class_437 parent) {
        super(class_2561.method_43470("Options"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.rebuildButtons();
    }

    private void rebuildButtons() {
        this.method_37067();
        int panelLeft = this.field_22789 / 2 - 110;
        int panelTop = this.field_22790 / 2 - 52;

        this.method_37063(class_4185.method_46430(this.socialManager.friendServerVisibilityButtonLabel(), button -> {
            // The toggle runs before the relabel so the label shows the new state rather than the
            // old one.
            this.socialManager.toggleShowFriendServers();
            button.method_25355(this.socialManager.friendServerVisibilityButtonLabel());
        }).method_46434(panelLeft, panelTop, 220, 20).method_46431());
        this.method_37063(class_4185.method_46430(this.socialManager.featuredServerVisibilityButtonLabel(), button -> {
            this.socialManager.toggleShowFeaturedServers();
            button.method_25355(this.socialManager.featuredServerVisibilityButtonLabel());
        }).method_46434(panelLeft, panelTop + 26, 220, 20).method_46431());
        this.method_37063(class_4185.method_46430(this.socialManager.friendWaypointButtonLabel(), button -> {
            this.socialManager.toggleShareFriendWaypoints();
            button.method_25355(this.socialManager.friendWaypointButtonLabel());
        }).method_46434(panelLeft, panelTop + 52, 220, 20).method_46431());
        // Back sits 34 pixels below the third toggle instead of 26, which leaves a gap between the
        // settings and the navigation button.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> this.method_25419())
            .method_46434(panelLeft, panelTop + 86, 220, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_52752(context);
        super.method_25394(context, mouseX, mouseY, delta);
        this.renderForeground(new Draw(context));
    }

    private void renderForeground(Draw context) {
        context.pushScale(1.25f);
        // The y position is divided by the 1.25 scale, so after scaling the title sits about 32
        // pixels above the first button at height/2-52. Example: a height of 240 gives 36/1.25,
        // rounded to 29, which scales back to about 36, while the buttons start at 68.
        context.centeredText(this.field_22793, this.field_22785, Math.round(this.field_22789 / 2.5f), Math.round((this.field_22790 / 2 - 84) / 1.25f), 0xFFFFFFFF);
        context.pop();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null && this.parent != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
        }
    }
}
