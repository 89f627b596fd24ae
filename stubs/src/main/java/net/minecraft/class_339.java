// Stand-in for Minecraft's ClickableWidget: a positioned, labelled widget that can be active and focused.
// A left click inside an active widget calls method_25348 (onClick).
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
	protected int field_22760;
	protected int field_22761;
	protected int field_22758;
	protected int field_22759;
	private class_2561 message;
	public boolean field_22763 = true;
	public boolean field_22764 = true;
	private boolean focused;

	protected class_339(int x, int y, int width, int height, class_2561 message) {
		this.field_22760 = x;
		this.field_22761 = y;
		this.field_22758 = width;
		this.field_22759 = height;
		this.message = message;
	}

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public class_2561 method_25369() {
		return message;
	}

	public int method_46426() {
		return field_22760;
	}

	public int method_46427() {
		return field_22761;
	}

	public int method_25368() {
		return field_22758;
	}

	public int method_25364() {
		return field_22759;
	}

	@Override
	public boolean method_25370() {
		return focused;
	}

	@Override
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		// Only visibility is checked here; Minecraft's widget also requires it to be active.
		return field_22764 && mouseX >= field_22760 && mouseY >= field_22761 && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (!field_22763 || !field_22764 || click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
			return false;
		}
		// No click sound is played here, unlike Minecraft, which plays one before onClick.
		method_25348(click, doubled);
		return true;
	}

	public void method_25348(class_11909 click, boolean doubled) {
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (field_22764) {
			method_48579(context, mouseX, mouseY, delta);
		}
	}

	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);
}
