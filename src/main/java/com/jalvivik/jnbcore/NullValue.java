package com.jalvivik.jnbcore;

/**
 * Stands for a null value in the NativeImpl table of a .NET map proxy, a Hashtable, which cannot
 * hold null; it is written as null.
 */
public final class NullValue {
}
