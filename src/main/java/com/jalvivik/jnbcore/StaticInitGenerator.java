/*
 * Builds, with BCEL, the static initializer of a generated class, which fills static fields from
 * .NET. For each field entry it emits code that gets the current .NET-side proxy and calls
 * getObjectStaticField with the .NET class name, the field name, a null argument array and the
 * field signature. The result goes through convertObjToJava, is cast to the field's type and is
 * stored with PUTSTATIC. The method ends with RETURN.
 */
package com.jalvivik.jnbcore;

import java.util.ArrayList;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class StaticInitGenerator
	extends MethodBodyGenerator {

	private static final String CLINIT_NAME = "<clinit>";

	public StaticInitGenerator(ClassGen cgen, ConstantPoolGen cpgen,
			InstructionFactory ifactory, ArrayList fieldList) {
		// only instantiates the base generator
		super(cgen, cpgen, ifactory, true, false, CLINIT_NAME, new String[] {},
				"System.Void", null, fieldList,
				0, false, null);
	}

	@Override
	protected void emitBody() {

		// emit load instructions for all static fields
		for (int i = 0; i < entries.size(); i++) {
			// Fields are loaded in list order, so an earlier field is set before a later one.
			emitStaticFieldLoad((FieldRegistry.FieldEntry) entries.get(i));
		}

		// Comes after all the stores, since the initializer returns void and leaves nothing on the
		// stack.
		instructions.append(InstructionConstants.RETURN);
	}

	/**
	 * Generate the sequence of instructions to load a static field from .NET.
	 *
	 * @param entry Java name and .NET signature of the field
	 */
	private void emitStaticFieldLoad(FieldRegistry.FieldEntry entry) {
		String fldName = entry.javaName;
		String fldSig = entry.dotNetName;

		/** We need a Type object for the CHECKCAST. */
		Type type = SignatureUtil.toType(fldSig);

		instructions.append(factory.createInvoke(
				"com.jalvivik.jnbcore.DotNetObjectBase",
				"getCurrentDotNetSideProxy", proxyType, noArgs, Constants.INVOKESTATIC));
		instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(className)));
		instructions.append(new PUSH(constantPool, fldName));
		// The null is the args array parameter. The pushes match the interface call's parameter
		// order: class name, field name, args, then signature.
		instructions.append(InstructionConstants.ACONST_NULL);

		instructions.append(new PUSH(constantPool, fldSig));

		instructions.append(factory.createInvoke(
				"com.jalvivik.jnbcore.IDotNetSideProxy",
				"getObjectStaticField", Type.OBJECT, new Type[] { 
				Type.STRING,  // sig 
				Type.STRING,  // fldname
				new ArrayType(Type.OBJECT, 1), // args
				Type.STRING   // field sig
				}, Constants.INVOKEINTERFACE));

		// This is the second argument to convertObjToJava: the Java class name derived from the
		// .NET signature.
		instructions.append(new PUSH(constantPool, SignatureUtil.toClassName(fldSig)));
		instructions.append(factory.createInvoke(
				"com.jalvivik.jnbcore.DotNetObjectBase",
				"convertObjToJava", Type.OBJECT,
				new Type[] { Type.OBJECT, Type.STRING },
				Constants.INVOKESTATIC));
		// Narrows the Object result to the field's type, so that PUTSTATIC gets a value of the
		// declared type.
		instructions.append(factory.createCheckCast((ReferenceType) type));
		instructions.append(factory.createFieldAccess(className, fldName, type,
				Constants.PUTSTATIC));
	}

}
