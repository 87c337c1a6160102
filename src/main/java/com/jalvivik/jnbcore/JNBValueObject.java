package com.jalvivik.jnbcore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * A Java object sent by value: as its public fields, or, for a Java bean, as the properties that
 * have both a getter and a setter (named by what follows "get").
 */
public final class JNBValueObject {
	private final Object object;
	private final boolean isJavaBean;

	public JNBValueObject(Object object, boolean isJavaBean) {
		this.object = object;
		this.isJavaBean = isJavaBean;
	}

	public Object getObject() {
		return object;
	}

	public boolean isJavaBean() {
		return isJavaBean;
	}

	public HashMap getFields() {
		HashMap fields = new HashMap();
		Class cls = object.getClass();
		try {
			if (isJavaBean) {
				Method[] methods = cls.getMethods();
				for (int i = 0; i < methods.length; i++) {
					String name = methods[i].getName();
					if (!name.startsWith("get") || name.length() < 4 || methods[i].getParameterTypes().length != 0
							|| Modifier.isStatic(methods[i].getModifiers()))
						continue;
					try {
						cls.getMethod("set" + name.substring(3), new Class[] {methods[i].getReturnType()});
					} catch (NoSuchMethodException e) {
						continue;
					}
					fields.put(name.substring(3), methods[i].invoke(object, new Object[0]));
				}
			} else {
				Field[] publicFields = cls.getFields();
				for (int i = 0; i < publicFields.length; i++)
					if (!Modifier.isStatic(publicFields[i].getModifiers()))
						fields.put(publicFields[i].getName(), publicFields[i].get(object));
			}
		} catch (Exception e) {
			throw new IllegalStateException(cls.getName() + ": " + e);
		}
		return fields;
	}
}
