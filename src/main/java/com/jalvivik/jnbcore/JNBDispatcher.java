/*
 * Turns an operation id into its name, then branches on that name to construct an object, call a
 * method, read or write a field, release an object or return objects by value. Methods and
 * constructors are found by matching the signature's type strings against the class's public
 * members. Arguments go through ArgConverter when the context carries SOAP_ARGS_KEY, or else
 * through BinaryArgConverter. Each reflective step runs on the current thread, or through
 * ThreadTrueInvoker with the caller's threadId when isThreadTrue is set. The helpers are static,
 * and the one instance keeps no state.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.convert.BinaryArgConverter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Carries out on Java objects the operations a .NET caller asks for. The operations and their
 * context keys are those DotNetSideProxy sends the other way: construct (className, signature,
 * args), the static and virtual calls (className or objID, methodName, signature, args), the
 * field reads and writes (className or objID, fieldName, signature, val), release (objID),
 * getValue (objID, isJavaBean), getValueArray (objIDs, isJavaBean) and addByValueClass
 * (className, isJavaBean). The typed operations return the primitive value; objects go back
 * through ObjectRegistry.wrapForDotNet.
 */
public final class JNBDispatcher implements ObjectHandleSource, BridgeThrowable {
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static final JNBDispatcher instance = new JNBDispatcher();

	/**
	 * The context key a reader sets when the arguments came as SOAP, where ArgConverter converts
	 * them; BinaryArgConverter converts those of the binary format.
	 */
	public static final String SOAP_ARGS_KEY = "soapArgs";

	private JNBDispatcher() {}

	public static JNBDispatcher getInstance() {
		return instance;
	}

	public Object call(int methodId, CallbackContext ctx, boolean isThreadTrue, byte[] threadId) throws Exception {
		String op = IdUtil.toMethodName(methodId);
		// A null name means IdUtil knows no operation for this id.
		if (op == null)
			throw new BridgeFault("Unknown operation id " + methodId);

		if (op.equals("construct")) {
			Class cls = TypeLoader.loadClass((String)ctx.getValue("className"));
			Object[] signature = signature(ctx);
			Constructor constructor = (Constructor)findMember(cls.getConstructors(), cls.getName(), signature);
			return ObjectRegistry.wrapForDotNet(
				newInstance(constructor, convertArgs(ctx, signature), isThreadTrue, threadId));
		}
		// The suffix picks the kind of call and the prefix picks the reply: "void..." gives
		// JNBVoidResult, "object..." wraps the result for .NET, and any other prefix returns the
		// value as it is, boxed if primitive.
		if (op.endsWith("StaticCall") || op.endsWith("VirtualCall")) {
			Object target = op.endsWith("VirtualCall") ? target(ctx) : null;
			// A virtual call searches the target's runtime class, so a method declared by its
			// subclass is found; a static call loads the class by name.
			Class cls = target != null ? target.getClass() : TypeLoader.loadClass((String)ctx.getValue("className"));
			Object[] signature = signature(ctx);
			Method method = (Method)findMember(cls.getMethods(), (String)ctx.getValue("methodName"), signature);
			// publicMethod swaps in the same method from a public type, since a public method of a
			// non-public class can fail reflective access from another package.
			Object result = invoke(publicMethod(method), target, convertArgs(ctx, signature), isThreadTrue, threadId);
			return op.startsWith("void") ? new JNBVoidResult() : op.startsWith("object") ? ObjectRegistry.wrapForDotNet(result) : result;
		}
		if (op.endsWith("InstanceField") || op.endsWith("StaticField")) {
			Object target = op.endsWith("InstanceField") ? target(ctx) : null;
			Class cls = target != null ? target.getClass() : TypeLoader.loadClass((String)ctx.getValue("className"));
			// getField finds only public fields, inherited ones included, and throws
			// NoSuchFieldException for any other name.
			Field field = cls.getField((String)ctx.getValue("fieldName"));
			// "getObject" must be tested before "get", because every getObject operation also
			// starts with "get".
			if (op.startsWith("getObject"))
				return ObjectRegistry.wrapForDotNet(getField(field, target, isThreadTrue, threadId));
			if (op.startsWith("get"))
				return getField(field, target, isThreadTrue, threadId);
			// A write converts its single value with the signature string, unlike calls, which
			// convert an array of arguments.
			Object value = ctx.getValue(SOAP_ARGS_KEY) != null ? ArgConverter.convert((String)ctx.getValue("signature"), ctx.getValue("val"))
				: BinaryArgConverter.convertArg((String)ctx.getValue("signature"), ctx.getValue("val"));
			setField(field, target, value, isThreadTrue, threadId);
			return new JNBVoidResult();
		}
		if (op.equals("release")) {
			ObjectRegistry.releaseObjectByLongId((Long)ctx.getValue("objID"));
			return new JNBVoidResult();
		}
		// A missing flag, or any value but Boolean.TRUE, counts as false.
		boolean isJavaBean = Boolean.TRUE.equals(ctx.getValue("isJavaBean"));
		if (op.equals("getValue"))
			return new JNBValueObject(target(ctx), isJavaBean);
		if (op.equals("getValueArray")) {
			// The values come back in the same order as the ids.
			long[] ids = (long[])ctx.getValue("objIDs");
			Object[] values = new Object[ids.length];
			for (int i = 0; i < ids.length; i++)
				values[i] = new JNBValueObject(ObjectRegistry.getObjectByLongId(Long.valueOf(ids[i])), isJavaBean);
			return values;
		}
		if (op.equals("addByValueClass")) {
			ClassRegistry.addByValueClass(TypeLoader.loadClass((String)ctx.getValue("className")), isJavaBean);
			return new JNBVoidResult();
		}
		throw new BridgeFault("The Java side does not carry out " + op);
	}

