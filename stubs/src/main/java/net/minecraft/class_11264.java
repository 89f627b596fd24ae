// Stand-in for Minecraft's ClientWaypointHandler: the waypoints the client tracks, by source UUID.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class class_11264 {
	private final Map<UUID, class_11200> waypoints = new LinkedHashMap<>();

	private static UUID source(class_11200 waypoint) {
		UUID[] id = new UUID[1];
		waypoint.method_70763().ifLeft(uuid -> id[0] = uuid);
		return id[0];
	}

	public boolean method_70952() {
		return !waypoints.isEmpty();
	}

	public void method_70954(class_1657 receiver, Consumer<class_11200> action) {
		List.copyOf(waypoints.values()).forEach(action);
	}

	public void method_70955(class_11200 waypoint) {
		waypoints.put(source(waypoint), waypoint);
	}

	public void method_70956(class_11200 waypoint) {
		waypoints.put(source(waypoint), waypoint);
	}

	public void method_70957(class_11200 waypoint) {
		waypoints.remove(source(waypoint));
	}

	public Map<UUID, class_11200> waypoints() {
		return waypoints;
	}
}
