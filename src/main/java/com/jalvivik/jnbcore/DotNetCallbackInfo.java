package com.jalvivik.jnbcore;

/**
 * Proxy of the .NET object describing one call .NET makes to a Java object handling a delegate:
 * the Java method to call, the .NET type names of its parameters, the arguments, and the id the
 * result goes back under.
 */
public class DotNetCallbackInfo extends DotNetObjectBase {
	protected DotNetCallbackInfo(InternalConstructorMarker marker, java.lang.String variant) {
		super(marker, variant);
	}

	protected DotNetCallbackInfo(InternalConstructorMarker marker, java.lang.String variant, long objID) {
		super(marker, variant, objID);
	}

	public String getMethodName() {
		return (String)property("MethodName", "System.String");
	}

	/** .NET type names, such as System.Int32, X[] or X[,]. */
	public String[] getSignature() {
		return (String[])convertObjToJava(property("Signature", "System.String[]"), String[].class);
	}

	/** @return the arguments, or null for none. */
	public Object[] getArguments() {
		return (Object[])convertObjToJava(property("Arguments", "System.Object[]"), Object[].class);
	}

	public long getCallbackId() {
		try {
			return myDotNetSideProxy.getLongInstanceProperty(theObjID, "CallbackId", new String[] {"System.Int64"}, new Object[] {});
		} catch (Throwable t) {
			rethrow(t);
			return 0;
		}
	}

	private Object property(String name, String signature) {
		try {
			return myDotNetSideProxy.getObjectInstanceProperty(theObjID, name, signature, new String[] {}, new Object[] {});
		} catch (Throwable t) {
			rethrow(t);
			return null;
		}
	}

	/** As in DotNetCallbackDispatcher: a failure of the bridge is a JNBInternalException. */
	private static void rethrow(Throwable t) {
		if (t instanceof JNBException)
			ExceptionFactory.throwException((JNBException)t, objMap);
		else if (t instanceof Error)
			throw (Error)t;
		else
			throw new JNBInternalException(t);
	}
}
