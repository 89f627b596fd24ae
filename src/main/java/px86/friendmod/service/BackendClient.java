/*
 * Wraps each backend endpoint the mod uses in an async method that builds a path and optional JSON
 * body and hands both to the private call helper. That helper sends the request, adds the token
 * when a session is given, and turns the reply into a typed record or a failed future. Sessions
 * come from ensureAuthenticated, which keeps login futures in a shared map keyed by player name,
 * so concurrent callers share one login. When the backend answers 401, call removes that session's
 * entry, so the next ensureAuthenticated logs in again. Methods taking a class_310 client
 * authenticate first, those taking an AuthenticatedSession rely on the caller, and news, featured
 * servers and session lookup send no token.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net.minecraft.class_310;
import net.minecraft.class_320;

/** FriendMod's backend over HTTP: JSON bodies, a Bearer token from /auth/login, errors as {"error": "..."}. */
public final class BackendClient {
	/**
	 * One Gson instance both serializes request bodies and parses replies; Gson is thread-safe, so
	 * the async callbacks can share it.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Whole-request limit for JSON calls, separate from the 10-second connect limit below;
	 * downloadMedia without a timeout uses the longer MEDIA_TIMEOUT.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
	private static final Duration MEDIA_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Pinned to HTTP/1.1, following redirects under the NORMAL policy, which follows any redirect
	 * except https to http; both call and downloadMedia use this client.
	 */
	private final HttpClient http = HttpClient.newBuilder()
		.version(HttpClient.Version.HTTP_1_1)
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();
	/**
	 * Per player name, the most recent login future: a pending or successful one is reused, a
	 * failed one is replaced, and call drops a successful one that got a 401.
	 */
	private final Map<String, CompletableFuture<AuthenticatedSession>> sessionsByPlayer = new ConcurrentHashMap<>();

	private static String baseUrl() {
		return System.getProperty("friendmod.backendUrl", "http://localhost:8787").replaceAll("/+$", "");
	}

	/**
	 * A failed requireSessionAuth comes back as a failed future rather than a thrown exception, so
	 * callers handle every failure through the future.
	 */
	public CompletableFuture<AuthenticatedSession> ensureAuthenticated(class_310 client) {
		SessionIdentity identity;
		try {
			identity = requireSessionAuth(client);
		} catch (IllegalStateException exception) {
			return CompletableFuture.failedFuture(exception);
		}
		// compute runs atomically per key, so two racing callers get the same future and only one
		// /auth/login is sent; a future that failed (network error, non-2xx, missing token) is
		// replaced by a fresh login.
		return sessionsByPlayer.compute(identity.playerName(), (name, existing) ->
			existing != null && !existing.isCompletedExceptionally() ? existing : login(identity));
	}

	/**
	 * Reads the name and UUID from the client's session via method_1548, method_1676 and
	 * method_44717; a null client, null session or blank name throws, while a missing UUID is
	 * allowed and sent as null.
	 */
	public SessionIdentity requireSessionAuth(class_310 client) {
		class_320 session = client == null ? null : client.method_1548();
		String name = session == null ? null : session.method_1676();
		if (name == null || name.isBlank()) {
			throw new IllegalStateException("Sign in to Minecraft to use FriendMod.");
		}
		UUID uuid = session.method_44717();
		return new SessionIdentity(name, uuid == null ? null : uuid.toString());
	}

	/**
	 * Sent with no Authorization header; the token is read from the reply's "token" field, so a
	 * reply without it fails the future and the next ensureAuthenticated retries.
	 */
	private CompletableFuture<AuthenticatedSession> login(SessionIdentity identity) {
		JsonObject body = new JsonObject();
		body.addProperty("playerName", identity.playerName());
		body.addProperty("playerUuid", identity.playerUuid());
		return this.<JsonObject>call("POST", "/auth/login", null, body, JsonObject.class)
			.thenApply(result -> new AuthenticatedSession(identity.playerName(), result.get("token").getAsString()));
	}

	/**
	 * Coordinates are boxed so callers can leave them out; the text fields go through json in
	 * name/value order.
	 */
	public CompletableFuture<Void> updatePresence(AuthenticatedSession auth, String status, String serverName, String serverAddress, String worldId, Integer blockX, Integer blockY, Integer blockZ) {
		JsonObject body = json("status", status, "serverName", serverName, "serverAddress", serverAddress, "worldId", worldId);
		body.addProperty("blockX", blockX);
		body.addProperty("blockY", blockY);
		body.addProperty("blockZ", blockZ);
		return call("POST", "/presence", auth, body, null);
	}

