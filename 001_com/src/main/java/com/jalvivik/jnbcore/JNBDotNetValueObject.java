package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A proxy of a .NET value sent by value, as its public fields.
 */
public final class JNBDotNetValueObject {
	private final Object object;

	public JNBDotNetValueObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public HashMap getFields() {
		HashMap fields = new HashMap();
		Field[] publicFields = object.getClass().getFields();
		try {
			for (int i = 0; i < publicFields.length; i++)
				if (!Modifier.isStatic(publicFields[i].getModifiers()))
					fields.put(publicFields[i].getName(), publicFields[i].get(object));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
		return fields;
	}
}
