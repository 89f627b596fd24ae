/*
 * Forwards each drawing call to the wrapped class_332 with the arguments in the same order, adding
 * only fixed extra arguments that screens never pass.
 */
package px86.friendmod.compat;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/** Thin wrapper over the 1.21.9 DrawContext, so screens draw through one small API. */
public final class Draw {
    private final class_332 context;

    public Draw(class_332 context) {
        this.context = context;
    }

    /**
     * Takes two corner points, whereas outline below takes a corner plus a width and height.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        context.method_25294(x1, y1, x2, y2, argb);
    }

    public void outline(int x, int y, int width, int height, int argb) {
        context.method_49601(x, y, width, height, argb);
    }

    public void text(class_327 font, class_2561 text, int x, int y, int argb) {
        // The trailing false is passed on every call, so callers of either text overload cannot
        // change it.
        context.method_51439(font, text, x, y, argb, false);
    }

    public void text(class_327 font, String text, int x, int y, int argb) {
        context.method_51433(font, text, x, y, argb, false);
    }

    public void centeredText(class_327 font, class_2561 text, int centerX, int y, int argb) {
        context.method_27534(font, text, centerX, y, argb);
    }

    /**
     * Pushes a matrix before scaling, so each pushScale must be matched by exactly one pop, or the
     * scale stays in effect for everything drawn later.
     */
    public void pushScale(float scale) {
        context.method_51448().pushMatrix();
        context.method_51448().scale(scale, scale);
    }

    public void pop() {
        context.method_51448().popMatrix();
    }

    /**
     * Like pushScale and pop, this is a pair: every enableScissor needs a later disableScissor
     * from the caller.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        context.method_44379(x1, y1, x2, y2);
    }

    public void disableScissor() {
        context.method_44380();
    }

    public void blitSprite(class_2960 sprite, int x, int y, int width, int height) {
        // Both blit helpers pass the same fixed first argument, class_10799.field_56883.
        context.method_52706(class_10799.field_56883, sprite, x, y, width, height);
    }

    /**
     * The region size and the full texture size are given separately from the drawn width and
     * height, with u and v as floats.
     */
    public void blit(class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        context.method_25293(class_10799.field_56883, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight);
    }

    public void playerFace(class_8685 skin, int x, int y, int size) {
        class_7532.method_52722(context, skin, x, y, size);
    }
}
