package com.jalvivik.jnbcore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * ClassRegistry --- a small class which keeps track of Java class objects registered
 * by name, used as a last resort when a class cannot be loaded through a class loader.
 * It also records which classes are sent by value and whether they are Java beans.
 *
 */
public abstract class ClassRegistry implements ObjectHandleSource {
	
  /**
   * Both maps are synchronized, so registration and lookup can run from several threads.
   */
  private static Hashtable registeredClasses = new Hashtable();
	private static Map byValueClasses = Collections.synchronizedMap(new HashMap());


  public static void registerClass(String name, Class javaClass) {
    // A later registration under the same name replaces the earlier class.
    registeredClasses.put(name, javaClass);
  }

  
 /**
  * From a class name, return the respective class object. The given class loader is
  * tried first, then ClassRegistry's own class loader, then the registered classes.
  * If all fail, the exception from the first attempt is thrown.
  */ 
  public static Class getClass(String name, ClassLoader theClassLoader) throws java.lang.ClassNotFoundException {
    Class theClazz = null;

    try {
      // initialize=false loads the class without running its static initializers.
      theClazz = Class.forName(name, false, theClassLoader);
    }
    // fall back on the class loader of ClassRegistry
    catch (java.lang.ClassNotFoundException e) {
      try {
        theClassLoader = ClassRegistry.class.getClassLoader();
        theClazz = Class.forName(name, false, theClassLoader);
      } catch (java.lang.ClassNotFoundException cfe) {
        Object registered = null;
        // Registered classes are the last resort. If the name is absent, the first failure, from
        // the given loader, is rethrown.
        if ((registered=registeredClasses.get(name))== null)
          throw e;
        else theClazz = (Class) registered;
      }
    }
    return theClazz;
  }

  /**
   * Designates a Java class as a byvalue class, unless it already is one.
   * 
   * @param clazz The byvalue class in question.
   *  
   * @param isJavaBean Whether the class is a Java bean.
   */
  public static synchronized void addByValueClass(Class clazz, boolean isJavaBean) {
		// The first registration wins. A later call with a different isJavaBean leaves the flag
		// unchanged.
		if (!byValueClasses.containsKey(clazz)) { byValueClasses.put(clazz, new Boolean(isJavaBean)); }
  }
  
  /**
   * Whether or not a Java class is already designated as a byvalue class object.
   * 
   * @param clazz The putative byvalue class in question.
   *  
   * @return Are we already aware of the class?
   */
  public static boolean isByValueClass(Class clazz) {
		return byValueClasses.containsKey(clazz);
  }

  /**
   * Whether or not a Java class is already designated as a Java bean.
   * 
   * @param clazz The putative byvalue class in question.
   *  
   * @return true if the class was added as a Java bean, false otherwise.
   */
  public static boolean isJavaBeanClass(Class clazz) {
  	Boolean isJavaBean = null;
		// A class never added reports false, the same as a non-bean by-value class.
		if ((isJavaBean = (Boolean) byValueClasses.get(clazz)) != null) return isJavaBean.booleanValue();
  	return false;
  }

  
  
} // ClassRegistry
