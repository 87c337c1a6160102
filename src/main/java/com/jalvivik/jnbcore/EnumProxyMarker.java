package com.jalvivik.jnbcore;

/**
 * Marks a proxy of a .NET enum.
 */
public interface EnumProxyMarker {
}
