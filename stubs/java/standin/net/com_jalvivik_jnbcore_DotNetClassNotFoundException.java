package standin.net;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * STAND-IN for the .NET exception com.jalvivik.jnbcore.DotNetClassNotFoundException, raised when
 * the stand-in .NET side has no type of a given name.
 */
public class com_jalvivik_jnbcore_DotNetClassNotFoundException extends RuntimeException {
	public com_jalvivik_jnbcore_DotNetClassNotFoundException(String typeName) {
		super("Could not load type " + typeName);
	}

	public String get_Message() {
		return getMessage();
	}

	public String get_StackTrace() {
		StringWriter trace = new StringWriter();
		printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
