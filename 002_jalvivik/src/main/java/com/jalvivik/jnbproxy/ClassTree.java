package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.JarFileLoadException;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.CoreException;
import com.jalvivik.jnbcore.BridgeThrowable;

import java.io.FileNotFoundException;
import java.io.IOException;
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
ClassTree collects a set of classes.

Classes are added with addClass.  When supporting classes are requested, the public
types referenced by a class's fields, by the parameters, exceptions and return types of
its public constructors and methods, and by its superclass and interfaces are added too.

printSupportingClasses returns the Java class names of all the collected classes.
*/
public final class ClassTree implements BridgeThrowable, ObjectHandleSource {
    
    // Classes added directly, i.e. not as supporting classes.
    private ClassSet classSet = new ClassSet();
    
    /**
     * Classes already placed in classSet; addClass returns at once for them, which ends the
     * recursion between enclosing and nested classes.
     */
    private HashSet visitedClasses = new HashSet();

    private boolean defaultClassesAdded = false;
    
    /**
     * Filled only by markFailedClass, so it holds the names of classes that failed to load.
     */
    private Vector supportingClassNames = new Vector();

    public void addClass(String className, boolean supportingClass) throws Exception {
        addClass(className, supportingClass, true);
    }
 
    public void addClass(String className, boolean supportingClass, boolean addNested) throws
        Exception {
        // java.lang.Object and java.lang.Class are always added first.
        if (!supportingClass && !className.equals("java.lang.Object") && !className.equals("java.lang.Class")) {
            // Both calls pass the names that skip this branch, so they do not recurse again.
            addClass("java.lang.Object", supportingClass, addNested);
            addClass("java.lang.Class", supportingClass, addNested);
        }
        
        // Add the default classes once, when supporting classes are requested.
        if (supportingClass && ! defaultClassesAdded) {
            String[] defaultNames = DefaultClassNames.names;
            // Default classes go through the Class overload, which never returns here, so this
            // loop runs once per tree. A missing default class is skipped; any other failure
            // leaves defaultClassesAdded false.
            for (int i = 0; i < defaultNames.length; i++) {
                try {
                    Class defaultClass = ClassRegistry.getClass(defaultNames[i], getClass().getClassLoader());
                    addClass(defaultClass, supportingClass, addNested);
                }  catch (java.lang.ClassNotFoundException e) {
                    // missing default classes are skipped
                }
            }
            defaultClassesAdded = true;
        }
        
        try {
            Class C = ClassRegistry.getClass(className, getClass().getClassLoader());
            addClass(C, supportingClass, addNested);
        } catch (NoClassDefFoundError e) {
            throw new com.jalvivik.jnbcore.NoClassDefFoundError(e.getMessage());
        } catch (java.lang.ClassNotFoundException e) {
            throw new com.jalvivik.jnbcore.ClassNotFoundException(e.getMessage());
        } catch (UnsupportedClassVersionError e) {
            throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(className);
        }
    }

    public void addClass (Class C, boolean supportingClass) throws CoreException, com.jalvivik.jnbcore.NoClassDefFoundError,
    	com.jalvivik.jnbcore.UnsupportedClassVersionError {
    	addClass(C, supportingClass, true);
    }

