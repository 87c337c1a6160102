package com.jalvivik.jnbcore;

/**
 * Marker of the readers that turn .NET values into the Java proxies of their types.
 */
public interface ProxyDeserializer {
}
