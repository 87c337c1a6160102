package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;

/**
 * The callback thread of a delegate whose calls .NET waits for: the result of each call, or the
 * exception it raised, goes back to .NET through the dispatcher.
 */
public class DelegateCallbackThread extends CallbackInvoker {
	public DelegateCallbackThread(long id, Object delegate) {
		super(id, delegate);
	}

	void handleCallback(DotNetCallbackDispatcher dispatcher, DotNetCallbackInfo callbackInfo) {
		Object result;
		try {
			result = invokeCallback(callbackInfo);
		} catch (InvocationTargetException e) {
			dispatcher.endCallbackException(callbackInfo.getCallbackId(), e.getTargetException().toString());
			return;
		} catch (Exception e) {
			dispatcher.endCallbackException(callbackInfo.getCallbackId(), e.toString());
			return;
		}
		dispatcher.endCallback(callbackInfo.getCallbackId(), result);
	}
}
