package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ObjectType;

/**
 * AbstractJavaProxyClass.java
 * 
 * This class contains methods common to creating proxy classes of objects 
 * and callback proxy classes of delegates.
 *
 */
abstract class AbstractJavaProxyClass implements Constants, IJavaProxyClass {

  /**
   * The ClassGen of the proxy class that is being assembled.
   */
  protected ClassGen cg; // the ClassGen of the class in question
  
  /**
   * The ConstantPoolGen of cg.
   */
  protected ConstantPoolGen cp; // the ConstantPoolGen of cg
  
  /**
   * The InstructionFactory of cg.
   */
  protected InstructionFactory factory; // the Factory for cg
  
  /**
   * The name of the proxy class. This field is used to determine if
   * the proxy class is an inner class.
   */
  protected String name; // name of this proxy class

  /**
   * The qualified name of the base class of the proxy class.
   */
  protected String parent; // most immediate .NET analogue class

  /**
   * Whether or not the proxy class represents an interface on the .NET side.
   */
  protected boolean isInterface; // true when this proxy class represents an interface on the .NET side
  
  /**
   * The name of the default superclass of proxy classes.
   */
  protected static final String DOTNETOBJECTBASE = "com.jalvivik.jnbcore.DotNetObjectBase";
  
  /**
   * Name used for the internal constructor marker.
   */
  protected static final String MARKER = "marker";
  
  /**
   * String corresponding to <init>, the name of the constructor in 
   * Java bytecodes.
   */
  protected static final String INIT = "<init>";
  
  /**
   * The ObjectType corresponding to the com.jalvivik.jnbcore.InternalConstructorMarker type.
   */
  protected static final ObjectType MARKER_TYPE = new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");
  
  /**
   * A lock used to prevent the construction of more than one proxy class concurrently.
   */
  private static final Object lock = new Object();

  /**
   * Base constructor for a proxy. 
   * <br><br>
   * Java proxy classes are derived from DotNetObjectBase, directly or
   * indirectly via substitute proxy class, unless another parent is given.
   * <br><br>
   * When a class is nested, it is an inner class. Inner classes are public and static.
   * 
   * @param className 
   * The name of the class represented by this proxy.
   * 
   * @param parent
   * The name of the superclass of this proxy.
   * 
   * @param classInterfaces
   * The interfaces implemented by this proxy.
   * 
   * @param isAbstract
   * Whether or not the target of this proxy is abstract. 
   * 
   * @param isInterface
   * Whether or not the target of this proxy is an interface.
   * 
   * @param isDotNetBacked
   * Whether or not this is a proxy of a .NET object.
   * 
   * @param finalIfConcrete
   * Whether the class is made final when it is neither abstract nor an interface.
   * 
   */
  protected AbstractJavaProxyClass(String className, String parent, String[] classInterfaces, boolean isAbstract, boolean isInterface, boolean isDotNetBacked, boolean finalIfConcrete) {
    // Passes an empty, non-null inner-class array, so a nested proxy still records its own
    // enclosing entries. isFinal and direct are false.
    this(className, parent, classInterfaces, new String[0], new boolean[0], isAbstract, isInterface, false, isDotNetBacked, finalIfConcrete, false);
  } // AbstractJavaProxyClass
  
  /**
   * Base constructor for a proxy. 
   * <br><br>
   * Java proxy classes are derived from DotNetObjectBase, directly or
   * indirectly via substitute proxy class, unless another parent is given.
   * <br><br>
   * When a class is nested, it is an inner class. Inner classes are public and static, 
   * with an InnerClasses attribute to document them.
   * 
   * @param className 
   * The name of the class represented by this proxy.
   * 
   * @param parent
   * The name of the superclass of this proxy.
   * 
   * @param classInterfaces
   * The interfaces implemented by this proxy.
   * 
   * @param innerClasses
   * The inner classes and interfaces documented in this proxy.
   * 
   * @param innerIsInterface
   * Indicates if the inner classes associated with this proxy are interfaces (true) or not (false).
   * 
   * @param isAbstract
   * Whether or not the target of this proxy is abstract. 
   * 
   * @param isInterface
   * Whether or not the target of this proxy is an interface.
   * 
   * @param isDotNetBacked
   * Whether or not this is a proxy of a .NET object.
   * 
   * @param finalIfConcrete
   * Whether the class is made final when it is neither abstract nor an interface.
   * 
   */
  protected AbstractJavaProxyClass(String className, String parent, String[] classInterfaces, String[] innerClasses, boolean[] innerIsInterface, boolean isAbstract, boolean isInterface, boolean isDotNetBacked, boolean finalIfConcrete) {    	
    // Same as the full constructor, with isFinal and direct both false.
    this(className, parent, classInterfaces, innerClasses, innerIsInterface,  isAbstract, isInterface, false, isDotNetBacked, finalIfConcrete, false);
  } // AbstractJavaProxyClass
  
