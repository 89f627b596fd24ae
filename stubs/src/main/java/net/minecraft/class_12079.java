// Stand-in for Minecraft's AssetInfo (Mojang ClientAsset, 1.21.9): texture assets by identifier.
package net.minecraft;

public interface class_12079 {
	interface class_12081 extends class_12079 {
		class_2960 texturePath();
	}

	record class_10726(class_2960 id, class_2960 texturePath) implements class_12081 {
	}
}
