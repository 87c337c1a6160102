package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.BridgeFault;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.JarFileLoadException;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A ClassTree keeps track of a set of classes and is able to provide all
 * classes needed for a full support of those classes, including return
 * types, fields, exception types, etc.
 */

public final class ClassTree implements ObjectHandleSource, BridgeThrowable {
	
	// The classCollector stores the collection of all classes that are
	// directly added via the addClass() methods.
	private ClassCollector classCollector	= new ClassCollector();

	// Set of classes that have previously been loaded.
	private HashSet knownClasses			= new HashSet();
	
	/**
	 * Ensures the remoting classes are added at most once per tree.
	 */
	private boolean supportAdded = false;
	
	private Vector failedClasses = new Vector();
	
	public ClassTree() {}
	
	/**
	 * Constructor - takes as an argument the name of a jar file, adds
	 * all the classes in that jar file.
	 */
	public ClassTree(String fileName, boolean ignoreClasses) 
	throws Exception {
	  	  
	  // The jar file must be on the class path.
	  if (!onClassPath(fileName))
			throw new com.jalvivik.jnbcore.NoClassDefFoundError(fileName + " " + MessageBundle.getMessage("CLASSTREE_CONSTRUCTOR_1"));
	  	  		  	
      JarFile     jfile = null;
      JarEntry  	jentry = null;
      
      try {
	      jfile = new JarFile(fileName);
      } catch (java.io.FileNotFoundException fnf) {
		throw new com.jalvivik.jnbcore.FileNotFoundException(fnf.getMessage());
	  } catch (java.io.IOException ie) {
		throw new com.jalvivik.jnbcore.IOException(ie.getMessage());
	  }
		  
	  Enumeration entries = jfile.entries();
	  String entryName, className;
	  try { // the jar is closed however the scan ends
	  while (entries.hasMoreElements()) {
	    jentry	= (JarEntry)entries.nextElement();
	    entryName 	= jentry.getName();
	    
	    // Skip anything in here.
	    if (entryName.startsWith("META-INF"))
	      continue;

	    // Skip anything not ending with .class
	    if (!entryName.endsWith(".class"))
	      continue;
	    
	    // Skip names containing "$$"
			if (entryName.indexOf("$$") != -1) 
				continue;

	    // Now create the class name and add to tree:
	    className = entryName.substring(0, entryName.length()-6).replace('/', '.');
		 	try {
			  addClass(className, false);
			} catch (java.lang.NoClassDefFoundError ndef) {
				// With ignoreClasses set, load failures are recorded and the scan goes on;
				// otherwise the first failure ends the constructor.
				if (ignoreClasses) {
					markFailedClass(className);
					continue;
				}
				throw new com.jalvivik.jnbcore.NoClassDefFoundError(ndef.getMessage());
			} catch (java.lang.ClassNotFoundException cnf) {
				if (ignoreClasses) {
					markFailedClass(className);
					continue;
				}
				throw new com.jalvivik.jnbcore.ClassNotFoundException(cnf.getMessage());
			} catch (com.jalvivik.jnbcore.NoClassDefFoundError ndef) {
				if (ignoreClasses) {
					markFailedClass(className);
					continue;
				}
				throw ndef;
			} catch (com.jalvivik.jnbcore.ClassNotFoundException cnf) {
				if (ignoreClasses) {
					markFailedClass(className);
					continue;
				}
				throw cnf;
			} catch (IncompatibleClassChangeError | com.jalvivik.jnbcore.IncompatibleClassChangeError ncc) {
				// Classes failing with an incompatible class change are skipped.
			} catch (java.lang.VerifyError ve) {
				throw new com.jalvivik.jnbcore.VerifyError(className);
			} catch (java.lang.Throwable th) {
				throw new JarFileLoadException(th);
			}
	  }
	  } finally {
		jfile.close();
	  }
	}
	
	/**
	 * Add the named class to the class tree.
	 */
	public void addClass(String className, boolean supporting) throws Exception {
		addClass(className, supporting, true);
	}

