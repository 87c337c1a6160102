package com.jalvivik.jnbproxy;

/**
 * The classes every proxy set needs, added with their supporting classes the first time a
 * ClassTree adds a supporting class.
 */
public final class RemotingClasses {
	private RemotingClasses() {}

	public static String[] defaultClasses = {"java.lang.Object", "java.lang.Class"};
}
