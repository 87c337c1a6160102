/*
 * Keeps the name and return type from a method's head row, and its parameter and modifier rows
 * exactly as DotNetClassInfo passed them.
 */
package com.jalvivik.jnbproxy;

/**
 * One method of a type described by DotNetClassInfo.
 */
public final class DotNetMethodInfo {
	public String	methodName;
	public String	returnClass;
	public String[]	paramClasses;
	public String[]	modifiers;

	DotNetMethodInfo(String[] head, String[] paramClasses, String[] modifiers) {
		methodName = head[1];
		returnClass = head[2];
		this.paramClasses = paramClasses;
		this.modifiers = modifiers;
	}

	public boolean isGeneratable() {
		// Both checks must pass, so a &, * or ` in the return type alone leaves the method out.
		return DotNetClassInfo.isGeneratable(paramClasses) && DotNetClassInfo.isGeneratable(new String[] {returnClass});
	}
}
