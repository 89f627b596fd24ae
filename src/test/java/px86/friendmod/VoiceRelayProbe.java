package px86.friendmod;

import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.VoiceRelayController;

/**
 * A test-only mod (src/test/resources/fabric.mod.json), standing where a voice add-on would: whenever the
 * program's voice relay session changes it prints "[voice] session <id> relay <address> token <address> <token>",
 * or "[voice] none" once the session is gone.
 */
public final class VoiceRelayProbe implements ClientModInitializer {
	/**
	 * Starts as null, so nothing is printed until a first session appears.
	 */
	private VoiceRelayController.HostedVoiceSession last;

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			VoiceRelayController voice = FriendModServices.voiceRelayController();
			VoiceRelayController.HostedVoiceSession session = voice.activeSession();
			// Prints only when the session changes, not on every tick.
			if (Objects.equals(session, last)) {
				return;
			}
			last = session;
			if (session == null) {
				System.out.println("[voice] none");
				return;
			}
			// A token is fetched once per new session.
			BackendClient.RelayTokenResult token = voice.requestRelayToken(session);
			System.out.println("[voice] session " + session.sessionId() + " relay " + session.relayAddress()
				+ " token " + token.relayHost() + ":" + token.relayPort() + " " + token.token());
		});
	}
}
