// Stand-in for FriendMod's world-session service and its TCP relay (the real ones are FriendMod's
// own servers). Hosts open sessions with 6-character join codes and keep them alive with
// heartbeats; the relay pairs each guest connection with a waiting host tunnel of the same session.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WorldSessions {
	private static final long HOST_READY_MS = 15_000;
	private static final long EXPIRE_MS = 30_000;
	private static final long PAIR_WAIT_MS = 10_000;
	private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private final BackendServer backend;
	private final ServerSocket relay;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Session> sessionsByCode = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final ScheduledExecutorService expiry;

	public WorldSessions(BackendServer backend, int relayPort) throws IOException {
		this.backend = backend;
		this.relay = new ServerSocket(relayPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptThread = new Thread(this::acceptRelay, "relay-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		expiry = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "world-session-expiry");
			thread.setDaemon(true);
			return thread;
		});
		expiry.scheduleAtFixedRate(this::expireSessions, 5, 5, TimeUnit.SECONDS);
	}

	public void register(HttpServer server) {
		server.createContext("/sessions", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException exception) {
				BackendServer.sendError(exchange, 400, String.valueOf(exception.getMessage()));
			} finally {
				exchange.close();
			}
		});
	}

	// Stops the relay and expiry; open sessions and their tunnels are dropped.
	public void close() {
		expiry.shutdownNow();
		try {
			relay.close();
		} catch (IOException ignored) {
		}
		sessions.values().forEach(this::closeSession);
	}

	public int relayPort() {
		return relay.getLocalPort();
	}

	public JsonObject invite(String sessionId) {
		Session session = sessionId == null ? null : sessions.get(sessionId);
		if (session == null) {
			return null;
		}
		JsonObject invite = new JsonObject();
		invite.addProperty("inviteType", "world");
		invite.addProperty("joinCode", session.joinCode);
		invite.addProperty("hostPlayerName", session.host);
		return invite;
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
		// parts: "", "sessions", [id or "lookup"], [action]
		if (parts.length == 3 && parts[2].equals("lookup") && method.equals("GET")) {
			lookup(exchange);
			return;
		}
		if (!method.equals("POST") || parts.length < 2 || parts.length == 3 || parts.length > 4) {
			BackendServer.sendError(exchange, 404, "Not found");
			return;
		}
		String player = backend.authenticatedPlayer(exchange);
		if (player == null) {
			BackendServer.sendError(exchange, 401, "Not signed in");
			return;
		}
		if (parts.length == 2) {
			create(exchange, player);
			return;
		}
		Session session = sessions.get(parts[2]);
		if (session == null) {
			BackendServer.sendError(exchange, 404, "Unknown session");
			return;
		}
		boolean isHost = session.host.equalsIgnoreCase(player);
		switch (parts[3]) {
			case "join" -> join(exchange, session);
			case "heartbeat" -> {
				if (!isHost) {
					BackendServer.sendError(exchange, 403, "Only the host can do that");
					return;
				}
				JsonObject body = BackendServer.readJson(exchange);
				JsonElement ready = body == null ? null : body.get("hostReady");
				synchronized (session) {
					session.lastHeartbeat = System.currentTimeMillis();
					session.hostReady = ready != null && !ready.isJsonNull() && ready.getAsBoolean();
				}
				BackendServer.sendJson(exchange, 200, status(session));
			}
			case "relay-token" -> {
				if (!isHost) {
					BackendServer.sendError(exchange, 403, "Only the host can do that");
					return;
				}
				JsonObject result = relayAddress();
				result.addProperty("token", newToken(session, true));
				BackendServer.sendJson(exchange, 200, result);
			}
			case "close" -> {
				if (!isHost) {
					BackendServer.sendError(exchange, 403, "Only the host can do that");
					return;
				}
				closeSession(session);
				exchange.sendResponseHeaders(204, -1);
			}
			default -> BackendServer.sendError(exchange, 404, "Not found");
		}
	}

	private void create(HttpExchange exchange, String player) throws IOException {
		for (Session existing : sessions.values()) {
			if (existing.host.equalsIgnoreCase(player)) {
				closeSession(existing);
			}
		}
		Session session;
		synchronized (this) {
			String code;
			do {
				StringBuilder builder = new StringBuilder();
				for (int index = 0; index < 6; index++) {
					builder.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
				}
				code = builder.toString();
			} while (sessionsByCode.containsKey(code));
			session = new Session(UUID.randomUUID().toString(), code, player);
			sessions.put(session.id, session);
			sessionsByCode.put(code, session);
		}
		JsonObject world = new JsonObject();
		world.addProperty("currentWorldSessionId", session.id);
		world.addProperty("currentWorldJoinCode", session.joinCode);
		world.addProperty("currentWorldHost", session.host);
		world.addProperty("currentWorldAddress", "friendmod:" + session.joinCode);
		backend.setHostedWorld(session.host, world);
		JsonObject result = status(session);
		result.addProperty("joinCode", session.joinCode);
		BackendServer.sendJson(exchange, 200, result);
	}

	private void lookup(HttpExchange exchange) throws IOException {
		String code = null;
		String query = exchange.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("code=")) {
					code = pair.substring(5).trim().toUpperCase();
				}
			}
		}
		Session session = code == null ? null : sessionsByCode.get(code);
		if (session == null) {
			BackendServer.sendError(exchange, 404, "Unknown join code");
			return;
		}
		BackendServer.sendJson(exchange, 200, status(session));
	}

	private void join(HttpExchange exchange, Session session) throws IOException {
		if (!hostConnected(session)) {
			BackendServer.sendError(exchange, 409, "The host is not ready");
			return;
		}
		JsonObject result = relayAddress();
		result.addProperty("sessionId", session.id);
		result.addProperty("guestToken", newToken(session, false));
		result.addProperty("hostPlayerName", session.host);
		BackendServer.sendJson(exchange, 200, result);
	}

	private JsonObject status(Session session) {
		boolean connected = hostConnected(session);
		JsonObject result = relayAddress();
		result.addProperty("sessionId", session.id);
		result.addProperty("status", connected ? "ready" : "waiting");
		result.addProperty("queuePosition", 0);
		result.addProperty("hostConnected", connected);
		return result;
	}

	private JsonObject relayAddress() {
		JsonObject result = new JsonObject();
		result.addProperty("relayHost", URI.create(backend.baseUrl()).getHost());
		result.addProperty("relayPort", relayPort());
		return result;
	}

	private static boolean hostConnected(Session session) {
		synchronized (session) {
			return session.hostReady && System.currentTimeMillis() - session.lastHeartbeat <= HOST_READY_MS;
		}
	}

	private String newToken(Session session, boolean host) {
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (session) {
			session.tokens.add(token);
		}
		tokens.put(token, new Token(session, host));
		return token;
	}

	private void closeSession(Session session) {
		if (sessions.remove(session.id) == null) {
			return;
		}
		sessionsByCode.remove(session.joinCode);
		synchronized (session) {
			session.closed = true;
			for (String token : session.tokens) {
				tokens.remove(token);
			}
			for (HostTunnel tunnel : session.waiting) {
				closeQuietly(tunnel.socket);
			}
			session.waiting.clear();
			session.notifyAll();
		}
		backend.setHostedWorld(session.host, null);
	}

	private void expireSessions() {
		long now = System.currentTimeMillis();
		for (Session session : sessions.values()) {
			boolean expired;
			synchronized (session) {
				expired = now - session.lastHeartbeat > EXPIRE_MS;
			}
			if (expired) {
				closeSession(session);
			}
		}
	}

	// ---- relay ----

	private void acceptRelay() {
		while (true) {
			Socket socket;
			try {
				socket = relay.accept();
			} catch (IOException exception) {
				return;
			}
			Thread thread = new Thread(() -> handleRelay(socket), "relay-connection");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void handleRelay(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout((int) PAIR_WAIT_MS);
			String line = readLine(socket.getInputStream());
			socket.setSoTimeout(0);
			String[] parts = line == null ? new String[0] : line.split(" ", 2);
			Token token = parts.length == 2 ? tokens.get(parts[1].trim()) : null;
			if (token == null) {
				closeQuietly(socket);
			} else if (parts[0].equals("HOST") && token.host) {
				parkHost(token.session, socket);
			} else if (parts[0].equals("GUEST") && !token.host) {
				pairGuest(token.session, socket);
			} else {
				closeQuietly(socket);
			}
		} catch (IOException exception) {
			closeQuietly(socket);
		}
	}

	// The host connection's own thread: it notices the host leaving while parked, and after
	// pairing it copies host -> guest (the host sends nothing before PAIRED).
	private void parkHost(Session session, Socket socket) {
		HostTunnel tunnel = new HostTunnel(socket);
		synchronized (session) {
			if (session.closed) {
				closeQuietly(socket);
				return;
			}
			session.waiting.add(tunnel);
			session.notifyAll();
		}
		byte[] buffer = new byte[16384];
		try {
			InputStream in = socket.getInputStream();
			int read;
			while ((read = in.read(buffer)) >= 0) {
				Socket guest = tunnel.guest;
				if (guest == null) {
					break;
				}
				OutputStream out = guest.getOutputStream();
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException ignored) {
		} finally {
			synchronized (session) {
				session.waiting.remove(tunnel);
			}
			closeQuietly(socket);
			closeQuietly(tunnel.guest);
		}
	}

	private void pairGuest(Session session, Socket guest) {
		HostTunnel tunnel = null;
		long deadline = System.currentTimeMillis() + PAIR_WAIT_MS;
		try {
			while (tunnel == null) {
				synchronized (session) {
					while (session.waiting.isEmpty() && !session.closed) {
						long left = deadline - System.currentTimeMillis();
						if (left <= 0) {
							break;
						}
						session.wait(left);
					}
					if (session.waiting.isEmpty()) {
						closeQuietly(guest);
						return;
					}
					tunnel = session.waiting.poll();
					tunnel.guest = guest;
				}
				try {
					OutputStream out = tunnel.socket.getOutputStream();
					out.write("PAIRED\n".getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException exception) {
					closeQuietly(tunnel.socket);
					tunnel = null;
				}
			}
		} catch (InterruptedException exception) {
			closeQuietly(guest);
			return;
		}
		byte[] buffer = new byte[16384];
		try {
			InputStream in = guest.getInputStream();
			OutputStream out = tunnel.socket.getOutputStream();
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException ignored) {
		} finally {
			closeQuietly(guest);
			closeQuietly(tunnel.socket);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (line.size() < 512) {
			int b = in.read();
			if (b < 0) {
				return null;
			}
			if (b == '\n') {
				return line.toString(StandardCharsets.UTF_8).trim();
			}
			line.write(b);
		}
		return null;
	}

	private static void closeQuietly(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private static final class Session {
		final String id;
		final String joinCode;
		final String host;
		final Set<String> tokens = new HashSet<>();
		final Deque<HostTunnel> waiting = new ArrayDeque<>();
		long lastHeartbeat = System.currentTimeMillis();
		boolean hostReady;
		boolean closed;

		Session(String id, String joinCode, String host) {
			this.id = id;
			this.joinCode = joinCode;
			this.host = host;
		}
	}

	private record Token(Session session, boolean host) {}

	private static final class HostTunnel {
		final Socket socket;
		volatile Socket guest;

		HostTunnel(Socket socket) {
			this.socket = socket;
		}
	}
}
