/*
 * Forwards Java-side operations on .NET classes and objects to the .NET dispatcher and returns the
 * decoded reply. These operations cover construction, method calls, field and property access,
 * events, value fetches and release. The constructor picks one formatter and one transport flag
 * from the protocol string and two static flags of SharedMemRequestHandler, and those choices stay
 * fixed for the proxy's life. Each public operation packs its name and arguments into a CallInfo
 * map and passes it to invoke, which opens a fresh transport, serializes the map, sends it,
 * deserializes the reply and rethrows it if it is a Throwable. Primitive-returning operations then
 * pass the reply through an invokeAsX helper that accepts either the matching boxed value or a
 * string to parse. No connection outlives a single call, so nothing beyond construction has to
 * happen before a call.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.HttpClientTransport;
import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.clientTransports.TransportException;
import com.jalvivik.jnbcore.formatters.Formatter;
import com.jalvivik.jnbcore.formatters.http.HttpFormatter;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * The proxy keeps no per-call state. Its only instance data is the connection settings and the
 * formatter chosen at construction, and every request builds its own transport inside invoke.
 */
public class DotNetSideProxy implements IDotNetSideProxy, ObjectHandleSource{

	/**
	 * Formatter used by invoke in both directions: it writes the CallInfo into the request bytes
	 * and turns the response bytes back into an object. It is HttpFormatter for the http protocol
	 * and the binary formatter otherwise.
	 */
	private Formatter serializer=null;
	/**
	 * Exactly one of these three flags is true once the constructor returns, because every branch
	 * there sets one or throws. invoke tests them in the order http, tcp, shared memory to choose
	 * the transport class.
	 */
	private boolean useTcp=false;
	private boolean useHttp=false;
	private boolean useSharedMem=false;
	/**
	 * Address and dispatcher name as given to the constructor. For http and tcp, host and port are
	 * passed to the transport's open; for shared memory they go unused because open is skipped.
	 * Within this class, name is only read through getName.
	 */
	String host=null;
	int port=0;
	String name=null;

	public String getName()
	{
		return name;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Only records settings and chooses the formatter and transport mode; no connection is opened
	 * here. For http and tcp, a connection problem first appears when invoke opens a transport on
	 * the first call.
	 */
	public DotNetSideProxy(String dispatcherProtocol, String dotNetServer, int dotNetPort, String dotNetDispatcherURI) throws DotNetSideException {
		host=dotNetServer;
		port=dotNetPort;
		name=dotNetDispatcherURI;
		// The protocol string is read only in this branch. When both static flags direct to shared
		// memory, dispatcherProtocol is ignored and may hold any value.
		if((!SharedMemRequestHandler.dotNetIsMaster)||(SharedMemRequestHandler.javaEntry==null)){ // if .NET is not master, or the JVM isn't shared memory, go the normal route
			// "http" and "tcp" are matched case-sensitively, so "HTTP" or "Tcp" falls through to
			// the shared memory test and then to the exception. Only the shared memory name is
			// lower-cased before comparison, so "SharedMem" and "SHAREDMEM" both match.
			if(dispatcherProtocol.equals("http")){
				serializer=new HttpFormatter();
				useHttp=true;
			}else if(dispatcherProtocol.equals("tcp")){
				serializer=new com.jalvivik.jnbcore.serialization.binary.BinaryFormatter();
				useTcp=true;
			}else if(dispatcherProtocol.toLowerCase().equals("sharedmem")){
				serializer=new com.jalvivik.jnbcore.serialization.binary.BinaryFormatter();
				useSharedMem=true;
			}else{
				// Any other protocol string stops construction, so a proxy never exists with no
				// transport mode selected.
				throw new DotNetSideException(MessageBundle.getMessage("DOTNETSIDEPROXY_CONSTRUCTOR"));
			}
		}else{ // .NET is the master and the JVM runs in shared memory: use shared memory whatever the dispatcher protocol
			// Leaves the same state as the explicit "sharedmem" branch above: the binary formatter
			// plus the shared memory flag.
			serializer=new com.jalvivik.jnbcore.serialization.binary.BinaryFormatter();
			useSharedMem=true;
		}
	}

	/**
	 * Each invoke opens its own transport and, except for shared memory, closes it in its finally
	 * block. So there is no connection held between calls for this method to release.
	 */
	public void close(){ // Nothing to do here

	}

	/**
	 * Sends a request that carries only the four header entries the base CallInfo constructor
	 * puts. The reply is discarded unless it is a Throwable, which invoke rethrows.
	 */
	public void poll() throws Throwable{
		CallInfo ci = new CallInfo("poll");
		invoke(ci);
	}

	/**
	 * Takes no action and sends nothing to the dispatcher; its arguments are ignored.
	 */
	public void synchronizedCall(long object_id, String method_name, String[] signature, Object[] args){ // Nothing to do here

	}


	///////////////////////////////////////////
	// generic calls to .NET dispatcher
	///////////////////////////////////////////

	// Construct
	public JNBDotNetObjID construct(String className, String signature[], Object args[]) throws Throwable{
		// Uses the className, signature and args overload. The reply is cast to JNBDotNetObjID, so
		// a non-Throwable reply of another type raises ClassCastException here.
		CallInfo ci = new CallInfo("construct", className, signature, args);
		return (JNBDotNetObjID)invoke(ci);
	}




	//////////////////
	// Garbage Collection
	//////////////////
 public void release(long objID) throws Throwable {
                  // Sends the handle as a Long under the "objID" key. The reply is ignored unless
                  // it is a Throwable.
                  CallInfo ci = new CallInfo("release", objID);
      invoke(ci);
     }

        /////////////////////////
        // Array Elements
        ////////////////////////
 public Object getValue(long object_id, boolean isJavaBean) throws Throwable{
         // Selects the (long, boolean) overload so both the handle and the isJavaBean flag are
         // sent. The decoded reply is returned without conversion.
         CallInfo ci = new CallInfo("getValue", object_id, isJavaBean);
     return invoke(ci);

     }

        ///////////////////////////
        // Arrays
        ///////////////////////////
  public Object[] getValueArray(long objsID[], boolean isJavaBean) throws Throwable{
         // The whole long array is stored under "objIDs", so one round trip covers every handle.
         // The reply must decode to an Object array for the cast to succeed.
         CallInfo ci = new CallInfo("getValueArray", objsID, isJavaBean); 
         return (Object[])invoke(ci);
     }




	//////////////////
	// Static calls
	//////////////////
	public void voidStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		// Static calls put the class name under "className" and the member name under
		// "methodName", next to the signature and argument array. The void form discards any
		// non-exception reply.
		CallInfo ci = new CallInfo("voidStaticCall", className, methodName, signature, args);
		invoke(ci);
	}

