package com.jalvivik.jnbcore;

import java.io.Serializable;

/**
 * One call of a callback proxy, as .NET takes it from the CallbackDispatcher: the method, the
 * Java class names of its parameters, the arguments, and the id its result is awaited under.
 */
public class CallbackInfo implements Serializable {
	private final String methodName;
	private final String[] signature;
	private final Object[] arguments;
	private final long callbackId;

	public CallbackInfo(String methodName, String[] signature, Object[] arguments, long callbackId) {
		this.methodName = methodName;
		this.signature = signature;
		this.arguments = arguments;
		this.callbackId = callbackId;
	}

	public String getMethodName() {
		return methodName;
	}

	public String[] getSignature() {
		return signature;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public long getCallbackId() {
		return callbackId;
	}
}
