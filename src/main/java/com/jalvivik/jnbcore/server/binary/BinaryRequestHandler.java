/*
 * Reads one binary request from a connection and writes its reply. serve reads a preamble, a
 * content length and, for compressed messages, an uncompressed length. It then reads the payload
 * with readPayload, inflates it with inflatePayload when needed, and hands the bytes to the binary
 * formatter to get a call context. Two method IDs are answered directly with a void result, and
 * one of them also stops the server after the reply is sent. Every other ID goes through the
 * dispatcher. Errors are serialized into the reply, except interrupts and an end of stream before
 * any data, which end the connection.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.BridgeFault;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.ProtocolConstants;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.dotnet.DotNetInput;
import com.jalvivik.jnbcore.dotnet.DotNetDataInputStream;
import com.jalvivik.jnbcore.dotnet.DotNetDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class BinaryRequestHandler
  implements ProtocolConstants, ObjectHandleSource, DotNetInput, BridgeThrowable {
  int targetObjectId;
  int targetMethodId;
  private BinaryServer server;
  private MessageProtocol serializer;

  public BinaryRequestHandler(BinaryServer server) {
    this.server = server;
    serializer = new BinaryFormatter();
  }

  public void serve(InputStream dataIn, OutputStream dataOut)
    throws SerializationException,IOException {
      // Only tells, on end of stream, whether the peer closed between requests (still zero) or cut
      // a request short.
      int bytesRead = 0;
      
      DotNetDataInputStream datain = new DotNetDataInputStream(new DataInputStream(dataIn));
      
      DotNetDataOutputStream dbo = new DotNetDataOutputStream(new DataOutputStream(dataOut));      
      // The result or exception is serialized here first and written after the try block, so every
      // path that does not rethrow shares one send step.
      ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
      boolean cmpFlag = false;
      boolean stopServer = false;
            
      try 
      {
          boolean isCompressed = datain.readPreamble();
          bytesRead += 5; // the preamble
          // The reply uses the request's compression state; if reading fails before this line, the
          // flag stays false and the error reply goes out uncompressed.
          cmpFlag = datain.isCompressed();
          
          int ContentLength = datain.readInt();

          int UncompressedContentLength = 0;
          if (isCompressed)
              UncompressedContentLength = datain.readInt();
          // Negative lengths are rejected before any buffer is allocated; the IOException is
          // caught below and returned as a serialized exception.
          if (ContentLength < 0 || UncompressedContentLength < 0)
              throw new IOException("Invalid content length");
          byte[] CompressedRequest = readPayload(datain, ContentLength);

          byte[] request = null;
          if (isCompressed) {
              // The true argument selects raw deflate data with no zlib header or checksum.
              Inflater inFlater = new Inflater(true);
              inFlater.setInput(CompressedRequest);
              request = inflatePayload(inFlater, UncompressedContentLength);
              inFlater.end();
          }
          else request = CompressedRequest;
          
          ByteArrayInputStream requestStream = new ByteArrayInputStream(request);
          
          CallbackContext callCtx = this.serializer.readRequest(requestStream);
          
          targetMethodId = ((Integer)callCtx.getValue("targetMethodID")).intValue();
          
          targetObjectId = ((Integer)callCtx.getValue("targetObjectID")).intValue();

          boolean isThreadTrue = ((Boolean)callCtx.getValue("isThreadTrue")).booleanValue();
          byte[] CLRThreadID = (byte[])callCtx.getValue("threadID");

        // IDs 58 and 59 bypass the dispatcher and both return a void result; only 59 sets
        // stopServer.
        if (this.targetMethodId == 58) {
          
          this.serializer.writeResult(resultBuffer, 
              this.targetObjectId, this.targetMethodId, 
              new JNBVoidResult());         
         
        } else if (this.targetMethodId == 59) {
          
          this.serializer.writeResult(resultBuffer,
              this.targetObjectId, this.targetMethodId, 
              new JNBVoidResult());         
          
          stopServer = true;
         
        } else {
            Object returnObj = JNBDispatcher.getInstance().call(this.targetMethodId, callCtx, isThreadTrue, CLRThreadID);

            this.serializer.writeResult(resultBuffer, 
                    this.targetObjectId, this.targetMethodId, returnObj);
        }
      } catch (InterruptedIOException iioe) {
        // Interrupts, including read timeouts, pass through so the worker ends the connection
        // without a reply.
        throw iioe;
      }
      catch (EOFException eof) {
          // End of stream before any request data means the peer closed the connection.
          if (bytesRead == 0)
              throw new InterruptedIOException();
          else
          {
              // bytesRead is set only after the preamble is read, so reaching here means a request
              // was cut short and the peer gets a fault message.
              this.serializer.writeException(resultBuffer, new BridgeFault(MessageBundle.getMessage("BINARYREQUESTHANDLER_HANDLEREQUEST")));
          }
      }
      catch (Exception rte) {
        this.serializer.writeException(resultBuffer, rte);
      }

      dbo.writeMessage(resultBuffer, cmpFlag);
      dbo.endMessage();
      // stopped once the reply is out: the process may end as soon as start() returns
      if (stopServer)
          this.server.stop();
  }      
  
  /**
   * Reads exactly length bytes in blocks of at most 8192, shrinking the last block to what
   * remains: 10000 bytes are one 8192-byte read, then one of 1808. A length of zero returns an
   * empty array.
   */
  private static byte[] readPayload(DotNetDataInputStream in, int length)
      throws Exception {
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      byte[] chunk = new byte[Math.min(length, 8192)];
      int remaining = length;
      while (remaining > 0) {
          if (remaining < chunk.length)
              chunk = new byte[remaining];
          in.readBytes(chunk);
          payload.write(chunk, 0, chunk.length);
          remaining -= chunk.length;
      }
      return payload.toByteArray();
  }

  /**
   * Stops at length bytes or when inflate returns zero, so a stream shorter than declared yields a
   * shorter array rather than an error; each call is capped at the bytes still wanted.
   */
  private static byte[] inflatePayload(Inflater inFlater, int length)
      throws DataFormatException {
      ByteArrayOutputStream inflated = new ByteArrayOutputStream();
      byte[] chunk = new byte[Math.min(length, 8192)];
      while (inflated.size() < length) {
          int n = inFlater.inflate(chunk, 0, Math.min(chunk.length, length - inflated.size()));
          if (n == 0)
              break;
          inflated.write(chunk, 0, n);
      }
      return inflated.toByteArray();
  }
  
  /**
   * Prints the stream as hex, 24 bytes per line followed by their printable characters, until an
   * exception ends reading; the finally block pads and prints the partial last line.
   */
  private void dumpHex(DotNetDataInputStream datain)
      throws Exception {
      char[] buf = new char[24];
      int i = 0;
      try 
      {
          while (true) {
              for (i = 0; i < 24; i++) {
                  int b = datain.readUnsignedByte();
                  // Byte 171 gives nibbles 10 and 11, printed as "ab".
                  int high = b / 16; 
                  int low = b % 16; 
                  System.out.print(HEX_DIGITS[high]);          
                  System.out.print(HEX_DIGITS[low]);                    
                  System.out.print(' ');
                  char c = (char)b;
                  if (' ' <= c && c <= '~')
                      buf[i] = c;
                  else
                      buf[i] = '?';
              }
              System.out.print('\t');
              System.out.println(buf);
          }
      }
      finally {
          for (int j = i; j < 24; j++)
              System.out.print("   ");
          System.out.print('\t');
          for (int j = 0; j < i; j++)
              System.out.print(buf[j]);
          System.out.println();
      }      
  }
  
  //=====================================================================
  // Data
  //=====================================================================

  static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
  };  

}
