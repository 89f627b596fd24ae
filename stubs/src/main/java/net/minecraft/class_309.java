// Stand-in for Minecraft's Keyboard: only the clipboard, printed as "[clipboard] <text>" when set.
package net.minecraft;

public class class_309 {
	private String clipboard = "";

	public void method_1455(String text) {
		clipboard = text == null ? "" : text;
		System.out.println("[clipboard] " + clipboard);
	}
}
