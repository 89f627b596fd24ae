// Stand-in for Minecraft's MutableText: a literal or translation key, a style and appended siblings.
// Translation keys resolve through class_2477 (every assets/*/lang/en_us.json on the class path).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
	private final String literal;
	private final String key;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = class_2583.field_24360;

	class_5250(String literal, String key) {
		this.literal = literal;
		this.key = key;
	}

	public class_5250 method_10852(class_2561 sibling) {
		siblings.add(sibling);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		style = styleUpdater.apply(style);
		return this;
	}

	@Override
	public class_5250 method_27661() {
		class_5250 copy = new class_5250(literal, key);
		copy.siblings.addAll(siblings);
		copy.style = style;
		return copy;
	}

	@Override
	public String getString() {
		StringBuilder builder = new StringBuilder(literal != null ? literal : class_2477.translate(key));
		for (class_2561 sibling : siblings) {
			builder.append(sibling.getString());
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
