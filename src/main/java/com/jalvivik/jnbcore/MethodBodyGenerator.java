package com.jalvivik.jnbcore;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * The base of the generators of one method of a proxy class. The constructor does all the work:
 * it maps the .NET parameter and return types to Java types, keeps the parameters in an Object[]
 * (argSlot), has the subclass emit the body (emitBody), wraps the body in the handler of the
 * hand-written proxies and adds the method to the class. An abstract method gets no code.
 */
abstract class MethodBodyGenerator implements Constants {

	protected static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";

	private static final Hashtable boxes = new Hashtable();
	static {
		boxes.put(Type.BOOLEAN, "java.lang.Boolean");
		boxes.put(Type.BYTE, "java.lang.Byte");
		boxes.put(Type.CHAR, "java.lang.Character");
		boxes.put(Type.SHORT, "java.lang.Short");
		boxes.put(Type.INT, "java.lang.Integer");
		boxes.put(Type.LONG, "java.lang.Long");
		boxes.put(Type.FLOAT, "java.lang.Float");
		boxes.put(Type.DOUBLE, "java.lang.Double");
	}

	protected InstructionList instructions = new InstructionList();
	protected InstructionFactory factory;
	protected ConstantPoolGen constantPool;
	/** A static method has no object in objectSlot. */
	protected boolean inStatic;
	/** The method reads or writes a .NET property (get_X, set_X). */
	protected boolean isProperty;
	protected String methodName;
	/** The .NET types of the parameters, and their Java types. */
	protected String[] parameterTypes;
	protected Type[] argTypes;
	/** The .NET return type. */
	protected String signature;
	/** The name of the class being generated. */
	protected String className;
	/** The static fields StaticInitGenerator initializes. */
	protected ArrayList entries;
	/** The class's by-value kind (ByValueMarkers), as DotNetClassRegistry.getByValueCode has it. */
	protected int kind;
	protected int objectSlot = 0;
	/** An Object[] of the parameters, stored before the body. */
	protected int argSlot;
	/** A free local. */
	protected int tempSlot;
	/** The last parameter: an event's handler, a setter's value. */
	protected int handlerSlot;
	protected String notImplementedClass = "com.jalvivik.jnbcore.NotImplementedException";
	protected ObjectType proxyType = new ObjectType("com.jalvivik.jnbcore.IDotNetSideProxy");
	protected Type[] noArgs = Type.NO_ARGS;
	/** The first instruction the handler covers; unset, the first of the body. */
	protected InstructionHandle tryStart;
	public boolean ok;

	/**
	 * @param memberIndex the member's place in its class; the bodies do not use it.
	 */
	protected MethodBodyGenerator(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory,
			boolean inStatic, boolean isAbstract, String methodName, String[] parameterTypes,
			String signature, String[] exceptions, ArrayList entries, int memberIndex,
			boolean isProperty, String[] parameterNames) {
		this.factory = factory;
		this.constantPool = cp;
		this.inStatic = inStatic;
		this.isProperty = isProperty;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		this.signature = signature;
		this.entries = entries;
		className = cg.getClassName();
		kind = DotNetClassRegistry.getByValueCode(className);
		argTypes = new Type[parameterTypes.length];
		int slot = inStatic ? 0 : 1;
		for (int i = 0; i < argTypes.length; i++) {
			argTypes[i] = SignatureUtil.toType(parameterTypes[i]);
			handlerSlot = slot;
			slot += argTypes[i].getSize();
		}
		argSlot = slot;
		tempSlot = slot + 1;
		InstructionHandle tryEnd = null, handler = null;
		if (!isAbstract) {
			emitArgArray(argTypes.length);
			InstructionHandle bodyStart = instructions.append(InstructionFactory.createStore(Type.OBJECT, argSlot));
			emitBody();
			if (tryStart == null)
				tryStart = bodyStart.getNext();
			tryEnd = instructions.getEnd();
			handler = emitHandler();
		}
		int access = ACC_PUBLIC | (inStatic ? ACC_STATIC : 0) | (isAbstract ? ACC_ABSTRACT : 0);
		MethodGen method = new MethodGen(access, SignatureUtil.toType(signature), argTypes, parameterNames,
				methodName, className, isAbstract ? null : instructions, cp);
		for (int i = 0; exceptions != null && i < exceptions.length; i++)
			method.addException(exceptions[i]);
		if (!isAbstract) {
			method.addExceptionHandler(tryStart, tryEnd, handler, null);
			method.setMaxStack();
			method.setMaxLocals();
		}
		cg.addMethod(method.getMethod());
		ok = true;
	}

	protected abstract void emitBody();

	/**
	 * A member is static when its modifiers say so.
	 */
	protected static boolean isStaticMember(String[] modifiers) {
		return SignatureUtil.isStatic(modifiers);
	}

	/**
	 * A member is abstract (no code) when its modifiers say so.
	 */
	protected static boolean isAbstractMember(String[] modifiers) {
		return SignatureUtil.has(modifiers, "abstract");
	}

