package com.jalvivik.jnbcore;

/**
 * The numbers both sides give the dispatcher operations and the dispatcher paths. An operation's
 * id is its index in OPERATIONS; 58 is ping and 59 shutdown, which the servers answer
 * themselves.
 */
public final class IdUtil {
	private static final String[] TYPES = {"Int", "Short", "Long", "Float", "Double", "Char", "Byte", "Boolean", "Object"};
	private static final String[] CALL_TYPES = {"void", "int", "short", "long", "float", "double", "char", "byte", "boolean", "object"};

	private static final java.util.List OPERATIONS = new java.util.ArrayList();
	static {
		OPERATIONS.add("construct");
		add("", CALL_TYPES, "StaticCall");
		add("", CALL_TYPES, "VirtualCall");
		add("get", TYPES, "InstanceField");
		add("set", TYPES, "InstanceField");
		add("get", TYPES, "StaticField");
		add("set", TYPES, "StaticField");
		OPERATIONS.add("release");
		OPERATIONS.add("ping");
		OPERATIONS.add("shutdown");
		OPERATIONS.add("getValue");
		OPERATIONS.add("getValueArray");
		OPERATIONS.add("addByValueClass");
		OPERATIONS.add("poll");
		add("get", TYPES, "InstanceProperty");
		add("set", TYPES, "InstanceProperty");
		add("get", TYPES, "StaticProperty");
		add("set", TYPES, "StaticProperty");
		OPERATIONS.add("addStaticEvent");
		OPERATIONS.add("addInstanceEvent");
		OPERATIONS.add("removeStaticEvent");
		OPERATIONS.add("removeInstanceEvent");
	}

	private static final String[] PATHS = {"/JNBDispatcher", "/JNBDotNetDispatcher"};

	private IdUtil() {}

	private static void add(String prefix, String[] types, String suffix) {
		for (int i = 0; i < types.length; i++)
			OPERATIONS.add(prefix + types[i] + suffix);
	}

	/**
	 * @return the Integer id of the operation, or -1 for an unknown name.
	 */
	public static Object toMethodId(String operation) {
		return Integer.valueOf(OPERATIONS.indexOf(operation));
	}

	/**
	 * @return the operation's name, or null for an unknown id.
	 */
	public static String toMethodName(int methodId) {
		return methodId >= 0 && methodId < OPERATIONS.size() ? (String)OPERATIONS.get(methodId) : null;
	}

	/**
	 * @return the Integer id of a dispatcher path (1 for /JNBDispatcher), 0 for another path.
	 */
	public static Object toObjectId(String path) {
		return Integer.valueOf(java.util.Arrays.asList(PATHS).indexOf(path) + 1);
	}
}
