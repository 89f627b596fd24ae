// Stand-in for Minecraft's ClientPlayerInteractionManager: only the current game mode.
package net.minecraft;

public class class_636 {
	private final class_1934 gameMode;

	public class_636(class_1934 gameMode) {
		this.gameMode = gameMode;
	}

	public class_1934 method_2920() {
		return gameMode;
	}
}
