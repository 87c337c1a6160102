package com.jalvivik.jnbcore;

/**
 * A Java object handling a .NET delegate, as it is sent to .NET: the id of its dispatcher, the
 * delegate interface it implements, its class, and whether .NET waits for the result of a call.
 */
public class JNBDotNetCallback {
	public long callbackID;
	public String theInterface;
	public String theClassName;
	public boolean isSync;

	/**
	 * isSync is true for every delegate but an AsyncCallback, whose results .NET does not wait
	 * for; its callback thread sends none back.
	 */
	public JNBDotNetCallback(boolean isSync, long id, Object delegate) {
		this(isSync, id, delegateInterface(delegate.getClass()), delegate.getClass().getName());
	}

	public JNBDotNetCallback(boolean isSync, long id, String theInterface, String theClassName) {
		this.isSync = isSync;
		this.callbackID = id;
		this.theInterface = theInterface;
		this.theClassName = theClassName;
	}

	/**
	 * The first interface of the class or of a superclass that is a delegate interface.
	 */
	private static String delegateInterface(Class c) {
		for (; c != null; c = c.getSuperclass()) {
			Class[] interfaces = c.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
				if (DelegateMarker.class.isAssignableFrom(interfaces[i]))
					return interfaces[i].getName();
		}
		return null;
	}
}
