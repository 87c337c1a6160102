package standin.net;

import com.jalvivik.jnbcore.ByValueMarker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the .NET side's describer of .NET types, com.jalvivik.jnbproxy.ClassDescriber,
 * which the Java side calls (ClassNameMapper.getClassDescription) to generate the proxy class of
 * a type it has no proxy for. It describes a stand-in .NET type by reflecting over its Java class,
 * in the rows com.jalvivik.jnbproxy.DotNetClassInfo reads: the public members the class declares;
 * get_X/set_X methods as property X; add_X methods as the adders of event X; a static final
 * primitive or String field as a constant. A java.lang.Short stands for .NET's unsigned System.Byte
 * (which the Java side takes as short), so a stand-in can have Int16 and Byte overloads. A by-value
 * type lists the ByValue*Marker it implements among its interfaces.
 */
public class com_jalvivik_jnbproxy_ClassDescriber {
	public static String[][] classInfoDump(String netName) throws ClassNotFoundException {
		Class type = standin.DotNetServer.netClass(netName);
		List rows = new ArrayList();
		Class[] nested = type.getDeclaredClasses();
		Class parent = type.getSuperclass();
		rows.add(new String[] {netName, parent != null && isStandIn(parent) ? netType(parent) : null,
			String.valueOf(type.isInterface()), String.valueOf(Modifier.isAbstract(type.getModifiers()) && !type.isInterface()),
			String.valueOf(type.isEnum())});
		String[] interfaces = netTypes(type.getInterfaces());
		rows.add(type.isEnum() ? new String[] {"com.jalvivik.jnbcore.EnumProxyMarker"} : interfaces);
		rows.add(netTypes(nested));
		String[] flags = new String[nested.length];
		for (int i = 0; i < nested.length; i++)
			flags[i] = String.valueOf(nested[i].isInterface());
		rows.add(flags);
		Object[] constants = type.getEnumConstants();
		String[] enumNames = null;
		if (constants != null) {
			enumNames = new String[constants.length];
			for (int i = 0; i < constants.length; i++)
				enumNames[i] = ((Enum)constants[i]).name();
		}
		rows.add(enumNames);
		if (type.isEnum())
			return (String[][])rows.toArray(new String[rows.size()][]);

		Field[] fields = type.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			int mods = fields[i].getModifiers();
			if (!Modifier.isPublic(mods))
				continue;
			Class t = fields[i].getType();
			boolean literal = Modifier.isStatic(mods) && Modifier.isFinal(mods) && (t.isPrimitive() || t == String.class);
			String value = null;
			if (literal) {
				try {
					value = String.valueOf(fields[i].get(null));
				} catch (IllegalAccessException e) {
				}
			}
			rows.add(new String[] {"field", fields[i].getName(), netType(t), value});
			List words = new ArrayList();
			if (Modifier.isStatic(mods))
				words.add("static");
			if (literal)
				words.add("literal");
			else if (Modifier.isFinal(mods))
				words.add("initonly");
			rows.add(words.toArray(new String[words.size()]));
		}

		Map getters = new TreeMap(), setters = new TreeMap();
		Method[] methods = type.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!Modifier.isPublic(m.getModifiers()) || m.isSynthetic())
				continue;
			String name = m.getName();
			if (name.startsWith("get_") || name.startsWith("set_")) {
				(name.startsWith("get_") ? getters : setters).put(name.substring(4), m);
				continue;
			}
			rows.add(new String[] {"method", name, netType(m.getReturnType())});
			rows.add(netTypes(m.getParameterTypes()));
			List words = modifiers(m);
			if (m.isVarArgs())
				words.add("params");
			if (name.startsWith("add_"))
				words.add("event");
			rows.add(words.toArray(new String[words.size()]));
		}

		Constructor[] constructors = type.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			rows.add(new String[] {"constructor"});
			rows.add(netTypes(constructors[i].getParameterTypes()));
		}

		Map properties = new TreeMap(setters);
		properties.putAll(getters);
		for (java.util.Iterator it = properties.keySet().iterator(); it.hasNext();) {
			String name = (String)it.next();
			Method getter = (Method)getters.get(name), setter = (Method)setters.get(name);
			Class[] indexes = getter != null ? getter.getParameterTypes() : Arrays.copyOf(setter.getParameterTypes(), setter.getParameterCount() - 1);
			Class t = getter != null ? getter.getReturnType() : setter.getParameterTypes()[indexes.length];
			rows.add(new String[] {"property", name, netType(t), String.valueOf(getter != null), String.valueOf(setter != null)});
			rows.add(netTypes(indexes));
			List words = modifiers((Method)properties.get(name));
			rows.add(words.toArray(new String[words.size()]));
		}
		return (String[][])rows.toArray(new String[rows.size()][]);
	}

	private static List modifiers(Method m) {
		List words = new ArrayList();
		if (Modifier.isStatic(m.getModifiers()))
			words.add("static");
		if (Modifier.isAbstract(m.getModifiers()))
			words.add("abstract");
		return words;
	}

	private static boolean isStandIn(Class type) {
		return type.getName().startsWith("standin.net.");
	}

	public static String[] netTypes(Class[] types) {
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = netType(types[i]);
		return names;
	}

	private static final String[][] BUILT_IN = {
		{"void", "System.Void"}, {"boolean", "System.Boolean"}, {"byte", "System.SByte"}, {"char", "System.Char"},
		{"short", "System.Int16"}, {"int", "System.Int32"}, {"long", "System.Int64"}, {"float", "System.Single"},
		{"double", "System.Double"}, {"java.lang.String", "System.String"}, {"java.lang.Short", "System.Byte"}};

	/**
	 * The .NET name of a Java type of the stand-in; a by-value marker keeps its name, and any other
	 * Java class that is no stand-in .NET type is System.Object.
	 */
	static String netType(Class type) {
		if (type.isArray())
			return netType(type.getComponentType()) + "[]";
		for (int i = 0; i < BUILT_IN.length; i++)
			if (BUILT_IN[i][0].equals(type.getName()))
				return BUILT_IN[i][1];
		if (!isStandIn(type))
			return ByValueMarker.class.isAssignableFrom(type) ? type.getName() : "System.Object";
		return type.getName().substring("standin.net.".length()).replace('_', '.').replace('$', '+');
	}
}
