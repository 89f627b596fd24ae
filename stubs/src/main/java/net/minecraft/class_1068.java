// Stand-in for Minecraft's DefaultSkinHelper: the default skins, picked from the UUID's hash.
package net.minecraft;

import java.util.UUID;

public final class class_1068 {
	private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

	private class_1068() {
	}

	public static class_8685 method_62620() {
		return skin("steve", class_7920.field_41123);
	}

	public static class_8685 method_4648(UUID uuid) {
		// Alternates slim and wide per name, unlike Minecraft's all-slim-first order, so picks can
		// differ.
		int index = Math.floorMod(uuid.hashCode(), NAMES.length * 2);
		return skin(NAMES[index / 2], index % 2 == 0 ? class_7920.field_41122 : class_7920.field_41123);
	}

	private static class_8685 skin(String name, class_7920 model) {
		String folder = model == class_7920.field_41122 ? "slim" : "wide";
		class_2960 id = class_2960.method_60656("entity/player/" + folder + "/" + name);
		class_2960 path = class_2960.method_60656("textures/entity/player/" + folder + "/" + name + ".png");
		return class_8685.method_74884(new class_12079.class_10726(id, path), null, null, model);
	}
}
