/*
 * Shared constants: four short message-kind codes and two tick-based time values.
 */
package com.jalvivik.jnbcore;

/** A collection of global constants.
*/
public interface DotNetConstants {
    short KIND_CALL = 1;
    short KIND_RETURN = 2;
    short KIND_EXCEPTION = 3;
    short KIND_DISPOSE = 4;

    long EPOCH_TICKS = 621355968000000000L;
    /**
     * With 10000 ticks per millisecond, one tick is 100 nanoseconds.
     */
    long TICKS_PER_MILLISECOND = 10000L;
}
