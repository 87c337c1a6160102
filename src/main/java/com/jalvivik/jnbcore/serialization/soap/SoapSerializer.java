/*
 * Serializes Java values into a SOAP-encoded DOM tree. writeObject classifies each value with
 * getTypeCode and writes simple values as typed text inside the target element. Reference-like
 * values go into a separate element appended to the shared root element, which the target element
 * links to through an href/id pair numbered by the ReferenceIdSource. Composite values (value
 * objects, mapped collections, arrays and enums) call writeObject again for every field, entry or
 * item, so a single call can add many elements under the root. Array element types come from
 * getArrayTypeName and toSoapType, which read the JVM array class name. The document and root
 * element are fixed at construction and shared by every call, and the static type table is filled
 * once when the class loads.
 */
package com.jalvivik.jnbcore.serialization.soap;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.DotNetCollectionMapping;
import com.jalvivik.jnbcore.JavaCollectionMapping;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JNBValueObject;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.NullValue;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.PrimitiveBoxing;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectRegistry;
import com.jalvivik.jnbcore.SignatureUtil;
import com.jalvivik.jnbcore.conversion.DecimalFormatter;
import com.jalvivik.jnbcore.util.EnumHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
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

/**
 * Apart from the static type table, an instance holds only the document and root element, so each
 * instance writes into one DOM tree; the typeCodes table is private and shared by all instances.
 */
