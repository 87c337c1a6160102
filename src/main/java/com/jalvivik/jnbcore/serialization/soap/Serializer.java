package com.jalvivik.jnbcore.serialization.soap;

/**
 * Marker of the classes that write bridge values as SOAP-encoded DOM elements.
 */
public interface Serializer {
}
