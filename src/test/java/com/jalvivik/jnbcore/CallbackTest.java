/*
 * Exercises Java interface proxies whose calls are queued for the .NET side. A proxy and its
 * CallbackDispatcher share a numeric callback id. hears drives the Java side as a client over tcp
 * or http: it registers callback listeners on a PropertyChangeSupport and pulls the fired events
 * through dispatchers. The direct tests check several rules. Sync proxies block until endCallback,
 * and async ones return null at once. killCallback drops queued calls and fails waiting callers.
 * Proxies serialize, and names that are not loadable interfaces are refused.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivik.jnbcore.server.Server;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.DotNetStandIn;

/** .NET objects behind Java interfaces: the job through the tcp and http servers, then the queue's rules. */
class CallbackTest {
	/**
	 * Request template calling addPropertyChangeListener on the object bound as pcs: %s is the
	 * callback's sync flag and %d its id, so the argument becomes a callback implementing
	 * PropertyChangeListener.
	 */
	static final String ADD = "voidVirtualCall objID:#pcs methodName:\"addPropertyChangeListener\" signature:String[\"Ljava.beans.PropertyChangeListener;\"]"
		+ " args:Object[callback[%s,%dL,String[\"java.beans.PropertyChangeListener\"],\"Listener\"]]";

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void dotNetListenerHearsJavaEvents(String type) throws Exception {
		// A one-element array lets TestSupport.client hand back the server it starts, so finally
		// can stop it.
		Server[] server = new Server[1];
		DotNetStandIn client = TestSupport.client(type, server);
		try {
			// Separate id bases keep the two runs apart: tcp uses ids 901 and 902, http 951 and
			// 952.
			hears(client, type.equals("tcp") ? 900 : 950);
		} finally {
			server[0].stop();
		}
	}

	static void hears(DotNetStandIn client, int id) throws Exception {
		// The construct request binds the new object as pcs and returns its JNBObjID, resolved
		// through ObjectRegistry to the live Java object.
		PropertyChangeSupport pcs = (PropertyChangeSupport)ObjectRegistry.getObjectById((JNBObjID)client.request(
			"pcs = construct className:\"java.beans.PropertyChangeSupport\" signature:String[\"Ljava.lang.Object;\"] args:Object[\"bean\"]"));
		client.request(String.format(ADD, "false", id + 1));
		// The dispatcher takes the same id, id + 1, that the async listener was given.
		client.request("async = construct className:\"com.jalvivik.jnbcore.CallbackDispatcher\" signature:String[\"J\"] args:Object[" + (id + 1) + "L]");
		// With an async listener, firing only queues the call and returns.
		pcs.firePropertyChange("size", 1, 2);
		client.request("info = objectVirtualCall objID:#async methodName:\"waitForCallback\"");
		assertEquals("propertyChange", client.request("objectVirtualCall objID:#info methodName:\"getMethodName\""));
		Object[] args = (Object[])((JNBArrayWrapper)client.request("objectVirtualCall objID:#info methodName:\"getArguments\"")).getArray();
		// args[0] is the event, sent as an object id, so its property name is read with one more
		// call.
		assertEquals("size", client.request("objectVirtualCall objID:" + ((JNBObjID)args[0]).getObjID() + "L methodName:\"getPropertyName\""));

		client.request(String.format(ADD, "true", id + 2));
		client.request("sync = construct className:\"com.jalvivik.jnbcore.CallbackDispatcher\" signature:String[\"J\"] args:Object[" + (id + 2) + "L]");
		AtomicReference<Throwable> answer = new AtomicReference<>();
		// Fired on a separate thread because a sync listener blocks the firing caller until .NET
		// ends the callback.
		Thread fire = new Thread(() -> {
			try {
				pcs.firePropertyChange("size", 2, 3);
			} catch (Throwable t) {
				answer.set(t);
			}
		});
		fire.start();
		client.request("info = objectVirtualCall objID:#sync methodName:\"waitForCallback\"");
		fire.join(300);
		// Still alive after 300 ms shows the firing thread is waiting for .NET's answer.
		assertTrue(fire.isAlive());
		client.request("cid = longVirtualCall objID:#info methodName:\"getCallbackId\"");
		client.request("err = construct className:\"java.lang.IllegalStateException\" signature:String[\"Ljava.lang.String;\"] args:Object[\"refused\"]");
		// Ending the callback with the exception object bound as err, under the id bound as cid,
		// releases the blocked caller with that exception.
		client.request("voidVirtualCall objID:#sync methodName:\"endCallbackException\" signature:String[\"J\",\"Ljava.lang.Object;\"] args:Object[@cid,@err]");
		fire.join(5000);
		// The exception's message reaches the firing thread through answer.
		assertEquals("refused", answer.get().getMessage());
	}

