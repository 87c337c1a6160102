package com.jalvivik.jnbcore;

/**
 * Marker of the bridge's classes whose failures are reported to the other side.
 */
public interface BridgeThrowable {
}
