package com.jalvivik.jnbcore.common.transport;

/**
 * Marker of the transports that carry a request as a stream over a socket.
 */
public interface StreamTransport {
}
