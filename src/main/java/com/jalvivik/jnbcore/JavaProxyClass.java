package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * The proxy class of one .NET type, generated from the .NET side's description
 * (DotNetClassRegistry.loadDotNetClass): fields through FieldGenerator, methods through
 * MemberEmitter, the add_ methods of events through EventAdderGenerator, properties as get_X and
 * set_X through ProxyMethodGen, constructors, and when baked the static initializer of
 * FieldRegistry. A class gets the two internal constructors every proxy has; a .NET enum becomes a
 * Java enum on Java 5 and later.
 */
class JavaProxyClass extends AbstractJavaProxyClass {

	/** The static fields valued in the static initializer. */
	FieldRegistry fieldRegistry = new FieldRegistry();

	private int memberIndex = 0;

	/** The Java names and parameter types of the methods added ("Max(SS)"). */
	private HashSet javaSignatures = new HashSet();

	/** The class's by-value kind (ByValueMarkers). */
	private int kind;

	/** The constants of an enum. */
	private String[] enumNames;

	/**
	 * The proxy of an interface.
	 */
	public JavaProxyClass(String javaName, String[] interfaces, String[] nested, boolean[] nestedIsInterface,
			boolean isRunningTiger, boolean finalIfConcrete) {
		super(javaName, "java.lang.Object", interfaces, nested, nestedIsInterface, true, true, false, true, finalIfConcrete, false);
	}

	/**
	 * The proxy of a class.
	 */
	public JavaProxyClass(String javaName, String parent, String[] interfaces, String[] nested, boolean[] nestedIsInterface,
			boolean isAbstract, boolean isInterface, boolean isRunningTiger, boolean finalIfConcrete, boolean isEnum, String[] enumNames) {
		super(javaName, isEnum && isRunningTiger ? "java.lang.Enum" : parent, interfaces, nested, nestedIsInterface,
				isAbstract, isInterface, false, true, finalIfConcrete, isEnum && isRunningTiger);
		kind = DotNetClassRegistry.getByValueCode(javaName);
		if (isEnum && isRunningTiger)
			this.enumNames = enumNames;
		else {
			addInternalConstructor(new Type[] {MARKER_TYPE, Type.STRING});
			addInternalConstructor(new Type[] {MARKER_TYPE, Type.STRING, Type.LONG});
		}
	}

	/**
	 * A constructor that hands its arguments to the parent's: (marker, class name) and (marker,
	 * class name, object id), which DotNetObjectBase.createObject calls.
	 */
	private void addInternalConstructor(Type[] types) {
		InstructionList il = new InstructionList();
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		for (int i = 0, slot = 1; i < types.length; slot += types[i++].getSize())
			il.append(InstructionFactory.createLoad(types[i], slot));
		il.append(factory.createInvoke(parent, INIT, Type.VOID, types, INVOKESPECIAL));
		il.append(InstructionConstants.RETURN);
		add(new MethodGen(ACC_PROTECTED, Type.VOID, types, null, INIT, name, il, cp));
	}

	private void add(MethodGen method) {
		method.setMaxStack();
		method.setMaxLocals();
		cg.addMethod(method.getMethod());
	}

	public void addField(String fieldName, String type, String[] modifiers, String value, int paramCount) {
		FieldGenerator.generateField(cg, cp, factory, modifiers, fieldName, type, value, this, paramCount, memberIndex++);
	}

	/**
	 * The add_ method of an event (modifier "event") keeps its handler in m_&lt;Event&gt;. An
	 * overload whose Java signature an earlier method has (Max(Int16,Int16) and Max(Byte,Byte) are
	 * both Max(short,short)) gets the first free suffix: Max1, Max2...
	 */
	public void addMethod(String[] modifiers, String methodName, String[] paramTypes, String returnType, boolean direct) {
		boolean isStatic = SignatureUtil.isStatic(modifiers);
		if (SignatureUtil.has(modifiers, "event")) {
			String handlerType = paramTypes[paramTypes.length - 1];
			if (!isInterface)
				cg.addField(new FieldGen(ACC_PRIVATE | (isStatic ? ACC_STATIC : 0), SignatureUtil.toType(handlerType),
						"m_" + methodName.substring(4), cp).getField());
			new EventAdderGenerator(cg, cp, factory, modifiers, methodName.substring(4), handlerType, memberIndex++, paramTypes.length - 1);
		} else {
			String params = "(";
			for (int i = 0; i < paramTypes.length; i++)
				params += SignatureUtil.toType(paramTypes[i]).getSignature();
			int suffix = 0;
			while (!javaSignatures.add(methodName + (suffix > 0 ? String.valueOf(suffix) : "") + params + ")"))
				suffix++;
			MemberEmitter.emitMember(cg, cp, factory, modifiers, methodName, returnType, !direct, direct, paramTypes, kind, isStatic, suffix);
		}
	}

