package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.NotImplementedException;
import com.jalvivik.jnbcore.common.transport.StreamTransport;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;
import com.jalvivik.jnbcore.server.http.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * An implementation of Transport for making JalviVik callbacks across HTTP.
 *
 */
public class HttpClientTransport extends AbstractClientTransport implements
        StreamTransport, HttpStatus, BridgeThrowable{
    InputStream
        inputStream = null;

    OutputStream
        outputStream = null;

    /**
     * @return if the transport is socket-based
     */
    public boolean isSocketBased() {
        return true;
    }

    public void open( String host, int port ) throws TransportException {
        super.open( host, port );
        try {
            // The streams come from the socket this open obtained, which may be a reused pooled
            // socket.
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_OPEN" ), //
                    e );
        }
    }

    public void open( String host, int port, String path )
            throws TransportException {
        super.open( host, port, path );
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_OPEN" ), //
                    e );
        }
    }

    /**
     * Writes an HTTP request header followed by the request data.
     *
     * @param request A ByteArrayOutputStream of the request data.
     * @param action  A String indicating the action that is being taken.
     *
     * @throws TransportException
     */
    public void sendRequest( ByteArrayOutputStream request, String action )
            throws TransportException {
        if ( !opened ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_SENDREQUEST_1" ) );
        }

        try {
            byte[] raw = request.toByteArray();

            // create an HttpRequestHeader and write itself to output stream
            HttpRequestHeader reqHeader = new HttpRequestHeader( raw.length, //
                    action, "/JNBDotNetDispatcher", localHost, localPort );

            // The header carries the body length, a fixed dispatcher path and the local endpoint
            // recorded by open. The body follows directly after it.
            reqHeader.writeTo( outputStream );
            // now write the raw data
            outputStream.write( raw );
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_SENDREQUEST_2" ), //
                    e );
        }

    }

    /**
     * This function reads the response body into a new
     * {@link ByteArrayInputStream} and returns it.
     *
     * @return a ByteArrayInputStream containing the response body.
     *
     * @throws TransportException
     */
    public ByteArrayInputStream getResponse() throws TransportException {
        if ( !opened ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_GETRESPONSE_1" ) );
        }

        try {
            HttpResponseHeader resHeader = null;
            // skip interim "100 Continue" responses
            while ( true ) {
                // Each pass parses one full header. A 100 response has no body, so the next header
                // follows at once.
                resHeader = new HttpResponseHeader( inputStream );
                int responseCode = resHeader.getStatusCode();
                if ( responseCode != statusContinue ) {
                    break;
                }
            }

            String cLength = resHeader.getHeader( "Content-Length" );

            int length = 0;
            try {
                // A missing Content-Length reaches parseInt as null and fails with
                // NumberFormatException, which is reported as a TransportException.
                length = Integer.parseInt( cLength );
            }
            catch ( NumberFormatException nfe ) {
                throw new TransportException(
                        MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_GETRESPONSE_2" ) //
                        + " " + nfe.getMessage(), //
                        nfe );
            }

            // Negative lengths are rejected before any buffer is sized.
            if ( length < 0 ) {
                throw new TransportException(
                        MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_GETRESPONSE_2" ) //
                        + " " + cLength );
            }

            // store raw data as it arrives
            ByteArrayOutputStream raw = new ByteArrayOutputStream(
                    Math.min( length, 8192 ) );
            // Buffers are capped at 8192 bytes, so a 100-byte body gets a 100-byte chunk. A zero
            // length gives an empty chunk, the loop never runs, and the result is an empty stream.
            byte[] chunk = new byte[ Math.min( length, 8192 ) ];

            // read raw data
            int bytesRead = 0;
            // read may return fewer bytes than asked, hence the loop. Reading exactly the declared
            // length, never more, leaves the stream at the start of the next response on a reused
            // socket.
            while ( bytesRead < length ) {
                int newBytes = inputStream.read( chunk, 0,
                        Math.min( chunk.length, length - bytesRead ) );
                // Reaching end of stream before the declared length is an error, reported as a
                // TransportException.
                if ( newBytes < 0 ) {
                    throw new EOFException();
                }
                raw.write( chunk, 0, newBytes );
                bytesRead += newBytes;
            }

            return new ByteArrayInputStream( raw.toByteArray() );
        }
        catch ( IOException e ) {
            throw new TransportException(
                    MessageBundle.getMessage( "HTTPCLIENTTRANSPORT_GETRESPONSE_3" ) //
                    + " " + e.getMessage(), //
                    e );
        }
    }

    /**
     * @throws NotImplementedException since this feature is not supported in
     *                                 this transport.
     *
     */
    public void dontCompress() {
        throw new com.jalvivik.jnbcore.NotImplementedException();
    }
}
