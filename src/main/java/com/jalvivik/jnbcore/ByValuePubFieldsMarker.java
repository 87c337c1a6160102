package com.jalvivik.jnbcore;

/**
 * Marks a proxy of a .NET type passed by value as its public fields (ByValueMarkers.kindPubFields).
 */
public interface ByValuePubFieldsMarker extends ByValueMarker {
}
