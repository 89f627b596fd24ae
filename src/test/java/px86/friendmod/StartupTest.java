/*
 * Starts one client, Alice, against a backend URL where no server answers, with a directory
 * sitting where its settings file belongs, then walks the title, multiplayer and pause screens. At
 * each one it checks that FriendMod's buttons appear and lead to its own screens. It then reads
 * the client's stderr.log for the failed settings save and the failed news load. Finally it checks
 * that the transcript names each listed mixin as applied.
 */
package px86.friendmod;

import static px86.friendmod.GameClient.assertContains;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod starts on the stand-in client (no backend running) and its entry points appear. */
class StartupTest {
	@TempDir
	Path tempDir;

	@Test
	void friendModEntryPointsAppear() throws Exception {
		String backendUrl = "http://127.0.0.1:" + GameClient.unusedPort();
		Files.createDirectories(tempDir.resolve("alice/config/friendmod-social.properties")); // the settings file cannot be written
		try (GameClient client = GameClient.start(backendUrl, tempDir.resolve("alice"), "Alice")) {
			String title = client.screen();
			assertContains(title, "[screen] net.minecraft.class_442");
			assertContains(title, "[button] \"Friends\" active=true");

			client.command("click Friends");
			assertContains(client.screen(), "[screen] px86.friendmod.client.FriendModSocialScreen");

			client.command("key escape");
			assertContains(client.screen(), "[screen] net.minecraft.class_442");
			client.command("click Multiplayer");
			String multiplayer = client.screen();
			assertContains(multiplayer, "[screen] net.minecraft.class_500");
			assertContains(multiplayer, "[button] \"Friends\" active=true");
			assertContains(multiplayer, "[button] \"Join Code\" active=true");
			assertContains(multiplayer, "[button] \"Featured: On\" active=true");
			// This click comes just before the log check for the save error, so toggling Featured
			// is expected to save settings, which fails on the directory created above.
			client.command("click Featured: On");
			String log = Files.readString(tempDir.resolve("alice/stderr.log"));
			assertContains(log, "Failed to save FriendMod settings");
			// The news cannot load because nothing listens at backendUrl.
			assertContains(log, "Failed to load FriendMod news");

			client.command("world Test World");
			client.command("pause");
			String pause = client.screen();
			assertContains(pause, "[screen] net.minecraft.class_433");
			assertContains(pause, "[button] \"FriendMod\" active=true");

			client.command("click FriendMod");
			// Unlike the immediate screen() checks before it, this waits up to 10 s for Host World
			// to show.
			String home = client.waitFor("Host World", Duration.ofSeconds(10));
			assertContains(home, "[screen] px86.friendmod.client.FriendModHomeScreen");
			assertContains(home, "[button] \"Host World\" active=true");
			assertContains(home, "[button] \"Close\" active=true");
			assertContains(home, "[button] \"Open to Bedrock LAN\" active=true");

			client.command("click Close");
			String pauseAgain = client.screen();
			assertContains(pauseAgain, "[screen] net.minecraft.class_433");
			// A second way in: Social Interactions on the pause screen also opens
			// FriendModHomeScreen.
			assertContains(pauseAgain, "[button] \"Social Interactions\" active=true");
			client.command("click Social Interactions");
			assertContains(client.screen(), "[screen] px86.friendmod.client.FriendModHomeScreen");
			for (String mixin : List.of("JoinMultiplayerScreenInvoker", "JoinMultiplayerScreenMixin", "MultiplayerScreenAccessor",
					"OnlineServerEntryInvoker", "OnlineServerEntryMixin", "ScreenAccessor", "ServerListMixin", "ServerSelectionListMixin")) {
				// The trailing space stops a name matching only as the prefix of a longer mixin
				// name.
				assertContains(client.transcript(), "Applying mixin friendmod.mixins.json:" + mixin + " ");
			}
		}
	}
}
