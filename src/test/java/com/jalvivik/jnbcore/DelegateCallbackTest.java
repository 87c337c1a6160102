/*
 * Runs standin.DotNetServer over tcp and over http and checks Java objects handed to .NET as
 * delegates. Ticker is a hand-written proxy. Its apply passes a handler for .NET to call back,
 * add_Tick subscribes a handler to the Tick event, and fire raises that event. Each subscribed
 * handler is served by a thread named JNB_DotNetCallbackThread, which releasing it ends. Further
 * checks cover CallbackRegistry ids, the sync flag of converted handlers, handler exceptions,
 * fire-and-forget AsyncCallback handlers and a killed dispatcher. Every handler goes into
 * handlers, so stop() can release them and join their threads before closing both servers.
 */
package com.jalvivik.jnbcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.DotNetServer;

/** Java objects handling .NET delegates and events: the job through the stand-in .NET server, then the registry's rules. */
class DelegateCallbackTest {
	static DotNetServer dotNet, http;
	static List<DelegateMarker> handlers = new Vector<>();

	/**
	 * Extending DelegateMarker is what lets convertArgFromJava turn an implementer into a
	 * JNBDotNetCallback naming this interface.
	 */
	public interface Handler extends DelegateMarker {
		String Invoke(String text, int count);
	}

	public interface TickHandler extends DelegateMarker {
		void Invoke(String text);
	}

	public static class Repeat implements Handler {
		public String Invoke(String text, int count) {
			if (count < 0)
				throw new IllegalArgumentException("negative count");
			// For example, "ab" with count 2 gives "abab".
			return text.repeat(count);
		}
	}

	public static class Ticks implements TickHandler {
		final List<String> heard = new Vector<>();

		public void Invoke(String text) {
			heard.add(text);
		}
	}

	/**
	 * Converted as an AsyncCallback, this handler is not sync, so its "dropped" return never
	 * reaches the caller and apply returns null.
	 */
	public static class Later implements AsyncCallback {
		final List<String> heard = new Vector<>();

		public String Invoke(String text, int count) {
			heard.add(text + count);
			return "dropped";
		}
	}

	/** Hand-written proxy of the stand-in .NET type Sample.Ticker. */
	public static class Ticker extends DotNetObjectBase {
		public Ticker() throws Throwable {
			super(marker, "Sample.Ticker");
			// Creates the .NET object with no arguments and ties the returned id to this proxy as
			// theObjID.
			register(myDotNetSideProxy.construct("Sample.Ticker", new String[0], new Object[0]));
		}

		public Object apply(DelegateMarker handler, String text, int count) throws Throwable {
			String[] sig = {"Sample.Handler", "System.String", "System.Int32"};
			// convertArgsFromJava maps each argument by its .NET type, turning the handler into a
			// callback descriptor.
			return myDotNetSideProxy.objectVirtualCall(theObjID, "apply", sig, convertArgsFromJava(sig, new Object[] {handler, text, count}));
		}

		public void add_Tick(TickHandler handler) throws Throwable {
			myDotNetSideProxy.addInstanceEvent(theObjID, "Tick", "Sample.TickHandler", convertArgFromJava("Sample.TickHandler", handler));
		}

		public void fire(String text) throws Throwable {
			myDotNetSideProxy.voidVirtualCall(theObjID, "fire", new String[] {"System.String"}, new Object[] {text});
		}
	}

	@BeforeAll
	static void start() throws Exception {
		dotNet = new DotNetServer(0, false);
		// true gives the server answering http, which use picks for the "http" protocol.
		http = new DotNetServer(0, true);
		new Thread(dotNet).start();
		new Thread(http).start();
		TestSupport.configure("dotNetSide.serverType=tcp", "dotNetSide.host=localhost", "dotNetSide.port=" + dotNet.getPort());
		// Loads and initializes DotNetObjectBase before any test runs.
		Class.forName(DotNetObjectBase.class.getName());
	}

	static void use(String protocol) {
		// Both protocols share the dispatcher path; each call replaces the registered proxy.
		DotNetSide.registerProxy(new DotNetSideProxy(protocol, "localhost", (protocol.equals("tcp") ? dotNet : http).getPort(), "/JNBDotNetDispatcher"));
	}

