/*
 * Pairs a one-byte type code with a Java Class, both public and mutable.
 */
package com.jalvivik.jnbcore;

final class TypeHandle {
	public byte typeCode;
	public Class type;
	public TypeHandle(byte typeCode, Class type) {
		this.typeCode = typeCode;
		this.type = type;
	}
}
