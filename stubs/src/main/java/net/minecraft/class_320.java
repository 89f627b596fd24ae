// Stand-in for Minecraft's Session: the player's name and UUID from the launcher arguments.
package net.minecraft;

import java.util.UUID;

public class class_320 {
	private final String username;
	private final UUID uuid;

	public class_320(String username, UUID uuid) {
		this.username = username;
		this.uuid = uuid;
	}

	public String method_1676() {
		return username;
	}

	public UUID method_44717() {
		return uuid;
	}
}
