// Stand-in for Minecraft's NativeImage: an ARGB pixel array. method_49277 decodes PNG only (ImageIO,
// after checking the PNG signature); anything else throws IOException.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
	private final int width;
	private final int height;
	private final int[] pixels;

	/**
	 * format and useStb are ignored in this stub.
	 */
	public class_1011(class_1012 format, int width, int height, boolean useStb) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static class_1011 method_49277(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length < PNG_SIGNATURE.length) {
			throw new IOException("Bad PNG Signature");
		}
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (bytes[i] != PNG_SIGNATURE[i]) {
				throw new IOException("Bad PNG Signature");
			}
		}
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
		if (decoded == null) {
			throw new IOException("Could not decode PNG");
		}
		class_1011 image = new class_1011(class_1012.field_4997, decoded.getWidth(), decoded.getHeight(), false);
		for (int y = 0; y < image.height; y++) {
			for (int x = 0; x < image.width; x++) {
				image.pixels[y * image.width + x] = decoded.getRGB(x, y);
			}
		}
		return image;
	}

	public int method_4307() {
		return width;
	}

	public int method_4323() {
		return height;
	}

	public int method_61940(int x, int y) {
		return pixels[y * width + x];
	}

	public void method_61941(int x, int y, int argb) {
		pixels[y * width + x] = argb;
	}

	/**
	 * Nothing is freed on close in this stub, while the game's image releases its native pixel
	 * memory.
	 */
	@Override
	public void close() {
	}

	public enum class_1012 {
		field_4997
	}
}
