package com.jalvivik.jnbproxy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * One public field of a class described by ClassInfo: its modifiers in one text, such as
 * "public static final", and the type names of its annotations.
 */
public final class FieldInfo {
	public String		name;
	public String		type;
	public String		modifiers;
	public String[]		annotations;

	public FieldInfo(Field field) {
		name = field.getName();
		type = field.getType().getName();
		modifiers = Modifier.toString(field.getModifiers());
		Annotation[] declared = field.getDeclaredAnnotations();
		annotations = new String[declared.length];
		for (int i = 0; i < declared.length; i++)
			annotations[i] = declared[i].annotationType().getName();
	}
}
