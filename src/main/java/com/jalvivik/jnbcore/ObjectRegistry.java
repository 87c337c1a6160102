package com.jalvivik.jnbcore;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.dgc.VMID;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.jalvivik.jnbcore.util.EnumHelper;

/**
 * The registry of objects exposed to .NET.
 *
 */
public final class ObjectRegistry
	implements ObjectHandleSource
{
	/**
	 * The base comes from a VMID hash and is retried until nonzero. Shifting it left 31 bits puts
	 * it above the counter's low bits. For example, a base of 5 makes the first ID 10737418240.
	 */
	static long objectIdBase = new VMID().hashCode();
	static {
		while (objectIdBase == 0)
			objectIdBase = new VMID().hashCode();
	}
	private static long nextObjectId = objectIdBase << 31;
	private static Object objectIdLock = new Object();

	/**
	 * objectsById maps ID to RefCountedEntry, and idsByObject maps object to ID. Both are updated
	 * together, so exporting an object again reuses its ID.
	 */
	private static Hashtable objectsById = new Hashtable();
	private static Hashtable idsByObject = new Hashtable();
	/**
	 * Released IDs age one step per releaser tick: recent, then next, then release. They are
	 * dropped from the registry when draining releaseQueue. With 30000 ms, a release takes effect
	 * 30 to 60 seconds later.
	 */
	private static Vector releaseQueue = new Vector();
	private static Vector nextReleaseQueue = new Vector();
	private static Vector recentReleaseQueue = new Vector();
	private static Object registryLock = new Object();

	private static Hashtable pinnedObjects = new Hashtable();  // obj ids are pinned
	private static Object pinnedLock = new Object();

	static long releaseDelayMillis;   // how long a released object's wait in the releaseDelay queue

    static {
		// Precedence is the configuration value, then the system property, then 30000 ms. An
		// unparsable value also falls back to 30000 ms.
		try {
			if (ConfigurationManager.isConfigured()) {
				ConfigurationManager jnbCfg = ConfigurationManager.getInstance();
				String configReleaseDelay = jnbCfg.getProperty(ConfigKeys.javaReleaseDelayKey);
				if (configReleaseDelay == null) {
					configReleaseDelay = System.getProperty(ConfigKeys.javaReleaseDelayKey, "30000");
				}
				try {
					releaseDelayMillis = Long.parseLong(configReleaseDelay);
				}
				catch (NumberFormatException nfe) {
					releaseDelayMillis = 30 * 1000L;
				}
			}
			else {
				String configReleaseDelay = System.getProperty(ConfigKeys.javaReleaseDelayKey, "30000");
				try {
					releaseDelayMillis = Long.parseLong(configReleaseDelay);
				}
				catch (NumberFormatException nfe) {
					releaseDelayMillis = 30 * 1000L;
				}

			}
		}
		catch(ConfigurationException ce) {
			String configReleaseDelay = System.getProperty(ConfigKeys.javaReleaseDelayKey, "30000");
			try {
				releaseDelayMillis = Long.parseLong(configReleaseDelay);
			}
			catch (NumberFormatException nfe1) {
				releaseDelayMillis = 30 * 1000L;
			}
		}
	}

	/**
	 * Static blocks run in text order. The delay must be assigned above this line, or the thread
	 * would start with a delay of 0.
	 */
	private static ReleaseThread releaser = new ReleaseThread(releaseDelayMillis);

	static {
		releaser.start();
	}

	// Empty argument arrays for reflective no-argument calls
        private static Class[] noArgTypes = new Class[]{};
        private static Object[] noArgValues = new Object[]{};

	/**
	 * Calls a public no-argument static method and registers its result under objId. Every
	 * reflective failure becomes a RegistryException with no detail.
	 */
	static void invokeStaticAndRegister(String className, String methName, int objId)
        throws RegistryException {
        	try {
			Method regMethod = TypeLoader.loadClass(className)
        		.getMethod(methName, noArgTypes);
			Object o = regMethod.invoke(null, noArgValues);
			registerObject(o, objId);
		} catch (java.lang.ClassNotFoundException e) {
			throw new RegistryException();
		} catch (NoSuchMethodException e) {
			throw new RegistryException();
		} catch (InvocationTargetException e) {
			throw new RegistryException();
		} catch (IllegalAccessException e) {
			throw new RegistryException();
		}
	}

	private static void registerObject(Object obj, long id)
		throws RegistryException {
		// Null, strings and arrays never get an ID, matching wrapForDotNet, which passes these
		// without one.
		if (obj == null || obj instanceof String || obj.getClass().isArray())
			throw new RegistryException();

		JNBObjID objId;
		Class objClass = obj.getClass();
		String objClsName = objClass.getName();
		objId = new JNBObjID(id, objClsName);
		ClassRegistry.registerClass(objClsName, objClass);

		objectsById.put(objId, new RefCountedEntry(obj));
		idsByObject.put(new IdentityKey(obj), objId);
	}

	/**
	 * Returns the value to send to .NET as follows. Null, strings, enums, and arrays of
	 * primitives, strings or enums pass unchanged. Object arrays are copied with each element
	 * wrapped. By-value classes become JNBValueObject. Everything else becomes an ID, reusing any
	 * existing one.
	 */
	public static Object wrapForDotNet(Object fromJava) {
		if (fromJava == null) {
			return fromJava;
		}
		if (fromJava instanceof String) {
			return fromJava;
		}
		if (EnumHelper.isEnumClass(fromJava.getClass())) {
			return fromJava;
		}
		if (fromJava instanceof DotNetWrapper) {
			// strip the wrapper
			return wrapForDotNet(((DotNetWrapper)fromJava).getWrappedValue());
		}
		if (fromJava.getClass().isArray()) {
			TypeHandle arrayType = arrayShapeOf(fromJava);
			if (arrayType.type.isPrimitive() || (arrayType.type == String.class)
					|| EnumHelper.isEnumClass(arrayType.type)) {
				// If it's an array of primitives, we can
				// turn it into a bag and directly pass it to
				// .NET
				return fromJava;
			}
			// It's an array of objects or arrays of objects.
			// In that case, make a parallel array of objects
			// and wrap each element of the array.
			String scn =  fromJava.getClass().getName();
            String oldScn = scn;
			// Unwrap the first level of array type
			String compName = scn.substring(1);
			if (compName.charAt(0) != '[') {
				// It was an array of Object
				compName = "java.lang.Object";
			} else {
				// Keep the first level and append the Object
				// type name
				int indx = compName.indexOf('L');
				compName = compName.substring(0, indx + 1)
                                + "java.lang.Object;";
			}
			Class componentType = null;

            // Don't use the unqualified component type, use Object
            // since we're wrapping the components anyway at the end
            // and they can be different sub classes of compName even
            // among components of the same array
			try {
                componentType = ClassRegistry.getClass(compName, Thread.currentThread().getContextClassLoader());
			}
			catch (java.lang.ClassNotFoundException cnfe) {
				// ignore; use null component type
			}
			Object newArray = Array.newInstance(componentType,
			                                    Array.getLength(fromJava));

			for (int i = 0; i < Array.getLength(fromJava); i++) {
				Object elt = Array.get(fromJava, i);
				Object wrapped = wrapForDotNet(elt);
				// Nested arrays are stored raw. Only the outermost array carries a JNBArrayWrapper
				// with the array's type name (SignatureUtil.toArrayTypeName).
				if (wrapped instanceof JNBArrayWrapper) {
					// strip the inner wrapper
					wrapped = ((JNBArrayWrapper)wrapped).getArray();
				}
				Array.set(newArray, i, wrapped);

			}
			if (oldScn == null) {
				return newArray;
			} else {
				return new JNBArrayWrapper(SignatureUtil.toArrayTypeName(oldScn), newArray);
			}
		}
		// If it gets here, its not an array and its an object

		if (ClassRegistry.isByValueClass(fromJava.getClass())) {
			boolean isJavaBean = ClassRegistry.isJavaBeanClass(fromJava.getClass());
			return new JNBValueObject(fromJava, isJavaBean);
		}

		Object retVal = null;
		// Lock order is objectIdLock, then registryLock. objectIdLock spans both lookup and
		// insertion, so concurrent exports of one object yield one ID.
		synchronized(objectIdLock) {
			synchronized(registryLock) {
				JNBObjID oid = (JNBObjID)idsByObject.get(new IdentityKey(fromJava));
				if (oid != null) {
					// found it in the registry
					removeFromReleaseQueues(oid);
					retVal = oid;
					return retVal;
				}
			}

			// it wasn't in the registry, so we need a new object id
			long myNum = nextObjectId++;
			Class fromJavaClass = fromJava.getClass();
			String objClsName =  fromJavaClass.getName();
			JNBObjID objId = new JNBObjID(myNum, objClsName);
			ClassRegistry.registerClass(objClsName, fromJavaClass);
			objectsById.put(objId, new RefCountedEntry(fromJava));
			idsByObject.put(new IdentityKey(fromJava), objId);
			retVal = objId;
		}
		return retVal;
	}

	/**
	 * Given an object ID, fetch the associated object.
	 *
	 * @param id ID of exported Java object.
	 * @return the object associated with the ID.
	 */
	public static Object getObjectByStringId(String id) {

		// A registered object found by ID is also taken out of the release queues, which cancels a
		// pending release. A null ID gives null.
		JNBObjID objId = new JNBObjID(id, null);
		if (objId.isNull()) {
			return null;
		}
		synchronized(registryLock) {
			Object retVal = objectsById.get(objId);
			if (retVal == null) {
				RefCountedEntry entry = removeFromQueues(objId);
				if (entry == null) {
					// not found
					return null;
				}
				retVal = entry.getTarget();
			}
			else {
				retVal = ((RefCountedEntry)retVal).getTarget();
				removeFromReleaseQueues(objId);
			}
			return retVal;
		}
	}

    /**
     * Same lookup as getObjectByStringId, keyed by a Long.
     */
    public static Object getObjectByLongId(Long id) {
		JNBObjID objId = new JNBObjID(id, null);
		if (objId.isNull()) {
			return null;
		}
		synchronized(registryLock) {
			Object retVal = objectsById.get(objId);
			if (retVal == null) {
				RefCountedEntry entry = removeFromQueues(objId);
				if (entry == null) {
					// not found
					return null;
				}
				retVal = entry.getTarget();
			}
			else {
				retVal = ((RefCountedEntry)retVal).getTarget();
				removeFromReleaseQueues(objId);
			}
			return retVal;
		}
	}

    /**
     * Same lookup with a parsed ID. objId must not be null.
     */
    public static Object getObjectById(JNBObjID objId) {
		if (objId.isNull()) {
			return null;
		}
		synchronized(registryLock) {
			Object retVal = objectsById.get(objId);
			if (retVal == null) {
				RefCountedEntry entry = removeFromQueues(objId);
				if (entry == null) {
					// not found
					return null;
				}
				retVal = entry.getTarget();
			}
			else {
				retVal = ((RefCountedEntry)retVal).getTarget();
				removeFromReleaseQueues(objId);
			}
			return retVal;
		}
	}

    public static void retainObjectByStringId(String id) {
		JNBObjID objID = new JNBObjID(id, null);
		RefCountedEntry entry = (RefCountedEntry)objectsById.get(objID);
		if (entry == null) {
			entry = removeFromQueues(objID);
			if (entry == null)
				return;
		}
		// Increments under the entry's own monitor, the same one the release methods use to
		// decrement.
		synchronized(entry) {
			entry.increment();
		}
	}
    public static void retainObjectByLongId(Long id) {
		JNBObjID objID = new JNBObjID(id, null);
		RefCountedEntry entry = (RefCountedEntry)objectsById.get(objID);
		if (entry == null) {
			entry = removeFromQueues(objID);
			if (entry == null)
				return;
		}
		synchronized(entry) {
			entry.increment();
		}
	}

    /**
     * Drops one reference. At zero or below, the ID enters recentReleaseQueue. It is dropped one
     * to two delays later unless it is fetched or exported again first. Unknown IDs are ignored.
     */
    public static void releaseObjectByStringId(String id)
		throws Exception {
		JNBObjID objID = new JNBObjID(id, null);
		RefCountedEntry entry = (RefCountedEntry)objectsById.get(objID);
		if (entry == null) {
			return;
		}
		synchronized (entry) {
			entry.decrement();
			if (entry.isUnreferenced()) {
				queueForRelease(objID);
			}
		}
		Thread.yield();
	}
	public static void releaseObjectByLongId(Long id)
		throws Exception {
		JNBObjID objID = new JNBObjID(id, null);
		RefCountedEntry entry = (RefCountedEntry)objectsById.get(objID);
		if (entry == null) {
			return;
		}
		synchronized (entry) {
			entry.decrement();
			if (entry.isUnreferenced()) {
				queueForRelease(objID);
			}
		}
		Thread.yield();
	}

	public static JNBObjID toObjectId(Object obj) {
		return (JNBObjID)wrapForDotNet(obj);
	}

	/**
	 * Counts array depth and finds the leaf type. For example, int[][] gives dims 2 and type int.
	 */
	private static TypeHandle arrayShapeOf(Object arrObj) {
		Class cls = arrObj.getClass();
		byte dims = 0;
		while (cls.isArray()) {
			dims++;
			cls = cls.getComponentType();
		}
		return new TypeHandle(dims, cls);
	}

	private static void queueForRelease(JNBObjID id) {
		synchronized (registryLock) {
			recentReleaseQueue.add(id);
		}
	}

	/**
	 * Remove the given object from the release queues and register it
	 * again.
	 *
	 * @param objID the ID of the element to remove
	 * @return null if the element wasn't in the queues, or the entry
	 * that was removed if it was.
	 */
	private static RefCountedEntry removeFromQueues(JNBObjID objID) {
		// Searches release, then next, then recent, and removes only the first match.
		RefCountedEntry retVal = null;
		synchronized (registryLock) {
			int i;
			Object queued = null;
			// look in the release queue
			i = releaseQueue.indexOf(objID);
			if (i != -1) {
				queued = releaseQueue.remove(i);
			}
			else {
				// look in the next release queue
				i = nextReleaseQueue.indexOf(objID);
				if (i != -1) {
					queued = nextReleaseQueue.remove(i);
				}
				else {
					// look in the recent release queue
					i = recentReleaseQueue.indexOf(objID);
					if (i != -1) {
						queued = recentReleaseQueue.remove(i);
					}
				}
			}
			// The queues hold ids; the entry of a queued id is the one still registered under it.
			if (queued != null) {
				retVal = (RefCountedEntry)objectsById.get(queued);
			}
		}
		if (retVal != null) {
			// re-register with new type.
			Object obj = retVal.getTarget();
			// IDs parsed from a string or Long have no class name. It is filled in so the stored
			// key carries the object's class name.
			if (objID.getClassName() == null) {
				// fill in the class name
				long objNum = objID.getObjID();
				String clsName = obj.getClass().getName();
				objID = new JNBObjID(objNum, clsName);
			}
			objectsById.put(objID, new RefCountedEntry(obj));
			idsByObject.put(new IdentityKey(obj), objID);
		}
		return retVal;
	}

	private static boolean removeFromReleaseQueues(JNBObjID oid) {
		boolean retVal;
		synchronized (registryLock) {
			// The non-short-circuit | makes all three queues get searched, removing one occurrence
			// from each.
			retVal = releaseQueue.remove(oid) |
				nextReleaseQueue.remove(oid) |
				recentReleaseQueue.remove(oid);
		}
		return retVal;
	}


    /** Object pinning */

    // A pinned object's ID is removed from the next and recent release
    // queues and recorded in the pinned table; the releaser enters it
    // into the main hashtable again.
    private static void pinObject(JNBObjID id, Object item) {
    	// Removes every occurrence from the next and recent queues. releaseQueue is always empty
    	// between ticks because the releaser drains it under registryLock.
    	synchronized(registryLock) {
			while (nextReleaseQueue.remove(id));
	    	while (recentReleaseQueue.remove(id));
    	}

    	synchronized(pinnedLock) {
			pinnedObjects.put(id, item);
		}
    }

	private static class ReleaseThread extends Thread
	{
		private long releaseDelay;

		public ReleaseThread(long releaseDelay) {
			super("releaser");
			this.releaseDelay = releaseDelay;
			setDaemon(true);
		}

		public void run() {
			while (true) {
				try {
					sleep(releaseDelay);
					// sleep before taking the lock, so that the
					// InterruptedException is not thrown inside the
					// synchronized block.

					Vector oldQueue = releaseQueue;
					synchronized (registryLock) {
						releaseQueue = nextReleaseQueue;
						nextReleaseQueue = recentReleaseQueue;
						recentReleaseQueue = oldQueue;

						while (!releaseQueue.isEmpty()) {
							JNBObjID objID = (JNBObjID)releaseQueue.remove(0);
							// An ID released again since is still queued: it stays registered
							// until that later copy is drained, so a fetch before then finds it.
							if (nextReleaseQueue.contains(objID) || recentReleaseQueue.contains(objID))
								continue;
							Object obj = objectsById.remove(objID);
							// The ID may already be gone from objectsById. Such IDs are skipped.
							if (obj == null)
								continue;  // not registered

							obj = ((RefCountedEntry)obj).getTarget();
							idsByObject.remove(new IdentityKey(obj));
						}
					}
					// Pinned objects are registered again here
					synchronized(pinnedLock) {
						Enumeration pins = pinnedObjects.keys();
						while(pins.hasMoreElements()) {
							JNBObjID pinnedId = (JNBObjID)pins.nextElement();
							Object val = pinnedObjects.remove(pinnedId);
							if (val == null)
								continue;
							if (pinnedId.getClassName() == null) {
								long objNum = pinnedId.getObjID();
								String clsName = val.getClass().getName();
								pinnedId = new JNBObjID(objNum, clsName);
							}
							objectsById.put(pinnedId, new RefCountedEntry(val));
							idsByObject.put(new IdentityKey(val), pinnedId);
						}
					}
				}
				catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	public static class RegistryException
		extends Exception
	{
	}

	/**
	 * Not synchronized internally; callers lock on the entry. The count starts at 0, and
	 * isUnreferenced is true at 0 or below, so extra releases still count as unreferenced.
	 */
	static class RefCountedEntry {
		private int refCount = 0;
		private Object target;

		public RefCountedEntry(Object obj) {
			target = obj;
		}

		public Object getTarget() {
			return target;
		}

		public int getRefCount() {
			return refCount;
		}

		public void increment() {
			refCount++;
		}

		public void decrement() {
			refCount--;
		}

		public boolean isUnreferenced() {
			return refCount <= 0;
		}
	}


}
