package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * This class stores the callback proxies and has methods for creating,
 * looking up and removing them. Callback proxies are stored in registeredProxies,
 * keyed by proxy id.
 * <br><br>
 * The createProxy method should be the only route to creating callback proxy objects.
 * 
 */

public class CallbackFactory implements BridgeThrowable {

	/**
	 * registeredProxies is an associative table of the registered callback proxies.
	 * The key is the id of the proxy.
	 */
	private static Hashtable registeredProxies = new Hashtable();

	/* All creation methods for callback proxy objects within this class are static */
	private CallbackFactory() { 	
	}


	/**
	 * Returns the proxy registered under the given id, or null if there is none.
	 */
	public static Object getRegisteredProxy(long proxyID) {
		Long proxyKey = new Long(proxyID);
		return registeredProxies.get(proxyKey);
	}
		
	/**
	 * Removes a key from the registeredProxies table.
	 * @param key
	 * The key of the proxy to be removed.
	 * 
	 */
	public static void removeProxy(long key) {
		Long proxyKey = new Long(key);
		registeredProxies.remove(proxyKey);
	}


  /**
   * Returns the callback proxy described by the descriptor, creating and
   * registering it if it does not exist yet.
   * 
   * @param proxyDescriptor
   * A CallbackDescriptor describing the callback proxy in question.
   * 
   * @return 
   * The proxy object.
   *
   * @throws CallbackException 
   * Thrown if one of the named types is not an interface or cannot be loaded.
   */
	public static Object createProxy(CallbackDescriptor proxyDescriptor) throws CallbackException {
	
    // test to see whether this is a duplicate
		Long proxyKey = new Long(proxyDescriptor.getProxyId());
		// A proxy already registered under this id is returned as is. The descriptor's interfaces
		// and kind are not compared.
		Object proxyObject = registeredProxies.get(proxyKey);
		if (proxyObject != null) {
			return proxyObject;
		}
	
		String[] interfaceNames = proxyDescriptor.getInterfaceNames();
		int n = interfaceNames.length;

    // create an InvocationHandler
		InvocationHandler theHandler = null;
		if (proxyDescriptor.isCallbackProxy()) {
			theHandler = new CallbackProxyHandler();
		} 
		else theHandler = new ProxyCallbackHandler();


		// try the context class loader first; if it cannot find an interface,
		// switch to CallbackFactory's own class loader

		ClassLoader theClassLoader = Thread.currentThread().getContextClassLoader();
	  HashSet allInterfaces = new HashSet();
    
    for (int i = 0; i < n; i++) {
			try {
			  Class theInterface = null;
        try {
          theInterface = Class.forName(interfaceNames[i], false, theClassLoader);
        }
				catch (java.lang.ClassNotFoundException e) {
					// After the first miss, the factory's own loader is used for the remaining
					// interfaces and for creating the proxy.
					theClassLoader = CallbackFactory.class.getClassLoader();
          theInterface = Class.forName(interfaceNames[i], false, theClassLoader);
				}
	
          // Duplicate interfaces are skipped. A non-interface class fails the whole call, and
          // nothing is registered.
          if (!allInterfaces.contains(theInterface)) { if (theInterface.isInterface()) allInterfaces.add(theInterface); else {
						throw new CallbackException(MessageBundle.getMessage("CALLBACKFACTORY_CREATEPROXY_1")+" "+theInterface.getName());
        }
			  }
		  }  catch (java.lang.ClassNotFoundException e) {
  				throw new CallbackException(MessageBundle.getMessage("CALLBACKFACTORY_CREATEPROXY_2")+" "+e.getMessage());
  		  }
		}
    
    // HashSet order is unspecified, so the proxy's interface order may differ from the
    // descriptor's.
    Object[] tempArray = allInterfaces.toArray();
    int arrayLen = tempArray.length;
    Class[]finalInterfaces = new Class[arrayLen];
    for (int v = 0; v < arrayLen; v++) {
    	finalInterfaces[v] = (Class) tempArray[v];
    }
	  
		// create an object on the fly that implements all
		// of the requested interfaces, then register it
		proxyObject = Proxy.newProxyInstance(theClassLoader, finalInterfaces, theHandler);
		registeredProxies.put(proxyKey, proxyObject);
	 
		return proxyObject;
    
	
	}

} // CallbackFactory
