package com.jalvivik.jnbcore;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Singleton; the idToObject lock guards the id and object maps together so that lookup and insert
 * are one step.
 */
class CallbackRegistry {
	private Hashtable idToObject = new Hashtable();
	private Map objectToId = Collections.synchronizedMap(new HashMap());
	private Hashtable idToThread = new Hashtable();
	private static CallbackRegistry instance = new CallbackRegistry();
	private CallbackRegistry() {}
	static CallbackRegistry getInstance() { return instance; }
	long register(Object delegate) {
		long newID;
		Long boxedID;
		CallbackThread t;
		synchronized(idToObject) {
			// The same delegate object, matched by identity, keeps its first id and gets no second
			// thread.
			Long val = (Long)objectToId.get(new IdentityKey(delegate));
			if (val != null) return val.longValue();
			newID = DotNetCallbackIDGenerator.getNewID();
			boxedID = new Long(newID);
			idToObject.put(boxedID, delegate);
			objectToId.put(new IdentityKey(delegate), boxedID);
			// AsyncCallback delegates get a CallbackInvoker; every other delegate gets a
			// DelegateCallbackThread.
			if (delegate instanceof AsyncCallback) {
				t = new CallbackInvoker(newID, delegate);
			} else {
				t = new DelegateCallbackThread(newID, delegate);
			}
			// Weak reference, so this map alone does not keep a finished thread reachable. It is
			// put under the lock, so unregister finds the thread as soon as it finds the id.
			idToThread.put(boxedID, new WeakReference(t));
		}
		// the callback thread is started outside the lock
		t.setName("JNB_DotNetCallbackThread");
		// Daemon so an idle callback thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return newID;
	}
	/**
	 * Stops the callback thread before dropping all three mappings; unknown markers are ignored.
	 */
	void unregister(DelegateMarker m) {
		synchronized(idToObject) {
			IdentityKey wrapper = new IdentityKey(m);
			Object id = objectToId.get(wrapper);
			if (id == null) return;
			// A thread that has ended may already be collected.
			CallbackThread t = (CallbackThread)((WeakReference)idToThread.get(id)).get();
			if (t != null) t.shutdown();
			objectToId.remove(wrapper);
			idToObject.remove(id);
			idToThread.remove(id);
		}
	}
}
