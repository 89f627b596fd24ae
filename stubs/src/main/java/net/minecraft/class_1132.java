// Stand-in for Minecraft's IntegratedServer: a singleplayer world. Opening it to LAN (method_3763)
// starts a TCP listener on the given port that greets every connection with the world's name as one
// line and keeps the connection open until the server stops. method_3756 is the port, -1 if unpublished.
package net.minecraft;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1132 {
	private final String worldName;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();
	private ServerSocket lanListener;
	private int port = -1;

	public class_1132(String worldName) {
		this.worldName = worldName;
	}

	public String worldName() {
		return worldName;
	}

	public int method_3756() {
		return port;
	}

	public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
		if (lanListener != null) {
			return false;
		}
		try {
			lanListener = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"));
		} catch (IOException exception) {
			System.err.println("Couldn't open LAN port " + port + ": " + exception);
			return false;
		}
		this.port = port;
		ServerSocket listener = lanListener;
		Thread acceptor = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					connections.add(socket);
					OutputStream out = socket.getOutputStream();
					out.write((worldName + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException exception) {
					// Closed, or the guest went away.
				}
			}
		}, "LAN listener");
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("[lan] " + worldName + " open on port " + port);
		return true;
	}

	public void method_3747(boolean waitForShutdown) {
		try {
			if (lanListener != null) {
				lanListener.close();
			}
		} catch (IOException ignored) {
			// Already closed.
		}
		for (Socket socket : connections) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// Already closed.
			}
		}
		connections.clear();
		lanListener = null;
		port = -1;
	}
}
