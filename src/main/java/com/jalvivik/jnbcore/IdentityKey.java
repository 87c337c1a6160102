/*
 * Wraps an object so map lookups match only that same reference, hashing on its class.
 */
package com.jalvivik.jnbcore;

final class IdentityKey {
	private Object key;
	public IdentityKey(Object key) { this.key = key; }
	public boolean equals(Object o) {
		if (key == ((IdentityKey)o).key)
			return true;
		else
			return false;
	}
	public int hashCode() {
		return key.getClass().hashCode();
	}
}
