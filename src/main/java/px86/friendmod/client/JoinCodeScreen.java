/*
 * Lets the player type a short join code, hands it to the world session controller and shows the
 * status text that controller reports back. method_25426 builds the widgets from the current width
 * and height. The Join button passes the client, the field text and updateStatus as a callback,
 * and statusMessage is the state that callback shares with rendering. Closing returns to the
 * parent given at construction.
 */
package px86.friendmod.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;

/**
 * Screen for entering a join code from a friend.
 *
 * <p>The code field accepts at most 6 characters and shows a sample code as its suggestion.</p>
 */
public final class JoinCodeScreen extends class_437 {
    private final class_437 parent;
    private class_342 joinCodeField;
    /**
     * Shown under the buttons until the join flow reports its first status through updateStatus.
     */
    private String statusMessage = "Enter a join code.";

    public JoinCodeScreen(class_437 parent) {
        super(class_2561.method_43470("Join by Code"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Centres a 200-wide column: a width of 854 gives left = 427 - 100 = 327. The 20-high
        // field, Join at top + 30 and Back at top + 56 then stack with gaps of 10 and 6 pixels.
        int left = this.field_22789 / 2 - 100;
        int top = this.field_22790 / 2 - 32;

        this.joinCodeField = this.method_37063(new class_342(
                this.field_22793,
                left,
                top,
                200,
                20,
                class_2561.method_43470("Join code")));
        this.joinCodeField.method_1880(6);
        this.joinCodeField.method_1887("ABC123");
        this.method_48265(this.joinCodeField);

        // The field text is read when the button is pressed and passed on with no trimming or
        // length check here.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Join"), button -> FriendModServices.worldSessionController().beginJoinFlow(
                        this.field_22787,
                        this.joinCodeField.method_1882(),
                        this::updateStatus))
                .method_46434(left, top + 30, 200, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> this.method_25419())
                .method_46434(left, top + 56, 200, 20)
                .method_46431());
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_52752(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        renderForeground(new Draw(graphics));
    }

    private void renderForeground(Draw graphics) {
        graphics.pushScale(1.35f);
        // Positions inside the 1.35 scale are divided by it: width / 2.7 equals (width / 2) /
        // 1.35, which keeps the heading centred on the unscaled screen.
        graphics.centeredText(this.field_22793, this.field_22785, Math.round(this.field_22789 / 2.7f), Math.round((this.field_22790 / 2 - 68) / 1.35f), 0xFFFFFFFF);
        graphics.pop();
        graphics.centeredText(this.field_22793, class_2561.method_43470("Enter a 6-character code from a friend"), this.field_22789 / 2, this.field_22790 / 2 - 46, 0xFFA0A0A0);
        graphics.centeredText(this.field_22793, class_2561.method_43470(this.statusMessage), this.field_22789 / 2, this.field_22790 / 2 + 84, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void updateStatus(String status) {
        this.statusMessage = status;
    }
}