	public void addClass(String className, boolean supporting, boolean nested) throws Exception {
		// Supporting classes must assume that ALL classes have java.lang.Object and java.lang.Class classes and methods.
    	if (!supporting && !className.equals("java.lang.Object") && !className.equals("java.lang.Class")) {
    		addClass("java.lang.Object", supporting, nested);
    		addClass("java.lang.Class", supporting, nested);
    	}
    	
    	// Once a supporting class is added, the classes used in remoting are added as well.
    	if (supporting && !supportAdded) {
    		String[] remotingClasses = RemotingClasses.defaultClasses;
    		for (int x=0; x<remotingClasses.length; x++) {
    			try {
    				Class remotingClass = ClassRegistry.getClass(remotingClasses[x], this.getClass().getClassLoader());
    				addClass(remotingClass, supporting, nested);
    			} catch (java.lang.ClassNotFoundException cnf) {
	 			/* Not available; continue with the remaining classes. */
    			}
    		}
	    	// Set after the loop; remoting classes that fail to load are simply left out.
	    	supportAdded = true;
    	}
    	
	    try {
	    	addClass(ClassRegistry.getClass(className, this.getClass().getClassLoader()), supporting, nested);
	    } catch (java.lang.NoClassDefFoundError e) {
	      throw new com.jalvivik.jnbcore.NoClassDefFoundError(e.getMessage());
	    } catch (java.lang.ClassNotFoundException e) {
    		throw new com.jalvivik.jnbcore.ClassNotFoundException(e.getMessage());
      	} catch (java.lang.UnsupportedClassVersionError e) {
     		throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(className);
      	} catch (VerifyError ve) {
			throw new com.jalvivik.jnbcore.VerifyError(className);
      	}
	}
		
	/**
	 * Add the specified class to the class tree.
	 */
	public void addClass(Class classObject, boolean supporting)
    	  throws BridgeFault, 
	        com.jalvivik.jnbcore.NoClassDefFoundError,
                com.jalvivik.jnbcore.UnsupportedClassVersionError,
                com.jalvivik.jnbcore.IncompatibleClassChangeError {
      	addClass(classObject, supporting, true);
    }

	public void addClass(Class classObject, boolean supporting, boolean nested)
    	  throws BridgeFault, 
	        com.jalvivik.jnbcore.NoClassDefFoundError,
                com.jalvivik.jnbcore.UnsupportedClassVersionError,
                com.jalvivik.jnbcore.IncompatibleClassChangeError {
      try {
        // When a class is loaded, its declaring classes are loaded too, so that
        // reflection can be used on inner classes.
        if (knownClasses.contains(classObject))
          return;
        
        Class declaringClass = classObject.getDeclaringClass();
        
        if (declaringClass == null) {
          String className = classObject.getName();
          // When getDeclaringClass is null, the name before the last '$' is tried, as for
          // "Outer$1" giving "Outer". The context loader is tried first, then this class's loader,
          // without initializing the class.
          int lastDollar = className.lastIndexOf("$");
          if (lastDollar != -1) {
            String p = className.substring(0, lastDollar);
            try {
              declaringClass = Class.forName(p, false, Thread.currentThread().getContextClassLoader());
            } catch (java.lang.ClassNotFoundException ce) {
              try {
                declaringClass = Class.forName(p, false, this.getClass().getClassLoader());
              } catch (java.lang.ClassNotFoundException ce2) {
                // Not found with either class loader.
              }
            } catch (java.lang.NoClassDefFoundError nodef) {
              // Not found.
            } catch (java.lang.UnsupportedClassVersionError ucv) {
              throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(p);
            }
          }
        }
          
        if (declaringClass != null) {
          addClass(declaringClass, supporting, nested);
        }

        // In supporting mode the class is recorded through this loop, because collectSupporting
        // puts the class itself into the set unless it is already known.
        if (supporting) {					// Create all supporting classes.
		    	HashSet supportingClasses = getSupportingClasses(classObject);
		    	Iterator it = supportingClasses.iterator();
		    	while (it.hasNext()) {
		    		Class classO = (Class)it.next();
		    		addClass(classO, false, nested);
		    	}
	    	} else {
	    		classCollector.add(classObject);
			knownClasses.add(classObject);
	    	}
		
		if (nested) {
			Class[] nestedClasses = classObject.getDeclaredClasses();
			for (int i = 0; i < nestedClasses.length; i++) {
			   	addClass(nestedClasses[i], supporting, nested);	
			}
		}
	} catch (IncompatibleClassChangeError icc) {
		throw new com.jalvivik.jnbcore.IncompatibleClassChangeError(icc.getMessage());
	}
}

	/**
	 * Returns the names of all classes in the tree, followed by the names
	 * of the classes that failed to load.
	 *
	 * @return An array of strings containing the class names
	 */
	public String[] printSupportingClasses() throws CollectionException {
		String[] classNames = classCollector.collectNames();
		String[] allNames = new String[classNames.length + failedClasses.size()];
		for (int i = 0; i < classNames.length; i++) {
			allNames[i] = classNames[i];
		}
		for (int i = 0; i < failedClasses.size(); i++) {
			allNames[classNames.length + i] = (String)failedClasses.elementAt(i);
		}
		return allNames;
	}

	/**
	 * Returns the set of classes associated with the specified class.
	 */
	private HashSet getSupportingClasses(Class classObject)
	throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
		HashSet  classes = new HashSet();
		
		collectSupporting(classObject, classes);
	
