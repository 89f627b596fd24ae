// Stand-in for Minecraft's ClientPlayNetworkHandler: the server entry, the connection and the
// waypoint handler of the current game.
package net.minecraft;

public class class_634 {
	private final class_642 serverInfo;
	private final class_2535 connection;
	private final class_11264 waypointHandler = new class_11264();

	public class_634(class_642 serverInfo, class_2535 connection) {
		this.serverInfo = serverInfo;
		this.connection = connection;
	}

	public class_11264 method_70936() {
		return waypointHandler;
	}

	public class_642 method_45734() {
		return serverInfo;
	}

	public class_2535 method_48296() {
		return connection;
	}
}
