package com.jalvivik.jnbcore;

/**
 * What .NET sends where a Java method expects an interface: the id of the .NET callback, the
 * Java interfaces it implements, and whether a call waits for its result.
 */
public final class CallbackDescriptor {
	private final boolean isSync;
	private final long callbackID;
	private final String[] interfaces;
	private final String className;

	public CallbackDescriptor(boolean isSync, long callbackID, String[] interfaces, String className) {
		this.isSync = isSync;
		this.callbackID = callbackID;
		this.interfaces = interfaces;
		this.className = className;
	}

	public long getProxyId() {
		return callbackID;
	}

	public String[] getInterfaceNames() {
		return interfaces;
	}

	/**
	 * @return true when the caller waits for the .NET result, false when calls are queued.
	 */
	public boolean isCallbackProxy() {
		return isSync;
	}

	public String getClassName() {
		return className;
	}
}
