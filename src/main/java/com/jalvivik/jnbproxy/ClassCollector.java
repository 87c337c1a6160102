package com.jalvivik.jnbproxy;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The classes a ClassTree has added, each once, in the order they were added.
 */
public final class ClassCollector {
	private LinkedHashSet classes = new LinkedHashSet();

	public void add(Class classObject) {
		classes.add(classObject);
	}

	/**
	 * @return the names of the classes, as Class.getName() gives them, in the order added.
	 */
	public String[] collectNames() {
		String[] names = new String[classes.size()];
		Iterator it = classes.iterator();
		for (int i = 0; i < names.length; i++)
			names[i] = ((Class)it.next()).getName();
		return names;
	}
}
