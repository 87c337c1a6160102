package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.util.EnumHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/** Invoker of .NET->J2EE callbacks.
    Receives callback commands from .NET via the dispatcher and
    invokes the target's methods.
*/
public class CallbackInvoker extends CallbackThread
{
	/** The dispatcher from which to extract callback requests. */
	private long dispatcherHandle;
	/** The target of the callback method invocations. */
	private Object target;
	/** Used to cache the return type of the method currently being invoked. */
	private Class returnType = null;

    // This flag is set to true when shutdown() is called.
	/** Used to indicate whether or not to stop the callback thread. */
    private volatile boolean stopRequested = false;

    /**
     * Maps Java wrapper class names to their .NET boxed type names.
     */
    private static Hashtable boxedTypeNames;
    private static Hashtable primitiveTypes;

    /**
     * Keys in these three maps are .NET type names. netToJavaClasses is checked first, so its
     * eight primitives and String never reach the name mapping.
     */
    private static Hashtable netToJavaNames; // types
    /**
     * JNI-style descriptors, used only for the element type of array names.
     */
    private static Hashtable netToJniDescriptors;  // types and array types
    private static Hashtable netToJavaClasses;   // primitive types and String

    /** Cached java.lang.String class reference. */
    static Class cachedStringClass;

    static {
        boxedTypeNames = new Hashtable();
        boxedTypeNames.put("java.lang.Short", "System.BoxedShort");
        boxedTypeNames.put("java.lang.Integer", "System.BoxedInt");
        boxedTypeNames.put("java.lang.Long", "System.BoxedLong");
        boxedTypeNames.put("java.lang.Float", "System.BoxedFloat");
        boxedTypeNames.put("java.lang.Double", "System.BoxedDouble");
        boxedTypeNames.put("java.lang.Byte", "System.BoxedSByte");
        boxedTypeNames.put("java.lang.Character", "System.BoxedChar");
        boxedTypeNames.put("java.lang.Boolean", "System.BoxedBoolean");

        primitiveTypes = new Hashtable();
        primitiveTypes.put("short", Short.TYPE);
        primitiveTypes.put("int", Integer.TYPE);
        primitiveTypes.put("long", Long.TYPE);
        primitiveTypes.put("float", Float.TYPE);
        primitiveTypes.put("double", Double.TYPE);
        primitiveTypes.put("byte", Byte.TYPE);
        primitiveTypes.put("char", Character.TYPE);
        primitiveTypes.put("boolean", Boolean.TYPE);

        netToJavaNames = new Hashtable();
        netToJniDescriptors = new Hashtable();
        netToJavaClasses = new Hashtable();

        netToJavaNames.put("System.Int32", "java.lang.Integer");
        netToJavaNames.put("System.Int64", "java.lang.Long");
        netToJavaNames.put("System.Int16", "java.lang.Short");
        netToJavaNames.put("System.Single", "java.lang.Float");
        netToJavaNames.put("System.Double", "java.lang.Double");

        netToJavaNames.put("System.SByte", "java.lang.Byte");
        netToJavaNames.put("System.Char", "java.lang.Character");
        netToJavaNames.put("System.Boolean", "java.lang.Boolean");
        netToJavaNames.put("System.String", "java.lang.String");

        netToJniDescriptors.put("System.Int32", "I");
        netToJniDescriptors.put("System.Int64", "J");
        netToJniDescriptors.put("System.Int16", "S");
        netToJniDescriptors.put("System.Single", "F");
        netToJniDescriptors.put("System.Double", "D");

        netToJniDescriptors.put("System.SByte", "B");
        netToJniDescriptors.put("System.Char", "C");
        netToJniDescriptors.put("System.Boolean", "Z");
        netToJniDescriptors.put("System.String", "Ljava.lang.String;");

        netToJavaClasses.put("System.Int32", Integer.TYPE);
        netToJavaClasses.put("System.Int64", Long.TYPE);
        netToJavaClasses.put("System.Int16", Short.TYPE);
        netToJavaClasses.put("System.Single", Float.TYPE);
        netToJavaClasses.put("System.Double", Double.TYPE);

        netToJavaClasses.put("System.SByte", Byte.TYPE);
        netToJavaClasses.put("System.Char", Character.TYPE);
        netToJavaClasses.put("System.Boolean", Boolean.TYPE);
        // String is the one non-primitive entry. Loading it here also sets cachedStringClass for
        // later reuse.
        netToJavaClasses.put("System.String",
                (cachedStringClass != null ?
                    cachedStringClass :
                    (cachedStringClass = loadClass("java.lang.String"))));
    }

