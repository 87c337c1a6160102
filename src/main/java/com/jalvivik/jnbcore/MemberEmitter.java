/*
 * Emits one member of a generated class: under kindPubFields it first adds a private m_ field,
 * then runs ProxyMethodGen, DirectMethodGen or both, and reports whether every generator that ran
 * succeeded.
 */
package com.jalvivik.jnbcore;

import java.util.HashSet;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

abstract class MemberEmitter implements Constants {
	/**
	 * Keys are class name dot member name, kept for the life of the process across every ClassGen,
	 * so overloads share one field and each field is added once.
	 */
	private static HashSet emittedFields = new HashSet();
	
	private MemberEmitter() {}
	
	public static boolean emitMember(ClassGen cg, ConstantPoolGen cpg, InstructionFactory factory,
			String[] modifiers, String javaMethodName, String methodSig, boolean emitProxy,
			boolean emitDirect, String[] paramTypes, int kind, boolean inStaticCtx, int overloadSuffix) {
		
		// Both start true so a generator that is not run cannot fail the result.
		boolean result1 = true, result2 = true;
		boolean isParamArrayMethod = ParamArrayUtil.isParamArray(modifiers);
		
		// Param-array and void members get no backing m_ field.
		if (kind == ByValueMarkers.kindPubFields && !isParamArrayMethod && !methodSig.equals("System.Void")) {
			// For example, class Foo with member Count gives key Foo.Count and field m_Count,
			// typed from methodSig.
			String fullName = cg.getClassName() + "." + javaMethodName;
			if (!emittedFields.contains(fullName)) {
				emittedFields.add(fullName);
				String fieldName = "m_" + javaMethodName;

				cg.addField(new FieldGen(ACC_PRIVATE, SignatureUtil.toType(methodSig), fieldName, cpg).getField());
			}
		}
		
		// Under kindPubFields DirectMethodGen, which reads the m_ copy, runs in place of ProxyMethodGen.
		if (emitProxy && (kind != ByValueMarkers.kindPubFields))
			result1 = new ProxyMethodGen(cg, cpg, factory, modifiers, javaMethodName, methodSig, paramTypes,
					kind, inStaticCtx, overloadSuffix).ok;
		if (emitDirect || (kind == ByValueMarkers.kindPubFields))
			result2 = new DirectMethodGen(cg, cpg, factory, modifiers, javaMethodName, methodSig, paramTypes,
				kind, inStaticCtx, overloadSuffix).ok;
		
		return result1 && result2;
	}
}
