/*
 * Carries requests to the .NET side through native calls in this process instead of over a socket.
 * The static initializer runs once, when the class is initialised. It takes the native library
 * path and settings from SharedMemRequestHandler when dotNetIsMaster is set, and otherwise from
 * the configuration. It then loads the library, calls one dotNetInit variant and registers the
 * assembly names. sendRequest hands the request bytes to dotNetCall and keeps the reply, which
 * getResponse then returns.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ConfigKeys;
import com.jalvivik.jnbcore.ConfigurationException;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.NotImplementedException;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 *
 *
 * An implementation of Transport for making JalviVik callbacks across shared
 * memory.
 *
 */
public class SharedMemClientTransport extends AbstractClientTransport
        implements ConfigKeys, BridgeThrowable{
    /**
     * This holds the reply to the most recent sendRequest and stays null before the first one.
     * Each call replaces it, so calls on one instance must be paired as sendRequest followed by
     * getResponse.
     */
    private ByteArrayInputStream response = null;
    private native static int dotNetInit( String javaEntry, int apartmentModel );

    private native static int dotNetInit( int apartmentModel );

    private native static int dotNetInit();

    private native static int dotNetInitAppBase( String javaEntry,
            String appBase, int apartmentModel );

    private native static int dotNetInitAppBase( String javaEntry,
            int apartmentModel );

    private native static int dotNetInitAppBase( String javaEntry,
            String appBase );

    private native static int dotNetInit( String javaEntry );

    private native static int dotNetInitAppBase( String javaEntry );

    /**
     * This call is static and synchronous: it returns the reply bytes for one request.
     */
    private native static byte[] dotNetCall( byte[] callData );

    private native static void setAssemblies( String[] assemblies );

    private ConfigurationManager //
            sessionConfig;

    /**
     * Empty constructor.
     *
     */
    public SharedMemClientTransport()
            throws ConfigurationException {
        super();
    }

    /**
     * @return false, indicating that shared memory is not socket-based
     */
    public boolean isSocketBased() {
        return false;
    }

    /**
     * Send a request.
     *
     * Synchronous implementation.
     *
     * @throws TransportException if the operation cannot be completed
     */
    public void sendRequest( ByteArrayOutputStream request, String action )
            throws TransportException {
        // send
        byte[] requestBytes = request.toByteArray();
        // No opened check is made here, unlike in the HTTP transport; the native call only needs
        // the static initializer to have succeeded.
        byte[] responseBytes = dotNetCall( requestBytes );
        response = new ByteArrayInputStream( responseBytes );
    }

    /**
     * Return the response.
     *
     * @return the response to a request, as an array of bytes.
     *
     * @throws TransportException if the operation cannot be completed
     */
    public ByteArrayInputStream getResponse() throws TransportException {
        // Repeated calls return the same stream object, so bytes already read from it are not
        // returned again.
        return response;
    }

    /**
     * @throws NotImplementedException since this feature is not supported in
     *                                 this transport.
     */
    public void dontCompress() {
        throw new NotImplementedException();
    }

    static {
        String javaEntry = null;
        String appBase = null;
        String appConfig = null;
        String sta = null;
        String[] assemblies = null;
        int apartmentModel = 1; // 1 is MTA
        // make sure to check to see if a dotNetSide.javaEntry parameter has been
        // set
        if ( SharedMemRequestHandler.dotNetIsMaster ) {
            // In this branch appConfig, appBase and assemblies stay null and apartmentModel stays
            // 1. Tracing it through gives dotNetInit() and an empty assembly list.
            javaEntry = SharedMemRequestHandler.javaEntry;
        }
        else {
            try {
                ConfigurationManager config = ConfigurationManager.getInstance();
                javaEntry = config.getProperty( "dotNetSide.javaEntry" );
                appConfig = config.getProperty( "dotNetSide.appConfig" );
                appBase = config.getProperty( "dotNetSide.appBase" );
                assemblies = config.getAssemblyNames();
                sta = config.getProperty( "dotNetSide.apartmentThreadingModel" );
                // A value of "STA", ignoring case, selects model 0; any other value, or no value,
                // keeps 1.
                if ( ( sta != null ) && sta.equalsIgnoreCase( "STA" ) ) {
                    apartmentModel = 0;
                }
            }
            catch ( ConfigurationException e ) {
                // A static initializer cannot throw checked exceptions, so this one is unchecked.
                // It aborts class initialisation, and later uses of the class then fail with
                // NoClassDefFoundError.
                throw new DotNetSideException(
                        MessageBundle.getMessage( "SHAREDMEMCLIENTTRANSPORT_STATIC_1" ) );
            }
        }
        if ( javaEntry == null ) {
            throw new DotNetSideException(
                    MessageBundle.getMessage( "SHAREDMEMCLIENTTRANSPORT_STATIC_1" ) );
        }
        // The library must be loaded before any native method in this class is called, and
        // System.load requires an absolute file path.
        System.load( javaEntry );
        int result;
        // When appConfig is set, apartmentModel is not passed. For example, appConfig set with
        // appBase null calls dotNetInit(appConfig), while appConfig null with appBase set and STA
        // calls dotNetInitAppBase(appBase, 0).
        if ( appConfig != null ) {
            if ( appBase != null ) {
                result = dotNetInitAppBase( appConfig, appBase );
            }
            else {
                result = dotNetInit( appConfig );
            }
            // Only -1 counts as failure; any other return value is accepted.
            if ( result == -1 ) {
                throw new DotNetSideException(
                        MessageBundle.getMessage( "SHAREDMEMCLIENTTRANSPORT_STATIC_2" ) );
            }
        }
        else {
            if ( appBase != null ) {
                if ( apartmentModel != 0 ) {
                    result = dotNetInitAppBase( appBase );
                }
                else {
                    result = dotNetInitAppBase( appBase, apartmentModel );
                }
            }
            else {
                if ( apartmentModel != 0 ) {
                    result = dotNetInit();
                }
                else {
                    result = dotNetInit( apartmentModel );
                }
            }
            if ( result == -1 ) {
                throw new DotNetSideException(
                        MessageBundle.getMessage( "SHAREDMEMCLIENTTRANSPORT_STATIC_2" ) );
            }
        }
        // setAssemblies always receives a non-null array, which is empty when no names were
        // configured.
        if ( assemblies == null ) {
            assemblies = new String[ 0 ];
        }
        setAssemblies( assemblies );
    }
}
