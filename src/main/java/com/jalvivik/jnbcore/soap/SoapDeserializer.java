/*
 * Turns SOAP-encoded DOM elements from the bridge into Java values: strings and boxed primitives,
 * Java arrays, object and callback handles, remote exceptions, enum constants, and value objects
 * rebuilt on either the Java side or as .NET-side proxy classes. deserialize hands each element to
 * deserializeElement. That method first follows href references through the caller's reference
 * map, then dispatches on the array tag, on xsi:null and on the element's local name, recursing
 * into nested items and falling back to readValue for plain text. Type names from xsi:type and
 * SOAP-ENC:arrayType pass through resolveQualifiedName and are then mapped to classes or JVM
 * descriptors via two static tables filled once at class load. Leaf text is coerced by
 * parseTextValue according to a type hint handed down from the caller, and handles, wrappers and
 * arrays found inside containers are unwrapped through ObjectRegistry, convertObjToJava and
 * convertArray before being stored.
 */
package com.jalvivik.jnbcore.soap;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.IDotNetSideProxy;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.DotNetCollectionMapping;
import com.jalvivik.jnbcore.DotNetConstants;
import com.jalvivik.jnbcore.PrimitiveBoxing;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.CallbackDescriptor;
import com.jalvivik.jnbcore.JavaCollectionMapping;
import com.jalvivik.jnbcore.DotNetValueConverter;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.ClassNameMapper;
import com.jalvivik.jnbcore.ProxyDeserializer;
import com.jalvivik.jnbcore.TypeLoader;
import com.jalvivik.jnbcore.boxing.BoxedTypeChecker;
import com.jalvivik.jnbcore.serialization.soap.BridgeSetupException;
import com.jalvivik.jnbcore.serialization.soap.NamespaceResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class SoapDeserializer
 * This class implements the SOAP deserializer interface and
 * does the actual work of deserializing the arguments to a
 * method call.
 */

