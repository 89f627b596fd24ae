// Stand-in for Minecraft's Screen: a titled screen holding widgets (children, drawn in order), with
// initialisation through method_25423 (clear, then init), focus handling, and default input handling:
// Escape closes, other keys go to the focused child, clicks and scrolls go to the child under the
// mouse.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	public int field_22789;
	public int field_22790;
	protected class_327 field_22793;
	private final List<class_364> children = new ArrayList<>();
	private class_364 focused;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public class_2561 method_25440() {
		return field_22785;
	}

	public List<class_364> method_25396() {
		return children;
	}

	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		method_37067();
		method_25426();
	}

	protected void method_25426() {
	}

	protected void method_41843() {
		method_37067();
		method_25426();
	}

	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		children.add(child);
		return child;
	}

	protected void method_37067() {
		children.clear();
		focused = null;
	}

	public void method_52752(class_332 context) {
		// A single translucent fill here; Minecraft renders a blurred background or the menu
		// panorama.
		context.method_25294(0, 0, field_22789, field_22790, 0x80101010);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		for (class_364 child : List.copyOf(children)) {
			if (child instanceof class_4068 drawable) {
				drawable.method_25394(context, mouseX, mouseY, delta);
			}
		}
	}

	public void method_25393() {
	}

	public boolean method_25421() {
		return true;
	}

	public boolean method_25422() {
		return true;
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	public void method_25432() {
	}

	public class_364 method_25399() {
		return focused;
	}

	public void method_25395(class_364 element) {
		if (focused != null && focused != element) {
			focused.method_25365(false);
		}
		focused = element;
		if (element != null) {
			element.method_25365(true);
		}
	}

	protected void method_48265(class_364 element) {
		method_25395(element);
	}

	@Override
	public boolean method_25404(class_11908 keyInput) {
		if (keyInput.comp_4795() == class_11908.ESCAPE && method_25422()) {
			method_25419();
			return true;
		}
		// Tab and arrow-key focus navigation is absent here; Minecraft's screens move focus with
		// those keys when the focused child does not use them.
		return focused != null && focused.method_25404(keyInput);
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		for (class_364 child : List.copyOf(children)) {
			if (child.method_25402(click, doubled)) {
				if (children.contains(child)) {
					method_25395(child);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25406(class_11909 click) {
		// Release and drag go straight to the focused child, without the dragging state that
		// Minecraft's screens set after a left click.
		return focused != null && focused.method_25406(click);
	}

	@Override
	public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
		return focused != null && focused.method_25403(click, offsetX, offsetY);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		for (class_364 child : List.copyOf(children)) {
			if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
				return true;
			}
		}
		return false;
	}

	/** The "friends" button some vanilla screens hold: inactive, since this stand-in has no friends screen. */
	public static class FriendsButton extends class_4185 {
		public FriendsButton(int x, int y, int width, int height) {
			super(x, y, width, height, class_2561.method_43471("gui.socialInteractions.title"), button -> {
			});
			this.field_22763 = false;
		}
	}
}
