/*
 * Starts a backend from a data file, two loopback greeter sockets and clients for Alice and Bob,
 * each with a servers.json written first, and makes the two friends once for all tests. Clients,
 * backend and saved lists are static and shared, so hidden rows, options and server edits carry
 * from one test to the next. Tests drive Alice's multiplayer screen and read its text dump; since
 * friend and featured data load when that screen opens, reopen repeats the leave-and-reopen
 * commands until the expected row shows.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.GameClient.assertContains;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.backend.BackendServer;

/** The multiplayer screen of Alice, whose friend Bob plays on servers: buttons, featured rows and friend rows. */
class ServerListTest {
	/**
	 * Upper bound for one waitFor on either client.
	 */
	private static final Duration WAIT = Duration.ofSeconds(20);
	private static BackendServer backend;
	private static GameClient alice;
	private static GameClient bob;
	private static int survivalPort;
	private static int lobbyPort;

	@TempDir
	static Path tempDir;

	@BeforeAll
	static void startClients() throws Exception {
		// The data file is resolved against the working directory.
		backend = BackendServer.start(0, 0, Path.of("stubs/backend-data.json"));
		// Each greeter writes its world name to every connection, so a joined client reports which
		// one it reached, e.g. "world=Lobby World".
		survivalPort = GameClient.greeter("Survival World");
		lobbyPort = GameClient.greeter("Lobby World");
		// Alice's last entry points at the survival greeter, so Bob connecting there decorates
		// that row; Saved Sky's upper-case address is expected hidden while featured rows show.
		saveServers(tempDir.resolve("alice"), "Saved Sky", "PLAY.skyblock-central.example", "Mine", "mine.example",
			"Our Server", "127.0.0.1:" + survivalPort);
		// Alice saves no lobby entry, so any Lobby row she sees can only come from Bob.
		saveServers(tempDir.resolve("bob"), "Lobby", "127.0.0.1:" + lobbyPort);
		// Both clients open on a "What's New" panel, which each closes before use.
		bob = GameClient.start(backend.baseUrl(), tempDir.resolve("bob"), "Bob");
		alice = GameClient.start(backend.baseUrl(), tempDir.resolve("alice"), "Alice");
		for (GameClient client : List.of(bob, alice)) {
			client.waitFor("What's New", WAIT);
			client.command("click Close");
		}
		// Bob settles on the empty request list before Alice sends anything.
		bob.command("click Friends");
		bob.command("click Add Friends");
		bob.waitFor("No pending requests.", WAIT);
		alice.command("click Friends");
		alice.command("click Add Friends");
		alice.command("click Friend name");
		alice.command("type Bob");
		alice.command("click Send Request");
		// Bob's list does not refresh itself, so escape and reopen Add Friends until "Accept
		// Alice" shows.
		reopen(bob, "Accept Alice", "key escape", "click Add Friends");
		bob.command("click Accept Alice");
		bob.waitFor("No pending requests.", WAIT);
		// Two escapes per client return to the title screen, from which Alice opens Multiplayer;
		// tests start there.
		bob.command("key escape");
		bob.command("key escape");
		alice.command("key escape");
		alice.command("key escape");
		alice.command("click Multiplayer");
	}

	@AfterAll
	static void stop() throws IOException {
		// Null checks cover a @BeforeAll that failed before creating every client or the backend.
		for (GameClient client : new GameClient[] {alice, bob}) {
			if (client != null) {
				client.close();
			}
		}
		if (backend != null) {
			backend.stop();
		}
	}

	@Test
	void multiplayerButtonsOpenFriendModScreens() {
		// Each button must open its FriendMod screen, and escape must return to class_500.
		alice.command("click Friends");
		assertContains(alice.screen(), "[screen] px86.friendmod.client.FriendModSocialScreen");
		alice.command("key escape");
		alice.command("click Join Code");
		assertContains(alice.screen(), "[screen] px86.friendmod.client.JoinCodeScreen");
		alice.command("key escape");
		assertContains(alice.screen(), "[screen] net.minecraft.class_500");
	}

