/*
 * Serves media from an in-process HTTP server whose answers come from the files map. It logs Alice
 * and Bob into the stub backend, befriends them and opens each one's chat with the other. Alice
 * sends links, and Bob's screen dump is parsed for [image] and [text] lines; the reported pixel
 * tells which GIF or video frame is showing. The clients and servers are shared by all tests,
 * which run in no set order, so each test looks only for its own image sizes and texts.
 */
package px86.friendmod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px86.friendmod.GameClient.assertContains;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.friendmod.GameClient;
import stubs.backend.BackendServer;

/** Alice sends Bob links to media served over HTTP on this machine; Bob's chat embeds them. */
class ChatMediaTest {
	private static final Duration WAIT = Duration.ofSeconds(30);

	@TempDir
	static Path tempDir;
	static BackendServer backend;
	static HttpServer origin;
	/**
	 * A concurrent map, because the server's thread reads it while the test thread adds files.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static GameClient alice;
	static GameClient bob;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which serve reads back for its URLs.
		origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// An unknown path gets 404, and length -1 sends no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		origin.start();
		backend = BackendServer.start(0, 0, Path.of("stubs/backend-data.json"));
		// The token is cut out by regex; if the body has no token field, replaceAll returns the
		// whole body unchanged.
		String aliceToken = call("/auth/login", null, "{\"playerName\":\"Alice\"}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
		String bobToken = call("/auth/login", null, "{\"playerName\":\"Bob\"}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
		call("/friend-requests", aliceToken, "{\"playerName\":\"Bob\"}");
		String requestId = JsonParser.parseString(call("/friend-requests", bobToken, null)).getAsJsonArray().get(0).getAsJsonObject().get("requestId").getAsString();
		call("/friend-requests/respond", bobToken, "{\"requestId\":\"" + requestId + "\",\"accept\":true}");
		alice = chatWith("Alice", "Bob");
		bob = chatWith("Bob", "Alice");
	}

	// A client that has seen the news, with the friend's conversation open.
	private static GameClient chatWith(String name, String friend) throws Exception {
		Path config = Files.createDirectories(tempDir.resolve(name).resolve("config"));
		Files.writeString(config.resolve("friendmod-social.properties"), "last_seen_news_id=news-1.0.0\n");
		GameClient client = GameClient.start(backend.baseUrl(), tempDir.resolve(name), name);
		client.command("click Friends");
		// Waits for a button whose label starts with the friend's name.
		client.waitFor("[button] \"" + friend, WAIT);
		client.command("click " + friend);
		return client;
	}

	private static String call(String path, String token, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path));
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		// A null json makes a GET with no body; anything else is POSTed.
		request.method(json == null ? "GET" : "POST", json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		// Unlike the status-checked helper in WorldHostingTest, this returns the body whatever the
		// status.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@AfterAll
	static void stop() {
		for (GameClient client : new GameClient[] {alice, bob}) {
			if (client != null) {
				client.close();
			}
		}
		backend.stop();
		origin.stop(0);
	}

	/**
	 * A null body registers nothing, so the URL answers 404; this is how the missing links are
	 * made.
	 */
	private static String serve(String path, byte[] body) {
		if (body != null) {
			files.put(path, body);
		}
		return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
	}

	/**
	 * Clicks the Message field, types the text and sends it with Enter.
	 */
	private static void send(String text) {
		alice.command("click Message");
		alice.command("type " + text);
		alice.command("key enter");
	}

