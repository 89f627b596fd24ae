// Stand-in for Minecraft's Toast: a popup drawn by the toast manager until it reports HIDE.
package net.minecraft;

public interface class_368 {
	Object field_2208 = new Object();

	class_369 method_61988();

	void method_61989(class_374 manager, long time);

	void method_1986(class_332 context, class_327 textRenderer, long startTime);

	default Object method_1987() {
		return field_2208;
	}

	default int method_29049() {
		return 160;
	}

	default int method_29050() {
		return 32;
	}

	enum class_369 {
		field_2210,
		field_2209
	}
}