	@Test
	void featuredServersArePrependedOutlinedAndToggled() throws IOException {
		// Both featured rows must come before saved rows such as "Mine".
		String screen = reopen("[row] \"Skyblock Central\"");
		assertTrue(screen.indexOf("[row] \"Skyblock Central\"") < screen.indexOf("[row] \"Creative Plots\"")
			&& screen.indexOf("[row] \"Creative Plots\"") < screen.indexOf("[row] \"Mine\""), screen);
		assertContains(screen, "\"FEATURED\"");
		assertContains(screen, "\"NEW\"");
		// Splitting on the outline marker gives three pieces when it occurs exactly twice, once
		// per featured row.
		assertTrue(screen.split("303x34 #FFFFC44D").length == 3, "a gold outline per featured row:\n" + screen);
		assertFalse(screen.contains("Saved Sky"), screen);

		// Editing a featured row returns to class_500 without keeping the new name.
		alice.command("row Skyblock Central");
		alice.command("click Edit");
		alice.command("type  Edited");
		alice.command("click Done");
		screen = alice.screen();
		assertContains(screen, "[screen] net.minecraft.class_500");
		assertFalse(screen.contains("Edited"), screen);

		// Turning featured rows off brings Saved Sky back and removes both featured rows.
		alice.command("click Featured: On");
		screen = alice.waitFor("[row] \"Saved Sky\"", WAIT);
		assertFalse(screen.contains("Skyblock Central") || screen.contains("Creative Plots"), screen);
		alice.command("click Featured: Off");
		screen = alice.waitFor("[row] \"Skyblock Central\"", WAIT);
		assertFalse(screen.contains("Saved Sky"), screen);

		// Two Delete clicks on a featured row are expected to switch featured rows off rather than
		// remove anything; switching back on restores Creative Plots.
		alice.command("row Creative Plots");
		alice.command("click Delete");
		alice.command("click Delete");
		screen = alice.screen();
		assertContains(screen, "[button] \"Featured: Off\"");
		assertContains(screen, "[row] \"Saved Sky\"");
		assertFalse(screen.contains("Creative Plots"), screen);
		alice.command("click Featured: Off");
		alice.waitFor("[row] \"Creative Plots\"", WAIT);

		// The new address differs from mine.example only by case and the default port 25565, and
		// is expected to replace Mine on screen and in servers.json.
		alice.command("click Add Server");
		alice.command("type Mine Again");
		alice.command("click Server Address");
		alice.command("type MINE.example:25565");
		alice.command("click Done");
		screen = alice.screen();
		assertContains(screen, "[row] \"Mine Again\"");
		assertFalse(screen.contains("[row] \"Mine\""), screen);
		String saved = Files.readString(tempDir.resolve("alice/servers.json"));
		assertTrue(saved.contains("Mine Again") && !saved.contains("\"Mine\""), saved);
	}

	@Test
	void friendsOnServersGetRowsThatCanBeHidden() {
		// Once Bob is in Lobby, Alice's Lobby row is a friend row: Edit disabled, Hide enabled.
		bob.command("click Multiplayer");
		bob.command("row Lobby");
		bob.command("click Join Server");
		bob.waitFor("world=Lobby World", WAIT);
		reopen("[row] \"Lobby (1 Friend Playing)\" address=127.0.0.1:" + lobbyPort);
		alice.command("row Lobby");
		String screen = alice.screen();
		assertContains(screen, "[button] \"Edit\" active=false");
		assertContains(screen, "[button] \"Hide\" active=true");
		// After Hide, Delete is expected to land on class_500 with Lobby gone, and it stays hidden
		// while Bob remains there.
		alice.command("click Hide");
		alice.command("click Delete");
		screen = alice.screen();
		assertContains(screen, "[screen] net.minecraft.class_500");
		assertFalse(screen.contains("Lobby"), screen);
		alice.command("click Back");
		alice.command("click Multiplayer");
		alice.command("wait 1");
		assertFalse(alice.screen().contains("Lobby"), "hidden while Bob stays");

		// Bob moving to the survival greeter decorates Alice's saved Our Server row; when he
		// leaves and rejoins Lobby, that row is expected back.
		bob.command("connect 127.0.0.1:" + survivalPort);
		screen = reopen("[row] \"Our Server (1 Friend Playing)\"");
		assertFalse(screen.contains("Lobby"), screen);
		bob.command("leave");
		bob.command("click Multiplayer");
		bob.command("row Lobby");
		bob.command("click Join Server");
		reopen("[row] \"Lobby (1 Friend Playing)\"");

		// Turning Show Friend Servers off must remove every friend-playing label.
		alice.command("click Friends");
		alice.command("click Options");
		alice.command("click Show Friend Servers: On");
		alice.command("key escape");
		alice.command("key escape");
		alice.command("wait 1");
		assertFalse(alice.screen().contains("Friend Playing"), alice.screen());
	}

	/** Reopens Alice's multiplayer screen (which reloads friends and featured servers) until the text shows. */
	private static String reopen(String text) {
		return reopen(alice, text, "click Back", "click Multiplayer");
	}

	/**
	 * Each attempt runs the commands, then waits 3 seconds for the text; the tenth failure
	 * rethrows, so the worst case is ten rounds of commands plus 30 seconds of waiting.
	 */
	private static String reopen(GameClient client, String text, String... commands) {
		for (int attempt = 1; ; attempt++) {
			for (String command : commands) {
				client.command(command);
			}
			try {
				return client.waitFor(text, Duration.ofSeconds(3));
			} catch (AssertionError error) {
				if (attempt == 10) {
					throw error;
				}
			}
		}
	}

	private static void saveServers(Path gameDir, String... nameAndAddress) throws IOException {
		StringBuilder json = new StringBuilder("{\"servers\":[");
		for (int i = 0; i < nameAndAddress.length; i += 2) {
			json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(nameAndAddress[i]).append("\",\"ip\":\"").append(nameAndAddress[i + 1]).append("\"}");
		}
		Files.createDirectories(gameDir);
		Files.writeString(gameDir.resolve("servers.json"), json.append("]}"));
	}
}
