/*
 * Tracks at most one hosted voice session in a volatile field. activate and update both replace
 * that field with a new record. deactivate clears it only for a matching session ID. Relay tokens
 * are fetched from BackendClient for a given session, and the call blocks until the result
 * arrives.
 */
package px86.friendmod.service;

import net.minecraft.class_310;

public final class VoiceRelayController {
	private final BackendClient backendClient;
	private volatile HostedVoiceSession activeSession;

	public VoiceRelayController(BackendClient backendClient) {
		this.backendClient = backendClient;
	}

	public void activate(class_310 client, String sessionId, String relayHost, Integer relayPort) {
		activeSession = new HostedVoiceSession(client, sessionId, relayHost, relayPort);
	}

	public void update(class_310 client, String sessionId, String relayHost, Integer relayPort) {
		activeSession = new HostedVoiceSession(client, sessionId, relayHost, relayPort);
	}

	public void deactivate(String sessionId) {
		// Reading the field once means the null check and the equals call use the same instance,
		// even if another thread swaps the session. A deactivate for an older ID leaves a newer
		// session in place.
		HostedVoiceSession current = activeSession;
		if (current != null && current.sessionId().equals(sessionId)) {
			activeSession = null;
		}
	}

	public HostedVoiceSession activeSession() {
		return activeSession;
	}

	public BackendClient.RelayTokenResult requestRelayToken(HostedVoiceSession session) {
		// join blocks the caller until the backend future completes, and rethrows any failure as
		// an unchecked CompletionException.
		return backendClient.requestRelayToken(session.client(), session.sessionId()).join();
	}

	public record HostedVoiceSession(class_310 client, String sessionId, String relayHost, Integer relayPort) {
		public boolean isReady() {
			// The port is only checked for null, so a port of 0 still counts as ready.
			return client != null && sessionId != null && !sessionId.isBlank()
					&& relayHost != null && !relayHost.isBlank() && relayPort != null;
		}

		public String relayAddress() {
			// Returns null unless ready; for example, host h with port 4000 yields "h:4000".
			if (!isReady()) {
				return null;
			}
			return relayHost + ":" + relayPort;
		}
	}
}