    public void addClass (Class C, boolean supportingClass, boolean addNested) throws CoreException, com.jalvivik.jnbcore.NoClassDefFoundError,
    	com.jalvivik.jnbcore.UnsupportedClassVersionError {
        if (visitedClasses.contains(C))
            return;
        
    	// If this is an inner class, it will have a non-null declaring class.
    	Class enclosingClass = C.getDeclaringClass();

        // Without a declaring class, a '$' in the name is taken to mark a nested
        // class and its outer class is looked up by name.
        if (enclosingClass == null) {
            String outerClassName;
            String thisClassName = C.getName();
            // lastIndexOf strips only the last segment: "a.B$C$D" gives outer "a.B$C". The outer
            // class is loaded without initialization, first from the context loader, then from
            // this class's loader; a load failure leaves it null, except for a version error.
            int index = thisClassName.lastIndexOf("$");
            if (index != -1) {
                outerClassName = thisClassName.substring(0, index);
                try {
                    enclosingClass = Class.forName(outerClassName, false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e1) {
                    try {
                        enclosingClass = Class.forName(outerClassName, false, this.getClass().getClassLoader());
                    } catch (ClassNotFoundException e2) {
                        // silently ignore
                    }
                } catch (NoClassDefFoundError e) {
                    // silently ignore
                } catch (UnsupportedClassVersionError e) {
                    throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(outerClassName);
                }
            }
        }
        
    	if (enclosingClass != null) {
    	    // The enclosing class is added before the class itself, with the same flags.
    	    addClass(enclosingClass, supportingClass, addNested);
    	}
    	
        if (supportingClass) {
            // The returned set includes C itself, so C and every type reached from it are added as
            // direct classes. Each of those calls passes false, which also adds Object and Class
            // again.
            HashSet supportingClasses = getSupportingClasses(C);
            for (Iterator i = supportingClasses.iterator(); i.hasNext();) {
                Class supportingClass0 = (Class)i.next();
                addClass(supportingClass0, false, addNested);
            }
        }
        else {
            classSet.add(C);
            visitedClasses.add(C);
        }
        
        if(addNested) {
            Class[] nestedClassList = C.getDeclaredClasses();
            for(int i = 0; i < nestedClassList.length; i++) {
   		        addClass(nestedClassList[i], supportingClass, addNested);
	        }
    	}
    }

    public ClassTree() {

    }
    
    /**
     * The jar path must appear as a whole entry in java.class.path. Entries under META-INF and
     * names containing "$$" are skipped. "com/x/Y$Z.class" loses its last 6 characters, ".class",
     * and becomes "com.x.Y$Z".
     */
    public ClassTree(String jarFilePath, boolean ignoreFailed) throws Exception {
        if (! isOnClassPath(jarFilePath))
            throw new com.jalvivik.jnbcore.NoClassDefFoundError(jarFilePath + " " + MessageBundle.getMessage("CLASSTREE_CONSTRUCTOR_1"));
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jarFilePath);
        }
        catch (FileNotFoundException e) {
            throw new com.jalvivik.jnbcore.FileNotFoundException(e.getMessage());
        }
        catch (IOException e) {
            throw new com.jalvivik.jnbcore.IOException(e.getMessage());
        }
        Enumeration entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry) entries.nextElement();
            String entryName = entry.getName();
            if (entryName.startsWith("META-INF"))
                continue;
            if (!entryName.endsWith(".class"))
                continue;
            if (entryName.indexOf("$$") != -1)
                continue;
            int last = entryName.length() - 6;
            String className = entryName.substring(0,last);
            className = className.replace('/','.');            
            
            try {
                // With ignoreFailed, a class that cannot be found or defined is recorded and the
                // scan goes on. IncompatibleClassChangeError always skips the entry, and any other
                // Throwable ends the scan as a JarFileLoadException.
                addClass(className, false);
            } catch (java.lang.NoClassDefFoundError e) {
                if (ignoreFailed)
                    markFailedClass(className);
                else
                    throw new com.jalvivik.jnbcore.NoClassDefFoundError(e.getMessage());
            } catch (java.lang.ClassNotFoundException e) {
                if (ignoreFailed)
                    markFailedClass(className);
                else
                    throw new com.jalvivik.jnbcore.ClassNotFoundException(e.getMessage());
            } catch (com.jalvivik.jnbcore.NoClassDefFoundError e) {
                if (ignoreFailed)
                    markFailedClass(className);
                else
                    throw e;
            } catch (com.jalvivik.jnbcore.ClassNotFoundException e) {
                if (ignoreFailed)
                    markFailedClass(className);
                else
                    throw e;
            } catch (IncompatibleClassChangeError e) {
                // the entry is skipped
            } catch (java.lang.Throwable t) {
                throw new JarFileLoadException(t);
            }

        }
    }
    
    /**
     * Names from classSet come first, followed by the recorded failed names in the order they were
     * added.
     */
    public String[] printSupportingClasses() throws SupportingClassException {
        String[] regularClasses = classSet.toArray();
        String[] result = new String[regularClasses.length + supportingClassNames.size()];
        for (int i = 0; i < regularClasses.length; i++) {
            result[i] = regularClasses[i];
        }
        for (int i = regularClasses.length, j = 0; j < supportingClassNames.size(); i++, j++) {
            result[i] = (String)supportingClassNames.elementAt(j);
        }
        return result;
    }
    
    private HashSet getSupportingClasses(Class C) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        HashSet result = new HashSet();
        collectSupportingClasses(C, result);
        return result;
    }
    
    /**
     * Depth-first walk; results also serves as the visited set, so cycles between types end. C is
     * added before its members are scanned.
     */
    private void collectSupportingClasses(Class C, HashSet results) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        try {
            if (C == null)
                return;
            if (C.isPrimitive() || C.isArray())
                return;
            if (visitedClasses.contains(C))
                return;
            if (results.contains(C))
                return;
            
            results.add(C);
            
            Field[] fields = C.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Class fieldClass = fields[i].getType();
                // The check is on the field's type, not on the field, so a private field of a
                // public type is followed. Array field types are skipped, not unwrapped.
                if (Modifier.isPublic(fieldClass.getModifiers())) {
                    if (fieldClass.isPrimitive() || fieldClass.isArray())
                        continue;
                    if (visitedClasses.contains(fieldClass))
                        continue;
                    if (results.contains(fieldClass))
                        continue;
                    collectSupportingClasses(fieldClass, results);
                }
            }
            
            Constructor[] constructors = C.getDeclaredConstructors();
            for (int i = 0; i < constructors.length; i++) {
                if (Modifier.isPublic(constructors[i].getModifiers())) {
                    Class[] parameterTypes = constructors[i].getParameterTypes();
                    collectTypeClasses(parameterTypes, results);
                    Class[] exceptionTypes = constructors[i].getExceptionTypes();
                    collectTypeClasses(exceptionTypes, results);
                }
            }
            
            Method[] methods = C.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (Modifier.isPublic(methods[i].getModifiers())) {
                    Class[] parameterTypes = methods[i].getParameterTypes();
                    collectTypeClasses(parameterTypes, results);
                    Class[] exceptionTypes = methods[i].getExceptionTypes();
                    collectTypeClasses(exceptionTypes, results);
                    Class returnType = methods[i].getReturnType();
                    // The return type goes straight to the recursive call: an array return type
                    // adds nothing, and no public check is applied. The superclass below is
                    // followed the same way.
                    collectSupportingClasses(returnType, results);
                }
            }
            
            collectSupportingClasses(C.getSuperclass(), results);
            
            Class[] interfaces = C.getInterfaces();
            collectTypeClasses(interfaces, results);
        } catch (NoClassDefFoundError e) {
            // classes that cannot be loaded are skipped
        } catch (UnsupportedClassVersionError e) {
            throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(MessageBundle.getMessage("CLASSTREE_GETSUPPORTING_1") + " " + C.getName());
        }

    }
    
    private void collectTypeClasses(Class[] types, HashSet results) throws com.jalvivik.jnbcore.UnsupportedClassVersionError {
        for (int i = 0; i < types.length; i++) {
            Class type = types[i];
            // Arrays are unwrapped to their element type, so String[][] leads to String.
            while (type.isArray())
                type = type.getComponentType();
            
            if (Modifier.isPublic(type.getModifiers())) {
                if (type.isPrimitive())
                    continue;
                if (visitedClasses.contains(type))
                    continue;
                if (results.contains(type))
                    continue;
                collectSupportingClasses(type, results);
            }
        }
    }
    
    private static boolean isOnClassPath(String jarFilePath) {
        String classPathString = System.getProperty("java.class.path",".");
        if (classPathString == null) return false;
        
        // Only the first occurrence is checked, and only ';' counts as a separator. Example:
        // "a.jar;lib/x.jar" matches "a.jar" (at 0, followed by ';') but not "x.jar", which is
        // preceded by '/'.
        int pos = classPathString.indexOf(jarFilePath);
        if (pos == -1) return false;
        
        if (pos != 0 && classPathString.charAt(pos - 1) != ';') return false;
        if (pos != classPathString.length() - 1 && pos + jarFilePath.length() != classPathString.length()
                && classPathString.charAt(pos + jarFilePath.length()) != ';') {
            return false;
        }
        
        return true;
    }

    public static void main(String[] args) throws Exception {
        new ClassTree("D:\\Acme\\Java Master Project\\jsse.jar", true);
    }
    
    // Records a class that failed to load, replacing any of its nested classes recorded before.
    private void markFailedClass(String classname) {
        // For "a.B", earlier entries starting with "a.B$" are removed, so a failed outer class
        // replaces its nested classes.
        String prefix = classname + "$";
        for (int index = supportingClassNames.size() - 1; index >= 0; index--) {
           String supportingClassName = (String) supportingClassNames.elementAt(index);
           if (supportingClassName.startsWith(prefix)) {
               supportingClassNames.remove(index);
           }
         }
        supportingClassNames.add(classname);
    }

 
}
