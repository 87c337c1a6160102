package com.jalvivik.jnbcore;

/**
 * Proxy of the .NET dispatcher that queues the calls .NET makes to one Java object handling a
 * delegate; the object's callback thread takes them with waitForCallback.
 */
public class DotNetCallbackDispatcher extends DotNetObjectBase {
	private final String className = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";

	protected DotNetCallbackDispatcher(InternalConstructorMarker marker, java.lang.String variant) {
		super(marker, variant);
	}

	protected DotNetCallbackDispatcher(InternalConstructorMarker marker, java.lang.String variant, long objID) {
		super(marker, variant, objID);
	}

	/** Attaches to the .NET dispatcher of the delegate with this id. */
	public DotNetCallbackDispatcher(long callbackID) {
		super(marker, "com.jalvivik.jnbcore.DotNetCallbackDispatcher");
		try {
			register(myDotNetSideProxy.construct(className, new String[] {"System.Int64"}, new Object[] {new Long(callbackID)}));
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	/**
	 * @return the next call, or null when none came while .NET waited.
	 * @throws DispatcherStoppedException once the dispatcher is killed.
	 */
	public DotNetCallbackInfo waitForCallback() {
		try {
			return (DotNetCallbackInfo)convertObjToJava(myDotNetSideProxy.objectVirtualCall(theObjID, "waitForCallback", new String[] {}, new Object[] {}), DotNetCallbackInfo.class);
		} catch (Throwable e) {
			rethrow(e);
			return null;
		}
	}

	/** Stops the dispatcher and discards the calls still queued. */
	public void killCallback() {
		voidCall("killCallback", new String[] {}, new Object[] {});
	}

	/** Hands .NET the result of the call with this id. */
	public void endCallback(long callbackId, Object result) {
		String[] theSignature = new String[] {"System.Int64", "System.Object"};
		voidCall("endCallback", theSignature, convertArgsFromJava(theSignature, new Object[] {new Long(callbackId), result}));
	}

	/** Makes the call with this id raise an exception with the message in .NET. */
	public void endCallbackException(long callbackId, String message) {
		voidCall("endCallbackException", new String[] {"System.Int64", "System.String"}, new Object[] {new Long(callbackId), message});
	}

	private void voidCall(String methodName, String[] theSignature, Object[] theActualParams) {
		try {
			myDotNetSideProxy.voidVirtualCall(theObjID, methodName, theSignature, theActualParams);
		} catch (Throwable e) {
			rethrow(e);
		}
	}

	/**
	 * A .NET exception is thrown as its proxy; a failure of the bridge itself, such as a .NET side
	 * that has gone, as a JNBInternalException.
	 */
	private static void rethrow(Throwable e) {
		if (e instanceof JNBException) {
			ExceptionFactory.throwException((JNBException)e, objMap);
		} else if (e instanceof Error) {
			throw (Error) e;
		} else {
			throw new JNBInternalException(e);
		}
	}

	/** Proxy of the .NET exception waitForCallback raises once the dispatcher is killed. */
	public static class DispatcherStoppedException extends DotNetObjectBase {
		protected DispatcherStoppedException(InternalConstructorMarker marker, java.lang.String variant) {
			super(marker, variant);
		}

		protected DispatcherStoppedException(InternalConstructorMarker marker, java.lang.String variant, long objID) {
			super(marker, variant, objID);
		}
	}
}
