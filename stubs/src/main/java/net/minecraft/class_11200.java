// Stand-in for Minecraft's TrackedWaypoint: a waypoint's source UUID, config and position
// (no position for an "empty" one, used to untrack).
package net.minecraft;

import java.util.UUID;

import com.mojang.datafixers.util.Either;

public class class_11200 {
	private final UUID source;
	private final class_11208.class_11209 config;
	private final class_2338 pos;

	private class_11200(UUID source, class_11208.class_11209 config, class_2338 pos) {
		this.source = source;
		this.config = config;
		this.pos = pos;
	}

	public static class_11200 method_70771(UUID source, class_11208.class_11209 config, class_2338 pos) {
		return new class_11200(source, config, pos);
	}

	public static class_11200 method_70768(UUID source) {
		return new class_11200(source, new class_11208.class_11209(), null);
	}

	public Either<UUID, String> method_70763() {
		return Either.left(source);
	}

	public class_2338 pos() {
		return pos;
	}

	public class_11208.class_11209 config() {
		return config;
	}
}
