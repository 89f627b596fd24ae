// Stand-in for Fabric Loader's net.fabricmc.loader.impl.launch.knot.KnotClient: finds the mods (fabric.mod.json),
// boots the real Mixin with MixinServiceKnot, adds each mod's mixin configs, then runs the game's main class
// (net.minecraft.client.main.Main) through the Knot class loader.
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class KnotClient {
	static KnotClassLoader classLoader;

	private KnotClient() {
	}

	public static void main(String[] args) throws Throwable {
		FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--gameDir")) {
				loader.setGameDir(Path.of(args[i + 1]));
			}
		}
		List<FabricLoaderImpl.Mod> mods = loader.getMods();
		List<String> names = new ArrayList<>();
		for (FabricLoaderImpl.Mod mod : mods) {
			names.add(mod.id() + " " + mod.version());
		}
		System.out.println("[Knot] Loading " + mods.size() + " mod(s): " + String.join(", ", names));

		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(Path.of(entry).toUri().toURL());
		}
		classLoader = new KnotClassLoader(urls.toArray(new URL[0]), KnotClient.class.getClassLoader());

		MixinBootstrap.init();
		for (FabricLoaderImpl.Mod mod : mods) {
			for (String config : mod.mixinConfigs()) {
				Mixins.addConfiguration(config);
				for (Config added : Mixins.getConfigs()) {
					if (added.getName().equals(config)) {
						added.getConfig().decorate(FabricUtil.KEY_MOD_ID, mod.id());
					}
				}
				System.out.println("[Knot] Mixin config " + config + " (" + mod.id() + ")");
			}
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

		Thread.currentThread().setContextClassLoader(classLoader);
		Method main = classLoader.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class);
		try {
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
