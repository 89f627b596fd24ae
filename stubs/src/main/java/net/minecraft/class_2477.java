// Stand-in for Minecraft's Language: en_us translations read from every assets/*/lang/en_us.json
// found on the class path (directories and jars).
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class class_2477 {
	private static Map<String, String> translations;

	private class_2477() {
	}

	public static synchronized String translate(String key) {
		if (translations == null) {
			translations = load();
		}
		return translations.getOrDefault(key, key);
	}

	private static Map<String, String> load() {
		Map<String, String> map = new HashMap<>();
		// Only en_us files are read and the selected language is never applied, unlike the game,
		// which layers the chosen language over en_us.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.isBlank()) {
				continue;
			}
			Path path = Path.of(entry);
			try {
				if (Files.isDirectory(path.resolve("assets"))) {
					try (Stream<Path> namespaces = Files.list(path.resolve("assets"))) {
						for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
							try (InputStream in = Files.newInputStream(lang)) {
								read(in, map);
							}
						}
					}
				} else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
					try (JarFile jar = new JarFile(path.toFile())) {
						for (JarEntry jarEntry : jar.stream().toList()) {
							if (jarEntry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
								try (InputStream in = jar.getInputStream(jarEntry)) {
									read(in, map);
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				System.err.println("Failed to read translations from " + entry + ": " + exception);
			}
		}
		return map;
	}

	private static void read(InputStream in, Map<String, String> map) {
		JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
	}
}
