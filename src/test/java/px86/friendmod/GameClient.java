package px86.friendmod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One stand-in game client in a child process (the launcher, Mixin, the stand-in Minecraft and the mod),
 * driven through its console: each command's output ends with the line "> done <command>".
 * Standard error goes to <gameDir>/stderr.log.
 */
public final class GameClient implements AutoCloseable {
	private static final Duration COMMAND_TIMEOUT = Duration.ofSeconds(60);

	private final Process process;
	private final Writer input;
	/**
	 * readUntil consumes lines from this queue. The transcript keeps every line for failure
	 * messages. StringBuffer is used because the reader thread appends while test threads read.
	 */
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final StringBuffer transcript = new StringBuffer();

	private GameClient(Process process) {
		this.process = process;
		this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		// Draining stdout continuously keeps the child from blocking on a full pipe.
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = out.readLine()) != null) {
					transcript.append(line).append('\n');
					lines.add(line);
				}
			} catch (IOException ignored) {
				// The process ended.
			}
		}, "GameClient output");
		// A daemon thread does not keep the test JVM alive if the child hangs.
		reader.setDaemon(true);
		reader.start();
	}

	/** Starts a client for the given player and waits until its title screen is shown. */
	public static GameClient start(String backendUrl, Path gameDir, String username, String... systemProperties) throws IOException {
		Files.createDirectories(gameDir);
		List<String> command = new ArrayList<>();
		// The child runs with the same Java and the same class path as the tests.
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Dfriendmod.backendUrl=" + backendUrl);
		command.addAll(List.of(systemProperties));
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("net.fabricmc.loader.impl.launch.knot.KnotClient");
		command.addAll(List.of("--gameDir", gameDir.toString(), "--username", username));
		// Standard error goes to a file, so it never mixes into the console protocol or fills a
		// pipe.
		Process process = new ProcessBuilder(command)
			.redirectError(gameDir.resolve("stderr.log").toFile())
			.start();
		GameClient client = new GameClient(process);
		// A client that never prints "> ready" fails here after 60 seconds.
		client.readUntil("> ready", COMMAND_TIMEOUT);
		return client;
	}

	/** A local port nothing listens on, for a backend URL that must fail. */
	public static int unusedPort() throws IOException {
		// The port is released on return, so another process could take it before it is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends one console command and returns its output (without the "> done" line); an "[error]" line in it fails the test. */
	public String command(String line) {
		return command(line, null);
	}

	/** Like command(line), but an "[error]" line containing expectedError is allowed. */
	public synchronized String command(String line, String expectedError) {
		try {
			input.write(line + "\n");
			input.flush();
		} catch (IOException exception) {
			throw new IllegalStateException("Client is not running:\n" + transcript, exception);
		}
		// The marker uses the stripped command, while the line itself is sent as given.
		String output = readUntil("> done " + line.strip(), COMMAND_TIMEOUT);
		// expectedError excuses only the error lines that contain it. Any other "[error]" line
		// still fails.
		if (output.lines().anyMatch(outputLine -> outputLine.startsWith("[error]") && (expectedError == null || !outputLine.contains(expectedError)))) {
			throw new AssertionError("\"" + line + "\" failed:\n" + output);
		}
		return output;
	}

	public String screen() {
		return command("screen");
	}

	/** Polls the screen until it contains the text; returns that screen output. */
	public String waitFor(String text, Duration timeout) {
		long deadline = System.nanoTime() + timeout.toNanos();
		String screen = screen();
		// At least one screen is always read before the deadline is checked.
		while (!screen.contains(text)) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("Timed out waiting for \"" + text + "\". Last screen:\n" + screen);
			}
			command("wait 0.2");
			screen = screen();
		}
		return screen;
	}

	/** Everything the client printed so far. */
	public String transcript() {
		return transcript.toString();
	}

	private String readUntil(String marker, Duration timeout) {
		StringBuilder output = new StringBuilder();
		long deadline = System.nanoTime() + timeout.toNanos();
		try {
			while (true) {
				// Past the deadline, poll waits at most 1 ns. A missing marker therefore ends in
				// the AssertionError below.
				String line = lines.poll(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
				if (line == null) {
					throw new AssertionError("Timed out waiting for \"" + marker + "\" (alive=" + process.isAlive() + "). Output:\n" + transcript);
				}
				// Lines after the marker stay queued for the next command.
				if (line.equals(marker)) {
					return output.toString();
				}
				output.append(line).append('\n');
			}
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new AssertionError("Interrupted", exception);
		}
	}

	@Override
	public void close() {
		try {
			// Asks the child to quit and waits up to 5 seconds. destroyForcibly then runs in every
			// case.
			if (process.isAlive()) {
				input.write("quit\n");
				input.flush();
				process.waitFor(5, TimeUnit.SECONDS);
			}
		} catch (IOException | InterruptedException ignored) {
			// Destroyed below.
		}
		process.destroyForcibly();
	}

	/** A server on this machine that greets each connection with its world's name and keeps it open; returns its port. */
	public static int greeter(String worldName) throws IOException {
		// Bound to loopback only. Neither the server socket nor the accepted sockets are ever
		// closed.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		List<Socket> open = new ArrayList<>();
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					open.add(socket);
					socket.getOutputStream().write((worldName + "\n").getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException closed) {
				// The test run is over.
			}
		}, "greeter " + worldName);
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	public static void assertContains(String output, String expected) {
		if (!output.contains(expected)) {
			throw new AssertionError("Expected \"" + expected + "\" in:\n" + output);
		}
	}
}