	static Object proxy(boolean sync, long id) throws CallbackException {
		// Builds a Supplier proxy for the given sync flag and callback id.
		return CallbackFactory.createProxy(new CallbackDescriptor(sync, id, new String[] {"java.util.function.Supplier", "java.util.function.Supplier"}, "S"));
	}

	@Test
	void syncCallerWaitsForTheResultAsyncOneDoesNot() throws Exception {
		Supplier sync = (Supplier)proxy(true, 911);
		// Asking again with the same flag and id returns the very same proxy.
		assertSame(sync, proxy(true, 911));
		CallbackDispatcher d = new CallbackDispatcher(911);
		AtomicReference<Object> got = new AtomicReference<>();
		// get runs on its own thread because a sync call blocks until endCallback.
		Thread caller = new Thread(() -> got.set(sync.get()));
		caller.start();
		CallbackInfo info = d.waitForCallback();
		assertEquals("get", info.getMethodName());
		// The value passed to endCallback becomes get's return value.
		d.endCallback(info.getCallbackId(), "from .NET");
		caller.join(5000);
		assertEquals("from .NET", got.get());

		Supplier async = (Supplier)proxy(false, 912);
		CallbackDispatcher a = new CallbackDispatcher(912);
		// An async call returns null at once and leaves the call queued.
		assertNull(async.get());
		assertEquals("get", a.waitForCallback().getMethodName());
		// With the single queued call taken, the next wait returns null.
		assertNull(a.waitForCallback());
	}

	@Test
	void killDiscardsQueuedCallsAndFailsWaitingCallers() throws Exception {
		Supplier async = (Supplier)proxy(false, 921);
		CallbackDispatcher a = new CallbackDispatcher(921);
		async.get();
		// Killing discards the queued call; the call made after it is not queued, and id 921 no
		// longer has a registered proxy.
		a.killCallback();
		async.get();
		assertNull(a.waitForCallback());
		assertNull(CallbackFactory.getRegisteredProxy(921));

		Supplier sync = (Supplier)proxy(true, 922);
		CallbackDispatcher d = new CallbackDispatcher(922);
		AtomicReference<Throwable> failed = new AtomicReference<>();
		Thread caller = new Thread(() -> {
			try {
				sync.get();
			} catch (Throwable t) {
				failed.set(t);
			}
		});
		caller.start();
		assertEquals("get", d.waitForCallback().getMethodName());
		// Killing while a sync caller waits must end that caller with IllegalStateException, and
		// later calls on the proxy fail the same way.
		d.killCallback();
		caller.join(5000);
		assertFalse(caller.isAlive());
		assertTrue(failed.get() instanceof IllegalStateException);
		assertThrows(IllegalStateException.class, () -> sync.get());
	}

	@Test
	void proxiesSerializeWithTheirHandlers() throws Exception {
		// Writing the sync and async proxies must raise no exception, so both proxies and their
		// handlers have to be serializable.
		ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
		out.writeObject(proxy(true, 941));
		out.writeObject(proxy(false, 942));
	}

	@Test
	void proxyNeedsLoadableInterfaces() {
		// java.lang.String is a class, not an interface, and no.Such cannot be loaded; a failed
		// creation leaves no proxy registered under its id.
		assertThrows(CallbackException.class, () -> CallbackFactory.createProxy(new CallbackDescriptor(true, 931, new String[] {"java.lang.String"}, "S")));
		assertThrows(CallbackException.class, () -> CallbackFactory.createProxy(new CallbackDescriptor(true, 932, new String[] {"no.Such"}, "S")));
		assertNull(CallbackFactory.getRegisteredProxy(931));
	}
}
