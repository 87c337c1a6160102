package com.jalvivik.jnbcore;

/**
 * Hands out the ids of the Java objects that handle .NET delegates. An id names the object's
 * dispatcher on the .NET side, so no id is handed out twice in a process.
 */
final class DotNetCallbackIDGenerator {
	private static long nextID = 1;

	private DotNetCallbackIDGenerator() {}

	static synchronized long getNewID() {
		return nextID++;
	}
}
