/*
 * Serves one HTTP connection at a time for HttpServer, pooled like the binary worker. run waits
 * for setSocket or stop, handles the client, then rejoins workerPool if it is below workerCount or
 * lets the thread end. handleClient loops over requests on the connection. Each request's header
 * is parsed and verified, an Expect: 100-continue is answered, and exactly Content-Length body
 * bytes are read. The body is decoded as a call, dispatched, and answered with an XML reply
 * carrying its length.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.IdUtil;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.serialization.soap.BridgeSetupException;
import com.jalvivik.jnbcore.protocol.xml.XmlMessageProtocol;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.SerializationException;
import com.jalvivik.jnbcore.ProtocolConstants;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.CallbackContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

final class HttpWorker
  implements HttpStatus, ProtocolConstants, ObjectHandleSource, Runnable, BridgeThrowable {


  HttpServer server;
  static final byte[] CRLF = new byte[] { 13, 10 };
  private Socket socket;
  /**
   * One protocol instance per worker, reused for every request it serves.
   */
  private MessageProtocol serializer;
  private boolean stopped = false;
  

  HttpWorker(HttpServer server) throws SerializationException {
    this.server = server;
    this.serializer = new XmlMessageProtocol();
    this.socket = null;
  }


  synchronized void setSocket(Socket socket)
    throws ServerException {
    this.socket = socket;
    try {
      socket.setTcpNoDelay(this.server.noDelay);
    }
    catch (SocketException se) {
      throw new ServerException("SocketException: " +
                                se.getMessage());
    }

    notify();
  }


  synchronized void stop() {
    this.stopped = true;
    notify();
  }


  /**
   * As in the binary worker, the monitor is released only in wait, so a setSocket issued right
   * after rejoining the pool is not lost.
   */
  public synchronized void run() {
    while (true) { 
      if (this.socket == null) {
        try {
          wait();
        }
        catch (InterruptedException ex) {
          continue;
        }

      }

      if (this.stopped) {
        return;
      }
      try {
        handleClient();
      } catch (Exception ex) {
        System.out.println(MessageBundle.getMessage("HTTPWORKER_RUN_1"));
        System.out.println(MessageBundle.getMessage("HTTPWORKER_RUN_2"));
        System.out.println();
        ex.printStackTrace();
      }


      this.socket = null;
      Vector vector = this.server.workerPool;
      synchronized (vector) {
        if (vector.size() < this.server.workerCount) {
          vector.addElement(this);
          vector.notify();
          continue;
        } 
      } 

      return;
    } 
  }


  void handleClient()
    throws SerializationException, IOException {
    InputStream dataIn = new BufferedInputStream(this.socket.getInputStream());
    OutputStream dataOut = new BufferedOutputStream(this.socket.getOutputStream());
    ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();

    try {
      this.socket.setTcpNoDelay(this.server.noDelay);
      while (true) {
        // The buffer is shared by all requests on the connection, so it is cleared before each.
        resultBuffer.reset();
        HttpRequestHeader requestHeader = new HttpRequestHeader(dataIn);
        requestHeader.verifyHeader();
        String Expect = requestHeader.getHeader("Expect");
        // The interim response has no body, so writeResponse adds no content headers; the client
        // then sends the body, read below.
        if (Expect != null && Expect.equals("100-continue")) {
            writeResponse(dataOut, statusContinue, null);
            dataOut.flush();
        } 

        String cLength = requestHeader.getHeader("Content-Length");
        int ContentLength = 0;
        int Result;
        boolean stopServer = false;
        try {
            // A null header also fails in parseInt. A missing, malformed or negative length gets a
            // 500 reply and the return closes the connection, since the next request cannot be
            // located.
            ContentLength = Integer.parseInt(cLength);
            if (ContentLength < 0)
              throw new NumberFormatException(cLength);
            Result = statusOk;
        } catch (Exception e) {
          serializer.writeException(resultBuffer, new BridgeSetupException(
              MessageBundle.getMessage("HTTPWORKER_HANDLECLIENT")));
          writeResponse(dataOut, statusInternalError, resultBuffer);
          dataOut.flush();
          return;
        } 

        try {
          // A body shorter than Content-Length throws EOFException, which is not a SocketException
          // and so becomes a 500 reply below.
          byte[] request = readBody(dataIn, ContentLength);

          ByteArrayInputStream requestStream = new ByteArrayInputStream(request);
          CallbackContext callCtx = this.serializer.readRequest(requestStream);
          int targetMethodID = ((Integer)callCtx.getValue("targetMethodID")).intValue();

          // The target object comes from the request path and replaces any value the body decoded.
          Integer targetObjectID = (Integer)IdUtil.toObjectId(
              requestHeader.getPath());
          int objectID = targetObjectID.intValue();
          callCtx.putValue("targetObjectID", targetObjectID);

          boolean isThreadTrue = ((Boolean)callCtx.getValue("isThreadTrue")).booleanValue();
          byte[] CLRThreadID = (byte[])callCtx.getValue("threadID");

          // Both IDs reply with a void result and the OK status set above; only 59 stops the
          // server.
          if (targetMethodID == 58) {
            this.serializer.writeResult(resultBuffer, 
                objectID, targetMethodID, 
                new JNBVoidResult());
          } else if (targetMethodID == 59) {
            this.serializer.writeResult(resultBuffer, 
                objectID, targetMethodID, 
                new JNBVoidResult());
            stopServer = true;
          } else {
            Object returnObj = JNBDispatcher.getInstance().call(targetMethodID, callCtx, isThreadTrue, CLRThreadID);

            this.serializer.writeResult(resultBuffer, 
                objectID, targetMethodID, returnObj);
            Result = statusOk;
          }
        } catch (InvocationTargetException rteInt) {
          Result = statusInternalError;
          this.serializer.writeException(resultBuffer, rteInt);
        } catch (SocketException brokenPipe) {
          // A broken connection propagates so the outer catch ends the loop without a reply.
          throw brokenPipe;
        } catch (Exception rte) {
          Result = statusInternalError;
          this.serializer.writeException(resultBuffer, rte);
        } 

        writeResponse(dataOut, Result, resultBuffer);
        dataOut.flush();
        // stopped once the reply is out: the process may end as soon as start() returns
        if (stopServer)
          this.server.stop();
      }

    }
    catch (SocketException brokenPipe) {
    } 
    finally {
      try {
        // Close is in an inner finally, so a failed flush still closes the socket.
        try {
          dataOut.flush();
        }
        finally {
          this.socket.close();
        }
      } 
      catch (IOException ex)
      {
      }
    } 
  } 

  
  /**
   * Reads exactly length bytes, at most 8192 per read: 20000 bytes take at least three reads
   * (8192, 8192, 3616). Length 0 returns an empty array.
   */
  private static byte[] readBody(InputStream in, int length) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n == -1)
        throw new EOFException();
      body.write(chunk, 0, n);
      remaining -= n;
    }
    return body.toByteArray();
  }

  /**
   * A null buffer writes only the status line and the blank line; the caller flushes the
   * underlying stream.
   */
  void writeResponse(OutputStream outputStream, int Result, ByteArrayOutputStream resultBuffer)
    throws IOException {
    PrintStream dataOut = new PrintStream(outputStream);
    HttpResponseHeader responseHeader = new HttpResponseHeader(Result);
    if (resultBuffer != null) {
      responseHeader.setHeader("Content-Type", 
          "text/xml; charset=\"utf-8\"");
      responseHeader.setHeader("Content-Length", 
          String.valueOf(resultBuffer.size()));
    } 
    responseHeader.writeTo(dataOut);
    if (resultBuffer != null) {
      resultBuffer.writeTo(dataOut);
    }
  }
}