  /**
   * Base constructor for a proxy. 
   * <br><br>
   * Java proxy classes are derived from DotNetObjectBase, directly or
   * indirectly via substitute proxy class, unless another parent is given.
   * <br><br>
   * When a class is nested, it is an inner class. Inner classes are public and static, 
   * with an InnerClasses attribute to document them.
   * 
   * @param className 
   * The name of the class represented by this proxy.
   * 
   * @param parent
   * The name of the superclass of this proxy.
   * 
   * @param classInterfaces
   * The interfaces implemented by this proxy.
   * 
   * @param innerClasses
   * The inner classes and interfaces documented in this proxy.
   * 
   * @param innerIsInterface
   * Indicates if the inner classes associated with this proxy are interfaces (true) or not (false).
   * 
   * @param isAbstract
   * Whether or not the target of this proxy is abstract. 
   * 
   * @param isInterface
   * Whether or not the target of this proxy is an interface.
   * 
   * @param isFinal
   * Whether the target of this proxy is final, if known.
   * 
   * @param isDotNetBacked
   * Whether or not this is a proxy of a .NET object.
   * 
   * @param finalIfConcrete
   * Whether the class is made final when it is neither abstract nor an interface.
   * 
   * @param direct
   * When true together with isDotNetBacked, the parent is used as given and the class
   * and its outer class entries get the 0x4000 and final flags.
   */
  protected AbstractJavaProxyClass(String className, String parent, String[] classInterfaces, String[] innerClasses, boolean[] innerIsInterface, boolean isAbstract, boolean isInterface, boolean isFinal, boolean isDotNetBacked, boolean finalIfConcrete, boolean direct) {    	
    // The lock is static, so every proxy construction is serialized, including the registry
    // lookups below.
    synchronized (lock) {
      
      
      this.name = className;
      this.parent = parent;
      this.isInterface = isInterface;

      // A null parent defaults to DotNetObjectBase before any registry resolution.
      if (this.parent == null) {
        this.parent = DOTNETOBJECTBASE;
      }

      int modifiers = ACC_PUBLIC;
      // A final target is never marked abstract, since a class cannot be both.
      if (isAbstract && !isFinal) {
        modifiers |= ACC_ABSTRACT;
      }
      
      if (isInterface) {
        modifiers |= ACC_INTERFACE;
        // ACC_SUPER is cleared for interfaces and set for every class.
        modifiers &= (~ACC_SUPER);
      }
        else {
    		  modifiers |= ACC_SUPER;
      }

      // finalIfConcrete finalizes only classes that are neither interfaces nor abstract. isFinal
      // applies regardless.
      if (isFinal || (finalIfConcrete && !isInterface & !isAbstract)){
  			modifiers |= ACC_FINAL;
      }
      
      // A '$' in the name marks a nested proxy. Nested classes are made static so they need no
      // enclosing instance.
      if (isNested() && !isInterface) {
      	modifiers |= ACC_STATIC;
      }
      
      if (direct && isDotNetBacked) {
      	modifiers = modifiers | ACC_ENUM | ACC_FINAL;
      }
      
	  	classInterfaces = DotNetClassRegistry.filterInterfaces(classInterfaces);
      
      // With both direct and isDotNetBacked, the parent is kept as given. Otherwise resolveParent
      // may swap in a substitute proxy.
      if (!isDotNetBacked || !direct) this.parent =  resolveParent(this.parent); // resolve the link between the immediate parent of this .NET object and the Java class

      	this.cg = new ClassGen(this.name, this.parent, "",	modifiers, classInterfaces);
      	this.cp = cg.getConstantPool();
      
      	int startAt = 0;
		if (innerClasses != null) {
      		// build the InnerClasses attribute; when this class is itself nested,
      		// entries for it and its enclosing classes come first
      		int nlen;
      		if (isNested()) {
      			// Example: for A$B$C the depth is 2, so two entries are reserved ahead of the
      			// listed inner classes.
      			startAt = nestingDepth();
      			nlen = innerClasses.length+startAt;
      		}
      		else {
      			nlen = innerClasses.length;
      		}
      		
      		InnerClass[] ic = new InnerClass[nlen];
      
      		if (isNested()) { // add the InnerClass info for this class so the JVM knows it's an inner class
      			for (int i = 0; i < startAt; i++) {
      				// Level startAt-i-1 runs from outermost to this class. For A$B$C, i=0 gives
      				// A$B and i=1 gives A$B$C.
      				String nestedName = outerName(name, startAt-i-1);
      				
      				int mods = ACC_PUBLIC | ACC_STATIC;
                
      				if (isInterface) {
                  mods |= ACC_ABSTRACT | ACC_INTERFACE;
                  mods &= (~ACC_SUPER);
            	}
      				
      				if (direct && isDotNetBacked) {
      					mods = mods | ACC_ENUM | ACC_FINAL;
      				}
      				// The outer name is everything before the last '$', and the simple name is
      				// everything after it. For A$B$C that is A$B and C.
      				int end = nestedName.lastIndexOf('$');
      				String outerClassName = nestedName.substring(0, end);
      				String innerName = nestedName.substring(outerClassName.length() + 1);
      				int innerInd = cp.addClass(nestedName);
      				int outerInd = cp.addClass(outerClassName);
      				int innerNameInd = cp.addUtf8(innerName);
      				ic[i] = new InnerClass(innerInd, outerInd, innerNameInd, mods);
      			}
      		}
      		
      		for (int i = 0; i < innerClasses.length; i++) {
      			// Listed inner classes are direct members of this class. Each name must start with
      			// name plus one separator, and that prefix is cut off; A$X gives X.
      			// innerIsInterface must be at least as long as innerClasses.
      			String outerClassName = name;
      			String nestedName = innerClasses[i];
      			String innerName = nestedName.substring(outerClassName.length() + 1);
      			
      			int mods = ACC_PUBLIC | ACC_STATIC;
      			if (innerIsInterface[i]) {
              mods |= ACC_ABSTRACT | ACC_INTERFACE;
              mods &= (~ACC_SUPER);
            }
      			ic[startAt+i] = new InnerClass(cp.addClass(nestedName), cp.addClass(outerClassName),  cp.addUtf8(innerName), mods);
      		}
      		
      		// Attribute length is 2 bytes for the count plus 8 per entry, so 3 entries give 26.
      		// With no entries, no attribute is added.
      		if (nlen > 0) {
      			cg.addAttribute(new InnerClasses(cp.addUtf8("InnerClasses"), 2+ic.length*8, ic, cp.getConstantPool()));
      		}
      	}
      	
      	factory = new InstructionFactory(cg,cp);

    } // everything within AbstractJavaProxyClass is now synchronized wrt any other AbstractJavaProxyClass objects
  } // AbstractJavaProxyClass
  
