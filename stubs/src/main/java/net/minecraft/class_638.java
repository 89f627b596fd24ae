// Stand-in for Minecraft's ClientWorld: the world's name (from the integrated server or the server's
// greeting), its dimension (always minecraft:overworld) and the loaded players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 {
	private static final class_5321<class_638> OVERWORLD = new class_5321<>(class_2960.method_60656("overworld"));
	private final String name;
	private final List<class_742> players = new ArrayList<>();

	public class_638(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public class_5321<class_638> method_27983() {
		return OVERWORLD;
	}

	public List<class_742> method_18456() {
		return players;
	}
}
