package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.types.BoxedTypeChecker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
ClassInfo collects information about a class: the names of its public
fields, methods and constructors, its interfaces, modifiers and nested classes.

The ClassInfo() constructor takes one argument, className, indicating the class for which
information is to be collected.  It uses the ClassRegistry class to find the class.  If no such
class is found then a ClassNotFoundException is thrown.
*/
public final class ClassInfo implements ObjectHandleSource {
    
    public String className;
    public String superclassName;
    public String[] interfaces;
    
    public boolean isInterface;
    
    public String[] modifiers;
    
    public boolean isThrowable;
    public boolean isNested;
    public String enclosingClassName;
    public boolean isEnum;
    
    public boolean hasNestedEnums;
    
    public String[] nestedClasses;

    public FieldInfo[] fields;
    public MethodInfo[] methods;
    public ConstructorInfo[] constructors;
    
    public String[] enumNames;
    
    public Class classObject;
    
    /**
     * Reflection errors are rethrown as their jnbcore counterparts; for
     * UnsupportedClassVersionError only the class name is kept, not the original message.
     */
    public ClassInfo(String className) throws com.jalvivik.jnbcore.ClassNotFoundException,
    	com.jalvivik.jnbcore.NoClassDefFoundError, com.jalvivik.jnbcore.UnsupportedClassVersionError {
    	
        this.className = className;
        
        try {
            Class classObj = ClassRegistry.getClass(className, getClass().getClassLoader());
            classObject = classObj;

            Class superclass = classObj.getSuperclass();
            if (superclass != null)
                superclassName = superclass.getName();
            else
                superclassName = null;
	
            Class[] interfaceList = classObj.getInterfaces();
            interfaces = new String[interfaceList.length];
            for (int i = 0; i < interfaceList.length; i++) {
                interfaces[i] = interfaceList[i].getName();
            }
	
            isInterface = classObj.isInterface();
            modifiers = ModifierNames.get(classObj.getModifiers());
            // Looked up once and cached in a static field; classForName turns a missing class into
            // NoClassDefFoundError.
            if (throwableClass == null) {
                throwableClass = classForName("java.lang.Throwable");
            }
            isThrowable = throwableClass.isAssignableFrom(classObj);
            Class enclosingClass = classObj.getDeclaringClass();
            if (enclosingClass != null) {
                isNested = true;
                enclosingClassName = enclosingClass.getName();
            }
            else {
                isNested = false;
                enclosingClassName = null;
            }
            isEnum = BoxedTypeChecker.isEnum(classObj);
            enumNames = BoxedTypeChecker.getEnumNames(classObj);
	
            // Only members declared by this class are listed; inherited public fields never
            // appear.
            Field[] fieldList = classObj.getDeclaredFields();
	
            Vector qualifiedFields = new Vector();
            for (int i = 0; i < fieldList.length; i++) {
                if (Modifier.isPublic(fieldList[i].getModifiers()) &&
                    !Modifier.isPrivate(fieldList[i].getModifiers()))
                    qualifiedFields.add(fieldList[i]);
            }

            fields = new FieldInfo[qualifiedFields.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new FieldInfo((Field)qualifiedFields.elementAt(i));
            }

            Method[] methodList = classObj.getDeclaredMethods();
	
            Vector qualifiedMethods = new Vector();
            for (int i = 0; i < methodList.length; i++) {
                if (Modifier.isPublic(methodList[i].getModifiers()) &&
                    !Modifier.isPrivate(methodList[i].getModifiers())) {
                    boolean add = true;
                    Method candidate = methodList[i];
                    // getDeclaredMethods can return two public methods with equal name and
                    // parameters, as with a covariant override: String get() plus Object get().
                    // Here Object is assignable from String, so Object get() is the one kept,
                    // whichever comes first. If the kept method already has the wider type, the
                    // candidate is dropped.
                    for (int j = 0; j < qualifiedMethods.size(); j++) {
                        Method old = (Method)qualifiedMethods.elementAt(j);
                        if (sameSignature(candidate, old)) {
                            add = false;
                            Class returnClass = candidate.getReturnType();
                            Class oldReturnClass = old.getReturnType();

                            // Methods differing only in return type cannot both be exposed;
                            // the one whose return type is assignable from the other's replaces it.
                            if (returnClass.isAssignableFrom(oldReturnClass)) {
                                qualifiedMethods.setElementAt(candidate, j);
                                break;
                            }
                        }
                    }
                    if (add) qualifiedMethods.add(methodList[i]);
                }
            }
	
            // Abstract methods are inherited from superclasses and interfaces; other
            // inherited methods are not.
            if (classObj.isInterface()) {
                for (int i = 0; i < interfaceList.length; i++) {
                    addInheritedMethods(qualifiedMethods, collectAbstractMethods(interfaceList[i]));
                }
            }
            else if (Modifier.isAbstract(classObj.getModifiers())) {
                // collectAbstractMethods returns nothing for a concrete class, so the superclass
                // walk stops at the first concrete ancestor. Concrete classes get no inherited
                // methods at all.
                addInheritedMethods(qualifiedMethods, collectAbstractMethods(classObj.getSuperclass()));
                for (int i = 0; i < interfaceList.length; i++) {
                    addInheritedMethods(qualifiedMethods, collectAbstractMethods(interfaceList[i]));
                }
            }
	
            methods = new MethodInfo[qualifiedMethods.size()];
            for (int i = 0; i < methods.length; i++) {
                methods[i] = new MethodInfo((Method)qualifiedMethods.elementAt(i));
            }
	
            Constructor[] constructorList = classObj.getDeclaredConstructors();
            Vector qualifiedConstructors = new Vector();
            for (int i = 0; i < constructorList.length; i++) {
                if (Modifier.isPublic(constructorList[i].getModifiers()) &&
                    !Modifier.isPrivate(constructorList[i].getModifiers()))
                    qualifiedConstructors.add(constructorList[i]);
            }
    
            constructors = new ConstructorInfo[qualifiedConstructors.size()];
            for (int i = 0; i < constructors.length; i++) {
                constructors[i] = new ConstructorInfo((Constructor)qualifiedConstructors.elementAt(i));
            }

            hasNestedEnums = false;
            // All declared nested classes are listed, whatever their visibility; hasNestedEnums is
            // true if any of them is an enum.
            Class[] nestedClassList = classObj.getDeclaredClasses();
            Vector nestedClassName = new Vector();
            for (int i = 0; i < nestedClassList.length; i++) {
                nestedClassName.add(nestedClassList[i].getName());
                if (BoxedTypeChecker.isEnum(nestedClassList[i]))
                    hasNestedEnums = true;
            }
            nestedClasses = new String[nestedClassName.size()];
            for(int i = 0; i < nestedClasses.length; i++) {
                nestedClasses[i] = (String)nestedClassName.elementAt(i);
            }
        } catch (ClassNotFoundException e) {
            throw new com.jalvivik.jnbcore.ClassNotFoundException(e.getMessage());
        } catch (NoClassDefFoundError e) {
            throw new com.jalvivik.jnbcore.NoClassDefFoundError(e.getMessage());
        } catch (UnsupportedClassVersionError e) {
            throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(className);
        }
    }
	
