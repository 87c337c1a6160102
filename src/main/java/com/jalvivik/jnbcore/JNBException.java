package com.jalvivik.jnbcore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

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

	/**
	 * The exception as it is sent to the other side: a Java exception with the id it gets in the
	 * ObjectRegistry; the target of an InvocationTargetException in its place.
	 */
	public static JNBException of(Throwable error) {
		if (error instanceof InvocationTargetException && ((InvocationTargetException)error).getTargetException() != null)
			error = ((InvocationTargetException)error).getTargetException();
		if (error instanceof JNBException)
			return (JNBException)error;
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		return new JNBException(error.getMessage(), trace.toString(),
			ObjectRegistry.toObjectId(error).getObjID(), error.getClass().getName());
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
