package com.jalvivik.jnbcore;

/**
 * Marks the Java interface of a .NET delegate; an object implementing it handles the delegate's
 * calls.
 */
public interface DelegateMarker {
}
