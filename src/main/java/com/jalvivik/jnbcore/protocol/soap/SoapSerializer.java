/*
 * Turns Java values into SOAP-encoded XML inside a DOM document, one call per value, writing into
 * a caller-supplied tag element. Simple values become inline text, with an xsi:type on the boxed
 * forms. Arrays, object IDs, callbacks, enums and value objects become separate elements appended
 * to the shared root, and the tag points at them with an href of "#ref-N". The numbers N come from
 * the caller's ReferenceIdSource. serialize(Object) picks a branch with typeCodeOf and calls
 * itself again for array items, collection and map entries, and object fields, so nested values
 * pile up as further referenced elements under the same root.
 */
package com.jalvivik.jnbcore.protocol.soap;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.DotNetCollectionMapping;
import com.jalvivik.jnbcore.DotNetConstants;
import com.jalvivik.jnbcore.PrimitiveBoxing;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.JavaCollectionMapping;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.ClassNameMapper;
import com.jalvivik.jnbcore.boxing.BoxedTypeChecker;
import com.jalvivik.jnbcore.serialization.soap.BridgeSetupException;
import com.jalvivik.jnbcore.serialization.soap.NamespaceResolver;
import com.jalvivik.jnbcore.serialization.soap.ReferenceIdSource;
import com.jalvivik.jnbcore.serialization.soap.Serializer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

// Writes Java values as SOAP-encoded XML elements.
public final class SoapSerializer implements Serializer, ObjectHandleSource {

  /**
   * Factory for every element and text node this serializer creates; all nodes it builds belong to
   * this document.
   */
  Document document;
  /**
   * Parent of every referenced element (arrays, object IDs, value objects, callbacks, enums), so
   * those elements sit side by side under it and not inside the tag that points at them.
   */
  Element root;

  /**
   * Static and filled once by the static block; the keys are either Class objects or class-name
   * strings, and typeCodeOf tries the Class key before the name key.
   */
  private static Hashtable typeCodes = new Hashtable();  // maps Java classes
  //  and boxed .NET type names
  //  to integer codes

  private static final int NULL_VALUE = -1;  // null
  /**
   * These three negative codes never appear in typeCodes; typeCodeOf returns them for null, for
   * any array, and for a class that matches neither a Class key nor a name key.
   */
  private static final int ARRAY_VALUE = -2; // an array
  private static final int OTHER_VALUE = -3; // any other value

  private static final Class voidResultClass = JNBVoidResult.class;
  private static final int VOID_RESULT = 0;

  private static final Class objIdClass = JNBObjID.class;
  private static final int OBJ_ID = 1;

  private static final Class integerClass = Integer.class;
  private static final int INTEGER = 2;

  private static final Class shortClass = Short.class;
  private static final int SHORT = 3;

  private static final Class longClass = Long.class;
  private static final int LONG = 4;

  private static final Class floatClass = Float.class;
  private static final int FLOAT = 5;

  private static final Class doubleClass = Double.class;
  private static final int DOUBLE = 6;

  private static final Class characterClass = Character.class;
  private static final int CHARACTER = 7;

  private static final Class byteClass = Byte.class;
  private static final int BYTE = 8;

  private static final Class booleanClass = Boolean.class;
  private static final int BOOLEAN = 9;

  private static final Class stringClass = String.class;
  private static final int STRING = 10;

  private static final Class valueObjectClass = JNBValueObject.class;
  private static final int VALUE_OBJECT = 11;

  private static final Class dotNetObjIdClass = JNBDotNetObjID.class;
  private static final int DOTNET_OBJ_ID = 12;

  private static final Class dotNetCallbackClass = JNBDotNetCallback.class;
  private static final int DOTNET_CALLBACK = 13;

  private static final Class dotNetValueObjectClass = JNBDotNetValueObject.class;
  private static final int DOTNET_VALUE_OBJECT = 14;

  /**
   * These four codes have no Class constant; they are looked up by the runtime class name strings
   * put into the table below.
   */
  private static final int BOXED_UINT = 15;
  private static final int BOXED_USHORT = 16;
  private static final int BOXED_ULONG = 17;
  private static final int BOXED_BYTE = 18;
  
  static {
    // Each code is boxed as an Integer, because the Hashtable holds objects; typeCodeOf unboxes
    // the result with intValue.
    typeCodes.put(voidResultClass, new Integer(VOID_RESULT));
    typeCodes.put(objIdClass, new Integer(OBJ_ID));
    typeCodes.put(integerClass, new Integer(INTEGER));
    typeCodes.put(shortClass, new Integer(SHORT));
    typeCodes.put(longClass, new Integer(LONG));
    typeCodes.put(floatClass, new Integer(FLOAT));
    typeCodes.put(doubleClass, new Integer(DOUBLE));
    typeCodes.put(characterClass, new Integer(CHARACTER));
    typeCodes.put(byteClass, new Integer(BYTE));
    typeCodes.put(booleanClass, new Integer(BOOLEAN));
    typeCodes.put(stringClass, new Integer(STRING));
    typeCodes.put(valueObjectClass, new Integer(VALUE_OBJECT));
    typeCodes.put(dotNetObjIdClass, new Integer(DOTNET_OBJ_ID));
    typeCodes.put(dotNetCallbackClass, new Integer(DOTNET_CALLBACK));
    typeCodes.put(dotNetValueObjectClass, new Integer(DOTNET_VALUE_OBJECT));
    typeCodes.put("System.BoxedUInt", new Integer(BOXED_UINT));
    typeCodes.put("System.BoxedUShort", new Integer(BOXED_USHORT));
    typeCodes.put("System.BoxedULong", new Integer(BOXED_ULONG));
    typeCodes.put("System.BoxedByte", new Integer(BOXED_BYTE));
  }

