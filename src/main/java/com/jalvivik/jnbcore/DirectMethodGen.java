package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.Type;

/**
 * Emits a method of a by-value class that keeps its public fields itself: an instance method
 * returns the local copy m_&lt;name&gt; (which MemberEmitter adds) without a call to .NET; a
 * static method calls .NET as ProxyMethodGen does.
 */
class DirectMethodGen extends ProxyMethodGen {

	public DirectMethodGen(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, String[] modifiers,
			String javaName, String returnType, String[] paramTypes, int kind, boolean inStatic, int overloadSuffix) {
		super(cg, cp, factory, modifiers, javaName, returnType, paramTypes, kind, inStatic, overloadSuffix);
	}

	protected void emitBody() {
		if (inStatic) {
			super.emitBody();
			return;
		}
		Type type = SignatureUtil.toType(signature);
		if (type != Type.VOID) {
			instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			instructions.append(factory.createFieldAccess(className, "m_" + methodName, type, GETFIELD));
		}
		instructions.append(InstructionFactory.createReturn(type));
	}
}