	/**
	 * The primitive static calls differ only in the helper that converts the reply. For example, a
	 * reply of the string "42" becomes the int 42 through invokeAsInteger.
	 */
	public int intStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("intStaticCall", className, methodName, signature, args);
		return invokeAsInteger(ci).intValue();
	}

	public short shortStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("shortStaticCall", className, methodName, signature, args);
		return invokeAsShort(ci).shortValue();
	}

	public long longStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("longStaticCall", className, methodName, signature, args);
		return invokeAsLong(ci).longValue();
	}

	public float floatStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("floatStaticCall", className, methodName, signature, args);
		return invokeAsFloat(ci).floatValue();
	}

	public double doubleStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("doubleStaticCall", className, methodName, signature, args);
		return invokeAsDouble(ci).doubleValue();
	}

	public char charStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("charStaticCall", className, methodName, signature, args);
		return invokeAsCharacter(ci).charValue();
	}

	public byte byteStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable {
		CallInfo ci = new CallInfo("byteStaticCall", className, methodName, signature, args);
		return invokeAsByte(ci).byteValue();
	}

	public boolean booleanStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("booleanStaticCall", className, methodName, signature, args);
		return invokeAsBoolean(ci).booleanValue();
	}

	/**
	 * Object-returning calls skip conversion and return whatever the formatter decoded.
	 */
	public Object objectStaticCall(String className, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("objectStaticCall", className, methodName, signature, args);
		return invoke(ci);
	}


	///////////////////////////
	// Virtual calls
	///////////////////////////
	public void voidVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		// Virtual calls send the target handle under "objID" in place of "className"; the rest of
		// the map matches the static calls.
		CallInfo ci = new CallInfo("voidVirtualCall", objID, methodName, signature, args);
		invoke(ci);
	}

	/**
	 * Uses the same conversion path as the static forms: a boxed Integer 7 in the reply is unboxed
	 * directly, and the string "7" is parsed.
	 */
	public int intVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("intVirtualCall", objID, methodName, signature, args);
		return invokeAsInteger(ci).intValue();
	}

	public short shortVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("shortVirtualCall", objID, methodName, signature, args);
		return invokeAsShort(ci).shortValue();
	}

	public long longVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("longVirtualCall", objID, methodName, signature, args);
		return invokeAsLong(ci).longValue();
	}

	public float floatVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("floatVirtualCall", objID, methodName, signature, args);
		return invokeAsFloat(ci).floatValue();
	}

	public double doubleVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("doubleVirtualCall", objID, methodName, signature, args);
		return invokeAsDouble(ci).doubleValue();
	}

	public char charVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("charVirtualCall", objID, methodName, signature, args);
		return invokeAsCharacter(ci).charValue();
	}

	public byte byteVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("byteVirtualCall", objID, methodName, signature, args);
		return invokeAsByte(ci).byteValue();
	}

	public boolean booleanVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("booleanVirtualCall", objID, methodName, signature, args);
		return invokeAsBoolean(ci).booleanValue();
	}

	public Object objectVirtualCall(long objID, String methodName, String signature[], Object args[]) throws Throwable{
		CallInfo ci = new CallInfo("objectVirtualCall", objID, methodName, signature, args);
		return invoke(ci);
	}

	//////////////////
	// Instance Fields 
	//////////////////

	public int getIntInstanceField(long objID, String fieldName) throws Throwable{
		// Primitive field reads send only the handle and field name, with no signature. The reply
		// goes through the matching invokeAsX helper.
		CallInfo ci = new CallInfo("getIntInstanceField", objID, fieldName);
		return invokeAsInteger(ci).intValue();
	}

	public short getShortInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getShortInstanceField", objID, fieldName);
		return invokeAsShort(ci).shortValue();
	}

	public long getLongInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getLongInstanceField", objID, fieldName);
		return invokeAsLong(ci).longValue();
	}

	public float getFloatInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getFloatInstanceField", objID, fieldName);
		return invokeAsFloat(ci).floatValue();
	}

	public double getDoubleInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getDoubleInstanceField", objID, fieldName);
		return invokeAsDouble(ci).doubleValue();
	}

	public char getCharInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getCharInstanceField", objID, fieldName);
		return invokeAsCharacter(ci).charValue();
	}

	public byte getByteInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getByteInstanceField", objID, fieldName);
		return invokeAsByte(ci).byteValue();
	}

	public boolean getBooleanInstanceField(long objID, String fieldName) throws Throwable{
		CallInfo ci = new CallInfo("getBooleanInstanceField", objID, fieldName);
		return invokeAsBoolean(ci).booleanValue();
	}

	/**
	 * The object form also sends the field signature, under "signature", by selecting the
	 * four-argument overload.
	 */
	public Object getObjectInstanceField(long objID, String fieldName, String fieldSignature) throws Throwable{
		CallInfo ci = new CallInfo("getObjectInstanceField", objID, fieldName, fieldSignature);
		return invoke(ci);
	}

	
	public void setIntInstanceField(long objID, String fieldName, String fieldSignature, int val) throws Throwable{
		// The primitive is boxed because CallInfo stores its entries as objects. The value travels
		// under "val" with the handle, field name and signature.
		CallInfo ci = new CallInfo("setIntInstanceField", objID, fieldName, fieldSignature, new Integer(val));
		invoke(ci);
	}
	
	public void setShortInstanceField(long objID, String fieldName, String fieldSignature, short val) throws Throwable{
		CallInfo ci = new CallInfo("setShortInstanceField", objID, fieldName, fieldSignature, new Short(val));
		invoke(ci);
	}
	
	public void setLongInstanceField(long objID, String fieldName, String fieldSignature, long val) throws Throwable{
		CallInfo ci = new CallInfo("setLongInstanceField", objID, fieldName, fieldSignature, new Long(val));
		invoke(ci);
	}
	
	public void setFloatInstanceField(long objID, String fieldName, String fieldSignature, float val) throws Throwable{
		CallInfo ci = new CallInfo("setFloatInstanceField", objID, fieldName, fieldSignature, new Float(val));
		invoke(ci);
	}
	
	public void setDoubleInstanceField(long objID, String fieldName, String fieldSignature, double val) throws Throwable{
		CallInfo ci = new CallInfo("setDoubleInstanceField", objID, fieldName, fieldSignature, new Double(val));
		invoke(ci);
	}
	
	public void setCharInstanceField(long objID, String fieldName, String fieldSignature, char val) throws Throwable{
		CallInfo ci = new CallInfo("setCharInstanceField", objID, fieldName, fieldSignature, new Character(val));
		invoke(ci);
	}
	
	public void setByteInstanceField(long objID, String fieldName, String fieldSignature, byte val) throws Throwable{
		CallInfo ci = new CallInfo("setByteInstanceField", objID, fieldName, fieldSignature, new Byte(val));
		invoke(ci);
	}
	
	public void setBooleanInstanceField(long objID, String fieldName, String fieldSignature, boolean val) throws Throwable{
		CallInfo ci = new CallInfo("setBooleanInstanceField", objID, fieldName, fieldSignature, new Boolean(val));
		invoke(ci);
	}
	
	public void setObjectInstanceField(long objID, String fieldName, String fieldSignature, Object val) throws Throwable{
		CallInfo ci = new CallInfo("setObjectInstanceField", objID, fieldName, fieldSignature,val);
		invoke(ci);
	}
	

	//////////////////
	// Static Fields 
	//////////////////
	public int getIntStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		// Static field reads store genericTypeInfo under "genericParams". With three strings
		// before the array, Java picks the className, fieldName, genericTypeInfo overload.
		CallInfo ci = new CallInfo("getIntStaticField", className, fieldName, genericTypeInfo);
		return invokeAsInteger(ci).intValue();
	}

	public short getShortStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getShortStaticField", className, fieldName, genericTypeInfo);
		return invokeAsShort(ci).shortValue();
	}

	public long getLongStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getLongStaticField", className, fieldName, genericTypeInfo);
		return invokeAsLong(ci).longValue();
	}

	public float getFloatStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getFloatStaticField", className, fieldName, genericTypeInfo);
		return invokeAsFloat(ci).floatValue();
	}

	public double getDoubleStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getDoubleStaticField", className, fieldName, genericTypeInfo);
		return invokeAsDouble(ci).doubleValue();
	}

	public char getCharStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getCharStaticField", className, fieldName, genericTypeInfo);
		return invokeAsCharacter(ci).charValue();
	}

	public byte getByteStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getByteStaticField", className, fieldName, genericTypeInfo);
		return invokeAsByte(ci).byteValue();
	}

	public boolean getBooleanStaticField(String className, String fieldName, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("getBooleanStaticField", className, fieldName, genericTypeInfo);
		return invokeAsBoolean(ci).booleanValue();
	}

	/**
	 * Passing the field signature after the array picks the overload that also sets "signature".
	 */
	public Object getObjectStaticField(String className, String fieldName, Object[] genericTypeInfo, String fieldSignature) throws Throwable{
		CallInfo ci = new CallInfo("getObjectStaticField", className, fieldName, genericTypeInfo, fieldSignature);
		return invoke(ci);
	}

	
	public void setIntStaticField(String className, String fieldName, String fieldSignature, int val, Object[] genericTypeInfo) throws Throwable{
		// The value is boxed and sent under "val", with genericTypeInfo as "genericParams". The
		// six-argument overload ending in an Object array is the one chosen.
		CallInfo ci = new CallInfo("setIntStaticField", className, fieldName, fieldSignature, new Integer(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setShortStaticField(String className, String fieldName, String fieldSignature, short val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setShortStaticField", className, fieldName, fieldSignature, new Short(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setLongStaticField(String className, String fieldName, String fieldSignature, long val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setLongStaticField", className, fieldName, fieldSignature, new Long(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setFloatStaticField(String className, String fieldName, String fieldSignature, float val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setFloatStaticField", className, fieldName, fieldSignature, new Float(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setDoubleStaticField(String className, String fieldName, String fieldSignature, double val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setDoubleStaticField", className, fieldName, fieldSignature, new Double(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setCharStaticField(String className, String fieldName, String fieldSignature, char val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setCharStaticField", className, fieldName, fieldSignature, new Character(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setByteStaticField(String className, String fieldName, String fieldSignature, byte val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setByteStaticField", className, fieldName, fieldSignature, new Byte(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setBooleanStaticField(String className, String fieldName, String fieldSignature, boolean val, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setBooleanStaticField", className, fieldName, fieldSignature, new Boolean(val), genericTypeInfo);
		invoke(ci);
	}
	
	public void setObjectStaticField(String className, String fieldName, String fieldSignature, Object obj, Object[] genericTypeInfo) throws Throwable{
		CallInfo ci = new CallInfo("setObjectStaticField", className, fieldName, fieldSignature, obj, genericTypeInfo);
		invoke(ci);
	}

	////////////////////
	// Instance Properties 
	////////////////////
	public int getIntInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		// The literal true selects the instance-property overload that stores propertySignature, a
		// String array here, and the index values. The flag's value itself is not put into the
		// map.
		CallInfo ci = new CallInfo("getIntInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsInteger(ci).intValue();
	}

	public short getShortInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getShortInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsShort(ci).shortValue();
	}

	public long getLongInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getLongInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsLong(ci).longValue();
	}

	public float getFloatInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getFloatInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsFloat(ci).floatValue();
	}

	public double getDoubleInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getDoubleInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsDouble(ci).doubleValue();
	}

	public char getCharInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getCharInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsCharacter(ci).charValue();
	}

	public byte getByteInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getByteInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsByte(ci).byteValue();
	}

	public boolean getBooleanInstanceProperty(long objID, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getBooleanInstanceProperty", true, objID, propertyName, propertySignature, indexes);
		return invokeAsBoolean(ci).booleanValue();
	}

	/**
	 * Object property reads pass a single property signature plus a separate index signature
	 * array. This selects the seven-argument overload that writes both "signature" and
	 * "indexSignature".
	 */
	public Object getObjectInstanceProperty(long objID, String propertyName, String propertySignature, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getObjectInstanceProperty", true, objID, propertyName, propertySignature, indexSignature, indexes);
		return invoke(ci);
	}

	
	public void setIntInstanceProperty(long objID, String propertyName, String propertySignature, int val, String[] indexSignature, Object[] indexes) throws Throwable{
		// Property writes use the overload without the boolean flag. The boxed value goes under
		// "val", along with the index signature and index values.
		CallInfo ci = new CallInfo("setIntInstanceProperty", objID, propertyName, propertySignature, new Integer(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setShortInstanceProperty(long objID, String propertyName, String propertySignature, short val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setShortInstanceProperty", objID, propertyName, propertySignature, new Short(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setLongInstanceProperty(long objID, String propertyName, String propertySignature, long val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setLongInstanceProperty", objID, propertyName, propertySignature, new Long(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setFloatInstanceProperty(long objID, String propertyName, String propertySignature, float val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setFloatInstanceProperty", objID, propertyName, propertySignature, new Float(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setDoubleInstanceProperty(long objID, String propertyName, String propertySignature, double val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setDoubleInstanceProperty", objID, propertyName, propertySignature, new Double(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setCharInstanceProperty(long objID, String propertyName, String propertySignature, char val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setCharInstanceProperty", objID, propertyName, propertySignature, new Character(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setByteInstanceProperty(long objID, String propertyName, String propertySignature, byte val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setByteInstanceProperty", objID, propertyName, propertySignature, new Byte(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setBooleanInstanceProperty(long objID, String propertyName, String propertySignature, boolean val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setBooleanInstanceProperty", objID, propertyName, propertySignature, new Boolean(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setObjectInstanceProperty(long objID, String propertyName, String propertySignature, Object val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setObjectInstanceProperty", objID, propertyName, propertySignature, val, indexSignature, indexes);
		invoke(ci);
	}
	
	
	//////////////////////
	// Static Properties
	/////////////////////
	public int getIntStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		// Passing true with a class name in place of a handle selects the static-property
		// overload, which writes "className" instead of "objID".
		CallInfo ci = new CallInfo("getIntStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsInteger(ci).intValue();
	}

	public short getShortStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getShortStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsShort(ci).shortValue();
	}

	public long getLongStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getLongStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsLong(ci).longValue();
	}

	public float getFloatStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getFloatStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsFloat(ci).floatValue();
	}

	public double getDoubleStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getDoubleStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsDouble(ci).doubleValue();
	}

	public char getCharStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getCharStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsCharacter(ci).charValue();
	}

	public byte getByteStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getByteStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsByte(ci).byteValue();
	}

	public boolean getBooleanStaticProperty(String className, String propertyName, String[] propertySignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("getBooleanStaticProperty", true, className, propertyName, propertySignature, indexes);
		return invokeAsBoolean(ci).booleanValue();
	}

	public Object getObjectStaticProperty(String className, String propertyName, String propertySignature, String[] indexSignature, Object[] indexes) throws Throwable{
		// Unlike the instance form, no true is passed here. The argument types alone select the
		// overload that stores className, propertyName, signature, indexSignature and indexes.
		CallInfo ci = new CallInfo("getObjectStaticProperty", className, propertyName, propertySignature, indexSignature, indexes);
		return invoke(ci);
	}

	
	public void setIntStaticProperty(String className, String propertyName, String propertySignature, int val, String[] indexSignature, Object[] indexes) throws Throwable{
		// Uses the same keys as the instance property writes, with "className" in place of
		// "objID".
		CallInfo ci = new CallInfo("setIntStaticProperty", className, propertyName, propertySignature, new Integer(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setShortStaticProperty(String className, String propertyName, String propertySignature, short val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setShortStaticProperty", className, propertyName, propertySignature, new Short(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setLongStaticProperty(String className, String propertyName, String propertySignature, long val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setLongStaticProperty", className, propertyName, propertySignature, new Long(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setFloatStaticProperty(String className, String propertyName, String propertySignature, float val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setFloatStaticProperty", className, propertyName, propertySignature, new Float(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setDoubleStaticProperty(String className, String propertyName, String propertySignature, double val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setDoubleStaticProperty", className, propertyName, propertySignature, new Double(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setCharStaticProperty(String className, String propertyName, String propertySignature, char val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setCharStaticProperty", className, propertyName, propertySignature, new Character(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setByteStaticProperty(String className, String propertyName, String propertySignature, byte val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setByteStaticProperty", className, propertyName, propertySignature, new Byte(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setBooleanStaticProperty(String className, String propertyName, String propertySignature, boolean val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setBooleanStaticProperty", className, propertyName, propertySignature, new Boolean(val), indexSignature, indexes);
		invoke(ci);
	}
	
	public void setObjectStaticProperty(String className, String propertyName, String propertySignature, Object val, String[] indexSignature, Object[] indexes) throws Throwable{
		CallInfo ci = new CallInfo("setObjectStaticProperty", className, propertyName, propertySignature, val, indexSignature, indexes);
		invoke(ci);
	}
	

	////////////////////
	// Static Event 
	////////////////////
	public void addStaticEvent(String className,String eventName, String handlerName, Object hook) throws Throwable{
		// With four strings and an Object after the method name, this resolves to the static-field
		// write overload. So eventName is sent under "fieldName", handlerName under "signature"
		// and hook under "val".
		CallInfo ci = new CallInfo("addStaticEvent", className, eventName, handlerName, hook);
		invoke(ci);
	}

	////////////////////
	// Instance Event
	////////////////////
	public void addInstanceEvent(long objID,String eventName, String handlerName, Object hook) throws Throwable{
		// Resolves to the instance-field write overload: the handle goes under "objID", eventName
		// under "fieldName", handlerName under "signature" and hook under "val".
		CallInfo ci = new CallInfo("addInstanceEvent", objID, eventName, handlerName, hook);
		invoke(ci);
	}

	////////////////////
	// Static Event 
	////////////////////
	public void removeStaticEvent(String className,String eventName, String handlerName, Object hook) throws Throwable{
		// Uses the same map layout as addStaticEvent; only the target method name differs.
		CallInfo ci = new CallInfo("removeStaticEvent", className, eventName, handlerName, hook);
		invoke(ci);
	}

	////////////////////
	// Instance Event
	////////////////////
	public void removeInstanceEvent(long objID,String eventName, String handlerName, Object hook ) throws Throwable{
		// Uses the same map layout as addInstanceEvent; only the target method name differs.
		CallInfo ci = new CallInfo("removeInstanceEvent", objID, eventName, handlerName, hook);
		invoke(ci);
	}




	/////////////////////
	// INTERNALS
	/////////////////////
	private Object invoke(CallInfo callInfo) throws Throwable{
		// A new transport object is created on every call. Between calls this method reuses only
		// the formatter and the settings fields.
		com.jalvivik.jnbcore.clientTransports.Transport ct=null;
		if(useHttp){
			ct=new HttpClientTransport();
		}else if(useTcp){
			ct=new TcpClientTransport();
		}else if(useSharedMem){
			ct=new SharedMemClientTransport();
		}else{
			throw new DotNetSideException(MessageBundle.getMessage("DOTNETSIDEPROXY_CALL_1"));
		}
		try{
			// Shared memory gets no open with host and port. For http and tcp, a failure to open
			// is wrapped in a DotNetSideException before any request is built. That failure
			// happens before the try whose finally closes the transport.
			if(!useSharedMem)
				ct.open(host, port);
		}catch(TransportException e){
			throw new DotNetSideException(MessageBundle.getMessage("DOTNETSIDEPROXY_CALL_2"), e);
		}
		try{
			// The whole request is serialized into memory first. It is then handed to sendRequest
			// together with the target method name kept in the CallInfo.
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			serializer.serialize(bos,callInfo);
			ct.sendRequest(bos, callInfo.getMethodName());
			// A hint that the current thread may give up the processor between sending and
			// reading the response.
			Thread.yield();
			// getResponse is called only after sendRequest has returned. Its bytes are decoded by
			// the same formatter that encoded the request.
			ByteArrayInputStream bis=ct.getResponse();
			Object result = serializer.deserialize(bis);
		
			if(result instanceof Throwable){ // the response is an exception raised on the .NET side: rethrow it
				throw (Throwable)result;
			}else{	
				// Any other decoded value, null included, is returned unchanged; the typed helpers
				// below convert it further.
				return result;
			}
		}finally{
			// The finally runs on success, on a rethrown remote exception and on serialization or
			// transport errors alike. So http and tcp transports are closed after each call, while
			// the shared memory transport is never closed here.
			if(! useSharedMem)
				ct.close();
		}
	}

	/**
	 * Replies may arrive boxed or as text. A String is parsed in decimal, so "42" becomes 42 and
	 * "4.2" throws NumberFormatException. Any other type is cast, and null passes the cast and is
	 * returned as null.
	 */
	private Integer invokeAsInteger(CallInfo ci) throws Throwable{	
		Object result=invoke(ci);
		if(result instanceof String){
			return new Integer((String)result);
		}else{				
			return (Integer)result;
		}
	}
	/**
	 * Parsing enforces the short range: "300" gives 300, while "40000" exceeds 32767 and throws
	 * NumberFormatException.
	 */
	private Short invokeAsShort(CallInfo ci) throws Throwable{
		Object result=invoke(ci);
		if(result instanceof String){
			return new Short((String)result);
		}else{				
			return (Short)result;
		}
	}
	/**
	 * "9000000000" parses to a long even though it exceeds the int range. Non-String replies are
	 * cast to Long.
	 */
	private Long invokeAsLong(CallInfo ci) throws Throwable{
		Object result=invoke(ci);
		if(result instanceof String){
			return new Long((String)result);
		}else{				
			return (Long)result;
		}
	}
	/**
	 * A String such as "1.5" parses to 1.5f. Float parsing also accepts exponent forms, so "1e3"
	 * gives 1000.0f.
	 */
	private Float invokeAsFloat(CallInfo ci) throws Throwable{
		Object result=invoke(ci);
		if(result instanceof String){
			return new Float((String)result);
		}else{				
			return (Float)result;
		}
	}
	/**
	 * Parsed like the float case but at double precision, so "0.1" gives the double nearest to
	 * 0.1.
	 */
	private Double invokeAsDouble(CallInfo ci) throws Throwable{
		Object result=invoke(ci);
		if(result instanceof String){
			return new Double((String)result);
		}else{				
			return (Double)result;
		}
	}

	/**
	 * Accepts three reply shapes: a String, a Short carrying the char code, or a Character
	 * returned as is.
	 */
	private Character invokeAsCharacter(CallInfo ci) throws Throwable{
		Object result = invoke(ci);
		if(result instanceof String){
			// a numeric string is a char code, anything else is the character itself
			try{
				// The parsed int is narrowed to 16 bits. So "65" gives 'A', and "70000" gives char
				// 4464 because 70000 - 65536 = 4464.
				return new Character((char)Integer.parseInt((String)result));
			}catch(NumberFormatException nfe){			
				// For a non-numeric string such as "xy", the first character 'x' is returned and
				// the rest is dropped. An empty string makes charAt(0) throw
				// StringIndexOutOfBoundsException.
				return new Character(((java.lang.String)result).charAt(0));
			}	
		}else if(result instanceof Short){
			// The cast keeps the 16 bits of the short, so a Short of -1 becomes char 65535.
			return new Character((char)((Short)result).shortValue());
		}else{				
			return (Character)result;
		}
	}
	/**
	 * Byte parsing enforces the range -128 to 127: "100" gives 100, while "200" throws
	 * NumberFormatException.
	 */
	private Byte invokeAsByte(CallInfo ci) throws Throwable{
		Object result = invoke(ci);
		if(result instanceof String){
			return new Byte((String)result);
		}else{				
			return (Byte)result;
		}
	}
	/**
	 * A String is read with Boolean's string constructor, where only "true", ignoring case, yields
	 * true. So "TRUE" gives true, while "yes" or "1" gives false.
	 */
	private Boolean invokeAsBoolean(CallInfo ci) throws Throwable{
		Object result = invoke(ci);
		if(result instanceof String){
			return new Boolean((String)result);
		}else{				
			return (Boolean)result;
		}
	}



	/////////////////
	// Internal Classes
	/////////////////
	private static class CallInfo extends HashMap {
		/**
		 * CallInfo is the request body: a HashMap whose entries the formatter serializes. This
		 * field also holds the target method name on its own, so invoke can pass it to sendRequest
		 * without a map lookup.
		 */
		private String methodName=null;
 
		/**
		 * Produces one "callInfo[key] = value" line per entry, in the HashMap's iteration order,
		 * which is not the insertion order. Arrays print through their default toString, not
		 * element by element.
		 */
		public String toString(){
			String callContents="";
			Object[] keys=this.keySet().toArray();
			for(int i=0;i<keys.length;i++){
				// Builds the text by repeated string concatenation, one new String per entry. The
				// map always holds at least the four header entries, so the result is never empty.
				callContents=callContents+"callInfo["+keys[i]+"] = "+ get(keys[i])+"\n";
			}
			return callContents;
		}

		public String getMethodName(){
			return methodName;
		}

		/**
		 * Only poll calls this constructor directly; every other constructor reaches it through
		 * this(...), so all requests carry the same four header entries.
		 */
		private CallInfo(String methodName){
			this.methodName=methodName;
			put("targetMethodName", methodName);
			// The id entries come from IdUtil. The target object id is always computed from the
			// same fixed dispatcher path, so every request carries the same targetObjectID
			// whatever the host or protocol.
			put("targetMethodID",IdUtil.toMethodId(methodName));
			put("targetObjectID",IdUtil.toObjectId("/JNBDotNetDispatcher"));
			// The thread flag is always sent as false.
			put("isThreadTrue",new Boolean(false));
		}

		/**
		 * Used by construct; args is typed Object but receives the caller's argument array.
		 */
		public CallInfo(String methodName, String className, String[] signature, Object args){
			this(methodName);
			put("className", className);
			put("signature", signature);
			put("args", args);
		}


		/**
		 * Stores only the handle, boxed as a Long; used by release.
		 */
		public CallInfo(String methodName, long objID){
			this(methodName);
			put("objID",new Long(objID));
		}

		/**
		 * Used by getValue; the handle and the flag are both boxed before being stored.
		 */
		public CallInfo(String methodName, long objID, boolean isJavaBean){
			this(methodName);
			put("objID",new Long(objID));
			put("isJavaBean",new Boolean(isJavaBean));
		}

		/**
		 * Used by getValueArray; the array reference is stored under "objIDs" without copying.
		 */
		public CallInfo(String methodName, long[] objsID, boolean isJavaBean){
			this(methodName);
			put("objIDs",objsID);
			put("isJavaBean",new Boolean(isJavaBean));
		}

		/**
		 * Used for static method calls. The member to call is stored under "methodName", a
		 * different key from "targetMethodName", which names the dispatcher operation.
		 */
		public CallInfo(String methodName, String className, String methodStringID, String[] signature, Object args){
			this(methodName);
			put("className", className);
			put("methodName", methodStringID);
			put("signature", signature);
			put("args", args);
		}

		/**
		 * Used for virtual method calls: the same keys as the static form, with "objID" instead of
		 * "className".
		 */
		public CallInfo(String methodName, long objID, String methodStringID, String[] signature, Object args){
			this(methodName);
			put("objID",new Long(objID));
			put("methodName", methodStringID);
			put("signature", signature);
			put("args", args);
		}

		/**
		 * Used for primitive instance field reads; it stores only the handle and field name.
		 */
		public CallInfo(String methodName, long objID, String fieldName){
			this(methodName);
			put("objID",new Long(objID));
			put("fieldName", fieldName);
		}

		/**
		 * Used for object instance field reads; it adds the field signature.
		 */
		public CallInfo(String methodName, long objID, String fieldName, String fieldSignature){
			this(methodName);
			put("objID",new Long(objID));
			put("fieldName", fieldName);
			put("signature", fieldSignature);
		}

		/**
		 * Used for instance field writes, and also by addInstanceEvent and removeInstanceEvent,
		 * whose event and handler names land under "fieldName" and "signature".
		 */
		public CallInfo(String methodName, long objID, String fieldName, String fieldSignature, Object obj){
			this(methodName);
			put("objID",new Long(objID));
			put("fieldName", fieldName);
			put("signature", fieldSignature);
			put("val", obj);
		}
		
		/**
		 * Used for primitive static field reads; genericTypeInfo is stored under "genericParams".
		 */
		public CallInfo(String methodName, String className, String fieldName, Object[] genericTypeInfo){
			this(methodName);
			put("className",className);
			put("fieldName", fieldName);
			put("genericParams", genericTypeInfo);
		}

		/**
		 * Used for object static field reads: like the overload above, with "signature" added.
		 */
		public CallInfo(String methodName, String className, String fieldName, Object[] genericTypeInfo, String fieldSignature){
			this(methodName);
			put("className",className);
			put("fieldName", fieldName);
			put("signature", fieldSignature);
			put("genericParams", genericTypeInfo);
		}

		/**
		 * Chosen by addStaticEvent and removeStaticEvent, whose arguments fill "className",
		 * "fieldName", "signature" and "val".
		 */
		public CallInfo(String methodName, String className, String fieldName, String fieldSignature, Object obj){
			this(methodName);
			put("className",className);
			put("fieldName", fieldName);
			put("signature", fieldSignature);
			put("val", obj);
		}
		
		/**
		 * Used for static field writes: the boxed value goes under "val" and the generic type data
		 * under "genericParams".
		 */
		public CallInfo(String methodName, String className, String fieldName, String fieldSignature, Object obj, Object[] genericTypeInfo){
			this(methodName);
			put("className",className);
			put("fieldName", fieldName);
			put("signature", fieldSignature);
			put("val", obj);
			put("genericParams", genericTypeInfo);
		}

		

		// INSTANCE PROPERTIES
		public CallInfo(String methodName, boolean isProperty,long objID, String propertyName, String[] propertySignature, Object[] indexes){
			this(methodName);
			put("objID",new Long(objID));
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("indexes", indexes);
		}

		/**
		 * Used for object instance property reads, sending both the property signature and the
		 * index signature. isProperty again only selects the overload.
		 */
		public CallInfo(String methodName, boolean isProperty,long objID, String propertyName, String propertySignature, String[] indexSignature, Object[] indexes){
			this(methodName);
			put("objID",new Long(objID));
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("indexSignature", indexSignature);
			put("indexes", indexes);
		}

		/**
		 * Used for instance property writes. With no boolean, the long handle in second position
		 * distinguishes this overload from the static form below.
		 */
		public CallInfo(String methodName, long objID, String propertyName, String propertySignature, Object obj, String[] indexSignature, Object[] indexes){
			this(methodName);
			put("objID",new Long(objID));
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("val", obj);
			put("indexSignature", indexSignature);
			put("indexes", indexes);
		}

		// STATIC PROPERTIES
		public CallInfo(String methodName, boolean isProperty,String className, String propertyName, String[] propertySignature, Object[] indexes){
			this(methodName);
			put("className",className);
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("indexes", indexes);
		}

		/**
		 * Used for object static property reads, selected by getObjectStaticProperty without a
		 * boolean.
		 */
		public CallInfo(String methodName, String className, String propertyName, String propertySignature, String[] indexSignature, Object[] indexes){
			this(methodName);
			put("className",className);
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("indexSignature", indexSignature);
			put("indexes", indexes);
		}

		/**
		 * Used for static property writes: the same keys as the instance form, with "className" in
		 * place of "objID".
		 */
		public CallInfo(String methodName, String className, String propertyName, String propertySignature, Object obj, String[] indexSignature, Object[] indexes){
			this(methodName);
			put("className",className);
			put("propertyName", propertyName);
			put("signature", propertySignature);
			put("val", obj);
			put("indexSignature", indexSignature);
			put("indexes", indexes);
		}



	}






}
