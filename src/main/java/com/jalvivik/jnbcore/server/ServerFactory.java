/*
 * Builds the Server matching a type string, turning any ServerException thrown during construction
 * into a ServerFactoryException that carries only its message.
 */
package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.server.http.HttpServer;
import com.jalvivik.jnbcore.server.binary.BinaryServer;

public final class ServerFactory implements BridgeThrowable {
    private ServerFactory () {
    }

    public static Server createServer (String type, ConfigurationManager config, boolean verbose)
        throws ServerFactoryException {

        if (type == null) {
            throw new ServerFactoryException(MessageBundle.getMessage("SERVERFACTORY_CREATESERVER_1"));
        }
	    // Type names are matched exactly and case-sensitively: http gives an HttpServer, tcp a
	    // BinaryServer, and any other value is rejected with that value appended to the message.
	    if (type.equals("http")) {
            try {
                if (verbose)
                    System.out.println(MessageBundle.getMessage("SERVERFACTORY_CREATESERVER_2"));
                return new HttpServer(config);
            } catch (ServerException e) {
                throw new ServerFactoryException(e.getMessage());
            }
	    } else if (type.equals("tcp")) {
            try {
                // The verbose notice prints before construction, so it shows even if construction
                // then fails.
                if (verbose)
                    System.out.println(MessageBundle.getMessage("SERVERFACTORY_CREATESERVER_3"));
                return new BinaryServer(config);
            } catch (ServerException e) {
                throw new ServerFactoryException(e.getMessage());
            }
        } else
            throw new ServerFactoryException(MessageBundle.getMessage("SERVERFACTORY_CREATESERVER_4") + " " +type);	
    }
}
