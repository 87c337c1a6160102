package standin.net;

/**
 * STAND-IN for the .NET type com.jalvivik.jnbcore.DotNetCallbackInfo: one call of a Java object
 * handling a delegate (the Java method, the .NET parameter types, the arguments and the id its
 * result comes back under), and the result once it is there.
 */
public class com_jalvivik_jnbcore_DotNetCallbackInfo extends System_Object {
	private final String methodName;
	private final String[] signature;
	private final Object[] arguments;
	private final long callbackId;
	private boolean done = false;
	private Object result;
	private RuntimeException error;

	com_jalvivik_jnbcore_DotNetCallbackInfo(String methodName, String[] signature, Object[] arguments, long callbackId) {
		this.methodName = methodName;
		this.signature = signature;
		this.arguments = arguments;
		this.callbackId = callbackId;
	}

	public String get_MethodName() {
		return methodName;
	}

	public String[] get_Signature() {
		return signature;
	}

	public Object[] get_Arguments() {
		return arguments;
	}

	public long get_CallbackId() {
		return callbackId;
	}

	synchronized void end(Object result, RuntimeException error) {
		this.result = result;
		this.error = error;
		done = true;
		notifyAll();
	}

	/** The result; a handler that gives none within 10 seconds fails the call. */
	synchronized Object await() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done && System.currentTimeMillis() < end)
			wait(1000);
		if (!done)
			throw new IllegalStateException("The Java handler did not answer");
		if (error != null)
			throw error;
		return result;
	}
}