	@AfterAll
	static void stop() throws Exception {
		for (DelegateMarker handler : handlers)
			Callbacks.releaseCallback(handler);
		// Waits up to 5 s for each callback thread that is still alive before the servers close.
		for (Thread t : callbackThreads())
			t.join(5000);
		dotNet.close();
		http.close();
	}

	static Set<Thread> callbackThreads() {
		Set<Thread> found = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("JNB_DotNetCallbackThread"))
				found.add(t);
		return found;
	}

	/** The callback thread that passing a new handler to .NET starts. */
	static Thread threadOf(DelegateMarker handler, Executable passToDotNet) throws Throwable {
		handlers.add(handler);
		// Snapshots the callback threads before and after the call; the difference is taken as the
		// one new thread, and next() throws if no new thread appeared.
		Set<Thread> started = callbackThreads();
		passToDotNet.execute();
		Set<Thread> now = callbackThreads();
		now.removeAll(started);
		return now.iterator().next();
	}

	@ParameterizedTest
	@ValueSource(strings = {"tcp", "http"})
	void javaHandlersServeDotNetDelegatesAndEvents(String protocol) throws Throwable {
		use(protocol);
		Ticker ticker = new Ticker();
		Repeat repeat = new Repeat();
		handlers.add(repeat);
		// The .NET apply calls back into Repeat synchronously and returns its result.
		assertEquals("abab", ticker.apply(repeat, "ab", 2));
		Ticks ticks = new Ticks();
		Thread thread = threadOf(ticks, () -> ticker.add_Tick(ticks));
		ticker.fire("one");
		ticker.fire("two");
		// Both events arrive in the order they were fired.
		assertEquals(List.of("one", "two"), ticks.heard);
		// Releasing must end the handler's thread, after which firing the event again fails on the
		// .NET side.
		Callbacks.releaseCallback(ticks);
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertThrows(JNBException.class, () -> ticker.fire("three"));
	}

	@Test
	void oneIdPerDelegateObjectAndItsKindOfCall() throws Throwable {
		use("tcp");
		Repeat repeat = new Repeat(), other = new Repeat();
		Later later = new Later();
		handlers.addAll(List.of(repeat, other, later));
		long id = CallbackRegistry.getInstance().register(repeat);
		// Registering the same object again returns its id, while another object of the same class
		// gets a new id.
		assertEquals(id, CallbackRegistry.getInstance().register(repeat));
		assertNotEquals(id, CallbackRegistry.getInstance().register(other));
		JNBDotNetCallback sent = (JNBDotNetCallback)DotNetObjectBase.convertArgFromJava("Sample.Handler", repeat);
		assertEquals(id, sent.callbackID);
		assertEquals(Handler.class.getName(), sent.theInterface);
		assertTrue(sent.isSync);
		// Converting for System.AsyncCallback clears the sync flag.
		assertFalse(((JNBDotNetCallback)DotNetObjectBase.convertArgFromJava("System.AsyncCallback", later)).isSync);

		Ticker ticker = new Ticker();
		// The handler's exception text reaches Java inside the JNBException.
		assertTrue(assertThrows(JNBException.class, () -> ticker.apply(repeat, "x", -1)).getMessage().contains("negative count"));
		assertNull(ticker.apply(later, "x", 1));
		// The async handler runs later, so this polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && later.heard.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(List.of("x1"), later.heard);

		Ticks stopped = new Ticks();
		long[] stoppedId = new long[1];
		// Registering directly with CallbackRegistry also starts a callback thread.
		Thread thread = threadOf(stopped, () -> stoppedId[0] = CallbackRegistry.getInstance().register(stopped));
		DotNetCallbackDispatcher dispatcher = new DotNetCallbackDispatcher(stoppedId[0]);
		dispatcher.killCallback();
		// Once killed, waitForCallback throws DispatcherStoppedException, and the handler's thread
		// must end.
		assertThrows(DotNetCallbackDispatcher.DispatcherStoppedException.class, dispatcher::waitForCallback);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
