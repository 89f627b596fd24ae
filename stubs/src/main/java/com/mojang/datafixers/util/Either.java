// Stand-in for DataFixerUpper's Either: here only ever a left value (a waypoint's source UUID).
package com.mojang.datafixers.util;

import java.util.function.Consumer;

public final class Either<L, R> {
	private final L left;

	private Either(L left) {
		this.left = left;
	}

	public static <L, R> Either<L, R> left(L value) {
		return new Either<>(value);
	}

	public Either<L, R> ifLeft(Consumer<? super L> consumer) {
		if (left != null) {
			consumer.accept(left);
		}
		return this;
	}
}
