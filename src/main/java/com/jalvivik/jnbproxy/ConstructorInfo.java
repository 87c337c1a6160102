/*
 * Reads a reflected constructor into plain fields: its parameter and exception type names come
 * from MethodInfo.names, and isVarArgs tells whether its last parameter is variable-arity.
 */
package com.jalvivik.jnbproxy;

import java.lang.reflect.Constructor;

/**
 * One public constructor of a class described by ClassInfo.
 */
public final class ConstructorInfo {
	public String[]		parameterTypes;
	public String[]		exceptionTypes;
	public boolean		isVarArgs;

	public ConstructorInfo(Constructor constructor) {
		parameterTypes = MethodInfo.names(constructor.getParameterTypes());
		exceptionTypes = MethodInfo.names(constructor.getExceptionTypes());
		isVarArgs = constructor.isVarArgs();
	}
}
