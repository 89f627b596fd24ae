// Stand-in for Minecraft's ButtonWidget: a clickable labelled button whose press action is kept in the
// instance field field_22767 (type class_4241) and called by method_25306 (onPress).
package net.minecraft;

public class class_4185 extends class_339 {
	protected class_4241 field_22767;

	protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
		super(x, y, width, height, message);
		this.field_22767 = onPress;
	}

	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	public void method_25306() {
		field_22767.onPress(this);
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		method_25306();
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		// Draws a flat filled rectangle, lighter when active, with centred white or grey text,
		// where Minecraft's button draws a textured sprite.
		context.method_25294(field_22760, field_22761, field_22760 + field_22758, field_22761 + field_22759, field_22763 ? 0xFF6F6F6F : 0xFF2F2F2F);
		class_327 font = class_310.method_1551().field_1772;
		context.method_27534(font, method_25369(), field_22760 + field_22758 / 2, field_22761 + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	@FunctionalInterface
	public interface class_4241 {
		void onPress(class_4185 button);
	}

	public static class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;

		public class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public class_7840 method_46434(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			return this;
		}

		public class_4185 method_46431() {
			return new class_4185(x, y, width, height, message, onPress);
		}
	}
}
