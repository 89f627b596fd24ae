// Stand-in for Minecraft's TextRenderer: measures text with a fixed advance of 6 px per character.
package net.minecraft;

public class class_327 {
	public static final int ADVANCE = 6;
	public final int field_2000 = 9;

	public int method_1727(String text) {
		return text == null ? 0 : text.length() * ADVANCE;
	}

	public int method_27525(class_2561 text) {
		return method_1727(text.getString());
	}

	public String method_27523(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / ADVANCE);
		return text.length() <= chars ? text : text.substring(0, chars);
	}
}
