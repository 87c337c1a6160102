package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.boxing.BoxedTypeChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Extending RuntimeException lets every proxy be thrown as an unchecked exception.
 */
public abstract class DotNetObjectBase extends RuntimeException implements ObjectHandleSource {
	// common implementation class for DotNetWrapper and all the proxy classes

	protected static IDotNetSideProxy dotNetSideProxy;
	
	static {
		try {
			// Any failure to obtain or register the default proxy prints the trace and ends the
			// whole JVM with status 1.
			dotNetSideProxy = DotNetSide.getProxy("default");
			DotNetSide.registerProxy(dotNetSideProxy);
		} catch (DotNetSideException dnse) {
			dnse.printStackTrace();
			java.lang.System.exit(1);
		}
	}
	
	// needed for proxies
	protected IDotNetSideProxy myDotNetSideProxy;
	
	// maps each context class loader to its own table of object IDs -> wrappers
	protected static Hashtable objMap = new Hashtable();
	
	protected static final InternalConstructorMarker marker = InternalConstructorMarker.getInstance();
	
	/**
	 * -1 marks a wrapper with no .NET object bound; checkReference throws and dotNetDispose does
	 * nothing for it.
	 */
	protected long theObjID = -1;
	protected Long wrappedObjID;
	// the context class loader whose table holds this wrapper
	private ClassLoader appDomain;
	protected String theClassName;
	
	public String dotNetExceptionStackTrace = null;

	// true if the Java-side object is disposed
	private boolean disposed = false;

	// used to handle boxed values
	private static Class boxedValueClass;
	private static Method unboxMethod;
	private static Hashtable boxedPrimitiveTypes;
	
	private static Hashtable boxableTypes;
	
	private static Class[] constructorParamTypes;
	
	static {

		try {
			// If we have this class, we can unbox BoxedValues
			boxedValueClass = TypeLoader.loadClass("System.BoxedValue");
			// boxedValueClass and unboxMethod are set only if System.BoxedValue loads; unboxMethod
			// is also left null when it has no unboxToJava method.
			unboxMethod = boxedValueClass.getMethod("unboxToJava");
		} catch (java.lang.ClassNotFoundException cnfe ) {
			boxedValueClass = null;
			unboxMethod = null;
		} catch (NoSuchMethodException nsme ) {
			unboxMethod = null;
		}

		boxedPrimitiveTypes = new Hashtable();
		boxedPrimitiveTypes.put("System.BoxedBoolean", boolean.class);
		boxedPrimitiveTypes.put("System.BoxedChar", char.class);
		boxedPrimitiveTypes.put("System.BoxedDouble", double.class);
		boxedPrimitiveTypes.put("System.BoxedFloat", float.class);
		boxedPrimitiveTypes.put("System.BoxedInt", int.class);
		boxedPrimitiveTypes.put("System.BoxedLong", long.class);
		boxedPrimitiveTypes.put("System.BoxedSByte", byte.class);
		boxedPrimitiveTypes.put("System.BoxedShort", short.class);
		// Unsigned boxed names map to a wider Java type, e.g. BoxedUInt to long and BoxedUShort to
		// int; BoxedByte to short matches the widening in bytesToShorts.
		boxedPrimitiveTypes.put("System.BoxedUInt", long.class);
		boxedPrimitiveTypes.put("System.BoxedUShort", int.class);
		boxedPrimitiveTypes.put("System.BoxedULong", float.class);
		boxedPrimitiveTypes.put("System.BoxedByte", short.class);

		boxableTypes = new Hashtable();
		boxableTypes.put(Integer.class, new Boolean(true));
		boxableTypes.put(Short.class, new Boolean(true));
		boxableTypes.put(Long.class, new Boolean(true));
		boxableTypes.put(Float.class, new Boolean(true));
		boxableTypes.put(Double.class, new Boolean(true));
		boxableTypes.put(Byte.class, new Boolean(true));
		boxableTypes.put(Character.class, new Boolean(true));
		boxableTypes.put(Boolean.class, new Boolean(true));
		boxableTypes.put(String.class, new Boolean(true));
		
		// Every proxy class must declare a constructor with exactly these parameters for
		// createObject to find it.
		constructorParamTypes = new Class[]{
				InternalConstructorMarker.class,
				String.class,
				long.class};
	}