	/** CallbackInvoker constructor.
		@param dispatcherHandle Long int indicating the dispatcher from which to extract the callback
					    requests.
		@param target The object on which callbacks should be performed.
	*/

    public CallbackInvoker(long dispatcherHandle, Object target) {
        super();
        this.dispatcherHandle = dispatcherHandle;
        this.target = target;
    }

    /**
     * Only sets the flag. run() sees it at the top of its loop, so a thread blocked in
     * waitForCallback stops only after that call returns.
     */
    public void shutdown() {
        stopRequested = true;
    }

    /** Extracts and executes callback requests in a loop. */

    public void run() {
        DotNetCallbackDispatcher dispatcher = null;

        try {
            dispatcher = new DotNetCallbackDispatcher(dispatcherHandle);

            // Every pass rechecks the stop flag, including passes where waitForCallback returned
            // null.
            while (true) {
                // The stop flag is checked before each wait for a callback.
                if (stopRequested) {
                    // kill the callback
                    dispatcher.killCallback();

                    try {
                        // Pause between killCallback and dotNetDispose. An interrupt only shortens
                        // the pause; disposal still follows.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    dispatcher.dotNetDispose();

                    // Stop the thread
                    dispatcher = null;

                    return;
                }

                DotNetCallbackInfo callbackInfo = dispatcher.waitForCallback();

                if (callbackInfo == null)
                    continue;

                handleCallback(dispatcher, callbackInfo);
            }
        } catch (DotNetCallbackDispatcher.DispatcherStoppedException e) {
            // We are shutting down
        } catch (JNBInternalException e) {
            // if the dispatcher is gone then kill the callback in progress.
            if (dispatcher != null)
                dispatcher.killCallback();
        } catch (ThreadDeath e) {
            // The in-progress callback is killed before ThreadDeath is rethrown, so the thread
            // still terminates.
            if (dispatcher != null)
                dispatcher.killCallback();
            throw e;
        }
    }

    /**
     * A failing callback is swallowed and its result dropped, so one bad call does not end the
     * loop.
     */
    void handleCallback(DotNetCallbackDispatcher dispatcher, DotNetCallbackInfo callbackInfo) {
        try {
            invokeCallback(callbackInfo);
        } catch (Exception e) {
        }
    }

    /** Invokes the target's callback. */

    Object invokeCallback(DotNetCallbackInfo callbackInfo)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        String methodName = callbackInfo.getMethodName();
        String[] parameterTypeNames = callbackInfo.getSignature();
        Object[] args = callbackInfo.getArguments();
        Class[] parameterTypes = toParameterClasses(parameterTypeNames);

        Method method = target.getClass().getMethod(methodName, parameterTypes);

        if (returnType == null)
            returnType = method.getReturnType();

        // Order matters: wrappers are stripped first, then Object-typed parameters are rewrapped
        // as .NET strings, arrays or boxed enums.
        Object[] convertedArgs = convertArguments(args, parameterTypes);

        convertArgumentsFromNet(convertedArgs, parameterTypes);

        // Now invoke the method with the new arguments
        return method.invoke(target, convertedArgs);
    }

    private static void convertArgumentsFromNet(Object[] args, Class[] parameterTypes) {
        // the conversion only needs to take place for args
        // with types that are Object on .NET side but can be
        // converted to something better on the J2EE side

        for (int i = 0; i < args.length; i++) {
            // Only parameters whose class name is System.Object are rewritten; null arguments stay
            // null.
            if (parameterTypes[i].getName().equals("System.Object")) {
                if (args[i] != null && args[i].getClass() ==
                    (cachedStringClass != null ?
                    cachedStringClass :
                    (cachedStringClass = loadClass("java.lang.String"))))
                    args[i] = DotNetValueConverter.fromString((String) args[i]);
                else if (args[i] != null && args[i].getClass().isArray())
                    args[i] = DotNetValueConverter.fromArray(args[i]);
                else if (args[i] != null && EnumHelper.isEnumClass(args[i].getClass()))
                    args[i] = DotNetValueConverter.fromBoxed(args[i]);
            }
        }
    }

