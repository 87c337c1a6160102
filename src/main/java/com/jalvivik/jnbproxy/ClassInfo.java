/*
 * Builds reflective metadata for one Java class, loaded through ClassRegistry, and keeps it in
 * public fields: names of the superclass, interfaces, modifiers, enclosing and nested classes,
 * plus FieldInfo, MethodInfo and ConstructorInfo wrappers for public members. Methods are kept
 * once per name and parameter-type list, using hasSameSignature. For interfaces and abstract
 * classes, collectInheritedMethods walks ancestors recursively and addInheritedMethods merges what
 * it finds without duplicates. classInfoDump then flattens everything into a jagged string array.
 * Java class-loading errors are rethrown as the bridge's own exception types.
 */
package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.ClassRegistry;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.util.EnumHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * The ClassInfo class contains metadata information for one Java class, including inherited methods.
 */
public final class ClassInfo implements BridgeThrowable {
	
  /** Class name */
	public String				className;
  /** Name of superclass */
	public String				superclassName;
  /** List of interfaces */
	public String[]				interfaces;
  /** TRUE for interface */
	public boolean				isInterface;
  /** Modifiers */
	public String[]				modifiers;
 	  /** TRUE for exceptions and errors */
  public boolean          		isThrowable;
  /** TRUE for nested classes */
	public boolean				isNested;
  /** Name of enclosing class */
	public String 				enclosingClassName;	
  /** TRUE for enums */
	public boolean				isEnum;
  /** TRUE for classes with nested enums */
	public boolean				hasNestedEnums;
	/**
	 * Names of the classes declared directly inside this class, in getDeclaredClasses order.
	 */
	public String[]				nestedClasses;
	/**
	 * Public fields declared by this class itself; inherited fields are not gathered.
	 */
	public FieldInfo[]			fields;
  /** Public methods of this class */
	public MethodInfo[]			methods;
	/**
	 * Public constructors declared by the class, wrapped in the order reflection returns them.
	 */
	public ConstructorInfo[]	constructors;
	/**
	 * Filled from EnumHelper.getEnumNames and written as the last row of classInfoDump.
	 */
	public String[]				enumNames;	
	
	/**
	 * Kept so that collectInheritedMethods can ask, through getMethod, whether an interface method
	 * is already implemented by a class.
	 */
	public Class				classObject;
	