  // Each context class loader gets its own table, so that its objects can be
  // disposed of together.
  // These have to be synchronized, because the tables aren't accessed thread-safely
  // otherwise, and they can get called by finalize methods.
  protected static synchronized WeakReference objMap_get(Long key)
  {
    ClassLoader thisAppDomain = Thread.currentThread().getContextClassLoader();
    Hashtable appdomainObjMap = (Hashtable)objMap.get(thisAppDomain);
    if (appdomainObjMap == null) return null;
    return (WeakReference)appdomainObjMap.get(key);
  }
  
  protected static synchronized void objMap_put(long key, Object value)
  {
    objMap_put(new Long(key), value);
  }

  protected static synchronized void objMap_put(Long key, Object value)
  {
    ClassLoader thisAppDomain = Thread.currentThread().getContextClassLoader();
    Hashtable appdomainObjMap = (Hashtable)objMap.get(thisAppDomain);
    if (appdomainObjMap == null) {
      appdomainObjMap = new Hashtable();
      objMap.put(thisAppDomain, appdomainObjMap);
    }
    // A WeakReference lets a wrapper be collected while still in the table, so every reader must
    // handle get() returning null.
    appdomainObjMap.put(key, new WeakReference(value));
  }

  // removes the key from the table of the class loader that was the context when it was put
  protected static synchronized void objMap_remove(ClassLoader thisAppDomain, Long key)
  {
    Hashtable appdomainObjMap = (Hashtable)objMap.get(thisAppDomain);
    if (appdomainObjMap != null) {
      appdomainObjMap.remove(key);
    }
  }

  
	// disposes of every registered proxy object in all the per-class-loader tables
  static synchronized void disposeAll()
  {
  	// The whole pass holds the class lock; the objMap_remove calls made by dotNetDispose re-enter
  	// it.
  	Object[] keys = objMap.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      Hashtable appdomainObjMap = (Hashtable)objMap.get(keys[i]);

      // copy the keys first, since disposing removes entries from the table
      Object[] wrappedObjs = appdomainObjMap.keySet().toArray();

      for (int j = 0; j < wrappedObjs.length; j++) {
      	WeakReference wo = (WeakReference)appdomainObjMap.get(wrappedObjs[j]);
      	if (wo != null) {
      		DotNetObjectBase dnob = (DotNetObjectBase)wo.get();
      		if (dnob != null) dnob.dotNetDispose();
      	}
      }
    }
  }

  // equality is decided by the .NET-side Equals method
  public boolean equals(Object o) {
  	if (o == null)
  		return false;
  	if (!(o instanceof DotNetObjectBase))
  		return false;
  	else {
			String[] paramTypes = { "System.Object" };
			Object[] paramValues = { o };
  		
  			// Turns o into the form that is sent across, a JNBDotNetObjID for an ordinary proxy.
  			paramValues = convertArgsFromJava(paramTypes, paramValues);
	  		
	  		try{
	  			return myDotNetSideProxy.booleanVirtualCall(theObjID, "Equals", paramTypes, paramValues);
	
				}catch(Throwable exception){
		  		if (exception instanceof JNBException) {
		  			ExceptionFactory.throwException((JNBException)exception, objMap);
		  			return false; // should never happen
		  		} else if (exception instanceof Error){
		  			throw (Error)exception;
		  		} else {
		  			throw (RuntimeException)exception;
		  		}
				}	  			  		
  	}
  }	
	
  // overridden along with equals; delegates to the .NET-side GetHashCode
  public int hashCode() {
		// Each call crosses to the .NET side, so using a proxy as a hash key costs one remote call
		// per lookup, and the value follows the .NET object's GetHashCode.
		String [] paramTypes = {};
		Object[] paramValues = {};
  		try{
				return myDotNetSideProxy.intVirtualCall(theObjID, "GetHashCode", paramTypes, paramValues);
			}catch(Throwable exception){
		  		if (exception instanceof JNBException) {
		  			ExceptionFactory.throwException((JNBException)exception, objMap);
		  			return 0; // should never happen
		  		} else if (exception instanceof Error){
		  			throw (Error)exception;
		  		} else {
		  			throw (RuntimeException)exception;
		  		}
			}	  			  		
  }

  
	protected void checkReference(){
		if (theObjID == -1) {
			throw new NotImplementedException();
		}
	}

	/**
	 * This constructor does not register, so theObjID stays -1 until register is called.
	 */
	protected DotNetObjectBase(InternalConstructorMarker icm, String className) {
		super();
		this.initProxy();
		return;
	}
	
  protected DotNetObjectBase(InternalConstructorMarker icm, String className, long objID) {
		super();
		register(className, objID);
		this.initProxy();
		return;  	
	}
  
  // binds this object to the proxy of the current context
  private void initProxy() {
		myDotNetSideProxy = DotNetSide.getCurrentProxy();
  }
	
	protected static IDotNetSideProxy getCurrentDotNetSideProxy() {
		return DotNetSide.getCurrentProxy();
	}
	
  public IDotNetSideProxy getMyDotNetSideProxy() {
	  return myDotNetSideProxy;
  }
  
	protected static void setMyDotNetSideProxy(Object ob, IDotNetSideProxy proxy)
	{
		if (ob != null && ob instanceof DotNetObjectBase) {
			((DotNetObjectBase)ob).myDotNetSideProxy = proxy;
		}
	}
  
	protected void register(String className, long objID) {
		theObjID  = objID;
		wrappedObjID = new Long(theObjID);
		
		// Tables are keyed by the thread's context class loader, so only threads with the same
		// context loader will find this wrapper again.
		appDomain = Thread.currentThread().getContextClassLoader();
		objMap_put(objID, this);
		theClassName = className;
		return;
	}
	
	protected void register(JNBDotNetObjID jnbDNOI){
		register(jnbDNOI.getClassName(), jnbDNOI.getObjID());
	}
	
  protected final void checkDisposed() { 
  	if(disposed) { 
    	throw new ObjectDisposedException();
    }
  }
  
  protected boolean isDisposed() {
    return this.disposed;
  }

  public void dotNetDispose() {
		if(!disposed) {
			if(theObjID == -1) {
				return;
			}
    	try {
				// A failed release is swallowed and the object is still marked disposed, so a
				// later dispose does not retry it.
				myDotNetSideProxy.release(theObjID);   
			} catch(Throwable t) {
			}
			// no matter what happens, we'll never get this object id again
			objMap_remove(appDomain, wrappedObjID);
			disposed = true;
  	}
  }

	protected void finalize() throws Throwable {
		try {
    	if(!(disposed)) {
    	  dotNetDispose();
      }
   	} finally {
    	super.finalize();
    }
  }	

  // Support

  public static Object convertObjToJava(Object arg, String qualifiedClassName) {
  	return convertObjToJava(arg, qualifiedClassName, null);
  }

  public static Object convertObjToJava(Object arg, String qualifiedClassName, IDotNetSideProxy proxy) {
    return convertObjToJava(arg, DotNetClassRegistry.getClass(ClassNameMapper.mapClassName(qualifiedClassName)), proxy);
  }
  
  public static Object convertObjToJava(Object arg, Class javaBaseClass) {
  	return convertObjToJava(arg, javaBaseClass, null);
  }
  
	// JNBDotNetObjIDs are turned into the corresponding Java-side instances
	// (existing or newly created), JNBDotNetValueObjects are unwrapped

  public static Object convertObjToJava(Object arg, Class javaBaseClass, IDotNetSideProxy proxy)
  {
		Object result = arg;
		
		if(arg == null) {
			return result;
		}
		
		if(arg instanceof JNBDotNetObjID) {
			JNBDotNetObjID jdnoiArg = (JNBDotNetObjID)arg;
	  		
	  		long objID = jdnoiArg.getObjID();
	  		String className = jdnoiArg.getClassName();
	  		Class dotNetClass = DotNetClassRegistry.getClass(ClassNameMapper.mapClassName(className));
	  		
	  		// both the javaBaseClass and the actual .NET class are checked
	  		// for ByValue or EnumProxy markers
				if(!ByValueMarker.class.isAssignableFrom(javaBaseClass) && 
		  		!EnumProxyMarker.class.isAssignableFrom(javaBaseClass) &&
		  		(dotNetClass == null || !ByValueMarker.class.isAssignableFrom(dotNetClass)) &&
		  		(dotNetClass == null || !EnumProxyMarker.class.isAssignableFrom(dotNetClass)))
	  		{
					// get existing wrapper object from the map 
					WeakReference wrappedObj = objMap_get(new Long(objID));
				
					if(wrappedObj == null) {
					// if no existing wrapper, create the Java-side object
					result = createObject(ClassNameMapper.mapClassName(className), objID);
						
						// Set after construction because the constructor binds the object to the
						// current proxy; a null result from createObject (interfaces) is ignored
						// here.
						if (proxy != null) 
							setMyDotNetSideProxy(result, proxy);					
					
					} else {
						result = wrappedObj.get();
					
						// the wrapper has been collected but not yet removed from the map,
						// so create a new one reusing the object ID
						if(result == null) {
							// The internal constructor registers the ID again, replacing the stale
							// weak reference in the current table.
							result = createObject(ClassNameMapper.mapClassName(className), objID);
							
							if (proxy != null) setMyDotNetSideProxy(result, proxy);										
						}
					}				
	  		} else {
	  			// by-value and enum objects are fetched as values from the .NET side
					try {
						IDotNetSideProxy currentProxy;
						if (proxy != null) {
							currentProxy = proxy;
						} else {
							currentProxy = getCurrentDotNetSideProxy();								
						}
						// The value is fetched through the chosen proxy and converted again
						// against the same javaBaseClass; any failure becomes a
						// DotNetSideException.
						Object objFromDotNet = currentProxy.getValue(jdnoiArg.getObjID(), false);
						result = convertObjToJava(objFromDotNet, javaBaseClass, proxy);
					}catch(Throwable exception){
						throw new DotNetSideException(MessageBundle.getMessage("DOTNETOBJECTBASE_CONVERTOBJTOJAVA"), exception);
					}  			
	  		}				
		} else if (arg instanceof JNBDotNetValueObject) {
			result = ((JNBDotNetValueObject)arg).getObject();
		} else if (javaBaseClass.isPrimitive() || javaBaseClass == String.class) { // don't forget string
			// do nothing
		} else if(arg instanceof String && DotNetObjectBase.class.isAssignableFrom(javaBaseClass)) {
			return DotNetValueConverter.fromString((String) arg);
		} else if(BoxedTypeChecker.isBoxedType(arg.getClass()) && DotNetObjectBase.class.isAssignableFrom(javaBaseClass)) {
	    	return DotNetValueConverter.fromBoxed(arg);
		} else if(javaBaseClass.isArray() || arg.getClass().isArray()) {
			
			// arrays are converted element by element into an array of the
			// most specific element class that can be found
			
			int arraySize = Array.getLength(arg);
			
		 	Class elementBaseClass = javaBaseClass.getComponentType();
		 	
			// primitive element types are returned as they are, except for
			// byte -> short and int -> char conversions
			if (elementBaseClass != null && elementBaseClass.isPrimitive()) {
				
				Class elementFoundClass = arg.getClass().getComponentType();
				
				// Only a byte source array with a short target is widened; every other combination
				// is returned unchanged.
				if (elementFoundClass == Byte.class || elementFoundClass == byte.class) {
					if (elementBaseClass == short.class) {
						result = bytesToShorts((byte[]) arg);
					}
				} else if (elementBaseClass == char.class && elementFoundClass == int.class) {
					result = intsToChars((int[]) arg);
				}
				// otherwise return as-is
			} else {
				String sysObjStr = "System.Object";
				if (elementBaseClass == null) {
					elementBaseClass = arg.getClass().getComponentType();
					String elementBaseClassName = elementBaseClass.getName();
		
					// element class names that map to System.Object
					String objCStr = "java.lang.Object";
					String jdnoiStr = "com.jalvivik.jnbcore.JNBDotNetObjID";
					String jdvoStr = "com.jalvivik.jnbcore.JNBDotNetValueObject";
					int objCStart = elementBaseClassName.indexOf(objCStr);
					int jdnoiStart = elementBaseClassName.indexOf(jdnoiStr);
					int jdvoStart = elementBaseClassName.indexOf(jdvoStr);
					
					// Index 0 means the component is exactly one of these classes; a later index
					// means an array type, e.g. "[Lcom.jalvivik.jnbcore.JNBDotNetObjID;" becomes
					// "[LSystem.Object;".
					if (objCStart == 0 || jdnoiStart == 0 || jdvoStart == 0) {
						elementBaseClassName = sysObjStr;
					} else if (objCStart > 0) {
						elementBaseClassName = elementBaseClassName.substring(0, objCStart) +
							sysObjStr + ";";
					} else if (jdnoiStart > 0) {
						elementBaseClassName = elementBaseClassName.substring(0, jdnoiStart) +
							sysObjStr + ";";
					} else if (jdvoStart > 0) {
						elementBaseClassName = elementBaseClassName.substring(0, jdvoStart) +
							sysObjStr + ";";
					}
				
					if (objCStart != -1 || jdnoiStart != -1 || jdvoStart != -1) {
						try {
							elementBaseClass = TypeLoader.loadClass(elementBaseClassName);
						}catch(java.lang.ClassNotFoundException cnfe){
							// If the System.Object form can't be loaded, the array keeps its own
							// component type.
							elementBaseClass = arg.getClass().getComponentType();
						}
					}
				}
			
				// for System.Object elements, look for the most specific common
				// class of the elements; if none is found, System.Object stays
				Class fanciestElementBaseClass = null;
	
				if (elementBaseClass.getName().equals(sysObjStr)) {
					for (int i = 0; i < arraySize; i++) {
						
						Object element = Array.get(arg, i);
						
						// Null elements don't affect the chosen element class.
						if (element == null) continue;
						
						Class elementClass;
						
						if (element instanceof JNBDotNetObjID) {
							elementClass = DotNetClassRegistry.getClass(ClassNameMapper.mapClassName(((JNBDotNetObjID)element).getClassName()));
						} else if (element instanceof JNBDotNetValueObject) {
							elementClass = DotNetClassRegistry.getClass(ClassNameMapper.mapClassName((((JNBDotNetValueObject)element).getObject().getClass().getName())));
							
						} else
							// other elements don't narrow the element class
							continue;
						
						if (fanciestElementBaseClass == null) {
							fanciestElementBaseClass = elementClass;
						} else {
							fanciestElementBaseClass = commonSuperclass(fanciestElementBaseClass, elementClass);
						}
					}
				}
			
				if (fanciestElementBaseClass != null) {
					elementBaseClass = fanciestElementBaseClass;
				}
				
				// return the result
				result = Array.newInstance(elementBaseClass, arraySize);
			
				for(int i = 0; i < arraySize; i ++) {
					// convert object to that class
					Object element = Array.get(arg, i);
					// Each element is converted, unboxed if the result still doesn't fit the
					// element class, then converted again before it is stored.
					element = convertObjToJava(element, elementBaseClass, proxy);
					if ((element != null) && (!elementBaseClass.isPrimitive()) && (!elementBaseClass.isInstance(element)))
					{
						element = PrimitiveBoxing.unbox(element);
					}
					Array.set(result, i, 
						convertObjToJava(element, elementBaseClass, proxy));
				}
			
			}

			// For a proxy target the converted array is wrapped by DotNetValueConverter.fromArray.
			if (DotNetObjectBase.class.isAssignableFrom(javaBaseClass)) {
				result = DotNetValueConverter.fromArray(result);
			}			
		} else if (isBoxedPrimitive(arg) && (!javaBaseClass.isInstance(arg))) {
			result = PrimitiveBoxing.unbox(arg);
		}
		
		return result;
  }

  private static Class commonSuperclass(Class firstClass, Class secondClass) {
		
	  Class superclass = firstClass;

	  while (superclass != null) {
		// Only the superclass chain of firstClass is walked, never interfaces: with B and C both
		// extending A, the result is A. The registry's System.Object is returned only when the
		// chain ends without a match.
		if (superclass.isAssignableFrom(secondClass)) {
			return superclass;
		}
		superclass = superclass.getSuperclass();
	  }
	  return DotNetClassRegistry.getClass("System.Object");
  }
  
  private static short[] bytesToShorts(byte[] input) {
  	// bytes are treated as unsigned
  	
  	int arrayLen = input.length;
  	short[] result = new short[arrayLen];
  	
  	for (int i=0; i<arrayLen; i++) {
  		// Bytes are widened as unsigned: byte -1 (0xFF) becomes short 255, while 127 stays 127.
  		result[i] = (short)(input[i] & 0xff);
  	}
  	
  	return result;
  }
  
  private static char[] intsToChars(int[] input) {
  	int arrayLen = input.length;
  	char[] result = new char[arrayLen];
  	
  	for (int i=0; i<arrayLen; i++) {
  		
  		// The cast keeps only the low 16 bits, so both 65 and 0x10041 become 'A'.
  		result[i] = (char)(input[i]);
  	}
  	
  	return result;
  }

  protected static Object[] convertArgsFromJava(String[] paramTypes, Object[] paramVals) {
  	Object[] paramValArray = new Object[paramVals.length];
  	
	// Only paramTypes.length entries are converted; paramVals must be at least that long, and any
	// extra slots stay null in the result.
	for(int i = 0; i < paramTypes.length; i ++){
  		paramValArray[i] = convertArgFromJava(paramTypes[i], paramVals[i]);
  			}
	

	return(paramValArray);
  }
  
  
	public static Object convertArgFromJava(String paramTypeName, Object valueOffered) {
			// Order of tests matters: simple values are checked before DotNetWrapper, so a wrapper
			// holding a String or boxed value passes through unchanged and the wrapper branch sees
			// only other contents. A value matching no earlier branch is cast to DotNetObjectBase,
			// so any other class ends in ClassCastException.
			Object paramValToSend = valueOffered;
			String componentTypeName=null;
			
			// check for nulls -- no DotNetWrapper of null
			if (valueOffered == null) {
				paramValToSend = valueOffered;
			} else if (isSimpleValue(valueOffered)) {
				paramValToSend = valueOffered;
			} else if (valueOffered instanceof DotNetWrapper) {  
				// a DotNetWrapper that isn't a simple value must hold an array
				Object dotNetWrapperVal = ((DotNetWrapper) valueOffered).getWrappedValue();
				if (dotNetWrapperVal.getClass().isArray()) {
					paramValToSend = convertArgFromJava(paramTypeName, dotNetWrapperVal);
				} else {
					throw new DotNetSideException(MessageBundle.getMessage("DOTNETOBJECTBASE_CONVERTARGFROMJAVA") );
				} 
				
			} else if(valueOffered instanceof EnumProxyMarker){ 
	    	paramValToSend = valueOffered;
			} else if (valueOffered instanceof DelegateMarker) {
				// delegates are sent as callbacks; only AsyncCallbacks are synchronous
				boolean isAsynch = !(valueOffered instanceof AsyncCallback);

	    	long delegateID = CallbackRegistry.getInstance().register(valueOffered);

	    	paramValToSend = new JNBDotNetCallback(isAsynch, delegateID, valueOffered); // it's a delegate marker

	    } else if (valueOffered.getClass().isArray()) {
				Class componentType = valueOffered.getClass().getComponentType();
				if (componentType.isPrimitive() || componentType == String.class) { 	
					paramValToSend = valueOffered;
				} else if (boxedValueClass != null && boxedValueClass.isAssignableFrom(componentType)) {
					paramValToSend = unboxArray(valueOffered);
				} else {
					// convert each element against the element type of the .NET parameter
					int arraySize = Array.getLength(valueOffered);
			  		Class outputType = objectArrayType(componentType);
			  		componentTypeName = componentNameOf(paramTypeName);
			  		Object convertedObjs = Array.newInstance(outputType, arraySize);
					
					for (int i = 0; i < arraySize; i++) {
						Array.set(convertedObjs, i, convertArgFromJava(componentTypeName, Array.get(valueOffered, i)));
					}				
					paramValToSend =  convertedObjs;
				}

			} else if (isByValueMarker(valueOffered)) {
				// by-value objects are sent as value objects
				paramValToSend =
					new JNBDotNetValueObject(valueOffered);
			} else if (PrimitiveBoxing.isBoxable(valueOffered)) {
				// values that are already boxed are left as they are
				if (PrimitiveBoxing.isBoxed(valueOffered)) {
					paramValToSend = valueOffered;
				} else {
					paramValToSend =
						PrimitiveBoxing.box(valueOffered);
				} 
			} else { // DotNetObjectBase, which is sent across 
				// as a JNBDotNetObjID
				DotNetObjectBase dnob = (DotNetObjectBase) valueOffered;
				paramValToSend = 
					new JNBDotNetObjID(dnob.theObjID, dnob.theClassName); 
			} 
	
			return(paramValToSend);
		}
		
  	// strips one array dimension from a .NET type name
  	private static String componentNameOf(String any)
  	{ 
  		if (any.endsWith("[]")) {
  	    	// Drops exactly one trailing "[]": "System.Int32[][]" becomes "System.Int32[]"; a name
  	    	// without "[]" gives "System.Object".
  	    	return any.substring(0, any.length() - 2);
  		}
		return "System.Object";
  	}

	  private static boolean isByValueMarker(Object value) {
	  	if (value instanceof ByValueMarker) {
	  		return true;
	  	}
	  	return false;
	  }
	  
	public static boolean isByValueClass(Class mayBeByVal) {
		if (ByValueMarker.class.isAssignableFrom(mayBeByVal)) return true;
		return false;
	}
	  
	// makes an array of boxed primitives into an equivalent array of java primitives
	private static Object unboxArray(Object arrayToUnbox) {
		
		Object replacementArray = null;
		
		try {
			String arrayClassName = arrayToUnbox.getClass().getComponentType().getName();
			Class unboxedComponentType = (Class) boxedPrimitiveTypes.get(arrayClassName);
	
			int arraySize = Array.getLength(arrayToUnbox);
			replacementArray = Array.newInstance(unboxedComponentType, arraySize);

			for(int i = 0; i < arraySize; i ++) {
				Object boxedObj = Array.get(arrayToUnbox, i);
				
				// .NET arrays may hold null values; a null element keeps the primitive's default
				if (boxedObj == null) continue;
				else {
					Object prim = unboxMethod.invoke(boxedObj);
					Array.set(replacementArray, i, prim);
				}
			}
			
		} catch(java.lang.reflect.InvocationTargetException ite) {
			// A failed unbox makes the whole result null, not a partial array.
			return null;
		} catch(java.lang.IllegalAccessException iae) {
			return null;
		} 
		
		return replacementArray;
	}
	
	private static Class objectArrayType(Class componentType) {
		// returns an Object array type with the same number of dimensions as
		// the given component type, unless its leaf type is primitive or String
		
		// find the base element type
		Class leafComponent = componentType;
		int dimCount = 0;
		while (leafComponent.isArray()) {
			leafComponent = leafComponent.getComponentType();
			dimCount++;
		}
		if (leafComponent.isPrimitive() || leafComponent == String.class) {
			// not boxed values -- no change to objects
			return componentType;
		}
		if (dimCount == 0) {  // this is a scalar object array
			return Object.class;
		}
		// Builds a JVM array descriptor: for componentType Foo[][] dimCount is 2, giving
		// "[[Ljava.lang.Object;", so the outgoing array becomes Object[][][].
		String anyObjStr = "L" + Object.class.getName() + ";";
		for (int i=0; i<dimCount; i++) {
		  anyObjStr = "[" + anyObjStr;
		}
		try {
			return TypeLoader.loadClass(anyObjStr);
		} catch (java.lang.ClassNotFoundException ex) { // we should always find it
			throw new DotNetSideException(MessageBundle.getMessage("DOTNETOBJECTBASE_CONVERTELEMENTTYPE"), ex);
		}
	}
	  
	private static boolean isSimpleValue(Object valueOffered) {
		
		if (valueOffered == null) {
	    	return(false);
	    }
		
	    if (valueOffered instanceof DotNetWrapper) {
			// a wrapped String or boxed value is simple
			Object dotNetWrapperVal = ((DotNetWrapper) valueOffered).getWrappedValue();
			
			if (dotNetWrapperVal instanceof String || 
				BoxedTypeChecker.isBoxedType(dotNetWrapperVal.getClass())) {
				return true;
			}

			return false;
			}
		
		// Exact class lookup: only the classes listed in boxableTypes count, including String.
		if (boxableTypes.get(valueOffered.getClass()) == null)
			return(false);
		return(true);  	
	}	
  
	// boxable Java values other than Strings