	public CompletableFuture<List<FriendResult>> getFriends(AuthenticatedSession auth) {
		return call("GET", "/friends", auth, null, listOf(FriendResult.class));
	}

	public CompletableFuture<Void> unfriend(AuthenticatedSession auth, String friendName) {
		return call("POST", "/friends/remove", auth, json("playerName", friendName), null);
	}

	public CompletableFuture<List<FriendWorldResult>> getFriendWorlds(AuthenticatedSession auth) {
		return call("GET", "/friend-worlds", auth, null, listOf(FriendWorldResult.class));
	}

	public CompletableFuture<List<FriendRequestResult>> getFriendRequests(AuthenticatedSession auth) {
		return call("GET", "/friend-requests", auth, null, listOf(FriendRequestResult.class));
	}

	public CompletableFuture<FriendRequestResult> sendFriendRequest(AuthenticatedSession auth, String friendName) {
		return call("POST", "/friend-requests", auth, json("playerName", friendName), FriendRequestResult.class);
	}

	public CompletableFuture<FriendRequestResult> respondToFriendRequest(AuthenticatedSession auth, String requestId, boolean accept) {
		JsonObject body = json("requestId", requestId);
		body.addProperty("accept", accept);
		return call("POST", "/friend-requests/respond", auth, body, FriendRequestResult.class);
	}

	public CompletableFuture<List<ChatMessageResult>> getChatMessages(AuthenticatedSession auth, String friendName) {
		// The friend's name is URL-encoded into the query, e.g. "A B" becomes "with=A+B".
		return call("GET", "/chat/messages?with=" + URLEncoder.encode(friendName, StandardCharsets.UTF_8), auth, null, listOf(ChatMessageResult.class));
	}