	public void addConstructor(String[] paramTypes, boolean direct) {
		new ProxyMethodGen(cg, cp, factory, new String[0], INIT, "System.Void", paramTypes, kind, false, 0);
	}

	/**
	 * get_&lt;name&gt;(indexes) and set_&lt;name&gt;(indexes, value).
	 */
	public void addProperty(String[] modifiers, String propertyName, String type, boolean hasGet, boolean hasSet,
			String[] indexerTypes, int paramCount, boolean direct) {
		String[] accessor = new String[modifiers.length + 1];
		System.arraycopy(modifiers, 0, accessor, 0, modifiers.length);
		accessor[modifiers.length] = "property";
		boolean isStatic = SignatureUtil.isStatic(modifiers);
		if (hasGet)
			new ProxyMethodGen(cg, cp, factory, accessor, "get_" + propertyName, type, indexerTypes, kind, isStatic, 0);
		if (hasSet) {
			String[] setterTypes = new String[indexerTypes.length + 1];
			System.arraycopy(indexerTypes, 0, setterTypes, 0, indexerTypes.length);
			setterTypes[indexerTypes.length] = type;
			new ProxyMethodGen(cg, cp, factory, accessor, "set_" + propertyName, "System.Void", setterTypes, kind, isStatic, 0);
		}
	}

	/**
	 * Adds the static initializer: an enum's constants, or the fields of fieldRegistry.
	 */
	public ByteArrayOutputStream bake() throws IOException {
		if (enumNames != null)
			addEnumConstants();
		else if (!isInterface)
			fieldRegistry.emitFields(cg, cp, factory);
		return super.bake();
	}

	/**
	 * A public static final field per constant, made in order in the static initializer, the
	 * private (name, ordinal) constructor and values().
	 */
	private void addEnumConstants() {
		ObjectType self = new ObjectType(name);
		ArrayType all = new ArrayType(self, 1);
		InstructionList il = new InstructionList();
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(InstructionFactory.createLoad(Type.INT, 2));
		il.append(factory.createInvoke("java.lang.Enum", INIT, Type.VOID, new Type[] {Type.STRING, Type.INT}, INVOKESPECIAL));
		il.append(InstructionConstants.RETURN);
		add(new MethodGen(ACC_PRIVATE, Type.VOID, new Type[] {Type.STRING, Type.INT}, null, INIT, name, il, cp));

		cg.addField(new FieldGen(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, all, "$VALUES", cp).getField());
		il = new InstructionList();
		il.append(new PUSH(cp, enumNames.length));
		il.append(factory.createNewArray(self, (short)1));
		for (int i = 0; i < enumNames.length; i++) {
			cg.addField(new FieldGen(ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_ENUM, self, enumNames[i], cp).getField());
			// values[i] = NAME = new Enum(name, i)
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(cp, i));
			il.append(factory.createNew(self));
			il.append(InstructionConstants.DUP);
			il.append(new PUSH(cp, enumNames[i]));
			il.append(new PUSH(cp, i));
			il.append(factory.createInvoke(name, INIT, Type.VOID, new Type[] {Type.STRING, Type.INT}, INVOKESPECIAL));
			il.append(InstructionConstants.DUP_X2);
			il.append(InstructionConstants.AASTORE);
			il.append(factory.createFieldAccess(name, enumNames[i], self, PUTSTATIC));
		}
		il.append(factory.createFieldAccess(name, "$VALUES", all, PUTSTATIC));
		il.append(InstructionConstants.RETURN);
		add(new MethodGen(ACC_STATIC, Type.VOID, Type.NO_ARGS, null, "<clinit>", name, il, cp));

		il = new InstructionList();
		il.append(factory.createFieldAccess(name, "$VALUES", all, GETSTATIC));
		il.append(new INVOKEVIRTUAL(cp.addMethodref(all.getSignature(), "clone", "()Ljava/lang/Object;")));
		il.append(factory.createCheckCast(all));
		il.append(InstructionConstants.ARETURN);
		add(new MethodGen(ACC_PUBLIC | ACC_STATIC, all, Type.NO_ARGS, null, "values", name, il, cp));
	}
}
