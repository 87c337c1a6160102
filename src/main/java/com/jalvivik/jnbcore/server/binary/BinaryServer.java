/*
 * Runs the binary listener. The constructor reads settings under javaSide-prefixed keys, most with
 * an unprefixed fallback. start builds a pool of idle workers, opens a plain or SSL server socket,
 * and loops on accept, handing each connection to the first idle worker. Workers put themselves
 * back into the shared workers vector. When none is free and extra workers are not allowed, the
 * server waits on that vector. stop sets a flag and closes the socket, which ends the accept loop,
 * stops the pooled workers and lets start return.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.ConfigKeys;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.server.Server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

public final class BinaryServer
  implements Server, ConfigKeys, ObjectHandleSource, BridgeThrowable {


  /**
   * Idle workers, also the lock and wait/notify monitor for handing them out; BinaryWorker adds
   * itself back here and compares its size with workerCount.
   */
  Vector workers;
  int timeoutMillis;
  int workerCount;
  int port;
  int backlog;
  boolean tcpNoDelay;
  private int additionalWorkerCount = 0;
  InetAddress bindAddress;
  boolean allocateAdditional = true;
  boolean useSsl = false;

  /**
   * volatile because stop runs on a worker thread while start reads the flag on the accepting
   * thread.
   */
  private volatile boolean stopped = false;
  

  private ServerSocket serverSocket = null;

  
  public BinaryServer(ConfigurationManager cfg)
    throws ServerException {
    this.workers = new Vector();
    this.timeoutMillis = 5000; // Default timeout is five seconds.
    this.workerCount = 5; // Default number of worker threads is five.
    this.port = 8085; // Default port is 8085.
    this.backlog = 50; // Allow fifty connections to wait for accepted.
    this.tcpNoDelay = true; // Default is to disable Nagle's algorithm.
    this.bindAddress = null;
    this.allocateAdditional = true;

    // Each numeric setting prefers the prefixed key, falls back to the plain key, and aborts
    // construction with a ServerException if the text is not an integer.
    String str = null;
    try {
      str = cfg.getProperty("javaSide.timeout");
      if (str == null) str = cfg.getProperty("timeout");
      if (str != null)
        this.timeoutMillis = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      throw new ServerException(MessageBundle.getMessage(
            "BINARYSERVER_CONSTRUCTOR_1"));
    } 
    
    try {
      str = cfg.getProperty("javaSide.workers");
      if (str == null) str = cfg.getProperty("workers");
      if (str != null)
        this.workerCount = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      throw new ServerException(MessageBundle.getMessage("BINARYSERVER_CONSTRUCTOR_2"));
    }
    try {
      str = cfg.getProperty("javaSide.port");
      if (str == null) str = cfg.getProperty("port");
      if (str != null)
        this.port = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      throw new ServerException(MessageBundle.getMessage("BINARYSERVER_CONSTRUCTOR_3"));
    } 
    
    try {
      str = cfg.getProperty("javaSide.backlog");
      // The fallback key for backlog is jbacklog.
      if (str == null) str = cfg.getProperty("jbacklog");
      if (str != null)
        this.backlog = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      throw new ServerException(MessageBundle.getMessage("BINARYSERVER_CONSTRUCTOR_4"));
    } 
    
    // Boolean settings accept true or false in any case; any other text keeps the default.
    str = cfg.getProperty("javaSide.allocateAdditional");
    if (str == null) str = cfg.getProperty("allocateAdditional");
    if (str != null) {
      if (str.equalsIgnoreCase("true")) {
        this.allocateAdditional = true;
      } else if (str.equalsIgnoreCase("false")) {
        this.allocateAdditional = false;
      } 
    }
    
    str = cfg.getProperty("javaSide.nodelay");
    if (str == null) str = cfg.getProperty("nodelay");
    if (str != null) {
      if (str.equalsIgnoreCase("true")) {
        this.tcpNoDelay = true;
      } else if (str.equalsIgnoreCase("false")) {
        this.tcpNoDelay = false;
      } 
    }

    // hostIP and useSSL have no unprefixed fallback; a host that cannot be resolved aborts
    // construction.
    str = cfg.getProperty("javaSide.hostIP");
    if (str != null) {
      try {
        this.bindAddress = InetAddress.getByName(str);
      } catch (UnknownHostException e) {
        throw new ServerException(MessageBundle.getMessage("BINARYSERVER_CONSTRUCTOR_5"));
      } 
    }

    str = cfg.getProperty("javaSide.useSSL");
    if (str != null) {
      if (str.equalsIgnoreCase("true")) {
        this.useSsl = true;
      } else if (str.equalsIgnoreCase("false")) {
        this.useSsl = false;
      } 
    }
  }

    public void start()
    throws ServerException {
    // Pool threads are daemons, so they do not keep the JVM alive after start returns.
    for (int i = 0; i < this.workerCount; i++) {
      BinaryWorker worker = new BinaryWorker(this);
      Thread t = new Thread(worker, "worker #" + i);
      t.setDaemon(true);
      t.start();
      this.workers.addElement(worker);
    } 
    this.serverSocket = null;
    try {
      if (this.bindAddress != null) {
          if (this.useSsl)
              this.serverSocket = 
              ((SSLServerSocketFactory)SSLServerSocketFactory.getDefault()).
                    createServerSocket(this.port, this.backlog, this.bindAddress);
          else
              this.serverSocket = new ServerSocket(this.port, this.backlog, this.bindAddress);
      } else {
          if (this.useSsl)
              this.serverSocket = 
              ((SSLServerSocketFactory)SSLServerSocketFactory.getDefault()).
              createServerSocket(this.port, this.backlog);
          else
              this.serverSocket = new ServerSocket(this.port, this.backlog);
      } 
      // Accept wakes at least every five seconds with an InterruptedIOException, at which point
      // stopped is checked; if false, the loop accepts again.
      this.serverSocket.setSoTimeout(5000); // Set timeout to five seconds.
      while(true) {
        Socket socket = null;
        try {
          socket = this.serverSocket.accept();
        }
        catch (InterruptedIOException iioe) {
            if (stopped) { // deallocate workers gracefully
                while (!workers.isEmpty()) {
                    BinaryWorker worker = (BinaryWorker)this.workers.elementAt(0);
                    workers.removeElementAt(0);
                    worker.stop();
                }
                return;
            } else
                continue;
        } catch (SocketException se) {
            // A closed server socket, as after stop, makes accept throw SocketException; the
            // pooled workers are stopped the same way and start returns.
            while (! this.workers.isEmpty()) {
               BinaryWorker worker = (BinaryWorker)this.workers.elementAt(0);
               workers.removeElementAt(0);
               worker.stop();
            }
            return;
        }
          
        BinaryWorker worker = null;
        synchronized (this.workers) {
          // With no idle worker, either a new worker thread outside the pool takes the connection,
          // or with allocateAdditional false this thread waits on the vector until a worker adds
          // itself back and notifies.
          if (this.workers.isEmpty()) {
              if (this.allocateAdditional) {
                  worker = new BinaryWorker(this);
                  // The socket is set before the thread starts, so the new worker serves it at
                  // once without waiting.
                  worker.setSocket(socket);
                  (new Thread(worker, 
                    "additional worker #" + this.additionalWorkerCount++)).start();
              } else {
                  while (this.workers.isEmpty())
                      this.workers.wait();
                  worker = (BinaryWorker)this.workers.elementAt(0);
                  this.workers.removeElementAt(0);
                  worker.setSocket(socket);
              }
          } else {
                worker = (BinaryWorker)this.workers.elementAt(0);
                this.workers.removeElementAt(0);
                worker.setSocket(socket);
          } 
        }
      } 
    } catch (BindException e) {
        throw new ServerException( 
                                  MessageBundle.getMessage("BINARYSERVER_START_1") + "\n" +
                                  MessageBundle.getMessage("BINARYSERVER_START_2"));
    } catch (IOException e) {
        throw new ServerException(MessageBundle.getMessage("BINARYSERVER_START_3") + " " +
                                  e.getMessage());
    }
    catch (InterruptedException ex) {
        /* ignore */
    } finally {
        // Closes the server socket on every exit, including after stop has already closed it.
        try {
            if (serverSocket != null) serverSocket.close();
        }
        catch (IOException ex) {
          // Do nothing
        }
    }
      
  }

  public void stop() {
      // Setting the flag before closing lets a timeout that races with the close still end the
      // loop.
      this.stopped = true;
      try {
          if (serverSocket != null)
              serverSocket.close();
      } 
      catch (IOException ex) { }
  }
}
