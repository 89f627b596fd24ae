/*
 * Publishes the integrated server on a LAN port if it is not already published, and returns that
 * port. An existing positive port is reused; otherwise a free port is picked and MinecraftCompat
 * is asked to publish using the client's current game mode.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_310;

import px86.friendmod.compat.MinecraftCompat;

final class LocalLanSupport {
	private LocalLanSupport() {}

	static int ensureLanOpen(class_310 client, class_1132 integratedServer) throws IOException {
		int currentPort = integratedServer.method_3756();
		if (currentPort > 0) {
			return currentPort;
		}
		// Binding port 0 lets the OS choose a free port. The socket closes as soon as the number
		// is read, which leaves the port unbound for publishLan to claim.
		int lanPort = findAvailablePort();
		// When MinecraftCompat reports no game mode, the fixed field_9215 constant is used
		// instead.
		class_1934 gameMode = MinecraftCompat.gameMode(client) != null ? MinecraftCompat.gameMode(client).method_2920()
				: class_1934.field_9215;
		boolean opened = MinecraftCompat.publishLan(integratedServer, gameMode, lanPort);
		// A refusal is turned into an IOException, so callers handle it the same way as a socket
		// failure.
		if (!opened) {
			throw new IOException("Minecraft refused to publish the world to LAN");
		}
		return lanPort;
	}

	private static int findAvailablePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
