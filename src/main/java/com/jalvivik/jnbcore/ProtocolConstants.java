package com.jalvivik.jnbcore;

/**
 * Marker of the classes that speak the bridge's wire protocols.
 */
public interface ProtocolConstants {
}
