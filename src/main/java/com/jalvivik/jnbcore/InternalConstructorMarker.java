package com.jalvivik.jnbcore;

/**
 * The first parameter of the internal constructors of every proxy, so that they differ from the
 * constructors of the .NET type.
 */
public final class InternalConstructorMarker {
	private static final InternalConstructorMarker instance = new InternalConstructorMarker();

	private InternalConstructorMarker() {}

	public static InternalConstructorMarker getInstance() {
		return instance;
	}
}
