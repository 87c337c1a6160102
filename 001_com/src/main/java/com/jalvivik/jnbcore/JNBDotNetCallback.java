package com.jalvivik.jnbcore;

/**
 * A Java object that handles a .NET delegate, as .NET learns of it: the callback id, the
 * delegate interface it implements, its class, and whether .NET waits for each call's result.
 */
public final class JNBDotNetCallback {
	public final boolean isSync;
	public final long callbackID;
	public final String theInterface;
	public final String theClassName;

	public JNBDotNetCallback(boolean isSync, long callbackID, Object delegate) {
		this.isSync = isSync;
		this.callbackID = callbackID;
		this.theClassName = delegate.getClass().getName();
		String delegateInterface = null;
		Class[] interfaces = delegate.getClass().getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
			if (DelegateMarker.class.isAssignableFrom(interfaces[i]))
				delegateInterface = interfaces[i].getName();
		this.theInterface = delegateInterface;
	}
}
