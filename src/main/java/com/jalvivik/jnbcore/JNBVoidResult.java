package com.jalvivik.jnbcore;

/**
 * The result of a call that returns nothing.
 */
public final class JNBVoidResult {
}
