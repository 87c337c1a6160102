package com.jalvivik.jnbcore;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Emits a proxy method that does what the hand-written proxies do: call the matching
 * IDotNetSideProxy operation (a static or virtual call, a property's get or set, or for "&lt;init&gt;"
 * construct) and convert the result. An instance method of a by-value class has no .NET object
 * to call and throws NotImplementedException.
 */
class ProxyMethodGen extends MethodBodyGenerator {

	private static final ObjectType MARKER_TYPE = new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");

	/**
	 * A property accessor (get_X, set_X) has the word "property" among its modifiers. The base
	 * class reads the by-value kind itself. An overloadSuffix above 0 is added to the Java name of
	 * the method; the call keeps the .NET name, and the .NET signature it sends picks the overload.
	 */
	public ProxyMethodGen(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, String[] modifiers,
			String javaName, String returnType, String[] paramTypes, int kind, boolean inStatic, int overloadSuffix) {
		super(cg, cp, factory, inStatic, isAbstractMember(modifiers), javaName, paramTypes, returnType,
				null, null, 0, SignatureUtil.has(modifiers, "property"), null);
		if (overloadSuffix > 0) {
			Method[] methods = cg.getMethods();
			methods[methods.length - 1].setNameIndex(cp.addUtf8(javaName + overloadSuffix));
		}
	}

	protected void emitBody() {
		Type first = inStatic ? Type.STRING : Type.LONG;
		Type[] callTypes = {first, Type.STRING, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)};
		if (methodName.equals("<init>")) {
			// super(marker, "<class>"), then register(myDotNetSideProxy.construct(...))
			String netName = SignatureUtil.toNetClassName(className);
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "marker", MARKER_TYPE, GETSTATIC));
			instructions.append(new PUSH(constantPool, netName));
			instructions.append(factory.createInvoke(factory.getClassGen().getSuperclassName(), "<init>", Type.VOID,
					new Type[] {MARKER_TYPE, Type.STRING}, INVOKESPECIAL));
			tryStart = instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(factory.createFieldAccess(DOTNETOBJECTBASE, "myDotNetSideProxy", proxyType, GETFIELD));
			instructions.append(new PUSH(constantPool, netName));
			pushArgs(parameterTypes.length);
			ObjectType id = new ObjectType("com.jalvivik.jnbcore.JNBDotNetObjID");
			instructions.append(factory.createInvoke(proxyType.getClassName(), "construct", id,
					new Type[] {Type.STRING, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)}, INVOKEINTERFACE));
			instructions.append(factory.createInvoke(DOTNETOBJECTBASE, "register", Type.VOID, new Type[] {id}, INVOKEVIRTUAL));
			instructions.append(InstructionFactory.createReturn(Type.VOID));
			return;
		}
		if (kind != ByValueMarkers.kindDefault && !inStatic) {
			emitNotImplemented();
			return;
		}
		String where = inStatic ? "Static" : "Instance";
		Type returnType = SignatureUtil.toType(signature);
		pushTarget();
		if (!isProperty) {
			instructions.append(new PUSH(constantPool, methodName));
			pushArgs(parameterTypes.length);
			instructions.append(factory.createInvoke(proxyType.getClassName(), typeWord(returnType).toLowerCase() + (inStatic ? "StaticCall" : "VirtualCall"),
					returnType instanceof BasicType ? returnType : Type.OBJECT, callTypes, INVOKEINTERFACE));
			emitResult();
		} else if (methodName.startsWith("get_")) {
			// primitive: (target, name, String[] indexSig, Object[] indexes);
			// object: (target, name, String sig, String[] indexSig, Object[] indexes)
			instructions.append(new PUSH(constantPool, methodName.substring(4)));
			if (!(returnType instanceof BasicType)) {
				instructions.append(new PUSH(constantPool, signature));
				callTypes = new Type[] {first, Type.STRING, Type.STRING, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)};
			}
			pushArgs(parameterTypes.length);
			instructions.append(factory.createInvoke(proxyType.getClassName(), "get" + typeWord(returnType) + where + "Property",
					returnType instanceof BasicType ? returnType : Type.OBJECT, callTypes, INVOKEINTERFACE));
			emitResult();
		} else {
			// (target, name, String sig, value, String[] indexSig, Object[] indexes)
			instructions.append(new PUSH(constantPool, methodName.substring(4)));
			instructions.append(new PUSH(constantPool, parameterTypes[parameterTypes.length - 1]));
			Type valueType = pushLastArg();
			pushArgs(parameterTypes.length - 1);
			instructions.append(factory.createInvoke(proxyType.getClassName(), "set" + typeWord(valueType) + where + "Property", Type.VOID,
					new Type[] {first, Type.STRING, Type.STRING, valueType, new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)},
					INVOKEINTERFACE));
			instructions.append(InstructionFactory.createReturn(Type.VOID));
		}
	}
}
