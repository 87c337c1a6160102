/*
 * Writes each request to the open socket as one framed message through DotNetDataOutputStream, and
 * reads one framed reply back into memory through DotNetDataInputStream. Both calls need the
 * transport to be opened first, through the opened flag and the socket inherited from
 * AbstractClientTransport; otherwise they throw TransportException. The compress flag is set from
 * CompressionManager when the instance is created and can afterwards only be turned off.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.dotnet.DotNetDataInputStream;
import com.jalvivik.jnbcore.dotnet.DotNetDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends a request in the JNB4 frame that BinaryRequestHandler reads, deflated unless
 * dontCompress or javaSide.noCompress says not to, and reads the framed reply.
 */
public class TcpClientTransport extends AbstractClientTransport implements BridgeThrowable {
    /**
     * This is read once per instance, and writeMessage checks CompressionManager again, so a
     * message is deflated only when both allow it.
     */
    private boolean compress = !CompressionManager.getInstance().NoCompression();

    public boolean isSocketBased() {
        return true;
    }

    public void sendRequest( ByteArrayOutputStream request, String actionStr )
            throws TransportException {
        if ( !opened ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_CLOSE" ) );
        }
        try {
            DotNetDataOutputStream out = new DotNetDataOutputStream(
                    new DataOutputStream( socket.getOutputStream() ) );
            // endMessage flushes, so the whole frame reaches the socket before the reply is read.
            out.writeMessage( request, compress );
            out.endMessage();
        }
        catch ( IOException e ) {
            throw new TransportException( e.getMessage(), e );
        }
    }

    public ByteArrayInputStream getResponse() throws TransportException {
        if ( !opened ) {
            throw new TransportException(
                    MessageBundle.getMessage( "ABSTRACTCLIENTTRANSPORT_CLOSE" ) );
        }
        try {
            DotNetDataInputStream in = new DotNetDataInputStream(
                    new DataInputStream( socket.getInputStream() ) );
            return new ByteArrayInputStream( in.readMessage() );
        }
        catch ( IOException e ) {
            throw new TransportException( e.getMessage(), e );
        }
    }

    public void dontCompress() {
        compress = false;
    }
}
