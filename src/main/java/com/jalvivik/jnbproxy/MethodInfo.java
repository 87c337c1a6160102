/*
 * Copies a reflected method's name, its return, parameter and exception type names, and its
 * varargs and static flags into plain fields; names is shared with ConstructorInfo.
 */
package com.jalvivik.jnbproxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * One public method of a class described by ClassInfo; type names are those of Class.getName().
 */
public final class MethodInfo {
	public String		name;
	public String		returnType;
	public String[]		parameterTypes;
	public String[]		exceptionTypes;
	public boolean		isVarArgs;
	public boolean		isStatic;

	public MethodInfo(Method method) {
		name = method.getName();
		returnType = method.getReturnType().getName();
		parameterTypes = names(method.getParameterTypes());
		exceptionTypes = names(method.getExceptionTypes());
		isVarArgs = method.isVarArgs();
		isStatic = Modifier.isStatic(method.getModifiers());
	}

	/**
	 * Keeps the input order, and an empty array gives an empty array, so a method with no
	 * parameters has zero parameter types; array types come out in JVM form, e.g. int[] as "[I".
	 */
	static String[] names(Class[] classes) {
		String[] names = new String[classes.length];
		for (int i = 0; i < classes.length; i++)
			names[i] = classes[i].getName();
		return names;
	}
}