		return classes;
	}

	/**
	 * Recursively adds `classObject' and all the classes it depends on,
	 * to the `classes' set.
	 */
	private void collectSupporting(Class classObject, HashSet classes)
	throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
		try {
			
			if (classObject == null)
				return;
		
			if ((classObject.isPrimitive()) || (classObject.isArray()))
				return;
			
			if ((knownClasses.contains(classObject)) 
			|| (classes.contains(classObject)))
				return;
		
			// Added before its members are scanned, so cyclic references between classes end the
			// recursion.
			classes.add(classObject);

			// Fields of any access are scanned, but only public field types are followed.
			Field[] localFields = classObject.getDeclaredFields();

			for (int i = 0; i < localFields.length; i++) {
				
				Class fclass = localFields[i].getType();
				if (!Modifier.isPublic(fclass.getModifiers()))
					continue;
					
				if ((!(fclass.isPrimitive()) && !(fclass.isArray()))
				&& (!knownClasses.contains(fclass))
				&& (!(classes.contains(fclass)))) {
					collectSupporting(fclass, classes);
				}
			}

			Constructor[]  constructors = classObject.getDeclaredConstructors();
		
			for (int i = 0; i < constructors.length; i++) {
				if (Modifier.isPublic(constructors[i].getModifiers())) {
					collectSupportingArray(constructors[i].getParameterTypes(), classes);
					collectSupportingArray(constructors[i].getExceptionTypes(), classes);
				}
			}
			
			Method[] mlist = classObject.getDeclaredMethods();
		
			for (int i = 0; i < mlist.length; i++) {
				if (Modifier.isPublic(mlist[i].getModifiers())) {
					collectSupportingArray(mlist[i].getParameterTypes(), classes);
					collectSupportingArray(mlist[i].getExceptionTypes(), classes);
					collectSupporting(mlist[i].getReturnType(), classes);
				}
			}
		
			collectSupporting(classObject.getSuperclass(), classes);
			collectSupportingArray(classObject.getInterfaces(), classes);
		} catch (java.lang.NoClassDefFoundError ndef) {
			// Classes that cannot be found are skipped.
		} catch (java.lang.UnsupportedClassVersionError ucv) {
			throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(MessageBundle.getMessage("CLASSTREE_GETSUPPORTING_1") + " " + classObject.getName());
		}
				
	}

	/**
	 * Figures out which elements in the supplied array are classes
	 * that are not already in `classes'.  Invokes collectSupporting on
	 * them.
	 */
	private void collectSupportingArray(Class[] elements, HashSet classes)
	throws com.jalvivik.jnbcore.UnsupportedClassVersionError
	{
		for (int i = 0; i < elements.length; i++) {
			Class clazz = elements[i];
			
			// Unwraps array types to their element type, so String[][] is handled as String.
			for (;;) {
				if (clazz.isArray())
				clazz = clazz.getComponentType();
				else
				break;
			}
		
			if (!(Modifier.isPublic(clazz.getModifiers())) 
			|| (clazz.isPrimitive())
			|| (knownClasses.contains(clazz))
			|| (classes.contains(clazz)))
				continue;
			
			collectSupporting(clazz, classes);
		}
	}

  	/**
  	 * Matches filename as a whole entry between the platform's path separators. With class path
  	 * "a.jar:lib/x.jar", "lib/x.jar" matches, but "x.jar" does not, since it follows '/'.
  	 */
  	private static boolean onClassPath(String filename) {
  		String classPath = System.getProperty("java.class.path", ".");
  		
  		if (classPath == null)
  			return false;
  		
  		int indexOf = classPath.indexOf(filename);
  		
  		if (indexOf == -1)
  			return false;
  		
  		// The name may first stand inside another entry, so each later occurrence is tried too.
  		for (; indexOf != -1; indexOf = classPath.indexOf(filename, indexOf + 1)) {
  		if (!((indexOf == 0) || (classPath.charAt(indexOf-1) == java.io.File.pathSeparatorChar)))
  			continue;
  			
  		if (!((indexOf == (classPath.length() - 1)) 
  		|| ((indexOf + filename.length()) == classPath.length()) 
  		|| (classPath.charAt(indexOf + filename.length()) == java.io.File.pathSeparatorChar)))
  			continue;
  		
  		return true;
  		}
  		return false;
  	}
    
    public static void main(String[] args) throws Exception {
    	ClassTree ct = new ClassTree("D:\\ExampleVendor\\Java Master Project\\jsse.jar", true);
    }
    
  private void markFailedClass(String className) {
  	// Remove the inner classes of this class from the failed classes, then record the class.
  	String nestedPrefix = className + "$";
  	// Walks backward so removing an entry does not skip the next one. For example, "a.B$C"
  	// recorded earlier is removed when "a.B" fails, leaving only "a.B".
  	for (int i = failedClasses.size() - 1; i >= 0; i--) {
    		String failed = (String)failedClasses.elementAt(i);
    		if (failed.startsWith(nestedPrefix)) {
    			failedClasses.remove(i);
    		}
    	}

	failedClasses.add(className);
}

}
