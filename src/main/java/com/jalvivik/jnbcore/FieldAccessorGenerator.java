package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Emits the Set_&lt;field&gt; accessor that writes a field on the .NET side, the counterpart of
 * FieldGetterGen: set&lt;T&gt;InstanceField(id, name, type, value), or
 * set&lt;T&gt;StaticField(class, name, type, value, the System.Type arguments). A by-value
 * object with public fields writes its local copy m_&lt;field&gt;; other by-value kinds throw
 * NotImplementedException.
 */
class FieldAccessorGenerator extends MethodBodyGenerator {

	public FieldAccessorGenerator(ClassGen cg, ConstantPoolGen pool, InstructionFactory factory,
			boolean inStaticCtx, String javaName, String type, int memberIndex, int numTypeSlots) {
		super(cg, pool, factory, inStaticCtx, false, "Set_" + javaName, parameters(numTypeSlots, type),
				"System.Void", null, null, memberIndex, false, null);
	}

	/**
	 * One "System.Type" per type slot, then the field's type.
	 */
	private static String[] parameters(int numSlots, String type) {
		String[] types = new String[numSlots + 1];
		for (int i = 0; i < numSlots; i++)
			types[i] = "System.Type";
		types[numSlots] = type;
		return types;
	}

	protected void emitBody() {
		String javaName = methodName.substring(4);
		Type type = argTypes[argTypes.length - 1];
		if (kind != ByValueMarkers.kindDefault && !inStatic) {
			if (kind != ByValueMarkers.kindPubFields) {
				emitNotImplemented();
				return;
			}
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(InstructionFactory.createLoad(type, handlerSlot));
			instructions.append(factory.createFieldAccess(className, "m_" + javaName, type, PUTFIELD));
		} else {
			pushTarget();
			instructions.append(new PUSH(constantPool, javaName));
			instructions.append(new PUSH(constantPool, parameterTypes[parameterTypes.length - 1]));
			Type valueType = pushLastArg();
			if (inStatic) {
				emitArgArray(argTypes.length - 1);
				instructions.append(factory.createInvoke(proxyType.getClassName(), "set" + typeWord(valueType) + "StaticField", Type.VOID,
						new Type[] {Type.STRING, Type.STRING, Type.STRING, valueType, new ArrayType(Type.OBJECT, 1)}, INVOKEINTERFACE));
			} else {
				instructions.append(factory.createInvoke(proxyType.getClassName(), "set" + typeWord(valueType) + "InstanceField", Type.VOID,
						new Type[] {Type.LONG, Type.STRING, Type.STRING, valueType}, INVOKEINTERFACE));
			}
		}
		instructions.append(InstructionFactory.createReturn(Type.VOID));
	}
}
