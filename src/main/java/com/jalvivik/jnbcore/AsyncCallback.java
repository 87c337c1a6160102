package com.jalvivik.jnbcore;

/**
 * A delegate whose calls .NET does not wait for.
 */
public interface AsyncCallback extends DelegateMarker {
}
