// Stand-in for Fabric Loader's net.fabricmc.loader.impl.FabricLoaderImpl: the mods found on the class path
// (every fabric.mod.json) and the game/config directories.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	private volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();
	private List<Mod> mods;

	private FabricLoaderImpl() {
	}

	public record Mod(String id, String version, List<String> clientEntrypoints, List<String> mixinConfigs)
			implements ModContainer, ModMetadata {
		@Override
		public ModMetadata getMetadata() {
			return this;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Version getVersion() {
			return () -> version;
		}
	}

	public void setGameDir(Path dir) {
		gameDir = dir.toAbsolutePath().normalize();
	}

	@Override
	public Path getGameDir() {
		return gameDir;
	}

	@Override
	public Path getConfigDir() {
		Path dir = gameDir.resolve("config");
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return dir;
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return getMods().stream().filter(m -> m.id().equals(id)).map(m -> (ModContainer) m).findFirst();
	}

	/**
	 * Mods come only from fabric.mod.json files on the system class path, read once and cached.
	 * Fabric Loader also scans the mods folder and adds built-in entries such as minecraft and
	 * java, which are missing here unless a matching file is on the class path.
	 */
	public synchronized List<Mod> getMods() {
		if (mods == null) {
			List<Mod> found = new ArrayList<>();
			try {
				Enumeration<URL> urls = ClassLoader.getSystemResources("fabric.mod.json");
				while (urls.hasMoreElements()) {
					found.add(parse(urls.nextElement()));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			mods = Collections.unmodifiableList(found);
		}
		return mods;
	}

	private static Mod parse(URL url) throws IOException {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
			return new Mod(json.get("id").getAsString(), json.get("version").getAsString(),
					strings(entrypoints.getAsJsonArray("client")), strings(json.getAsJsonArray("mixins")));
		}
	}

	private static List<String> strings(JsonArray array) {
		List<String> list = new ArrayList<>();
		if (array != null) {
			for (JsonElement e : array) {
				list.add(e.getAsString());
			}
		}
		return list;
	}
}
