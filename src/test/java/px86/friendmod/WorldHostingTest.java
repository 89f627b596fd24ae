/*
 * Runs one stub backend and two clients, Alice and Bob, who are made friends through direct HTTP
 * calls before either client starts. The ordered tests share that state, and each starts where the
 * previous one left the clients: Alice hosting after the first, Bob in or out of her world, Alice
 * in Bob's server after the fourth. Tests drive the clients by commands and poll screens and
 * transcripts under a 30 s deadline. They cover hosting, joining by code, from a friend row and by
 * invite cards, session closing, join code errors and the voice probe's output.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.GameClient.assertContains;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.backend.BackendServer;

/** Alice hosts her singleplayer world through FriendMod's relay; Bob joins it by code, from her row and by invite. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldHostingTest {
	private static final Duration WAIT = Duration.ofSeconds(30);

	@TempDir
	static Path tempDir;
	static BackendServer backend;
	static GameClient alice;
	static GameClient bob;

	@BeforeAll
	static void start() throws Exception {
		backend = BackendServer.start(0, 0, Path.of("stubs/backend-data.json"));
		// Befriending: Alice requests Bob, Bob reads his pending requests and accepts the first,
		// which is the only one sent.
		String aliceToken = login("Alice");
		String bobToken = login("Bob");
		post("/friend-requests", aliceToken, "{\"playerName\":\"Bob\"}");
		String requestId = JsonParser.parseString(get("/friend-requests", bobToken)).getAsJsonArray().get(0).getAsJsonObject().get("requestId").getAsString();
		post("/friend-requests/respond", bobToken, "{\"requestId\":\"" + requestId + "\",\"accept\":true}");
		// The clients start only after the friendship is accepted on the backend.
		alice = client("Alice");
		bob = client("Bob");
	}

	// A client that has seen the news already, so no popup covers its screens.
	private static GameClient client(String name) throws Exception {
		Path config = Files.createDirectories(tempDir.resolve(name).resolve("config"));
		Files.writeString(config.resolve("friendmod-social.properties"), "last_seen_news_id=news-1.0.0\n");
		return GameClient.start(backend.baseUrl(), tempDir.resolve(name), name);
	}

	@AfterAll
	static void stop() {
		// A client may be null if start failed before creating it.
		if (alice != null) {
			alice.close();
		}
		if (bob != null) {
			bob.close();
		}
		backend.stop();
	}

	@Test
	@Order(1)
	void hostWorldThenJoinByCodeThroughRelay() {
		alice.command("world Alice World");
		alice.command("pause");
		alice.command("click FriendMod");
		alice.command("click Host World");
		String home = alice.waitFor("Your world is open. Waiting for friends...", WAIT);
		// The share code is six upper-case letters or digits; Bob later types it in lower case, so
		// joining must accept either case.
		Matcher share = Pattern.compile("Share Code: ([A-Z0-9]{6})").matcher(home);
		assertTrue(share.find(), home);
		String code = share.group(1);
		assertContains(alice.transcript(), "[clipboard] " + code);
		assertContains(alice.transcript(), "[chat] FriendMod code: " + code);
		// Alice's LAN port is kept so Bob's joined port can be compared with it.
		Matcher lan = Pattern.compile("\\[lan\\] Alice World open on port (\\d+)").matcher(alice.transcript());
		assertTrue(lan.find(), alice.transcript());

		bob.command("click Multiplayer");
		bob.command("click Join Code");
		bob.command("type " + code.toLowerCase());
		bob.command("click Join");
		// Offset 0: this is Bob's first join, so any matching line in the whole transcript counts.
		String joined = waitForTranscript(bob, 0, "[game] Joined Alice World at 127.0.0.1:");
		Matcher bridge = Pattern.compile("Joined Alice World at 127\\.0\\.0\\.1:(\\d+)").matcher(joined);
		assertTrue(bridge.find());
		// Bob's address must differ from Alice's LAN port, so he reaches the world through the
		// relay and not directly.
		assertNotEquals(lan.group(1), bridge.group(1));
		// Leaving here lets the next test start outside the world.
		bob.command("leave");
	}

	@Test
	@Order(2)
	void joinFromFriendRow() {
		openChat(bob, "Alice");
		bob.waitFor("[button] \"Join\"", WAIT);
		// Only output after this offset counts; otherwise the join line from the first test would
		// match at once.
		int mark = bob.transcript().length();
		bob.command("click Join");
		waitForTranscript(bob, mark, "[game] Joined Alice World at 127.0.0.1:");
		bob.command("leave");
	}

	@Test
	@Order(3)
	void worldInviteCardJoins() {
		openChat(alice, "Bob");
		alice.waitFor("[button] \"Invite\"", WAIT);
		alice.command("click Invite");
		openChat(bob, "Alice");
		assertContains(bob.waitFor("World Invite", WAIT), "Click to Join");
		int mark = bob.transcript().length();
		bob.command("click Click to Join");
		// Bob stays in the world; the next test begins by leaving it.
		waitForTranscript(bob, mark, "[game] Joined Alice World at 127.0.0.1:");
	}

	@Test
	@Order(4)
	void leavingClosesSessionAndServerInviteCardJoins() throws Exception {
		bob.command("leave");
		openChat(bob, "Alice");
		// Join is still offered while Alice hosts; after she leaves, the loop polls until it
		// disappears, which shows her session closed.
		bob.waitFor("[button] \"Join\"", WAIT);
		alice.command("leave");
		long deadline = System.nanoTime() + WAIT.toNanos();
		while (bob.screen().contains("[button] \"Join\"")) {
			assertTrue(System.nanoTime() < deadline, "Alice's row still offers Join");
			bob.command("wait 0.2");
		}

		// Bob connects to the port GameClient.greeter returns; Alice must later report joining it
		// as Bob Server at this address.
		String address = "127.0.0.1:" + GameClient.greeter("Bob Server");
		bob.command("connect " + address);
		bob.command("pause");
		bob.command("click FriendMod");
		openChat(bob, "Alice");
		bob.waitFor("[button] \"Invite\"", WAIT);
		bob.command("click Invite");

		openChat(alice, "Bob");
		alice.waitFor("Server Invite", WAIT);
		int mark = alice.transcript().length();
		alice.command("click Click to Join");
		waitForTranscript(alice, mark, "[game] Joined Bob Server at " + address);
	}

	@Test
	@Order(5)
	void joinCodeBranches() throws Exception {
		// Carol only creates a session through the API and hosts nothing, so her code exists but
		// cannot be joined.
		String notReady = JsonParser.parseString(post("/sessions", login("Carol"), "{}")).getAsJsonObject().get("joinCode").getAsString();
		bob.command("leave");
		bob.command("click Multiplayer");
		bob.command("click Join Code");
		// Three characters fail the length check before any request is made.
		bob.command("type abc");
		bob.command("click Join");
		bob.waitFor("\"Enter a 6-character join code.\"", WAIT);
		bob.command("click Join code");
		// The field still holds "abc", so it now reads "abczzz": six characters, but an unknown
		// code, giving the 404.
		bob.command("type zzz");
		bob.command("click Join");
		bob.waitFor("\"Error joining world: Error 404\"", WAIT);
		bob.command("click Join code");
		// Six backspaces clear "abczzz" before Carol's code is typed.
		for (int i = 0; i < 6; i++) {
			bob.command("key backspace");
		}
		bob.command("type " + notReady);
		bob.command("click Join");
		bob.waitFor("\"Error joining world: Error\"", WAIT);
		// The failed join leaves Bob's game line at world=-.
		assertContains(bob.screen(), "[game] world=- ");
	}

	@Test
	@Order(6)
	void voiceRelayFollowsTheHostedSession() {
		// Alice is still in Bob's server from the fourth test.
		alice.command("leave");
		int mark = alice.transcript().length();
		alice.command("world Voice World");
		alice.command("pause");
		alice.command("click FriendMod");
		alice.command("click Host World");
		Matcher voice = Pattern.compile("\\[voice\\] session \\S+ relay (127\\.0\\.0\\.1:\\d+) token (\\S+) [0-9a-f]{32}\n")
			.matcher(waitForTranscript(alice, mark, "[voice] session"));
		assertTrue(voice.find(), alice.transcript());
		assertEquals(voice.group(1), voice.group(2));
		mark = alice.transcript().length();
		alice.command("leave");
		waitForTranscript(alice, mark, "[voice] none");
	}

	private static void openChat(GameClient client, String friend) {
		client.command("click Friends");
		// Waits until the friend's name shows before clicking it.
		client.waitFor(friend, WAIT);
		client.command("click " + friend);
	}

	/**
	 * Polls with 0.2 s waits until text appears after offset from, failing with the transcript and
	 * screen on timeout; it returns only the output after from.
	 */
	private static String waitForTranscript(GameClient client, int from, String text) {
		long deadline = System.nanoTime() + WAIT.toNanos();
		while (!client.transcript().substring(from).contains(text)) {
			assertTrue(System.nanoTime() < deadline, "No \"" + text + "\" in:\n" + client.transcript() + "\n" + client.screen());
			client.command("wait 0.2");
		}
		return client.transcript().substring(from);
	}

	/**
	 * Logs in without a token and returns the token field of the response.
	 */
	private static String login(String name) throws Exception {
		return JsonParser.parseString(post("/auth/login", null, "{\"playerName\":\"" + name + "\"}")).getAsJsonObject().get("token").getAsString();
	}

	private static String post(String path, String token, String body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(backend.baseUrl() + path)).POST(HttpRequest.BodyPublishers.ofString(body)), token);
	}

	private static String get(String path, String token) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(backend.baseUrl() + path)), token);
	}

	private static String send(HttpRequest.Builder request, String token) throws Exception {
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// statusCode / 100 must be 2, so 201 passes and 404 (giving 4) fails with the body as the
		// message.
		assertEquals(2, response.statusCode() / 100, response.body());
		return response.body();
	}
}
