// Stand-in for Minecraft's Style (net.minecraft.text.Style): colour and underline of a text.
package net.minecraft;

public final class class_2583 {
	public static final class_2583 field_24360 = new class_2583(null, false);

	private final Integer color;
	private final boolean underline;

	private class_2583(Integer color, boolean underline) {
		this.color = color;
		this.underline = underline;
	}

	public class_2583 method_36139(int rgb) {
		return new class_2583(rgb, underline);
	}

	public class_2583 method_30938(Boolean underline) {
		// Null becomes false here; Minecraft's Style keeps null as an unset underline.
		return new class_2583(color, Boolean.TRUE.equals(underline));
	}
}
