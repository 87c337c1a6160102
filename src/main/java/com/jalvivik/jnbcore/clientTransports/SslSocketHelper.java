/*
 * Opens SSL sockets through the platform's default SSLSocketFactory and closes them, turning a
 * failed close into the unchecked TransportException that the client transports throw.
 */
package com.jalvivik.jnbcore.clientTransports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSL sockets to the .NET side; they are not pooled.
 */
final class SslSocketHelper {
    private SslSocketHelper() {
    }

    static Socket connectSsl( InetAddress address, int port ) throws IOException {
        return SSLSocketFactory.getDefault().createSocket( address, port );
    }

    static void closeSsl( Socket socket ) throws TransportException {
        try {
            socket.close();
        }
        catch ( IOException e ) {
            // The IOException is kept as the cause, so its message and stack trace still reach the
            // caller.
            throw new TransportException( e.getMessage(), e );
        }
    }
}
