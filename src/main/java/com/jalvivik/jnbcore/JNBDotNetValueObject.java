package com.jalvivik.jnbcore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A proxy of a .NET value sent by value, as its fields: the proxy keeps each in m_&lt;name&gt;
 * behind Get_&lt;name&gt; and Set_&lt;name&gt; (FieldGenerator).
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
		Method[] getters = object.getClass().getMethods();
		try {
			for (int i = 0; i < getters.length; i++)
				if (getters[i].getName().startsWith("Get_") && getters[i].getParameterCount() == 0 && !Modifier.isStatic(getters[i].getModifiers()))
					fields.put(getters[i].getName().substring(4), getters[i].invoke(object));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.toString());
		}
		return fields;
	}
}
