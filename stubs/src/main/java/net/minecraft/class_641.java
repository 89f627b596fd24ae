// Stand-in for Minecraft's ServerList. The constructor makes an EMPTY list; method_2981 loads the saved
// list from <gameDir>/servers.json and method_2987 saves it. In this stand-in method_2983 ADDS a saved
// server and saves (the mod's ServerListMixin hooks it as the "server added" point); method_2988 appends
// without saving; removeServer removes one.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_641 {
	private final class_310 field_3750;
	private final List<class_642> field_3749 = new ArrayList<>();

	public class_641(class_310 client) {
		this.field_3750 = client;
	}

	private Path file() {
		return field_3750.gameDir.resolve("servers.json");
	}

	public void method_2981() {
		field_3749.clear();
		try {
			if (!Files.isRegularFile(file())) {
				return;
			}
			JsonObject root = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
			for (JsonElement element : root.getAsJsonArray("servers")) {
				JsonObject server = element.getAsJsonObject();
				field_3749.add(new class_642(server.get("name").getAsString(), server.get("ip").getAsString(), class_642.class_8678.field_45611));
			}
		} catch (IOException | RuntimeException exception) {
			System.err.println("Couldn't load server list: " + exception);
		}
	}

	public void method_2987() {
		JsonArray servers = new JsonArray();
		for (class_642 server : field_3749) {
			JsonObject object = new JsonObject();
			object.addProperty("name", server.field_3752);
			object.addProperty("ip", server.field_3761);
			servers.add(object);
		}
		JsonObject root = new JsonObject();
		root.add("servers", servers);
		try {
			Files.createDirectories(file().getParent());
			Files.writeString(file(), root.toString(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			System.err.println("Couldn't save server list: " + exception);
		}
	}

	public class_642 method_2982(int index) {
		return field_3749.get(index);
	}

	public int method_2984() {
		return field_3749.size();
	}

	public void method_2988(class_642 server, boolean hidden) {
		field_3749.add(server);
	}

	public void method_2983(class_642 server) {
		field_3749.add(server);
		method_2987();
	}

	public void removeServer(class_642 server) {
		field_3749.remove(server);
	}
}
