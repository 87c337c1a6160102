/*
 * Resolves class names to Java classes for a Java/.NET bridge. A lookup first checks a cache kept
 * per context class loader, then the context and registry class loaders, and only when allowed
 * generates a proxy class from a parsed .NET class description and defines it through
 * ProxyClassLoader. Proxy generation recurses, so a missing superclass and each kept interface are
 * defined before the class that uses them, and it records a by-value code when it meets a by-value
 * marker interface. Static sets and tables hold names marked present, recorded superclass chains,
 * cached substitute proxy names and by-value codes; the shown code only adds to them and never
 * removes entries.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbproxy.DotNetClassInfo;
import com.jalvivik.jnbproxy.DotNetConstructorInfo;
import com.jalvivik.jnbproxy.DotNetFieldInfo;
import com.jalvivik.jnbproxy.DotNetMemberParseException;
import com.jalvivik.jnbproxy.DotNetMethodInfo;
import com.jalvivik.jnbproxy.DotNetPropertyInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Registry of proxy classes.  Finds proxy classes, generating .NET proxies
 * on demand, and keeps the superclass chains and the byValueCode
 * associated with a given class.
 */
public abstract class DotNetClassRegistry
    implements ProxyClassSource, ObjectHandleSource
{
    /**
     * Thrown when the running Java version cannot be determined.
     */
    public static class RegistryException
        extends RuntimeException
    {
        public RegistryException(String message)
        {
            super(message);
        }
    }

    /**
     * Cache of classes by name, kept per context class loader.  The cache
     * of a newly seen loader is seeded with System.Object if that class
     * can be loaded.
     */
    private static class ClassLoaderCache
    {
        /**
         * Maps each context class loader to its own name-to-Class table, so one name can resolve
         * to different classes under different loaders.
         */
        private Hashtable loaderCaches;

        public ClassLoaderCache()
        {
            this.loaderCaches = new Hashtable();
        }

        /**
         * Synchronized so that two threads meeting a new loader at the same time create only one
         * table. When System.Object cannot be loaded it is silently left out, so the new table may
         * start empty.
         */
        private synchronized Hashtable getLoaderCache()
        {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Hashtable loaderCache = (Hashtable)this.loaderCaches.get(classLoader);
            if (loaderCache == null)
            {
                loaderCache = new Hashtable();
                try
                {
                    // Loaded with initialize set to false, so no static initializer of
                    // System.Object runs during this lookup.
                    loaderCache.put("System.Object", Class.forName("System.Object", false, classLoader));
                }
                catch (java.lang.ClassNotFoundException ex)
                {
                }
                this.loaderCaches.put(classLoader, loaderCache);
            }
            return loaderCache;
        }

        /**
         * Only successful lookups are cached; a name that fails is tried again through
         * Class.forName on every call and yields null each time.
         */
        public final Class findClass(Object key)
        {
            Hashtable loaderCache = this.getLoaderCache();
            Class foundClass = (Class)loaderCache.get(key);
            if (foundClass != null)
            {
                return foundClass;
            }
            else
            {
                try
                {
                    foundClass = Class.forName((String)key, false, Thread.currentThread().getContextClassLoader());
                    loaderCache.put(key, foundClass);
                    return foundClass;
                }
                catch (java.lang.ClassNotFoundException ex)
                {
                    return null;
                }
            }
        }

        /**
         * Stores into the table of the current context loader, even when the class came from
         * another loader, as getClass does with classes found through the registry's own loader.
         */
        public final synchronized void putClass(Object key, Object foundClass)
        {
            Hashtable loaderCache = this.getLoaderCache();
            loaderCache.put(key, foundClass);
        }

        /**
         * Same lookup as findClass but reports only whether the class exists; any key already in
         * the table counts, whatever value it maps to.
         */
        public final boolean containsOrLoadClass(Object key)
        {
            Hashtable loaderCache = this.getLoaderCache();
            if (loaderCache.containsKey(key))
            {
                return true;
            }
            else
            {
                try
                {
                    Class foundClass = Class.forName((String)key, false, Thread.currentThread().getContextClassLoader());
                    loaderCache.put(key, foundClass);
                    return true;
                }
                catch (java.lang.ClassNotFoundException ex)
                {
                    return false;
                }
            }
        }
    }

    /**
     * Shared by every registry lookup and by proxy generation, including the recursive superclass
     * and interface loads.
     */
    private static ClassLoaderCache classCache = new ClassLoaderCache();

    /**
     * Names marked through setPresent; isPresent accepts them even when no class can be loaded for
     * them, so filterInterfaces keeps them and loadDotNetClass then generates them.
     */
    private static HashSet presentNames = new HashSet();

    /**
     * Names that isPresent accepts without any class loading or cache lookup.
     */
    private static HashSet builtinNames = new HashSet();
    static
    {
        builtinNames.add("System.Object");
        builtinNames.add("System.DotNetString");
        builtinNames.add("System.DotNetArray");
        builtinNames.add("System.DotNetEnum");
        builtinNames.add("System.BoxedValue");
        builtinNames.add("System.BoxedInt");
        builtinNames.add("System.BoxedShort");
        builtinNames.add("System.BoxedLong");
        builtinNames.add("System.BoxedFloat");
        builtinNames.add("System.BoxedDouble");
        builtinNames.add("System.BoxedBoolean");
        builtinNames.add("System.BoxedSByte");
        builtinNames.add("System.BoxedChar");
        builtinNames.add("com.jalvivik.jnbcore.DotNetObjectBase");
        builtinNames.add("com.jalvivik.jnbcore.DotNetWrapper");
    }

    /**
     * Is this the Tiger or later release?
     */
    public static boolean isRunningTiger = isJavaVersionAtLeast15();

    /**
     * Reads the first two numbers of java.version, missing ones as 0. "1.5.0" gives 1 and 5 and
     * returns true, "1.4.2" returns false, and "17.0.2" and "17" return true from the first number.
     * A suffix such as "-ea" is dropped first, so "21-ea" gives 21.
     */
    private static boolean isJavaVersionAtLeast15()
    {
        // This runs while the class is being initialized, so a RegistryException here fails that
        // initialization and the first use of the registry raises ExceptionInInitializerError.
        String fullVersion = System.getProperty("java.version");
        if (fullVersion == null)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_1"));
        }
        // Cuts at the first character that is neither digit nor dot and pads with ".0.0", so
        // "1.8.0_292" becomes "1.8.0.0.0" and a lone major number still has a minor part to read.
        fullVersion = fullVersion.replaceAll("[^0-9.].*", "") + ".0.0";
        int firstDotIndex = fullVersion.indexOf('.');
        if (firstDotIndex == -1)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_2"));
        }
        int secondDotIndex = fullVersion.indexOf('.', firstDotIndex + 1);
        if (secondDotIndex == -1)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_3"));
        }
        String firstDigitString = fullVersion.substring(0, firstDotIndex);
        if (firstDigitString == null)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_4"));
        }
        String secondDigitString = fullVersion.substring(firstDotIndex + 1, secondDotIndex);
        if (secondDigitString == null)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_5"));
        }
        int firstDigit;
        int secondDigit;
        try
        {
            // A version that starts with a non-digit is cut to nothing, leaving ".0.0" and an
            // empty first part, so parsing fails here and a RegistryException is thrown.
            firstDigit = Integer.parseInt(firstDigitString);
        }
        catch (java.lang.NumberFormatException ex)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_6"));
        }
        try
        {
            secondDigit = Integer.parseInt(secondDigitString);
        }
        catch (java.lang.NumberFormatException ex)
        {
            throw new RegistryException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_TIGERTEST_7"));
        }
        // From major version 2 upward the minor number is ignored; at major 1 it decides, so
        // "1.8.0.0.0" gives 1 and 8 and returns true.
        if (firstDigit > 1)
        {
            return true;
        }
        else if (firstDigit == 1 && secondDigit >= 5)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True for built-in names, for classes that can be found without
     * generating a .NET proxy, and for names marked as present.
     */
    public static boolean isPresent(String className)
    {
        if (builtinNames.contains(className))
        {
            return true;
        }
        else
        {
            // Passing false means this check never generates a proxy, but any class it does find
            // is cached as a side effect. presentNames is only consulted when no class can be
            // found.
            return (DotNetClassRegistry.getClass(className, false) != null || presentNames.contains(className));
        }
    }

    /**
     * Marks a name present without loading anything; nothing in the registry unmarks it.
     */
    public static void setPresent(String className)
    {
        presentNames.add(className);
    }

    /**
     * The lookup that may generate and define a .NET proxy when no class loader can supply the
     * class.
     */
    public static Class getClass(String className)
    {
        return getClass(className, true);
    }

    /**
     * Returns null when the class is neither loadable nor, with needToLoadDotNet set, generatable.
     * A generated class is cached, so later lookups reuse it instead of building it again.
     */
    public static Class getClass(String className, boolean needToLoadDotNet)
    {
        Class foundClass = classCache.findClass(className);
        if (foundClass == null)
        {
            try
            {
                try
                {
                    // findClass has already tried the context loader; when that fails again the
                    // registry's own loader is tried, and a class found there is cached under the
                    // current context loader.
                    foundClass = Class.forName(className, false,
                        Thread.currentThread().getContextClassLoader());
                }
                catch (java.lang.ClassNotFoundException ex)
                {
                    foundClass = Class.forName(className, false,
                        DotNetClassRegistry.class.getClassLoader());
                }
                classCache.putClass(className, foundClass);
            }
            catch (java.lang.ClassNotFoundException ex)
            {
                if (needToLoadDotNet)
                {
                    try
                    {
                        // Generation failures, such as a description that cannot be parsed or an
                        // IOException while baking, arrive here as ClassNotFoundException and turn
                        // into a null result.
                        foundClass = DotNetClassRegistry.loadDotNetClass(className);
                        classCache.putClass(className, foundClass);
                    }
                    catch (java.lang.ClassNotFoundException ex2)
                    {
                        foundClass = null;
                    }
                }
                else
                {
                    foundClass = null;
                }
            }
        }
        return foundClass;
    }

    /**
     * Builds and defines a proxy for className and returns it. Callers cache the returned class;
     * this method itself only caches the superclasses and interfaces it generates along the way.
     */
    private static Class loadDotNetClass(String className)
        throws java.lang.ClassNotFoundException
    {
        DotNetClassInfo classInfo;
        try
        {
            classInfo = new DotNetClassInfo(ClassNameMapper.getClassDescription(className));
        }
        catch (DotNetMemberParseException ex)
        {
            throw new java.lang.ClassNotFoundException(className);
        }
        // The superclass is made loadable first, generating it recursively when needed, so it
        // already exists when the new class is defined; a null mapped name skips this step.
        String superclassName = ClassNameMapper.toJavaName(classInfo.superclassName);
        if (superclassName != null)
        {
            if (!classCache.containsOrLoadClass(superclassName))
            {
                Class newClass = DotNetClassRegistry.loadDotNetClass(superclassName);
                classCache.putClass(superclassName, newClass);
            }
        }
        // Only markers, DotNetWrapper and present names survive the filter. The filtered list
        // drives only the by-value codes and the recursive loading; the proxy built below receives
        // the unfiltered interface names.
        String[] interfaceNamesToLoad = DotNetClassRegistry.filterInterfaces(ClassNameMapper.toJavaNames(classInfo.interfaces));
        // Adding one to indexOf turns the pubFields, javaBeans and mappedCollection marker names
        // into codes 1, 2 and 3 and every other name into 0, which setByValueCode ignores. A class
        // that carries several markers ends up in several code sets.
        for (int i = 0; i < interfaceNamesToLoad.length; i++)
        {
            // A by-value marker among them gives the class its by-value kind, which the generators read.
            setByValueCode(ClassNameMapper.toJavaName(classInfo.className), Arrays.asList(new String[] {ByValueMarkers.pubFieldsMarkerName,
                ByValueMarkers.javaBeansMarkerName, ByValueMarkers.mappedCollectionMarkerName}).indexOf(interfaceNamesToLoad[i]) + 1);
            // An interface already cached or loadable is left as it is; otherwise it is generated
            // now, which for a name kept only through setPresent means another recursive proxy
            // build.
            if (!classCache.containsOrLoadClass(interfaceNamesToLoad[i]))
            {
                Class newInterface = DotNetClassRegistry.loadDotNetClass(interfaceNamesToLoad[i]);
                classCache.putClass(interfaceNamesToLoad[i], newInterface);
            }

        }
        try
        {
            JavaProxyClass jpc;
            // An interface proxy gets no superclass, abstract flag or enum details; a class proxy
            // also receives its superclass name, abstract flag, enum flag and enum names.
            if (classInfo.isInterface)
            {
                jpc = new JavaProxyClass(ClassNameMapper.toJavaName(classInfo.className),
                    ClassNameMapper.toJavaNames(classInfo.interfaces),
                    ClassNameMapper.toJavaNames(classInfo.nestedClasses),
                    ClassNameMapper.mapFlags(classInfo.nestedInterfaceFlags),
                    isRunningTiger, false);
            }
            else
            {
                jpc = new JavaProxyClass(ClassNameMapper.toJavaName(classInfo.className),
                    ClassNameMapper.toJavaName(classInfo.superclassName),
                    ClassNameMapper.toJavaNames(classInfo.interfaces),
                    ClassNameMapper.toJavaNames(classInfo.nestedClasses),
                    ClassNameMapper.mapFlags(classInfo.nestedInterfaceFlags),
                    classInfo.isAbstract,
                    false,
                    isRunningTiger,
                    false,
                    classInfo.isEnum,
                    classInfo.enumNames);
            }

            // Each member list adds only the entries whose isGeneratable is true; the others are
            // silently left off the proxy.
            DotNetFieldInfo[] fields = classInfo.fields;
            int i;
            for (i = 0; i < fields.length; i++)
            {
                if (fields[i].isGeneratable())
                {
                    jpc.addField(fields[i].fieldName, fields[i].className,
                        fields[i].modifiers,
                        fields[i].fieldValue, 0);
                }
            }
            DotNetMethodInfo[] methods = classInfo.methods;
            for (i = 0; i < methods.length; i++)
            {
                if (methods[i].isGeneratable())
                {
                    jpc.addMethod(methods[i].modifiers,
                        methods[i].methodName,
                        methods[i].paramClasses,
                        methods[i].returnClass, false);
                }
            }
            DotNetConstructorInfo[] constructors = classInfo.constructors;
            for (i = 0; i < constructors.length; i++)
            {
                if (constructors[i].isGeneratable())
                {
                    jpc.addConstructor(constructors[i].paramClasses, false);
                }
            }
            DotNetPropertyInfo[] properties = classInfo.properties;
            for (i = 0; i < properties.length; i++)
            {
                if (properties[i].isGeneratable())
                {
                    jpc.addProperty(properties[i].modifiers,
                        properties[i].propertyName,
                        properties[i].propertyType,
                        properties[i].hasGetMethod,
                        properties[i].hasSetMethod,
                        properties[i].indexerClasses,
                        0, false);
                }
            }
            // The baked bytes are defined under the Java name of className by the shared
            // ProxyClassLoader instance; an IOException from baking becomes the
            // ClassNotFoundException below.
            byte[] classBytes = jpc.bake().toByteArray();
            return ProxyClassLoader.getInstance().defineClassFromBytes(ClassNameMapper.toJavaName(className),
                classBytes, 0, classBytes.length);
        }
        catch (IOException ex)
        {
            throw new java.lang.ClassNotFoundException(className);
        }
    }

    /**
     * Marker names are always kept. Other names are kept only if isPresent, which never generates
     * a proxy. Duplicates are dropped and first-seen order is kept:
     * ["A","com.jalvivik.jnbcore.DelegateMarker","A","B"] with only A present gives
     * ["A","com.jalvivik.jnbcore.DelegateMarker"].
     */
    static String[] filterInterfaces(String[] names)
    {
        // A linear contains check keeps the output free of duplicates, so the cost grows with the
        // square of the number of names.
        ArrayList outArray = new ArrayList();
        for (int i = 0; i < names.length; i++)
        {
            // The fixed marker names and DotNetWrapper are kept without any presence check, so
            // none of these names triggers a class lookup here.
            if (names[i].equals("com.jalvivik.jnbcore.DelegateMarker"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (names[i].equals("com.jalvivik.jnbcore.EnumProxyMarker"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (names[i].equals("com.jalvivik.jnbcore.ByValuePubFieldsMarker"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (names[i].equals("com.jalvivik.jnbcore.ByValueJavaBeansMarker"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (names[i].equals("com.jalvivik.jnbcore.ByValueMappedCollectionMarker"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (names[i].equals("com.jalvivik.jnbcore.DotNetWrapper"))
            {
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
            else if (DotNetClassRegistry.isPresent(names[i]))
            {
                // isPresent may load and cache the class as a side effect, but it never generates
                // a proxy.
                if (!outArray.contains(names[i]))
                {
                    outArray.add(names[i]);
                }
            }
        }
        String[] outputNames = new String[outArray.size()];
        for (int i = 0; i < outputNames.length; i++)
        {
            outputNames[i] = (String)outArray.get(i);
        }
        return outputNames;
    }

    static {
        // Assigned in a static block placed ahead of its declaration. The declaration below has no
        // initializer, so it keeps this table; giving it an initializer such as null would
        // overwrite the table after this block runs.
        superclassChains = new Hashtable();
    }

    private static Hashtable superclassChains;

    /**
     * Records the chain of superclass names for the given Java name.
     */
    public static void setSuperclassChain(String javaName, String[] superclassChain)
    {
        // Replaces any chain already recorded for the name. getSubstituteProxy walks the array
        // from the start, so an earlier entry wins over a later one.
        superclassChains.put(javaName, superclassChain);
    }

    /**
     * Caches the substitute chosen for each proxy name. It is keyed by proxy name alone, so a
     * later call with a different javaName still gets the first answer.
     */
    private static Hashtable substituteProxies = new Hashtable();

    /**
     * Returns the proxy name itself if it is present.  Otherwise returns
     * the first present name in the superclass chain recorded for the
     * Java name, remembering it for later calls.  If no name can be
     * found, returns "java.lang.Object".
     */
    public static String getSubstituteProxy(String proxyName, String javaName)
    {
        if (isPresent(proxyName))
        {
            return proxyName;
        }
        String foundName = (String)substituteProxies.get(proxyName);
        if (foundName != null)
        {
            return foundName;
        }
        // A chain must have been recorded for javaName through setSuperclassChain before a proxy
        // that is not present is looked up, because the array is read here without a null check.
        String[] superclassChain = (String[])superclassChains.get(javaName);
        for (int i = 0; i < superclassChain.length; i++)
        {
            if (isPresent(superclassChain[i]))
            {
                substituteProxies.put(proxyName, superclassChain[i]);
                return superclassChain[i];
            }
        }
        // The java.lang.Object fallback is not cached, so the chain is scanned again on the next
        // call for the same proxy name.
        return "java.lang.Object";
    }

    /**
     * One set per by-value code; a name may sit in more than one of them.
     */
    private static HashSet byValueCode1Names = new HashSet();
    private static HashSet byValueCode2Names = new HashSet();
    private static HashSet byValueCode3Names = new HashSet();

    /**
     * Code 0 means no by-value kind and is ignored. Codes outside 0 to 3 raise DotNetSideException
     * with the code appended to the message.
     */
    public static void setByValueCode(String javaName, int code)
    {
        switch (code)
        {
            case 0 :
                return;
            case 1 :
                byValueCode1Names.add(javaName);
                return;
            case 2 :
                byValueCode2Names.add(javaName);
                return;
            case 3 :
                byValueCode3Names.add(javaName);
                return;
            default :
                throw new DotNetSideException(MessageBundle.getMessage("DOTNETCLASSREGISTRY_SETBYVALUECODE") + " " + code);
        }
    }

    /**
     * Checks the sets in ascending order, so a name given code 2 and later code 1 reports 1; names
     * never set report 0.
     */
    public static int getByValueCode(String javaName)
    {
        if (byValueCode1Names.contains(javaName))
        {
            return 1;
        }
        else if (byValueCode2Names.contains(javaName))
        {
            return 2;
        }
        else if (byValueCode3Names.contains(javaName))
        {
            return 3;
        }
        else
        {
            return 0;
        }
    }
}
