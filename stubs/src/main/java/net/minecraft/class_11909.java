// Stand-in for Minecraft's Click (1.21.9 record): mouse position and button (0 = left).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int comp_4800) {
	public int method_74245() {
		return comp_4800;
	}
}
