// Stand-in for Minecraft's PlayerEntity: UUID, game profile and position.
package net.minecraft;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_1657 {
	private final GameProfile profile;
	private double x;
	private double y;
	private double z;

	public class_1657(GameProfile profile) {
		this.profile = profile;
	}

	public UUID method_5667() {
		return profile.id();
	}

	public GameProfile method_7334() {
		return profile;
	}

	public void method_5814(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_31477() {
		return (int) Math.floor(x);
	}

	public int method_31478() {
		return (int) Math.floor(y);
	}

	public int method_31479() {
		return (int) Math.floor(z);
	}

	public void method_7353(class_2561 message, boolean overlay) {
	}
}