	private static Object target(CallbackContext ctx) throws BridgeFault {
		// A virtual call or field access on an unknown id stops here with a BridgeFault that names
		// the id.
		Object target = ObjectRegistry.getObjectByLongId((Long)ctx.getValue("objID"));
		if (target == null)
			throw new BridgeFault("Unknown object id " + ctx.getValue("objID"));
		return target;
	}

	private static Object[] signature(CallbackContext ctx) {
		Object signature = ctx.getValue("signature");
		// Without a signature the member must take no parameters.
		return signature == null ? new Object[0] : BinaryArgConverter.unwrapArray(signature);
	}

	private static Object[] convertArgs(CallbackContext ctx, Object[] signature) throws Exception {
		Object args = ctx.getValue("args");
		// SOAP arguments arrive wrapped, so they are unwrapped before ArgConverter sees them; a
		// missing args value counts as an empty array on both paths.
		if (ctx.getValue(SOAP_ARGS_KEY) != null)
			return ArgConverter.convertArgs(signature, BinaryArgConverter.unwrapArray(args == null ? new Object[0] : args));
		return BinaryArgConverter.convertArgs(signature, args == null ? new Object[0] : args);
	}

	/**
	 * Finds the public method or constructor named so whose parameter types are those of the
	 * signature, or else the first one each of whose parameters takes the signature's type.
	 */
	private static Member findMember(Member[] members, String name, Object[] signature) throws Exception {
		// For example, {"I", "Ljava.lang.String;"} becomes {int.class, String.class}.
		Class[] types = new Class[signature.length];
		for (int i = 0; i < signature.length; i++)
			types[i] = toClass((String)signature[i]);
		Member match = null;
		for (int m = 0; m < members.length; m++) {
			Class[] params = members[m] instanceof Method ? ((Method)members[m]).getParameterTypes()
				: ((Constructor)members[m]).getParameterTypes();
			if (!members[m].getName().equals(name) || params.length != types.length)
				continue;
			// A member is exact when every parameter type is identical to the signature's type. It
			// is assignable when each reference parameter is the same type or a supertype; a
			// primitive must match exactly, so a long parameter never takes "I". A String
			// signature against an Object parameter is assignable but not exact.
			boolean exact = true, assignable = true;
			for (int i = 0; i < params.length; i++) {
				exact &= params[i] == types[i];
				assignable &= params[i] == types[i] || (!params[i].isPrimitive() && params[i].isAssignableFrom(types[i]));
			}
			// An exact match wins at once. Otherwise the first assignable member in array order is
			// used, and getMethods returns its members in no particular order.
			if (exact)
				return members[m];
			if (assignable && match == null)
				match = members[m];
		}
		if (match == null)
			throw new NoSuchMethodException(name + java.util.Arrays.asList(signature));
		return match;
	}

	/**
	 * The class of a signature: "I", "[I", "Ljava.lang.String;"; a .NET object id or
	 * System.Object stands for java.lang.Object.
	 */
	private static Class toClass(String signature) throws java.lang.ClassNotFoundException {
		// The replacement runs over the whole string, so an array descriptor naming a .NET object
		// id also turns into an Object array.
		String name = signature.replace("com.jalvivik.jnbcore.JNBObjID", "java.lang.Object")
			.replace("System.Object", "java.lang.Object");
		switch (name.charAt(0)) {
			case 'Z': return boolean.class;
			case 'B': return byte.class;
			case 'C': return char.class;
			case 'S': return short.class;
			case 'I': return int.class;
			case 'J': return long.class;
			case 'F': return float.class;
			case 'D': return double.class;
			// "Ljava.lang.String;" loses its leading L and trailing semicolon and becomes
			// java.lang.String; array descriptors such as "[I" fall to the default and go whole to
			// TypeLoader.
			case 'L': return TypeLoader.loadClass(name.substring(1, name.length() - 1));
			default: return TypeLoader.loadClass(name);
		}
	}

