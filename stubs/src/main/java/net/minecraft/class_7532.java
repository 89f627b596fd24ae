// Stand-in for Minecraft's PlayerSkinDrawer: draws a player's face from the skin texture (8x8 at 8,8
// of a 64x64 skin), recorded like any other textured draw.
package net.minecraft;

public final class class_7532 {
	private class_7532() {
	}

	public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
		context.method_25293(class_10799.field_56883, skin.body().texturePath(), x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64);
	}
}
