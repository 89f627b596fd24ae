// Stand-in for Minecraft's PlayerSkinType (1.21.9): slim or wide arms.
package net.minecraft;

public enum class_7920 {
	field_41122,
	field_41123
}