    /**
     * Unwraps only when the parameter is System.Object and the argument is a DotNetWrapper.
     * Otherwise it returns arg unchanged.
     */
    Object unwrapValue(Object arg, Class paramType) {
        if (paramType.getName().equals("System.Object") && arg instanceof DotNetWrapper)
            return ((DotNetWrapper) arg).getWrappedValue();

        return arg;
    }

    private Object[] convertArguments(Object[] args, Class[] parameterTypes)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object[] convertedArgs;

        // Null arguments become an empty array, which suits a no-argument method.
        if (args == null)
            // no args
            return new Object[0];

        convertedArgs = new Object[args.length];

        // Indexes args by parameter count, so args must have at least as many entries as
        // parameterTypes.
        for (int i = 0; i < parameterTypes.length; i++)
            convertedArgs[i] = convertArgument(args[i], parameterTypes[i]);

        return convertedArgs;
    }

	/** Converts the supplied object value to its Java representation.
		@param value The object to be converted.
		@param targetType The Java class to which the value should be mapped.
		@return The converted object value.
	*/

    private Object convertArgument(Object value, Class targetType)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Null passes through whatever the target type, even a primitive one.
        if (value == null)
            return null;

        Object converted = null;

        if (targetType.isPrimitive()) {
            String paramTypeName = targetType.getName();
            Object boxedValue = null;
            Class primitiveType = (Class) primitiveTypes.get(paramTypeName);

            if (primitiveType != null) {
                if (primitiveType == Character.TYPE) {
                    // a char may arrive as a Short
                    if (value instanceof Character) {
                        converted = value;
                    } else {
                        short s = ((Short) value).shortValue();
                        char c = (char) s;
                        converted = new Character(c);
                    }
                } else if (PrimitiveBoxing.isBoxed(value)) {
                    converted = PrimitiveBoxing.unbox(value);
                } else
                    converted = value;
            }
            else if (value instanceof DotNetWrapper) {
                converted = ((DotNetWrapper) value).getWrappedValue();
            } else {
                // a primitive boxed type on the .NET side
                String javaBoxedType = (String) boxedTypeNames.get(paramTypeName);
                // Reflectively calls unboxToJava on the registered class for this name.
                Class boxedClass = DotNetClassRegistry.getClass(javaBoxedType);

                Method unwrap = boxedClass.getMethod("unboxToJava");

                converted = unwrap.invoke(value);
            }
        } else if (value instanceof DotNetWrapper) {
            converted = ((DotNetWrapper) value).getWrappedValue();
        } else {
            converted = value;
        }

        return converted;
    }

    private Class[] toParameterClasses(String[] parameterNames) {
        int parameterCount = parameterNames.length;
        Class[] parameterTypes = new Class[parameterCount];

        for (int i = 0; i < parameterCount; i++) {
            // Primitive and String names resolve directly. Any other name is mapped, then looked
            // up in DotNetClassRegistry.
            Class primClass = (Class) netToJavaClasses.get(parameterNames[i]);

            if (primClass != null)
                parameterTypes[i] = primClass;
            else {
                String javaName = toJavaTypeName(parameterNames[i]);

                parameterTypes[i] = DotNetClassRegistry.getClass(javaName);
            }
        }

        return parameterTypes;
    }

    private String toJavaTypeName(String netName) {
        return mapTypeName(netName, netToJavaNames);
    }

    /**
     * Array names recurse with the descriptor map, one "[" per level. For example,
     * "System.Int32[]" becomes "[I", and "System.Int32[][]" becomes "[[I". This assumes
     * normalizeTypeName leaves the element name unchanged.
     */
    private String mapTypeName(String netName, Hashtable mapping) {
        String mappedName = (String) mapping.get(netName);

        if (mappedName != null)
            return mappedName;

        if (netName.endsWith("[]"))
            return "[" + mapTypeName(SignatureUtil.normalizeTypeName(netName.substring(0, netName.length() - 2)), netToJniDescriptors);
        else if (netName.endsWith(",]"))
            return "[" + mapTypeName(SignatureUtil.normalizeTypeName(netName.substring(0, netName.length() - 2) + "]"), netToJniDescriptors);
        else if (mapping == netToJniDescriptors) {
            // Unmapped element names keep their dots, as in Class.forName array names. "Foo.Bar[]"
            // becomes "[LFoo.Bar;".
            return "L" + netName + ";";
        } else
            return netName;
    }

    /** Attempts to load the Java class having the specified name.
     */

    static Class loadClass(String className) {
        // Turns the checked exception into an Error so this can be called inside static
        // initializers and field expressions.
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
