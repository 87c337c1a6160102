/*
 * Generates the bytecode body of a Get_ accessor in a generated proxy class. For static members
 * and default-kind instances, the body asks the .NET side proxy for the field's value through
 * IDotNetSideProxy, stores it in the class's m_ field, then reloads and returns that field. For
 * instance members of the public-fields kind it returns the m_ field directly, and for any other
 * non-default kind it throws NotImplementedException. The getter name is picked from the static or
 * instance table by the field's type.
 */
package com.jalvivik.jnbcore;

import java.util.Hashtable;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

class FieldGetterGen extends MethodBodyGenerator {
	
	/**
	 * Keyed by BCEL type constants; String and Object both map to the object getter, whose result
	 * is converted afterwards.
	 */
	private static Hashtable staticGetterNames = new Hashtable();
	private static Hashtable instanceGetterNames = new Hashtable();
	
	static {
		staticGetterNames.put(Type.BOOLEAN, "getBooleanStaticField");
		staticGetterNames.put(Type.BYTE, "getByteStaticField");
		staticGetterNames.put(Type.CHAR, "getCharStaticField");
		staticGetterNames.put(Type.SHORT, "getShortStaticField");
		staticGetterNames.put(Type.INT, "getIntStaticField");
		staticGetterNames.put(Type.LONG, "getLongStaticField");
		staticGetterNames.put(Type.FLOAT, "getFloatStaticField");
		staticGetterNames.put(Type.DOUBLE, "getDoubleStaticField");
		staticGetterNames.put(Type.STRING, "getObjectStaticField");
		staticGetterNames.put(Type.OBJECT, "getObjectStaticField");
		
		instanceGetterNames.put(Type.BOOLEAN, "getBooleanInstanceField");
		instanceGetterNames.put(Type.BYTE, "getByteInstanceField");
		instanceGetterNames.put(Type.CHAR, "getCharInstanceField");
		instanceGetterNames.put(Type.SHORT, "getShortInstanceField");
		instanceGetterNames.put(Type.INT, "getIntInstanceField");
		instanceGetterNames.put(Type.LONG, "getLongInstanceField");
		instanceGetterNames.put(Type.FLOAT, "getFloatInstanceField");
		instanceGetterNames.put(Type.DOUBLE, "getDoubleInstanceField");
		instanceGetterNames.put(Type.STRING, "getObjectInstanceField");
		instanceGetterNames.put(Type.OBJECT, "getObjectInstanceField");
	}
	
	/**
	 * Passes the name Get_ plus javaName and an array of numTypeSlots System.Type entries to
	 * MethodBodyGenerator; emitBody relies on that four-character prefix.
	 */
	public FieldGetterGen(ClassGen cg, ConstantPoolGen pool, InstructionFactory factory,
			boolean inStaticCtx, String javaName, String type, int memberIndex,
			int numTypeSlots) {
		super(cg, pool, factory, inStaticCtx, false, "Get_" + javaName,
				makeSystemTypeArray(numTypeSlots), type, null, 
				null, memberIndex, false, null);
	}
	
	/**
	 * Zero slots give an empty array; a negative count throws NegativeArraySizeException.
	 */
	private static String[] makeSystemTypeArray(int numSlots) {
		String[] sysTypes = new String[numSlots];
		
		for (int i = 0; i < numSlots; i++)
			sysTypes[i] = "System.Type";
		
		return sysTypes;
	}
	
