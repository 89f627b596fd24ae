// Stand-in for Minecraft's KeyInput (1.21.9 record): the GLFW key code.
package net.minecraft;

/**
 * Holds only the key code, unlike Minecraft's KeyInput, which also carries the scancode and
 * modifiers.
 */
public record class_11908(int comp_4795) {
	public static final int ESCAPE = 256;
	public static final int ENTER = 257;
	public static final int BACKSPACE = 259;
}
