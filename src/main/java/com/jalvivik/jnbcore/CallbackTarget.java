package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationHandler;

/**
 * The invocation handler of a callback proxy; the CallbackDispatcher that .NET creates for the
 * proxy attaches itself here.
 */
public interface CallbackTarget extends InvocationHandler {
	void setDispatcher(CallbackDispatcher dispatcher);
}
