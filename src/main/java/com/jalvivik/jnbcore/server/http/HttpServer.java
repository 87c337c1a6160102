/*
 * Runs a blocking accept loop that hands each accepted connection to an HttpWorker. The
 * constructor reads settings from the configuration; start() creates the initial worker threads,
 * opens a plain or SSL server socket and loops until it ends, and stop() ends that loop from
 * another thread. Idle workers sit in workerPool and the loop removes one per connection; when the
 * pool is empty it either starts an extra worker or waits until the pool is non-empty. On leaving
 * the loop, each worker still pooled is stopped and the server socket is closed.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.ConfigurationManager;
import com.jalvivik.jnbcore.ConfigKeys;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.request.RequestException;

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

/**
 * This class is the main class for the HTTP-based server.  It accepts connections on a server socket and passes
 * them off for handling to instances of {@link com.jalvivik.jnbcore.server.http.HttpWorker}.
 * 
 */

public final class HttpServer implements Server, ConfigKeys, ObjectHandleSource, BridgeThrowable {

    /**
     * Pool of idle workers; the accept loop takes from index 0 while holding the vector's own
     * lock.
     */
    Vector workerPool = new Vector();
    /**
     * Set from javaSide.timeout or timeout; the accept timeout in start() is fixed at 5000 ms
     * rather than taken from this field.
     */
    int timeout = 5000;  // millis - 5 sec
    /**
     * Number of worker threads start() creates up front; zero leaves every connection to the
     * additional-worker path or the wait.
     */
    int workerCount = 5; // 5 initial workers
    int port = 8085;     // default port #
    /**
     * Passed to the server socket as its queue length for pending connections.
     */
    int backlog = 50;
    boolean noDelay = true;
    /**
     * Used only to number the thread names of workers created beyond the initial pool.
     */
    private int additionalWorkerCount = 0;
    /**
     * null makes the socket listen on all local addresses.
     */
    InetAddress bindAddress = null;
    /**
     * When false, a connection arriving with no idle worker blocks the accept loop until the pool
     * is non-empty, so no further connections are accepted meanwhile.
     */
    boolean allocateAdditional = true;
    /**
     * When true the socket comes from the default SSLServerSocketFactory, so its keys come from
     * the JVM's standard SSL settings.
     */
    boolean useSSL = false;
    // set by stop() so that the accept loop in start() ends
    private volatile boolean stopped = false;

    // Maintain a handle to the server socket so we can
    // shut it down with stop()
    private ServerSocket serverSocket = null;

    /**
     * Constructor: Takes given configuration settings into account in setting initial attributes.
     * @param config    The ConfigurationManager that holds all configuration settings for the NVM.
     */
    
