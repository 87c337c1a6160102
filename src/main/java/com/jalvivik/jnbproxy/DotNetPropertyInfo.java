package com.jalvivik.jnbproxy;

/**
 * One property of a type described by DotNetClassInfo; indexerClasses are the index types of an
 * indexer, empty otherwise.
 */
public final class DotNetPropertyInfo {
	public String	propertyName;
	public String	propertyType;
	public boolean	hasGetMethod;
	public boolean	hasSetMethod;
	public String[]	indexerClasses;
	public String[]	modifiers;

	DotNetPropertyInfo(String[] head, String[] indexerClasses, String[] modifiers) {
		propertyName = head[1];
		propertyType = head[2];
		hasGetMethod = Boolean.valueOf(head[3]).booleanValue();
		hasSetMethod = Boolean.valueOf(head[4]).booleanValue();
		this.indexerClasses = indexerClasses;
		this.modifiers = modifiers;
	}

	public boolean isGeneratable() {
		return DotNetClassInfo.isGeneratable(indexerClasses) && DotNetClassInfo.isGeneratable(new String[] {propertyType});
	}
}
