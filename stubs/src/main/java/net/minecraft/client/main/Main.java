// Stand-in for Minecraft's client main class (net.minecraft.client.main.Main), started by the launcher
// through the Knot class loader. Arguments: --gameDir <dir> (default ./run), --username <name> (the
// UUID is UUID.nameUUIDFromBytes("OfflinePlayer:" + name)). It creates the client, runs
// the client entrypoints (Hooks.startClient), opens the title screen, prints "> ready", then runs the
// render thread here and the typed-command console (Console) on a second thread.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.impl.game.minecraft.Hooks;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_442;

public final class Main {
	private Main() {
	}

	public static void main(String[] args) {
		// Defaults to "run", unlike Minecraft, whose game directory defaults to the working
		// directory.
		String gameDir = "run";
		String username = "Player";
		for (int i = 0; i + 1 < args.length; i++) {
			switch (args[i]) {
				case "--gameDir" -> gameDir = args[++i];
				case "--username" -> username = args[++i];
				default -> {
				}
			}
		}
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
		Path dir = Path.of(gameDir).toAbsolutePath();
		class_310 client = new class_310(dir, new class_320(username, id));
		Hooks.startClient(dir);
		client.method_1507(new class_442());
		System.out.println("> ready");
		Thread console = new Thread(new Console(client), "Console");
		console.setDaemon(true);
		console.start();
		client.run();
		System.out.flush();
		System.exit(0);
	}
}
