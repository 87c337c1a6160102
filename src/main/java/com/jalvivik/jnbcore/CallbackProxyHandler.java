package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Wrapper for Java Proxy-based objects that represent .NET callbacks.
    This class wraps objects of the dynamically created (via java.lang.reflect.Proxy)
    classes that represent .NET callbacks to Java code.  When a proxy object's method
    is called, this handler receives the method and its arguments.  For remote callbacks,
    this class extracts that information and pipes it back to the .NET component
    managing the peer objects.
*/
public class CallbackProxyHandler implements CallbackTarget, Serializable {
    /** The dispatcher used to issue remote callback requests. */
    private CallbackDispatcher dispatcher = null;

    /** Lock used when waiting for a valid dispatcher. */
    private Object dispatcherLock = new Object[0]; // an empty array, so that it is serialized with the handler

    /** Invokes the method on the remote .NET object via the peer callback proxy mechanism. 
	@param proxy The proxy object on which the method was invoked.
	@param method The method on the proxy object that was invoked.
	@param methodArgs The arguments of the method that was invoked.
	@return The value to be returned by the method that was invoked.
	@throws Throwable This exception is thrown if the target peer object's method invocation
	   encounters an error.
    */

    public Object invoke(Object proxy, Method method, Object[] methodArgs) throws Throwable {
        // Handle the methods defined by java.lang.Object as a special case.

        if (method.getDeclaringClass() == (cachedObjectClass != null ?
                cachedObjectClass :
                (cachedObjectClass = loadClass("java.lang.Object")))) {
            // Handle the methods defined by java.lang.Object
            String name = method.getName();

            // Object methods are answered locally and never sent to .NET. Proxy routes only
            // hashCode, equals and toString here, so the final branch handles toString.
            if (name.equals("hashCode"))
                return new Integer(hashCode());
            else if (name.equals("equals")) {
                Object arg = methodArgs[0];

                // Not equal to null
                if (arg == null)
                    return new Boolean(false);

                // Not equal to objects of different classes
                if (proxy.getClass() != arg.getClass())
                    return new Boolean(false);

                // Compare callback proxy handlers
                InvocationHandler handler = Proxy.getInvocationHandler(arg);

                // Two proxies are equal when their handlers are equal.
                return new Boolean(equals(handler));
            } else
                return toString();
        }

        // Polls every 5 ms until setDispatcher supplies one. wait releases the lock so
        // setDispatcher can enter. Interrupts are ignored, so this blocks until a dispatcher is
        // set.
        synchronized (dispatcherLock) {
            // Wait for an active dispatcher.
            while (dispatcher == null) {
                try {
                    dispatcherLock.wait(5);
                } catch (InterruptedException e) {
                }
            }
        }

        // Delegate the method invocation to the remote peer object.

        // Start by obtaining a callback result pool from which to acquire a pending call object.

        Long key = dispatcher.getCallbackResultPool().createCall();
        // The call slot is created before the info is queued, so a reply from .NET always finds
        // its key.
        CallbackInfo info = new CallbackInfo(method.getName(), getParameterTypeNames(method.getParameterTypes()), methodArgs, key.longValue());

        // Add the info to the queue.
        dispatcher.addToCallbackQueue(info);

        // Wait for available result/return value from .NET side.
        PendingCallTable.PendingCall pendingCall = dispatcher.getCallbackResultPool().getPendingCall(key);

        // Polls done every 5 ms. Interrupts are ignored, so this waits until .NET answers.
        synchronized (pendingCall) {
            while (!pendingCall.done) {
                try {
                    pendingCall.wait(5);
                } catch (InterruptedException e) {
                }
            }
        }

        // Call is ready. Take it out of the results pool.
        dispatcher.getCallbackResultPool().removePendingCall(key);

        Object retVal;
        // An error takes precedence over any result.
        Throwable error = pendingCall.error;

        if (error != null) {
            // The remote call resulted in an exception. Simply rethrow it now.
            throw error;
        } else {
            // The remote call completed successfully. Return its result value.

            retVal = pendingCall.result;
        }

        return retVal;
    }

    public void setDispatcher(CallbackDispatcher dispatcher) {
        synchronized (dispatcherLock) {
            this.dispatcher = dispatcher;
            // notify wakes a single waiter; any others resume at their next 5 ms timeout.
            dispatcherLock.notify();
        }
    }

    private String[] getParameterTypeNames(Class[] parameterTypes) {
        int paramCount = parameterTypes.length;
        String[] parameterTypeNames = new String[paramCount];

        for (int i = 0; i < paramCount; i++)
            parameterTypeNames[i] = parameterTypes[i].getName();

        return parameterTypeNames;
    }

    /** Attempts to load the Java class having the specified name.
     */

    static Class loadClass(String className) {
        // Wraps the checked exception in an Error so this can be used in field-caching
        // expressions.
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /** Cached java.lang.Object class reference. */

    static Class cachedObjectClass;
}
