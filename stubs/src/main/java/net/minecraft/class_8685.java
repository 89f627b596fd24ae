// Stand-in for Minecraft's SkinTextures (1.21.9): body, cape and elytra textures and the skin model.
package net.minecraft;

public record class_8685(class_12079.class_12081 body, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model) {
	public static class_8685 method_74884(class_12079.class_12081 body, class_12079.class_12081 cape, class_12079.class_12081 elytra, class_7920 model) {
		return new class_8685(body, cape, elytra, model);
	}
}