	/**
	 * Every field is set in one pass; if loading or reflection throws one of the four caught Java
	 * errors, the object is never returned.
	 */
	public ClassInfo(String className) throws com.jalvivik.jnbcore.ClassNotFoundException,
											  com.jalvivik.jnbcore.NoClassDefFoundError,
											  com.jalvivik.jnbcore.UnsupportedClassVersionError,
											  com.jalvivik.jnbcore.VerifyError {
		this.className = className;

		try {					
			// Loaded with the class loader that loaded ClassInfo itself.
			Class classObject = ClassRegistry.getClass(className, this.getClass().getClassLoader());
			this.classObject = classObject;

			Class superclass = classObject.getSuperclass();
			if (superclass != null) {
		   		superclassName = superclass.getName();
			} else
				superclassName = null;
			
			Class[] intlist = classObject.getInterfaces();
			interfaces = new String[intlist.length];

			for (int i = 0; i < intlist.length; i++) 
				interfaces[i] = intlist[i].getName();
				
			isInterface = classObject.isInterface();

			modifiers = ModifierNames.describe(classObject.getModifiers());

      // Throwable itself and every subclass count as throwable.
      isThrowable = Throwable.class.isAssignableFrom(classObject);

      // getDeclaringClass is null for top-level classes, so those get isNested false and no
      // enclosing name.
      Class enclosingClass = classObject.getDeclaringClass();
      if (enclosingClass != null) {
        isNested = true;
        enclosingClassName = enclosingClass.getName();
      } else {
        isNested = false;
        enclosingClassName = null;
      }
      
      isEnum = EnumHelper.isEnumClass(classObject);
      enumNames = EnumHelper.getEnumNames(classObject);

			// fields
			
			Field[] declaredFields = classObject.getDeclaredFields();
			Vector  fieldv = new Vector();
			for (int i = 0; i < declaredFields.length; i++) {
				if (java.lang.reflect.Modifier.isPublic(declaredFields[i].getModifiers()) && !java.lang.reflect.Modifier.isPrivate(declaredFields[i].getModifiers())) {
					fieldv.add(declaredFields[i]);
				}
			}
			
			fields = new FieldInfo[fieldv.size()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new FieldInfo((Field)fieldv.elementAt(i));
			}
			
			// methods

			Method[] methodsArray = classObject.getDeclaredMethods();
			// getDeclaredMethods can report two methods with the same name and parameters but
			// different return types (covariant overrides), so mvector keeps one per signature.
			// Example: Foo clone() and Object clone(); whichever comes first, the Object-returning
			// one ends up stored, since Object.isAssignableFrom(Foo) is true and the reverse test
			// is false.
			Vector mvector = new Vector();
			Method tempm1, tempm2;
			boolean foundMethod;
			for (int u = 0; u < methodsArray.length; u++) {

				if (java.lang.reflect.Modifier.isPublic(methodsArray[u].getModifiers()) && !java.lang.reflect.Modifier.isPrivate(methodsArray[u].getModifiers())) {
					foundMethod = false;
					tempm1 = methodsArray[u];
					
					for (int x=0; x<mvector.size(); x++) {
						tempm2 = (Method)mvector.elementAt(x);

						if (hasSameSignature(tempm1, tempm2)) {
							foundMethod = true;
							
							if (preferMethod(classObject, tempm1))
								mvector.setElementAt(tempm1, x);
															
							// We prefer a return type that is a superclass of the other.
							if (tempm1.getReturnType().isAssignableFrom(tempm2.getReturnType())) {
								mvector.setElementAt(tempm1, x);
								break;
							}
						}
					}
					
					// No stored method had this signature, so it is added as new.
					if (foundMethod == false)
						mvector.add(methodsArray[u]);
				}
			}

			// For interfaces and abstract classes, also gather the public methods
			// inherited from the superclass and the implemented interfaces.
			if (classObject.isInterface()) {

				// Interfaces have no superclass, so only the superinterfaces are walked.
				for (int x = 0; x < intlist.length; x++) {
					Vector intMeths = collectInheritedMethods(intlist[x]);

					addInheritedMethods(mvector, intMeths);
					
				}
			} else if (java.lang.reflect.Modifier.isAbstract(classObject.getModifiers())) {
				// collectInheritedMethods returns nothing for a concrete class, so the superclass
				// walk stops at the first concrete ancestor.
				Vector superMeths = collectInheritedMethods(classObject.getSuperclass());
				
				addInheritedMethods(mvector, superMeths);
				
				for (int x = 0; x < intlist.length; x++) {
					Vector intMeths = collectInheritedMethods(intlist[x]);

					addInheritedMethods(mvector, intMeths);
					
				}
			}

			// MethodInfo entries follow mvector order: declared methods first, then inherited
			// ones.
			methods = new MethodInfo[mvector.size()];
			for (int i = 0; i < methods.length; i++) {
				methods[i] = new MethodInfo((Method)mvector.elementAt(i));
			}
			
			// constructors

			Constructor[] constructorsArray = classObject.getDeclaredConstructors();
			Vector cvector = new Vector();
			for (int i = 0; i < constructorsArray.length; i++) {
				if (java.lang.reflect.Modifier.isPublic(constructorsArray[i].getModifiers()) && !java.lang.reflect.Modifier.isPrivate(constructorsArray[i].getModifiers())) {
					cvector.add(constructorsArray[i]);
				}
			}
					
			constructors = new ConstructorInfo[cvector.size()];
			
			for (int i = 0; i < constructors.length; i++) {
				constructors[i] = new ConstructorInfo((Constructor)cvector.elementAt(i));
			}
			
			// Set to true if EnumHelper reports any declared class as an enum.
			hasNestedEnums = false;
			Class[] ca = classObject.getDeclaredClasses();
			Vector vnames = new Vector();
			
			for (int i = 0; i < ca.length; i++) {
				vnames.add(ca[i].getName());
				if (EnumHelper.isEnumClass(ca[i]))
					hasNestedEnums = true;
			}
			
			nestedClasses = new String[vnames.size()];
			for (int i = 0; i < nestedClasses.length; i++) 
				nestedClasses[i] = (String)vnames.elementAt(i);
			
		} catch (java.lang.ClassNotFoundException cnf) {
			// ClassNotFound and NoClassDefFound keep the original message; the version and verify
			// errors carry only the class name.
			throw new com.jalvivik.jnbcore.ClassNotFoundException(cnf.getMessage());
		} catch (java.lang.NoClassDefFoundError ndef) {
			throw new com.jalvivik.jnbcore.NoClassDefFoundError(ndef.getMessage());
		} catch (java.lang.UnsupportedClassVersionError ucv) {
			throw new com.jalvivik.jnbcore.UnsupportedClassVersionError(className);
		} catch (java.lang.VerifyError ve) {
			throw new com.jalvivik.jnbcore.VerifyError(className);
		}
	}
		
