/*
 * Declares a key-value store for callback details, with constant keys for thread, target object
 * and target method values.
 */
package com.jalvivik.jnbcore;

/**
 * An event callback context.
 */
public interface CallbackContext {
	String isThreadKey = "isThreadTrue";
	String threadIdKey = "threadID";
	String targetObjectIdKey = "targetObjectID";
	String targetMethodIdKey = "targetMethodID";
	String targetMethodNameKey = "targetMethodName";

	Object getValue(String s);

	void putValue(String s, Object o);
}
