package standin.net;

import com.jalvivik.jnbcore.JNBDotNetCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * STAND-IN for the .NET type com.jalvivik.jnbcore.DotNetCallbackDispatcher: the queue of the
 * calls .NET makes to one Java object handling a delegate, known by its callback id. Raising the
 * delegate queues a call; the Java callback thread takes it with waitForCallback and, when .NET
 * waits for the result, hands it back with endCallback or endCallbackException.
 */
public class com_jalvivik_jnbcore_DotNetCallbackDispatcher extends System_Object {
	/** The queue of each callback id, made by whichever comes first: a raise or the dispatcher. */
	private static final Map queues = new HashMap();
	private static long nextCallId = 1;

	private final Queue queue;

	public com_jalvivik_jnbcore_DotNetCallbackDispatcher(long callbackID) {
		queue = queue(callbackID);
	}

	/** The next call, or null when none came within a second. */
	public com_jalvivik_jnbcore_DotNetCallbackInfo waitForCallback() throws InterruptedException {
		synchronized (queue) {
			if (queue.stopped)
				throw new DispatcherStoppedException();
			if (queue.calls.isEmpty())
				queue.wait(1000);
			return queue.calls.isEmpty() ? null : (com_jalvivik_jnbcore_DotNetCallbackInfo)queue.calls.removeFirst();
		}
	}

	/** Stops the dispatcher: queued calls are dropped, and raisers still waiting fail. */
	public void killCallback() {
		synchronized (queue) {
			queue.stopped = true;
			queue.calls.clear();
			for (Iterator it = queue.pending.values().iterator(); it.hasNext();)
				((com_jalvivik_jnbcore_DotNetCallbackInfo)it.next()).end(null, new IllegalStateException("The delegate's handler was released"));
			queue.pending.clear();
			queue.notifyAll();
		}
	}

	public void endCallback(long callbackId, Object result) {
		pending(callbackId).end(result, null);
	}

	public void endCallbackException(long callbackId, String message) {
		pending(callbackId).end(null, new RuntimeException(message));
	}

	private com_jalvivik_jnbcore_DotNetCallbackInfo pending(long callbackId) {
		synchronized (queue) {
			return (com_jalvivik_jnbcore_DotNetCallbackInfo)queue.pending.remove(Long.valueOf(callbackId));
		}
	}

	/**
	 * Raises a delegate: queues the call of the Java method for the handler and returns the
	 * result when the handler is synchronous, null at once otherwise.
	 */
	static Object raise(JNBDotNetCallback handler, String methodName, String[] signature, Object[] args) throws InterruptedException {
		Queue queue = queue(handler.callbackID);
		com_jalvivik_jnbcore_DotNetCallbackInfo call;
		synchronized (queue) {
			if (queue.stopped)
				throw new DispatcherStoppedException();
			call = new com_jalvivik_jnbcore_DotNetCallbackInfo(methodName, signature, args, nextCallId++);
			if (handler.isSync)
				queue.pending.put(Long.valueOf(call.get_CallbackId()), call);
			queue.calls.add(call);
			queue.notifyAll();
		}
		return handler.isSync ? call.await() : null;
	}

	private static Queue queue(long callbackID) {
		synchronized (queues) {
			Queue queue = (Queue)queues.get(Long.valueOf(callbackID));
			if (queue == null)
				queues.put(Long.valueOf(callbackID), queue = new Queue());
			return queue;
		}
	}

	private static final class Queue {
		final LinkedList calls = new LinkedList();
		final Map pending = new HashMap();
		boolean stopped = false;
	}

	/** Raised by waitForCallback once the dispatcher is killed. */
	public static class DispatcherStoppedException extends RuntimeException {
		public DispatcherStoppedException() {
			super("The callback dispatcher is stopped");
		}
	}
}
