package com.jalvivik.jnbproxy;

import java.util.ArrayList;

/**
 * The .NET side's description of one .NET type, read from the rows its describer returns (the
 * .NET mirror of ClassInfo.classInfoDump). Type names are .NET names ("System.Int32", "A.B+C").
 * <pre>
 * row 0    className, superclassName (null: none), isInterface, isAbstract, isEnum
 * row 1    interfaces
 * row 2    nestedClasses
 * row 3    nestedInterfaceFlags, "true" or "false" per nested class
 * row 4    enumNames (null: not an enum)
 * then the members, each a row starting with its kind and the rows that follow it:
 *          "field", name, type, value (null: none)   | modifiers
 *          "method", name, returnType                | parameter types | modifiers
 *          "constructor"                             | parameter types
 *          "property", name, type, hasGet, hasSet    | index types     | modifiers
 * </pre>
 * Modifiers are words: static, abstract, literal (a constant), initonly (readonly), params (a
 * param array last), event (the add_ method of an event).
 */
public final class DotNetClassInfo {
	public String					className;
	public String					superclassName;
	public String[]					interfaces;
	public String[]					nestedClasses;
	public String[]					nestedInterfaceFlags;
	public String[]					enumNames;
	public boolean					isInterface;
	public boolean					isAbstract;
	public boolean					isEnum;
	public DotNetFieldInfo[]		fields;
	public DotNetMethodInfo[]		methods;
	public DotNetConstructorInfo[]	constructors;
	public DotNetPropertyInfo[]		properties;

	public DotNetClassInfo(String[][] rows) throws DotNetMemberParseException {
		className = rows[0][0];
		superclassName = rows[0][1];
		isInterface = Boolean.valueOf(rows[0][2]).booleanValue();
		isAbstract = Boolean.valueOf(rows[0][3]).booleanValue();
		isEnum = Boolean.valueOf(rows[0][4]).booleanValue();
		interfaces = rows[1];
		nestedClasses = rows[2];
		nestedInterfaceFlags = rows[3];
		enumNames = rows[4];
		ArrayList f = new ArrayList(), m = new ArrayList(), c = new ArrayList(), p = new ArrayList();
		for (int i = 5; i < rows.length; i++) {
			String kind = rows[i][0];
			if (kind.equals("field"))
				f.add(new DotNetFieldInfo(rows[i], rows[++i]));
			else if (kind.equals("method"))
				m.add(new DotNetMethodInfo(rows[i], rows[++i], rows[++i]));
			else if (kind.equals("constructor"))
				c.add(new DotNetConstructorInfo(rows[++i]));
			else if (kind.equals("property"))
				p.add(new DotNetPropertyInfo(rows[i], rows[++i], rows[++i]));
			else
				throw new DotNetMemberParseException(className + ": " + kind);
		}
		fields = (DotNetFieldInfo[])f.toArray(new DotNetFieldInfo[f.size()]);
		methods = (DotNetMethodInfo[])m.toArray(new DotNetMethodInfo[m.size()]);
		constructors = (DotNetConstructorInfo[])c.toArray(new DotNetConstructorInfo[c.size()]);
		properties = (DotNetPropertyInfo[])p.toArray(new DotNetPropertyInfo[p.size()]);
	}

	/**
	 * By-reference, pointer and generic types ("System.Int32&amp;", "T*", "List`1") have no proxy,
	 * so a member that uses one is left out of the proxy class.
	 */
	static boolean isGeneratable(String[] types) {
		for (int i = 0; i < types.length; i++)
			if (types[i].indexOf('&') >= 0 || types[i].indexOf('*') >= 0 || types[i].indexOf('`') >= 0)
				return false;
		return true;
	}
}
