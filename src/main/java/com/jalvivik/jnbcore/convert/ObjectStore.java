package com.jalvivik.jnbcore.convert;

import com.jalvivik.jnbcore.CallbackContext;

import java.util.Hashtable;

/**
 *
 * A simple implementation of CallbackContext.
 *
 */
public final class ObjectStore implements CallbackContext {
    /**
     * Hashtable synchronizes each call and rejects null keys and values. This is why putValue
     * turns a null value into a removal.
     */
    Hashtable
        entries;

    /**
     * Default constructor.
     *
     */
    public ObjectStore() {
        super();
        entries = new Hashtable();
    }

    /**
     * @param key   the key of the object
     * @param value the value of the object; null removes the key
     */
    public void putValue( String key, Object value ) {
        if ( value == null ) {
            entries.remove( key );
        }
        else {
            entries.put( key, value );
        }
    }

    /**
     * @param key the key of the object to get
     *
     * @return the object with the corresponding key
     */
    public Object getValue( String key ) {
        // Returns null for an unknown key; a null key throws NullPointerException.
        return entries.get( key );
    }
}
