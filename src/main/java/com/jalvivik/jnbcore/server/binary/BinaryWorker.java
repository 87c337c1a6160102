/*
 * Serves the connections BinaryServer hands over. The thread sleeps in run until setSocket or stop
 * notifies it. handleConnection then answers requests one after another, each through a new
 * BinaryRequestHandler, until the peer closes, a read times out or an error occurs. Afterwards the
 * worker rejoins the server's workers vector if that is below workerCount; otherwise its thread
 * ends.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

final class BinaryWorker
  implements Runnable, ObjectHandleSource, BridgeThrowable {


  BinaryServer server;
  static final byte[] CRLF = new byte[] { 13, 10 };
  private Socket socket;
  private boolean stopped = false;
  

  BinaryWorker(BinaryServer server) {
    this.server = server;
    this.socket = null;
  }


  synchronized void setSocket(Socket socket)
    throws ServerException {
    this.socket = socket;
    try {
      socket.setTcpNoDelay(server.tcpNoDelay);
    } catch (SocketException se) {
      throw new ServerException("SocketException: " + se.getMessage());
    }
    notify();
  }


  synchronized void stop() {
    stopped = true;
    notify();
  }


  /**
   * The monitor is held except inside wait, and the worker rejoins the pool with socket already
   * null. A setSocket issued right after rejoining therefore blocks until the wait begins, and its
   * notify is not lost.
   */
  public synchronized void run() {
    while (true) {
        if (socket == null) {
          try {
              wait();
          } catch (InterruptedException ex) {
            continue;
          }
        }
    
      // Checked after every wake-up, so stop takes effect before any further connection is
      // handled.
      if (stopped) {
        return;
      }
      try {
          this.handleConnection();
      } catch (Exception ex) {
        System.out.println(MessageBundle.getMessage("BINARYWORKER_RUN_1"));
        System.out.println(MessageBundle.getMessage("BINARYWORKER_RUN_2"));
        System.out.println();
        ex.printStackTrace();
      }
      
      this.socket = null;
      Vector vector = server.workers;
      synchronized (vector) {
        // Notifying wakes the server if it is waiting for a free worker.
        if (vector.size() < server.workerCount) {
          vector.addElement(this);
          vector.notify();
        } 
        else {
            break;
        }
      } 
    } 
  }

  /**
   * Compared by exact class, so SSLException subclasses take the general branch; null if the class
   * cannot be found.
   */
  static private Class sslExceptionClass;
  static {
      try {
          sslExceptionClass = Class.forName("javax.net.ssl.SSLException");
      }
      catch (ClassNotFoundException cnfe) {
          sslExceptionClass = null;
      }
  }
  
  void handleConnection() throws IOException {
      boolean sslExReported = false;
      BufferedInputStream dataIn = null;

      dataIn = new BufferedInputStream(
              this.socket.getInputStream(),4096);
      OutputStream dataOut = null;
      
      dataOut = new BufferedOutputStream(
              this.socket.getOutputStream(),4096);
      
      try {
          // An idle connection times out as an InterruptedIOException, which ends the loop without
          // a message.
          this.socket.setSoTimeout(this.server.timeoutMillis);
          this.socket.setTcpNoDelay(this.server.tcpNoDelay);
          // No normal exit: only an exception, such as a SocketException or the handler's
          // InterruptedIOException at end of stream, ends the loop.
          while(true) {
              BinaryRequestHandler brh = new BinaryRequestHandler(this.server);
              brh.serve(dataIn, dataOut);
              dataOut.flush();
          }
      }
      catch (SocketException brokenPipe) {
      }
      catch (InterruptedIOException iioe) {
          //ignore
      }
      catch (Exception ex) {
          if (sslExceptionClass != null && ex.getClass().equals(sslExceptionClass)) {
              Throwable e = ex.getCause();
              if (e != null && e instanceof SocketException)
                  return;
              
              System.err.println(MessageBundle.getMessage("BINARYWORKER_HANDLECLIENT_1"));          
              System.err.println(MessageBundle.getMessage("BINARYWORKER_HANDLECLIENT_2") + " " + e.getClass().getName() + ": "
                      + e.getMessage());
              // Keeps the finally block from printing the same SSL failure twice.
              sslExReported = true;
              return;
          }
              
          
          System.out.println(MessageBundle.getMessage("BINARYWORKER_HANDLECLIENT_3"));          
          ex.printStackTrace();
      } finally {
          try {
              // the socket is closed even when the peer has gone and the flush fails
              try {
                  dataOut.flush();
              }
              finally {
                  this.socket.close();
              }
          }
          catch (SocketException se) {
              // ignore
              return;
          }
          catch (Exception ex) {
          if (sslExceptionClass != null && ex.getClass().equals(sslExceptionClass)) {
              Throwable e = ex.getCause();
              if (e != null && e instanceof SocketException)
                  return;
              
              Throwable f = e.getCause();
              if (f!= null && f instanceof SocketException)
                  return;
              
              if (sslExReported) return;
              System.err.println(MessageBundle.getMessage("BINARYWORKER_HANDLECLIENT_1"));          
              System.err.println(MessageBundle.getMessage("BINARYWORKER_HANDLECLIENT_2") + " " + e.getClass().getName() + ": "
                      + e.getMessage());
              }
          }
      }
  } 
}
