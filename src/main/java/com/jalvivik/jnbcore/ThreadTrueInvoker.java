/*
 * Each public call builds a fresh InvokeRequest, fills in a kind code, the member, the target and
 * any argument or value, and passes it to dispatch. dispatch hands the request to the decoder
 * found from the caller's thread-id bytes, then rethrows the first failure stored on the request.
 * Only on a normal return does the caller read its typed result slot. The only state kept between
 * calls is the singleton reference; all per-call data lives in the request. Failures are
 * translated by entry point: invokeMethod wraps InstantiationException, invokeConstructor lets
 * every failure through, and field accessors turn instantiation and invocation failures into
 * IllegalArgumentException.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Carries out reflective calls and field accesses by packing each into an InvokeRequest and
 * handing it to the decoder built from the byte array passed with the call. Results and failures
 * come back through fields of that same request. A field getter's kind code is always its setter's
 * code plus 9 (boolean 2 and 11, object 10 and 19). Methods use 0 and constructors 1.
 */
public class ThreadTrueInvoker implements Invoker, ObjectHandleSource {
    
    /**
     * Created eagerly when the class loads, so getInstance needs no locking; the private
     * constructor keeps this the only instance.
     */
    private static ThreadTrueInvoker instance = new ThreadTrueInvoker();
    
    /**
     * No instance fields exist, so the shared instance holds nothing that concurrent callers could
     * overwrite in each other's calls.
     */
    private ThreadTrueInvoker() {}
    
    /**
     * Returns the instance created at class initialization, so every caller gets the same object.
     */
    public static ThreadTrueInvoker getInstance() {
        return instance;
    }
    
