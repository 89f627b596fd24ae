package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.GameClient.assertContains;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import px86.friendmod.service.BackendClient;
import stubs.backend.BackendServer;

/** The social jobs (2, 9-14) as players do them: Alice, Bob and Carol on one backend stand-in. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SocialJobsTest {
	/**
	 * Shared limit for every waitFor and until below; a failure reports the last screen instead of
	 * hanging.
	 */
	private static final Duration T = Duration.ofSeconds(40);
	/**
	 * Plays the other player's side straight against the backend, so each step drives only one
	 * client's screens.
	 */
	private static final BackendClient API = new BackendClient();

	@TempDir
	static Path dir;
	static BackendServer backend;
	static GameClient alice;
	static GameClient bob;
	static GameClient carol;

	@BeforeAll
	static void start() throws IOException {
		backend = BackendServer.start(0, 0, Path.of("stubs/backend-data.json"));
		// Points the BackendClient calls made in this JVM at the backend just started.
		System.setProperty("friendmod.backendUrl", backend.baseUrl());
		alice = client("Alice");
		bob = client("Bob");
		carol = client("Carol");
		// Fresh config directories open on the news popup; job02 runs first by method name and
		// inspects Carol's before anything dismisses it.
		for (GameClient c : List.of(alice, bob, carol)) {
			c.waitFor("What's New in FriendMod", T);
		}
	}

	@AfterAll
	static void stop() {
		// An array, not List.of, because List.of rejects nulls and a client whose start failed is
		// still null here.
		for (GameClient c : new GameClient[] {alice, bob, carol}) {
			if (c != null) {
				c.close();
			}
		}
		backend.stop();
	}

	@Test
	void job02NewsOnceAndFriendsButtonMark() throws Exception {
		String news = carol.screen();
		assertContains(news, "[screen] px86.friendmod.client.FriendModNewsScreen \"What's New in FriendMod\"");
		assertFalse(news.contains("Featured servers now appear"), news);
		// The featured-servers line sits below the first view and is only drawn after scrolling.
		carol.command("scroll -20");
		assertContains(carol.screen(), "Featured servers now appear");
		carol.command("key escape");
		assertContains(carol.screen(), "[button] \"Friends\"");

		// A pending friend request alone is enough to put the "* " mark on the Friends button.
		API.sendFriendRequest(as("Alice"), "Carol").join();
		carol.waitFor("[button] \"* Friends\"", T);
		// After a restart the news must not return, and the mark must come back from the backend
		// onto the class_442 screen.
		carol.close();
		carol = client("Carol");
		assertContains(carol.waitFor("[button] \"* Friends\"", T), "[screen] net.minecraft.class_442");
	}

	@Test
	void job09SocialScreen() throws Exception {
		// befriend does nothing for pairs that are already friends, so jobs can set up friendships
		// without caring what earlier jobs left.
		befriend("Alice", "Bob");
		befriend("Carol", "Bob");
		home(alice);
		home(bob);
		alice.command("click Friends");
		alice.waitFor("\"Bob\"", T);
		bob.command("click Friends");
		String s = bob.waitFor("[button] \"Carol\"", T);
		// With no messages yet, friends fall back to name order, so Alice comes before Carol.
		assertTrue(s.indexOf("\"Alice\"") < s.indexOf("\"Carol\""), s);
		// Send with nothing selected only sets a status line; no request goes out.
		bob.command("click Send");
		assertContains(bob.screen(), "Select a friend or group first.");

		API.sendChatMessage(as("Carol"), "Bob", "Hey").join();
		s = bob.waitFor("[button] \"* Carol\"", T);
		// An unread message marks Carol and lifts her above Alice.
		assertTrue(s.indexOf("\"* Carol\"") < s.indexOf("\"Alice\""), s);
		bob.command("click Carol");
		// drawn looks only at [text] lines, so the message has to be rendered in the chat view,
		// not just named on a button.
		s = until(bob, x -> drawn(x, "Hey"));
		assertContains(s, "\"Online\"");
		bob.command("click Send");
		assertContains(bob.screen(), "Type a chat message first.");
		bob.command("click Message");
		bob.command("type Howdy");
		bob.command("click Send");
		bob.command("click Message");
		bob.command("type Again");
		// Enter sends just like the Send button.
		bob.command("key enter");
		until(bob, x -> drawn(x, "Howdy") && drawn(x, "Again"));
		// The two sends are in flight together, so the backend may store them in either order.
		assertEquals(List.of("Again", "Hey", "Howdy"), API.getChatMessages(as("Carol"), "Bob").join().stream().map(m -> m.message()).sorted().toList());

		bob.command("click Alice");
		bob.command("click Unfriend");
		// The unfriend has to show on both clients.
		until(bob, x -> !x.contains("\"Alice\""));
		until(alice, x -> !x.contains("Bob"));
		// Bob ends the job with no friends, so later jobs start only from what they set up
		// themselves.
		part("Carol", "Bob");

		// Nothing listens on an unused port, so the refresh has to end in the status line.
		try (GameClient offline = GameClient.start("http://127.0.0.1:" + GameClient.unusedPort(), dir.resolve("Dave"), "Dave")) {
			offline.command("click Friends");
			offline.waitFor("Failed to refresh friends list", T);
		}
	}

	@Test
	void job10Groups() throws Exception {
		home(alice);
		home(carol);
		alice.command("click Friends");
		alice.command("click New Group");
		alice.command("click Members");
		alice.command("type Bob, Carol");
		alice.command("key enter");
		// Group rows start with "+ " and are titled by their members, creator included.
		alice.waitFor("+ Alice, Bob, Carol", T);
		alice.command("click + Alice, Bob, Carol");
		alice.command("click Message");
		alice.command("type Hi");
		alice.command("key enter");

		carol.command("click Friends");
		carol.waitFor("+ Alice, Bob, Carol", T);
		carol.command("click + Alice, Bob, Carol");
		until(carol, x -> drawn(x, "Hi"));
		carol.command("click Message");
		carol.command("type Yo");
		carol.command("key enter");
		until(alice, x -> drawn(x, "Yo"));

		carol.command("click Leave");
		until(carol, x -> !x.contains("+ Alice, Bob, Carol"));
		// Once Carol leaves, the title shrinks to the remaining members.
		until(alice, x -> drawn(x, "Alice, Bob"));
		alice.command("click Add");
		alice.command("click Player");
		alice.command("type Carol");
		alice.command("key enter");
		carol.waitFor("+ Alice, Bob, Carol", T);

		// Clears Carol's pending requests, because they would also mark Friends; after this, only
		// the group message below can set the mark.
		for (BackendClient.FriendRequestResult request : API.getFriendRequests(as("Carol")).join()) {
			API.respondToFriendRequest(as("Carol"), request.requestId(), false).join();
		}
		carol.close();
		carol = client("Carol"); // unread marks live in memory: a new client starts with none
		carol.waitFor("[button] \"Friends\"", T);
		carol.command("wait 1"); // past the first chat poll, which only notes what is there
		// get(0) relies on Bob belonging to this one group.
		API.sendGroupMessage(as("Bob"), API.getGroups(as("Bob")).join().get(0).groupId(), "All here?").join();
		carol.waitFor("[button] \"* Friends\"", T);
		carol.command("click * Friends");
		// The unread mark also lands on the group row, not only on the Friends button.
		carol.waitFor("[button] \"* + Alice, Bob, Carol\"", T);
	}

	@Test
	void job11FriendRequests() throws Exception {
		// part swallows errors, so this works whether or not the pair is still friends.
		part("Alice", "Bob");
		part("Carol", "Bob");
		home(alice);
		home(bob);
		alice.command("click Friends");
		alice.command("click Add Friends");
		// Waits until the requests list has loaded before using the buttons.
		until(alice, x -> !x.contains("requests..."));
		alice.command("click Send Request");
		assertContains(alice.screen(), "Enter a friend name first.");
		alice.command("click Friend name");
		alice.command("type Nobody");
		alice.command("click Send Request");
		// This screen shows the backend's error text unchanged.
		alice.waitFor("Failed to send friend request: HTTP 404: Unknown player Nobody", T);
		alice.command("click Friend name");
		// Six backspaces clear "Nobody", which is six characters.
		for (int i = 0; i < 6; i++) {
			alice.command("key backspace");
		}
		alice.command("type Bob");
		alice.command("key enter");
		// A successful send empties the name field.
		alice.waitFor("[textfield] \"Friend name\" text=\"\"", T);
		alice.waitFor("Friend request sent to Bob.", T);
		API.sendFriendRequest(as("Carol"), "Bob").join();

		bob.waitFor("[button] \"* Friends\"", T);
		bob.command("click Friends");
		bob.command("click Add Friends");
		bob.waitFor("Accept Carol", T);
		bob.command("click Accept Alice");
		// Accepting one request must leave the other one listed.
		until(bob, x -> !x.contains("Accept Alice") && x.contains("Accept Carol"));
		bob.command("click Reject");
		bob.waitFor("No pending requests.", T);
		bob.command("key escape");
		// Carol was rejected, so only Alice appears as a friend.
		assertFalse(bob.waitFor("[button] \"Alice\"", T).contains("[button] \"Carol\""));
	}

	@Test
	void job12OptionsSurviveRestart() throws Exception {
		home(carol);
		carol.command("click Friends");
		carol.command("click Options");
		carol.command("click Show Friend Servers");
		carol.command("click Featured");
		carol.command("click Share Waypoint");
		// Each toggle is written to disk at once; the file is read here while the client is still
		// running.
		String saved = Files.readString(dir.resolve("Carol/config/friendmod-social.properties"));
		assertContains(saved, "show_friend_servers=false");
		assertContains(saved, "show_featured_servers=false");
		assertContains(saved, "share_friend_waypoints=false");

		carol.close();
		carol = client("Carol");
		home(carol);
		carol.command("click Friends");
		carol.command("click Options");
		String s = carol.screen();
		assertContains(s, "[button] \"Show Friend Servers: Off\"");
		assertContains(s, "[button] \"Featured: Off\"");
		assertContains(s, "[button] \"Share Waypoint: Off\"");
	}

	@Test
	void job13PresenceToastsAndUnread() throws Exception {
		befriend("Alice", "Bob");
		home(alice);
		home(bob);
		API.sendChatMessage(as("Alice"), "Bob", "Ping").join();
		// A message that arrives while the chat is not open shows both a toast and the unread
		// mark.
		assertContains(until(bob, x -> toast(x, "Ping")), "[button] \"* Friends\"");

		bob.command("click Friends");
		bob.waitFor("[button] \"* Alice\"", T);
		bob.command("click Alice");
		API.sendChatMessage(as("Alice"), "Bob", "Pong").join();
		// No toast for a message in the chat that is already open.
		noToast(bob, "Pong", x -> drawn(x, "Pong"));

		// Status cycles through its values; five clicks at most reach DND from wherever the last
		// click left it.
		for (int i = 0; i < 5 && !bob.screen().contains("Status: DND"); i++) {
			bob.command("click Status");
		}
		bob.command("key escape");
		API.sendChatMessage(as("Alice"), "Bob", "Quiet").join();
		// DND hides the toast but still sets the unread mark.
		assertFalse(toast(bob.waitFor("[button] \"* Friends\"", T), "Quiet"));

		alice.command("click Friends");
		// Friends see the status as a "[DND]" suffix on the row.
		alice.waitFor("[button] \"Bob [DND]\"", T);
		int port = GameClient.greeter("Lobby");
		bob.command("connect 127.0.0.1:" + port);
		alice.command("click Bob");
		// Friends also see the server address Bob is playing on.
		alice.waitFor("Playing on: 127.0.0.1:" + port, T);
		bob.command("leave");
		bob.command("click Friends");
		// One click past DND has to land on Auto again.
		bob.command("click Status");
		assertContains(bob.screen(), "Status: Auto");
	}

	@Test
	void job14FriendWaypoint() throws Exception {
		befriend("Alice", "Bob");
		home(alice);
		home(bob);
		int lobby = GameClient.greeter("Lobby");
		alice.command("connect 127.0.0.1:" + lobby);
		alice.command("move 10 70 -5");
		bob.command("connect 127.0.0.1:" + GameClient.greeter("Elsewhere"));
		// Gives a waypoint that must not appear several seconds to show up.
		bob.command("wait 6");
		assertFalse(bob.screen().contains("[waypoint]"), "a friend on another server is no waypoint");

		bob.command("connect 127.0.0.1:" + lobby);
		// Offline-mode players get the name-based UUID of "OfflinePlayer:" followed by the name.
		UUID aliceId = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
		bob.waitFor("[waypoint] " + aliceId + " at 10,70,-5", T);
		alice.command("leave");
		// The waypoint has to go once Alice leaves the server.
		until(bob, x -> !x.contains("[waypoint]"));
		bob.command("leave");
	}

	// ---- helpers ----

	private static GameClient client(String name) throws IOException {
		return GameClient.start(backend.baseUrl(), dir.resolve(name), name);
	}

	/** Escapes back to the title screen. */
	private static void home(GameClient c) {
		// Stops early once the class_442 screen is showing; six escapes at most.
		for (int i = 0; i < 6 && !c.screen().contains("[screen] net.minecraft.class_442"); i++) {
			c.command("key escape");
		}
	}

	private static String until(GameClient c, Predicate<String> condition) {
		long deadline = System.nanoTime() + T.toNanos();
		String s = c.screen();
		while (!condition.test(s)) {
			assertTrue(System.nanoTime() < deadline, "Timed out; last screen:\n" + s);
			c.command("wait 0.2");
			s = c.screen();
		}
		return s;
	}

	/** Waits for the condition, then watches a while longer (past a chat poll), never seeing a toast with the text. */
	private static void noToast(GameClient c, String text, Predicate<String> condition) {
		long deadline = System.nanoTime() + T.toNanos();
		// Long.MAX_VALUE means the condition has not been met yet and the quiet period has not
		// started.
		long quietUntil = Long.MAX_VALUE;
		// Every screen is checked for the toast, both before and after the condition holds.
		for (String s = c.screen(); System.nanoTime() < quietUntil; s = c.screen()) {
			assertFalse(toast(s, text), s);
			if (quietUntil == Long.MAX_VALUE && condition.test(s)) {
				// Four seconds of watching after the condition, long enough to pass a chat poll.
				quietUntil = System.nanoTime() + Duration.ofSeconds(4).toNanos();
			}
			assertTrue(System.nanoTime() < deadline, "Timed out; last screen:\n" + s);
			c.command("wait 0.2");
		}
	}

	private static boolean drawn(String screen, String text) {
		// The quoted text must end the line, so "Hey" does not match a longer message that merely
		// contains it.
		return screen.lines().anyMatch(line -> line.startsWith("[text]") && line.endsWith(" \"" + text + "\""));
	}

	private static boolean toast(String screen, String text) {
		return screen.lines().anyMatch(line -> line.startsWith("[toast] [text]") && line.endsWith(" \"" + text + "\""));
	}

	/**
	 * Logs in afresh on every call; each call returns a new token.
	 */
	private static BackendClient.AuthenticatedSession as(String name) throws Exception {
		HttpRequest login = HttpRequest.newBuilder(URI.create(backend.baseUrl() + "/auth/login"))
			.POST(HttpRequest.BodyPublishers.ofString("{\"playerName\":\"" + name + "\"}")).build();
		String body = HttpClient.newHttpClient().send(login, HttpResponse.BodyHandlers.ofString()).body();
		return new BackendClient.AuthenticatedSession(name, JsonParser.parseString(body).getAsJsonObject().get("token").getAsString());
	}

	private static void befriend(String from, String to) throws Exception {
		// Skips the request when the pair are already friends, so a repeat call sends no duplicate
		// request.
		if (API.getFriends(as(from)).join().stream().noneMatch(f -> f.playerName().equals(to))) {
			API.respondToFriendRequest(as(to), API.sendFriendRequest(as(from), to).join().requestId(), true).join();
		}
	}

	private static void part(String a, String b) throws Exception {
		// Errors are swallowed, so parting players who are not friends is not a failure.
		API.unfriend(as(a), b).exceptionally(e -> null).join();
	}
}