  /**
   * Both arguments are stored as given; every later serialize call appends into this document and
   * this root.
   */
  public SoapSerializer(Document doc, Element root) {
    this.document = doc;
    this.root = root;
  }

  /**
   * The primitive overloads write only the decimal text and set no xsi:type attribute, unlike the
   * matching boxed cases in serialize(Object); for example, the int 42 becomes the text "42".
   */
  public void serialize(int value, Element tag, ReferenceIdSource refIds) {

    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(short value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(long value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(float value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(double value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(char value, Element tag, ReferenceIdSource refIds) {
    // The mask also widens the char to int, so String.valueOf prints a number and not the
    // character: 'A' is written as "65".
    tag.appendChild(document.createTextNode(String.valueOf(value & 0xFFFF)));  // System char is unsigned 16 bits
  }

  public void serialize(byte value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  public void serialize(boolean value, Element tag, ReferenceIdSource refIds) {
    tag.appendChild(document.createTextNode(String.valueOf(value)));
  }

  /**
   * Dispatches on the code from typeCodeOf; the inline cases fill the given tag, while the
   * reference cases take a fresh id, set the tag's href and append the target element to root
   * before filling it, so nested referenced values land after their parent under root.
   */
  public void serialize(Object value, Element tag, ReferenceIdSource refIds) throws BridgeSetupException {
    switch(typeCodeOf(value)) {
      case NULL_VALUE:
        // A null gets only the attribute and no text child.
        tag.setAttribute("xsi:null", "1");
        break;
      // Returns at once and leaves the tag without attributes or children.
      case VOID_RESULT:
        return;
      case INTEGER:
        tag.setAttribute("xsi:type","xsd:int");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case SHORT:
        tag.setAttribute("xsi:type","xsd:short");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case LONG:
        tag.setAttribute("xsi:type","xsd:long");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case FLOAT:
        tag.setAttribute("xsi:type","xsd:float");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case DOUBLE:
        tag.setAttribute("xsi:type","xsd:double");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case BYTE:
        tag.setAttribute("xsi:type","xsd:byte");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case BOOLEAN:
        // The type name is written as "xsd:Boolean" with a capital B, the same spelling the array
        // path uses for boolean items.
        tag.setAttribute("xsi:type","xsd:Boolean");
        tag.appendChild(document.createTextNode(value.toString()));
        break;
      case CHARACTER: {
        // A Character is sent as its numeric code with xsd:unsignedShort, matching the primitive
        // char overload; for example 'a' becomes "97".
        int source = ((Character)value).charValue() & 0xFFFF;
        Text data = document.createTextNode(String.valueOf(source));
        tag.setAttribute("xsi:type", "xsd:unsignedShort");  // System char is unsigned 16 bits
        tag.appendChild(data);
        break;
      }
      case VALUE_OBJECT: {
        JNBValueObject jvo = (JNBValueObject)value;
        // The id is taken before anything is nested, so this value object gets a lower id than any
        // collection entry or field that it references.
        int valObjID = refIds.nextId();
        tag.setAttribute("href", "#ref-" + valObjID);
        Element jvo2 = document.createElement("a1:JNBValueObject");
        jvo2.setAttribute("id", "ref-" + valObjID);
        // The value object's element goes under root and is filled afterwards; only the href on
        // the tag ties it back to where the value was used.
        root.appendChild(jvo2);
        Element jvo3 = document.createElement("coreObjectClassName");
        jvo2.appendChild(jvo3);
        // The class name of the wrapped object goes first, before the scheme or field data,
        // whichever branch follows.
        String coreClassName = jvo.getObject().getClass().getName();
        jvo3.appendChild(document.createTextNode(coreClassName));
        // Mapped types are decided by the wrapped object's class; the scheme number that follows
        // selects collection, map, date or decimal layout.
        if (JavaCollectionMapping.isMapped(jvo.getObject().getClass())) {
          // special, mapped collection type
          short scheme = JavaCollectionMapping.getScheme(coreClassName);
          jvo3 = document.createElement("scheme");
          jvo2.appendChild(jvo3);
          jvo3.appendChild(document.createTextNode(String.valueOf(scheme)));
          // Schemes 1 to 4 are the only ones handled; any other number from getScheme throws
          // BridgeSetupException after the class name and scheme elements have already been
          // appended.
          switch (scheme) {
            case 1: {  // java.util.Collection
              java.util.Collection collection = (java.util.Collection) jvo.getObject();
              // numEntries is written from size() before iteration, so it states the count the
              // entries below should match.
              int numCollectionObjects = collection.size();
              jvo3 = document.createElement("numEntries");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(String.valueOf(numCollectionObjects)));
              // Entries are numbered from 1: a three-element list produces value1, value2 and
              // value3 in iterator order.
              int j = 1;
              Iterator collectionIterator = collection.iterator();
              while (collectionIterator.hasNext()) {
                Object collObj = collectionIterator.next();
                jvo3 = document.createElement("value" + j);
                jvo2.appendChild(jvo3);
                if (collObj != null && !collObj.getClass().isPrimitive()) {
                  // A non-null entry is passed through ObjectRegistry.wrapForDotNet, and whatever
                  // that returns is serialized into the entry's element by the recursive call.
                  collObj = ObjectRegistry.wrapForDotNet(collObj);
                }
                else if (collObj != null) {
                  Element jvoc = document.createElement("valueType" + j);
                  jvo2.appendChild(jvoc);
                  coreClassName = value.getClass().getName();
                  jvoc.appendChild(document.createTextNode(coreClassName));
                }
                // A null entry still gets its valueN element, which the recursive call marks with
                // xsi:null.
                serialize(collObj, jvo3, refIds);
                j++;
              }
              break;
            }
            case 2: {  // java.util.Map
              // Each entry produces a keyN element followed by a valueN element with the same N,
              // in entrySet order.
              java.util.Map map = (java.util.Map) jvo.getObject();
              int numMapObjects = map.size();
              jvo3 = document.createElement("numEntries");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(String.valueOf(numMapObjects)));
              int k = 1;
              Set mapSet = map.entrySet();
              Iterator mapIterator = mapSet.iterator();
              while (mapIterator.hasNext()) {
                Map.Entry nextEntry = (Map.Entry)(mapIterator.next());
                Object nextKey = nextEntry.getKey();
                // The key element is appended before the value element, so each pair stays
                // adjacent under the value object's element.
                jvo3 = document.createElement("key" + k);
                jvo2.appendChild(jvo3);
                if (nextKey != null && !nextKey.getClass().isPrimitive()) {
                  nextKey = ObjectRegistry.wrapForDotNet(nextKey);
                }
                else if (nextKey != null) {
                  Element jvoc = document.createElement("keyType" + k);
                  jvo2.appendChild(jvoc);
                  coreClassName = value.getClass().getName();
                  jvoc.appendChild(document.createTextNode(coreClassName));
                }
                serialize(nextKey, jvo3, refIds);
                Object nextValue = nextEntry.getValue();
                jvo3 = document.createElement("value" + k);
                jvo2.appendChild(jvo3);
                if (nextValue != null && !nextValue.getClass().isPrimitive()) {
                  nextValue = ObjectRegistry.wrapForDotNet(nextValue);
                }
                else if (nextValue != null) {
                  Element jvoc = document.createElement("valueType" + k);
                  jvo2.appendChild(jvoc);
                  coreClassName = value.getClass().getName();
                  jvoc.appendChild(document.createTextNode(coreClassName));
                }
                serialize(nextValue, jvo3, refIds);
                k++;
              }
              break;
            }
            case 3: {  // java.util.Date, sent as .NET ticks
              java.util.Date date = (java.util.Date)jvo.getObject();
              // ticks is EPOCH_TICKS plus the milliseconds times TICKS_PER_MILLISECOND; for a Date
              // 2000 ms after the Java epoch, the result is EPOCH_TICKS + 2000 *
              // TICKS_PER_MILLISECOND.
              long ticks = DotNetConstants.EPOCH_TICKS + (date.getTime() * DotNetConstants.TICKS_PER_MILLISECOND);
              int numDateObjects = 1;
              jvo3 = document.createElement("numEntries");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(String.valueOf(numDateObjects)));
              jvo3 = document.createElement("dotNetTicks");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(String.valueOf(ticks)));
              break;
            }
            case 4: {  // decimal, sent as its string form
              Object obj = jvo.getObject();
              int numDecObjects = 1;
              // The decimal travels as whatever toString returns on the wrapped object, so its
              // textual form decides the value the receiver reads.
              String decStr = obj.toString();
              jvo3 = document.createElement("numEntries");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(String.valueOf(numDecObjects)));
              jvo3 = document.createElement("decimalString");
              jvo2.appendChild(jvo3);
              jvo3.appendChild(document.createTextNode(decStr));
              break;
            }
            default:
              throw new BridgeSetupException("invalid mapped collection type");
          }
        } else {
          // standard JavaBean
          jvo3 = document.createElement("isJavaBean");
          jvo2.appendChild(jvo3);
          // isJavaBean is written as the literal text "true" or "false".
          if (jvo.isJavaBean()) {
            jvo3.appendChild(document.createTextNode("true"));
          } else {
            jvo3.appendChild(document.createTextNode("false"));
          }
          // The field count is written before the fields, and the pairs follow in HashMap
          // iteration order, which is unspecified; receivers must match nameN with valueN and not
          // rely on order.
          HashMap fieldMap = jvo.getFields();
          jvo3 = document.createElement("numFields");
          jvo2.appendChild(jvo3);
          jvo3.appendChild(document.createTextNode(String.valueOf(fieldMap.size())));
          Set entrySet = fieldMap.entrySet();
          Iterator entryIterator = entrySet.iterator();
          int j = 1;
          // Each field gives a nameN element with the field name as text and a valueN element
          // filled by the recursive call, so a field holding an array or another value object
          // becomes one more referenced element under root.
          while (entryIterator.hasNext() == true) {
            Map.Entry nextEntry = (Map.Entry)(entryIterator.next());
            String nextFieldName = (String)(nextEntry.getKey());
            Object nextFieldObject = nextEntry.getValue();
            jvo3 = document.createElement("name" + j);
            jvo2.appendChild(jvo3);
            jvo3.appendChild(document.createTextNode(nextFieldName));
            jvo3 = document.createElement("value" + j);
            jvo2.appendChild(jvo3);
            serialize(nextFieldObject, jvo3, refIds);
            j++;
          }
        }
        break;
      }
      // An object ID becomes a JNBObjID element holding the Java object number and the actual
      // class name.
      case OBJ_ID: {
        int objIDID = refIds.nextId();
        tag.setAttribute("href", "#ref-" + objIDID);
        Element objID = document.createElement("a1:JNBObjID");
        objID.setAttribute("id", "ref-" + objIDID);
        root.appendChild(objID);
        Element objIDnum = document.createElement("javaObjID");
        objID.appendChild(objIDnum);
        objIDnum.appendChild(document.createTextNode(String.valueOf(((JNBObjID)value).getObjID())));
        Element className = document.createElement("actualClassName");
        objID.appendChild(className);
        String actualClassName = ((JNBObjID)value).getClassName();
        // A missing class name is written as the four-letter text "null", so the element always
        // has a text child.
        if (actualClassName == null) {
          actualClassName = "null";
        }
        className.appendChild(document.createTextNode(actualClassName));
        break;
      }
      // Same layout as the OBJ_ID case, but with the element name JNBDotNetObjID and the child
      // dotNetObjID.
      case DOTNET_OBJ_ID: {
        int dnobjid = refIds.nextId();
        tag.setAttribute("href", "#ref-" + dnobjid);
        Element dotNetObjID = document.createElement("a1:JNBDotNetObjID");
        dotNetObjID.setAttribute("id", "ref-" + dnobjid);
        root.appendChild(dotNetObjID);
        Element dotNetObjIDid = document.createElement("dotNetObjID");
        dotNetObjID.appendChild(dotNetObjIDid);
        dotNetObjIDid.appendChild(document.createTextNode(String.valueOf(((JNBDotNetObjID)value).getObjID())));
        Element className2 = document.createElement("actualClassName");
        dotNetObjID.appendChild(className2);
        String actualClassName2 = ((JNBDotNetObjID)value).getClassName();
        if (actualClassName2 == null) {
          actualClassName2 = "null";
        }
        className2.appendChild(document.createTextNode(actualClassName2));
        break;
      }
      // Built like VALUE_OBJECT, except that mapped types are decided from the class name string,
      // and the data of mapped types is read by reflection from the wrapped object's NativeImpl
      // field.
      case DOTNET_VALUE_OBJECT: {
        JNBDotNetValueObject dotNetValObj = (JNBDotNetValueObject)value;
        int dotNetValObjID = refIds.nextId();
        tag.setAttribute("href", "#ref-" + dotNetValObjID);
        Element dotNetValObj2 = document.createElement("a1:JNBDotNetValueObject");
        dotNetValObj2.setAttribute("id", "ref-" + dotNetValObjID);
        root.appendChild(dotNetValObj2);
        Element dotNetValObj3 = document.createElement("coreObjectClassName");
        dotNetValObj2.appendChild(dotNetValObj3);
        String coreClassName = dotNetValObj.getObject().getClass().getName();
        dotNetValObj3.appendChild(document.createTextNode(coreClassName));
        // If the name is not mapped, the else branch writes the fields and, unlike the Java value
        // object path, writes no isJavaBean element.
        if (DotNetCollectionMapping.isMapped(coreClassName)) {
          // special, Native Scheme: the data sits in the public field "NativeImpl"
          short scheme = DotNetCollectionMapping.getScheme(coreClassName);
          dotNetValObj3 = document.createElement("scheme");
          dotNetValObj2.appendChild(dotNetValObj3);
          dotNetValObj3.appendChild(document.createTextNode(String.valueOf(scheme)));
          // The try covers every scheme, so a reflection failure in any of them turns into
          // BridgeSetupException carrying the original message.
          try {
            switch (scheme) {
              case 1: {  // collection
                Object collectionObj = dotNetValObj.getObject();
                // getField finds public fields only, so a missing or non-public NativeImpl ends in
                // NoSuchFieldException, which is rethrown below as BridgeSetupException. A NativeImpl of
                // the wrong type throws ClassCastException, which is not caught here.
                Field collectionField = collectionObj.getClass().getField("NativeImpl");
                // Field.get can also throw IllegalAccessException; the catch below turns it into
                // BridgeSetupException.
                java.util.Collection collection = (java.util.Collection) (collectionField.get(collectionObj));
                int numCollectionObjects = collection.size();
                dotNetValObj3 = document.createElement("numEntries");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(String.valueOf(numCollectionObjects)));
                int j = 1;
                Iterator collectionIterator = collection.iterator();
                while (collectionIterator.hasNext()) {
                  Object collObj = collectionIterator.next();
                  dotNetValObj3 = document.createElement("value" + j);
                  dotNetValObj2.appendChild(dotNetValObj3);
                  if (collObj != null && !collObj.getClass().isPrimitive()) {
                    // Non-null entries are converted with DotNetObjectBase.convertArgFromJava,
                    // given the entry's runtime class name, and not with wrapForDotNet as on the
                    // Java side.
                    collObj = DotNetObjectBase.convertArgFromJava(collObj.getClass().getName(), collObj);
                  } else if (collObj != null) {
                    Element cl = document.createElement("valueType" + j);
                    dotNetValObj2.appendChild(cl);
                    String className3 = value.getClass().getName();
                    cl.appendChild(document.createTextNode(className3));
                  }
                  serialize(collObj, dotNetValObj3, refIds);
                  j++;
                }
                break;
              }
              case 2: {  // map
                Object source = dotNetValObj.getObject();  // the .NET source map
                // The map data is taken from NativeImpl by reflection; a NativeImpl that is not a
                // Map fails at the cast below with ClassCastException, which the catch blocks do
                // not handle.
                Field sourceField = source.getClass().getField("NativeImpl");
                Object map = sourceField.get(source);  // the NativeMap
                java.util.Map sourceMap = (java.util.Map) map;
                int numSourceObjects = sourceMap.size();
                dotNetValObj3 = document.createElement("numEntries");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(String.valueOf(numSourceObjects)));
                int k = 1;
                Set sourceSet = sourceMap.entrySet();
                Iterator sourceIterator = sourceSet.iterator();
                while (sourceIterator.hasNext()) {
                  Map.Entry nextEntry = (Map.Entry)(sourceIterator.next());
                  Object nextKey = nextEntry.getKey();
                  dotNetValObj3 = document.createElement("key" + k);
                  dotNetValObj2.appendChild(dotNetValObj3);
                  if (nextKey != null && !nextKey.getClass().isPrimitive()) {
                    nextKey = DotNetObjectBase.convertArgFromJava(nextKey.getClass().getName(), nextKey);
                  } else if (nextKey != null) {
                    Element cl = document.createElement("keyType" + k);
                    dotNetValObj2.appendChild(cl);
                    String className3 = value.getClass().getName();
                    cl.appendChild(document.createTextNode(className3));
                  }
                  serialize(nextKey, dotNetValObj3, refIds);
                  Object nextValue = nextEntry.getValue();
                  dotNetValObj3 = document.createElement("value" + k);
                  dotNetValObj2.appendChild(dotNetValObj3);
                  if (nextValue != null && !nextValue.getClass().isPrimitive()) {
                    nextValue = DotNetObjectBase.convertArgFromJava(nextValue.getClass().getName(), nextValue);
                  } else if (nextValue != null) {
                    Element cl = document.createElement("valueType" + k);
                    dotNetValObj2.appendChild(cl);
                    String className3 = value.getClass().getName();
                    cl.appendChild(document.createTextNode(className3));
                  }
                  serialize(nextValue, dotNetValObj3, refIds);
                  k++;
                }
                break;
              }
              case 3: {  // date, sent as .NET ticks
                Object sourceObj = dotNetValObj.getObject();
                Field dateField = sourceObj.getClass().getField("NativeImpl");
                java.util.Date date = (java.util.Date) (dateField.get(sourceObj));
                // Same tick formula as the Java date scheme, applied to the Date held in
                // NativeImpl.
                long ticks = DotNetConstants.EPOCH_TICKS + (date.getTime() * DotNetConstants.TICKS_PER_MILLISECOND);
                int numDateObjects = 1;
                dotNetValObj3 = document.createElement("numEntries");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(String.valueOf(numDateObjects)));
                dotNetValObj3 = document.createElement("dotNetTicks");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(String.valueOf(ticks)));
                break;
              }
              case 4: {  // decimal, sent as its string form
                Object obj = dotNetValObj.getObject();
                Field objField = obj.getClass().getField("NativeImpl");
                int numDecimalObjects = 1;
                // The decimal text is toString of the NativeImpl value, not of the outer object.
                String decStr = objField.get(obj).toString();
                dotNetValObj3 = document.createElement("numEntries");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(String.valueOf(numDecimalObjects)));
                dotNetValObj3 = document.createElement("decimalString");
                dotNetValObj2.appendChild(dotNetValObj3);
                dotNetValObj3.appendChild(document.createTextNode(decStr));
                break;
              }
              default:
                // Unknown schemes throw from inside the try; BridgeSetupException is not caught by
                // the two catch blocks, so it leaves the method unchanged.
                throw new BridgeSetupException(MessageBundle.getMessage("SOAPSERIALIZER_SERIALIZE_1"));
            }
          } catch (NoSuchFieldException ex) {
            // Only the exception message is kept; the original exception is not attached to the
            // new one.
            throw new BridgeSetupException("NoSuchFieldException: " + ex.getMessage());
          } catch (IllegalAccessException ex) {
            throw new BridgeSetupException("IllegalAccessException: " + ex.getMessage());
          }
          break;
        } else {  // not a collection
          // Fields are written as numFields followed by nameN and valueN pairs, the same layout as
          // the Java bean branch.
          HashMap nativeFieldMap = dotNetValObj.getFields();
          dotNetValObj3 = document.createElement("numFields");
          dotNetValObj2.appendChild(dotNetValObj3);
          dotNetValObj3.appendChild(document.createTextNode(String.valueOf(nativeFieldMap.size())));
          Set nativeEntrySet = nativeFieldMap.entrySet();
          Iterator nativeEntryIterator = nativeEntrySet.iterator();
          int j = 1;
          while (nativeEntryIterator.hasNext() == true) {
            Map.Entry nextEntry = (Map.Entry)(nativeEntryIterator.next());
            String nextFieldName = (String)(nextEntry.getKey());
            Object nextFieldObject = nextEntry.getValue();
            dotNetValObj3 = document.createElement("name" + j);
            dotNetValObj2.appendChild(dotNetValObj3);
            dotNetValObj3.appendChild(document.createTextNode(nextFieldName));
            dotNetValObj3 = document.createElement("value" + j);
            dotNetValObj2.appendChild(dotNetValObj3);
            serialize(nextFieldObject, dotNetValObj3, refIds);
            j++;
          }
        }
        break;
      }
      // A callback becomes a JNBDotNetCallback element with four children, each written through
      // String.valueOf, so a null field shows up as the text "null".
      case DOTNET_CALLBACK: {
        int cbid = refIds.nextId();
        tag.setAttribute("href", "#ref-" + cbid);
        Element dotNetCallback = document.createElement("a1:JNBDotNetCallback");
        dotNetCallback.setAttribute("id", "ref-" + cbid);
        root.appendChild(dotNetCallback);
        Element callbackID = document.createElement("callbackID");
        dotNetCallback.appendChild(callbackID);
        callbackID.appendChild(document.createTextNode(String.valueOf(((JNBDotNetCallback)value).callbackID)));
        Element theInterface = document.createElement("theInterface");
        dotNetCallback.appendChild(theInterface);
        theInterface.appendChild(document.createTextNode(String.valueOf(((JNBDotNetCallback)value).theInterface)));
        Element theClassName = document.createElement("theClassName");
        dotNetCallback.appendChild(theClassName);
        theClassName.appendChild(document.createTextNode(String.valueOf(((JNBDotNetCallback)value).theClassName)));
        Element isSync = document.createElement("isSync");
        dotNetCallback.appendChild(isSync);
        isSync.appendChild(document.createTextNode(String.valueOf(((JNBDotNetCallback)value).isSync)));
        break;
      }
      // An array becomes a SOAP-ENC:Array under root, with one item child per element in index
      // order; each item is serialized recursively, so an inner array turns into its own
      // referenced SOAP-ENC:Array.
      case ARRAY_VALUE: {
        Element arElem = document.createElement("SOAP-ENC:Array");
        int numElements = Array.getLength(value);
        // For an int[2][5], arrayTypeName returns "xsd:int[]", and the attribute set below becomes
        // "xsd:int[][2]".
        String arrayType = arrayTypeName(value);
        // An "a4:" prefix comes only from the boxed branch of soapTypeName, so the prefix must be
        // bound to a namespace, or the type must be replaced.
        if (arrayType.startsWith("a4:")) {
          // The namespace is looked up for the array's direct component class.
          String nsURI = NamespaceResolver.getNamespace(value.getClass().getComponentType());
          if (nsURI != null && !nsURI.equals("")) {
            arElem.setAttribute("xmlns:a4", nsURI);
          }
          else {
            // no namespace known: declare the items as JNBDotNetEnum
            int posPrefix = arrayType.indexOf("a4:");
            int posBracket = arrayType.indexOf("[");
            String head;
            if (posPrefix > 0) {
              head = arrayType.substring(0, posPrefix - 1);
            } else {
              head = "";
            }
            String tail;
            // tail keeps any "[]" suffix for inner dimensions: "a4:Foo[]" is rewritten to
            // "a1:JNBDotNetEnum[]".
            if (posBracket > 0) {
              tail = arrayType.substring(posBracket);
            } else {
              tail = "";
            }
            arrayType = head + "a1:JNBDotNetEnum" + tail;
          }
        }
        // The length in brackets is the outer dimension only; inner lengths appear on the nested
        // arrays' own elements.
        arElem.setAttribute("SOAP-ENC:arrayType", arrayType + "[" + numElements + "]");
        // The id is taken after the type name is built but before any item is serialized, so this
        // array's id is lower than the ids of its nested items.
        int idAr = refIds.nextId();
        tag.setAttribute("href", "#ref-" + idAr);
        arElem.setAttribute("id", "ref-" + idAr);
        // The array element is attached to root before its items are added, so referenced items
        // end up after it under root.
        root.appendChild(arElem);
        // A zero-length array still gets its element and href, with arrayType ending in "[0]" and
        // no item children.
        for (int i=0; i<numElements; i++) {
          Element itemElem = document.createElement("item");
          arElem.appendChild(itemElem);
          serialize(Array.get(value, i), itemElem, refIds);
        }
        break;
      }
      // Strings are written as a text node, so DOM serialization escapes characters such as '<'
      // and '&'.
      case STRING:
        tag.setAttribute("xsi:type","SOAP-ENC:string");
        tag.appendChild(document.createTextNode((String)value));
        break;

      // The boxed unsigned cases are matched by class name and write the text of
      // PrimitiveBoxing.toUnsigned, each with its own unsigned XSD type.
      case BOXED_UINT:
    	  tag.setAttribute("xsi:type", "xsd:unsignedInt");
    	  tag.appendChild(document.createTextNode(PrimitiveBoxing.toUnsigned(value).toString()));
    	  break;
      case BOXED_USHORT:
    	  tag.setAttribute("xsi:type", "xsd:unsignedShort");
    	  tag.appendChild(document.createTextNode(PrimitiveBoxing.toUnsigned(value).toString()));
    	  break;
      case BOXED_ULONG: {
    	  tag.setAttribute("xsi:type", "xsd:unsignedLong");
    	  // only the integral part is sent
    	  String valStr = PrimitiveBoxing.toUnsigned(value).toString();
    	  // The text is cut at its first '.'; if toUnsigned gave the text "42.0", only "42" would
    	  // be written.
    	  tag.appendChild(document.createTextNode(valStr.substring(0, valStr.indexOf("."))));
    	  break;
      }
      case BOXED_BYTE:
    	  tag.setAttribute("xsi:type", "xsd:unsignedByte");
    	  tag.appendChild(document.createTextNode(PrimitiveBoxing.toUnsigned(value).toString()));
    	  break;
      case OTHER_VALUE:
    	  // The value is first replaced by ObjectRegistry.wrapForDotNet; if that returns null, the
    	  // else branch recurses into the null case and marks the tag with xsi:null.
    	  value = ObjectRegistry.wrapForDotNet(value);
    	  // Boxed types take one of two forms: typed inline text when a namespace is known for
    	  // their class, or otherwise a referenced JNBDotNetEnum element.
    	  if (value != null && BoxedTypeChecker.isBoxedType(value.getClass())) {
    		  // typed inline if its namespace is known, else sent as a JNBDotNetEnum reference
    		  String xmlns = NamespaceResolver.getNamespace(value.getClass());
    		  // An empty namespace string counts as unknown, the same rule the array path uses.
    		  if (xmlns != null && !xmlns.equals("")) {
    			  // The a4 prefix is declared on this tag itself, so it is in scope only for this
    			  // element and its children.
    			  tag.setAttribute("xsi:type", "a4:" + ClassNameMapper.mapClassName(value.getClass().getName()));
        		  tag.setAttribute("xmlns:a4", xmlns);
        		  tag.appendChild(document.createTextNode(BoxedTypeChecker.toValueString(value)));
    		  }
    		  else
    		  {
        		  // The enum element records the class name and toString of the value, with an
        		  // href from the tag as for other referenced elements.
        		  int enumID = refIds.nextId();
        		  tag.setAttribute("href", "#ref-" + enumID);
        		  Element enm = document.createElement("a1:JNBDotNetEnum");
        		  enm.setAttribute("id", "ref-" + enumID);
        		  root.appendChild(enm);
        		  Element enumClsName = document.createElement("enumClassName");
        		  enm.appendChild(enumClsName);
        		  enumClsName.appendChild(document.createTextNode(value.getClass().getName()));
        		  Element enumValName = document.createElement("enumValue");
        		  enm.appendChild(enumValName);
        		  enumValName.appendChild(document.createTextNode(value.toString()));
    		  }
    	  }
    	  else {
    		  // Any other wrapped value is dispatched again by its own type code, for example when
    		  // wrapForDotNet returns an object ID or value object type.
    		  serialize(value, tag, refIds);
    	  }
        break;

      default:
        if (value instanceof DotNetWrapper) {
          serialize(((DotNetWrapper)value).getWrappedValue(), tag, refIds);
          break;
        }
        throw new BridgeSetupException(MessageBundle.getMessage("SOAPSERIALIZER_SERIALIZE_2"));
    }
  }

  /**
   * Builds the SOAP arrayType prefix without the outer length; the outer length is appended by the
   * caller.
   */
  private String arrayTypeName(Object arr) throws BridgeSetupException {
    // getName of an array class is a JVM descriptor, and once the first '[' is gone only the '['
    // of inner dimensions remain. For example, "[[Ljava.lang.String;" leaves
    // "[Ljava.lang.String;", so innerDims is 1, "Ljava.lang.String;" is passed on, and the result is
    // "xsd:string[]".
    String elementType = arr.getClass().getName().substring(1);  // this strips the leading '['
    // The array class itself is what ClassRegistry.isByValueClass is asked about below, not the
    // element class.
    Class arrayClass = arr.getClass();
    Class baseType = arrayClass.getComponentType();
    // Unwraps every dimension to reach the innermost element class, which decides whether the
    // boxed "a4:" form applies.
    while (baseType.isArray()) {
      baseType = baseType.getComponentType();
    }

    // innerDims is the number of inner dimensions (0 for a one-dimensional array) and also the index
    // where the element descriptor starts.
    int innerDims = elementType.lastIndexOf('[') + 1;

    // the descriptor of the fundamental element class
    String soapType = soapTypeName(elementType.substring(innerDims), ClassRegistry.isByValueClass(arrayClass), BoxedTypeChecker.isBoxedType(baseType));

    // one "[]" per further dimension
    for (int i = 0; i < innerDims; i++) {
      soapType = soapType + "[]";
    }
    return soapType;
  }
 
  /**
   * Returns the SOAP type name for the given JVM type descriptor, i.e. a
   * primitive type code or an "L...;" class descriptor.
   * @param className - the type descriptor of the element type of an array
   * @param byValue - whether the array class is a by-value class
   * @param boxed - whether the element class is a boxed type that gets an "a4:" prefix
   * @return - the SOAP type name
   */
  private String soapTypeName(String className, boolean byValue, boolean boxed) throws BridgeSetupException {
   	// Dispatches on the first descriptor character: 'L' for class types, single letters for
   	// primitives.
   	String elementType = null;
  	switch (className.charAt(0))
  	{

  	case 'L':
  		// The standard wrapper and String checks run first, so an Integer[] maps to "xsd:int"
  		// whatever byValue and boxed are; by-value, then boxed, then object ID are tried only
  		// after them.
  		if (className.equals("L" + String.class.getName() + ";")) {
  			elementType = "xsd:string";
  		}
  		else if (className.equals("L" + Integer.class.getName() + ";")) {
          	elementType = "xsd:int";
          }
          else if (className.equals("L" + Short.class.getName() + ";")) {
          	elementType = "xsd:short";
          }
          else if (className.equals("L" + Long.class.getName() + ";")) {
          	elementType = "xsd:long";
          }
          else if (className.equals("L" + Float.class.getName() + ";")) {
          	elementType = "xsd:float";
          }
          else if (className.equals("L" + Double.class.getName() + ";")) {
          	elementType = "xsd:double";
          }
          else if (className.equals("L" + Character.class.getName() + ";")) {
          	elementType = "a2:Char";
          }
          else if (className.equals("L" + Byte.class.getName() + ";")) {
          	elementType = "xsd:byte";
          }
          else if (className.equals("L" + Boolean.class.getName() + ";")) {
          	elementType = "xsd:Boolean";
          }
          else if (className.equals("L" + Object.class.getName() + ";")) {
          	elementType = "xsd:ur-type";
          }
  		  else if (byValue)
  		  {
			    // Any other class in a by-value array class is typed as the value object type,
			    // ahead of the boxed and object ID checks.
			    elementType = "a2:com.jalvivik.jnbcore.JNBValueObject";
  		  }
  		  else if (boxed) {
          	// Strips the leading 'L' and trailing ';': "Lfoo.Bar;" gives "foo.Bar", which is then
          	// mapped and prefixed to "a4:" plus the mapped name.
          	elementType = className.substring(1, className.length()-1);
          	elementType = "a4:" + ClassNameMapper.mapClassName(elementType);
          	}
  		  else {
  			  // The remaining classes default to Java object IDs unless the element class is
  			  // exactly JNBDotNetObjID.
  			  if (className.equals("L" + JNBDotNetObjID.class.getName() + ";") ) {
  		        elementType = "a1:JNBDotNetObjID";
              } else {
  		    	elementType = "a1:JNBObjID";
              }
  		  }
  		  break;
  	// Each primitive code maps to the same XSD type as the matching inline case in serialize, for
  	// example 'I' to "xsd:int".
  	case 'B':
  		elementType = "xsd:byte";
  		break;
  	case 'C':
  		// Primitive char arrays use "xsd:unsignedShort", while Character object arrays use
  		// "a2:Char" above.
  		elementType = "xsd:unsignedShort";
  		break;
  	case 'S':
  		elementType = "xsd:short";
  		break;
  	case 'J':
 	   	elementType = "xsd:long";
 	   	break;
  	case 'I':
        elementType = "xsd:int";
        break;
  	case 'F':
  		elementType = "xsd:float";
  		break;
  	case 'D':
  		elementType = "xsd:double";
  		break;
  	case 'Z':
  		elementType = "xsd:Boolean";
  		break;
  	// Any descriptor character other than 'L' or the primitive codes above ends in BridgeSetupException.
  	default:
	   throw new BridgeSetupException(MessageBundle.getMessage("SOAPSERIALIZER_CONVERTTOSOAPCLASS_1"));
	}

  	return elementType;
  }


  /**
   * Null and arrays are checked before the table lookup, because neither can be a key in
   * typeCodes.
   */
  private int typeCodeOf(Object obj) {
    if (obj == null) {
      return NULL_VALUE;
    } else if (obj.getClass().isArray()) {
      return ARRAY_VALUE;
    }
    // Exact class match only; subclasses of a listed class are not found here and fall through to
    // the name lookup.
    Integer result = (Integer) (typeCodes.get(obj.getClass()));
    if (result == null) {
      // look for an entry for the type name
      result = (Integer) (typeCodes.get(obj.getClass().getName()));
      if (result == null) {
    	  return OTHER_VALUE;
      }
    } 
    return result.intValue();
  }
}