  // No method is currently preferred on grounds other than its return type.
  private static boolean preferMethod(Class classObject, Method m) {
  	return false;
  }

	public String[][] classInfoDump() {
		// Row count is 4 header rows, 2 per field, 3 per method, 3 per constructor, plus 1 enum
		// row. Example: 1 field, 2 methods, 0 constructors gives 13 rows: field rows 4-5, method
		// rows 6-11, enum names at 12.
		String[][] ss = new String[5 + (2 * fields.length) + (3 * methods.length) + (3 * constructors.length)][];
				
		ss[0] = new String[10];
		ss[0][0] = className;
		// Stays a real null when there is no superclass, while entry 7 below becomes the text
		// "null" through String.valueOf.
		ss[0][1] = superclassName;
		ss[0][2] = String.valueOf(fields.length);
		ss[0][3] = String.valueOf(methods.length);
		ss[0][4] = String.valueOf(constructors.length);
		ss[0][5] = String.valueOf(isThrowable);
		ss[0][6] = String.valueOf(isNested);
		ss[0][7] = String.valueOf(enclosingClassName);
		ss[0][8] = String.valueOf(isEnum);
		ss[0][9] = String.valueOf(hasNestedEnums);
		
		// Rows 1 to 3 share the field arrays rather than copies, so changing a row changes this
		// object too.
		ss[1] = interfaces; //interfaces count: interfaces.length
		ss[2] = modifiers;
		
		ss[3] = nestedClasses;
		
		int c = 4;
		
		for (int u = 0; u < fields.length; u++) {
			// Field rows hold 4 entries, method rows 5 and constructor rows only 2, so readers
			// must switch on the kind in entry 0.
			ss[c+(2*u)] = new String[4];
			ss[c+(2*u)][0] = "field";
			ss[c+(2*u)][1] = fields[u].name;
			ss[c+(2*u)][2] = fields[u].type;
			ss[c+(2*u)][3] = fields[u].modifiers;
			ss[c+(2*u)+1] = fields[u].annotations;
		}
		// c now points at the first method row.
		c = c + 2 * fields.length;
		
		for (int u = 0; u < methods.length; u++) {
			ss[c+(3*u)] = new String[5];
			ss[c+(3*u)][0] = "method";
			ss[c+(3*u)][1] = methods[u].name;
			ss[c+(3*u)][2] = methods[u].returnType;
			if (methods[u].isVarArgs)
				ss[c+(3*u)][3] = "true";
			else
				ss[c+(3*u)][3] = "false";
			ss[c+(3*u)][4] = String.valueOf(methods[u].isStatic);
			ss[c+(3*u)+1] = methods[u].parameterTypes;
			ss[c+(3*u)+2] = methods[u].exceptionTypes;
		}
		c = c + 3 * methods.length;
		
		// Constructor rows hold only the kind and the varargs flag; parameter and exception types
		// follow in the next two rows.
		for (int u = 0; u < constructors.length; u++) {
			ss[c+(3*u)] = new String[2];
			ss[c+(3*u)][0] = "constructor";
			if (constructors[u].isVarArgs)
				ss[c+(3*u)][1] = "true";
			else
				ss[c+(3*u)][1] = "false";			
			ss[c+(3*u)+1] = constructors[u].parameterTypes;
			ss[c+(3*u)+2] = constructors[u].exceptionTypes;
		}
		c = c + 3 * constructors.length;
		
		// After the three loops c equals the last index, 4 + 2f + 3m + 3c.
		ss[c] = enumNames;
		
		return ss;
  }
		
