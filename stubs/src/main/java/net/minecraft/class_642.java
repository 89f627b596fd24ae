// Stand-in for Minecraft's ServerInfo: a server entry's name, address and type.
package net.minecraft;

public class class_642 {
	public String field_3752;
	public String field_3761;
	private class_8678 type;

	public class_642(String name, String address, class_8678 type) {
		this.field_3752 = name;
		this.field_3761 = address;
		this.type = type;
	}

	public void method_44292(class_642 other) {
		this.field_3761 = other.field_3761;
		this.field_3752 = other.field_3752;
	}

	public void method_2996(class_642 other) {
		method_44292(other);
		this.type = other.type;
	}

	public class_8678 type() {
		return type;
	}

	/**
	 * This stub has one constant, while Minecraft's server type enum has three.
	 */
	public enum class_8678 {
		field_45611
	}
}
