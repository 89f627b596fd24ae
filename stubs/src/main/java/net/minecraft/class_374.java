// Stand-in for Minecraft's ToastManager: keeps added toasts, updates them every tick with the time
// since they were added, and drops them once they report HIDE.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
	public record Shown(class_368 toast, long addedAt) {
	}

	private final List<Shown> toasts = new ArrayList<>();

	public double method_48221() {
		return 1.0;
	}

	public void method_1999(class_368 toast) {
		toasts.add(new Shown(toast, class_156.method_658()));
	}

	public void tick() {
		long now = class_156.method_658();
		for (Shown shown : List.copyOf(toasts)) {
			shown.toast().method_61989(this, now - shown.addedAt());
			if (shown.toast().method_61988() == class_368.class_369.field_2209) {
				toasts.remove(shown);
			}
		}
	}

	public List<Shown> visible() {
		return List.copyOf(toasts);
	}
}
