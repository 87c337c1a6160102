package com.jalvivik.jnbcore;

/**
 * This class is a utility class for callbacks.
 * 
 */
public final class Callbacks {
  /** No instances. */
  private Callbacks() {
  }

  /**
   * Releases the callback registered for the given delegate proxy.
   *
   * @param  marker Delegate proxy to be released
   */
  public static void releaseCallback(DelegateMarker marker) {
    // The marker identifies the delegate proxy whose callback is dropped from the registry
    // singleton.
    CallbackRegistry.getInstance().unregister(marker);
  }
}
