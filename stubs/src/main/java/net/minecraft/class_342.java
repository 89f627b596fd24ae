// Stand-in for Minecraft's TextFieldWidget: an editable single-line text with a cursor, a maximum length,
// a suggestion and a placeholder message. Typing goes through method_1867 (write), Backspace deletes.
package net.minecraft;

public class class_342 extends class_339 {
	private final class_327 textRenderer;
	private String text = "";
	private int maxLength = 32;
	private int cursor;
	private String suggestion;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
		super(x, y, width, height, text);
		this.textRenderer = textRenderer;
	}

	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
		if (text.length() > maxLength) {
			method_1852(text.substring(0, maxLength));
		}
	}

	public void method_1887(String suggestion) {
		this.suggestion = suggestion;
	}

	public String method_1882() {
		return text;
	}

	public void method_1852(String text) {
		this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
		this.cursor = this.text.length();
	}

	public int method_1881() {
		return cursor;
	}

	public void method_1883(int cursor, boolean shiftKeyPressed) {
		this.cursor = Math.max(0, Math.min(text.length(), cursor));
	}

	public void method_1867(String typed) {
		// No character filtering or selection replacement happens here, unlike Minecraft's text
		// field.
		String insert = typed.substring(0, Math.min(typed.length(), Math.max(0, maxLength - text.length())));
		text = text.substring(0, cursor) + insert + text.substring(cursor);
		cursor += insert.length();
	}

	@Override
	public boolean method_25404(class_11908 keyInput) {
		if (!method_25370() || !field_22763) {
			return false;
		}
		// Only Backspace is handled; Minecraft's field also handles Delete, arrows, Home, End and
		// clipboard keys.
		if (keyInput.comp_4795() == class_11908.BACKSPACE && cursor > 0) {
			text = text.substring(0, cursor - 1) + text.substring(cursor);
			cursor--;
			return true;
		}
		return false;
	}

	@Override
	public void method_25348(class_11909 click, boolean doubled) {
		// The cursor always goes to the end; Minecraft places it at the clicked character.
		method_1883(text.length(), false);
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(field_22760, field_22761, field_22760 + field_22758, field_22761 + field_22759, 0xFF000000);
		context.method_49601(field_22760, field_22761, field_22758, field_22759, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
		int textY = field_22761 + (field_22759 - 8) / 2;
		if (!text.isEmpty()) {
			context.method_51433(textRenderer, text, field_22760 + 4, textY, 0xFFE0E0E0, true);
		} else if (suggestion != null) {
			context.method_51433(textRenderer, suggestion, field_22760 + 4, textY, 0xFF808080, true);
		}
	}
}
