/*
 * Shows a fixed-size notification card with a title line and a message line over a sprite
 * background. The manager passes elapsed time to method_61989, which changes the stored visibility
 * once the scaled display period has passed. method_61988 reports that stored state, and
 * method_1986 draws through the Draw wrapper.
 */
package px86.friendmod.client;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;

import px86.friendmod.compat.Draw;

public final class FriendNotificationToast implements class_368 {
    private static final class_2960 BACKGROUND_TEXTURE = class_2960.method_60656("toast/system");
    private static final int WIDTH = 160;
    private static final int HEIGHT = 32;
    private static final long DISPLAY_MILLIS = 2200L;

    /**
     * A new Object per instance, returned by method_1987, so each notification has its own
     * identity token.
     */
    private final Object type = new Object();
    private final class_2561 title;
    private final class_2561 message;
    private class_368.class_369 visibility = class_368.class_369.field_2210;

    public FriendNotificationToast(class_2561 title, class_2561 message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public class_368.class_369 method_61988() {
        return this.visibility;
    }

    @Override
    public void method_61989(class_374 manager, long startTime) {
        // The limit is 2200 ms times manager.method_48221(), cast to long; for example, a factor
        // of 2 ends display at 4400 ms.
        if (startTime >= (long) (DISPLAY_MILLIS * manager.method_48221())) {
            this.visibility = class_368.class_369.field_2209;
        }
    }

    @Override
    public void method_1986(class_332 context, class_327 textRenderer, long startTime) {
        this.renderToast(new Draw(context), textRenderer);
    }

    private void renderToast(Draw context, class_327 textRenderer) {
        context.blitSprite(BACKGROUND_TEXTURE, 0, 0, WIDTH, HEIGHT);
        // Text is trimmed to 142 pixels, so from x = 16 it ends by x = 158, inside the 160-wide
        // card.
        String titleLine = textRenderer.method_27523(this.title.getString(), WIDTH - 18);
        String messageLine = textRenderer.method_27523(this.message.getString(), WIDTH - 18);
        // The title sits at y = 7 and the message at y = 18, both inside the 32-pixel height.
        context.text(textRenderer, titleLine, 16, 7, 0xFFFFF7D1);
        context.text(textRenderer, messageLine, 16, 18, 0xFFFFFFFF);
    }

    @Override
    public Object method_1987() {
        return this.type;
    }

    public int method_29049() {
        return WIDTH;
    }

    public int method_29050() {
        return HEIGHT;
    }
}
