package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 *
 *
 * The interface for client transports.
 *
 */
public interface Transport {
    /**
     * @return true, if transport is socket based
     */
    public boolean isSocketBased();

    /**
     * Opens the transport. In derived classes, this should open the actual
     * underlying transport.
     *
     * @param host the host to connect to
     * @param port the port to bind to
     *
     * @throws TransportException if the transport is already open (since we are
     *                            opening it again.)
     */
    public void open( String host, int port ) throws TransportException;

    /**
     * Works like open(host, port) but also names the dispatcher path. AbstractClientTransport
     * rejects a path that PathResolver cannot resolve.
     */
    public void open( String host, int port, String dispatcherPath )
            throws TransportException;

    /**
     * Closes the transport.
     *
     * @throws TransportException if the operation cannot be completed
     */
    public void close() throws TransportException;

    /**
     * Send a request.
     *
     * Synchronous implementation.
     *
     * @throws TransportException if the operation cannot be completed
     */
    public void sendRequest( ByteArrayOutputStream request, String actionStr )
            throws TransportException;

    /**
     * Return the response.
     *
     * @return the response to a request, as an array of bytes.
     *
     * @throws TransportException if the operation cannot be completed
     */
    public ByteArrayInputStream getResponse() throws TransportException;

    /**
     * Set no compression
     */
    public void dontCompress();
}