	protected void emitBody() {
		
		// getstatic/putstatic for static context, getfield/putfield otherwise
		int loadOp, storeOp;
		if (inStatic) {
			loadOp = GETSTATIC;
			storeOp = PUTSTATIC;
		} else {
			loadOp = GETFIELD;
			storeOp = PUTFIELD;
		}
		// Get_Count yields Count, which is sent to the proxy as the field name, and m_Count, the
		// backing field written and read here.
		String javaName = methodName.substring(4);
		String aliasedName = "m_" + javaName;
		String type = signature;
		Type typeObj = SignatureUtil.toType(type);
		
		String getterName = getterNameFor(inStatic, typeObj);
		
		// Static accessors always take the proxy path below, whatever the kind.
		if (kind != ByValueMarkers.kindDefault && !inStatic) {
			if(kind == ByValueMarkers.kindPubFields) {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				instructions.append(factory.createFieldAccess(className, aliasedName, typeObj, (short)loadOp));
				instructions.append(InstructionFactory.createReturn(typeObj));
			} else {
				// The athrow ends the method, so this path emits no return.
				instructions.append(factory.createNew(notImplementedClass));
				instructions.append(InstructionConstants.DUP);
				instructions.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, new Type[0], INVOKESPECIAL));				
				instructions.append(InstructionConstants.ATHROW);
			}
		} else {
			// The receiver is pushed first so it sits under the fetched value for the putfield
			// that caches it.
			if (!inStatic) {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
			}
			
			if (inStatic) {
				instructions.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase",
						"getCurrentDotNetSideProxy", proxyType, noArgs, INVOKESTATIC));
			} else {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				instructions.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase",
						"myDotNetSideProxy", proxyType, GETFIELD));
			}
			
			// Static calls name the class by its .NET name; instance calls pass the object's id
			// instead.
			if (inStatic)
				instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(className)));
			else {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				instructions.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase",
						"theObjID", Type.LONG, GETFIELD));
			}
			
			instructions.append(new PUSH(constantPool, javaName));
			
			if (inStatic) {
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, argSlot));
			}
			
			// Reference types also send their type signature, so the argument list below grows by
			// one String.
			if (!SignatureUtil.isPrimitive(type)) {
				instructions.append(new PUSH(constantPool, type));
			}
			
			// These must match the values pushed above in count and order; for example, a static
			// reference field passes class name, field name, the argSlot array and the type
			// signature.
			Type[] fixedTypes;
			if (SignatureUtil.isPrimitive(type)) {
				if (inStatic)
					fixedTypes = new Type[] {Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1)};
				else
					fixedTypes = new Type[] {Type.LONG, Type.STRING};
			} else {
				if (inStatic)
					fixedTypes = new Type[] {Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1),
							Type.STRING};
				else					
					fixedTypes = new Type[] {Type.LONG, Type.STRING, Type.STRING};				
			}
			
			Type returnType;
			if (SignatureUtil.isPrimitive(type)) returnType = typeObj;
			else returnType = Type.OBJECT;
			instructions.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy",
					getterName, returnType, fixedTypes, INVOKEINTERFACE));

			// For an instance int field the stack is this then the int, so putfield caches it;
			// this is then loaded again and getfield returns the cached copy.
			if (SignatureUtil.isPrimitive(type)) {
				instructions.append(factory.createFieldAccess(className, aliasedName, typeObj,
						(short) storeOp));
				
				if (!inStatic)
					instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				
				instructions.append(factory.createFieldAccess(className, aliasedName, typeObj,
						(short) loadOp));
			} else {
				// The Object result is converted to the Java class named by the signature using
				// the instance's proxy, then cast, cached and reloaded for return.
				instructions.append(InstructionFactory.createStore(Type.OBJECT, tempSlot));
				instructions.append(InstructionFactory.createLoad(Type.OBJECT, tempSlot));
				instructions.append(new PUSH(constantPool, SignatureUtil.toClassName(type)));
				
				if (!inStatic) {
					instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
					instructions.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase",
							"myDotNetSideProxy", proxyType, GETFIELD));
				} else {
					// Static context has no instance proxy, so null is passed to convertObjToJava.
					instructions.append(InstructionConstants.ACONST_NULL);
				}
				
				instructions.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase",
						"convertObjToJava", Type.OBJECT, new Type[] {Type.OBJECT, Type.STRING, proxyType},
							INVOKESTATIC));
			
				instructions.append(factory.createCheckCast((ReferenceType)typeObj));
				
				instructions.append(factory.createFieldAccess(className, aliasedName, typeObj,
						(short) storeOp));
				
				if (!inStatic)
					instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
				
				instructions.append(factory.createFieldAccess(className, aliasedName, typeObj,
						(short) loadOp));				
			}

			instructions.append(InstructionFactory.createReturn(typeObj));
		}
	}
	
	/**
	 * Any type missing from the tables, such as an array or another class, gets the object getter
	 * of the matching context.
	 */
	private static String getterNameFor(boolean inStatic, Type type) {
		if (inStatic) {
			String result = (String) staticGetterNames.get(type);
			if (result != null) return result;
			else return "getObjectStaticField";
		} else {
			String result = (String) instanceGetterNames.get(type);
			if (result != null) return result;
			else return "getObjectInstanceField";
		}
	}
}
