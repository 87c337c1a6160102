/*
 * Generates the bytecode for an "add_" event method on a Java proxy class, which forwards a
 * handler registration to a .NET-side proxy. The constructor passes the method's shape to
 * MethodBodyGenerator: a "System.Void" return and the handler type as the last parameter. emitBody
 * then builds the instruction list. Static events use the current proxy and the .NET class name,
 * and instance events use the object's proxy and its object ID. After the forwarding call, the
 * handler is stored in a matching "m_" field. Instance events of another kind get a body that only
 * throws NotImplementedException.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

class EventAdderGenerator extends MethodBodyGenerator{

    public EventAdderGenerator(ClassGen targetClass, ConstantPoolGen pool,
            InstructionFactory pFac, String[] pSignature, String pEvtName,  
            String pAdderSig, int pMemberIndex, int paramCount) {
        // The emitted method is named "add_" plus the event name, so emitBody can strip the prefix
        // again to find the event and field names.
        super(targetClass, pool, pFac, isStaticMember(pSignature), isAbstractMember(pSignature), "add_" + pEvtName, paramTypes(paramCount, pAdderSig),
                "System.Void",  null, null, pMemberIndex, false, null);     
    }
    
    /**
     * Builds the parameter type list: pParamCount entries of "System.Type" followed by the handler
     * signature, for example a count of 2 with signature S gives {"System.Type", "System.Type",
     * S}.
     */
    private static String[] paramTypes(int pParamCount, String pAdderSig) {
        String [] res =  new String[pParamCount + 1];
        int i;
        for (i = 0; i < pParamCount; i++) {
            res[i] = "System.Type";
        }
        res[pParamCount] = pAdderSig;
        return res;
    }
    
    protected void emitBody()  {
        int putOpcode;
        if (inStatic) {
            putOpcode = Constants.PUTSTATIC;
        }
        else {
            putOpcode = Constants.PUTFIELD;
        }
        String baseName = methodName.substring(4); // get rid of add_
        String fName = "m_" + baseName;
        // The handler's type is always the last parameter type, as placed there by paramTypes.
        String targetSig = parameterTypes[parameterTypes.length - 1];
        Type targetType = SignatureUtil.toType(targetSig);

        String adderName = adderMethodName(inStatic);
        // Static events are always generated; instance events only when kind is 0.
        if ((kind == ByValueMarkers.kindDefault) || (inStatic)) {
            if (inStatic) {
                // This pushes the proxy that receives the interface call; it must be on the stack
                // before its arguments.
                instructions.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy", proxyType, noArgs, Constants.INVOKESTATIC));
            }
            else {
                instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
                instructions.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy", proxyType, Constants.GETFIELD));
            }
            if (inStatic) {
                // Static events name their target by .NET class name, instance events by the long
                // object ID, which is why the first entry of the types array differs.
                instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(className)));
            }
            else {
                instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
                instructions.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID", Type.LONG, Constants.GETFIELD));
            }
            // For "add_Click" this pushes "Click", and the handler is later stored in "m_Click".
            instructions.append(new PUSH(constantPool, baseName));
            instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(targetSig)));
            // The push order here must match the types array, or the emitted call fails
            // verification. The handler goes as a proxy's arguments do: a delegate as its callback.
            instructions.append(new PUSH(constantPool, SignatureUtil.toNetClassName(targetSig)));
            instructions.append(InstructionFactory.createLoad(Type.OBJECT, handlerSlot));
            // convertArgFromJava consumes the second type-name string and the handler, leaving one
            // Object. The stack is then proxy, ID or class name, event name, type name, converted
            // handler, matching the four types below.
            instructions.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertArgFromJava", Type.OBJECT,
                    new Type[] {Type.STRING, Type.OBJECT}, Constants.INVOKESTATIC));
  
            Type[] types;
            if (inStatic) {
                types = new Type[] {Type.STRING, Type.STRING, Type.STRING, Type.OBJECT};
            }
            else {
                types = new Type[] {Type.LONG, Type.STRING, Type.STRING, Type.OBJECT};
            }
            instructions.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", adderName, Type.VOID, 
                    types, Constants.INVOKEINTERFACE));
            // PUTFIELD needs the object reference beneath the value, while PUTSTATIC takes only
            // the value.
            if (!inStatic) {
                instructions.append(InstructionFactory.createLoad(Type.OBJECT, objectSlot));
            }
            instructions.append(InstructionFactory.createLoad(targetType, handlerSlot));
            instructions.append(factory.createFieldAccess(className, fName, targetType, (short) putOpcode));
            instructions.append(InstructionFactory.createReturn(Type.VOID));
        }
        else {
            // not supported
            instructions.append(factory.createNew(notImplementedClass));
            // One reference is consumed by the constructor call, and the copy remains for ATHROW.
            instructions.append(InstructionConstants.DUP);
            instructions.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException", "<init>", Type.VOID, 
                    new Type [] {}, Constants.INVOKESPECIAL));
            instructions.append(InstructionConstants.ATHROW);
        }
    }
    
    /**
     * Picks the IDotNetSideProxy method whose first argument matches the types array chosen in
     * emitBody.
     */
    private static String adderMethodName(boolean pIsStatic) {
        return (pIsStatic) ? "addStaticEvent" : "addInstanceEvent";
    }

}