  /**
   * Returns a ByteArrayOutputStream, containing the byte codes
   * that represent the proxy. 
   * 
   * @return
   * The ByteArrayOutputStream containing the bytecodes.
   * 
   * @throws java.io.IOException
   * Described in the documentation of the ClassGen method used.
   * 
   */
  public ByteArrayOutputStream bake() throws java.io.IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Each call serializes the current state of cg, so members added after one bake appear in the
    // next.
    org.apache.bcel.classfile.JavaClass clazz = cg.getJavaClass();
    clazz.dump(baos);
    return baos;
  }

  /**
   * Whether or not the proxy to be created is an inner class.
   * @return
   * true if it is, false otherwise.
   */
  private boolean isNested() {
  		if (name.indexOf('$') != -1) return true;
  		else return false;
  }

	/**
	 * If this class is an inner class, how many levels deep is it?
	 * @return
	 * The number of levels
	 */
  private int nestingDepth() {
  	int count = 0;
  	int len = name.length();
  	for (int i = 0; i < len; i++) {
  		// Depth equals the number of '$' characters. A$B$C gives 2.
  		if (name.charAt(i) == '$') count++;
  	}
  	return count;
  }

	/**
	 * Given the name of an inner class and a level, return the qualified name
	 * of the enclosing class at that level.
	 * <br><br>
	 * outerName(<code>name</code>, 0) returns the name itself; each further level
	 * strips the last '$'-separated part.
	 * <br><br>
	 * <b>Example usage:</b>
	 * <pre>
	 * 
	 * outerName(Outer$Inner$Deep, 0) -> Outer$Inner$Deep
	 * outerName(Outer$Inner$Deep, 1) -> Outer$Inner
	 * outerName(Outer$Inner$Deep, 2) -> Outer
	 * 
	 * </pre>
	 * @param name
	 * The name of the proxy class.
	 * 
	 * @param level
	 * The level in question.
	 * 
	 * @return
	 * The qualified name of the external class.
	 */
  private static String outerName(String name, int level) {
  	// level must not exceed the number of '$' in name. The constructor passes at most
  	// nestingDepth()-1.
  	if (level == 0) return name;
  	int dollar = name.lastIndexOf("$");
  	return outerName(name.substring(0, dollar), level-1);
  	
  }


  /**
   * Ensures that the super name of this proxy maps to a class that exists and is accessible at 
   * this point in time.
   * 
   * @param name
   * The requested superclass of this proxy class.
   * 
   * @return
   * The name of the superclass that is currently accessible.
   */
  private String resolveParent(String name) {
  	// first, ask if the registry already knows about this parent
  	if (DotNetClassRegistry.isPresent(name)) {
  		// A parent the registry already knows is used unchanged. Otherwise the registry supplies a
  		// substitute for this proxy's name.
  		return name;
  	}
    
  	// then, get the substitute proxy class
  	return DotNetClassRegistry.getSubstituteProxy(name, this.name);
  }

} // AbstractJavaProxyClass
