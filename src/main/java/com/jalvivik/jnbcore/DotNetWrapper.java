package com.jalvivik.jnbcore;

/**
 * A Java object that stands for another value when passed across the bridge.
 */
public interface DotNetWrapper {
	Object getWrappedValue();
}