final public class SoapSerializer
    implements Serializer, BridgeThrowable
{
  /**
   * Factory for every element and text node this class creates; DOM requires nodes appended under
   * element or rootElement to belong to this same document.
   */
  Document document;
  /**
   * Receives every out-of-line element (object ids, value objects, arrays, callbacks, enums);
   * their order under it follows the order in which writeObject reaches the values, nested values
   * included.
   */
  Element rootElement;

  /**
   * Maps a Class, or for the unsigned boxes a class-name String, to an int type code; getTypeCode
   * tries the Class key first and then the name key.
   */
  private static Hashtable typeCodes = new Hashtable();

  /**
   * These negative codes are never stored in typeCodes; getTypeCode returns them directly, so they
   * cannot collide with the table codes 0 to 18.
   */
  private static final int NULL_TYPE = -1;
  private static final int ARRAY_TYPE = -2;
  private static final int OBJECT_TYPE = -3;

  private static final Class VOID_RESULT_CLASS = JNBVoidResult.class;
  private static final int VOID_TYPE = 0;

  private static final Class OBJ_ID_CLASS = JNBObjID.class;
  private static final int OBJ_ID_TYPE = 1;

  private static final Class INTEGER_CLASS = Integer.class;
  private static final int INT_TYPE = 2;

  private static final Class SHORT_CLASS = Short.class;
  private static final int SHORT_TYPE = 3;

  private static final Class LONG_CLASS = Long.class;
  private static final int LONG_TYPE = 4;

  private static final Class FLOAT_CLASS = Float.class;
  private static final int FLOAT_TYPE = 5;

  private static final Class DOUBLE_CLASS = Double.class;
  private static final int DOUBLE_TYPE = 6;

  private static final Class CHARACTER_CLASS = Character.class;
  private static final int CHAR_TYPE = 7;

  private static final Class BYTE_CLASS = Byte.class;
  private static final int BYTE_TYPE = 8;

  private static final Class BOOLEAN_CLASS = Boolean.class;
  private static final int BOOLEAN_TYPE = 9;

  private static final Class STRING_CLASS = String.class;
  private static final int STRING_TYPE = 10;

  private static final Class VALUE_OBJECT_CLASS = JNBValueObject.class;
  private static final int VALUE_OBJECT_TYPE = 11;

  private static final Class DOTNET_OBJ_ID_CLASS = JNBDotNetObjID.class;
  private static final int DOTNET_OBJ_ID_TYPE = 12;

  private static final Class DOTNET_CALLBACK_CLASS = JNBDotNetCallback.class;
  private static final int DOTNET_CALLBACK_TYPE = 13;

  private static final Class DOTNET_VALUE_OBJECT_CLASS =
    JNBDotNetValueObject.class;
  private static final int DOTNET_VALUE_OBJECT_TYPE = 14;

  /**
   * The unsigned codes have no Class constant; they are registered under class-name strings in the
   * static block and found by getTypeCode's name lookup.
   */
  private static final int UINT_TYPE = 15;
  private static final int USHORT_TYPE = 16;
  private static final int ULONG_TYPE = 17;
  private static final int UBYTE_TYPE = 18;

  /**
   * Runs once at class load; every later access to typeCodes in this class is a read.
   */
  static
  {
    typeCodes.put(VOID_RESULT_CLASS, new Integer(VOID_TYPE));
    typeCodes.put(OBJ_ID_CLASS, new Integer(OBJ_ID_TYPE));
    typeCodes.put(INTEGER_CLASS, new Integer(INT_TYPE));
    typeCodes.put(SHORT_CLASS, new Integer(SHORT_TYPE));
    typeCodes.put(LONG_CLASS, new Integer(LONG_TYPE));
    typeCodes.put(FLOAT_CLASS, new Integer(FLOAT_TYPE));
    typeCodes.put(DOUBLE_CLASS, new Integer(DOUBLE_TYPE));
    typeCodes.put(CHARACTER_CLASS, new Integer(CHAR_TYPE));
    typeCodes.put(BYTE_CLASS, new Integer(BYTE_TYPE));
    typeCodes.put(BOOLEAN_CLASS, new Integer(BOOLEAN_TYPE));
    typeCodes.put(STRING_CLASS, new Integer(STRING_TYPE));
    typeCodes.put(VALUE_OBJECT_CLASS, new Integer(VALUE_OBJECT_TYPE));
    typeCodes.put(DOTNET_OBJ_ID_CLASS, new Integer(DOTNET_OBJ_ID_TYPE));
    typeCodes.put(DOTNET_CALLBACK_CLASS, new Integer(DOTNET_CALLBACK_TYPE));
    typeCodes.put(DOTNET_VALUE_OBJECT_CLASS,
                  new Integer(DOTNET_VALUE_OBJECT_TYPE));
    // These keys are compared with value.getClass().getName(), so a value matches only when its
    // runtime class has exactly this name.
    typeCodes.put("System.BoxedUInt", new Integer(UINT_TYPE));
    typeCodes.put("System.BoxedUShort", new Integer(USHORT_TYPE));
    typeCodes.put("System.BoxedULong", new Integer(ULONG_TYPE));
    typeCodes.put("System.BoxedByte", new Integer(UBYTE_TYPE));
  }

  /**
   * Both arguments are kept as given; rootElement must come from document for the appendChild
   * calls in writeObject to succeed.
   */
  public SoapSerializer(Document document, Element rootElement)
  {
    this.document = document;
    this.rootElement = rootElement;
  }

  /**
   * The primitive writers append only decimal text, without the xsi:type attribute that
   * writeObject adds for boxed values, and none of them uses refIdSource.
   */
  public void writeInt(int val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  public void writeShort(short val, Element element,
                         ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  public void writeLong(long val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  public void writeFloat(float val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  public void writeDouble(double val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  /**
   * Writes the numeric code unit rather than the character itself, e.g. 'A' becomes the text "65".
   */
  public void writeChar(char val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf((int)val)));
  }

  public void writeByte(byte val, Element element, ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  /**
   * Appends the text "true" or "false".
   */
  public void writeBoolean(boolean val, Element element,
                           ReferenceIdSource refIdSource)
  {
    element.appendChild(document.createTextNode(String.valueOf(val)));
  }

  /**
   * Top-level form: isNested is false, so an array value gets its JNBArrayWrapper envelope.
   */
  public void writeObject(Object value, Element element,
                          ReferenceIdSource refIdSource)
    throws BridgeSetupException
  {
    writeObject(value, element, refIdSource, false);
  }

  /**
   * Dispatches on getTypeCode. Inline cases put attributes and text on element; reference cases
   * take an id from refIdSource, set href="#ref-N" on element, and append a matching id="ref-N"
   * element to rootElement. Nested values recurse through the three-argument overload, so isNested
   * is false for them.
   */
  public void writeObject(Object value, Element element,
                          ReferenceIdSource refIdSource, boolean isNested)
    throws BridgeSetupException
  {
    boolean isArrayWrapper = false;
    JNBArrayWrapper arrayWrapper = null;
    String arrayTypeStr = null;
    // A JNBArrayWrapper is replaced by its raw array so getTypeCode yields ARRAY_TYPE; the
    // wrapper's type string is kept for the m_arrayName text.
    if ( value != null && value instanceof JNBArrayWrapper )
    {
      isArrayWrapper = true;
      arrayWrapper = (JNBArrayWrapper) value;
      value = arrayWrapper.getArray();
      arrayTypeStr = arrayWrapper.getArrayTypeStr();
    }

    int typeCode = getTypeCode(value);

    switch (typeCode)
    {
      // Null gets xsi:null="1" and no text, whatever position it occupies (field, entry or array
      // item).
      case NULL_TYPE:
        element.setAttribute("xsi:null", "1");
        break;
      // A void result leaves the element empty and without attributes.
      case VOID_TYPE:
        break;
      // The Java object id is written out of line: element only carries the href, while the
      // referenced a1:JNBObjID element under the root holds javaObjID and actualClassName.
      case OBJ_ID_TYPE:
      {
        // we write out the object with a "reference id"
        int refId = refIdSource.nextId();
        element.setAttribute("href", "#ref-" + refId);
        Element refElement = document.createElement("a1:JNBObjID");
        refElement.setAttribute("id", "ref-" + refId);
        rootElement.appendChild(refElement);
        Element child = document.createElement("javaObjID");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
          .valueOf(((JNBObjID) value).getObjID())));
        child = document.createElement("actualClassName");
        refElement.appendChild(child);
        String className = ((JNBObjID) value).getClassName();
        // A missing class name is written as the literal text "null" so the actualClassName
        // element always has content.
        if ( className == null )
        {
          className = "null";
        }
        child.appendChild(document.createTextNode(className));
        break;
      }
      // Same layout as the Java id case, but with an a1:JNBDotNetObjID element and a dotNetObjID
      // child.
      case DOTNET_OBJ_ID_TYPE:
      {
        // we write out the object with a "reference id"
        int refId = refIdSource.nextId();
        element.setAttribute("href", "#ref-" + refId);
        Element refElement = document.createElement("a1:JNBDotNetObjID");
        refElement.setAttribute("id", "ref-" + refId);
        rootElement.appendChild(refElement);
        Element child = document.createElement("dotNetObjID");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
          .valueOf(((JNBDotNetObjID) value).getObjID())));
        child = document.createElement("actualClassName");
        refElement.appendChild(child);
        String className = ((JNBDotNetObjID) value).getClassName();
        if ( className == null )
        {
          className = "null";
        }
        child.appendChild(document.createTextNode(className));
        break;
      }
      // Boxed numbers are written as their toString text with an xsd type, e.g. Integer 42 gives
      // xsi:type="xsd:int" and text "42".
      case INT_TYPE:
        element.setAttribute("xsi:type", "xsd:int");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case SHORT_TYPE:
        element.setAttribute("xsi:type", "xsd:short");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case LONG_TYPE:
        element.setAttribute("xsi:type", "xsd:long");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case FLOAT_TYPE:
        element.setAttribute("xsi:type", "xsd:float");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case DOUBLE_TYPE:
        element.setAttribute("xsi:type", "xsd:double");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      // A Character is sent as its numeric code unit typed as unsignedShort, e.g. 'A' gives "65";
      // the 0xFFFF mask keeps the value in 0 to 65535.
      case CHAR_TYPE:
      {
        int intVal = ( ( (Character) value).charValue() ) & 0xFFFF;
        Text textNode = document.createTextNode(String.valueOf(intVal));
        element.setAttribute("xsi:type", "xsd:unsignedShort");
        element.appendChild(textNode);
        break;
      }
      case BYTE_TYPE:
        element.setAttribute("xsi:type", "xsd:byte");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case BOOLEAN_TYPE:
        element.setAttribute("xsi:type", "xsd:Boolean");
        element.appendChild(document.createTextNode(value.toString()));
        break;
      case STRING_TYPE:
        element.setAttribute("xsi:type", "SOAP-ENC:string");
        element.appendChild(document.createTextNode((String) value));
        break;
      // A Java value object is written out of line under a1:JNBValueObject, whose first child
      // names the runtime class of the wrapped object.
      case VALUE_OBJECT_TYPE:
      {
        JNBValueObject jnbObj = (JNBValueObject) value;

        // we write out value type with a "reference id"
        int refId = refIdSource.nextId();
        element.setAttribute("href", "#ref-" + refId);
        Element refElement = document.createElement("a1:JNBValueObject");
        refElement.setAttribute("id", "ref-" + refId);
        rootElement.appendChild(refElement);
        Element child = document.createElement("coreObjectClassName");
        refElement.appendChild(child);
        // This runtime class name is also the key passed to JavaCollectionMapping.getScheme when
        // the class is mapped.
        String className = jnbObj.getObject().getClass().getName();

        // could be Integer, Double, whatever we need to know the
        // argument type
        child.appendChild(document.createTextNode(className));

        // need to know if this is a java collection or a java object
        // if it's a java collection, what scheme
        boolean mapped = JavaCollectionMapping.isMapped(jnbObj.getObject()
          .getClass());
        // An unmapped object is sent as isJavaBean, numFields and then name1/value1, name2/value2
        // and so on, numbered from 1.
        if ( !mapped ) // actual Java domain-object
        {
          child = document.createElement("isJavaBean");
          refElement.appendChild(child);
          Text isJavaBeanText = jnbObj.isJavaBean() ? document
            .createTextNode("true") : document.createTextNode("false");
          child.appendChild(isJavaBeanText);

          // get the actual object
          HashMap fields = jnbObj.getFields();

          // create an entry for the number of fields
          child = document.createElement("numFields");
          refElement.appendChild(child);
          child.appendChild(document.createTextNode(String.valueOf(fields
            .size())));

          // go through list of fields and write out each field
          Set set = fields.entrySet();
          int i = 1;
          Iterator it = set.iterator();
          while ( it.hasNext() )
          {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object fieldValue = entry.getValue();

            Element nameEntry = document.createElement("name" + i);
            refElement.appendChild(nameEntry);

            nameEntry.appendChild(document.createTextNode(name));

            Element fieldValueEntry = document.createElement("value" + i);
            refElement.appendChild(fieldValueEntry);
            // Each field value recurses, so any out-of-line elements it needs are appended to the
            // root after this refElement.
            writeObject(fieldValue, fieldValueEntry, refIdSource);

            i++;
          }
        }
        else // Java collection, written according to its scheme
        {
          // The scheme number is written first so the reader knows which layout follows: 1 list, 2
          // map, 3 date, 4 decimal.
          short scheme = JavaCollectionMapping.getScheme(className);
          child = document.createElement("scheme");
          refElement.appendChild(child);
          child.appendChild(document.createTextNode(String.valueOf(scheme)));

          switch ( scheme )
          {
            // A list becomes numEntries followed by value1 to valueN in the collection's iteration
            // order.
            case 1: // list
            {
              Collection coll = (Collection) jnbObj.getObject();

              // get the number of elements in the collection
              child = document.createElement("numEntries");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(String.valueOf(coll
                .size())));

              // go through iterator, serialize each object
              Iterator it = coll.iterator();

              int i = 1;
              while ( it.hasNext() )
              {
                Element indexEntry = document.createElement("value" + i);
                refElement.appendChild(indexEntry);

                Object currentValue = it.next();
                // Each non-null element passes through ObjectRegistry.wrapForDotNet before being
                // written; a null element reaches writeObject unchanged and is written as
                // xsi:null.
                if ( currentValue != null
                     && !currentValue.getClass().isPrimitive() )
                {
                  currentValue = ObjectRegistry.wrapForDotNet(currentValue);
                }
                else if ( currentValue != null )
                {
                  // if the object is a primitive, then we must
                  // remember
                  Element valueTypeEntry = document.createElement("valueType"
                    + i);
                  refElement.appendChild(valueTypeEntry);
                  valueTypeEntry.appendChild(document.createTextNode(value
                    .getClass().getName()));
                }
                writeObject(currentValue, indexEntry, refIdSource);
                i++;
              }
              break;
            }
            // A map becomes numEntries followed by interleaved keyN and valueN elements, numbered
            // from 1 in entry-set order.
            case 2: // map
            {
              Map mapVal = (Map) jnbObj.getObject();

              // get the number of elements in the map
              child = document.createElement("numEntries");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(String.valueOf(mapVal
                .size())));

              // iterate over the map's key-value pairs, serializing each
              // in turn
              Set set = mapVal.entrySet();
              int j = 1;
              Iterator it = set.iterator();
              while ( it.hasNext() )
              {
                Map.Entry entry = (Map.Entry) it.next();
                Object currentKey = entry.getKey();
                Element keyEntry = document.createElement("key" + j);
                refElement.appendChild(keyEntry);

                // Keys get the same wrapForDotNet treatment as values before being written.
                if ( currentKey != null && !currentKey.getClass().isPrimitive() )
                {
                  currentKey = ObjectRegistry.wrapForDotNet(currentKey);
                }
                else if ( currentKey != null )
                {
                  // if the object is a primitive, then we must
                  // remember
                  Element keyTypeEntry = document.createElement("keyType" + j);
                  refElement.appendChild(keyTypeEntry);
                  keyTypeEntry.appendChild(document.createTextNode(value
                    .getClass().getName()));
                }
                writeObject(currentKey, keyEntry, refIdSource);

                Object currentValue = entry.getValue();
                Element valueEntry = document.createElement("value" + j);
                refElement.appendChild(valueEntry);

                if ( currentValue != null
                     && !currentValue.getClass().isPrimitive() )
                {
                  currentValue = ObjectRegistry.wrapForDotNet(currentValue);
                }
                else if ( currentValue != null )
                {
                  // if the object is a primitive, then we must
                  // remember
                  Element valueTypeEntry = document.createElement("valueType"
                    + j);
                  refElement.appendChild(valueTypeEntry);
                  valueTypeEntry.appendChild(document.createTextNode(value
                    .getClass().getName()));
                }

                writeObject(currentValue, valueEntry, refIdSource);
                j++;
              }

              break;
            }
            // A date is always one entry: numEntries is 1 and dotNetTicks holds the converted
            // time.
            case 3: // date
            {
              Date date = (Date) jnbObj.getObject();

              // convert milliseconds since 1970 to .NET ticks since 0001
              long ticks = date.getTime();
              // Milliseconds are multiplied by 10000 (100-nanosecond ticks) and offset; for
              // example getTime() of 0 gives 621355968000000000 and 1000 ms gives
              // 621355968010000000.
              long dotNetTicks = ticks * 10000 + 621355968000000000L;
              int numElements = 1;
              child = document.createElement("numEntries");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(String
                .valueOf(numElements)));

              // write out the time as a tick in dot-net format
              child = document.createElement("dotNetTicks");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(String
                .valueOf(dotNetTicks)));
              break;
            }
            // The decimal is sent as its toString text, so a BigDecimal prints as
            // BigDecimal.toString does, e.g. 1.50 stays "1.50" but unscaled 1 with scale -3 prints
            // "1E+3".
            case 4: // decimal
            {
              Object dec = jnbObj.getObject();
              String decString = dec.toString();

              int numElements = 1;
              child = document.createElement("numEntries");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(String
                .valueOf(numElements)));

              // write out the decimal as a string
              child = document.createElement("decimalString");
              refElement.appendChild(child);
              child.appendChild(document.createTextNode(decString));
              break;
            }
            // A scheme outside 1 to 4 aborts serialization with BridgeSetupException, leaving the
            // partly built refElement already attached to the root.
            default:
            {
              throw new BridgeSetupException(
                "invalid mapped collection type");
            }
          }
        }
        break;
      }
      // A .NET value object follows the Java value-object layout, except that it has no isJavaBean
      // element and collections are read through a public NativeImpl field.
      case DOTNET_VALUE_OBJECT_TYPE:
      {
        JNBDotNetValueObject dotNetValueObj = (JNBDotNetValueObject) value;

        // we write out value type with a "reference id"
        int refId = refIdSource.nextId();
        element.setAttribute("href", "#ref-" + refId);
        Element refElement = document.createElement("a1:JNBDotNetValueObject");
        refElement.setAttribute("id", "ref-" + refId);
        rootElement.appendChild(refElement);
        Element child = document.createElement("coreObjectClassName");
        refElement.appendChild(child);

        String className = dotNetValueObj.getObject().getClass().getName();

        // could be Integer, Double, whatever we need to know the
        // argument type
        child.appendChild(document.createTextNode(className));

        // need to know if this is a .NET collection
        // if it's a .NET collection, what scheme
        boolean mapped = DotNetCollectionMapping.isMapped(className);
        if ( !mapped ) // actual .NET domain-object
        {
          // get the actual object
          HashMap fields = dotNetValueObj.getFields();

          // create an entry for the number of fields
          child = document.createElement("numFields");
          refElement.appendChild(child);
          child.appendChild(document.createTextNode(String.valueOf(fields
            .size())));

          // go through list of fields and write out each field
          Set set = fields.entrySet();
          int i = 1;
          Iterator it = set.iterator();
          while ( it.hasNext() )
          {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object fieldValue = entry.getValue();

            Element nameEntry = document.createElement("name" + i);
            refElement.appendChild(nameEntry);

            nameEntry.appendChild(document.createTextNode(name));

            Element fieldValueEntry = document.createElement("value" + i);
            refElement.appendChild(fieldValueEntry);
            writeObject(fieldValue, fieldValueEntry, refIdSource);

            i++;
          }
        }
        else // .NET collection, written according to its scheme
        {
          short scheme = DotNetCollectionMapping.getScheme(className);
          child = document.createElement("scheme");
          refElement.appendChild(child);
          child.appendChild(document.createTextNode(String.valueOf(scheme)));

          // numEntries is set to 1 only in the date and decimal schemes; the list and map schemes
          // write the collection size instead.
          int numElements = 0;
          Field NativeImplField;
          Object nativeObj;
          // The reflection failures of getField and Field.get are rethrown as
          // BridgeSetupException, with the original exception type prefixed to its message.
          try
          {
            switch ( scheme )
            {
              case 1: // list
                {
                  // get the wrapped native collection
                  nativeObj = dotNetValueObj.getObject();
                  // Class.getField finds only public fields, declared or inherited, so the wrapped
                  // class must expose NativeImpl publicly or NoSuchFieldException follows.
                  NativeImplField = nativeObj.getClass().getField("NativeImpl");
                  Collection coll = (Collection)
                                        (NativeImplField.get(nativeObj));

                  // get the number of elements in the collection
                  child = document.createElement("numEntries");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(String.valueOf(coll.size())));

                  // go through iterator, serialize each object
                  Iterator it = coll.iterator();

                  int i = 1;
                  while ( it.hasNext() )
                  {
                    Element indexEntry = document.createElement("value" + i);
                    refElement.appendChild(indexEntry);

                    Object currentValue = it.next();
                    // cls is taken once so the Character test and the valueType tag use the same
                    // class.
                    Class cls = null;
                    if ( currentValue != null )
                    {
                      cls = currentValue.getClass();
                    }
                    // Character is excluded here so it skips convertArgFromJava and is tagged
                    // "char"; other non-null elements are converted using their runtime class
                    // name.
                    if ( currentValue != null
                         && (!cls.isPrimitive())
                         && cls != CHARACTER_CLASS )
                    {
                      currentValue = DotNetObjectBase.convertArgFromJava(currentValue.getClass().getName(),
                                                       currentValue);
                    }
                    else if ( currentValue != null )
                    {
                      // if the object is a primitive, then we must
                      // remember
                      Element valueTypeEntry = document.createElement("valueType"
                        + i);
                      refElement.appendChild(valueTypeEntry);
                      String valueName = null;
                      // The valueType tag is "char" for Character and the Java class name
                      // otherwise; it is written before the value itself.
                      if (cls == CHARACTER_CLASS)
                      {
                        // Character values are tagged as "char"
                        valueName = "char";

                      }
                      else
                      {
                        valueName = cls.getName();
                      }
                      valueTypeEntry.appendChild(document.createTextNode(valueName));
                    }
                    // A Character that reaches here is written by the CHAR_TYPE case, i.e. as an
                    // unsignedShort number.
                    writeObject(currentValue, indexEntry, refIdSource);
                    i++;
                  }

                  break;
                }
              // The .NET map layout matches the Java one: numEntries, then keyN, an optional
              // keyType, valueN and an optional valueType per entry.
              case 2: // map
                {
                  // get the wrapped native map
                  nativeObj = dotNetValueObj.getObject();
                  NativeImplField = nativeObj.getClass().getField("NativeImpl");
                  Map mapVal = (Map) (NativeImplField.get(nativeObj));

                  // get the number of elements in the map
                  child = document.createElement("numEntries");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(String
                    .valueOf(mapVal.size())));

                  // iterate over the map's key-value pairs, serializing each
                  // in turn
                  Set set = mapVal.entrySet();
                  int j = 1;
                  Iterator it = set.iterator();
                  while ( it.hasNext() )
                  {
                    Map.Entry entry = (Map.Entry) it.next();
                    Object currentKey = entry.getKey();
                    Element keyEntry = document.createElement("key" + j);
                    refElement.appendChild(keyEntry);

                    // Non-null keys are converted with convertArgFromJava using the key's runtime
                    // class name.
                    if ( currentKey != null
                         && !currentKey.getClass().isPrimitive() )
                    {
                      currentKey = DotNetObjectBase.convertArgFromJava(currentKey.getClass().getName(),
                                                       currentKey);
                    }
                    else if ( currentKey != null )
                    {
                      // if the object is a primitive, then we must
                      // remember
                      Element keyTypeEntry = document.createElement("keyType"
                        + j);
                      refElement.appendChild(keyTypeEntry);
                      keyTypeEntry.appendChild(document.createTextNode(value
                        .getClass().getName()));
                    }
                    writeObject(currentKey, keyEntry, refIdSource);

                    Object currentValue = entry.getValue();
                    Class cls = currentValue.getClass();
                    // A NullValue marker is turned into null before the branch below, so it is
                    // written as xsi:null with no valueType element.
                    if (currentValue instanceof NullValue)
                    {
                      currentValue = null;
                    }
                    Element valueEntry = document.createElement("value" + j);
                    refElement.appendChild(valueEntry);

                    // Same rule as the list scheme: Character values are tagged "char", other
                    // non-null values are converted.
                    if ( currentValue != null
                         && (!cls.isPrimitive())
                         && cls != CHARACTER_CLASS )
                    {
                      currentValue = DotNetObjectBase.convertArgFromJava(currentValue.getClass().getName(),
                                                       currentValue);
                    }
                    else if ( currentValue != null )
                    {
                      // if the object is a primitive, then we must
                      // remember
                      Element valueTypeEntry = document.createElement("valueType"
                        + j);
                      refElement.appendChild(valueTypeEntry);

                      String valueName = null;
                      if (cls == CHARACTER_CLASS)
                      {
                        // Character values are tagged as "char"
                        valueName = "char";

                      }
                      else
                      {
                        valueName = cls.getName();
                      }
                      valueTypeEntry.appendChild(document.createTextNode(valueName));
                    }

                    writeObject(currentValue, valueEntry, refIdSource);
                    j++;
                  }

                  break;
                }
              // The .NET date scheme uses the same tick conversion as the Java date scheme, after
              // reading the Date from NativeImpl.
              case 3: // date
                {
                  nativeObj = dotNetValueObj.getObject();
                  NativeImplField = nativeObj.getClass().getField("NativeImpl");
                  Date date = (Date) (NativeImplField.get(nativeObj));

                  // convert milliseconds since 1970 to .NET ticks since 0001
                  long ticks = date.getTime();
                  long dotNetTicks = ticks * 10000 + 621355968000000000L;

                  numElements = 1;
                  child = document.createElement("numEntries");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(String.valueOf(numElements)));

                  // write out the time as a tick in dot-net format
                  child = document.createElement("dotNetTicks");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(String.valueOf(dotNetTicks)));
                  break;
                }
              // A BigDecimal is formatted through DecimalFormatter, and any other decimal object
              // through toString, before being sent as decimalString.
              case 4: // decimal
                {
                  Object decimal = null;
                  String decimalStr = null;
                  nativeObj = dotNetValueObj.getObject();
                  NativeImplField = nativeObj.getClass().getField("NativeImpl");
                  decimal = NativeImplField.get(nativeObj);
                  if (decimal instanceof BigDecimal)
                  {
                      decimalStr = DecimalFormatter.format(decimal);
                  }
                  else
                  {
                    decimalStr = decimal.toString();
                  }

                  numElements = 1;
                  child = document.createElement("numEntries");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(String.valueOf(numElements)));

                  // write out the decimal as a string
                  child = document.createElement("decimalString");
                  refElement.appendChild(child);
                  child.appendChild(document.createTextNode(decimalStr));
                  break;
                }
                 // An unknown .NET scheme fails with the message looked up under this bundle key.
                 default:
                 {
                   throw new BridgeSetupException(MessageBundle.getMessage(
                     "SOAPSERIALIZER_SERIALIZE_1"));
                 }
            }
          }
          catch (NoSuchFieldException nsfe)
          {
            throw new BridgeSetupException("NoSuchFieldException: " + nsfe.getMessage());
          }
          catch (IllegalAccessException iae)
          {
            throw new BridgeSetupException("IllegalAccessException: " + iae.getMessage());
          }
        }
        break;
      }
      // A callback is written out of line as four text children: callbackID, theInterface,
      // theClassName and isSync, each rendered with String.valueOf.
      case DOTNET_CALLBACK_TYPE:
      {
        // we write out the contents of the JNBDotNetCallback object
        int refId = refIdSource.nextId();
        element.setAttribute("href", "#ref-" + refId);
        Element refElement = document.createElement("a1:JNBDotNetCallback");
        refElement.setAttribute("id", "ref-" + refId);
        rootElement.appendChild(refElement);
        Element child = document.createElement("callbackID");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
                                                .valueOf(((JNBDotNetCallback) value).
          callbackID)));
        child = document.createElement("theInterface");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
                                                .valueOf(((JNBDotNetCallback) value).
          theInterface)));
        child = document.createElement("theClassName");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
                                                .valueOf(((JNBDotNetCallback) value).
          theClassName)));
        child = document.createElement("isSync");
        refElement.appendChild(child);
        child.appendChild(document.createTextNode(String
                                                .valueOf(((JNBDotNetCallback) value).
          isSync)));
        break;
      }
      // A top-level array is two out-of-line elements: an a1:JNBArrayWrapper holding the name and
      // an m_array href, and the SOAP-ENC:Array holding the items. A nested call links element
      // straight to the array.
      case ARRAY_TYPE:
      {
        Element childPtr = null;
        if (!isNested)
        {
          // we write out the array wrapper with a "reference id"
          int refId = refIdSource.nextId();
          element.setAttribute("href", "#ref-" + refId);
          Element refElement = document.createElement("a1:JNBArrayWrapper");
          refElement.setAttribute("id", "ref-" + refId);
          rootElement.appendChild(refElement);

          Element child = document.createElement("m_arrayName");
          refElement.appendChild(child);
          Text textValue = null;
          // m_arrayName comes from the wrapper's own type string when one was given, and otherwise
          // from the array's runtime class name; both go through SignatureUtil.toArrayTypeName.
          if (isArrayWrapper)
          {
            textValue = document.createTextNode(SignatureUtil.
              toArrayTypeName(arrayTypeStr));
          }
          else
          {
            textValue = document.createTextNode(SignatureUtil.
              toArrayTypeName(value.getClass().getName()));
          }
          child.appendChild(textValue);

          // m_array gets no content; its href to the array element is set once the array's id is
          // taken below.
          childPtr = document.createElement("m_array");
          refElement.appendChild(childPtr);
        }

        // the array itself, referenced by id
        Element arrayElement = document.createElement("SOAP-ENC:Array");

        // get the array's length...
        int numElements = Array.getLength(value);

        // ...and its soap name
        String soapTypeName = getArrayTypeName(value);

        // special case: enum element types
        if (soapTypeName.startsWith("a4:"))
        {
          // check to see if we need to fully qualify
          String namespaceName = NamespaceResolver.getNamespace( (value.getClass().
            getComponentType()));

          // With a namespace, the a4 prefix is declared on the array element itself so the
          // arrayType attribute can use it.
          if (namespaceName != null && !namespaceName.equals(""))
          {
            arrayElement.setAttribute("xmlns:a4", namespaceName);
          }
          else
          {
            // no namespace: rewrite the soapTypeName as JNBDotNetEnum,
            // keeping its array specifiers
            int prefixIndex = soapTypeName.indexOf("a4:");
            int suffixIndex = soapTypeName.indexOf("[");
            String prefix = (prefixIndex > 0) ? soapTypeName.substring(0,
              prefixIndex - 1) : "";
            String suffix = (suffixIndex > 0) ? soapTypeName.substring(
              suffixIndex) : "";
            soapTypeName = prefix + "a1:JNBDotNetEnum" + suffix;
          }
        }

        // write the global (indexed) reference for the array
        int refId = refIdSource.nextId();
        if (!isNested)
        {
          childPtr.setAttribute("href", "#ref-" + refId);
        }
        else
        {
          element.setAttribute("href", "#ref-" + refId);
        }

        // write the actual array
        rootElement.appendChild(arrayElement);
        arrayElement.setAttribute("id", "ref-" + refId);
        for (int i = 0; i < numElements; i++)
        {
          // get the array's value
          Element innerElement = document.createElement("item");
          arrayElement.appendChild(innerElement);

          // Array.get boxes primitives, so int items go through the INT_TYPE case and carry
          // xsi:type; an item that is itself an array recurses with isNested false and gets its
          // own wrapper.
          writeObject(Array.get(value, i), innerElement, refIdSource);
        }

        // Any type still ending in "[]" (arrays of arrays, or the renamed enum case) is replaced
        // by the untyped xsd:ur-type.
        if (soapTypeName.endsWith("[]"))
        {
          // arrays of arrays are written with an untyped element type
          soapTypeName = "xsd:ur-type";
        }

        // The length is appended in brackets, e.g. an int[] of 3 items gives "xsd:int[3]" and a
        // String[][] of 2 rows gives "xsd:ur-type[2]".
        arrayElement.setAttribute("SOAP-ENC:arrayType",
                                  soapTypeName + '[' + numElements + ']');
        break;
      }

      // Any value without a table entry is first passed through ObjectRegistry.wrapForDotNet, and
      // what comes back decides how it is written.
      case OBJECT_TYPE:
      {
        Object newObject = ObjectRegistry.wrapForDotNet(value);

        // .NET enums are written inline or as JNBDotNetEnum
        if (newObject != null
            && EnumHelper.isEnumClass(newObject.getClass()))
        {
          // check to see if we need to fully qualify
          String namespaceName = NamespaceResolver.getNamespace(newObject.
            getClass());

          // An enum whose class has a namespace is written inline with a4-qualified xsi:type;
          // without one, it goes out of line as a1:JNBDotNetEnum.
          if (namespaceName != null && !namespaceName.equals(""))
          {
            String typeName = SignatureUtil.toNetClassName(newObject.getClass().
              getName());

            // The a4 prefix is declared on this same element, so the xsi:type value resolves
            // locally.
            element.setAttribute("xsi:type", "a4:" + typeName);
            element.setAttribute("xmlns:a4", namespaceName);

            Text textNode = document.createTextNode(EnumHelper.toEnumText(
              newObject));
            element.appendChild(textNode);
          }
          else
          {
            // we write it out in JNBDotNetEnum
            int refId = refIdSource.nextId();
            element.setAttribute("href", "#ref-" + refId);
            Element refElement = document.createElement("a1:JNBDotNetEnum");
            refElement.setAttribute("id", "ref-" + refId);
            rootElement.appendChild(refElement);
            Element child = document.createElement("enumClassName");
            refElement.appendChild(child);

            String className = newObject.getClass().getName();

            child.appendChild(document.createTextNode(className));

            child = document.createElement("enumValue");
            refElement.appendChild(child);
            child.appendChild(document.createTextNode(
              newObject.toString()));
          }
          break;
        }
        else if (newObject == null)
        {
          writeObject(newObject, element, refIdSource);
          break;
        }
        // not an enum: serialize the wrapped object
        writeObject(newObject, element, refIdSource);
        break;
      }
      // The unsigned cases write the text of PrimitiveBoxing.toUnsigned(value) with the matching
      // unsigned xsd type.
      case UINT_TYPE:
      {
        element.setAttribute("xsi:type", "xsd:unsignedInt");
        element.appendChild(document.createTextNode(PrimitiveBoxing.
          toUnsigned(value).toString()));
        break;
      }
      case USHORT_TYPE:
      {
        element.setAttribute("xsi:type", "xsd:unsignedShort");
        element.appendChild(document.createTextNode(PrimitiveBoxing.
          toUnsigned(value).toString()));
        break;
      }
      // The unsigned long text is cut at its first '.', e.g. "42.0" gives "42"; the code relies on
      // a '.' being present, since indexOf returning -1 would make substring throw.
      case ULONG_TYPE:
      {
        element.setAttribute("xsi:type", "xsd:unsignedLong");
        String wholePart = "";

        // drop the fractional part of the unsigned value
        String rawValue = PrimitiveBoxing.toUnsigned(value).toString();
        wholePart = rawValue.substring(0, rawValue.indexOf("."));
        element.appendChild(document.createTextNode(wholePart));
        break;
      }
      case UBYTE_TYPE:
      {
        element.setAttribute("xsi:type", "xsd:unsignedByte");
        element.appendChild(document.createTextNode(PrimitiveBoxing.
          toUnsigned(value).toString()));
        break;
      }

      // A DotNetWrapper is unwrapped and its wrapped value written into the same element; any
      // other value here fails with BridgeSetupException.
      default:
      {
        if ( value instanceof DotNetWrapper )
        {
          DotNetWrapper dotNetWrapper = (DotNetWrapper) value;
          writeObject(dotNetWrapper.getWrappedValue(), element, refIdSource);
          break;
        }
        throw new BridgeSetupException(MessageBundle.getMessage(
          "SOAPSERIALIZER_SERIALIZE_2"));
      }
    }
  }

  /**
   * Returns the SOAP type of the innermost element plus one "[]" per extra dimension. For int[][]
   * the class name "[[I" loses its first '[' to give "[I", which yields "xsd:int[]".
   */
  private String getArrayTypeName(Object array)
    throws BridgeSetupException
  {
    // Dropping the first '[' means a one-dimensional array leaves no bracket, e.g.
    // "[Ljava.lang.String;" becomes "Ljava.lang.String;".
    String rawTypeName = array.getClass().getName().substring(1);

    // need to get name of "innermost" class
    Class arrayClass = array.getClass();
    // The innermost component class is found so the by-value and enum tests apply to the same
    // class that coreClassName names.
    Class componentClass = arrayClass.getComponentType();
    while ( componentClass.isArray() )
    {
      componentClass = componentClass.getComponentType();
    }

    // bracketCount is the number of remaining '[' characters: 0 for "Ljava.lang.String;", 1 for
    // "[I"; coreClassName is what follows them, e.g. "I".
    int bracketCount = rawTypeName.lastIndexOf('[') + 1;
    String coreClassName = rawTypeName.substring(bracketCount);

    String soapTypeName = toSoapType(coreClassName,
                                     ClassRegistry.isByValueClass(componentClass),
                                     EnumHelper.isEnumClass(componentClass));

    for (int i = 0; i < bracketCount; i++)
    {
      soapTypeName += "[]";
    }

    return soapTypeName;
  }

  /**
   * Maps a JVM type descriptor (a primitive letter, or L...; for a class) to a SOAP type name,
   * keying first on the descriptor's first character.
   */
  private String toSoapType(String typeName, boolean isByValue, boolean isEnum)
    throws BridgeSetupException
  {
    switch (typeName.charAt(0))
    {
      case 'I':
      {
        // built-in types
        return "xsd:int";
      }
      case 'B':
      {
        return "xsd:byte";
      }
      case 'S':
      {
        return "xsd:short";
      }
      case 'Z':
      {
        return "xsd:Boolean";
      }
      // A primitive char array item is sent as an unsignedShort number, matching how writeObject
      // writes Character values.
      case 'C':
      {
        return "xsd:unsignedShort";
      }
      case 'D':
      {
        return "xsd:double";
      }
      case 'F':
      {
        return "xsd:float";
      }
      case 'J':
      {
        return "xsd:long";
      }
      // Class descriptors are compared as whole strings, including the leading 'L' and trailing
      // ';', so a subclass of a listed type does not match.
      case 'L':
      {
        // look for strings, and standard boxed types
        if ( typeName.equals("Ljava.lang.String;") )
        {
          return "xsd:string";
        }
        if ( typeName.equals("Ljava.lang.Integer;") )
        {
          return "xsd:int";
        }
        if ( typeName.equals("Ljava.lang.Short;") )
        {
          return "xsd:short";
        }
        if ( typeName.equals("Ljava.lang.Long;") )
        {
          return "xsd:long";
        }
        if ( typeName.equals("Ljava.lang.Float;") )
        {
          return "xsd:float";
        }
        if ( typeName.equals("Ljava.lang.Double;") )
        {
          return "xsd:double";
        }
        // Boxed Character maps to a2:Char, unlike primitive char, which maps to xsd:unsignedShort.
        if ( typeName.equals("Ljava.lang.Character;") )
        {
          return "a2:Char";
        }
        if ( typeName.equals("Ljava.lang.Byte;") )
        {
          return "xsd:byte";
        }
        if ( typeName.equals("Ljava.lang.Boolean;") )
        {
          return "xsd:Boolean";
        }
        // Object[] arrays use the untyped SOAP element type, because their items can be of any
        // type.
        if ( typeName.equals("Ljava.lang.Object;") )
        {
          // Object elements map to the untyped SOAP type
          return "xsd:ur-type";
        }
        // By-value classes are checked before enums, so a class that is both is treated as a value
        // object.
        if ( isByValue )
        {
          return "a2:com.jalvivik.jnbcore.JNBValueObject";
        }

        if ( isEnum )
        {
          // get the actual class name w/o the Java "L;" wrapper
          String intClassName = typeName.substring(1, typeName.length() - 1);
          String newTypeName = SignatureUtil.toNetClassName(intClassName);

          // prefix with the enum namespace alias
          newTypeName = "a4:" + newTypeName;
          return newTypeName;
        }
        else if (typeName.equals("Lcom.jalvivik.jnbcore.JNBDotNetObjID;"))
        {
          return "a1:JNBDotNetObjID";
        }
        return "a1:JNBObjID";
      }
    }
    // Reached only when the first character is not one of the nine descriptor letters handled
    // above.
    throw new
      BridgeSetupException(MessageBundle.getMessage(
      "SOAPSERIALIZER_CONVERTTOSOAPCLASS_1"));
  }

  /**
   * Null and arrays are recognised before the table lookup, so arrays of any listed type still
   * take the array path.
   */
  private int getTypeCode(Object value)
  {
    if ( value == null )
    {
      return NULL_TYPE;
    }
    else if ( value.getClass().isArray() )
    {
      return ARRAY_TYPE;
    }
    else
    {
      // The lookup uses the exact runtime class, so a subclass of a listed class such as
      // JNBValueObject finds no entry here.
      Integer typeCode = (Integer) typeCodes.get(value.getClass());
      if (typeCode == null) {
        // The second lookup by class name serves the unsigned boxes; a value found by neither
        // lookup falls through to OBJECT_TYPE.
        typeCode = (Integer) typeCodes.get(value.getClass().getName());
        if ( typeCode == null )
        {
          return OBJECT_TYPE;
        }
      }
      return typeCode.intValue();
    }
  }
}
