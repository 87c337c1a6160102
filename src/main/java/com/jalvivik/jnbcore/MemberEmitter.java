package com.jalvivik.jnbcore;

import java.util.HashSet;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

abstract class MemberEmitter implements Constants {
	/**
	 * Static and keyed by "Class.member", so each backing field is added at most once per class
	 * name for the whole JVM.
	 */
	private static HashSet emittedFields = new HashSet();
	
	private MemberEmitter() {}
	
	public static boolean emitMember(ClassGen cg, ConstantPoolGen cpg, InstructionFactory factory,
			String[] staticArgs, String javaMethodName, String methodSig, boolean emitted1,
			boolean emitted2, String[] sysTypes, int kind, boolean inStaticCtx, int overloadSuffix) {
		
		boolean result1 = true, result2 = true;
		boolean isParamArrayMethod = ParamArrayUtil.isParamArray(staticArgs);
		
		// Param-array and void members get no backing m_ field.
		if (kind == ByValueMarkers.kindPubFields && !isParamArrayMethod && !methodSig.equals("System.Void")) {
			String fullName = cg.getClassName() + "." + javaMethodName;
			if (!emittedFields.contains(fullName)) {
				emittedFields.add(fullName);
				int modifiers = ACC_PRIVATE;
				String fieldName = "m_" + javaMethodName;

				cg.addField(new FieldGen(modifiers, SignatureUtil.toType(methodSig), fieldName, cpg).getField());
			}
		}
		
		// Under kindPubFields DirectMethodGen, which reads the m_ copy, runs in place of ProxyMethodGen.
		if (emitted1 && (kind != ByValueMarkers.kindPubFields))
			result1 = new ProxyMethodGen(cg, cpg, factory, staticArgs, javaMethodName, methodSig, sysTypes,
					kind, inStaticCtx, overloadSuffix).ok;
		if (emitted2 || (kind == ByValueMarkers.kindPubFields))
			result2 = new DirectMethodGen(cg, cpg, factory, staticArgs, javaMethodName, methodSig, sysTypes,
				kind, inStaticCtx, overloadSuffix).ok;
		
		// A generator that was skipped counts as success.
		return result1 && result2;
	}
}
