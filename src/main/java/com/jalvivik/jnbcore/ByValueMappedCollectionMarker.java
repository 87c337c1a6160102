package com.jalvivik.jnbcore;

/**
 * Marks a proxy of a .NET type passed by value as a mapped collection (ByValueMarkers.kindMappedCollection).
 */
public interface ByValueMappedCollectionMarker extends ByValueMarker {
}
