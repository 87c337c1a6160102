package standin.net;

/**
 * STAND-IN for the .NET type System.Convert: its ToString gives the text of a value, which a typed
 * call on the Java side reads back as the type it asks for.
 */
public class System_Convert {
	public static String ToString(Object value) {
		return String.valueOf(value);
	}
}
