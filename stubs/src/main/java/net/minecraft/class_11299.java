// Stand-in for Minecraft's WaypointStyles: the default style key.
package net.minecraft;

public final class class_11299 {
	public static final class_5321<class_11299> field_60168 = new class_5321<>(class_2960.method_60656("default"));

	private class_11299() {
	}
}
