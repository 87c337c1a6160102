package com.jalvivik.jnbproxy;

/**
 * One field of a type described by DotNetClassInfo; className is the field's type.
 */
public final class DotNetFieldInfo {
	public String	fieldName;
	public String	className;
	public String	fieldValue;
	public String[]	modifiers;

	DotNetFieldInfo(String[] head, String[] modifiers) {
		fieldName = head[1];
		className = head[2];
		fieldValue = head[3];
		this.modifiers = modifiers;
	}

	public boolean isGeneratable() {
		return DotNetClassInfo.isGeneratable(new String[] {className});
	}
}
