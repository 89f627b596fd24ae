// Stand-in for GeyserMC's Geyser Standalone, the Bedrock-to-Java proxy, not rebuilt: it only binds
// the Bedrock port and reports readiness. It reads config.yml from the working directory (keys
// bedrock.address, bedrock.port, remote.address, remote.port), binds the Bedrock UDP port, prints
// Geyser's "Done (...)!" line, and exits when "stop" is read on stdin or stdin closes.
package stubs.geyser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class GeyserStandIn {
	private GeyserStandIn() {}

	public static void main(String[] args) throws IOException {
		Map<String, String> config = readConfig(Path.of("config.yml"));
		String bedrockAddress = config.getOrDefault("bedrock.address", "0.0.0.0");
		int bedrockPort = Integer.parseInt(config.getOrDefault("bedrock.port", "19132"));
		System.out.println("Loading Geyser stand-in; remote Java server "
				+ config.getOrDefault("remote.address", "127.0.0.1") + ":" + config.getOrDefault("remote.port", "25565"));
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(bedrockAddress, bedrockPort))) {
			System.out.println("Started Geyser on " + bedrockAddress + ":" + socket.getLocalPort());
			System.out.println("Done (0.0s)! Run /help for help!");
			System.out.flush();
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = input.readLine()) != null) {
				if (line.trim().equals("stop")) {
					break;
				}
			}
			System.out.println("Shutting down Geyser.");
		}
	}

	// Reads "section:" lines and indented "key: value" lines into "section.key" -> value.
	static Map<String, String> readConfig(Path file) throws IOException {
		Map<String, String> values = new HashMap<>();
		String section = "";
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String line = raw.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).strip();
			String value = line.substring(colon + 1).strip();
			if (!Character.isWhitespace(raw.charAt(0))) {
				section = value.isEmpty() ? key : "";
				if (!value.isEmpty()) {
					values.put(key, unquote(value));
				}
				continue;
			}
			values.put(section.isEmpty() ? key : section + "." + key, unquote(value));
		}
		return values;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