	/** The [image] line of the given size: {x, y, pixel} (pixel -1 when none is shown). */
	private static int[] image(String screen, String size) {
		// For example, "[image] 10,20 40x30 friendmod:chat_media/x pixel=ff0000" gives {10, 20,
		// 0xFF0000}; with two images of the same size, the first listed is used.
		Matcher matcher = Pattern.compile("\\[image] (\\d+),(\\d+) " + size + " \\S+(?: pixel=(\\w+))?").matcher(screen);
		assertTrue(matcher.find(), "no " + size + " image in:\n" + screen);
		return new int[] {Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), matcher.group(3) == null ? -1 : Integer.parseInt(matcher.group(3), 16)};
	}

	/** Polls Bob's screen until the image of that size shows a pixel that passes; returns that screen. */
	private static String waitForPixel(String size, IntPredicate pixel) {
		long deadline = System.nanoTime() + WAIT.toNanos();
		String screen = bob.waitFor(size, WAIT);
		// The contains check runs first, because image() fails its assertion when the size is not
		// on screen.
		while (!screen.contains(size) || !pixel.test(image(screen, size)[2])) {
			assertTrue(System.nanoTime() < deadline, "no such pixel in:\n" + screen);
			bob.command("wait 0.1");
			screen = bob.screen();
		}
		return screen;
	}

	/**
	 * Each colour becomes one solid 40x30 frame of 1200 pixels; delayTime is in hundredths of a
	 * second, so each frame lasts 150 ms.
	 */
	private static byte[] gif(int... colors) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int color : colors) {
				BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, 40, 30, java.util.Collections.nCopies(1200, color).stream().mapToInt(Integer::intValue).toArray(), 0, 40);
				IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
				String format = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
				control.setAttribute("disposalMethod", "none");
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", "15");
				control.setAttribute("transparentColorIndex", "0");
				root.appendChild(control);
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(image, null, metadata), null);
			}
			writer.endWriteSequence();
		}
		return bytes.toByteArray();
	}

	@Test
	void imageAndGifLinksAreEmbeddedAndAnUnreachableLinkStaysText() throws Exception {
		// A black 400x200 PNG; Bob shows it at 176x88, the same 2:1 ratio.
		BufferedImage picture = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		send("look " + serve("/pic.png", png.toByteArray()) + " nice");
		String screen = bob.waitFor("176x88 friendmod:chat_media/", WAIT);
		assertContains(screen, "\"look\"");
		assertContains(screen, "\"nice\"");
		// Once the media is embedded, the URL text is no longer shown.
		assertFalse(screen.contains("/pic.png"), screen);
		assertContains(screen, "14x14 minecraft:textures/entity/player/"); // chat head: the default skin

		send(serve("/anim.gif", gif(0xFF0000, 0x00FF00, 0x0000FF)));
		assertContains(bob.waitFor("40x30 friendmod:chat_media/", WAIT), "\"GIF\"");
		Set<Integer> shown = new HashSet<>();
		// Polls up to 200 times at 0.05 s, stopping once all three colours have been seen.
		for (int polls = 0; shown.size() < 3 && polls < 200; polls++) {
			shown.add(image(bob.screen(), "40x30")[2]);
			bob.command("wait 0.05");
		}
		assertEquals(Set.of(0xFF0000, 0x00FF00, 0x0000FF), shown);

		// Not served, so it answers 404, and the full URL stays as plain text.
		String missing = serve("/missing.png", null);
		send(missing + " gone");
		screen = bob.waitFor("\"gone\"", WAIT);
		assertContains(screen, "\"" + missing + "\"");
	}

	@Test
	void linksOpenWhenClickedAlsoWhenWrapped() {
		// An 80-character path, long enough to wrap over lines.
		String longLink = serve("/" + "abcdefghij".repeat(8), null); // not found: it stays a link
		send("see www.example.com/a, or " + longLink);
		String screen = bob.waitFor("\"www.example.com/a,\"", WAIT);
		// The click drops the trailing comma and adds https.
		assertContains(bob.command("click www.example.com/a,"), "[open] https://www.example.com/a\n");
		// The long link is cut over lines; its last piece still opens the whole link.
		Matcher pieces = Pattern.compile("\\[text] (\\d+),(\\d+) \"([^\"]+)\"").matcher(screen);
		Set<String> rows = new HashSet<>();
		int[] last = null;
		while (pieces.find()) {
			// Texts of three characters or fewer are skipped, because they could occur inside the
			// link by chance; distinct y values in rows prove the link wrapped.
			if (pieces.group(3).length() > 3 && longLink.endsWith(pieces.group(3))) {
				last = new int[] {Integer.parseInt(pieces.group(1)), Integer.parseInt(pieces.group(2))};
			}
			if (pieces.group(3).length() > 3 && longLink.contains(pieces.group(3))) {
				rows.add(pieces.group(2));
			}
		}
		assertTrue(rows.size() >= 2 && last != null, screen);
		// Clicks 2 and 3 px inside the last piece.
		assertContains(bob.command("clickat " + (last[0] + 2) + " " + (last[1] + 3)), "[open] " + longLink + "\n");
	}

	@Test
	void videosPlayPauseSeekStreamAndLoop() throws Exception {
		// Shorter than a chunk: 10 frames served whole. Paused until play is clicked.
		send(serve("/short.fmv", ChatVideoPlayerTest.pack(160, 60, 5, 2000, "png", 0)));
		String screen = waitForPixel("160x60", pixel -> pixel == 0x0A0A0A);
		int[] video = image(screen, "160x60");
		// The control row lies 8 px below the 60-px-high picture, at y+68.
		String toggle = "clickat " + (video[0] + 5) + " " + (video[1] + 68);
		bob.command(toggle);
		assertContains(bob.waitFor("\"||\"", WAIT), "\"||\"");
		waitForPixel("160x60", pixel -> pixel != 0x0A0A0A);
		// The second toggle pauses: the "||" label goes away and the pixel stays the same over the
		// next 0.5 s.
		bob.command(toggle);
		bob.command("wait 0.3");
		screen = bob.screen();
		assertFalse(screen.contains("\"||\""), screen);
		int paused = image(screen, "160x60")[2];
		bob.command("wait 0.5");
		assertEquals(paused, image(bob.screen(), "160x60")[2]);
		// The bar runs from x+16 for width-18: 65% of 2 s is 1.3 s, frame 6.
		bob.command("clickat " + (video[0] + 16 + Math.round(0.65f * 142)) + " " + (video[1] + 68));
		waitForPixel("160x60", pixel -> pixel == 7 * 0x0A0A0A);

		// Longer than a chunk: 25 frames streamed in MediaProxy.CHUNK_MS chunks; it plays to the last frame.
		send(serve("/long.fmv", ChatVideoPlayerTest.pack(150, 60, 5, 5000, "png", 80_000)));
		video = image(waitForPixel("150x60", pixel -> pixel == 0x0A0A0A), "150x60");
		bob.command("clickat " + (video[0] + 5) + " " + (video[1] + 68));
		waitForPixel("150x60", pixel -> pixel == 25 * 0x0A0A0A);

		// A GIF-hosted clip loops on its own with a VIDEO badge; its JPEG frames are re-encoded as PNG.
		send(serve("/clip.gif.fmv", ChatVideoPlayerTest.pack(100, 40, 5, 1000, "jpg", 0)));
		screen = bob.waitFor("100x40 friendmod:chat_media/", WAIT);
		assertContains(screen, "\"VIDEO\"");
		int first = image(screen, "100x40")[2];
		Set<Integer> shown = new HashSet<>();
		for (int polls = 0; shown.size() < 3 && polls < 200; polls++) {
			shown.add(image(bob.screen(), "100x40")[2]);
			bob.command("wait 0.05");
		}
		assertTrue(shown.size() >= 3 && first != -1, "frames shown: " + shown);
	}
}
