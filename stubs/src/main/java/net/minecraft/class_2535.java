// Stand-in for Minecraft's ClientConnection: the TCP socket to a server (null for a local world).
package net.minecraft;

import java.io.IOException;
import java.net.Socket;

public class class_2535 {
	private final Socket socket;
	private final String address;

	public class_2535(Socket socket, String address) {
		this.socket = socket;
		this.address = address;
	}

	/**
	 * Ignores logIps and always gives the address, unlike Minecraft, which gives "IP hidden" when
	 * logIps is false.
	 */
	public String method_52909(boolean logIps) {
		return address == null ? "local" : address;
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
			// Already closed.
		}
	}
}