    /**
     * Rows: 0 header (10 entries), 1 interfaces, 2 modifiers, 3 nested classes, then 2 rows per
     * field, 3 per method, 3 per constructor, and enum names last. Example: 1 field, 2 methods, 0
     * constructors gives 5 + 2 + 6 = 13 rows; fields at 4-5, methods at 6-11, enum names at 12.
     */
    public String[][] classInfoDump() {

		String[][] result = new String[5 + 2 * fields.length + 3 * methods.length + 3 * constructors.length][];
		result[0] = new String[10];
		result[0][0] = className;
		result[0][1] = superclassName;
		result[0][2] = String.valueOf(fields.length);
		result[0][3] = String.valueOf(methods.length);
		result[0][4] = String.valueOf(constructors.length);

		result[0][5] = String.valueOf(this.isThrowable);
		result[0][6] = String.valueOf(this.isNested);
		// String.valueOf turns a null enclosing name into the text "null", while a null
		// superclassName at [0][1] stays null.
		result[0][7] = String.valueOf(this.enclosingClassName);
		result[0][8] = String.valueOf(this.isEnum);
		result[0][9] = String.valueOf(this.hasNestedEnums);

		result[1] = interfaces;

		result[2] = modifiers;
        
		result[3] = nestedClasses;
	
		// n is the first free row; it moves on by 2 per field, then by 3 per method.
		int n = 4;	
		for(int i = 0; i < fields.length; i++) {
			result[2* i + n] = new String[4];
			result[2 * i + n][0] = "field";
			result[2 * i + n][1] = fields[i].name;
			result[2 * i + n][2] = fields[i].type;
			result[2 * i + n][3] = fields[i].modifiers;
	
			result[2 * i + n + 1] = fields[i].annotations;
		}
		
		n = n + 2 * fields.length;
		
		for(int i = 0; i < methods.length; i++) {
			result[3 * i + n] = new String[4];
			result[3 * i + n][0] = "method";
			result[3 * i + n][1] = methods[i].name;
			result[3 * i + n][2] = methods[i].returnType;
			if(methods[i].isStatic) 
				result[3 * i + n][3] = "true";
			else
				result[3 * i + n][3] = "false";
				
			result[3 * i + n + 1] = methods[i].parameterTypes;
			result[3 * i + n + 2] = methods[i].exceptionTypes;
		}
		
		n = n + 3* methods.length;
		
		for(int i = 0; i < constructors.length; i++) {
			result[3 * i + n] = new String[2];
			result[3 * i + n][0] = "constructor";
			if(constructors[i].isVarArgs)
				result[3 * i + n][1] = "true";
			else
				result[3 * i + n][1] = "false";	
			result[3 * i + n + 1] = constructors[i].parameterTypes;
			result[3 * i + n + 2] = constructors[i].exceptionTypes;
		}
	
		result[result.length - 1] = enumNames;

		return result;
	}

