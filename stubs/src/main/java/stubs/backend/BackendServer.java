// Stand-in for FriendMod's backend server (FriendMod's own service, not available here): players and
// sign-in, presence, friend requests, friendships, direct and group chat with world/server invites,
// groups, and the news posts and featured servers of a JSON data file, all kept in memory.
// World sessions and the relay live in WorldSessions, the chat media proxy in MediaProxy.
package stubs.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {
	private static final Gson GSON = new Gson();
	private static final long PRESENCE_TIMEOUT_MILLIS = 60_000L;
	// ISO-8601 UTC with a fixed width, so timestamps sort as text.
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final List<String> STATUSES = List.of("online", "away", "offline", "do_not_disturb");

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JsonArray news;
	private final JsonArray featuredServers;
	private WorldSessions sessions;
	private MediaProxy media;
	private final Map<String, String> playerByToken = new ConcurrentHashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, FriendRequest> requests = new LinkedHashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, List<JsonObject>> conversations = new HashMap<>();
	private int nextId = 1;

	private BackendServer(HttpServer http, JsonObject data) {
		this.http = http;
		this.news = data.has("news") ? data.getAsJsonArray("news") : new JsonArray();
		this.featuredServers = new JsonArray();
		if (data.has("featuredServers")) {
			for (JsonElement element : data.getAsJsonArray("featuredServers")) {
				JsonObject server = element.getAsJsonObject().deepCopy();
				if (!server.has("displayAddress")) {
					server.add("displayAddress", server.get("address"));
				}
				if (!server.has("badgeLabel")) {
					server.addProperty("badgeLabel", "Featured");
				}
				this.featuredServers.add(server);
			}
		}
	}

	public static BackendServer start(int port, int relayPort, Path dataFile) throws IOException {
		JsonObject data = dataFile == null ? new JsonObject() : JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		BackendServer backend = new BackendServer(http, data);
		http.setExecutor(backend.executor);
		http.createContext("/", backend::handle);
		backend.sessions = new WorldSessions(backend, relayPort);
		backend.sessions.register(http);
		backend.media = new MediaProxy(backend);
		backend.media.register(http);
		http.start();
		return backend;
	}

	public static void main(String[] args) throws IOException {
		int port = 8787;
		int relayPort = 8788;
		Path data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--relay-port" -> relayPort = Integer.parseInt(args[i + 1]);
				case "--data" -> data = Path.of(args[i + 1]);
				default -> throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		BackendServer backend = start(port, relayPort, data);
		System.out.println("FriendMod backend listening on " + backend.baseUrl() + ", relay on 127.0.0.1:" + backend.sessions.relayPort());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		sessions.close();
	}

	public String authenticatedPlayer(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return null;
		}
		return playerByToken.get(header.substring(7).trim());
	}

	public static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void sendError(HttpExchange ex, int status, String message) throws IOException {
		JsonObject body = new JsonObject();
		body.addProperty("error", message);
		sendJson(ex, status, body);
	}

	public static JsonObject readJson(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}

	public synchronized void setHostedWorld(String playerName, JsonObject worldFieldsOrNull) {
		Player player = players.get(key(playerName));
		if (player != null) {
			player.hostedWorld = worldFieldsOrNull;
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String[] parts = path.split("/");
			JsonObject body = method.equals("POST") ? readJson(ex) : new JsonObject();
			if (path.equals("/auth/login") && method.equals("POST")) {
				reply(ex, login(body));
				return;
			}
			if (path.equals("/news") && method.equals("GET")) {
				reply(ex, news);
				return;
			}
			if (path.equals("/featured-servers") && method.equals("GET")) {
				reply(ex, featuredServers);
				return;
			}
			String me = authenticatedPlayer(ex);
			if (me == null) {
				throw new ApiError(401, "Not signed in");
			}
			String route = method + " " + (parts.length == 4 && parts[1].equals("groups") ? "/groups/*/" + parts[3] : path);
			String groupId = parts.length == 4 ? parts[2] : null;
			JsonElement result = switch (route) {
				case "POST /presence" -> updatePresence(me, body);
				case "GET /friends" -> friends(me);
				case "POST /friends/remove" -> unfriend(me, str(body, "playerName"));
				case "GET /friend-worlds" -> friendWorlds(me);
				case "GET /friend-requests" -> friendRequests(me);
				case "POST /friend-requests" -> sendFriendRequest(me, str(body, "playerName"));
				case "POST /friend-requests/respond" -> respond(me, str(body, "requestId"), body.has("accept") && body.get("accept").getAsBoolean());
				case "GET /chat/messages" -> messages(directConversation(me, query(ex, "with")));
				case "POST /chat/messages" -> post(me, directConversation(me, str(body, "to")), str(body, "to"), text(body), null);
				case "POST /chat/invites" -> post(me, directConversation(me, str(body, "to")), str(body, "to"), null, invite(body));
				case "GET /groups" -> groups(me);
				case "POST /groups" -> createGroup(me, str(body, "name"), body.has("memberNames") ? body.getAsJsonArray("memberNames") : new JsonArray());
				case "POST /groups/*/members" -> addGroupMember(me, groupId, str(body, "playerName"));
				case "POST /groups/*/leave" -> leaveGroup(me, groupId);
				case "GET /groups/*/messages" -> messages(groupConversation(me, groupId));
				case "POST /groups/*/messages" -> post(me, groupConversation(me, groupId), null, text(body), null);
				case "POST /groups/*/invites" -> post(me, groupConversation(me, groupId), null, null, invite(body));
				default -> throw new ApiError(404, "Not found: " + method + " " + path);
			};
			reply(ex, result);
		} catch (ApiError error) {
			sendError(ex, error.status, error.getMessage());
		} catch (RuntimeException exception) {
			sendError(ex, 400, "Bad request: " + exception.getMessage());
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, JsonElement result) throws IOException {
		if (result == null) {
			ex.sendResponseHeaders(204, -1);
		} else {
			sendJson(ex, 200, result);
		}
	}

	private static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	// ---- players, presence, friends ----

	private synchronized JsonObject login(JsonObject body) {
		String name = str(body, "playerName");
		if (name == null || name.isBlank()) {
			throw new ApiError(400, "A player name is required");
		}
		Player player = players.computeIfAbsent(key(name), k -> new Player(name.trim()));
		if (str(body, "playerUuid") != null) {
			player.uuid = str(body, "playerUuid");
		}
		String token = UUID.randomUUID().toString();
		playerByToken.put(token, player.name);
		return obj("token", token, "playerName", player.name);
	}

	private synchronized JsonElement updatePresence(String me, JsonObject body) {
		String status = str(body, "status");
		if (!STATUSES.contains(status)) {
			throw new ApiError(400, "Unknown status " + status);
		}
		Player player = player(me);
		player.status = status;
		player.serverName = str(body, "serverName");
		player.serverAddress = str(body, "serverAddress");
		player.worldId = str(body, "worldId");
		player.blockX = integer(body, "blockX");
		player.blockY = integer(body, "blockY");
		player.blockZ = integer(body, "blockZ");
		player.seenAt = System.currentTimeMillis();
		return null;
	}

	private synchronized JsonArray friends(String me) {
		JsonArray result = new JsonArray();
		for (String friend : player(me).friends) {
			result.add(friendJson(players.get(friend), player(me)));
		}
		return result;
	}

	// A friend's location (world and block) goes only to a viewer on the same server.
	private JsonObject friendJson(Player friend, Player viewer) {
		boolean seen = System.currentTimeMillis() - friend.seenAt < PRESENCE_TIMEOUT_MILLIS;
		JsonObject result = obj("playerName", friend.name, "playerProfileId", friend.uuid, "status", seen ? friend.status : "offline");
		if (seen) {
			result.add("currentServerName", GSON.toJsonTree(friend.serverName));
			result.add("currentServerAddress", GSON.toJsonTree(friend.serverAddress));
		}
		String server = serverKey(friend.serverAddress);
		if (seen && server != null && server.equals(serverKey(viewer.serverAddress))) {
			result.add("worldId", GSON.toJsonTree(friend.worldId));
			result.add("posX", GSON.toJsonTree(friend.blockX));
			result.add("posY", GSON.toJsonTree(friend.blockY));
			result.add("posZ", GSON.toJsonTree(friend.blockZ));
		}
		if (friend.hostedWorld != null) {
			friend.hostedWorld.entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	private synchronized JsonElement unfriend(String me, String friendName) {
		Player player = player(me);
		Player friend = players.get(key(friendName));
		if (friend == null || !player.friends.remove(key(friend.name))) {
			throw new ApiError(404, friendName + " is not your friend");
		}
		friend.friends.remove(key(me));
		return null;
	}

	private synchronized JsonArray friendWorlds(String me) {
		JsonArray result = new JsonArray();
		for (String name : player(me).friends) {
			Player friend = players.get(name);
			if (friend.hostedWorld != null) {
				result.add(obj("playerName", friend.name,
					"sessionId", str(friend.hostedWorld, "currentWorldSessionId"),
					"joinCode", str(friend.hostedWorld, "currentWorldJoinCode"),
					"worldAddress", str(friend.hostedWorld, "currentWorldAddress")));
			}
		}
		return result;
	}

	// ---- friend requests ----

	private synchronized JsonArray friendRequests(String me) {
		JsonArray result = new JsonArray();
		for (FriendRequest request : requests.values()) {
			if (request.status.equals("pending") && request.to.equalsIgnoreCase(me)) {
				result.add(request.toJson());
			}
		}
		return result;
	}

	private synchronized JsonObject sendFriendRequest(String me, String targetName) {
		if (targetName == null || targetName.isBlank()) {
			throw new ApiError(400, "Enter a player name");
		}
		Player target = players.get(key(targetName));
		if (target == null) {
			throw new ApiError(404, "Unknown player " + targetName.trim());
		}
		if (target.name.equalsIgnoreCase(me)) {
			throw new ApiError(400, "You cannot add yourself");
		}
		if (player(me).friends.contains(key(target.name))) {
			throw new ApiError(409, "You are already friends with " + target.name);
		}
		for (FriendRequest request : requests.values()) {
			if (request.status.equals("pending") && request.from.equalsIgnoreCase(me) && request.to.equals(target.name)) {
				throw new ApiError(409, "You already sent " + target.name + " a friend request");
			}
		}
		FriendRequest request = new FriendRequest("r" + nextId++, me, target.name);
		requests.put(request.id, request);
		return request.toJson();
	}

	private synchronized JsonObject respond(String me, String requestId, boolean accept) {
		FriendRequest request = requestId == null ? null : requests.get(requestId);
		if (request == null || !request.to.equalsIgnoreCase(me) || !request.status.equals("pending")) {
			throw new ApiError(404, "No such friend request");
		}
		request.status = accept ? "accepted" : "rejected";
		if (accept) {
			player(request.from).friends.add(key(request.to));
			player(request.to).friends.add(key(request.from));
		}
		return request.toJson();
	}

	// ---- groups ----

	private synchronized JsonArray groups(String me) {
		JsonArray result = new JsonArray();
		for (Group group : groups.values()) {
			if (group.has(me)) {
				result.add(group.toJson());
			}
		}
		return result;
	}

	private synchronized JsonObject createGroup(String me, String name, JsonArray memberNames) {
		List<String> members = new ArrayList<>(List.of(me));
		for (JsonElement element : memberNames) {
			Player member = players.get(key(element.getAsString()));
			if (member == null) {
				throw new ApiError(404, "Unknown player " + element.getAsString().trim());
			}
			if (members.stream().noneMatch(member.name::equalsIgnoreCase)) {
				members.add(member.name);
			}
		}
		if (members.size() < 2) {
			throw new ApiError(400, "Add at least one other player");
		}
		Group group = new Group("g" + nextId++, name == null || name.isBlank() ? String.join(", ", members) : name.trim(), members);
		groups.put(group.id, group);
		return group.toJson();
	}

	private synchronized JsonObject addGroupMember(String me, String groupId, String playerName) {
		Group group = group(me, groupId);
		Player member = players.get(key(playerName));
		if (member == null) {
			throw new ApiError(404, "Unknown player " + playerName);
		}
		if (group.has(member.name)) {
			throw new ApiError(409, member.name + " is already in this group");
		}
		group.members.add(member.name);
		return group.toJson();
	}

	private synchronized JsonElement leaveGroup(String me, String groupId) {
		Group group = group(me, groupId);
		group.members.removeIf(me::equalsIgnoreCase);
		if (group.members.isEmpty()) {
			groups.remove(group.id);
		}
		return null;
	}

	private Group group(String me, String groupId) {
		Group group = groupId == null ? null : groups.get(groupId);
		if (group == null || !group.has(me)) {
			throw new ApiError(404, "No such group");
		}
		return group;
	}

	// ---- chat ----

	private synchronized String directConversation(String me, String friendName) {
		Player friend = players.get(key(friendName));
		if (friend == null) {
			throw new ApiError(404, "Unknown player " + friendName);
		}
		String a = key(me);
		String b = key(friend.name);
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	private synchronized String groupConversation(String me, String groupId) {
		return "group:" + group(me, groupId).id;
	}

	private synchronized JsonArray messages(String conversation) {
		JsonArray result = new JsonArray();
		conversations.getOrDefault(conversation, List.of()).forEach(result::add);
		return result;
	}

	private static String text(JsonObject body) {
		String text = str(body, "message");
		if (text == null || text.isBlank()) {
			throw new ApiError(400, "Type a message first");
		}
		return text;
	}

	private JsonObject invite(JsonObject body) {
		String sessionId = str(body, "sessionId");
		if (sessionId != null) {
			JsonObject invite = sessions.invite(sessionId);
			if (invite == null) {
				throw new ApiError(404, "No such world session");
			}
			return invite;
		}
		String serverAddress = str(body, "serverAddress");
		if (serverAddress == null || serverAddress.isBlank()) {
			throw new ApiError(400, "A server address is required");
		}
		return obj("inviteType", "server", "serverName", str(body, "serverName"), "serverAddress", serverAddress);
	}

	// The media lookup fetches the link, so it runs before taking the lock.
	private JsonObject post(String me, String conversation, String toName, String text, JsonObject invite) {
		JsonObject mediaEntry = text == null ? null : media.mediaFor(text);
		synchronized (this) {
			String to = null;
			if (toName != null) {
				Player friend = players.get(key(toName));
				if (!player(me).friends.contains(key(friend.name))) {
					throw new ApiError(403, "You can only message your friends");
				}
				to = friend.name;
			}
			String now = TIMESTAMP.format(Instant.now());
			JsonObject message = obj("messageId", "m" + nextId++, "fromPlayerName", me, "fromPlayerProfileId", player(me).uuid,
				"toPlayerName", to, "message", text == null ? "" : text, "media", mediaEntry, "invite", invite,
				"queued", false, "createdAt", now, "dispatchAt", now);
			conversations.computeIfAbsent(conversation, k -> new ArrayList<>()).add(message);
			return message;
		}
	}

	// ---- helpers ----

	private Player player(String name) {
		return players.get(key(name));
	}

	private static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase();
	}

	// A server address as lower-case host:port, port 25565 when none is given.
	private static String serverKey(String address) {
		if (address == null || address.isBlank()) {
			return null;
		}
		String value = address.trim().toLowerCase();
		return value.matches(".*:\\d+") ? value : value + ":25565";
	}

	private static String str(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static Integer integer(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsInt();
	}

	private static JsonObject obj(Object... pairs) {
		JsonObject result = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			result.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		}
		return result;
	}

	private static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Player {
		final String name;
		final TreeSet<String> friends = new TreeSet<>();
		String uuid;
		String status = "offline";
		String serverName;
		String serverAddress;
		String worldId;
		Integer blockX;
		Integer blockY;
		Integer blockZ;
		long seenAt;
		JsonObject hostedWorld;

		Player(String name) {
			this.name = name;
		}
	}

	private static final class FriendRequest {
		final String id;
		final String from;
		final String to;
		String status = "pending";

		FriendRequest(String id, String from, String to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}

		JsonObject toJson() {
			return obj("requestId", id, "fromPlayerName", from, "toPlayerName", to, "status", status);
		}
	}

	private static final class Group {
		final String id;
		final String name;
		final List<String> members;

		Group(String id, String name, List<String> members) {
			this.id = id;
			this.name = name;
			this.members = members;
		}

		boolean has(String playerName) {
			return members.stream().anyMatch(playerName::equalsIgnoreCase);
		}

		JsonObject toJson() {
			return obj("groupId", id, "name", name, "memberNames", members);
		}
	}
}
