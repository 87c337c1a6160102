package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 *  Invocation handler that queues proxy method calls as callbacks
 */
public class ProxyCallbackHandler
		implements CallbackTarget, Serializable {

	private CallbackDispatcher dispatcher = null;
	private Object callbackLock = new Object[0]; // an empty array, so that it is serialized with the handler

	/**
	 * Methods declared by Object are handled here and never queued. Every other call is queued for
	 * asynchronous dispatch and returns null, so a non-void proxy method gets no result back.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Methods declared by Object are answered locally.
		Class declaringClass =  method.getDeclaringClass();
		if (declaringClass == Object.class) {
			String methName = method.getName();
			if (methName.equals("hashCode")) {
				return new Integer(hashCode());
			} else if (methName.equals("equals")) {
				Object declaredProxy = args[0];
				if (declaredProxy == null) {
					return new Boolean(false);
				} else if ((proxy.getClass() != declaredProxy.getClass())) {
					return new Boolean(false);
				}
				InvocationHandler handler = Proxy.getInvocationHandler(declaredProxy);
				return new Boolean(this.equals(handler));
			}
			return this.toString();
		} else {
			synchronized (callbackLock) {
				// Callers block until setDispatcher has run, checking every 5 ms. An interrupt
				// does not end the wait.
				while (dispatcher == null) {
					try {
						callbackLock.wait(5);
					} catch (InterruptedException e) {
						// ignore it
					}
				}
			}
			// do async handling of callback method by calling addToCallbackQueue
			// which queues up the method and its args to be dispatched to
			// appropriate object

			// Get a callback result ID from callback result pool
			long callbackId = dispatcher.getCallbackResultPool().allocateId();
			// Parameter types travel as Java class names, so overloads that share a method name
			// stay distinct.
			CallbackInfo callbackInfo = new CallbackInfo(method.getName(),
					getParameterTypeNames(method.getParameterTypes()), args, callbackId);

			dispatcher.addToCallbackQueue(callbackInfo);
		}
		return null;
	}

	public void setDispatcher(CallbackDispatcher dispatcher) {
		synchronized (callbackLock) {
			this.dispatcher = dispatcher;
			// Wakes one waiting caller at once. Any other waiters see the dispatcher on their next
			// 5 ms check.
			callbackLock.notify();
		}
	}

	private String[] getParameterTypeNames(Class[] types) {
		int numParms = types.length;
		String[] parameterTypeNames = new String[numParms];
		for (int i = 0; i < numParms; ++i) {
			parameterTypeNames[i] = types[i].getName();
		}
		return parameterTypeNames;
	}
}
