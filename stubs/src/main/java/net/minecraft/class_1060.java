// Stand-in for Minecraft's TextureManager: an in-memory registry of textures by identifier.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
	private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

	public void method_4616(class_2960 id, class_1044 texture) {
		class_1044 previous = textures.put(id, texture);
		if (previous != null && previous != texture) {
			previous.close();
		}
	}

	public void method_4615(class_2960 id) {
		class_1044 previous = textures.remove(id);
		if (previous != null) {
			previous.close();
		}
	}

	/**
	 * Unknown ids give null; the game's manager loads them instead.
	 */
	public class_1044 method_4619(class_2960 id) {
		return textures.get(id);
	}
}
