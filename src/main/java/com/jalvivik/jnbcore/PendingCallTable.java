/*
 * Tracks in-flight calls under sequential Long ids, with every table method synchronized on the
 * table: createCall adds an empty entry, setResult fills it, removePendingCall takes it out, and
 * failAll ends all entries.
 */
package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PendingCallTable implements Serializable {
	private Map pending;
	/**
	 * Shared by createCall and allocateId, so ids from both never repeat; numbering starts at 0.
	 */
	private long nextId = 0;
	static class PendingCall {
		public boolean done = false;
		public Object result;
		public Throwable error = null;
		public PendingCall(Object result) {this.result = result;}
	}
	
	public PendingCallTable() {
		pending = new HashMap();
	}
	
	public synchronized Long createCall() {
		Long id = new Long(nextId++);
		pending.put(id, new PendingCall(null));
		return id;
	}
	
	public synchronized long allocateId() {
		return nextId++;
	}
	
	public synchronized void setResult(Long id, Object result) {
		// An id not in the table makes this throw NullPointerException.
		PendingCall call = (PendingCall)pending.get(id);
		call.result = result;
	}
	
	public synchronized PendingCall getPendingCall(Long id) {
		return (PendingCall)pending.get(id);
	}
	
	public synchronized PendingCall removePendingCall(Long id) {
		return (PendingCall)pending.remove(id);
	}	

	/**
	 * Ends every call still in the table with the error, waking the callers that wait for it.
	 */
	public synchronized void failAll(Throwable error) {
		for (Iterator it = pending.values().iterator(); it.hasNext();) {
			PendingCall call = (PendingCall)it.next();
			// Each call's own monitor is taken, so only threads waiting on that call object are
			// woken.
			synchronized(call) {
				call.done = true;
				call.error = error;
				call.notify();
			}
		}
	}
}