private static boolean isBoxedPrimitive(Object value) {
	if (value == null) return false;
	if (boxableTypes.get(value.getClass()) == null) return false;
	// Strings are boxable but excluded here, so they are never passed to PrimitiveBoxing.unbox.
	if (String.class.isInstance(value)) return false;
	return true;	
	}
	
	// creates the Java-side proxy instance for a .NET object through its
	// internal (marker, class name, object ID) constructor
	static DotNetObjectBase createObject(String javaClassName, long objectID) {
		try {
			String baseJavaClassName = ClassNameMapper.mapClassName(javaClassName);
	
			Class targetObjectClass = DotNetClassRegistry.getClass(baseJavaClassName);
		
			// Interfaces can't be instantiated, so callers get null for an interface class.
			if (targetObjectClass.isInterface()) return null;
			
			Constructor con = targetObjectClass.getDeclaredConstructor(constructorParamTypes);
			
			// the constructor is not public
			con.setAccessible(true);
			
			return (DotNetObjectBase) con.newInstance(new Object[] {marker, baseJavaClassName, new Long(objectID)} );
		}
		catch (NoSuchMethodException nsme) {
			throw new ReflectionException("java.lang.NoSuchMethodException", nsme);
		}
		catch (InvocationTargetException ite) {
			throw new ReflectionException("java.lang.reflect.InvocationTargetException", ite);
		}
		catch (IllegalAccessException ile) {
			throw new ReflectionException("java.lang.IllegalAccessException", ile);
		}
		catch (InstantiationException ie) {
			throw new ReflectionException("java.lang.InstantiationException", ie);
		}
	}
}