	/**
	 * The handler of the hand-written proxies: a JNBException becomes the Java proxy of the .NET
	 * exception (ExceptionFactory.throwException), anything else is thrown on.
	 */
	private InstructionHandle emitHandler() {
		InstructionHandle handler = instructions.append(InstructionFactory.createStore(Type.OBJECT, tempSlot));
		instructions.append(InstructionFactory.createLoad(Type.OBJECT, tempSlot));
		instructions.append(factory.createInstanceOf(new ObjectType("com.jalvivik.jnbcore.JNBException")));
		IFEQ notJNB = new IFEQ(null);
		instructions.append(notJNB);
		instructions.append(InstructionFactory.createLoad(Type.OBJECT, tempSlot));
		instructions.append(factory.createCheckCast(new ObjectType("com.jalvivik.jnbcore.JNBException")));
		instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "objMap", new ObjectType("java.util.Hashtable"), GETSTATIC));
		instructions.append(factory.createInvoke("com.jalvivik.jnbcore.ExceptionFactory", "throwException", Type.VOID,
				new Type[] {new ObjectType("com.jalvivik.jnbcore.JNBException"), new ObjectType("java.util.Hashtable")}, INVOKESTATIC));
		notJNB.setTarget(instructions.append(InstructionFactory.createLoad(Type.OBJECT, tempSlot)));
		instructions.append(InstructionConstants.ATHROW);
		return handler;
	}

	/**
	 * Pushes an Object[] of the first count parameters, primitives boxed.
	 */
	protected void emitArgArray(int count) {
		instructions.append(new PUSH(constantPool, count));
		instructions.append(factory.createNewArray(Type.OBJECT, (short)1));
		int slot = inStatic ? 0 : 1;
		for (int i = 0; i < count; i++) {
			instructions.append(InstructionConstants.DUP);
			instructions.append(new PUSH(constantPool, i));
			instructions.append(InstructionFactory.createLoad(argTypes[i], slot));
			if (argTypes[i] instanceof BasicType) {
				String box = (String)boxes.get(argTypes[i]);
				instructions.append(factory.createInvoke(box, "valueOf", new ObjectType(box), new Type[] {argTypes[i]}, INVOKESTATIC));
			}
			instructions.append(InstructionConstants.AASTORE);
			slot += argTypes[i].getSize();
		}
	}

	protected void pushStrings(String[] values) {
		instructions.append(new PUSH(constantPool, values.length));
		instructions.append(factory.createNewArray(Type.STRING, (short)1));
		for (int i = 0; i < values.length; i++) {
			instructions.append(InstructionConstants.DUP);
			instructions.append(new PUSH(constantPool, i));
			instructions.append(new PUSH(constantPool, values[i]));
			instructions.append(InstructionConstants.AASTORE);
		}
	}

	/**
	 * Pushes the .NET side proxy, then the .NET class name (static) or the object's id.
	 */
	protected void pushTarget() {
		if (inStatic) {
			instructions.append(factory.createInvoke(DOTNETOBJECTBASE, "getCurrentDotNetSideProxy", proxyType, noArgs, INVOKESTATIC));
			instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(className)));
		} else {
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "myDotNetSideProxy", proxyType, GETFIELD));
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "theObjID", Type.LONG, GETFIELD));
		}
	}

	/**
	 * Pushes the .NET types of the first count parameters, then those parameters as
	 * DotNetObjectBase.convertArgsFromJava sends them.
	 */
	protected void pushArgs(int count) {
		String[] types = new String[count];
		System.arraycopy(parameterTypes, 0, types, 0, count);
		pushStrings(types);
		pushStrings(types);
		emitArgArray(count);
		instructions.append(factory.createInvoke(DOTNETOBJECTBASE, "convertArgsFromJava", new ArrayType(Type.OBJECT, 1),
				new Type[] {new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)}, INVOKESTATIC));
	}

	/**
	 * Pushes the last parameter as the .NET side takes it: a primitive as it is, anything else
	 * through DotNetObjectBase.convertArgFromJava. Returns the type pushed.
	 */
	protected Type pushLastArg() {
		Type type = argTypes[argTypes.length - 1];
		if (type instanceof BasicType) {
			instructions.append(InstructionFactory.createLoad(type, handlerSlot));
			return type;
		}
		instructions.append(new PUSH(constantPool, parameterTypes[parameterTypes.length - 1]));
		instructions.append(InstructionFactory.createLoad(Type.OBJECT, handlerSlot));
		instructions.append(factory.createInvoke(DOTNETOBJECTBASE, "convertArgFromJava", Type.OBJECT,
				new Type[] {Type.STRING, Type.OBJECT}, INVOKESTATIC));
		return Type.OBJECT;
	}

	/**
	 * Returns the value on the stack, which an IDotNetSideProxy operation returned: a primitive as
	 * it is, anything else through DotNetObjectBase.convertObjToJava.
	 */
	protected void emitResult() {
		Type type = SignatureUtil.toType(signature);
		if (!(type instanceof BasicType)) {
			instructions.append(new PUSH(constantPool, SignatureUtil.toClassName(signature)));
			if (inStatic) {
				instructions.append(InstructionConstants.ACONST_NULL);
			} else {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "myDotNetSideProxy", proxyType, GETFIELD));
			}
			instructions.append(factory.createInvoke(DOTNETOBJECTBASE, "convertObjToJava", Type.OBJECT,
					new Type[] {Type.OBJECT, Type.STRING, proxyType}, INVOKESTATIC));
			instructions.append(factory.createCheckCast((ReferenceType)type));
		}
		instructions.append(InstructionFactory.createReturn(type));
	}

	protected void emitNotImplemented() {
		instructions.append(factory.createNew(notImplementedClass));
		instructions.append(InstructionConstants.DUP);
		instructions.append(factory.createInvoke(notImplementedClass, "<init>", Type.VOID, noArgs, INVOKESPECIAL));
		instructions.append(InstructionConstants.ATHROW);
	}

	/**
	 * The word of a type in the names of the IDotNetSideProxy operations: Int, Boolean, Object...
	 */
	protected static String typeWord(Type type) {
		if (!(type instanceof BasicType))
			return "Object";
		String name = type.toString();
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
