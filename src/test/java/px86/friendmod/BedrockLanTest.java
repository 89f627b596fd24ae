/*
 * Drives a game client into a world, pauses, opens the FriendMod screen, then uses the Bedrock LAN
 * toggle and checks both the screen text and the UDP port it reports. The first test starts,
 * stops, restarts, then leaves the world, waiting after each stop until the port can be bound
 * again; the second points friendmod.geyserJar at a path that does not exist and expects the error
 * text with the button still enabled.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.GameClient.assertContains;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7, Bedrock part: the home screen's toggle runs Geyser (its stand-in) beside the LAN-opened world. */
class BedrockLanTest {
	/**
	 * Bounds each screen wait and each wait for a UDP port to free.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	@TempDir
	Path tempDir;

	@Test
	void toggleStartsAndStopsGeyserAndLeavingTheWorldStopsIt() throws Exception {
		// The child process gets the sibling jar that geyserJar finds next to the stubs jar.
		try (GameClient client = startInHomeScreen("-Dfriendmod.geyserJar=" + geyserJar())) {
			client.command("click Open to Bedrock LAN");
			String running = client.waitFor("Close Bedrock LAN", TIMEOUT);
			// The port is read from the screen text, e.g. "Bedrock Port: 19133" yields 19133.
			Matcher port = Pattern.compile("Bedrock Port: (\\d+)").matcher(running);
			assertTrue(port.find(), running);
			int bedrockPort = Integer.parseInt(port.group(1));
			assertTrue(bedrockPort >= 19132);
			assertTrue(udpPortBound(bedrockPort));

			client.command("click Close Bedrock LAN");
			client.waitFor("Open to Bedrock LAN", TIMEOUT);
			waitUntilFree(bedrockPort);

			client.command("click Open to Bedrock LAN");
			running = client.waitFor("Close Bedrock LAN", TIMEOUT);
			port = Pattern.compile("Bedrock Port: (\\d+)").matcher(running);
			assertTrue(port.find(), running);
			// Leaving the world instead of clicking Close must also free the port.
			client.command("leave");
			waitUntilFree(Integer.parseInt(port.group(1)));
		}
	}

	@Test
	void missingGeyserJarIsReported() throws Exception {
		Path missing = tempDir.resolve("missing/Geyser-Standalone.jar");
		try (GameClient client = startInHomeScreen("-Dfriendmod.geyserJar=" + missing)) {
			client.command("click Open to Bedrock LAN");
			String screen = client.waitFor("No Geyser jar at " + missing, TIMEOUT);
			assertContains(screen, "[button] \"Open to Bedrock LAN\" active=true");
		}
	}

	private GameClient startInHomeScreen(String geyserJarProperty) throws Exception {
		// The backend URL names a port nothing listens on, so the client's backend calls fail and
		// no backend is needed.
		String backendUrl = "http://127.0.0.1:" + GameClient.unusedPort();
		GameClient client = GameClient.start(backendUrl, tempDir.resolve("alice"), "Alice", geyserJarProperty);
		client.command("world Bedrock World");
		client.command("pause");
		client.command("click FriendMod");
		client.waitFor("Open to Bedrock LAN", TIMEOUT);
		return client;
	}

	/**
	 * Derives a path in the same directory: ".../friendmod-stubs-1.0.0.jar" becomes
	 * ".../friendmod-stubs-1.0.0-geyser.jar"; throws if no class path entry ends with that name.
	 */
	private static String geyserJar() {
		for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
			if (entry.endsWith("friendmod-stubs-1.0.0.jar")) {
				return entry.replace("friendmod-stubs-1.0.0.jar", "friendmod-stubs-1.0.0-geyser.jar");
			}
		}
		throw new IllegalStateException("The stubs jar is not on the class path");
	}

	/**
	 * Probes by binding a DatagramSocket on the wildcard address and closing it at once; any
	 * SocketException counts as bound.
	 */
	private static boolean udpPortBound(int port) {
		try (DatagramSocket ignored = new DatagramSocket(port)) {
			return false;
		} catch (SocketException exception) {
			return true;
		}
	}

	/**
	 * Polls every 200 ms and fails the test once TIMEOUT has passed with the port still bound.
	 */
	private static void waitUntilFree(int port) throws InterruptedException {
		long deadline = System.nanoTime() + TIMEOUT.toNanos();
		while (udpPortBound(port)) {
			assertFalse(System.nanoTime() > deadline, "UDP port " + port + " is still bound");
			Thread.sleep(200);
		}
	}
}
