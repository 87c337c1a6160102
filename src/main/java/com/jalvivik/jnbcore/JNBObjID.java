package com.jalvivik.jnbcore;

/**
 * The id under which a Java object is known to .NET. Two ids are equal when their numbers are,
 * whatever class name they carry, since lookups are made with the number alone.
 */
public final class JNBObjID implements java.io.Serializable {
	private final Long objID;
	private final String className;

	public JNBObjID(long objID, String className) {
		this(Long.valueOf(objID), className);
	}

	/**
	 * @param objID the decimal id; null gives the null id.
	 */
	public JNBObjID(String objID, String className) {
		this(objID == null ? null : Long.valueOf(objID.trim()), className);
	}

	public JNBObjID(Long objID, String className) {
		this.objID = objID;
		this.className = className;
	}

	public boolean isNull() {
		return objID == null;
	}

	public long getObjID() {
		return objID.longValue();
	}

	public String getClassName() {
		return className;
	}

	public boolean equals(Object o) {
		return o instanceof JNBObjID && objID != null && objID.equals(((JNBObjID)o).objID);
	}

	public int hashCode() {
		return objID == null ? 0 : objID.hashCode();
	}

	public String toString() {
		return "JNBObjID(" + objID + ", " + className + ")";
	}
}
