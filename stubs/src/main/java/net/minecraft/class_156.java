// Stand-in for Minecraft's Util: a millisecond clock and the operating system's URI opener,
// which here prints "[open] <uri>" instead of starting a browser.
package net.minecraft;

import java.net.URI;

public final class class_156 {
	private static final class_158 OPERATING_SYSTEM = new class_158();

	private class_156() {
	}

	public static long method_658() {
		return System.nanoTime() / 1_000_000L;
	}

	public static class_158 method_668() {
		return OPERATING_SYSTEM;
	}

	public static class class_158 {
		public void method_673(URI uri) {
			System.out.println("[open] " + uri);
		}
	}
}