public class SoapDeserializer 
    implements Deserializer, ProxyDeserializer, ObjectHandleSource {

    /* Root element of the SOAP fragment with which we're to work */
    private Element root;
    
    private Document document;

    /**
     * One-element parameter list for getConstructor, so the date scheme can find a constructor of
     * the core class that takes milliseconds as a long.
     */
    private static Class[] longArgTypes = { long.class };
    /**
     * Class named System.Object, loaded without initialization through the context class loader;
     * it stays null if that class can't be found, and getSystemObjectClassOf returns it for plain
     * Object.
     */
    private static Class systemObjectClass;


    /* Table of type signatures to recognized .NET types */
    private static java.util.Hashtable typeSignatures;

    /* Table of type classes to recognized .NET types */
    private static java.util.Hashtable typeClasses;


    static {
	// A missing System.Object is ignored here, so the tables below still load; only
	// getSystemObjectClassOf hands out the resulting null.
	try {
	    systemObjectClass = Class.forName("System.Object", false, Thread.currentThread().getContextClassLoader());
	} catch (ClassNotFoundException cnfe) {
	    // do nothing
	}

	typeSignatures = new java.util.Hashtable();
	typeClasses = new java.util.Hashtable();
	// anyType and ur-type both stand for a value of any type, so they map to Object.
	typeSignatures.put("anyType", "Ljava.lang.Object;");
	typeSignatures.put("ur-type", "Ljava.lang.Object;");
	typeSignatures.put("JNBObjID", "Lcom.jalvivik.jnbcore.JNBObjID;");
	typeSignatures.put("JNBDotNetObjID", "Lcom.jalvivik.jnbcore.JNBDotNetObjID;");
	typeSignatures.put("string", "Ljava.lang.String;");
	typeSignatures.put("String", "Ljava.lang.String;");
	typeSignatures.put("System.String", "Ljava.lang.String;");
	typeSignatures.put("Int", "I");
	typeSignatures.put("int", "I");
	typeSignatures.put("Int32", "I");
	typeSignatures.put("System.Int32", "I");
	typeSignatures.put("int32", "I");
	typeSignatures.put("short", "S");
	typeSignatures.put("Short", "S");
	typeSignatures.put("Int16", "S");
	typeSignatures.put("System.Int16", "S");
	typeSignatures.put("int16", "S");
	typeSignatures.put("long", "J");
	typeSignatures.put("Long", "J");
	typeSignatures.put("Int64", "J");
	typeSignatures.put("System.Int64", "J");
	typeSignatures.put("int64", "J");
	typeSignatures.put("float", "F");
	typeSignatures.put("Float", "F");
	typeSignatures.put("single", "F");
	typeSignatures.put("Single", "F");
	typeSignatures.put("System.Single", "F");
	typeSignatures.put("double", "D");
	typeSignatures.put("Double", "D");
	typeSignatures.put("System.Double", "D");
	typeSignatures.put("uInt16", "C");
	typeSignatures.put("UInt16", "C");
	typeSignatures.put("System.UInt16", "C");
	typeSignatures.put("unsignedShort", "C");
	typeSignatures.put("UnsignedShort", "C");
	typeSignatures.put("char", "C");
	typeSignatures.put("Char", "C");
	typeSignatures.put("System.Char", "C");
	typeSignatures.put("byte", "B");
	typeSignatures.put("Byte", "B");
	typeSignatures.put("System.Byte", "B");
	typeSignatures.put("UnsignedByte", "B");
	typeSignatures.put("unsignedByte", "B");
	typeSignatures.put("sbyte", "B");
	typeSignatures.put("Sbyte", "B");
	typeSignatures.put("System.Sbyte", "B");
	typeSignatures.put("bool", "Z");
	typeSignatures.put("Bool", "Z");
	typeSignatures.put("Boolean", "Z");
	typeSignatures.put("System.Boolean", "Z");
	typeSignatures.put("boolean", "Z");
	// Unsigned 32-bit names map to long, whose range holds every UInt32 value; signed and unsigned
	// bytes both map to byte.
	typeSignatures.put("UnsignedInt", "J");
	typeSignatures.put("unsignedInt", "J");
	typeSignatures.put("uInt32", "J");
	typeSignatures.put("UInt32", "J");
	typeSignatures.put("System.UInt32", "J");
	typeSignatures.put("UnsignedLong", "F");
	typeSignatures.put("unsignedLong", "F");
	typeSignatures.put("uInt64", "F");
	typeSignatures.put("UInt64", "F");
	typeSignatures.put("System.UInt64", "F");

	// Each Class.forName below names a JDK or bridge class; if any is missing, the catch prints
	// two messages and a stack trace and ends the JVM with status 1.
	try {
	    typeClasses.put("anyType", Class.forName("java.lang.Object"));
	    typeClasses.put("ur-type", Class.forName("java.lang.Object"));

	    typeClasses.put("JNBObjID", Class.forName("com.jalvivik.jnbcore.JNBObjID"));

	    typeClasses.put("JNBDotNetObjID", Class.forName("com.jalvivik.jnbcore.JNBDotNetObjID"));

	    typeClasses.put("string", Class.forName("java.lang.String"));
	    typeClasses.put("String", Class.forName("java.lang.String"));
	    
	    // Primitive types can't be found by Class.forName, so their Class constants are stored
	    // directly.
	    typeClasses.put("int", int.class);
	    typeClasses.put("Int", int.class);
	    typeClasses.put("int32", int.class);
	    typeClasses.put("Int32", int.class);
	    typeClasses.put("System.Int32", int.class);
	    
	    typeClasses.put("short", short.class);
	    typeClasses.put("Short", short.class);
	    typeClasses.put("int16", short.class);
	    typeClasses.put("Int16", short.class);
	    typeClasses.put("System.Int16", short.class);
	    
	    typeClasses.put("long", long.class);
	    typeClasses.put("Long", long.class);
	    typeClasses.put("int64", long.class);
	    typeClasses.put("Int64", long.class);
	    typeClasses.put("System.Int64", long.class);
	    
	    typeClasses.put("float", float.class);
	    typeClasses.put("Float", float.class);
	    typeClasses.put("single", float.class);
	    typeClasses.put("Single", float.class);
	    typeClasses.put("System.Single", float.class);
	    
	    typeClasses.put("double", double.class);
	    typeClasses.put("Double", double.class);
	    typeClasses.put("System.Double", double.class);
	    
	    // UInt16 and unsignedShort map to char, the JVM's only unsigned 16-bit type;
	    // parseTextValue still reads such text as a number first.
	    typeClasses.put("uInt16", char.class);
	    typeClasses.put("UInt16", char.class);
	    typeClasses.put("System.UInt16", char.class);
	    typeClasses.put("unsignedShort", char.class);
	    typeClasses.put("UnsignedShort", char.class);
	    
	    typeClasses.put("char", char.class);
	    typeClasses.put("Char", char.class);
	    typeClasses.put("System.Char", char.class);
	    
	    typeClasses.put("Byte", byte.class);
	    typeClasses.put("System.Byte", byte.class);
	    typeClasses.put("byte", byte.class);
	    typeClasses.put("UnsignedByte", byte.class);
	    typeClasses.put("unsignedByte", byte.class);
	    typeClasses.put("sbyte", byte.class);
	    typeClasses.put("Sbyte", byte.class);
	    typeClasses.put("System.Sbyte", byte.class);
	    
	    typeClasses.put("Bool", boolean.class);
	    typeClasses.put("bool", boolean.class);
	    typeClasses.put("Boolean", boolean.class);
	    typeClasses.put("System.Boolean", boolean.class);
	    typeClasses.put("boolean", boolean.class);
	    
	    typeClasses.put("UnsignedInt", long.class);
	    typeClasses.put("unsignedInt", long.class);
	    typeClasses.put("uInt32", long.class);
	    typeClasses.put("UInt32", long.class);
	    typeClasses.put("System.UInt32", long.class);

	    typeClasses.put("UnsignedLong",  float.class);
	    typeClasses.put("unsignedLong",  float.class);
	    typeClasses.put("uInt64",  float.class);
	    typeClasses.put("UInt64",  float.class);
	    typeClasses.put("System.UInt64",  float.class);
	} catch (ClassNotFoundException e) {
	    System.out.println(MessageBundle.getMessage("SOAPDESERIALIZER_STATIC_1"));
	    System.out.println(MessageBundle.getMessage("SOAPDESERIALIZER_STATIC_2"));
	    e.printStackTrace();
	    Runtime.getRuntime().exit(1);
	}
    }


    /**
     * Constructor: given the root element of a SOAP fragment and
     * the document containing that fragment, set up a deserializer
     * ready to work.
     */
    public SoapDeserializer (org.w3c.dom.Document document, 
			     SoapSource mySource)
	throws BridgeSetupException {

	// The document and the fragment root are both kept; the constructor fails with
	// BridgeSetupException before any element is read if the source has no root or the root is in
	// an unexpected namespace.
	super();
    
    // Record the document containing the SOAP fragment
	this.document = document;
	
	// Record the root element of the SOAP fragment
	this.root = mySource.getRoot(); 
	
	if (this.root == null) {
	    throw new BridgeSetupException (MessageBundle.getMessage("SOAPDESERIALIZER_CONSTRUCTOR_1"));
	}

    // Sanity-check the namespace (to be sure the data fragment matches the
    // protocol we're trying to use).
	String rootNS = this.root.getNamespaceURI();
	// Only the two dispatcher interface namespaces and the SOAP envelope namespace are accepted; a
	// root in any other namespace is rejected here.
	if (!rootNS.equals ("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDotNetDispatcher/JNBShare") && !rootNS.equals ("http://schemas.microsoft.com/clr/nsassem/com.jalvivik.jnbcore.IJNBDispatcher/JNBShare") && !rootNS.equals ("http://schemas.xmlsoap.org/soap/envelope/")) {
	    throw new BridgeSetupException (MessageBundle.getMessage("SOAPDESERIALIZER_CONSTRUCTOR_2"));
	}
    }

    /**
     * Returns the .NET-side proxy of a container being rebuilt, so that handles and arrays
     * converted into it can be tied to that proxy; for anything that isn't a DotNetObjectBase,
     * including null, it returns null.
     */
    private static IDotNetSideProxy proxyOf(Object target) {
	if (target instanceof DotNetObjectBase) {
	    return ((DotNetObjectBase) target).getMyDotNetSideProxy();
	}
	return null;
    }

    /**
     * Public entry point: deserializes one element with no type hint, so leaf text comes back as a
     * String unless the element carries its own xsi:type. referenceMap must map ids, without the
     * leading #, to the elements that href attributes point at.
     */
    public Object deserialize(Element inputElement, java.util.Hashtable referenceMap) 
	throws BridgeSetupException {

	return deserializeElement(inputElement, referenceMap, null);
    }

    /**
     * Core recursive dispatcher. targetType is a hint from the caller (an array's element type, a
     * getter or field type, a valueTypeN entry, or java.lang.Object or System.Object); it only
     * affects how leaf text is coerced and how anyType char arrays are read. The order of tests
     * matters: href is followed before the tag is inspected, the array tag is matched with its
     * literal SOAP-ENC prefix, xsi:null is checked before the local-name dispatch, and an element
     * not recognised by local name is read as text.
     */
    private Object deserializeElement(Element inputElement, java.util.Hashtable referenceMap, String targetType) 
	throws BridgeSetupException {

	// A reference element has no content of its own; the referenced element is deserialized in its
	// place with the same hint, afresh on every visit.
	if (inputElement.hasAttribute("href")) {
	    String refId = inputElement.getAttribute("href");
	    // Ids have to start with the '#' character, but since refIds are keys in the
	    // referenceMap (which have to have the '#' stripped), we strip the leading '#' here.
	    if (refId.charAt(0) == '#') {
		// Example: href="#ref-3" becomes the map key ref-3.
		refId = refId.substring(1);
	    }
	    Element refElement = (Element) referenceMap.get(refId);
	    if (refElement != null) {
		return deserializeElement(refElement, referenceMap, targetType);
	    } 
	    else {
		// An href whose id isn't in the map is a protocol error rather than a null value.
		throw new BridgeSetupException (MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_1"));
	    }
	}
	else if (inputElement.getTagName().equals("SOAP-ENC:Array")) {
	    // See if this is a base-64 encoded "array" of bytes
	    if (inputElement.getAttribute("xsi:type").equals("SOAP-ENC:base64")) {
		// A base64 array is read as one text blob and decoded straight to byte[], without looking
		// at arrayType or item children.
		String theValue = inputElement.getTextContent();
		try {
		    // The MIME decoder ignores line separators and other characters outside the base64
		    // alphabet, so wrapped text decodes; malformed input raises IllegalArgumentException,
		    // which the catch below turns into BridgeSetupException.
		    return java.util.Base64.getMimeDecoder().decode(theValue);
		} 
		catch (IllegalArgumentException iae) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_2"));
		}
	    }
	    else {
		// Not a base64-encoded array, so it must be a standard array.
		String arrayTypeName = resolveQualifiedName(inputElement.getAttribute("SOAP-ENC:arrayType"), inputElement);
		// arrayType gives the element type followed by the dimensions, for example xsd:int[3].
		// elementType keeps everything before the last [, so for a jagged xsd:int[][3] it is
		// xsd:int[], and that string becomes the type hint for each item.
		String elementType = arrayTypeName.substring(0, arrayTypeName.lastIndexOf('['));
		
		// The length is the number inside the last bracket pair: 3 for both xsd:int[3] and
		// xsd:int[][3].
		int arrayLength = parseArrayLength(arrayTypeName);
		
		// The element class is int for xsd:int[3] and int[] for xsd:int[][3].
		Class elementClass = getArrayElementClass(arrayTypeName);
		
		// If the array contains "anyType", then typed 'char' values actually
		// contain 'int' entries.  So, if we discover that we've got
		// a weird char value, and we've got "anyType" as a type
		// hint (in targetType) then we really want to treat this as
		// an int, not a char.
		if (elementClass == char.class && elementType != null && targetType != null && targetType.equals("xsd:anyType")) {
		    // Example: with hint xsd:anyType, an array typed as char holding item text 65 is built
		    // as an int[] whose entry is 65, not the character A.
		    elementClass = int.class;
		}
		
		// Array.newInstance gives a primitive array when elementClass is primitive, so each slot
		// has to be filled through the matching typed setter below; boxed and reference arrays use
		// Array.set.
		Object arrayObj = java.lang.reflect.Array.newInstance(elementClass, arrayLength);
		boolean isPrimType = elementClass.isPrimitive();
		// If this is a boxed type, we still need to deserialize
		// (rather than simply parsing string to Integer, and so on).
		boolean isBoxedType = BoxedTypeChecker.isBoxedType(elementClass);
		
		// Items are matched by the tag name item beneath the array element and stored by their
		// position in that list, so the i-th item goes to index i.
		NodeList items = inputElement.getElementsByTagName("item");
		int theNumItems = items.getLength();
		
		for (int i = 0; i < theNumItems; i++) {
		    Element item = (Element) items.item(i);
		    // Each item is deserialized recursively with the array's element type as hint, so an
		    // item may itself be a reference, a nested array or a value object.
		    Object oneResult = deserializeElement(item, referenceMap, elementType);
		    // See comment about weird char values above.
		    if (elementClass == char.class && oneResult instanceof Integer) {
			// parseTextValue returns an Integer for numeric char text, so in a real char array 65
			// is narrowed back to the character A before it is stored.
			char castResult = (char) ((Integer) oneResult).intValue();
			oneResult = new Character(castResult);
		    }
		    // The chain dispatches on the item's runtime class. For primitive arrays the typed
		    // setters also apply widening, so an Integer can go into a long[] slot through setInt.
		    if (oneResult instanceof Integer) {
			if (isPrimType) {
			    java.lang.reflect.Array.setInt(arrayObj, i, ((Integer)oneResult).intValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Boolean) {
			if (isPrimType) {
			    java.lang.reflect.Array.setBoolean(arrayObj, i, ((Boolean)oneResult).booleanValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Short) {
			if (isPrimType) {
			    java.lang.reflect.Array.setShort(arrayObj, i, ((Short)oneResult).shortValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Long) {
			if (isPrimType) {
			    java.lang.reflect.Array.setLong(arrayObj, i, ((Long)oneResult).longValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Float) {
			if (isPrimType) {
			    java.lang.reflect.Array.setFloat(arrayObj, i, ((Float)oneResult).floatValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Double) {
			if (isPrimType) {
			    java.lang.reflect.Array.setDouble(arrayObj, i, ((Double)oneResult).doubleValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Character) {
			if (isPrimType) {
			    java.lang.reflect.Array.setChar(arrayObj, i, ((Character)oneResult).charValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (oneResult instanceof Byte) {
			if (isPrimType) {
			    java.lang.reflect.Array.setByte(arrayObj, i, ((Byte)oneResult).byteValue());
			}
			else {
			    java.lang.reflect.Array.set(arrayObj, i, oneResult);
			}
		    }
		    else if (isBoxedType) {
			// When the element class is a boxed type and the item came back as text, the string is
			// parsed into that boxed type using the class name.
			java.lang.reflect.Array.set(arrayObj, i, BoxedTypeChecker.parseBoxed(elementClass.getName(), (String) oneResult));
		    }
		    else {
			// Strings, handles, value wrappers and nested arrays are stored unchanged; they are
			// unwrapped only where a container or field later passes the array through
			// convertArray.
			java.lang.reflect.Array.set(arrayObj, i, oneResult);
		    }
		}
		return arrayObj;
		
	    }
	} 
	else {

	    // xsi:null must be exactly 1 to mean null; any other value, including true, is rejected.
	    if (inputElement.hasAttribute("xsi:null")) {
		if (inputElement.getAttribute("xsi:null").equals("1")) {
		    return null;
		}
		else {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_3"));
		}
	    }

	    // Java-side object handle: the two children are read as plain strings with no hint and
	    // wrapped without looking up the object; callers resolve it through ObjectRegistry when
	    // needed.
	    if (inputElement.getLocalName().equals("JNBObjID")) {
		// Read the JNBObjID's "object registry ID".
		NodeList childNodes0 = inputElement.getElementsByTagName("javaObjID");
		int numChildNodes0 = childNodes0.getLength();
		// Each required child must occur exactly once among the element's descendants; none or
		// several makes the message malformed.
		if (numChildNodes0 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
		}
		String objIDStr = (String) readValue((Element) childNodes0.item(0), referenceMap, null);
		// Likewise, read the JNBObjID's "actual class name".
		NodeList childNodes1 = inputElement.getElementsByTagName("actualClassName");
		int numChildNodes1 = childNodes1.getLength();
		if (numChildNodes1 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
		}
		String objClassNameStr = (String) readValue((Element) childNodes1.item(0), referenceMap, null);
		return new JNBObjID(objIDStr, objClassNameStr);
	    }
	    else if (inputElement.getLocalName().equals("JNBDotNetObjID")) {
		// Read the JNBDotNetObjID's "object registry ID".
		NodeList childNodes0 = inputElement.getElementsByTagName("dotNetObjID");
		// .NET-side handle, read the same way from dotNetObjID and actualClassName;
		// convertObjToJava turns it into a proxy where a container or field needs one.
		int numChildNodes0 = childNodes0.getLength();
		if (numChildNodes0 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
		}
		String objIDStr = (String) readValue((Element) childNodes0.item(0), referenceMap, null);
		// Likewise, read the JNBDotNetObjID's "actual class name".
		NodeList childNodes1 = inputElement.getElementsByTagName("actualClassName");
		int numChildNodes1 = childNodes1.getLength();
		if (numChildNodes1 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
		}
		String objClassNameStr = (String) readValue((Element) childNodes1.item(0), referenceMap, null);
		return new JNBDotNetObjID(objIDStr, objClassNameStr);
	    }
	    else if (inputElement.getLocalName().equals("JNBException")) {
		// Read the corresponding Java object's ID.
		NodeList childNodes0 = inputElement.getElementsByTagName("objID");
		// Remote exception: objID, innerClassName, Message and innerStackTrace are each required
		// exactly once, and objID must parse as a long.
		int numChildNodes0 = childNodes0.getLength();
		if (numChildNodes0 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_6"));
		}
		String objIDStr = (String) readValue((Element) childNodes0.item(0), referenceMap, null);
		long objID;
		try {
		    // Example: objID text 42 gives 42, while text such as 4x2 fails with
		    // NumberFormatException and is reported as BridgeSetupException.
		    objID = Long.parseLong(objIDStr);
		} 
		catch (NumberFormatException nfe) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_7"));
		}
		// Read the string containing the name of the inner object's class (the one
		// that threw the exception).
		NodeList childNodes1 = inputElement.getElementsByTagName("innerClassName");
		int numChildNodes1 = childNodes1.getLength();
		if (numChildNodes1 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
		}
		String objClassNameStr = (String) readValue((Element) childNodes1.item(0), referenceMap, null);
		NodeList childNodes2 = inputElement.getElementsByTagName("Message");
		int numChildNodes2 = childNodes2.getLength();
		if (numChildNodes2 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_8"));
		}
		String messageStr = (String) readValue((Element) childNodes2.item(0), referenceMap, null);
		NodeList childNodes3 = inputElement.getElementsByTagName("innerStackTrace");
		int numChildNodes3 = childNodes3.getLength();
		if (numChildNodes3 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_9"));
		}
		String stackTrace = (String) readValue((Element) childNodes3.item(0), referenceMap, null);
		return new JNBException(messageStr, stackTrace, objID, objClassNameStr);
	    }
	    else if (inputElement.getLocalName().equals("JNBValueObject")) {
		// Handle Java-side "value" objects
		// Read the name of the "core" object
		NodeList coreNodes = inputElement.getElementsByTagName("coreObjectClassName");
		// Java value object: coreObjectClassName names the Java class to rebuild. Classes known to
		// JavaCollectionMapping (collections, maps, dates, big numbers) are rebuilt by scheme; all
		// others are rebuilt property by property or field by field.
		int numCoreNodes = coreNodes.getLength();
		if (numCoreNodes != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_10"));
		}
		String coreClass = (String) readValue((Element)coreNodes.item(0), referenceMap, null);
		Class aClass;
		Object classObj = null;
		try {
		    // Loaded through the context class loader without running static initializers.
		    aClass = Class.forName(coreClass, false, Thread.currentThread().getContextClassLoader());
		} 
		catch (ClassNotFoundException cnfe) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " " + coreClass);
		}
		// Check whether this is one of the "core" value classes
		if (JavaCollectionMapping.isMapped(aClass)) {
		    // scheme picks how the entries are read: 1 collection, 2 dictionary, 3 date, 4
		    // decimal; any other number leaves the result null.
		    NodeList schemeNodes = inputElement.getElementsByTagName("scheme");
		    int numSchemeNodes = schemeNodes.getLength();
		    if (numSchemeNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_12"));
		    }
		    String schemeStr = (String) readValue((Element)schemeNodes.item(0), referenceMap, null);
		    // scheme and numEntries are parsed without a catch here, so text that isn't a number
		    // surfaces as NumberFormatException rather than BridgeSetupException.
		    short scheme = Short.parseShort(schemeStr);
		    // Now get the number of entries
		    NodeList numNodes = inputElement.getElementsByTagName("numEntries");
		    int numNumNodes = numNodes.getLength();
		    if (numNumNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_13"));
		    }
		    String numStr = (String)  readValue((Element) numNodes.item(0), referenceMap, null);
		    // Entries are numbered from 1 to num: num 2 means value1 and value2 (plus key1 and
		    // key2 for a dictionary); num 0 reads nothing and yields an empty container.
		    int num = Integer.parseInt(numStr);
		    // By this point, we've got the type of the "core" object
		    // and the number of entries.  Depending on what type it
		    // is, we need to do one of two things:
		    //    -- if Collection/Hashtable: read id-value pairs
		    //          (adding them to the collection/hashtable)
		    //    -- if Date or BigInteger etc.: read the "actual" data
		    //          to construct the object.
		    Class typeOfClass;
		    try {
			typeOfClass = Class.forName(coreClass, false, Thread.currentThread().getContextClassLoader());
			Object result = null;
			// Note: only need to add code here if we're going to support new
			// types of "core" value objects.
			switch (scheme) {
			case 1 : // collection
			    {
				// The mapped class must have an accessible no-argument constructor; otherwise
				// InstantiationException or IllegalAccessException is turned into
				// BridgeSetupException by the catches below.
				Collection newCollection = (Collection) typeOfClass.newInstance();
				for (int i = 1; i <= num; i++) {
				    // Do we have a value type?
				    String valueType;
				    NodeList valueTypeNodes = inputElement.getElementsByTagName("valueType" + i);
				    // A missing valueTypeN hints the value as java.lang.Object; a repeated one is
				    // an error.
				    if (valueTypeNodes.getLength() == 0) {
					// No valueType ==> java.lang.Object.  
					valueType = "java.lang.Object";
				    } else if (valueTypeNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_21") + " " + i);
				    } else {
					valueType = (String) readValue((Element) valueTypeNodes.item(0), referenceMap, null);
				    }
				    NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
				    if (valueNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_22") + " " + i);
				    } 
				    // The hint only steers text coercion; an element with its own xsi:type
				    // overrides it in readValue.
				    Object valueObject = deserializeElement((Element) valueNodes.item(0), referenceMap, valueType);
				    // Entries are stored in Java form: handles become the registered objects,
				    // value wrappers give their inner object, and arrays are copied by
				    // convertArray with the handles and wrappers inside them unwrapped.
				    if (valueObject != null && valueObject instanceof JNBObjID) {
					newCollection.add(ObjectRegistry.getObjectById((JNBObjID) valueObject));
				    }
				    else if (valueObject != null && valueObject instanceof JNBValueObject) {
					newCollection.add(((JNBValueObject)valueObject).getObject());
				    }
				    else if (valueObject != null && valueObject.getClass().isArray()) {
					newCollection.add(SoapDeserializer.convertArray(valueObject, valueObject.getClass().getComponentType(), proxyOf(newCollection)));
				    }
				    else {
					newCollection.add(valueObject);
				    }
				}
				result = newCollection;
			    }
			    break;
			case 2 : // dictionary
			    {
				// Keys and values are both hinted as java.lang.Object because either may be a
				// primitive, a string or an object handle; each key is unwrapped the same way as
				// the values before it is put.
				Map newDictionary = (Map) typeOfClass.newInstance();
				for (int i = 1; i <= num; i++) {
				    NodeList keyNodes = inputElement.getElementsByTagName("key" + i);
				    if (keyNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_23") + " " + i);
				    }
				    else {
					Object keyObj;
					// Since keys can be anything -- primitives, strings, or external objects --
					// we use "java.lang.Object" as the type hint.
					keyObj = deserializeElement((Element) keyNodes.item(0), referenceMap, "java.lang.Object");
					if (keyObj != null && keyObj instanceof JNBObjID) {
					    keyObj = ObjectRegistry.getObjectById((JNBObjID) keyObj);
					}
					else if (keyObj != null && keyObj instanceof JNBValueObject) {
					    keyObj = ((JNBValueObject)keyObj).getObject();
					}
					else if (keyObj != null && keyObj.getClass().isArray()) {
					    keyObj = SoapDeserializer.convertArray(keyObj, keyObj.getClass().getComponentType(), proxyOf(newDictionary));
					}
					NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
					if (valueNodes.getLength() != 1) {
					    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_22") + " " + i);
					} else {
					    Object valueObj;
					    // Since values can be anything -- primitives, strings, or external objects --
					    // we use "java.lang.Object" as the type hint.
					    valueObj = deserializeElement((Element) valueNodes.item(0), referenceMap, "java.lang.Object");
					    // A later keyN equal to an earlier key replaces that entry, as Map.put
					    // does, so the last value for a repeated key wins.
					    if (valueObj != null && valueObj instanceof JNBObjID) {
						newDictionary.put(keyObj, ObjectRegistry.getObjectById((JNBObjID) valueObj));
					    }
					    else if (valueObj != null && valueObj instanceof JNBValueObject) {
						newDictionary.put(keyObj, ((JNBValueObject) valueObj).getObject());
					    }
					    else if (valueObj != null && valueObj.getClass().isArray()) {
						newDictionary.put(keyObj, SoapDeserializer.convertArray(valueObj, valueObj.getClass().getComponentType(), proxyOf(newDictionary)));
					    }
					    else {
						newDictionary.put(keyObj, valueObj);
					    }
					}
				    }
				}
				result = newDictionary;
			    }
			    break;
			case 3 : // date
			    {
				// .NET DateTime ticks are 100-nanosecond units since 1 January 0001.
				// Subtract the ticks up to 1 January 1970 (621355968000000000L)
				// and convert to milliseconds.
				NodeList ticksNodes = inputElement.getElementsByTagName("dotNetTicks");
				// dotNetTicks must occur once and must have a first child node, whose text is the
				// signed tick count.
				if (ticksNodes.getLength() != 1) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_14"));
				}
				Element ticksValueWrapper = (Element) ticksNodes.item(0);
				Node ticksValueNode = ticksValueWrapper.getChildNodes().item(0);
				if (ticksValueNode == null) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_15"));
				}
				String tickString = ticksValueNode.getNodeValue();
				long ticks = Long.parseLong(tickString);
				// Move the origin from year 1 to the Java epoch, then scale to milliseconds; a
				// tick count equal to EPOCH_TICKS gives 0, i.e. 1 January 1970 UTC. Earlier
				// instants give negative milliseconds, and the division drops any sub-millisecond
				// remainder toward zero.
				ticks -= DotNetConstants.EPOCH_TICKS;
				ticks /= DotNetConstants.TICKS_PER_MILLISECOND;
				try {
				    // The core class is built through its (long) constructor, so it must be Date
				    // or a subclass offering one; if that constructor throws, its message is
				    // carried into the BridgeSetupException.
				    java.lang.reflect.Constructor aConstructor = aClass.getConstructor(longArgTypes);
				    Object[] aValue = new Object [1];
				    aValue[0] = new Long(ticks);
				    result = (java.util.Date) aConstructor.newInstance(aValue);
				}
				catch (NoSuchMethodException nsme) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_16") + " " + coreClass);
				} 
				catch (java.lang.reflect.InvocationTargetException ite) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_17") + " " + coreClass + ": " + ite.getTargetException().getMessage());
				}
			    }
			    break;
			case 4 : // decimal
			    // For decimal types, we expect a string (in the resulting Java tree)
			    {
				NodeList decimalNodes = inputElement.getElementsByTagName("decimalString");
				if (decimalNodes.getLength() != 1) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_18"));
				}
				Element decNumValueWrapper = (Element) decimalNodes.item(0);
				Node decNumValueNode = decNumValueWrapper.getChildNodes().item(0);
				if (decNumValueNode == null) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_19"));
				}
				String decString = decNumValueNode.getNodeValue();
				// Only BigDecimal and BigInteger are accepted, and the text goes straight to their
				// string constructors, so a fractional value for BigInteger raises
				// NumberFormatException.
				if (coreClass.equals("java.math.BigDecimal")) {
				    result = new java.math.BigDecimal(decString);
				}
				else if (coreClass.equals("java.math.BigInteger")) {
				    result = new java.math.BigInteger(decString);
				}
				else {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_20") + " " + coreClass);
				}
			    }
			    break;
			default :
			    break;
			}
			
			// The wrapper's flag is false for every scheme-built object, whereas the property path
			// below passes its isJavaBean flag.
			return new JNBValueObject(result, false);
		    } 
		    catch (ClassNotFoundException cnfe) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " " + coreClass);
		    } 
		    catch (IllegalAccessException iae) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " " + coreClass);
		    } 
		    catch (InstantiationException ie) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " " + coreClass);
		    }
		}
		else {
		    // This is an "actual" value (POJO) class.  The "isJavaBean"
		    // flag tells us if we're looking for "get<blah>" and
		    // "set<blah>" methods, or we're looking for fields
		    // by name.
		    NodeList jbNodes = inputElement.getElementsByTagName("isJavaBean");
		    // Any other class is rebuilt from numbered nameN/valueN pairs, either through get/set
		    // methods or through public fields.
		    int numJBNodes = jbNodes.getLength();
		    if (numJBNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_26"));
		    }
		    String isJBStr = (String) readValue((Element)jbNodes.item(0), referenceMap, null);
		    boolean isJB;
		    // Only true, in any letter case, selects bean mode; any other text selects public
		    // fields.
		    if (isJBStr.equalsIgnoreCase("true")) {
			isJB = true;
		    } 
		    else {
			isJB = false;
		    }
		    // Now get the number of entries
		    NodeList numNodes = inputElement.getElementsByTagName("numFields");
		    int numNumNodes = numNodes.getLength();
		    if (numNumNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_27"));
		    }
		    String numStr = (String)  readValue((Element) numNodes.item(0), referenceMap, null);
		    // numFields is parsed as a short, so a count above 32767 fails with
		    // NumberFormatException.
		    short num = Short.parseShort(numStr);
		    // Now, proceed based on the type (JavaBeans or not)
		    Object result;
		    try {
			Class typeClass = Class.forName(coreClass, false, Thread.currentThread().getContextClassLoader());
			// Requires a no-argument constructor that this class is allowed to call.
			result = typeClass.newInstance();
			// Bean mode example: name1 Count looks up getCount() and a setCount taking getCount's
			// return type, and value1 is then deserialized with that return type's name as hint.
			if (isJB) {
			    // JavaBean / map between getters/setters case.
			    for (int i = 1; i <= num; i++) {
				try {
				    NodeList nameNodes = inputElement.getElementsByTagName("name" + i);
				    if (nameNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_28") + " " + i);
				    }
				    else {
					String nameStr = (String)  readValue((Element) nameNodes.item(0), referenceMap, null);
					// A property lacking either method is skipped through the
					// NoSuchMethodException catch, and one whose setter throws is skipped through
					// InvocationTargetException; the remaining properties are still set.
					Method getter = typeClass.getMethod("get" + nameStr, null);
					Class getterType = getter.getReturnType();
					Method setter = typeClass.getMethod("set" + nameStr, getterType);
					NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
					if (valueNodes.getLength() != 1) {
					    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_29") + " " + i);
					} else {
					    Object[] args = new Object[1];
					    // getterType.getName() is a Java name such as int or java.lang.String,
					    // which parseTextValue matches by suffix.
					    Object fieldValue = deserializeElement((Element) valueNodes.item(0), referenceMap, getterType.getName());
					    if (fieldValue instanceof JNBObjID) {
						Object realValue = ObjectRegistry.getObjectById((JNBObjID) fieldValue);
						args[0] = realValue;
						setter.invoke(result, args); 
					    }
					    else if (fieldValue instanceof JNBValueObject) {
						Object valueInJava = ((JNBValueObject) fieldValue).getObject();
						args[0] = valueInJava;
						setter.invoke(result, args);
					    }
					    else if (getterType.isArray()) {
						// For an array-typed property the received array is copied into a new
						// array of the setter's exact component type, since the deserialized array
						// may have a different component class.
						Object convertedFieldValue = convertArray(fieldValue, getterType.getComponentType(), proxyOf(result));
						args[0] = convertedFieldValue;
						setter.invoke(result, args);
					    }
					    else {
						args[0] = fieldValue;
						setter.invoke(result, args);
					    }
					}
				    }
				} 
				catch (NoSuchMethodException nsme) {
				    // Skip this property and keep going
				}
				catch (java.lang.reflect.InvocationTargetException ite) {
				    // Skip this property and keep going
				}
			    }
			} 
			else {
			    // Map between Java-side fields with the same name as .NET-side fields
			    for (int i = 1; i <= num; i++) {
				try {
				    NodeList nameNodes = inputElement.getElementsByTagName("name" + i);
				    if (nameNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_28") + i);
				    }
				    else {
					String nameStr = (String)  readValue((Element) nameNodes.item(0), referenceMap, null);
					// getField finds only public fields, inherited ones included; a missing or
					// inaccessible field is skipped and the loop goes on.
					Field aField = typeClass.getField(nameStr);
					Class fieldType = aField.getType();
					NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
					if (valueNodes.getLength() != 1) {
					    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_29") + " " + i);
					} else {
					    // The field's declared type name is the hint, so for an int field text 7
					    // arrives as Integer 7 and Field.set unboxes it.
					    Object fieldValue = deserializeElement((Element) valueNodes.item(0), referenceMap, fieldType.getName());
					    if (fieldValue instanceof JNBObjID) {
						Object realValue = ObjectRegistry.getObjectById((JNBObjID) fieldValue);
						aField.set(result, realValue);
					    }
					    else if (fieldValue instanceof JNBValueObject) {
						Object valueInJava = ((JNBValueObject) fieldValue).getObject();
						aField.set(result, valueInJava);
					    }
					    else if (fieldType.isArray()) {
						Object convertedFieldValue = convertArray(fieldValue, fieldType.getComponentType(), proxyOf(result));
						aField.set(result, convertedFieldValue);
					    }
					    else {
						aField.set(result, fieldValue);
					    }
					}
				    }
				}
				catch (NoSuchFieldException nsfe) {
				    // Skip this field and keep going
				}
				catch (IllegalAccessException iae) {
				    // Skip this field and keep going
				}
			    }
			}
		    } 
		    catch (ClassNotFoundException cnfe) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " " + coreClass);
		    } 
		    catch (IllegalAccessException iae) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " " + coreClass);
		    } 
		    catch (InstantiationException ie) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " " + coreClass);
		    }
		    // The wrapper records whether bean mode was used to fill the object.
		    return new JNBValueObject(result, isJB);
		}
	    }
	    else if (inputElement.getLocalName().equals("JNBDotNetValueObject")) {
		// Handle .NET-side "value" objects
		// Read the name of the "core" object
		NodeList coreNodes = inputElement.getElementsByTagName("coreObjectClassName");
		// .NET value object: the Java class is a proxy of a .NET by-value type. Mapped types keep
		// their contents in a public NativeImpl field, which each scheme fills with an ArrayList,
		// a Hashtable, a Date or a BigDecimal.
		int numCoreNodes = coreNodes.getLength();
		if (numCoreNodes != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_10"));
		}
		String coreClass = (String) readValue((Element)coreNodes.item(0), referenceMap, null);
		// Unlike the Java branch, the mapping is checked by class name before the class is loaded.
		if (DotNetCollectionMapping.isMapped(coreClass)) {
		    NodeList schemeNodes = inputElement.getElementsByTagName("scheme");
		    int numSchemeNodes = schemeNodes.getLength();
		    if (numSchemeNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_12"));
		    }
		    String schemeStr = (String) readValue((Element)schemeNodes.item(0), referenceMap, null);
		    short scheme = Short.parseShort(schemeStr);
		    // Now get the number of entries
		    NodeList numNodes = inputElement.getElementsByTagName("numEntries");
		    int numNumNodes = numNodes.getLength();
		    if (numNumNodes != 1) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_13"));
		    }
		    String numStr = (String)  readValue((Element) numNodes.item(0), referenceMap, null);
		    int num = Integer.parseInt(numStr);
		    // By this point, we've got the type of the "core" object
		    // and the number of entries.  Depending on what type it
		    // is, we need to do one of two things:
		    //    -- if Collection/Hashtable: read id-value pairs
		    //          (adding them to the collection/hashtable)
		    //    -- if Date or BigInteger etc.: read the "actual" data
		    //          to construct the object.
		    Class typeOfClass;
		    try {
			typeOfClass = Class.forName(coreClass, false, Thread.currentThread().getContextClassLoader());
			// Only classes that DotNetObjectBase reports as by-value may be rebuilt here; any
			// other class is rejected.
			if (!DotNetObjectBase.isByValueClass(typeOfClass)) {
			    throw new BridgeSetupException(MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_5") + typeOfClass.getName() + "  " + MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_6") + "  " + MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_7"));
			}
			Object result = null;
			Object holder = null;
			// Note: only need to add code here if we're going to support new
			// types of "core" value objects.
			switch (scheme) {
			case 1 : // collection
			    {
				// The proxy instance is created before the entries are read so that its .NET-side
				// proxy can be passed to the conversions of each entry.
				result = typeOfClass.newInstance();
				Collection values = new ArrayList();
				for (int i = 1; i <= num; i++) {
				    // Do we have a value type?
				    String valueType;
				    NodeList valueTypeNodes = inputElement.getElementsByTagName("valueType" + i);
				    // A missing valueTypeN defaults the hint to System.Object here, not
				    // java.lang.Object.
				    if (valueTypeNodes.getLength() == 0) {
					// No valueType ==> System.Object.  
					valueType = "System.Object";
				    } else if (valueTypeNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_21") + " " + i);
				    } else {
					valueType = (String) readValue((Element) valueTypeNodes.item(0), referenceMap, null);
				    }
				    NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
				    if (valueNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_22") + " " + i);
				    }
				    else {
					Object valueObject = deserializeElement((Element) valueNodes.item(0), referenceMap, valueType);
					if (valueObject != null && valueObject instanceof JNBDotNetObjID) {
					    // .NET handles become Java-side proxy objects through convertObjToJava,
					    // with the handle's own class as target type.
					    Object valueObj = DotNetObjectBase.convertObjToJava(valueObject, valueObject.getClass(), proxyOf(result));
					    values.add(valueObj);
					}
					else if (valueObject != null && valueObject instanceof JNBDotNetValueObject) {
					    values.add(((JNBDotNetValueObject) valueObject).getObject());
					}
					else if (valueObject != null && valueObject.getClass().isArray()) {
					    // Array values are converted so that Object components become
					    // System.Object; for example an Object[] becomes a System.Object array,
					    // whose strings and boxed primitives convertArray wraps as .NET-side
					    // values.
					    values.add(SoapDeserializer.convertArray(valueObject, SoapDeserializer.getSystemObjectClassOf(valueObject.getClass().getComponentType()), proxyOf(result)));
					}
					else {
					    values.add(valueObject);
					}
				    }
				}
				Field nativeImplField;
				try {
				    nativeImplField = typeOfClass.getField("NativeImpl");
				    // A proxy class without a public NativeImpl field is reported as
				    // BridgeSetupException carrying the field name from the lookup failure.
				    nativeImplField.set(result, values);
				} 
				catch (NoSuchFieldException nsfe) {
				    throw new BridgeSetupException("NoSuchFieldException: " + nsfe.getMessage());
				}
			    }
			    break;
			case 2 : // dictionary
			    {
				result = typeOfClass.newInstance();
				// Entries are gathered in a Hashtable, which throws NullPointerException on a null
				// key or value.
				Hashtable values = new Hashtable();
				for (int i = 1; i <= num; i++) {
				    NodeList keyNodes = inputElement.getElementsByTagName("key" + i);
				    if (keyNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_23") + " " + i);
				    }
				    else {
					// Keys are hinted as System.Object and unwrapped like values, but array keys
					// keep their own component type, whereas array values are mapped to
					// System.Object.
					Object keyObject = deserializeElement((Element) keyNodes.item(0), referenceMap, "System.Object");
					if (keyObject != null && keyObject instanceof JNBDotNetObjID) {
					    Object keyObj = DotNetObjectBase.convertObjToJava(keyObject, keyObject.getClass(), proxyOf(result));
					    keyObject = keyObj;
					}
					else if (keyObject != null && keyObject instanceof JNBDotNetValueObject) {
					    keyObject = ((JNBDotNetValueObject) keyObject).getObject();
					}
					else if (keyObject != null && keyObject.getClass().isArray()) {
					    keyObject = SoapDeserializer.convertArray(keyObject, keyObject.getClass().getComponentType(), proxyOf(result));
					}
					NodeList valueTypeNodes = inputElement.getElementsByTagName("valueType" + i);
					String valueType;
					if (valueTypeNodes.getLength() == 0) {
					    // No valueType ==> System.Object.  
					    valueType = "System.Object";
					} else if (valueTypeNodes.getLength() != 1) {
					    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_21") + " " + i);
					} else {
					    valueType = (String) readValue((Element) valueTypeNodes.item(0), referenceMap, null);
					}
					NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
					if (valueNodes.getLength() != 1) {
					    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_22") + " " + i);
					} else {
					    Object valueObj = deserializeElement((Element) valueNodes.item(0), referenceMap, valueType);
					    if (valueObj != null && valueObj instanceof JNBDotNetObjID) {
						values.put(keyObject, DotNetObjectBase.convertObjToJava(valueObj, valueObj.getClass(), proxyOf(result)));
					    }
					    else if (valueObj != null && valueObj instanceof JNBDotNetValueObject) {
						values.put(keyObject, ((JNBDotNetValueObject) valueObj).getObject());
					    }
					    else if (valueObj != null && valueObj.getClass().isArray()) {
						values.put(keyObject, SoapDeserializer.convertArray(valueObj, SoapDeserializer.getSystemObjectClassOf(valueObj.getClass().getComponentType()), proxyOf(result) ));
					    }
					    else {
						values.put(keyObject, valueObj);
					    }
					}
				    }
				}
				Field nativeImplField;
				try {
				    nativeImplField = typeOfClass.getField("NativeImpl");
				    nativeImplField.set(result, values);
				} 
				catch (NoSuchFieldException nsfe) {
				    throw new BridgeSetupException("NoSuchFieldException: " + nsfe.getMessage());
				}
			    }
			    break;
			case 3 : // date
			    {
				// The proxy gets a java.util.Date built directly from the millisecond count, not
				// through a constructor of the core class as in the Java branch.
				result = typeOfClass.newInstance();
				// .NET DateTime ticks are 100-nanosecond units since 1 January 0001.
				// Subtract the ticks up to 1 January 1970 (621355968000000000L)
				// and convert to milliseconds.
				NodeList ticksNodes = inputElement.getElementsByTagName("dotNetTicks");
				if (ticksNodes.getLength() != 1) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_14"));
				}
				Element ticksValueWrapper = (Element) ticksNodes.item(0);
				Node ticksValueNode = ticksValueWrapper.getChildNodes().item(0);
				if (ticksValueNode == null) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_15"));
				}
				String tickString = ticksValueNode.getNodeValue();
				long ticks = Long.parseLong(tickString);
				ticks -= DotNetConstants.EPOCH_TICKS;
				ticks /= DotNetConstants.TICKS_PER_MILLISECOND;
				Date newDate = new Date(ticks);
				Field nativeImplField;
				try {
				    nativeImplField = typeOfClass.getField("NativeImpl");
				    nativeImplField.set(result, newDate);
				} 
				catch (NoSuchFieldException nsfe) {
				    throw new BridgeSetupException("NoSuchFieldException: " + nsfe.getMessage());
				}
			    }
			    break;
			case 4 : // decimal
			    // For decimal types, we expect a string (in the resulting Java tree)
			    {
				result = typeOfClass.newInstance();
				NodeList decimalNodes = inputElement.getElementsByTagName("decimalString");
				if (decimalNodes.getLength() != 1) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_18"));
				}
				Element decNumValueWrapper = (Element) decimalNodes.item(0);
				Node decNumValueNode = decNumValueWrapper.getChildNodes().item(0);
				if (decNumValueNode == null) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_19"));
				}
				String decString = decNumValueNode.getNodeValue();
				// The decimal text always becomes a BigDecimal, whatever the core class is.
				java.math.BigDecimal decVal = new java.math.BigDecimal(decString);
				Field nativeImplField;
				try {
				    nativeImplField = typeOfClass.getField("NativeImpl");
				    nativeImplField.set(result, decVal);
				} 
				catch (NoSuchFieldException nsfe) {
				    throw new BridgeSetupException("NoSuchFieldException: " + nsfe.getMessage());
				}
			    }
			    break;
			default :
			    break;
			}
			
			// As in the Java branch, an unknown scheme returns a wrapper around null.
			return new JNBDotNetValueObject(result);
		    } 
		    catch (ClassNotFoundException cnfe) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + coreClass);
		    } 
		    catch (IllegalAccessException iae) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + coreClass);
		    } 
		    catch (InstantiationException ie) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + coreClass);
		    }
		}
		else {
		    // This is an "actual" value (POJO) class.
		    // Now get the number of fields (for .NET-side value types, we don't need
		    // to guess whether it's a JavaBean: the distinction makes no sense
		    // outside of the Java side)
		    NodeList numNodes = inputElement.getElementsByTagName("numFields");
		    // .NET by-value types carry no bean flag; they are always filled through
		    // Get_Name/Set_Name accessor pairs.
		    int numNumNodes = numNodes.getLength();
		    if (numNumNodes != 1) {
			throw new BridgeSetupException("malformed request: missing or extra numFields fields");
		    }
		    String numStr = (String)  readValue((Element) numNodes.item(0), referenceMap, null);
		    short num = Short.parseShort(numStr);
		    // Now, pull out the fields and deal with them appropriately.
		    Object result;
		    try {
			// the proxy class of a .NET type, found as the dispatcher finds names
			Class typeClass = TypeLoader.loadClass(coreClass);
			// The class is found through TypeLoader rather than Class.forName, and it must again
			// be a by-value class.
			if (!DotNetObjectBase.isByValueClass(typeClass)) {
			    throw new BridgeSetupException(MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_5") + typeClass.getName() + "  " + MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_6") + "  " + MessageBundle.getMessage("BINARYFORMATTER_GETVALUE_7"));
			}
			result = typeClass.newInstance();
			for (int i = 1; i <= num; i++) {
			    try {
				NodeList nameNodes = inputElement.getElementsByTagName("name" + i);
				if (nameNodes.getLength() != 1) {
				    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_28") + " " + i);
				}
				else {
				    String nameStr = (String)  readValue((Element) nameNodes.item(0), referenceMap, null);
				    // Example: name1 Size looks up Get_Size() and a Set_Size taking its return
				    // type; missing accessors or a throwing setter skip that property.
				    Method getter = typeClass.getMethod("Get_" + nameStr, null);
				    Class getterType = getter.getReturnType();
				    Method setter = typeClass.getMethod("Set_" + nameStr, getterType);
				    NodeList valueNodes = inputElement.getElementsByTagName("value" + i);
				    if (valueNodes.getLength() != 1) {
					throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_29") + " " + i);
				    }
				    else {
					Object[] args = new Object[1];
					Object fieldValue = deserializeElement((Element) valueNodes.item(0), referenceMap, getterType.getName());
					if (fieldValue instanceof JNBDotNetObjID) {
					    // A .NET handle is converted to the getter's declared type, so the setter
					    // receives a proxy of the class it expects.
					    Object fieldValueObj = DotNetObjectBase.convertObjToJava(fieldValue, getterType, proxyOf(result));
					    args[0] = fieldValueObj;
					    setter.invoke(result, args); 
					}
					else if (fieldValue instanceof JNBDotNetValueObject) {
					    Object valueInJava = ((JNBDotNetValueObject) fieldValue).getObject();
					    args[0] = valueInJava;
					    setter.invoke(result, args);
					}
					else if (getterType.isArray()) {
					    Object convertedFieldValue = convertArray(fieldValue, getterType.getComponentType(), proxyOf(result));
					    args[0] = convertedFieldValue;
					    setter.invoke(result, args);
					}
					else {
					    args[0] = fieldValue;
					    setter.invoke(result, args);
					}
				    }
				}
			    } 
			    catch (NoSuchMethodException nsme) {
				// Skip this property and keep going
			    }
			    catch (java.lang.reflect.InvocationTargetException ite) {
				// Skip this property and keep going
			    }
			}
		    } 
		    catch (ClassNotFoundException cnfe) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_11") + " " + coreClass);
		    } 
		    catch (IllegalAccessException iae) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_24") + " " + coreClass);
		    } 
		    catch (InstantiationException ie) {
			throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_25") + " " + coreClass);
		    }
		    return new JNBDotNetValueObject(result);
		}
	    } 
	    else if (inputElement.getLocalName().equals("JNBCallback")) {
		// Read the callback's "isSync" flag
		NodeList childNodes00 = inputElement.getElementsByTagName("isSync");
		// Callback descriptor: isSync, callbackID, actualClassName and interfaces must each occur
		// exactly once.
		int numChildNodes00 = childNodes00.getLength();
		if (numChildNodes00 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
		}
		// Boolean.valueOf below treats only true, in any letter case, as synchronous; callbackID
		// must parse as a long.
		String isSyncStr = (String) readValue((Element) childNodes00.item(0), referenceMap, null);
		// Read the JNBCallback's ID
		NodeList childNodes0 = inputElement.getElementsByTagName("callbackID");
		int numChildNodes0 = childNodes0.getLength();
		if (numChildNodes0 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
		}
		String cbIDStr = (String) readValue((Element) childNodes0.item(0), referenceMap, null);
		// Likewise, read the JNBCallback's "actual class name".
		NodeList childNodes1 = inputElement.getElementsByTagName("actualClassName");
		int numChildNodes1 = childNodes1.getLength();
		if (numChildNodes1 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_5"));
		}
		String objClassNameStr = (String) readValue((Element) childNodes1.item(0), referenceMap, null);
		// Finally, get and deserialize the array of strings representing the interfaces being
		// implemented.
		NodeList childNodes2 = inputElement.getElementsByTagName("interfaces");
		int numChildNodes2 = childNodes2.getLength();
		if (numChildNodes2 != 1) {
		    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_4"));
		}
		// interfaces is a nested SOAP array of strings, deserialized with no hint and cast to
		// String[].
		String[] ifaces = (String[]) deserializeElement((Element) childNodes2.item(0), referenceMap, null);
		// Finally, return a callback descriptor
		return new CallbackDescriptor(Boolean.valueOf(isSyncStr).booleanValue(), Long.parseLong(cbIDStr), ifaces, objClassNameStr);
	    }
	    else if (inputElement.getLocalName().equals("JNBArrayWrapper")) {
		// An array the Java side sent with the name of its type
		String arrayName = (String) readValue((Element) inputElement.getElementsByTagName("m_arrayName").item(0), referenceMap, null);
		// The name and the array come from the first m_arrayName and m_array descendants; the
		// array is deserialized recursively with no hint.
		return new JNBArrayWrapper(arrayName, deserializeElement((Element) inputElement.getElementsByTagName("m_array").item(0), referenceMap, null));
	    }
	    else if (inputElement.getLocalName().equals("JNBDotNetEnum")) {
		// An enum value as SoapSerializer writes it: the class of the constant and its text
		String enumClassName = (String) readValue((Element) inputElement.getElementsByTagName("enumClassName").item(0), referenceMap, null);
		// Example: enumClassName a.b.Color with enumValue RED is resolved through ClassNameMapper
		// and TypeLoader, then matched against each constant's toString.
		String enumValue = (String) readValue((Element) inputElement.getElementsByTagName("enumValue").item(0), referenceMap, null);
		try {
		    Class enumClass = TypeLoader.loadClass(ClassNameMapper.mapClassName(enumClassName));
		    // A constant declared with a body is an instance of an anonymous subclass whose isEnum
		    // is false, so that class's superclass is asked for the constant list.
		    Object[] constants = (enumClass.isEnum() ? enumClass : enumClass.getSuperclass()).getEnumConstants();
		    for (int i = 0; i < constants.length; i++) {
			if (constants[i].toString().equals(enumValue)) {
			    return constants[i];
			}
		    }
		}
		catch (ClassNotFoundException cnfe) {
		}
		// Reached when the class can't be loaded or no constant's text matches; both cases report
		// the class and the value.
		throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETSINGLEARGUMENT_3") + " " + enumClassName + "." + enumValue);
	    }
	    else {
		// Any other element is a leaf: readValue reads its text and coerces it by the hint.
		return readValue(inputElement, referenceMap, targetType);
	    }
	}
    }

    private Class getTypeFromXsiType(Element vtNode) {
	if (vtNode.hasAttribute("xsi:type")) {
	    String xsiTypeStr = vtNode.getAttribute("xsi:type");
	    if (xsiTypeStr == null) {
		return null;
	    }
	    else {
		int colon = xsiTypeStr.indexOf(':');
		if (colon != -1) {
		    xsiTypeStr = xsiTypeStr.substring(colon + 1, xsiTypeStr.length() - 1);
		}
		try {
		    Class cls = Class.forName(xsiTypeStr, false, Thread.currentThread().getContextClassLoader());
		    if (!BoxedTypeChecker.isBoxedType(cls)) {
			return null;
		    }
		    else {
			return cls;
		    }
		} 
		catch (ClassNotFoundException cnfe) {
		    return null;
		}
	    } 
	} 
	else {
	    return null;
	}
    }
    
    /**
     * Reads the dimension count from the last bracket pair of an arrayType string, giving 5 for
     * int[5] and 3 for int[][3]. Missing or misordered brackets, or text between them that isn't
     * an integer, raise BridgeSetupException.
     */
    private int parseArrayLength(String tn) throws BridgeSetupException {
	// Get the length string
	int firstBrace = tn.lastIndexOf('[');
	int lastBrace = tn.lastIndexOf(']');
	if (firstBrace == -1 || lastBrace == -1 || firstBrace > lastBrace) {
	    throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETARRAYLENGTH_1"));
	}
	else {
	    try {
		return Integer.parseInt(tn.substring(tn.lastIndexOf('[') + 1, tn.lastIndexOf(']')));
	    } 
	    catch (Exception e) {
		throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETARRAYLENGTH_1"));
	    }
	}
    }

    /**
     * Works out the Java class of one array element. Brackets are counted over the whole string,
     * and each pair beyond the last adds one array level to the element. Example: xsd:int[5] has
     * one pair, so getClassForType gives int; xsd:string[][5] has two, so the descriptor
     * [Ljava.lang.String; is built and looked up through ClassRegistry, giving String[].
     */
    private Class getArrayElementClass(String tn) throws BridgeSetupException {
	int numDims = 0;
	int len = tn.length();
	int indexOfFirstBracket = -1;
	// Scanning backwards leaves indexOfFirstBracket at the earliest [, so elementType is the base
	// name with every bracket removed.
	for (int i = len - 1; i >= 0; i--) {
	    char charAt = tn.charAt(i);
	    if (charAt == '[') {
		numDims++;
		indexOfFirstBracket = i;
	    }
	}
	// arrayDepth is -1 only when the string has no bracket at all; then the whole string is taken
	// as the type name.
	int arrayDepth = numDims - 1;
	String elementType;
	if (arrayDepth == -1) {
	    elementType = tn;
	}
	else {
	    elementType = tn.substring(0, indexOfFirstBracket);
	}
    
	Class elementClass;
	if (arrayDepth > 0) {
	    String arraySuffix = getTypeSignature(elementType);
	    if (arraySuffix == null) {
		throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_CONVERTTOJAVACOMPONENT_1") + " " + tn);
	    }
	    String prefix = "";
	    for (int i = 0; i < arrayDepth; i++) {
		prefix = prefix + '[';
	    }

	    String elClass = prefix + arraySuffix;

	    try {
		elementClass = ClassRegistry.getClass(elClass, getClass().getClassLoader()); 
	    } 
	    catch (ClassNotFoundException cnfe) {
		throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_CONVERTTOJAVACOMPONENT_2") + " " + tn);
	    }
	}
	else {
	    elementClass = getClassForType(elementType);
	}

	return elementClass;
    }

    /**
     * Reads a leaf element as text. It follows an href first, then requires either no child nodes,
     * read as the empty string, or one text child; any other content raises BridgeSetupException.
     * An xsi:type naming a known class replaces the caller's hint before the text is coerced by
     * parseTextValue, and with no hint at all the text is returned as a String.
     */
    private Object readValue(Element inputElement, java.util.Hashtable referenceMap, String targetType) 
	throws BridgeSetupException {

    // Check for a reference
	if (inputElement.hasAttribute("href")) {
	    String refId = inputElement.getAttribute("href");
	    // Ids have to start with the '#' character, but since refIds are keys in the
	    // referenceMap (which have to have the '#' stripped), we strip the leading '#' here.
	    if (refId.charAt(0) == '#') {
		refId = refId.substring(1);
	    }
	    Element elementRetrieved = (Element) referenceMap.get(refId);
	    // The referenced element is read with the same hint.
	    return readValue(elementRetrieved, referenceMap, targetType);
	} 
	else {
	    // No ref, so we assume a string (for now)
	    NodeList childNodes = inputElement.getChildNodes();
	    Node theText = childNodes.item(0);
	    // Only a single node of type TEXT_NODE qualifies; a CDATA section or several adjacent
	    // nodes fall to the error branch below.
	    if (childNodes.getLength() == 1 &&
		theText.getNodeType() == Node.TEXT_NODE) {
		String theValue = theText.getNodeValue();
		Class cls = null;
		// Check to see whether we have a "type hint" in the XML
		String typeName = inputElement.getAttribute("xsi:type");
		if (typeName != null) {
		    String qualifiedName = typeName;
		    // Example: xsi:type="xsd:int" resolves through the table to int, so targetType becomes
		    // int and the text 7 comes back as Integer 7.
		    typeName = resolveQualifiedName(typeName, inputElement);
		    cls = getClassForType(typeName);
		    if (cls != null) {
			// Register the namespace of a qualified type name, declared here or on an ancestor
			int colon = qualifiedName.indexOf(':');
			// The prefix's namespace is found with lookupNamespaceURI, which also searches
			// ancestors, whereas resolveQualifiedName reads only the element's own xmlns
			// attribute; the class and that namespace URI are recorded with NamespaceResolver.
			if (colon != -1) {
			    String qualifier = qualifiedName.substring(0,colon);
			    String nsString = inputElement.lookupNamespaceURI(qualifier);
			    if (nsString != null) {
				NamespaceResolver.register(cls, nsString);
			    }
			}		
			// From here the Java class name, not the SOAP type name, is the hint handed to
			// parseTextValue.
			targetType = cls.getName();
		    }
		}
		if (targetType == null) {
		    return theValue;
		}
		else {
		    // Now the actual value has to be coerced according
		    // to the target type
		    return SoapDeserializer.parseTextValue(targetType, theValue, cls);
		}
	    }
	    else if (childNodes.getLength() == 0) {
		// Assume that this is equivalent to the empty string
		return "";
	    } 
	    else {
		throw new BridgeSetupException(MessageBundle.getMessage("SOAPDESERIALIZER_GETTEXTVALUE_1"));
	    }
	}
    }

    /**
     * Copies an array into a new one of targetComponentType with the same length, converting each
     * element to what that type holds: Java handles become registered objects, .NET handles become
     * proxies tied to proxy, value wrappers give their inner object, and nested arrays are
     * converted one level down. A null array is returned as null.
     */
    private static Object convertArray (Object origArray, Class targetComponentType, IDotNetSideProxy proxy) {
	if (origArray == null) {
	    return origArray;
	}
	else {
	    // isObject turns on the extra conversions for System.Object targets, where strings, boxed
	    // primitives and nested arrays are wrapped as .NET-side values through
	    // DotNetValueConverter.
	    boolean isObject = targetComponentType.getName().equals("System.Object");
	    int arrayLength = java.lang.reflect.Array.getLength(origArray);
	    Object newArray = java.lang.reflect.Array.newInstance(targetComponentType, arrayLength);
	    for (int i = 0; i < arrayLength; i++) {
		Object obj = java.lang.reflect.Array.get(origArray, i);
		if (obj instanceof JNBObjID) {
		    Object objToPut = ObjectRegistry.getObjectById((JNBObjID) obj);
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		else if (obj instanceof JNBDotNetObjID) {
		    // Each .NET handle is converted against the target component type, so the proxy class
		    // matches what the new array can hold.
		    Object objToPut = DotNetObjectBase.convertObjToJava(obj, targetComponentType, proxy);
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		else if (obj instanceof JNBValueObject) {
		    Object objToPut = ((JNBValueObject) obj).getObject();
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		else if (obj instanceof JNBDotNetValueObject) {
		    Object objToPut = ((JNBDotNetValueObject) obj).getObject();
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		// The following deals with an array of System.Object containing a String
		else if (obj instanceof String && isObject) {
		    // For a System.Object target a String element goes through
		    // DotNetValueConverter.fromString, and an Integer or other boxed primitive goes
		    // through fromBoxed in the next branch.
		    Object objToPut = DotNetValueConverter.fromString((String)obj);
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		// The next case is similar, but for primitive types
		else if (obj != null && BoxedTypeChecker.isBoxedType(obj.getClass()) && isObject) {
		    Object objToPut = DotNetValueConverter.fromBoxed(obj);
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		else if (targetComponentType.isArray()) {
		    // Recursion uses the inner component type; for a target of int[] each row is converted
		    // against int.
		    Object objToPut = convertArray(obj, targetComponentType.getComponentType(), proxy);
		    if (isObject) {
			objToPut = DotNetValueConverter.fromArray(objToPut);
		    }
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		// Next we test to see if we're dealing with an implicitly converted .NET object
		else if (PrimitiveBoxing.isDotNetObject(obj) && DotNetObjectBase.class.isAssignableFrom(targetComponentType)) {
		    // A value that PrimitiveBoxing reports as an implicitly converted .NET object is
		    // unwrapped when the target component is a DotNetObjectBase type.
		    Object objToPut = PrimitiveBoxing.unwrapDotNetObject(obj);
		    java.lang.reflect.Array.set(newArray, i, objToPut);
		}
		else {
		    // Everything else is stored as is, and Array.set still checks it against the component
		    // type.
		    java.lang.reflect.Array.set(newArray, i, obj);
		}
	    }
	    return newArray;
	}
    }

    /**
     * Maps Java Object types to their System.Object counterparts for .NET-side arrays: Object
     * becomes System.Object, and an Object array of any depth becomes the System.Object array of
     * the same depth, so [[Ljava.lang.Object; gives [[LSystem.Object;. Other classes, including
     * arrays of other component types, come back unchanged.
     */
    private static Class getSystemObjectClassOf(Class cls) {
	if (cls.isArray()) {
	    String className = cls.getName();
	    if (className.endsWith("Ljava.lang.Object;")) {
		int index = className.lastIndexOf("Ljava.lang.Object;");
		String systemArrayName = className.substring(0, index) + "LSystem.Object;";
		try {
		    return Class.forName(systemArrayName, false, Thread.currentThread().getContextClassLoader());
		} 
		catch (ClassNotFoundException e) {
		    // Failure to load the System.Object array class surfaces as the unchecked
		    // DotNetSideException.
		    throw new DotNetSideException("ClassNotFoundException: System.Object", e);
		}
	    }
	    return cls;
	} 
	else if (cls == Object.class) {
	    return systemObjectClass;
	}
	else {
	    return cls;
	}
    }

    private String getTypeSignature(String tag) { 
        // Remove any external namespace references that
	// might be in the type name.

	int colon = tag.indexOf(':');
	if (colon != -1) {
	    tag = tag.substring(colon + 1);
	}
	
	String result = (String) typeSignatures.get(tag);
	if (result != null) {
	    return result;
	} 
	else {
	    // Expect a fully-qualified class name.
	    return "L" + ClassNameMapper.mapClassName(tag) + ";";
	}
    }
    
    /**
     * Resolves a type name to a Class after dropping any prefix. Table names give their fixed
     * class, so UInt32 gives long; other names are mapped by ClassNameMapper and loaded without
     * initialization, and null is returned when no class is found.
     */
    private Class getClassForType(String tn) {
	// Remove any external namespace references that might 
	// be in the type name 
	int colon = tn.indexOf(':');
	if (colon != -1) {
	    tn = tn.substring(colon + 1);
	}
	
	Class cls = (Class) typeClasses.get(tn);
	if (cls != null) {
	    return cls;
	}
	else {
	    try {
		return Class.forName(ClassNameMapper.mapClassName(tn), false, Thread.currentThread().getContextClassLoader());
	    } 
	    catch (ClassNotFoundException cnfe) {
		return null;
	    }
	}
    }
    
    /**
     * Turns a prefixed type name into a dotted class name using a CLR namespace declared on the
     * element itself. Example: a1:Foo, with xmlns:a1 set to the nsassem form whose path ends in
     * My.Pkg/MyAsm, gives My.Pkg.Foo. Unprefixed names, prefixes not declared on this element, and
     * other namespace URIs come back unchanged.
     */
    private static String resolveQualifiedName(String tn, Element target) {
	int colonIndex = tn.indexOf(":");
	if (colonIndex == -1) {
	    // No qualifier found: just leave the name alone
	    return tn;
	}
	else {
	    // The qualifier is what's before the colon
	    String qualifier = tn.substring(0, colonIndex);
	    // See if we have a namespace definition
	    String namespace = target.getAttribute("xmlns:" + qualifier);
	    // DOM getAttribute yields an empty string when the xmlns attribute is absent, so empty and
	    // null both mean the prefix isn't declared here.
	    if (namespace == null || namespace.equals("")) {
		// No namespace definition found, leave the name alone.
		return tn;
	    }
	    else {
		// We need to tease out what we've got here.  It should be
		// "http://schemas.microsoft.com/clr/nsassem/PACKAGE/ASSEMBLY"
		// and we want to get "PACKAGE".
		String packagePlus;
		// Both the nsassem and the ns forms are accepted, each with or without a leading double
		// quote in the attribute text.
		if (namespace.startsWith("\"http://schemas.microsoft.com/clr/nsassem/")) {
		    packagePlus = namespace.substring("\"http://schemas.microsoft.com/clr/nsassem/".length());
		}
		else if (namespace.startsWith("http://schemas.microsoft.com/clr/nsassem/")) {
		    packagePlus = namespace.substring("http://schemas.microsoft.com/clr/nsassem/".length());
		}
		// Also handle "http://schemas.microsoft.com/clr/ns/" namespaces (with the
		// leading quote if it's part of an XML tag)
		else if (namespace.startsWith("\"http://schemas.microsoft.com/clr/ns/")) {
		    packagePlus = namespace.substring("\"http://schemas.microsoft.com/clr/ns/".length());
		}
		else if (namespace.startsWith("http://schemas.microsoft.com/clr/ns/")) {
		    packagePlus = namespace.substring("http://schemas.microsoft.com/clr/ns/".length());
		}
		else {
		    // Any other namespace names no package: leave the name alone.
		    return tn;
		}
		// Chop off the assembly
		int slash = packagePlus.lastIndexOf("/");
		// The last path segment is the assembly and is dropped, and any remaining slashes become
		// dots; an ns form whose path is just System has no slash and gives System.Foo, while a
		// path A/B/Asm gives A.B.Foo.
		String validPackage;
		// No assembly present
		if (slash == -1) {
		    validPackage = packagePlus;
		}
		else {
		    validPackage = packagePlus.substring(0, slash);
		}
		// Change slashes to dots
		String pkg = validPackage.replace('/', '.');
		// Return package to prepend to given class name
		return pkg + "." + tn.substring(colonIndex + 1);
	    }
	}
    }
    
    /**
     * Coerces leaf text by the suffix of the type hint, so Java names such as int and prefixed
     * SOAP names such as xsd:int both match. The order of tests matters: unsignedShort ends with
     * Short, so the char-like check has to come before the short check or those values would parse
     * as Short. A hint with no matching suffix returns the text, or a parsed boxed value when
     * targetClass is a boxed type.
     */
    private static Object parseTextValue (String targetType, String theValue, Class targetClass) {
	// Type names may carry a prefix, so match on the suffix.
	if (targetType.endsWith("Boolean") || targetType.endsWith("boolean")) {
	    // Boolean.valueOf gives true only for true in any letter case; any other text is false,
	    // not an error.
	    return Boolean.valueOf(theValue);
	}
	else if (targetType.endsWith("Byte") || targetType.endsWith("byte")) {
	    // Byte.valueOf accepts only -128 to 127 and throws NumberFormatException outside that
	    // range.
	    return Byte.valueOf(theValue);
	}
	else if (targetType.endsWith("Char") || targetType.endsWith("char") ||
		 targetType.endsWith("unsignedShort") ||
		 targetType.endsWith("UInt16")) {
	    int intValue;
	    try {
		// Char-like hints try a number first: 65 gives Integer 65, which the array code narrows to
		// the character A, while text such as x, which isn't a number, gives its first character.
		intValue = Integer.parseInt(theValue);
		return new Integer(intValue);
	    } 
	    catch (NumberFormatException nfe) {
		char charValue = theValue.charAt(0);
		return new Character(charValue);
	    }
	}
	else if (targetType.endsWith("short") || targetType.endsWith("Short")) {
	    return Short.valueOf(theValue);
	}
	else if (targetType.endsWith("int") || targetType.endsWith("Int")) {
	    // These parsers let NumberFormatException reach the caller for malformed text, for example
	    // Integer.valueOf on 7.5.
	    return Integer.valueOf(theValue);
	}
	else if (targetType.endsWith("long") || targetType.endsWith("Long")) {
	    return Long.valueOf(theValue);
	}
	else if (targetType.endsWith("float") || targetType.endsWith("Float")) {
	    return Float.valueOf(theValue);
	}
	else if (targetType.endsWith("double") || targetType.endsWith("Double")) {
	    return Double.valueOf(theValue);
	}
	else {
	    // A boxed targetClass comes only from readValue, when xsi:type named a class, and is
	    // parsed by name through BoxedTypeChecker.
	    if (targetClass != null && BoxedTypeChecker.isBoxedType(targetClass)) {
		return BoxedTypeChecker.parseBoxed(targetType, theValue);
	    }
	    else {
		// With no boxed class, any other hint, such as java.lang.String or java.lang.Object,
		// leaves the text as a String.
		return theValue;
	    }
	}
    }
}
