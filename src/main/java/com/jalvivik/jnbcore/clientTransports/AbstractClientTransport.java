/*
 * Opens and closes the TCP or SSL connection that a concrete client transport sends its requests
 * over. Each open overload records host, port and path, reads dotNetSide.useSSL from the
 * configuration, resolves the host through a static address cache and then connects through
 * SslSocketHelper or SocketPool. Subclasses supply sendRequest, getResponse and dontCompress, and
 * they use the socket field after open returns. The opened flag forces open and close to
 * alternate: a second open, or a close with nothing open, throws TransportException.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ConfigurationException;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.PathResolver;
import com.jalvivik.jnbcore.convert.JnbConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 *
 *
 * An abstract implementation of Transport.
 *
 */
public abstract
class AbstractClientTransport implements Transport, JnbConstants,
        BridgeThrowable{
    /**
     * path is fixed to /JNBDotNetDispatcher by the two-argument open and taken from the caller by
     * the three-argument one; localHost is set only when tracksLocalEndpoint is true.
     */
    String
        host,
        path,
        localHost;

    /**
     * protocol is assigned only by the two-argument open; localPort is filled together with
     * localHost.
     */
    int
        port,
        localPort,
        protocol;

    /**
     * opened is true from a successful connect until close; tracksLocalEndpoint is set by the
     * constructor and nowhere else.
     */
    boolean
        opened = false,
        tracksLocalEndpoint = false;

    InetAddress
        address;

    Socket
        socket;

    /**
     * useSsl is recomputed on each open and also picks the helper in close, so the same helper
     * that connected the socket is the one that releases it.
     */
    boolean
        useSsl = false;

    /**
     * Both caches are static, so all transports share them, and entries are only ever added:
     * addressCache maps a host string to its InetAddress, and endpointCache maps a local
     * InetAddress to its host name and port.
     */
    private static Hashtable
        endpointCache = new Hashtable(),
        addressCache = new Hashtable();

    protected AbstractClientTransport() {
        super();

        // The test uses the runtime class, so it already holds inside the superclass constructor:
        // new HttpClientTransport() gets true, and any other subclass keeps false.
        if ( this instanceof HttpClientTransport ) {
            tracksLocalEndpoint = true;
        }
    }

    public void open( String host, int port ) throws TransportException {
        try {
            this.host = host;
            this.port = port;
            if ( opened ) {
                throw new TransportException(
                        MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_1" ) );
            }

            protocol = 1;
            path = "/JNBDotNetDispatcher";
            try {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                String useSSLStr = cm.getProperty( "dotNetSide.useSSL" );
                // Only a value equal to "true", ignoring case, enables SSL; a missing property or
                // "yes" gives a plain socket.
                useSsl = ( ( useSSLStr != null )
                        && useSSLStr.equalsIgnoreCase( "true" ) );
            }
            catch ( ConfigurationException ce ) {
                throw new TransportException(
                        MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_2" ) //
                        + " " + ce.getMessage() );
            }

            // for socket-based protocols save the
            // InetAddress created and re-use, rather then calling again

            address = ( InetAddress ) addressCache.get( host );
            // The first open to a host resolves its name, and later opens reuse the same
            // InetAddress instance, which SocketPool relies on because it matches addresses by
            // reference.
            if ( address == null ) {
                address = InetAddress.getByName( host );
                addressCache.put( host, address );
            }

            if ( useSsl ) {
                socket = SslSocketHelper.connectSsl( address, port );
            }
            else {
                socket = SocketPool.connect( address, port );
            }
            // open only once connected, so a failed open can be retried and close has a socket
            opened = true;

            // The reverse lookup in getHostName runs once per local address; later connections
            // from that address reuse the stored host name and port.
            if ( tracksLocalEndpoint ) {
                InetAddress localAddress = socket.getLocalAddress();
                LocalEndpoint le
                        = ( LocalEndpoint ) endpointCache.get( localAddress );
                if ( le != null ) {
                    localHost = le.host;
                    localPort = le.port;
                }
                else {
                    localHost = localAddress.getHostName();
                    localPort = socket.getLocalPort();
                    endpointCache.put( localAddress,
                            new LocalEndpoint( localHost, localPort ) );
                }
            }
        }
        catch ( UnknownHostException uhe ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_3" ), //
                    uhe );
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_4" ), //
                    e );
        }
    }

    /**
     * Unlike the two-argument form, this overload takes the path from the caller, leaves protocol
     * alone and never fills localHost or localPort.
     */
    public void open( String host, int port, String path )
            throws TransportException {
        try {
            this.host = host;
            this.port = port;
            this.path = path;
            if ( opened ) {
                throw new TransportException(
                        MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_1" ) );
            }

            // The path is checked before the configuration read and the connect, so an
            // unresolvable path fails without opening a socket.
            if ( PathResolver.resolve( path ) == null ) {
                throw new TransportException(
                        MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_5" ) ); //
            }
            try {
                ConfigurationManager cm = ConfigurationManager.getInstance();
                String useSSLStr = cm.getProperty( "dotNetSide.useSSL" );
                useSsl = ( ( useSSLStr != null )
                        && useSSLStr.equalsIgnoreCase( "true" ) );
            }
            catch ( ConfigurationException ce ) {
                throw new TransportException(
                        MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_2" ) //
                        + " " + ce.getMessage() );
            }

            // for socket-based protocols save the
            // InetAddress created and re-use, rather then calling again

            address = ( InetAddress ) addressCache.get( host );
            if ( address == null ) {
                address = InetAddress.getByName( host );
                addressCache.put( host, address );
            }

            if ( useSsl ) {
                socket = SslSocketHelper.connectSsl( address, port );
            }
            else {
                socket = SocketPool.connect( address, port );
            }
            opened = true;
        }
        catch ( UnknownHostException uhe ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_3" ), //
                    uhe );
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_OPEN_4" ), //
                    e );
        }
    }

    abstract public void sendRequest( ByteArrayOutputStream request,
            String actionStr ) throws TransportException;

    abstract public ByteArrayInputStream getResponse()
            throws TransportException;

    /**
     * Sockets are returned according to useSsl: SSL sockets go to SslSocketHelper.closeSsl, and
     * plain sockets go back to SocketPool for reuse instead of being closed.
     */
    public void close() throws TransportException {
        if ( !opened ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_CLOSE" ) );
        }

        if ( useSsl ) {
            SslSocketHelper.closeSsl( socket );
        }
        else {
            SocketPool.release( socket );
        }
        // Clearing the flag lets the same instance be opened again.
        opened = false;
    }

    public abstract void dontCompress();

    /**
     * LocalEndpoint is the immutable value stored in endpointCache.
     */
    private static class LocalEndpoint {
        public String
            host;

        public int
            port;

        public LocalEndpoint( String host, int port ) {
            super();
            this.host = host;
            this.port = port;
        }
    }
}