    /**
     * Returns the public methods of an interface or abstract class, then those of its superclass
     * and superinterfaces. Returns an empty Vector, without recursing, for null or a concrete
     * class. Own methods come first, so addInheritedMethods keeps them over an ancestor's method
     * with the same signature.
     */
    private Vector collectAbstractMethods(Class classObj) {
	    Vector methods = new Vector();
	
	    if (classObj == null) return methods;
	
	    if (!classObj.isInterface() &&
		    !Modifier.isAbstract(classObj.getModifiers())) return methods;

	    Method[] methodList = classObj.getDeclaredMethods();
	    for (int i = 0; i < methodList.length; i++) {
	        if (Modifier.isPublic(methodList[i].getModifiers())) {
	            boolean keep = true;
		
	            // interface methods already implemented by the concrete class are skipped
	            if (classObj.isInterface() && !classObject.isInterface()) {
                    try {
	                    Method the_method = classObject.getMethod(methodList[i].getName(),
				                methodList[i].getParameterTypes());
	                    if (the_method != null && !(the_method.getDeclaringClass().isInterface()))
	                        keep = false;
                    } catch (NoSuchMethodException e) {
                        // not found on the class; the method is kept
	                } catch (NoSuchMethodError e) {
	                    throw new NoSuchMethodError(MessageBundle.getMessage("CLASSINFO_FLATTENABSTRACT_1") +
				                " " +
				                classObject.getName() +
				                "." +
				                methodList[i].getName() +
				                ".  " +
				                MessageBundle.getMessage("CLASSINFO_FLATTENABSTRACT_2"));
                    }
	            }
		
	            if (keep) methods.add(methodList[i]);
	        }
	    }
	
        addInheritedMethods(methods, collectAbstractMethods(classObj.getSuperclass()));
	    Class[] interfaces = classObj.getInterfaces();
	    for (int i = 0; i < interfaces.length; i++) {
	            addInheritedMethods(methods, collectAbstractMethods(interfaces[i]));
	    }
	    return methods;
    }

    /**
     * Appends each inherited method whose signature is not yet present; earlier entries always
     * win, and final methods are never added.
     */
    private static void addInheritedMethods(Vector methods, Vector inherited) {
        Method candidate = null, old = null;
	    for (int i = 0; i < inherited.size(); i++) {
            boolean add = true;
	        candidate = (Method)inherited.elementAt(i);
            if (!Modifier.isFinal(candidate.getModifiers())) {
		        for (int j = 0; j < methods.size(); j++) {
                    old = (Method)methods.elementAt(j);
                    if (sameSignature(candidate, old)) {
           		        add = false;
			        break;
                    }
                }
		        if (add) methods.add(candidate);
	        }
	    }
    }
	
    /**
     * Compares name and parameter type names as strings; return types are ignored, and classes
     * from different loaders with the same name count as equal.
     */
    private static boolean sameSignature(Method m1, Method m2) {
	    if (!m1.getName().equals(m2.getName()))
	        return false;
	    Class[] p1 = m1.getParameterTypes();
	    Class[] p2 = m2.getParameterTypes();
		if (p1.length != p2.length)
		    return false;
		for (int i = 0; i < p1.length; i++) {
		    if (!p1[i].getName().equals(p2[i].getName())) 
		        return false;
		}
		return true;
    }


    private static Class throwableClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
