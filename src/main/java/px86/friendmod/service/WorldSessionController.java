package px86.friendmod.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_642;

import px86.friendmod.compat.MinecraftCompat;

public final class WorldSessionController {
	/**
	 * Finds the first standalone three-digit run in an error message. For example, "HTTP 503
	 * Service Unavailable" yields 503, which formatError shows as "Error 503".
	 */
	private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
	private final BackendClient backendClient;
	/**
	 * Null when not hosting; tick, activeInvite and stopHostedSession read it.
	 */
	private HostedWorldSession activeHostedSession;
	private RelayStreamBridge.GuestBridge activeGuestBridge;

	public WorldSessionController(BackendClient backendClient) {
		this.backendClient = backendClient;
	}

	/**
	 * Each precondition failure reports a status and returns before anything is stopped. The LAN
	 * port is opened first, so a failure to open it leaves any current hosting untouched.
	 */
	public void beginHostFlow(class_310 client, Consumer<String> onStatus, Consumer<String> onJoinCode) {
		if (client == null || client.field_1724 == null) {
			onStatus.accept("Load a singleplayer world before hosting.");
			return;
		}
		if (!client.method_1542()) {
			onStatus.accept("Host flow is only available from a local singleplayer world.");
			return;
		}
		class_1132 integratedServer = client.method_1576();
		if (integratedServer == null) {
			onStatus.accept("Integrated server is not available.");
			return;
		}

		int lanPort;
		try {
			lanPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
		} catch (IOException exception) {
			onStatus.accept("Failed to open the LAN port: " + exception.getMessage());
			return;
		}

		// The old session and the shown code are cleared before the async request, so what the
		// callbacks show belongs to the new attempt.
		stopHostedSession();
		onJoinCode.accept("");
		onStatus.accept("Opening your world...");
		BackendClient.SessionIdentity auth;
		try {
			// Only playerName is used; the call also fails early with its own message when no
			// identity is available.
			auth = backendClient.requireSessionAuth(client);
		} catch (IllegalStateException exception) {
			onStatus.accept(exception.getMessage());
			return;
		}
		// The backend completes on an arbitrary thread, so every state change is moved onto the
		// client's executor.
		backendClient.createSession(client).whenComplete((result, throwable) -> client.execute(() -> {
			if (throwable != null) {
				onStatus.accept(formatError("create session", throwable));
				return;
			}
			String joinCode = result.joinCode();
			MinecraftCompat.setClipboard(client, joinCode);
			MinecraftCompat.sendSystemMessage(client, class_2561.method_43470("FriendMod code: " + joinCode));
			onJoinCode.accept(joinCode);
			// Stopping again closes any session installed after the earlier stop, for instance by
			// a second host flow whose callback finished first, before this one replaces it.
			stopHostedSession();
			activeHostedSession = new HostedWorldSession(
					backendClient,
					client,
					result.sessionId(),
					result.joinCode(),
					auth.playerName(),
					lanPort,
					status -> client.execute(() -> onStatus.accept(status)));
			// start seeds the worker with the create result, so it knows at once whether a relay
			// endpoint is already assigned.
			activeHostedSession.start(result);
			FriendModServices.voiceRelayController().activate(
					client,
					result.sessionId(),
					result.relayHost(),
					result.relayPort());
			// A null relayPort means the worker will keep polling until the backend supplies one.
			if (result.relayPort() == null) {
				onStatus.accept("Share code " + joinCode + ". Getting everything ready.");
			} else {
				onStatus.accept("Share code " + joinCode + ". Your world is ready.");
			}
		}));
	}

	/**
	 * Meant to be called repeatedly. Hosting ends once client is null, field_1687 is null,
	 * method_1542 returns false or method_1576 returns null.
	 */
	public void tick(class_310 client) {
		if (activeHostedSession == null) {
			return;
		}
		if (client == null || client.field_1687 == null || !client.method_1542()) {
			stopHostedSession();
			return;
		}
		if (client.method_1576() == null) {
			stopHostedSession();
		}
	}

