package com.jalvivik.jnbcore.convert;

import com.jalvivik.jnbcore.CallbackException;
import com.jalvivik.jnbcore.CallbackFactory;
import com.jalvivik.jnbcore.CallbackDescriptor;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.ConversionException;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.SignatureUtil;
import com.jalvivik.jnbcore.util.EnumHelper;

import java.lang.reflect.Array;

/**
 * This class converts the arguments of a call into the Java equivalent, based
 * on a type signature.
 *
 */
public final class BinaryArgConverter implements ObjectHandleSource,
        BridgeThrowable{
    /**
     * If o is an instance of JNBArrayWrapper, convert it to an array and wrap
     * its members in JNBArrayWrapper when the element type is itself an array.
     *
     * @param o the Object to unwrap
     *
     * @return the unwrapped Object
     */
    public static Object[] unwrapArray( Object o ) {
        // A wrapper's type string ends in "[]". Dropping those two characters gives the element
        // type: "int[][]" gives "int[]", whose elements are then wrapped in turn. Elements are
        // replaced inside the array returned by getArray.
        if ( o instanceof JNBArrayWrapper ) {

            Object[] array = ( Object[] ) ( ( JNBArrayWrapper ) o ).getArray();
            String arrayTypeStr = ( ( JNBArrayWrapper ) o ).getArrayTypeStr();
            String elementTypeStr = arrayTypeStr.substring( 0,
                    arrayTypeStr.length() - 2 );
            boolean isArray = elementTypeStr.endsWith( "[]" );
            for ( int j = 0; j < array.length; j++ ) {
                // Elements that are already wrapped are left as they are, so a second pass does
                // not wrap them twice.
                if ( ( isArray ) && !( array[ j ] instanceof JNBArrayWrapper ) ) {
                    array[ j ] = new JNBArrayWrapper( elementTypeStr, array[ j ] );
                }

            }
            return array;
        }
        else {
            // A non-wrapper must already be an Object[]. Null passes through as null, and a
            // primitive array fails with ClassCastException.
            return ( Object[] ) o;
        }
    }

    /**
     *
     * Convert an array of arguments at a request's binary endpoint.
     *
     * @param argSig An array of String objects containing the signatures of the
     *               arguments.
     * @param args   An array of arguments of arbitrary type.
     *
     * @return an Object[] of converted objects
     *
     */
    public static Object[] convertArgs( Object argSig, Object args )
            throws ConversionException, CallbackException {
        Object[] signatures = unwrapArray( argSig );
        Object[] values = unwrapArray( args );
        // Signatures and arguments pair up by position, so their counts must match.
        if ( signatures.length != values.length ) {
            throw new ConversionException(
                    MessageBundle.getMessage( "BINARYARGCONVERTER_CONVERTARGS_1" ) );
        }

        Object[] result = new Object[ signatures.length ];

        for ( int i = 0; i < signatures.length; i++ ) {
            result[ i ] = convertArg( ( String ) signatures[ i ], values[ i ] );
        }

        return result;
    }

    /**
     * Convert an argument object to a new Java object given a signature
     * designating its proper Java type.
     *
     * @param signature The signature of the object.
     * @param arg       The object to be converted.
     *
     * @return the object converted to the Java equivalent type.
     *
     */
    public static Object convertArg( String signature, Object arg )
            throws ConversionException, CallbackException {
        try {
            String rawSig = null;
            // The wrapper's own type string is kept for convertArray, which prefers it over the
            // signature when building nested arrays.
            if ( arg instanceof JNBArrayWrapper ) {
                rawSig = ( ( JNBArrayWrapper ) arg ).getArrayTypeStr();
                arg = ( ( JNBArrayWrapper ) arg ).getArray();
            }

            // Primitive kinds pass through unchanged; only char, arrays and object references need
            // work. An empty signature fails here and is reported as a ConversionException.
            switch ( signature.charAt( 0 ) ) {
            case 'Z':
                return arg; // boolean
            case 'B':
                return arg; // byte

            case 'C': {
                if ( arg instanceof Character ) // char (UTF-16)
                {
                    return arg;
                }
                char ch = ( char ) ( ( ( Short ) arg ).shortValue() );
                return new Character( ch );
            }

            case 'S':
                return arg; // short
            case 'I':
                return arg; // integer
            case 'J':
                return arg;

            case 'F':
                return arg;

            case 'D':
                return arg; // double
            case '[': // array
                return convertArray( signature, arg, rawSig );
            case 'L': // object or string
            {
                Object result = arg;
                // A null reference stays null for any object signature.
                if ( result == null ) {
                    return null;
                }
                if ( signature.substring( 1 ).equals( "java.lang.String;" ) ) {
                    return result;
                }
                if ( result instanceof String ) {
                    return result;
                }
                if ( EnumHelper.isEnumClass( result.getClass() ) ) {
                    return result;
                }
                // An array under an object signature is converted using its own runtime class name
                // (see the default branch of convertArray).
                if ( result.getClass().isArray() ) {
                    return convertArray( signature, result, rawSig );
                }
                if ( result instanceof CallbackDescriptor ) {
                    return CallbackFactory.createProxy( ( CallbackDescriptor ) result );
                }
                if ( result instanceof JNBValueObject )
                {
                    return ( ( JNBValueObject ) result ).getObject();
                }
                // Anything left must be a JNBObjID. Any other type fails the cast, and the catch
                // below reports it as a ConversionException.
                return ObjectRegistry.getObjectById( ( JNBObjID ) result );
            }

            default:
                throw new ConversionException(
                        MessageBundle.getMessage( "BINARYARGCONVERTER_CONVERTONEARG" ) + //
                        " " + signature );
            }
        }
        catch ( ConversionException ce ) {
            // ConversionException and CallbackException propagate unchanged. Every other failure
            // becomes a ConversionException carrying its text.
            throw ce;
        }
        catch ( CallbackException ce ) {
            throw ce;
        }
        catch ( Exception e ) {
            throw new ConversionException( e.toString() );
        }
    }

    /**
     * Convert an array to a new Java object given a signature designating its
     * proper Java type.
     *
     * @param signature The signature of the object.
     * @param arg       The object to be converted.
     *
     * @return the object converted to the Java equivalent type.
     *
     */
    private static Object convertArray( String signature, Object arg,
            String rawSignature ) throws ConversionException,
            CallbackException {
        // allow for the fact that the array might be null
        if ( arg == null ) {
            return arg;
        }
        // Position 0 holds '[', so charAt(1) is the element kind. A signature that is not in array
        // form falls to the default branch.
        switch ( signature.charAt( 1 ) ) {
        case 'Z':
            return arg;
        case 'B':
            return arg;

        case 'C': // an int[] is narrowed to a char[]
        {
            // A char array may arrive as int[]; each int is narrowed to its low 16 bits.
            if ( arg.getClass().getComponentType() == int.class ) {
                arg = intsToChars( ( int[] ) arg );
            }
            return arg;
        }

        case 'S':
            return arg; // short[]

        case 'I':
            return arg; // int[]

        case 'J':
            return arg;

        case 'F':
            return arg;

        case 'D':
            return arg; // double
        case '[':

        {
            // have to create a new array each time
            int length = Array.getLength( arg );
            String elementTypeStr = null;

            // Each nesting level strips one "[]" from the raw type string and passes the shorter
            // string down, so the recursion stays in step with the signature. For "[[I", an array
            // of "[I" is built and each element is converted with signature "[I".
            if ( rawSignature != null ) {
                rawSignature = rawSignature.substring( 0,
                        rawSignature.length() - 2 );
                elementTypeStr = SignatureUtil.convertSignature( //
                        rawSignature, true );
            }
            else {
                elementTypeStr = signature.substring( 1 );
            }
            Object newObj;
            try {
                Class elementType = ClassRegistry.getClass( //
                        toJavaTypeName( elementTypeStr ), //
                        Thread.currentThread().getContextClassLoader() );
                // A fresh array is built because the element type comes from the signature, not
                // from the incoming array's class.
                newObj = Array.newInstance( elementType, length );
            }
            catch ( ClassNotFoundException e ) {
                throw new ConversionException(
                        MessageBundle.getMessage( "BINARYARGCONVERTER_CONVERTARRAY_1" ) + //
                        " " + e.getMessage() );
            }

            for ( int j = 0; j < length; j++ ) {
                // must convert args recursively
                Object val = Array.get( arg, j );
                Array.set( newObj, j, convertArray( signature.substring( 1 ), //
                        val, rawSignature ) );
            }

            return newObj;
        }

        case 'L':
        {
            // create a new array, convert elements within
            int length = Array.getLength( arg );
            String elementTypeStr;

            if ( rawSignature != null ) {
                elementTypeStr = SignatureUtil.convertSignature( //
                        rawSignature.substring( 0,
                        rawSignature.length() - 2 ), true );
            }
            else {
                elementTypeStr = signature.substring( 1 );
            }

            // String arrays need no element conversion and are returned as received.
            if ( elementTypeStr.equals( "Ljava.lang.String;" ) ) {
                return arg;
            }

            Object newObj;
            try {
                // The leading 'L' and trailing ';' are stripped, so "Lcom.x.Foo;" becomes
                // "com.x.Foo".
                Class elementType = ClassRegistry.getClass( //
                        toJavaTypeName( elementTypeStr.substring( 1, //
                        elementTypeStr.length() - 1 ) ), //
                        Thread.currentThread().getContextClassLoader() );
                newObj = Array.newInstance( elementType, length );
            }
            catch ( ClassNotFoundException e ) {
                throw new ConversionException(
                        MessageBundle.getMessage( "BINARYARGCONVERTER_CONVERTARRAY_2" ) + //
                        " " + e.getMessage() );
            }

            for ( int j = 0; j < length; j++ ) {
                // must convert args recursively
                Object val = Array.get( arg, j );
                // Elements go through convertArg, so object IDs, value objects and callbacks
                // inside the array are resolved like single arguments.
                Array.set( newObj, j, convertArg( signature.substring( 1 ), val ) );
            }

            return newObj;
        }

        default:
            // This branch is reached with an object signature such as "Ljava.lang.Object;". The
            // runtime class name, for example "[I" or "[Ljava.lang.String;", then supplies the
            // real array signature.
            return convertArray( arg.getClass().getName(), arg, rawSignature );
        }
    }

    /**
     * Narrowing keeps the low 16 bits, so 65601 becomes 'A' (65601 - 65536 = 65).
     */
    private static char[] intsToChars( int[] ints ) {
        int length = ints.length;
        char[] chars = new char[ length ];
        for ( int j = 0; j < length; j++ ) {
            chars[ j ] = ( char ) ( ints[ j ] );
        }

        return chars;
    }

    /**
     * Only the first occurrence is replaced with java.lang.Object. The bridge object-ID class name
     * (29 characters) is tried first, then "System.Object" (13 characters). For example,
     * "[LSystem.Object;" becomes "[Ljava.lang.Object;". The skip lengths below must match those
     * literals.
     */
    private static String toJavaTypeName( String sigSubStr ) {
        int i = sigSubStr.indexOf( "com.jalvivik.jnbcore.JNBObjID" );
        if ( i == -1 ) {
            // check for System.Object
            i = sigSubStr.indexOf( "System.Object" );
            if ( i != -1 ) {
                return new StringBuffer().append( //
                        sigSubStr.substring( 0, i ) ).append( //
                        "java.lang.Object" ).append(
                        sigSubStr.substring( i + 13 ) ).toString();
            }
            return sigSubStr;
        }
        else {
            return new StringBuffer().append( //
                    sigSubStr.substring( 0, i ) ).append( //
                    "java.lang.Object" ).append(
                    sigSubStr.substring( i + 29 ) ).toString();
        }
    }
}
