package standin.net;

/**
 * STAND-IN for the .NET type System.Object, the base of the stand-in .NET objects.
 */
public class System_Object {
	public boolean Equals(Object other) {
		return equals(other);
	}

	public int GetHashCode() {
		return hashCode();
	}

	public String ToString() {
		return toString();
	}
}