    /**
     * The result is whatever the processed request leaves in objectValue. An
     * InstantiationException raised during dispatch is rethrown wrapped in an
     * InvocationTargetException, because this method does not declare it.
     */
    public Object invokeMethod(Method pMethod, Object pTarget, Object[] pArgs, byte[] threadId ) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // A new request per call keeps concurrent calls from sharing result or error fields.
        InvokeRequest request = new InvokeRequest();
        // Kind 0 tells the decoder to treat member as a Method and to use args and target.
        request.kind = 0;
        // The array is stored as given; this method checks neither its length nor null.
        request.args = pArgs;
        request.member = pMethod;
        request.target = pTarget;
        try {
            // IllegalAccessException and InvocationTargetException are declared by this method, so
            // only InstantiationException has to be caught and converted.
            dispatch(request, threadId);
        }
        catch (InstantiationException e) {
            // The original exception becomes the wrapper's target, so getCause on the thrown
            // exception returns it.
            throw new InvocationTargetException(e);
        }
        // Read only when dispatch returned without throwing.
        return request.objectValue;
    }

    /**
     * Unlike invokeMethod, an InstantiationException passes through unchanged. No target is set,
     * since a constructor has none.
     */
    public Object invokeConstructor(Constructor pConstructor, Object[] pArgs, byte[] threadId)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // Same request layout as invokeMethod, without the target.
        InvokeRequest request = new InvokeRequest();
        // Kind 1 marks a constructor call; the new object comes back in objectValue.
        request.kind = 1;
        request.args = pArgs;
        request.member = pConstructor;
        // Every checked failure dispatch can throw is declared here, so none is caught or wrapped.
        dispatch(request, threadId);
        // objectValue holds the constructed object once dispatch returns normally.
        return  request.objectValue;
    }

    /**
     * The field setters and getters declare only IllegalAccessException and
     * IllegalArgumentException. The other two checked failures from dispatch therefore become
     * IllegalArgumentException, holding a localized prefix, a space and the original message. The
     * original exception is not attached as the cause.
     */
    public void setBooleanField(Field pField, Object pTarget, boolean pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        // Kind 2 is the boolean setter, and its getter is 11; only boolValue carries the value for
        // this kind.
        request.kind = 2;
        request.boolValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            // If the caught exception has no message, the text ends in a space and "null", because
            // string concatenation renders a null reference that way.
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 3 with the value in byteValue; the matching getter uses 12. Error handling is the same
     * as setBooleanField.
     */
    public void setByteField(Field pField, Object pTarget, byte pValue, byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 3;
        // Only the slot that matches the kind is filled; the other value slots in the request are
        // left untouched.
        request.byteValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 4 with the value in charValue; the matching getter uses 13.
     */
    public void setCharField(Field pField, Object pTarget, char pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 4;
        request.charValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Handled like setBooleanField, but the value travels in doubleValue.
     */
    public void setDoubleField(Field pField, Object pTarget, double pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        // Kind codes do not follow method order: short is 5, int 6, long 7, float 8 and double 9.
        request.kind = 9;
        request.doubleValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Float is kind 8 and is handled like the other setters, with the value in floatValue.
     */
    public void setFloatField(Field pField, Object pTarget, float pValue, byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 8;
        request.floatValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 6 with the value in intValue; adding 9 gives the int getter's code, 15.
     */
    public void setIntField(Field pField, Object pTarget, int pValue, byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 6;
        request.intValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 7 with the value in longValue; the long getter uses 7 + 9 = 16.
     */
    public void setLongField(Field pField, Object pTarget, long pValue, byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 7;
        request.longValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 10 puts the value in objectValue, the same slot that method and constructor calls use
     * for their results. The kind code alone tells the decoder whether that slot is input or
     * output.
     */
    public void setObjectField(Field pField, Object pTarget, Object pValue, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 10;
        request.objectValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * Kind 5 with the value in shortValue; the short getter is 14.
     */
    public void setShortField(Field pField, Object pTarget, short pValue,  byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 5;
        request.shortValue = pValue;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
    }

    /**
     * The value is read from the request only after dispatch returns normally; on any failure
     * nothing is returned.
     */
    public boolean getBooleanField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        // 11 is the boolean setter's code 2 plus 9.
        request.kind = 11;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        // boolValue is filled by the decoder during process; it is not set before dispatch.
        return request.boolValue;
    }

    /**
     * Kind 12, which is the byte setter's 3 plus 9. The result is read from byteValue.
     */
    public byte getByteField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 12;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.byteValue;
    }

    /**
     * Kind 13, which is the char setter's 4 plus 9. The result is read from charValue.
     */
    public char getCharField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 13;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.charValue;
    }

    /**
     * Handled like getBooleanField; the decoder writes the value to doubleValue.
     */
    public double getDoubleField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        // Getter codes mirror the setters shifted by 9, so double is 18 and float 17.
        request.kind = 18;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.doubleValue;
    }

    /**
     * Kind 17, which is the float setter's 8 plus 9. The result is read from floatValue.
     */
    public float getFloatField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 17;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.floatValue;
    }

    /**
     * Kind 15, which is the int setter's 6 plus 9. The result is read from intValue.
     */
    public int getIntField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 15;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.intValue;
    }

    /**
     * Kind 16, which is the long setter's 7 plus 9. The result is read from longValue.
     */
    public long getLongField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 16;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.longValue;
    }

    /**
     * Kind 19, which is 10 plus 9. The result shares objectValue with method and constructor
     * results.
     */
    public Object getObjectField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 19;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.objectValue;
    }

    /**
     * Kind 14, the short setter's 5 plus 9. For example, a short field holding 42 comes back
     * through shortValue as 42.
     */
    public short getShortField(Field pField, Object pTarget, byte[] threadId)
            throws IllegalAccessException, IllegalArgumentException {
        InvokeRequest request = new InvokeRequest();
        request.kind = 14;
        request.member = pField;
        request.target = pTarget;
        try {
            dispatch(request, threadId);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INSTANTIATIONEXCEPTION_THROWN") + " " + e.getMessage()); 
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(MessageBundle.getMessage("THREADTRUEINVOKER_INVOCATIONTARGETEXCEPTION_THROWN") + " " + e.getMessage()); 
        }
        return request.shortValue;
    }
    
    /**
     * Processes the request, then rethrows at most one stored failure, checked in a fixed order:
     * instantiation, invocation, access. If several are set, only the first in that order reaches
     * the caller. When none is set, the caller reads its result from the request.
     */
    private void dispatch(InvokeRequest pRequest, byte[] threadId) 
            throws IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, InstantiationException {
        // The decoder kept for the given byte array is looked up on every call. Nothing is cached
        // between requests in this class.
        MessageDecoder.fromBytes(threadId).process(pRequest);
        // Checked first, so it takes priority. If a field getter's request has both
        // instantiationError and accessError set, the caller gets an IllegalArgumentException with
        // the instantiation prefix, not the IllegalAccessException.
        if (pRequest.instantiationError != null)
            throw pRequest.instantiationError;
        // The stored exception is thrown as it is, so invokeMethod's caller receives the decoder's
        // InvocationTargetException without a second wrapper. Field accessors still convert it to
        // IllegalArgumentException.
        if (pRequest.invocationError != null)
            throw pRequest.invocationError;
        // Checked last; when all three error fields are null, dispatch returns and the caller
        // reads its result slot.
        if (pRequest.accessError != null)
            throw pRequest.accessError;
        
    }
}
