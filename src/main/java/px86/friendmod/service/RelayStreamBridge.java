/*
 * Tunnels TCP traffic through a relay server for both ends of a connection. The guest end listens
 * on a loopback port, and for each local connection it opens its own relay connection and copies
 * bytes both ways. The host end makes one relay connection, waits in await for pairing, then
 * connects to the local LAN port and copies both ways. Each direction runs in copy on its own
 * thread, and when either side ends both sockets close, so the other direction stops too.
 */
package px86.friendmod.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import px86.friendmod.FriendMod;

// Relay protocol: a connection first sends one line, "HOST <token>" or "GUEST <token>".
// A host connection waits until the relay writes "PAIRED\n"; after that (and right after the
// guest line) the relay copies bytes both ways between the paired guest and host connections.
final class RelayStreamBridge {
	/**
	 * 10,000 ms, so a relay or LAN connect gives up after 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10_000;

	private RelayStreamBridge() {}

	static GuestBridge startGuestBridge(String relayHost, Integer relayPort, String guestToken) throws IOException {
		// Port 0 lets the system choose a free port, which localPort reads back; the listener is
		// bound to loopback only, with a backlog of 50.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		GuestBridge bridge = new GuestBridge(listener, relayHost, relayPort, guestToken);
		Thread thread = new Thread(bridge::acceptLoop, "friendmod-guest-bridge");
		thread.setDaemon(true);
		thread.start();
		return bridge;
	}

	/**
	 * Connects and sends the HOST line before returning, so a connect failure is thrown here. The
	 * caller then runs await, which blocks until the whole tunnel ends.
	 */
	static RunningBridge startHostBridge(String relayHost, Integer relayPort, String token, int lanPort) throws IOException {
		Socket relay = openRelay(relayHost, relayPort, "HOST " + token);
		return new RunningBridge(relay, lanPort);
	}

	/**
	 * On any failure the half-open socket is closed before the exception is rethrown, so a caller
	 * owns a socket only when one is returned.
	 */
	private static Socket openRelay(String relayHost, int relayPort, String line) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(relayHost, relayPort), CONNECT_TIMEOUT_MS);
			socket.setTcpNoDelay(true);
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return socket;
		} catch (IOException exception) {
			closeQuietly(socket);
			throw exception;
		}
	}

	// Reads one line byte by byte, so nothing after it is buffered away. Null at end of stream.
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int next = in.read();
			if (next < 0) {
				return null;
			}
			if (next == '\n') {
				return line.toString(StandardCharsets.UTF_8).trim();
			}
			line.write(next);
		}
	}

	/**
	 * Copies one direction until end of stream or an error, flushing after every read of up to
	 * 16384 bytes. Closing both sockets in finally makes the opposite copy's read fail, which ends
	 * that thread as well.
	 */
	private static void copy(Socket from, Socket to) {
		byte[] buffer = new byte[16384];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException ignored) {
		} finally {
			closeQuietly(from);
			closeQuietly(to);
		}
	}

	private static void closeQuietly(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	static final class GuestBridge {
		private final ServerSocket listener;
		private final String relayHost;
		private final int relayPort;
		private final String guestToken;
		/**
		 * A concurrent set, because tunnel threads add and remove sockets while close iterates
		 * over it.
		 */
		private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
		private volatile boolean closed;

		private GuestBridge(ServerSocket listener, String relayHost, int relayPort, String guestToken) {
			this.listener = listener;
			this.relayHost = relayHost;
			this.relayPort = relayPort;
			this.guestToken = guestToken;
		}

		int localPort() {
			return listener.getLocalPort();
		}

		void close() {
			closed = true;
			try {
				listener.close();
			} catch (IOException ignored) {
			}
			for (Socket socket : sockets) {
				closeQuietly(socket);
			}
			sockets.clear();
		}

		private void acceptLoop() {
			while (!closed) {
				Socket local;
				try {
					local = listener.accept();
				} catch (IOException exception) {
					// Any accept failure ends the loop, including the one caused when close shuts
					// the listener.
					return;
				}
				Thread thread = new Thread(() -> tunnel(local), "friendmod-guest-tunnel");
				thread.setDaemon(true);
				thread.start();
			}
		}

		private void tunnel(Socket local) {
			sockets.add(local);
			Socket relay = null;
			try {
				local.setTcpNoDelay(true);
				relay = openRelay(relayHost, relayPort, "GUEST " + guestToken);
				sockets.add(relay);
				// Covers a close that ran before relay was added to sockets and so did not close
				// it; the finally block closes it here instead.
				if (closed) {
					return;
				}
				Socket relaySocket = relay;
				Thread upstream = new Thread(() -> copy(local, relaySocket), "friendmod-guest-tunnel-up");
				upstream.setDaemon(true);
				upstream.start();
				// This thread carries relay-to-local traffic and returns when either direction
				// ends, since copy closes both sockets.
				copy(relay, local);
			} catch (IOException exception) {
				FriendMod.LOGGER.warn("Failed to connect to the FriendMod relay", exception);
			} finally {
				closeQuietly(local);
				closeQuietly(relay);
				sockets.remove(local);
				if (relay != null) {
					sockets.remove(relay);
				}
			}
		}
	}

	static final class RunningBridge {
		private final Socket relay;
		private final int lanPort;
		private volatile Socket lan;
		private volatile boolean closed;

		private RunningBridge(Socket relay, int lanPort) {
			this.relay = relay;
			this.lanPort = lanPort;
		}

		void await() {
			try {
				// readLine reads byte by byte, which leaves any bytes after PAIRED in the stream
				// for copy.
				String line = readLine(relay.getInputStream());
				// Any other reply, end of stream, or a close in the meantime ends the method
				// without connecting to the LAN port.
				if (!"PAIRED".equals(line) || closed) {
					return;
				}
				Socket lanSocket = new Socket();
				// lan is published before connecting and closed is checked afterwards, so either
				// close sees this socket or this check sees close.
				lan = lanSocket;
				if (closed) {
					return;
				}
				lanSocket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), lanPort), CONNECT_TIMEOUT_MS);
				lanSocket.setTcpNoDelay(true);
				Thread upstream = new Thread(() -> copy(lanSocket, relay), "friendmod-host-tunnel-up");
				upstream.setDaemon(true);
				upstream.start();
				copy(relay, lanSocket);
				// Waits for the other direction to finish before the finally block closes
				// everything.
				upstream.join();
			} catch (IOException exception) {
				if (!closed) {
					FriendMod.LOGGER.warn("Failed to carry the FriendMod host tunnel", exception);
				}
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			} finally {
				close();
			}
		}

		void close() {
			closed = true;
			closeQuietly(relay);
			closeQuietly(lan);
		}
	}
}
