// Stand-in for Fabric Loader's net.fabricmc.loader.impl.game.minecraft.Hooks: the game calls startClient once
// its client exists; it fixes the game directory and runs every mod's "client" entrypoints.
package net.fabricmc.loader.impl.game.minecraft;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class Hooks {
	private Hooks() {
	}

	public static void startClient(Path gameDir) {
		FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
		loader.setGameDir(gameDir);
		loader.getConfigDir();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		for (FabricLoaderImpl.Mod mod : loader.getMods()) {
			for (String name : mod.clientEntrypoints()) {
				System.out.println("[Knot] Client entrypoint " + name + " (" + mod.id() + ")");
				try {
					Class<?> type = Class.forName(name, true, classLoader);
					((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("Could not create entrypoint " + name + " of mod " + mod.id(), e);
				}
			}
		}
	}
}
