/*
 * Keeps plain TCP sockets open after use so that the next connect to the same address and port can
 * reuse one. connect takes a matching idle socket out of the pool or creates a new one. release
 * puts a socket back and starts a timer that closes it if it stays unused for IDLE_TIMEOUT_MS. The
 * pool list is changed only while holding lock, by connect, release and the timer task.
 */
package com.jalvivik.jnbcore.clientTransports;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

abstract
class SocketPool{
    /**
     * The pool holds only idle PooledSocket instances: release adds them, and connect or the idle
     * task removes them.
     */
    private static ArrayList
        pool = new ArrayList(); // of PooledSocket

    private static Object
        lock = new Object();

    /**
     * A socket left idle for 5 seconds is removed from the pool and closed.
     */
    private static final long
        IDLE_TIMEOUT_MS = 5000L;

    private SocketPool() {
        super();
    }

    public static Socket connect( InetAddress address, int port )
            throws IOException {
        synchronized ( lock )

        {
            PooledSocket pooledSocket = null;
            pooledSocket = findPooled( address, port );
            if ( pooledSocket != null ) {
                // Is the socket still alive? Don't depend completely on the
                // timer, since the socket may be dead while the timer is
                // still waiting.

                try {
                    // The socket leaves the pool and its task is cancelled before the liveness
                    // test; an idle task that fires anyway finds it missing from the pool and does
                    // nothing.
                    removeFromPool( pooledSocket );
                    pooledSocket.cancelIdleTask();

                    // Test that the socket is alive.
                    pooledSocket.getInputStream();
                }
                catch ( IOException e ) {
                    try {
                        pooledSocket.close();
                    }
                    catch ( IOException se ) {/* ignore */}

                    // Creating the new socket can throw IOException, which passes out of connect
                    // to the caller.
                    pooledSocket = new PooledSocket( address, port );
                }
            }
            else {
                pooledSocket = new PooledSocket( address, port );
            }

            return pooledSocket;
        }
    }

    private static PooledSocket findPooled( InetAddress address, int port ) {
        PooledSocket pooledSocket;
        for ( int i = 0; i < pool.size(); i++ ) {
            pooledSocket = ( PooledSocket ) pool.get( i );
            // Addresses are compared by reference, so a match requires the same InetAddress
            // instance. AbstractClientTransport's address cache provides that for a repeated host
            // string.
            if ( pooledSocket.getInetAddress() == address
                    && pooledSocket.getPort() == port ) {
                return pooledSocket;
            }
        }

        return null;
    }

    /**
     * Returns true only if this exact socket object was in the pool and has now been removed.
     */
    private static boolean removeFromPool( Socket socket ) {
        Socket pooledSocket;
        for ( int i = 0; i < pool.size(); i++ ) {
            pooledSocket = ( Socket ) pool.get( i );
            if ( socket == pooledSocket ) {
                pool.remove( i );
                return true;
            }
        }

        return false;
    }

    /**
     * The socket must have come from connect, because it is cast to PooledSocket. The caller must
     * stop using it once it is back in the pool.
     */
    public static void release( Socket socket ) {
        synchronized ( lock )

        {
            // schedule self-close, so that if this socket from the pool is never
            // re-used it will be closed

            ( ( PooledSocket ) socket ).scheduleIdleClose();
            // add to pool
            pool.add( socket );
        }
    }

    private static class IdleCloseTask extends java.util.TimerTask {
        private Socket
            socket;

        public IdleCloseTask( PooledSocket socket ) {
            this.socket = socket;
        }

        /**
         * The removeFromPool result guards the close: if connect has already taken the socket out
         * again, the task leaves it open. The task runs on the timer thread, so it takes lock like
         * the other pool operations.
         */
        public void run() {
            synchronized ( lock )

            {
                if ( removeFromPool( socket ) ) {
                    try {
                        socket.close();
                        socket = null;
                    }
                    catch ( IOException e ) {
                        // ignore
                    }
                }
            }
        }
    }

    private static class PooledSocket extends Socket {
        /**
         * Each socket owns a daemon Timer thread, which does not keep the JVM alive; close cancels
         * it.
         */
        private Timer
            timer = new Timer( true );

        private TimerTask
            idleTask = null;

        public PooledSocket( InetAddress address, int port )
                throws IOException {
            super( address, port );
            setTcpNoDelay( true );
        }

        public void scheduleIdleClose() {
            idleTask = new IdleCloseTask( this );
            timer.schedule( idleTask, IDLE_TIMEOUT_MS );
        }

        /**
         * After a cancel, purge removes cancelled tasks from the timer's queue. It is called
         * reflectively and skipped when purgeMethod is null.
         */
        public void cancelIdleTask() {
            if ( idleTask != null ) {
                idleTask.cancel();
                idleTask = null;
            }
            if ( purgeMethod != null ) {
                try {
                    purgeMethod.invoke( timer, NO_ARGS );
                }
                catch ( InvocationTargetException e ) {
                    // ignore
                }
                catch ( IllegalAccessException e ) {
                    // ignore
                }
            }
        }

        /**
         * The idle task and the timer are stopped before the socket itself is closed, so the timer
         * thread ends.
         */
        public void close() throws IOException {
            if ( idleTask != null ) {
                idleTask.cancel();
                idleTask = null;
            }

            if ( timer != null ) {
                timer.cancel();
            }

            timer = null;

            super.close();
        }

        private static Method
            purgeMethod = null;

        static {
            try {
                // The purge method is looked up once per class load; if it is absent, only the
                // purge step is lost.
                purgeMethod = Timer.class.getMethod( "purge" );
            }
            catch ( NoSuchMethodException e ) {
                // leave purgeMethod as null
                purgeMethod = null;
            }
        }

        /**
         * The empty argument array is used when invoking the no-argument purge method.
         */
        static final Object[]
            NO_ARGS = {};
    }
}
