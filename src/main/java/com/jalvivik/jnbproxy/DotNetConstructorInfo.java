package com.jalvivik.jnbproxy;

/**
 * One public constructor of a type described by DotNetClassInfo.
 */
public final class DotNetConstructorInfo {
	public String[]	paramClasses;

	DotNetConstructorInfo(String[] paramClasses) {
		this.paramClasses = paramClasses;
	}

	public boolean isGeneratable() {
		return DotNetClassInfo.isGeneratable(paramClasses);
	}
}