	// Collects the public methods of an interface or abstract class and of its
	// ancestors, skipping interface methods that this class already implements
	// in a class.
	private Vector collectInheritedMethods(Class classObject) {
		// Returns an empty vector for null, which ends the walk past an interface or past Object,
		// and for concrete classes.
		Vector tempMethodVector = new Vector();
		Method tempMethods[];
		Class interfaceClasses[];
		
		if (classObject == null) 
			return tempMethodVector;
			
		if (!classObject.isInterface() && ! Modifier.isAbstract(classObject.getModifiers()))
			return tempMethodVector;
		
		tempMethods = classObject.getDeclaredMethods();
		for (int i = 0; i < tempMethods.length; i++) {
			if (Modifier.isPublic(tempMethods[i].getModifiers())) {
				// Applies only when the described class is itself a class; getMethod also finds
				// inherited public methods, so a match declared in any class means the interface
				// method is already covered.
				if (classObject.isInterface() && !this.classObject.isInterface()){
					try {
						Method temp = this.classObject.getMethod(tempMethods[i].getName(), tempMethods[i].getParameterTypes());
						if ((temp != null) && (!temp.getDeclaringClass().isInterface()))
							continue;
					} catch (java.lang.NoSuchMethodException nose1) {
						// Not implemented in a class; keep the interface method.
					} catch (java.lang.NoSuchMethodError nose2) {
						// Rethrown with message bundle text naming the class and method.
						throw new java.lang.NoSuchMethodError(
							MessageBundle.getMessage("CLASSINFO_FLATTENABSTRACT_1") + 
							" " + this.classObject.getName() +
							"." + tempMethods[i].getName() + ".  " + 
							MessageBundle.getMessage("CLASSINFO_FLATTENABSTRACT_2"));
					}
				}
				
				tempMethodVector.add(tempMethods[i]);
			}
		}

		// Superclass methods are merged before superinterface methods, and the first method stored
		// for a signature wins.
		addInheritedMethods(tempMethodVector, collectInheritedMethods(classObject.getSuperclass()));
		interfaceClasses = classObject.getInterfaces();
		for (int i = 0; i < interfaceClasses.length; i++) {
			addInheritedMethods(tempMethodVector, collectInheritedMethods(interfaceClasses[i]));
		}
		return tempMethodVector;
	}

	// Adds to tempMethods each method of candidates that has no method with the same
	// signature there yet, skipping final methods declared in public classes.
	private static void addInheritedMethods(Vector tempMethods, Vector candidates) {
		boolean foundMethod = false;
		Method mTemp = null;
		Method mTemp2 = null;
		for (int u = 0; u < candidates.size(); u++) {
			foundMethod = false;
			mTemp = (Method)candidates.elementAt(u);

			// Final methods declared in public classes are never added.
			if (!(Modifier.isFinal(mTemp.getModifiers()) && Modifier.isPublic(mTemp.getDeclaringClass().getModifiers()))) {
				for (int x = 0; x < tempMethods.size(); x++) {
					mTemp2 = (Method)tempMethods.elementAt(x);
					if (hasSameSignature(mTemp, mTemp2)) {
						foundMethod = true;
						break;
					}
				}
				
				if (!foundMethod)
					tempMethods.add(mTemp);
			}
		}
	}
	
	/**
	 * Compares only names and parameter type names, never return types. Example: foo(int) and
	 * foo(Integer) differ, since "int" is not "java.lang.Integer".
	 */
	private static boolean hasSameSignature (Method m1, Method m2) {
		if (m1.getName().equals(m2.getName())) {
			Class[] c1 = m1.getParameterTypes();
			Class[] c2 = m2.getParameterTypes();
			if (c1.length == c2.length) {				
				for (int i = 0; i < c1.length; i++) {
					if (!(c1[i].getName().equals(c2[i].getName()))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

}
