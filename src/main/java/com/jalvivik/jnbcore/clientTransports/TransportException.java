package com.jalvivik.jnbcore.clientTransports;

/**
 * A transport could not open, send or receive.
 */
public class TransportException extends RuntimeException {
    public TransportException( String message ) {
        super( message );
    }

    public TransportException( String message, Throwable cause ) {
        super( message, cause );
    }
}
