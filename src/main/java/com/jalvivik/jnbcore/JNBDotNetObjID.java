package com.jalvivik.jnbcore;

/**
 * The id under which a .NET object is known to Java, with the name of its .NET class.
 */
public final class JNBDotNetObjID implements java.io.Serializable {
	private final long objID;
	private final String className;

	public JNBDotNetObjID(long objID, String className) {
		this.objID = objID;
		this.className = className;
	}

	public JNBDotNetObjID(String objID, String className) {
		this(Long.parseLong(objID.trim()), className);
	}

	public long getObjID() {
		return objID;
	}

	public String getClassName() {
		return className;
	}

	public boolean equals(Object o) {
		return o instanceof JNBDotNetObjID && ((JNBDotNetObjID)o).objID == objID;
	}

	public int hashCode() {
		return (int)(objID ^ (objID >>> 32));
	}

	public String toString() {
		return "JNBDotNetObjID(" + objID + ", " + className + ")";
	}
}
