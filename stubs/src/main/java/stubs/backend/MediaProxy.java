// Stand-in for FriendMod's chat media proxy (part of FriendMod's own backend). A chat message
// with a link gets a media entry when the link serves a PNG/JPEG image, a GIF or an FMV1 video
// pack; /chat/media/<id> fetches the link again and passes the bytes through. FMV1 packs longer
// than one chunk are served in chunks, each an FMV1 pack. Transcoding other formats is not rebuilt.
package stubs.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MediaProxy {
	public static final int CHUNK_MS = 2000;
	public static final String VIDEO_CONTENT_TYPE = "application/x-friendmod-video";
	private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);

	private final BackendServer backend;
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	private final Map<String, String> links = new ConcurrentHashMap<>();

	public MediaProxy(BackendServer backend) {
		this.backend = backend;
	}

	public void register(HttpServer server) {
		server.createContext("/chat/media/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
	}

	// {kind, animated, originalUrl, proxyUrl} for the first link in the text, or null.
	public JsonObject mediaFor(String messageText) {
		if (messageText == null) {
			return null;
		}
		Matcher matcher = LINK.matcher(messageText);
		if (!matcher.find()) {
			return null;
		}
		String url = matcher.group().replaceAll("[.,;:!?)\\]}']+$", "");
		Fetched fetched = fetch(url);
		if (fetched == null) {
			return null;
		}
		String kind;
		boolean animated = false;
		if (isVideo(fetched.body)) {
			if (Pack.parse(fetched.body) == null) {
				return null;
			}
			kind = "video";
			animated = true;
		} else if (isGif(fetched.body)) {
			kind = "gif";
			animated = gifFrameCount(fetched.body) > 1;
		} else if (isPng(fetched.body) || isJpeg(fetched.body)) {
			kind = "image";
		} else {
			return null;
		}
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		links.put(id, url);
		JsonObject media = new JsonObject();
		media.addProperty("kind", kind);
		media.addProperty("animated", animated);
		media.addProperty("originalUrl", url);
		media.addProperty("proxyUrl", backend.baseUrl() + "/chat/media/" + id);
		return media;
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("GET")) {
			BackendServer.sendError(exchange, 405, "Method not allowed");
			return;
		}
		String[] parts = exchange.getRequestURI().getPath().substring("/chat/media/".length()).split("/");
		String url = links.get(parts[0]);
		boolean chunk = parts.length == 2 && parts[1].equals("chunk");
		if (url == null || parts.length > 2 || (parts.length == 2 && !chunk)) {
			BackendServer.sendError(exchange, 404, "Unknown media");
			return;
		}
		Fetched fetched = fetch(url);
		if (fetched == null) {
			BackendServer.sendError(exchange, 502, "Could not fetch media");
			return;
		}
		if (!isVideo(fetched.body)) {
			if (chunk) {
				BackendServer.sendError(exchange, 400, "Not a video");
				return;
			}
			send(exchange, contentType(fetched), fetched.body);
			return;
		}
		Pack pack = Pack.parse(fetched.body);
		if (pack == null) {
			BackendServer.sendError(exchange, 502, "Broken video pack");
			return;
		}
		if (chunk) {
			int startMs = -1;
			String query = exchange.getRequestURI().getQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("start_ms=")) {
						try {
							startMs = Integer.parseInt(pair.substring(9));
						} catch (NumberFormatException ignored) {
						}
					}
				}
			}
			if (startMs < 0 || startMs >= pack.durationMs) {
				BackendServer.sendError(exchange, 400, "Bad start_ms");
				return;
			}
			send(exchange, VIDEO_CONTENT_TYPE, pack.chunk(startMs, CHUNK_MS));
			return;
		}
		if (pack.durationMs <= CHUNK_MS) {
			send(exchange, VIDEO_CONTENT_TYPE, fetched.body);
			return;
		}
		exchange.getResponseHeaders().set("X-FriendMod-Stream", "true");
		exchange.getResponseHeaders().set("X-FriendMod-Duration-Ms", Integer.toString(pack.durationMs));
		exchange.getResponseHeaders().set("X-FriendMod-Chunk-Ms", Integer.toString(CHUNK_MS));
		send(exchange, VIDEO_CONTENT_TYPE, pack.chunk(0, CHUNK_MS));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Fetched fetch(String url) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
			HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() / 100 != 2) {
				return null;
			}
			return new Fetched(response.body(), response.headers().firstValue("Content-Type").orElse(null));
		} catch (IOException | IllegalArgumentException exception) {
			return null;
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static String contentType(Fetched fetched) {
		if (isPng(fetched.body)) {
			return "image/png";
		}
		if (isJpeg(fetched.body)) {
			return "image/jpeg";
		}
		if (isGif(fetched.body)) {
			return "image/gif";
		}
		return fetched.contentType == null ? "application/octet-stream" : fetched.contentType;
	}

	private static boolean startsWith(byte[] body, int... magic) {
		if (body == null || body.length < magic.length) {
			return false;
		}
		for (int index = 0; index < magic.length; index++) {
			if ((body[index] & 0xFF) != magic[index]) {
				return false;
			}
		}
		return true;
	}

	private static boolean isPng(byte[] body) {
		return startsWith(body, 0x89, 'P', 'N', 'G');
	}

	private static boolean isJpeg(byte[] body) {
		return startsWith(body, 0xFF, 0xD8, 0xFF);
	}

	private static boolean isGif(byte[] body) {
		return startsWith(body, 'G', 'I', 'F', '8');
	}

	private static boolean isVideo(byte[] body) {
		return startsWith(body, 'F', 'M', 'V', '1');
	}

	private static int gifFrameCount(byte[] body) {
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(body))) {
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext()) {
				return 1;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(input);
				return reader.getNumImages(true);
			} finally {
				reader.dispose();
			}
		} catch (IOException exception) {
			return 1;
		}
	}

	private record Fetched(byte[] body, String contentType) {}

	// An FMV1 pack (big-endian): "FMV1", u8 version 1, u16 width, u16 height, u16 fps,
	// i32 durationMs, i32 frameCount, i32 sampleRate, u16 channels, i32 pcmLength,
	// frameCount x (i32 length + image bytes), then 16-bit PCM.
	private record Pack(int width, int height, int fps, int durationMs, List<byte[]> frames, int sampleRate, int channels, byte[] pcm) {
		static Pack parse(byte[] bytes) {
			if (!isVideo(bytes) || bytes.length < 29) {
				return null;
			}
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			buffer.position(4);
			if (Byte.toUnsignedInt(buffer.get()) != 1) {
				return null;
			}
			int width = Short.toUnsignedInt(buffer.getShort());
			int height = Short.toUnsignedInt(buffer.getShort());
			int fps = Short.toUnsignedInt(buffer.getShort());
			int durationMs = buffer.getInt();
			int frameCount = buffer.getInt();
			int sampleRate = buffer.getInt();
			int channels = Short.toUnsignedInt(buffer.getShort());
			int pcmLength = buffer.getInt();
			if (width <= 0 || height <= 0 || fps <= 0 || frameCount <= 0 || frameCount > 20_000) {
				return null;
			}
			List<byte[]> frames = new ArrayList<>(frameCount);
			for (int index = 0; index < frameCount; index++) {
				if (buffer.remaining() < 4) {
					return null;
				}
				int length = buffer.getInt();
				if (length <= 0 || length > buffer.remaining()) {
					return null;
				}
				byte[] frame = new byte[length];
				buffer.get(frame);
				frames.add(frame);
			}
			byte[] pcm = new byte[0];
			if (pcmLength > 0 && buffer.remaining() >= pcmLength) {
				pcm = new byte[pcmLength];
				buffer.get(pcm);
			}
			return new Pack(width, height, fps, durationMs, frames, sampleRate, channels, pcm);
		}

		// The frames and PCM from startMs for chunkMs, as a pack of its own (at least one frame).
		byte[] chunk(int startMs, int chunkMs) {
			int endMs = Math.min(durationMs, startMs + chunkMs);
			int firstFrame = Math.min(frames.size() - 1, (int) ((long) startMs * fps / 1000));
			int endFrame = Math.max(firstFrame + 1, Math.min(frames.size(), (int) ((long) endMs * fps / 1000)));
			int frameBytes = Math.max(1, channels) * 2;
			int pcmStart = (int) Math.min(pcm.length, (long) startMs * sampleRate / 1000 * frameBytes);
			int pcmEnd = (int) Math.min(pcm.length, (long) endMs * sampleRate / 1000 * frameBytes);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteBuffer header = ByteBuffer.allocate(29);
			header.put(new byte[] {'F', 'M', 'V', '1'}).put((byte) 1)
					.putShort((short) width).putShort((short) height).putShort((short) fps)
					.putInt(endMs - startMs).putInt(endFrame - firstFrame)
					.putInt(sampleRate).putShort((short) channels).putInt(Math.max(0, pcmEnd - pcmStart));
			out.writeBytes(header.array());
			for (byte[] frame : frames.subList(firstFrame, endFrame)) {
				out.writeBytes(ByteBuffer.allocate(4).putInt(frame.length).array());
				out.writeBytes(frame);
			}
			if (pcmEnd > pcmStart) {
				out.write(pcm, pcmStart, pcmEnd - pcmStart);
			}
			return out.toByteArray();
		}
	}
}
