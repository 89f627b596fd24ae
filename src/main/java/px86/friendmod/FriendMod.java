/*
 * Holds the shared logger named FriendMod and reads this mod's version from Fabric Loader, giving
 * "unknown" when no friendmod container is found.
 */
package px86.friendmod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.loader.api.FabricLoader;

public final class FriendMod {
	public static final Logger LOGGER = LoggerFactory.getLogger("FriendMod");

	private FriendMod() {}

	public static String modVersion() {
		return FabricLoader.getInstance().getModContainer("friendmod")
			.map(container -> container.getMetadata().getVersion().getFriendlyString())
			.orElse("unknown");
	}
}
