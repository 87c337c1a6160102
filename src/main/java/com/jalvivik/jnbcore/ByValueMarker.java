package com.jalvivik.jnbcore;

/**
 * Marks a proxy of a .NET type that is passed by value.
 */
public interface ByValueMarker {
}
