// Stand-in for Fabric API's ScreenEvents: AFTER_INIT fires after setScreen initialised a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Only AFTER_INIT is offered; Fabric API's ScreenEvents also has BEFORE_INIT and per-screen hooks
 * such as remove and afterRender, which this stub leaves out.
 */
public final class ScreenEvents {
	public static final Event<AfterInit> AFTER_INIT = new Event<>(handlers -> (client, screen, scaledWidth, scaledHeight) -> {
		for (AfterInit handler : handlers) {
			handler.afterInit(client, screen, scaledWidth, scaledHeight);
		}
	});

	private ScreenEvents() {
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
	}
}
