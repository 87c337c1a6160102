/*
 * Adds one .NET field to a generated Java proxy class and, for non-public fields, generates getter
 * and setter-style accessor methods. generateField derives the name, modifiers and initial value
 * from the member's signature flags. It adds the field to the class and reports whether the
 * accessor generators succeeded.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

/**
 * Only the static generateField is used, and the private constructor prevents instances.
 */
abstract class FieldGenerator implements Constants {
    
    private FieldGenerator() {}
    
    public static boolean generateField(ClassGen pClassGen, ConstantPoolGen pPool, InstructionFactory pFac, 
            String[] pSignature, String pFieldName, String pFieldType, 
            String pDefaultValue, JavaProxyClass pProxy, int pParamCount, int pMemberIndex) {
        boolean isStatic = SignatureUtil.isStatic(pSignature);
        boolean isReadOnly = SignatureUtil.isReadOnly(pSignature);
        boolean isPublic = SignatureUtil.isPublicField(pSignature);
        boolean isFinal = SignatureUtil.isFinal(pSignature);
        String fName;
        int modifier;
        // Only public static final fields keep their name and stay public. Any other field becomes
        // private with an "m_" prefix, so a static "Count" becomes the private static field
        // "m_Count".
        if (isPublic && isFinal && isStatic) {
            fName = pFieldName;
            modifier = ACC_PUBLIC;
        }
        else {
            modifier = ACC_PRIVATE;
            fName = "m_" + pFieldName;
        }
        if (isStatic) {
            // Adding flags works like OR here because each flag is a distinct bit and each is
            // added at most once.
            modifier += ACC_STATIC;
        }
        if (isFinal) {
            modifier += ACC_FINAL;
        }
        FieldGen fieldGenerator = new FieldGen(modifier, SignatureUtil.toType(pFieldType), 
                fName, pPool);
        if (isPublic) {
            // Primitive public fields get a constant value from pDefaultValue. Public static
            // object fields are registered so the proxy can set them in its static initializer.
            if (SignatureUtil.isPrimitive(pFieldType)) {
                SignatureUtil.initializeConstant(fieldGenerator, pFieldType, pDefaultValue);
            }
            else {
                // static fields get their default object in the static initializer
                if (isStatic)
                    pProxy.fieldRegistry.addField(fieldGenerator, fName, pFieldType);
            }
        }
        pClassGen.addField(fieldGenerator.getField());
        // if regular field, generate accessors
        boolean psuccess = true;
        boolean usuccess = true;
        // Public fields are accessed directly and get no methods. Read-only fields get a getter
        // only.
        if (!isPublic) {
            FieldGetterGen pGen = new FieldGetterGen(pClassGen, pPool, pFac, 
                    isStatic, pFieldName, pFieldType, pMemberIndex, pParamCount);

            psuccess = pGen.ok;
            if (!isReadOnly) {
                FieldAccessorGenerator accGen = new FieldAccessorGenerator(pClassGen, pPool, pFac,
                        isStatic, pFieldName, pFieldType, pMemberIndex, pParamCount);
                usuccess = accGen.ok;
            }
        }        
        // Returns false if either generator reported failure, and true whenever the field is
        // public.
        return psuccess && usuccess;
    }
}
