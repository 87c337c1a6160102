package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;

/**
 * One reflective operation for MessageDecoder.process, with its result or failure. The kind is 0
 * for a method, 1 for a constructor, 2 to 10 for a field write and 11 to 19 for a field read
 * (boolean, byte, char, short, int, long, float, double, Object). A field write takes its value
 * from the field of its type, a field read leaves it there; methods and constructors take args
 * and leave their result in objectValue.
 */
public class InvokeRequest {
    public int kind;
    public Member member;
    public Object target;
    public Object[] args;

    public Object objectValue;
    public boolean boolValue;
    public byte byteValue;
    public char charValue;
    public short shortValue;
    public int intValue;
    public long longValue;
    public float floatValue;
    public double doubleValue;

    public InstantiationException instantiationError;
    public InvocationTargetException invocationError;
    public IllegalAccessException accessError;
}