	public CompletableFuture<ChatMessageResult> sendChatMessage(AuthenticatedSession auth, String friendName, String message) {
		return call("POST", "/chat/messages", auth, json("to", friendName, "message", message), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendWorldInvite(AuthenticatedSession auth, String friendName, String sessionId) {
		return call("POST", "/chat/invites", auth, json("to", friendName, "sessionId", sessionId), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendServerInvite(AuthenticatedSession auth, String friendName, String serverName, String serverAddress) {
		return call("POST", "/chat/invites", auth, json("to", friendName, "serverName", serverName, "serverAddress", serverAddress), ChatMessageResult.class);
	}

	public CompletableFuture<List<GroupResult>> getGroups(AuthenticatedSession auth) {
		return call("GET", "/groups", auth, null, listOf(GroupResult.class));
	}

	public CompletableFuture<GroupResult> createGroup(AuthenticatedSession auth, String name, List<String> memberNames) {
		JsonObject body = json("name", name);
		body.add("memberNames", GSON.toJsonTree(memberNames));
		return call("POST", "/groups", auth, body, GroupResult.class);
	}

	public CompletableFuture<GroupResult> addGroupMember(AuthenticatedSession auth, String groupId, String playerName) {
		return call("POST", groupPath(groupId, "members"), auth, json("playerName", playerName), GroupResult.class);
	}

	public CompletableFuture<Void> leaveGroup(AuthenticatedSession auth, String groupId) {
		// Sends an empty JSON object rather than no body, like the other action POSTs, and reads
		// no reply.
		return call("POST", groupPath(groupId, "leave"), auth, new JsonObject(), null);
	}

	public CompletableFuture<List<ChatMessageResult>> getGroupMessages(AuthenticatedSession auth, String groupId) {
		return call("GET", groupPath(groupId, "messages"), auth, null, listOf(ChatMessageResult.class));
	}

	public CompletableFuture<ChatMessageResult> sendGroupMessage(AuthenticatedSession auth, String groupId, String message) {
		return call("POST", groupPath(groupId, "messages"), auth, json("message", message), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendGroupWorldInvite(AuthenticatedSession auth, String groupId, String sessionId) {
		return call("POST", groupPath(groupId, "invites"), auth, json("sessionId", sessionId), ChatMessageResult.class);
	}

	public CompletableFuture<ChatMessageResult> sendGroupServerInvite(AuthenticatedSession auth, String groupId, String serverName, String serverAddress) {
		return call("POST", groupPath(groupId, "invites"), auth, json("serverName", serverName, "serverAddress", serverAddress), ChatMessageResult.class);
	}

	/**
	 * The id is encoded as one path segment, so "a/b" gives "/groups/a%2Fb/members" instead of
	 * adding a segment.
	 */
	private static String groupPath(String groupId, String action) {
		return "/groups/" + URLEncoder.encode(groupId, StandardCharsets.UTF_8) + "/" + action;
	}

	/**
	 * No session, so no token is sent and a 401 here evicts nothing.
	 */
	public CompletableFuture<List<NewsResult>> getNews() {
		return call("GET", "/news", null, null, listOf(NewsResult.class));
	}

	public CompletableFuture<List<FeaturedServerResult>> getFeaturedServers() {
		return call("GET", "/featured-servers", null, null, listOf(FeaturedServerResult.class));
	}

	/**
	 * The session methods below authenticate from the client and chain the request onto that login
	 * future; if login fails, the request is never sent and the result fails with the same cause.
	 */
	public CompletableFuture<CreateSessionResult> createSession(class_310 client) {
		return ensureAuthenticated(client).thenCompose(auth -> call("POST", "/sessions", auth, new JsonObject(), CreateSessionResult.class));
	}

	/**
	 * Needs no login; the join code is URL-encoded into the query.
	 */
	public CompletableFuture<SessionStatusResult> lookupSession(String joinCode) {
		return call("GET", "/sessions/lookup?code=" + URLEncoder.encode(joinCode, StandardCharsets.UTF_8), null, null, SessionStatusResult.class);
	}

	public CompletableFuture<JoinSessionResult> joinSession(class_310 client, String sessionId) {
		return ensureAuthenticated(client).thenCompose(auth -> call("POST", sessionPath(sessionId, "join"), auth, new JsonObject(), JoinSessionResult.class));
	}

	public CompletableFuture<SessionStatusResult> heartbeat(class_310 client, String sessionId, boolean hostReady) {
		// The body is built before the login finishes and captured by the lambda that sends it.
		JsonObject body = new JsonObject();
		body.addProperty("hostReady", hostReady);
		return ensureAuthenticated(client).thenCompose(auth -> call("POST", sessionPath(sessionId, "heartbeat"), auth, body, SessionStatusResult.class));
	}

	public CompletableFuture<RelayTokenResult> requestRelayToken(class_310 client, String sessionId) {
		return ensureAuthenticated(client).thenCompose(auth -> call("POST", sessionPath(sessionId, "relay-token"), auth, new JsonObject(), RelayTokenResult.class));
	}

	public CompletableFuture<Void> closeSession(class_310 client, String sessionId) {
		return ensureAuthenticated(client).thenCompose(auth -> call("POST", sessionPath(sessionId, "close"), auth, new JsonObject(), null));
	}

	private static String sessionPath(String sessionId, String action) {
		return "/sessions/" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8) + "/" + action;
	}

	/**
	 * Synchronous: the calling thread blocks until the body is read or MEDIA_TIMEOUT passes.
	 */
	public MediaDownload downloadMedia(String url) throws IOException, InterruptedException {
		return downloadMedia(url, MEDIA_TIMEOUT);
	}

	/**
	 * Skips baseUrl, the token and JSON, so url must be absolute; a non-2xx reply throws
	 * BackendException with the status alone, e.g. "HTTP 404". Missing headers yield a null
	 * content type, stream false, and chunk and duration 0.
	 */
	public MediaDownload downloadMedia(String url, Duration timeout) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
		HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() / 100 != 2) {
			throw new BackendException("HTTP " + response.statusCode());
		}
		return new MediaDownload(
			response.body(),
			response.headers().firstValue("Content-Type").orElse(null),
			"true".equalsIgnoreCase(response.headers().firstValue("X-FriendMod-Stream").orElse("")),
			Integer.parseInt(response.headers().firstValue("X-FriendMod-Chunk-Ms").orElse("0")),
			Integer.parseInt(response.headers().firstValue("X-FriendMod-Duration-Ms").orElse("0")));
	}

	/** Sends a JSON request; a non-2xx answer fails the future with "HTTP <status>: <error>". A null type reads no body. */
	private <T> CompletableFuture<T> call(String method, String path, AuthenticatedSession auth, JsonObject body, Type type) {
		// Content-Type is JSON even on bodiless GETs; the body is the serialized JsonObject, or
		// none when body is null.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
			.timeout(REQUEST_TIMEOUT)
			.header("Content-Type", "application/json")
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
		if (auth != null) {
			request.header("Authorization", "Bearer " + auth.token());
		}
		// Status check and parsing run in thenApply once the reply arrives, off the caller's
		// thread.
		return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
			int status = response.statusCode();
			// Integer division tests the status class: 204 / 100 is 2 and passes, while 404 / 100
			// is 4 and fails.
			if (status / 100 != 2) {
				// Removes the cached login only if it completed normally with this very session; a
				// pending future (getNow gives null) or a newer session stays, so a late 401
				// cannot discard a fresh login.
				if (status == 401 && auth != null) {
					sessionsByPlayer.computeIfPresent(auth.playerName(), (name, cached) -> !cached.isCompletedExceptionally() && auth.equals(cached.getNow(null)) ? null : cached);
				}
				// Throwing a CompletionException keeps thenApply from wrapping it again, so the
				// BackendException is the direct cause callers see.
				throw new CompletionException(new BackendException("HTTP " + status + ": " + errorText(response.body())));
			}
			// A null type means no result is wanted, so the body is not parsed and the future
			// completes with null.
			return type == null ? null : GSON.<T>fromJson(response.body(), type);
		});
	}

	/**
	 * Takes the "error" string from a JSON object body; any RuntimeException on the way (not JSON,
	 * not an object, no "error") falls back to the trimmed raw body, e.g. " Bad gateway\n" gives
	 * "Bad gateway", or "Error" for a blank one.
	 */
	private static String errorText(String body) {
		try {
			return JsonParser.parseString(body).getAsJsonObject().get("error").getAsString();
		} catch (RuntimeException exception) {
			return body == null || body.isBlank() ? "Error" : body.trim();
		}
	}

	/**
	 * Builds the generic List type Gson needs to parse a JSON array into records, since a plain
	 * Class carries no element type.
	 */
	private static Type listOf(Class<?> elementType) {
		return TypeToken.getParameterized(List.class, elementType).getType();
	}

	/**
	 * Takes alternating names and values: json("to", "Bob", "message", "hi") gives
	 * {"to":"Bob","message":"hi"}; the count must be even, as an odd one makes pairs[index + 1]
	 * run past the end and throw.
	 */
	private static JsonObject json(String... pairs) {
		JsonObject result = new JsonObject();
		for (int index = 0; index < pairs.length; index += 2) {
			result.addProperty(pairs[index], pairs[index + 1]);
		}
		return result;
	}

	/** A failed backend call; its text is the message alone, so a wrapping CompletionException reads "HTTP 404: ...". */
	public static final class BackendException extends IOException {
		public BackendException(String message) {
			super(message);
		}

		@Override
		public String toString() {
			return getMessage();
		}
	}

	/**
	 * Records compare by player name and token, which is what the 401 check in call matches
	 * against the cached session.
	 */
	public record AuthenticatedSession(String playerName, String token) {}

	public record SessionIdentity(String playerName, String playerUuid) {}

	public record FriendResult(
		String playerName,
		String playerProfileId,
		String status,
		String currentServerName,
		String currentServerAddress,
		String currentWorldHost,
		String currentWorldAddress,
		String currentWorldJoinCode,
		String currentWorldSessionId,
		String worldId,
		Double posX,
		Double posY,
		Double posZ
	) {}

	public record FriendRequestResult(String requestId, String fromPlayerName, String toPlayerName, String status) {}

	public record FriendWorldResult(String playerName, String sessionId, String joinCode, String worldAddress) {}

	public record ChatMediaResult(String kind, boolean animated, String originalUrl, String proxyUrl) {}

	public record ChatInviteResult(String inviteType, String joinCode, String serverName, String serverAddress, String hostPlayerName) {}

	public record ChatMessageResult(
		String messageId,
		String fromPlayerName,
		String fromPlayerProfileId,
		String toPlayerName,
		String message,
		ChatMediaResult media,
		ChatInviteResult invite,
		boolean queued,
		String createdAt,
		String dispatchAt
	) {}

	public record GroupResult(String groupId, String name, List<String> memberNames) {
		/**
		 * The key is whatever SocialManager.groupConversationKey returns for groupId.
		 */
		public String conversationKey() {
			return SocialManager.groupConversationKey(groupId);
		}
	}

	public record NewsResult(String id, String version, String since, List<String> lines) {}

	public record FeaturedServerResult(String name, String address, String displayAddress, String badgeLabel) {
		/**
		 * Returns displayAddress as it is, with no fallback to address.
		 */
		public String visibleAddress() {
			return displayAddress;
		}
	}

	public record CreateSessionResult(String sessionId, String joinCode, String status, String relayHost, Integer relayPort, Integer queuePosition, boolean hostConnected) {}

	public record SessionStatusResult(String sessionId, String status, String relayHost, Integer relayPort, Integer queuePosition, boolean hostConnected) {}

	public record JoinSessionResult(String sessionId, String relayHost, Integer relayPort, String guestToken, String hostPlayerName) {}

	public record RelayTokenResult(String relayHost, int relayPort, String token) {}

	/**
	 * Built by downloadMedia from the reply body and headers.
	 */
	public record MediaDownload(byte[] body, String contentType, boolean stream, int chunkMs, int durationMs) {}
}