    public HttpServer(ConfigurationManager config) throws ServerException {
        // Each setting checks the javaSide-prefixed key first and then a shorter fallback key; a
        // value that fails to parse as an int throws ServerException, while an unset key keeps the
        // field default.
        String configValue = config.getProperty("javaSide.timeout");
        if (configValue == null) configValue = config.getProperty("timeout");

        if (configValue != null)
            try {
                timeout = Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                throw new ServerException(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_1"));
            }
        configValue = config.getProperty("javaSide.workers");
        if (configValue == null) configValue = config.getProperty("workers");
        if (configValue != null)
            try {
                workerCount = Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                throw new ServerException(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_2"));
            }
        configValue = config.getProperty("javaSide.port");
        if (configValue == null) configValue = config.getProperty("port");
        if (configValue != null)
            try {
                port = Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                throw new ServerException(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_5"));
            }
        configValue = config.getProperty("javaSide.backlog");
        // The fallback key for the backlog is jbacklog, not backlog.
        if (configValue == null) configValue = config.getProperty("jbacklog");
        if (configValue != null)
            try {
                backlog = Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                throw new ServerException(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_3"));
            }
        configValue = config.getProperty("javaSide.allocateAdditional");
        if (configValue == null) configValue = config.getProperty("allocateAdditional");

        // Only true or false, in any case, change the flag; any other text keeps the default.
        if (configValue != null) {
            if (configValue.equalsIgnoreCase("true")) {
                allocateAdditional = true;
            } else if (configValue.equalsIgnoreCase("false")) {
                allocateAdditional = false;
            }
        }

        configValue = config.getProperty("javaSide.nodelay");
        if (configValue == null) configValue = config.getProperty("nodelay");

        if (configValue != null) {
            if (configValue.equalsIgnoreCase("true")) {
                noDelay = true;
            } else if (configValue.equalsIgnoreCase("false")) {
                noDelay = false;
            }
        }
        // hostIP and useSSL have no unprefixed fallback key; a name that cannot be resolved fails
        // construction instead of falling back to all addresses.
        configValue = config.getProperty("javaSide.hostIP");
        if (configValue != null)
            try {
                bindAddress = InetAddress.getByName(configValue);
            } catch (UnknownHostException e) {
                throw new ServerException(MessageBundle.getMessage("HTTPSERVER_CONSTRUCTOR_4"));
            }
        configValue = config.getProperty("javaSide.useSSL");
        if (configValue != null) {
            if (configValue.equalsIgnoreCase("true")) {
                useSSL = true;
            } else if (configValue.equalsIgnoreCase("false")) {
                useSSL = false;
            }
        }
    }

    /**
     * Starts the server listening on its port.  Gets worker threads in place and hooks them up to the server socket
     * when a connection comes in.
     */
    
    public void start() throws ServerException {

	serverSocket = null;

        try {
            // The initial worker pool is filled.

            for (int i = 0; i < workerCount; i++) {
                // Initial workers start without a socket and are pooled only after their thread
                // has started.
                HttpWorker worker = new HttpWorker(this);
                Thread workerThread = new Thread(worker, "worker #" + i);
		// Daemon threads do not keep the JVM alive once the other threads end.
		workerThread.setDaemon(true);
                workerThread.start();
                workerPool.addElement(worker);
            }

            if (bindAddress != null) {
                if (useSSL)
                    serverSocket = SSLServerSocketFactory.getDefault()
                      .createServerSocket(port,
                                          backlog,
                                          bindAddress);
                else
                    serverSocket = new ServerSocket(port,
                                                backlog,
                                                bindAddress);
            } else {
                if (useSSL)
                    serverSocket = SSLServerSocketFactory.getDefault()
                      .createServerSocket(port, backlog);
                else serverSocket = new ServerSocket(port, backlog);
            }
			
            // accept() gives up every 5000 ms with SocketTimeoutException, an
            // InterruptedIOException, so the loop can see the stopped flag even when no connection
            // arrives.
            serverSocket.setSoTimeout(5000);
            while (true) {
            	Socket socket;
            	try {
            		socket = serverSocket.accept();
            	} catch (InterruptedIOException e) {
            		// A timeout while still running is normal and just retries accept.
            		if (!stopped) continue;
                    while (!workerPool.isEmpty()) {
                        HttpWorker worker = (HttpWorker)workerPool.elementAt(0);
                        workerPool.removeElementAt(0);
                        worker.stop();
                    }
            		break;
            	} catch (SocketException e) {
                    while (!workerPool.isEmpty()) {
                        HttpWorker worker = (HttpWorker)workerPool.elementAt(0);
                        workerPool.removeElementAt(0);
                        worker.stop();
                    }
            		break;
            	}
                HttpWorker worker = null;

                // Holding the pool lock keeps the emptiness check and the removal together, and is
                // required for workerPool.wait() below.
                synchronized (workerPool) {
                    if (workerPool.isEmpty()) {
                        // need to create a new worker or wait
                        if (allocateAdditional) {
                            // The extra worker gets its socket before its thread starts and is not
                            // added to the pool here; its thread is not marked daemon, so it
                            // inherits the daemon status of the thread running start().
                            worker = new HttpWorker(this);
                            worker.setSocket(socket);
                            (new Thread(worker,
                                        "additional worker #" + additionalWorkerCount++)).
                              start();
                        } else {
                            while (workerPool.isEmpty()) workerPool.wait();

                            worker = (HttpWorker)workerPool.elementAt(0);
                            workerPool.removeElementAt(0);
                            worker.setSocket(socket);
                        }
                    } else {
                        worker = (HttpWorker)workerPool.elementAt(0);
                        workerPool.removeElementAt(0);
                        worker.setSocket(socket);
                    }
                }
            }
        } catch (BindException e) {
            // BindException, raised when the port or address cannot be bound, gets its own
            // two-part message.
            throw new ServerException(MessageBundle.getMessage("HTTPSERVER_START_1") + "\n" +
                MessageBundle.getMessage("HTTPSERVER_START_2"));
        } catch (IOException e) {
            throw new ServerException(MessageBundle.getMessage("HTTPSERVER_START_3") + " " + e.getMessage());
        } catch (InterruptedException e) {
        } catch (RequestException requestError) {
		throw new ServerException(MessageBundle.getMessage("HTTPSERVER_START_4"));
        } finally {
            // Runs on every exit, including a normal break, an error and an interrupted wait,
            // which returns from start() without an error.
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException ioe) {}
        }
    }

    /**
     * Shuts down the server by marking it stopped and closing its server socket.
     */

    public void stop()  {
	// The flag is set before closing, so however accept() then ends, the loop sees it and exits; a
	// stop() before start() opens its socket still ends the loop at the first accept timeout,
	// since start() never clears stopped.
	stopped = true;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {}
    }
}
