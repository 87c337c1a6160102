package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Turns the JNBException of a failed .NET call into the Java proxy of the .NET exception object
 * and throws it.
 */
public final class ExceptionFactory {
	private ExceptionFactory() {}

	/**
	 * Throws the proxy registered in objMap for the exception's object id, or a new one of the
	 * proxy class of its .NET class; when no proxy class can be had, a DotNetSideException with
	 * the .NET message.
	 */
	public static void throwException(JNBException e, Hashtable objMap) {
		Object proxy;
		try {
			proxy = DotNetObjectBase.convertObjToJava(new JNBDotNetObjID(e.getObjID(), e.getClassName()), DotNetObjectBase.class);
		} catch (RuntimeException notFound) {
			proxy = null;
		}
		if (!(proxy instanceof DotNetObjectBase))
			throw new DotNetSideException(e.getMessage(), e);
		((DotNetObjectBase)proxy).dotNetExceptionStackTrace = e.getStackTraceText();
		throw (DotNetObjectBase)proxy;
	}
}
