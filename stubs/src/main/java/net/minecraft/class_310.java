// Stand-in for Minecraft's MinecraftClient: the client's state (screen, world, player, integrated
// server, connection, session, keyboard clipboard, toasts, textures) and its render thread. execute()
// queues work for the render thread; the render thread runs queued work and ticks 20 times a second
// (END_CLIENT_TICK, then the open screen's tick, then toasts). setScreen initialises a screen at
// WIDTH x HEIGHT and fires ScreenEvents.AFTER_INIT.
package net.minecraft;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 implements Executor {
	public static final int WIDTH = 640;
	public static final int HEIGHT = 360;
	private static class_310 instance;

	public final Path gameDir;
	public final class_327 field_1772 = new class_327();
	public final class_309 field_1774 = new class_309();
	public class_638 field_1687;
	public class_746 field_1724;
	public class_437 field_1755;
	public class_636 field_1761;
	private final class_320 session;
	private final class_374 toastManager = new class_374();
	private final class_1060 textureManager = new class_1060();
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private class_1132 server;
	private class_642 currentServerEntry;
	private class_634 networkHandler;
	private volatile boolean running = true;
	private CompletableFuture<Boolean> lastConnect = CompletableFuture.completedFuture(false);
	public int mouseX = WIDTH / 2;
	public int mouseY = HEIGHT / 2;

	public class_310(Path gameDir, class_320 session) {
		this.gameDir = gameDir;
		this.session = session;
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Runs the task on the render thread and completes with its result. */
	public <T> CompletableFuture<T> submit(Callable<T> task) {
		CompletableFuture<T> future = new CompletableFuture<>();
		execute(() -> {
			try {
				future.complete(task.call());
			} catch (Throwable throwable) {
				future.completeExceptionally(throwable);
			}
		});
		return future;
	}

	/** The render thread: runs queued tasks and ticks every 50 ms until method_1592 stops it. */
	public void run() {
		long nextTick = System.nanoTime();
		while (running) {
			try {
				long wait = Math.max(0, nextTick - System.nanoTime());
				Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
				if (task != null) {
					runSafely(task);
					continue;
				}
				nextTick += 50_000_000L;
				runSafely(this::tick);
			} catch (InterruptedException exception) {
				return;
			}
		}
	}

	private String lastError;

	private void runSafely(Runnable task) {
		try {
			task.run();
		} catch (Throwable throwable) {
			if (!throwable.toString().equals(lastError)) {
				lastError = throwable.toString();
				System.out.println("[error] " + throwable);
				throwable.printStackTrace();
			}
		}
	}

	private void tick() {
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
		if (field_1755 != null) {
			field_1755.method_25393();
		}
		toastManager.tick();
		if (field_1755 != null) {
			field_1755.method_25394(new class_332(field_1772), mouseX, mouseY, 1.0F);
		}
	}

	public void method_1592() {
		running = false;
	}

	public void method_1507(class_437 screen) {
		if (screen == null && field_1687 == null) {
			screen = new class_442();
		}
		if (field_1755 != null && field_1755 != screen) {
			field_1755.method_25432();
		}
		field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, WIDTH, HEIGHT);
			ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, WIDTH, HEIGHT);
		}
	}

	public class_1060 method_1531() {
		return textureManager;
	}

	public boolean method_1542() {
		return server != null;
	}

	public class_320 method_1548() {
		return session;
	}

	public class_642 method_1558() {
		return currentServerEntry;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	public class_374 method_1566() {
		return toastManager;
	}

	public boolean method_1569() {
		return true;
	}

	public class_1132 method_1576() {
		return server;
	}

	private class_746 newPlayer() {
		class_746 player = new class_746(new GameProfile(session.method_44717(), session.method_1676()));
		player.method_5814(0.5, 64.0, 0.5);
		return player;
	}

	private void enterWorld(class_638 world, class_634 handler) {
		field_1687 = world;
		field_1724 = newPlayer();
		world.method_18456().add(field_1724);
		field_1761 = new class_636(class_1934.field_9215);
		networkHandler = handler;
		method_1507(null);
	}

	/** Opens a singleplayer world with its own integrated server. */
	public void startWorld(String name) {
		leaveWorld();
		server = new class_1132(name);
		enterWorld(new class_638(name), new class_634(null, new class_2535(null, null)));
		System.out.println("[game] Opened world " + name);
	}

	/**
	 * Joins a server: connects in the background, reads the greeting line (the world's name), then on
	 * the render thread sets the world, player, server entry and network handler. On failure it prints
	 * an error and returns to the title screen.
	 */
	public void connect(class_437 parent, class_642 serverInfo) {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		lastConnect = result;
		String address = serverInfo.field_3761 == null ? "" : serverInfo.field_3761.trim();
		Thread connector = new Thread(() -> {
			Socket socket = new Socket();
			try {
				int colon = address.lastIndexOf(':');
				String host = colon < 0 ? address : address.substring(0, colon);
				int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
				socket.connect(new InetSocketAddress(host, port), 5000);
				socket.setSoTimeout(15000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String worldName = reader.readLine();
				if (worldName == null) {
					throw new java.io.IOException("Connection closed before the server answered");
				}
				socket.setSoTimeout(0);
				execute(() -> {
					leaveWorld();
					currentServerEntry = serverInfo;
					enterWorld(new class_638(worldName), new class_634(serverInfo, new class_2535(socket, address)));
					System.out.println("[game] Joined " + worldName + " at " + address);
					result.complete(true);
				});
			} catch (Exception exception) {
				try {
					socket.close();
				} catch (java.io.IOException ignored) {
					// Nothing to close.
				}
				execute(() -> {
					System.out.println("[error] Failed to connect to " + address + ": " + exception.getMessage());
					leaveWorld();
					method_1507(new class_442());
					result.complete(false);
				});
			}
		}, "Server connector");
		connector.setDaemon(true);
		connector.start();
	}

	public CompletableFuture<Boolean> lastConnect() {
		return lastConnect;
	}

	/** Leaves the current world or server and returns to the title screen. */
	public void disconnect() {
		leaveWorld();
		method_1507(new class_442());
	}

	private void leaveWorld() {
		if (server != null) {
			server.method_3747(false);
		}
		if (networkHandler != null && networkHandler.method_48296() != null) {
			networkHandler.method_48296().close();
		}
		server = null;
		networkHandler = null;
		currentServerEntry = null;
		field_1687 = null;
		field_1724 = null;
		field_1761 = null;
	}
}
