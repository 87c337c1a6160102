/*
 * Integer kind codes for by-value marshaling, where -1 means unset, plus three fully qualified
 * marker class names.
 */
package com.jalvivik.jnbcore;

public interface ByValueMarkers {
	public final static int unsetKind = -1;
	public final static int kindDefault = 0;
	/**
	 * Under kindPubFields, generated classes get private m_ backing fields.
	 */
	public final static int kindPubFields = 1;
	public final static int kindJavaBeans = 2;
	public final static int kindMappedCollection = 3;
	public final static String pubFieldsMarkerName = "com.jalvivik.jnbcore.ByValuePubFieldsMarker";
	public final static String javaBeansMarkerName = "com.jalvivik.jnbcore.ByValueJavaBeansMarker";
	public final static String mappedCollectionMarkerName = "com.jalvivik.jnbcore.ByValueMappedCollectionMarker";
}
