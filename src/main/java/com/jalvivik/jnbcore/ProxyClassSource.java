package com.jalvivik.jnbcore;

/**
 * Marker of the bridge's classes that find or generate proxy classes.
 */
public interface ProxyClassSource {
}
