// Stand-in for Minecraft's Waypoint; Config holds a waypoint's style and colour.
package net.minecraft;

import java.util.Optional;

public interface class_11208 {
	class class_11209 {
		public class_5321<class_11299> field_60166 = class_11299.field_60168;
		public Optional<Integer> field_59791 = Optional.empty();
	}
}