	/**
	 * A public method of a class that is not public is called through the public type that
	 * declares it.
	 */
	private static Method publicMethod(Method method) {
		if (Modifier.isPublic(method.getDeclaringClass().getModifiers()))
			return method;
		// Walks the declaring class and its superclasses, checking each one and, through
		// declaredByPublic, its interfaces; if none is public and has the method, the original is
		// returned.
		for (Class c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
			Method found = declaredByPublic(c, method);
			if (found != null)
				return found;
		}
		return method;
	}

	/**
	 * Searches recursively: a public type is asked for a method with the same name and parameter
	 * types, and then each of its superinterfaces is searched.
	 */
	private static Method declaredByPublic(Class c, Method method) {
		if (Modifier.isPublic(c.getModifiers())) {
			try {
				return c.getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
			}
		}
		Class[] interfaces = c.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Method found = declaredByPublic(interfaces[i], method);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Object newInstance(Constructor constructor, Object[] args, boolean isThreadTrue, byte[] threadId) throws Exception {
		// On the thread-true path ThreadTrueInvoker runs the constructor, passing threadId.
		if (isThreadTrue)
			return ThreadTrueInvoker.getInstance().invokeConstructor(constructor, args, threadId);
		return constructor.newInstance(args);
	}

	private static Object invoke(Method method, Object target, Object[] args, boolean isThreadTrue, byte[] threadId) throws Exception {
		if (isThreadTrue)
			return ThreadTrueInvoker.getInstance().invokeMethod(method, target, args, threadId);
		return method.invoke(target, args);
	}

	private static Object getField(Field field, Object target, boolean isThreadTrue, byte[] threadId) throws Exception {
		// On the thread-true path each primitive field is read with its typed getter and then
		// boxed; the direct path relies on Field.get, which boxes by itself.
		if (isThreadTrue) {
			ThreadTrueInvoker invoker = ThreadTrueInvoker.getInstance();
			Class type = field.getType();
			if (type == boolean.class) return Boolean.valueOf(invoker.getBooleanField(field, target, threadId));
			if (type == byte.class) return Byte.valueOf(invoker.getByteField(field, target, threadId));
			if (type == char.class) return Character.valueOf(invoker.getCharField(field, target, threadId));
			if (type == short.class) return Short.valueOf(invoker.getShortField(field, target, threadId));
			if (type == int.class) return Integer.valueOf(invoker.getIntField(field, target, threadId));
			if (type == long.class) return Long.valueOf(invoker.getLongField(field, target, threadId));
			if (type == float.class) return Float.valueOf(invoker.getFloatField(field, target, threadId));
			if (type == double.class) return Double.valueOf(invoker.getDoubleField(field, target, threadId));
			return invoker.getObjectField(field, target, threadId);
		}
		return field.get(target);
	}

	private static void setField(Field field, Object target, Object value, boolean isThreadTrue, byte[] threadId) throws Exception {
		if (isThreadTrue) {
			ThreadTrueInvoker invoker = ThreadTrueInvoker.getInstance();
			Class type = field.getType();
			// The value must already be the exact wrapper of the field's type, for example Integer
			// for an int field; the cast fails on any other type.
			if (type == boolean.class) invoker.setBooleanField(field, target, ((Boolean)value).booleanValue(), threadId);
			else if (type == byte.class) invoker.setByteField(field, target, ((Byte)value).byteValue(), threadId);
			else if (type == char.class) invoker.setCharField(field, target, ((Character)value).charValue(), threadId);
			else if (type == short.class) invoker.setShortField(field, target, ((Short)value).shortValue(), threadId);
			else if (type == int.class) invoker.setIntField(field, target, ((Integer)value).intValue(), threadId);
			else if (type == long.class) invoker.setLongField(field, target, ((Long)value).longValue(), threadId);
			else if (type == float.class) invoker.setFloatField(field, target, ((Float)value).floatValue(), threadId);
			else if (type == double.class) invoker.setDoubleField(field, target, ((Double)value).doubleValue(), threadId);
			else invoker.setObjectField(field, target, value, threadId);
			// Returning here keeps the direct set below from writing the field a second time.
			return;
		}
		field.set(target, value);
	}
}
