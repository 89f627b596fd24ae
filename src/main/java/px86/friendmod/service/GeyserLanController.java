/*
 * Runs a separate Geyser Standalone process that listens for Bedrock clients and forwards them to
 * the open singleplayer LAN port. toggleBedrockLan opens LAN, then a daemon thread picks a free
 * UDP port, writes config.yml and starts the jar. That thread watches the output and reports
 * readiness or exit back through client.execute. current and activePort hold the state: current
 * set with activePort null means starting, and both set means running.
 */
package px86.friendmod.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.minecraft.class_437;

import px86.friendmod.FriendMod;

public final class GeyserLanController {
	/**
	 * When set to a non-blank path, this system property replaces the default jar location under
	 * the config folder.
	 */
	public static final String GEYSER_JAR_PROPERTY = "friendmod.geyserJar";
	private static final int FIRST_BEDROCK_PORT = 19132;

	/**
	 * The run in progress, or null when idle. finish and the ready callback compare against it by
	 * identity to drop results from a run that has been superseded.
	 */
	private GeyserRun current;
	private Integer activePort;

	/**
	 * Stops Geyser when there is no client or method_1576 gives null, which is the same value
	 * toggleBedrockLan needs before it will start.
	 */
	public void tick(class_310 client) {
		if (current != null && (client == null || client.method_1576() == null)) {
			stop();
		}
	}

	/**
	 * Acts as a toggle: an existing run, whether starting or running, is stopped and nothing new
	 * starts. Otherwise the preconditions are checked in order (integrated server, LAN port, jar
	 * file), and the first failure is reported without changing any state.
	 */
	public void toggleBedrockLan(class_310 client, class_437 screen, Consumer<String> onStatus, Runnable onRebuild) {
		if (current != null) {
			stop();
			onStatus.accept("Bedrock LAN closed.");
			onRebuild.run();
			return;
		}
		class_1132 integratedServer = client == null ? null : client.method_1576();
		if (integratedServer == null) {
			onStatus.accept("Load a singleplayer world before opening to Bedrock LAN.");
			return;
		}
		int javaPort;
		try {
			javaPort = LocalLanSupport.ensureLanOpen(client, integratedServer);
		} catch (IOException exception) {
			onStatus.accept("Failed to open the LAN port: " + exception.getMessage());
			return;
		}
		Path jar = geyserJar();
		if (!Files.isRegularFile(jar)) {
			onStatus.accept("No Geyser jar at " + jar);
			return;
		}

		GeyserRun run = new GeyserRun(client, jar, javaPort, onStatus, onRebuild);
		// current is set before the thread starts, so isStarting is already true when onRebuild
		// redraws.
		current = run;
		activePort = null;
		onStatus.accept("Starting Bedrock LAN...");
		onRebuild.run();
		// Launching blocks on port probing, file writes and process output, so it runs off the
		// caller's thread.
		Thread thread = new Thread(run::launch, "friendmod-geyser");
		thread.setDaemon(true);
		thread.start();
	}

	public Integer activeBedrockPort() {
		return isRunning() ? activePort : null;
	}

	public boolean isStarting() {
		return current != null && activePort == null;
	}

	public boolean isRunning() {
		return current != null && activePort != null;
	}

	/**
	 * For example, -Dfriendmod.geyserJar=/opt/g.jar gives that path, while an unset or blank
	 * property gives config/friendmod/geyser/Geyser-Standalone.jar.
	 */
	static Path geyserJar() {
		String setting = System.getProperty(GEYSER_JAR_PROPERTY);
		if (setting != null && !setting.isBlank()) {
			return Path.of(setting);
		}
		return geyserDirectory().resolve("Geyser-Standalone.jar");
	}

	private static Path geyserDirectory() {
		return FabricLoader.getInstance().getConfigDir().resolve("friendmod/geyser");
	}

	/**
	 * State is cleared before cancelling, so any callbacks the worker has already queued see
	 * current != run and do nothing.
	 */
	private void stop() {
		GeyserRun run = current;
		current = null;
		activePort = null;
		if (run != null) {
			run.cancel();
		}
	}

	/**
	 * Only the current run may clear state and report, so the late failure message of a run that
	 * was stopped or replaced never overwrites newer status.
	 */
	private void finish(GeyserRun run, String status) {
		if (current != run) {
			return;
		}
		current = null;
		activePort = null;
		run.onStatus.accept(status);
		run.onRebuild.run();
	}

