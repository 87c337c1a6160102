package com.jalvivik.jnbcore;

/**
 * Marker of the classes that take requests from the .NET side.
 */
public interface RequestHandler {
}
