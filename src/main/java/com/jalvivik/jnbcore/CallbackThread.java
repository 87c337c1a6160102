package com.jalvivik.jnbcore;

/**
 * The thread that carries out the calls .NET makes to one Java object handling a delegate.
 * CallbackRegistry starts it when the object is first passed to .NET and stops it with shutdown.
 */
public abstract class CallbackThread extends Thread {
	/**
	 * Asks the thread to end: it kills its .NET dispatcher once the wait in progress returns.
	 */
	public abstract void shutdown();
}
