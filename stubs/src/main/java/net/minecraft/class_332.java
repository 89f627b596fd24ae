// Stand-in for Minecraft's DrawContext: instead of drawing, it records what is drawn (texts at their
// transformed positions, filled rectangles, outlines and textured images) so the console can print it.
// Anything drawn wholly outside an active scissor rectangle is not recorded (it would not be visible).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
	/** One recorded draw: kind is text, fill, outline or image; text holds the string or texture id. */
	public record Op(String kind, String text, int x, int y, int w, int h, int color) {
	}

	private final List<Op> ops = new ArrayList<>();
	private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
	private final Deque<int[]> scissors = new ArrayDeque<>();
	private final class_327 font;

	public class_332(class_327 font) {
		this.font = font;
	}

	public List<Op> ops() {
		return ops;
	}

	public Matrix3x2fStack method_51448() {
		return pose;
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		record("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color);
	}

	public void method_49601(int x, int y, int width, int height, int color) {
		record("outline", "", x, y, width, height, color);
	}

	public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		method_51433(textRenderer, text.getString(), x, y, color, shadow);
	}

	public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
		if (text == null || text.isEmpty()) {
			return;
		}
		record("text", text, x, y, textRenderer.method_1727(text), textRenderer.field_2000, color);
	}

	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
		method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
		Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
		Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
		int[] rect = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
		int[] outer = scissors.peek();
		if (outer != null) {
			rect = new int[] {Math.max(rect[0], outer[0]), Math.max(rect[1], outer[1]), Math.min(rect[2], outer[2]), Math.min(rect[3], outer[3])};
		}
		scissors.push(rect);
	}

	public void method_44380() {
		// Popping with no scissor active does nothing here; Minecraft's DrawContext throws an
		// IllegalStateException on underflow.
		scissors.poll();
	}

	public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
		record("image", "sprite " + sprite, x, y, width, height, -1);
	}

	public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		record("image", texture.toString(), x, y, width, height, -1);
	}

	private void record(String kind, String text, int x, int y, int width, int height, int color) {
		Vector2f a = pose.transformPosition(new Vector2f(x, y));
		Vector2f b = pose.transformPosition(new Vector2f(x + width, y + height));
		int x1 = Math.round(a.x);
		int y1 = Math.round(a.y);
		int x2 = Math.round(b.x);
		int y2 = Math.round(b.y);
		int[] clip = scissors.peek();
		// A draw that only overlaps the scissor is recorded with its full bounds, whereas
		// Minecraft cuts it off at the scissor edge.
		if (clip != null && (x2 <= clip[0] || x1 >= clip[2] || y2 <= clip[1] || y1 >= clip[3])) {
			return;
		}
		ops.add(new Op(kind, text, x1, y1, x2 - x1, y2 - y1, color));
	}
}
