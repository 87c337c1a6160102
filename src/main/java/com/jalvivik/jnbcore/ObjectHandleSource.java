package com.jalvivik.jnbcore;

/**
 * Marker of the bridge's classes that hand out or use object handles.
 */
public interface ObjectHandleSource {
}
