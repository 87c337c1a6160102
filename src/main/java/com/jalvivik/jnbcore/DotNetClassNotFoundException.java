/*
 * Proxies a .NET exception object found by theObjID. getMessage and printStackTrace read its
 * Message and StackTrace properties through myDotNetSideProxy with empty parameter lists, and
 * toString puts this class name before the message.
 */
package com.jalvivik.jnbcore;

public class DotNetClassNotFoundException
		extends DotNetObjectBase {
	public String getMessage() {
		String[] parameterTypes = new String[0];
		Object[] parameters =  convertArgsFromJava(parameterTypes, new Object[] {});
		try {
			return (String)(myDotNetSideProxy
					.getObjectInstanceProperty(theObjID, "Message",
			"System.String", parameterTypes, parameters));
		} catch (Throwable t) {
			// A JNBException goes to ExceptionFactory together with objMap, an Error is rethrown
			// as it is, and any other throwable is cast to RuntimeException and rethrown.
			if (t instanceof JNBException)
				ExceptionFactory.throwException((JNBException)t, objMap);
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw (RuntimeException)t;
		}
		// Reached only when ExceptionFactory.throwException returns without throwing.
		return null;
    }
    public void printStackTrace() {
		String[] parameterTypes = new String[0];
		Object[] parameters =  convertArgsFromJava(parameterTypes, new Object[] {});
		String stackTrace = null;
		try {
			stackTrace = (String)convertObjToJava(myDotNetSideProxy
					.getObjectInstanceProperty(theObjID, "StackTrace", "System.String", parameterTypes, parameters),
			"Ljava.lang.String;");
			// Prints to standard output, and prints nothing when an exception was raised.
			System.out.println(stackTrace);
		} catch (Throwable t) {
			if (t instanceof JNBException)
				ExceptionFactory.throwException((JNBException)t, objMap);
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw (RuntimeException)t;
		}
    }
	public String toString() {
		// Each call makes a fresh round trip through getMessage.
		return new StringBuffer().append("com.jalvivik.jnbcore.DotNetClassNotFoundException: ").append(getMessage()).toString();
    }
	private final String className = "com.jalvivik.jnbcore.DotNetClassNotFoundException";

	protected DotNetClassNotFoundException(InternalConstructorMarker marker,String constructorName) {
		super(marker, constructorName);
	}
	protected DotNetClassNotFoundException(InternalConstructorMarker marker, String constructorName, long objID) {
		super(marker, constructorName, objID);
	}
}
