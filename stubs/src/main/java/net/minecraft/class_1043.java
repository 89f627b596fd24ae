// Stand-in for Minecraft's NativeImageBackedTexture: a texture holding a NativeImage; upload counts uploads.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
	private final Supplier<String> nameSupplier;
	private class_1011 image;
	private int uploads;

	public class_1043(Supplier<String> nameSupplier, class_1011 image) {
		this.nameSupplier = nameSupplier;
		this.image = image;
		this.uploads = 1;
	}

	public class_1011 method_4525() {
		return image;
	}

	public void method_4526(class_1011 image) {
		this.image = image;
	}

	/**
	 * Only counts the call; Minecraft's upload sends the image to the GPU texture.
	 */
	public void method_4524() {
		uploads++;
	}

	public int uploads() {
		return uploads;
	}

	public String name() {
		return nameSupplier.get();
	}
}