	/**
	 * Binds each UDP port from 19132 upward and returns the first that succeeds, closing the
	 * socket so Geyser can bind that port. If 19132 is taken, 19133 is tried next.
	 */
	private static int findFreeUdpPort() throws IOException {
		for (int port = FIRST_BEDROCK_PORT; port <= 65535; port++) {
			try (DatagramSocket socket = new DatagramSocket(port)) {
				return socket.getLocalPort();
			} catch (SocketException ignored) {
				// In use; try the next one.
			}
		}
		throw new IOException("no free UDP port from " + FIRST_BEDROCK_PORT);
	}

	private static String geyserConfig(int bedrockPort, int javaPort) {
		return "bedrock:\n"
				+ "  address: 0.0.0.0\n"
				+ "  port: " + bedrockPort + "\n"
				+ "remote:\n"
				+ "  address: 127.0.0.1\n"
				+ "  port: " + javaPort + "\n"
				+ "  auth-type: offline\n";
	}

	/**
	 * Asks for a graceful stop by writing stop to stdin, then escalates: it waits 5 seconds, calls
	 * destroy, waits 2 more seconds, then calls destroyForcibly.
	 */
	private static void stopProcess(Process process) {
		try (OutputStream input = process.getOutputStream()) {
			input.write("stop\n".getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) {
			// Already gone.
		}
		try {
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroy();
				if (!process.waitFor(2, TimeUnit.SECONDS)) {
					process.destroyForcibly();
				}
			}
		} catch (InterruptedException exception) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	private final class GeyserRun {
		private final class_310 client;
		private final Path jar;
		private final int javaPort;
		private final Consumer<String> onStatus;
		private final Runnable onRebuild;
		/**
		 * process and cancelled are volatile because both the worker thread and the thread that
		 * calls cancel touch them.
		 */
		private volatile Process process;
		private volatile boolean cancelled;

		private GeyserRun(class_310 client, Path jar, int javaPort, Consumer<String> onStatus, Runnable onRebuild) {
			this.client = client;
			this.jar = jar;
			this.javaPort = javaPort;
			this.onStatus = onStatus;
			this.onRebuild = onRebuild;
		}

		private void launch() {
			if (cancelled) {
				return;
			}
			Process started;
			int bedrockPort;
			try {
				bedrockPort = findFreeUdpPort();
				Path directory = geyserDirectory();
				Files.createDirectories(directory);
				Files.writeString(directory.resolve("config.yml"), geyserConfig(bedrockPort, javaPort));
				String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
				started = new ProcessBuilder(java, "-jar", jar.toAbsolutePath().toString())
						.directory(directory.toFile())
						.redirectErrorStream(true)
						.start();
			} catch (IOException exception) {
				FriendMod.LOGGER.warn("Failed to start Geyser", exception);
				client.execute(() -> finish(this, "Failed to start Geyser: " + exception.getMessage()));
				return;
			}
			// process is published before cancelled is checked again. A cancel that came before
			// this point found no process to stop, so the worker stops it itself.
			process = started;
			if (cancelled) {
				stopProcess(started);
				return;
			}

			// With redirectErrorStream, stderr arrives in this stream too, and reading it to the
			// end keeps the pipe from filling up.
			try (BufferedReader output = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				boolean up = false;
				while ((line = output.readLine()) != null) {
					// Only the first line that contains "Done (" counts as ready; later matches
					// are ignored.
					if (!up && line.contains("Done (")) {
						up = true;
						client.execute(() -> {
							if (current == this) {
								activePort = bedrockPort;
								onStatus.accept("Bedrock players can join on port " + bedrockPort + ".");
								onRebuild.run();
							}
						});
					}
				}
			} catch (IOException ignored) {
				// The process went away; reported below.
			}
			int exitCode;
			try {
				exitCode = started.waitFor();
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
				return;
			}
			// A cancelled run exits quietly, and any other exit, even with code 0, is reported as
			// unexpected.
			if (!cancelled) {
				FriendMod.LOGGER.warn("Geyser exited with code {}", exitCode);
				client.execute(() -> finish(this, "Geyser stopped unexpectedly (exit code " + exitCode + ")."));
			}
		}

		private void cancel() {
			cancelled = true;
			Process running = process;
			if (running != null) {
				Thread stopper = new Thread(() -> stopProcess(running), "friendmod-geyser-stop");
				stopper.setDaemon(true);
				stopper.start();
			}
		}
	}
}
