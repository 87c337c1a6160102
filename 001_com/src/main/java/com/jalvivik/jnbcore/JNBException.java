package com.jalvivik.jnbcore;

/**
 * An exception raised on the other side of the bridge: its message and stack trace, and the id
 * and class name of the exception object there.
 */
public class JNBException extends Exception {
	private final String stackTraceText;
	private final long objID;
	private final String className;

	public JNBException(String message, String stackTraceText, long objID, String className) {
		super(message);
		this.stackTraceText = stackTraceText;
		this.objID = objID;
		this.className = className;
	}

	public String getStackTraceText() {
		return stackTraceText;
	}

	public long getObjID() {
		return objID;
	}

	public String getClassName() {
		return className;
	}
}
