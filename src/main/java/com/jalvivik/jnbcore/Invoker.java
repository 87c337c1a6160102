/*
 * Declares the reflective work the dispatcher delegates: one method call, one constructor call,
 * and a setter and a getter for each of the eight primitive field types and Object, twenty
 * operations in all. Every operation takes the reflective member and, except the constructor call,
 * the target object, and it declares the checked exceptions of the matching java.lang.reflect
 * call. The typed field operations move primitive values without boxing them.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Carries out reflective calls and field accesses for the dispatcher. The byte array passed with
 * each call is the calling .NET thread's id.
 */
public interface Invoker {

    /**
     * Returns what the method returns. The throws clause is that of Method.invoke, where an
     * exception raised inside the called method comes wrapped in InvocationTargetException.
     */
    Object invokeMethod(Method pMethod, Object pTarget, Object[] pArgs, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;

    /**
     * Takes no target because it creates the object. The throws clause is that of
     * Constructor.newInstance, which adds InstantiationException for a class that cannot be
     * instantiated, such as an abstract one.
     */
    Object invokeConstructor(Constructor pConstructor, Object[] pArgs, byte[] threadId)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException;

    /**
     * Each setter takes the new value as the primitive of the field's own type, as
     * Field.setBoolean and its siblings do. setObjectField covers reference-typed fields.
     */
    void setBooleanField(Field pField, Object pTarget, boolean pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setByteField(Field pField, Object pTarget, byte pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setCharField(Field pField, Object pTarget, char pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setDoubleField(Field pField, Object pTarget, double pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setFloatField(Field pField, Object pTarget, float pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setIntField(Field pField, Object pTarget, int pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setLongField(Field pField, Object pTarget, long pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setObjectField(Field pField, Object pTarget, Object pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    void setShortField(Field pField, Object pTarget, short pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    /**
     * The getters mirror the setters one for one and return the field's value as its primitive
     * type. getObjectField returns the value of a reference-typed field.
     */
    boolean getBooleanField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    byte getByteField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    char getCharField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    double getDoubleField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    float getFloatField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    int getIntField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    long getLongField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    Object getObjectField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;

    short getShortField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException;
}