	/**
	 * The code is trimmed and upper-cased, so " ab12cd " becomes "AB12CD"; only the length of 6 is
	 * checked. If the host is not connected, thenCompose throws, whenComplete receives the wrapped
	 * failure, and formatError reports it as "joining world".
	 */
	public void beginJoinFlow(class_310 client, String joinCode, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}
		if (client.field_1687 != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}
		String normalizedJoinCode = joinCode == null ? "" : joinCode.trim().toUpperCase();
		if (normalizedJoinCode.length() != 6) {
			onStatus.accept("Enter a 6-character join code.");
			return;
		}
		onStatus.accept("Looking up session...");
		backendClient.lookupSession(normalizedJoinCode)
				.thenCompose(result -> {
					if (!result.hostConnected()) {
						throw new IllegalStateException("That host is not ready yet.");
					}
					return backendClient.joinSession(client, result.sessionId());
				})
				.whenComplete((result, throwable) -> client.execute(() -> {
					if (throwable != null) {
						onStatus.accept(formatError("look up session", throwable));
						return;
					}
					connectThroughGuestBridge(client, result, result.hostPlayerName(), onStatus);
				}));
	}

	/**
	 * Skips the code lookup and joins the given sessionId directly. hostPlayerName is used only in
	 * status text.
	 */
	public void beginJoinFriendFlow(class_310 client, String sessionId, String hostPlayerName, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}
		if (client.field_1687 != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}
		if (sessionId == null || sessionId.isBlank()) {
			onStatus.accept("That friend is unavailable right now.");
			return;
		}
		onStatus.accept("Joining " + hostPlayerName + "...");
		backendClient.joinSession(client, sessionId).whenComplete((result, throwable) -> client.execute(() -> {
			if (throwable != null) {
				onStatus.accept(formatError("join friend", throwable));
				return;
			}
			connectThroughGuestBridge(client, result, hostPlayerName, onStatus);
		}));
	}

	/**
	 * No backend call is made here. A blank name becomes "Friend Server" for the entry and
	 * "server" in the status. The join is queued with client.execute so it runs after the new
	 * class_500 screen has been set.
	 */
	public void beginJoinServerFlow(class_310 client, String serverName, String serverAddress, Consumer<String> onStatus) {
		if (client == null) {
			onStatus.accept("Minecraft client is not ready.");
			return;
		}
		if (client.field_1687 != null) {
			onStatus.accept("Leave your current world before joining a friend.");
			return;
		}
		if (serverAddress == null || serverAddress.isBlank()) {
			onStatus.accept("That friend is unavailable right now.");
			return;
		}

		class_642 serverInfo = new class_642(
				serverName == null || serverName.isBlank() ? "Friend Server" : serverName,
				serverAddress,
				class_642.class_8678.field_45611);
		class_500 multiplayerScreen = new class_500(new class_442());
		MinecraftCompat.setScreen(client, multiplayerScreen);
		client.execute(() -> MinecraftCompat.joinServer(multiplayerScreen, serverInfo));
		onStatus.accept("Joining " + (serverName == null || serverName.isBlank() ? "server" : serverName) + "...");
	}

	/**
	 * Returns a fresh snapshot of the current session, or null when not hosting.
	 */
	public ActiveInvite activeInvite() {
		if (activeHostedSession == null) {
			return null;
		}
		return new ActiveInvite(activeHostedSession.sessionId, activeHostedSession.joinCode, activeHostedSession.playerName);
	}

	/**
	 * Voice is deactivated and the worker and tunnels are stopped before the backend close
	 * request. Close failures are swallowed by exceptionally. The field is cleared last because
	 * client and sessionId are read from it.
	 */
	private void stopHostedSession() {
		if (activeHostedSession != null) {
			FriendModServices.voiceRelayController().deactivate(activeHostedSession.sessionId);
			activeHostedSession.stop();
			backendClient.closeSession(activeHostedSession.client, activeHostedSession.sessionId).exceptionally(throwable -> null);
			activeHostedSession = null;
		}
	}

	/**
	 * The relay host, port and guest token must all be present and non-blank; otherwise no bridge
	 * is started or closed. Any previous guest bridge is closed before the new one takes its
	 * place.
	 */
	private void connectThroughGuestBridge(class_310 client, BackendClient.JoinSessionResult result, String hostPlayerName, Consumer<String> onStatus) {
		if (result.relayHost() == null || result.relayHost().isBlank() || result.relayPort() == null || result.guestToken() == null || result.guestToken().isBlank()) {
			onStatus.accept("That world is unavailable right now.");
			return;
		}
		closeGuestBridge();
		try {
			activeGuestBridge = RelayStreamBridge.startGuestBridge(result.relayHost(), result.relayPort(), result.guestToken());
			class_642 serverInfo = new class_642("FriendMod Relay", "127.0.0.1:" + activeGuestBridge.localPort(), class_642.class_8678.field_45611);
			class_500 multiplayerScreen = new class_500(new class_442());
			MinecraftCompat.setScreen(client, multiplayerScreen);
			client.execute(() -> MinecraftCompat.joinServer(multiplayerScreen, serverInfo));
			onStatus.accept("Joining " + hostPlayerName + "...");
		} catch (IOException exception) {
			// Clears the field whatever stage failed, and shows a fixed error text.
			closeGuestBridge();
			onStatus.accept("Error joining world: Error");
		}
	}

	private void closeGuestBridge() {
		if (activeGuestBridge != null) {
			activeGuestBridge.close();
			activeGuestBridge = null;
		}
	}

	/**
	 * Unwraps one CompletionException layer and maps the action to a label; unknown actions are
	 * used as given. For example, "join friend" with the cause "status 404" gives "Error joining
	 * friend: Error 404", and with no three-digit number gives "Error joining friend: Error".
	 */
	private static String formatError(String action, Throwable throwable) {
		Throwable root = throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;
		String message = root.getMessage();
		String actionLabel = switch (action) {
			case "create session", "keep your world open" -> "hosting world";
			case "look up session" -> "joining world";
			case "join friend" -> "joining friend";
			default -> action;
		};
		if (message != null) {
			Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
			if (matcher.find()) {
				return "Error " + actionLabel + ": Error " + matcher.group(1);
			}
		}
		return "Error " + actionLabel + ": Error";
	}

	/**
	 * Returns empty text for any queuePosition, null included.
	 */
	private static String formatQueueSuffix(Integer queuePosition) {
		return "";
	}

	public record ActiveInvite(String sessionId, String joinCode, String hostPlayerName) {}

	/**
	 * Runs on its own daemon thread. stop, called from another thread, communicates through the
	 * volatile running flag and an interrupt. hostTunnels is guarded by synchronizing on the list
	 * itself.
	 */
	private static final class HostedWorldSession implements Runnable {
		private static final int MAX_STANDBY_TUNNELS = 4;

		private final BackendClient backendClient;
		private final class_310 client;
		private final String sessionId;
		private final String joinCode;
		private final String playerName;
		private final int lanPort;
		private final Consumer<String> onStatus;
		/**
		 * Set to false once by stop and never set back; both loops check it.
		 */
		private volatile boolean running = true;
		/**
		 * Empty means no current error. It is set by run's catch and cleared whenever a tunnel is
		 * added.
		 */
		private volatile String lastErrorStatus = "";
		/**
		 * The latest heartbeat result. After start, only the worker thread writes it.
		 */
		private BackendClient.SessionStatusResult sessionStatus;
		private Thread workerThread;
		private final List<HostTunnel> hostTunnels = new ArrayList<>();

		private HostedWorldSession(
			BackendClient backendClient,
			class_310 client,
			String sessionId,
			String joinCode,
			String playerName,
			int lanPort,
			Consumer<String> onStatus
		) {
			this.backendClient = backendClient;
			this.client = client;
			this.sessionId = sessionId;
			this.joinCode = joinCode;
			this.playerName = playerName;
			this.lanPort = lanPort;
			this.onStatus = onStatus;
		}

		/**
		 * Must be called once. sessionStatus is assigned before the thread starts, so the worker
		 * sees it.
		 */
		private void start(BackendClient.CreateSessionResult createResult) {
			this.sessionStatus = new BackendClient.SessionStatusResult(
				createResult.sessionId(),
				createResult.status(),
				createResult.relayHost(),
				createResult.relayPort(),
				createResult.queuePosition(),
				createResult.hostConnected()
			);
			workerThread = new Thread(this, "friendmod-hosted-world-session");
			workerThread.setDaemon(true);
			workerThread.start();
		}

		/**
		 * The interrupt breaks the worker out of sleep or out of a join in pruneClosedTunnels.
		 */
		private void stop() {
			running = false;
			closeAllTunnels();
			if (workerThread != null) {
				workerThread.interrupt();
			}
		}

		@Override
		public void run() {
			// While the relay endpoint is unknown, the loop polls every 2000 ms with false. Once
			// it is known, each pass prunes dead tunnels, tops them up to MAX_STANDBY_TUNNELS,
			// heartbeats, updates voice, reports status and sleeps 1500 ms.
			while (running) {
				try {
					if (sessionStatus.relayPort() == null || sessionStatus.relayHost() == null) {
						onStatus.accept("Getting your world ready...");
						sleep(2000);
						sessionStatus = backendClient.heartbeat(client, sessionId, false).join();
						continue;
					}

					pruneClosedTunnels();
					ensureStandbyTunnels();
					// The flag tells the backend whether at least one tunnel is open.
					sessionStatus = backendClient.heartbeat(client, sessionId, !hostTunnels.isEmpty()).join();
					// Rechecked after the blocking join because stop may have run meanwhile.
					if (!running) {
						break;
					}
					FriendModServices.voiceRelayController().update(client, sessionId, sessionStatus.relayHost(), sessionStatus.relayPort());
					if (!lastErrorStatus.isBlank()) {
						onStatus.accept(lastErrorStatus);
					} else if (hostTunnels.isEmpty()) {
						onStatus.accept("Getting your world ready...");
					} else {
						onStatus.accept("Your world is open. Waiting for friends...");
					}
					sleep(1500);
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					return;
				} catch (Exception exception) {
					if (!running) {
						return;
					}
					lastErrorStatus = formatError("keep your world open", exception);
					onStatus.accept(lastErrorStatus);
					closeAllTunnels();
					sleep(2000);
				}
			}
			closeAllTunnels();
		}

		/**
		 * Each pass fetches a relay token, starts a host bridge to lanPort and a daemon thread
		 * blocked in await. The lock is released during these network calls. The index is the list
		 * size at that moment, so the third tunnel's thread ends in "-2". Exceptions propagate to
		 * run.
		 */
		private void ensureStandbyTunnels() throws IOException {
			while (running) {
				int tunnelIndex;
				synchronized (hostTunnels) {
					if (hostTunnels.size() >= MAX_STANDBY_TUNNELS) {
						return;
					}
					tunnelIndex = hostTunnels.size();
				}

				BackendClient.RelayTokenResult relayToken = backendClient.requestRelayToken(client, sessionId).join();
				RelayStreamBridge.RunningBridge bridge = RelayStreamBridge.startHostBridge(
					relayToken.relayHost(),
					relayToken.relayPort(),
					relayToken.token(),
					lanPort
				);
				Thread bridgeThread = new Thread(bridge::await, "friendmod-host-bridge-await-" + tunnelIndex);
				bridgeThread.setDaemon(true);
				bridgeThread.start();
				synchronized (hostTunnels) {
					hostTunnels.add(new HostTunnel(bridge, bridgeThread));
				}
				// A successful tunnel clears the last error, so run reports normal status again.
				lastErrorStatus = "";
			}
		}

		/**
		 * A tunnel counts as closed once its await thread has ended. Its bridge is closed, its
		 * thread joined (which returns at once) and it is removed, freeing a slot for
		 * ensureStandbyTunnels.
		 */
		private void pruneClosedTunnels() throws InterruptedException {
			synchronized (hostTunnels) {
				Iterator<HostTunnel> iterator = hostTunnels.iterator();
				while (iterator.hasNext()) {
					HostTunnel hostTunnel = iterator.next();
					if (hostTunnel.thread().isAlive()) {
						continue;
					}
					hostTunnel.bridge().close();
					hostTunnel.thread().join();
					iterator.remove();
				}
			}
		}

		/**
		 * All bridges are closed first so each await can return, then each thread gets up to 250
		 * ms. An interrupt stops the waiting, but the list is still cleared.
		 */
		private void closeAllTunnels() {
			synchronized (hostTunnels) {
				for (HostTunnel hostTunnel : hostTunnels) {
					hostTunnel.bridge().close();
				}
				for (HostTunnel hostTunnel : hostTunnels) {
					try {
						hostTunnel.thread().join(250);
					} catch (InterruptedException exception) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				hostTunnels.clear();
			}
		}

		/**
		 * Returns early on interrupt with the flag restored; once running is false, run's loop
		 * then exits.
		 */
		private static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * A tunnel is treated as alive exactly as long as thread, which runs bridge.await, is
		 * alive.
		 */
		private record HostTunnel(RelayStreamBridge.RunningBridge bridge, Thread thread) {
		}
	}
}
