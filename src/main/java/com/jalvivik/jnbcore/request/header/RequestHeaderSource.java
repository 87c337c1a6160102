package com.jalvivik.jnbcore.request.header;

/**
 * Marker of the classes that hold the header of an incoming request.
 */
public interface RequestHeaderSource {
}
