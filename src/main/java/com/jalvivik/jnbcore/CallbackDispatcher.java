package com.jalvivik.jnbcore;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Vector;

/**
 * Dispatcher for a Java proxy of a .NET delegate. The invocation handler
 * of the proxy holds a reference to this object and enqueues incoming
 * callback requests to the queue inside it. A thread listens on the queue
 * and services each callback request, reporting the result back through
 * one of the endCallback methods.
 */

public class CallbackDispatcher implements Serializable {

	/**
	 * The queue of pending callbacks.
	 */
	private Vector callbackQueue = new Vector();
	
	/**
	 * Results of callback requests are stored here,
	 * keyed by callback id.
	 */
	private PendingCallTable callbackResultPool = new PendingCallTable();
	
	
	private Object lock = null;
	
  /**
   * Indicates if this callback is active or not. When the callback is killed,
   * this flag is set to false and all queued callbacks are discarded.
   * The proxy is also removed from the CallbackFactory.
   */
	private boolean open = true;
	/**
	 * Id of the callback proxy. It is used to find the proxy at construction and to remove it from
	 * CallbackFactory when killed.
	 */
	protected long proxyId;
  
  /** 
    * Tell this object to kill itself - eliminating all outstanding callbacks and unregistering from the CallbackFactory. 
    * Callers still waiting for a result get an IllegalStateException.
    */
  public void killCallback() {
    // Holding the queue monitor orders this with addToCallbackQueue, so nothing is queued after
    // the clear.
    synchronized(callbackQueue) {
      open = false;
      callbackQueue.clear();
      CallbackFactory.removeProxy(proxyId);
      callbackResultPool.failAll(new IllegalStateException(MessageBundle.getMessage("CALLBACKDISPATCHER_KILLCALLBACK")));
    }
  }
   
   /**
    * Adds a latest callback request to the end of the queue.
		*
    * @param cbInfo
    * The info object holding information about the callback that 
    * is about to be invoked.
    */
  public void addToCallbackQueue(CallbackInfo cbInfo) {
    synchronized(callbackQueue) {
      // Requests arriving after killCallback are dropped; a caller waiting for the result fails.
      if(open) {
        callbackQueue.add(cbInfo);
        // Wakes at most one thread blocked in waitForCallback, matching the single item added.
        callbackQueue.notify();
      } else {
        callbackResultPool.failAll(new IllegalStateException(MessageBundle.getMessage("CALLBACKDISPATCHER_KILLCALLBACK")));
      }
    }
  }
  
/**
 * Returns the table of pending callback results.
 */
public PendingCallTable getCallbackResultPool() {
	return callbackResultPool;
}


  /**
   * Constructor. Waits until the proxy with the given id is registered,
   * then attaches this dispatcher to its invocation handler.
   */
  public CallbackDispatcher(long proxyID) {
  	this.proxyId = proxyID;
  	Proxy proxy = null;
  	// Polls every 100 ms until CallbackFactory holds a proxy for this id. There is no timeout, so
  	// the caller blocks until registration.
  	while (proxy == null) {
  		try {
  			Thread.sleep(100);
  		} catch (InterruptedException e) {
  			// ignore, just keep looking until we can get the proxy object
  		}
  		proxy = (Proxy) CallbackFactory.getRegisteredProxy(proxyID);
  	}
  	((CallbackTarget)(Proxy.getInvocationHandler(proxy))).setDispatcher(this);
  } // CallbackDispatcher

  
  /**
   * The dispatcher thread invokes this method to wait and listen on the 
   * callback queue. This method pulls the head item off the queue.
   * @return
   * The head item off the queue, or null if none arrived within a second.
   */
  public CallbackInfo waitForCallback() {
    synchronized(callbackQueue) {
      try {
        // An item already queued is returned at once, without waiting.
        if (callbackQueue.size() != 0) {
          return (CallbackInfo)callbackQueue.remove(0);
        } else {
          // Waits at most one second. A timeout or wakeup with nothing queued returns null, so the
          // caller must loop and treat null as no work.
          callbackQueue.wait(1000);
          if(callbackQueue.size() != 0) {
            return (CallbackInfo)callbackQueue.remove(0);
          } else {
            return null;
          }
        }
      } catch (InterruptedException e) {
        // An interrupt is reported as null, the same as a timeout.
        return null;
      }
    }
  } // waitForCallback
  
 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, int result)  {

    // The pending call must already be in the table, since synchronizing on null throws. done and
    // result are set before notify, under the monitor the waiting caller blocks on.
    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			// The primitive is boxed to fit the Object result slot, as in the other overloads.
			call.result = new Integer(result);
      call.notify();
   }
  } // endCallback

  
 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, short result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Short(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, long result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Long(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, float result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Float(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, double result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Double(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, char result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Character(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, byte result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Byte(result);
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, boolean result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = new Boolean(result);
      call.notify();
   }
  } // endCallback


 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
	public void endCallback(long callbackId, String result)  {

		PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
		synchronized(call) {
			call.done = true;
			call.result = result;
			call.notify();
		}
	} // endCallback

 /**
  * The dispatcher thread invokes a relevant endCallback for the particular
  * return type. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param result
  * The callback return value.
  */
  public void endCallback(long callbackId, Object result)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			call.result = result; 
      call.notify();
   }
  } // endCallback

 /**
  * The dispatcher thread invokes an endCallbackException method when a callback
  * returns with an error result. 
  * 
  * @param callbackId
  * The id of the callback invocation.
  * 
  * @param ex
  * The exception that needs to be thrown in place 
  * of a normal return value.
  */
  public void endCallbackException(long callbackId, Object ex)  {

    PendingCallTable.PendingCall call = callbackResultPool.getPendingCall(new Long(callbackId));
    synchronized(call) {
      call.done = true;
			// ex must be a Throwable. The waiting caller finds it in error instead of result.
			call.error = (Throwable) ex;
      call.notify();
   }
  } // endCallbackException

} // CallbackDispatcher
