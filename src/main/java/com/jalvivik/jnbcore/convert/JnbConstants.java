/*
 * Holds integer, mask and string constants that classes take in by implementing the interface, as
 * AbstractClientTransport does, so the names can be used without qualification.
 */
package com.jalvivik.jnbcore.convert;

/**
 * This interface contains a list of constants used by the JalviVik code base.
 *
 */
public interface JnbConstants {
    // integer Tokens
    public static final int TOKEN_ZERO = 0;
    public static final int TOKEN_ONE = 1;
    public static final int TOKEN_MINUS_ONE = -1;
    /**
     * This has the same value as TOKEN_ZERO, just as TOKEN_ONE_B equals TOKEN_ONE.
     */
    public static final int TOKEN_ZERO_B = 0;
    public static final int TOKEN_ONE_B = 1;
    public static final int TOKEN_TWO = 2;
    public static final int TOKEN_THREE = 3;
    public static final int TOKEN_FOUR = 4;
    public static final int TOKEN_FIVE = 5;
    public static final int TOKEN_SIX = 6;
    public static final int TOKEN_SEVEN = 7;
    public static final int TOKEN_EIGHT = 8;
    public static final int TOKEN_NINE = 9;
    public static final int TOKEN_TEN = 10;
    public static final int TOKEN_ELEVEN = 11;
    public static final int TOKEN_TWELVE = 12;
    public static final int TOKEN_THIRTEEN = 13;
    public static final int TOKEN_FOURTEEN = 14;
    public static final int TOKEN_FIFTEEN = 15;
    public static final int TOKEN_SIXTEEN = 16;
    public static final int TOKEN_SEVENTEEN = 17;
    public static final int TOKEN_EIGHTEEN = 18;
    public static final int TOKEN_NINETEEN = 19;
    public static final int TOKEN_TWENTY = 20;
    public static final int TOKEN_TWENTY_ONE = 21;
    public static final int TOKEN_TWENTY_TWO = 22;
    public static final int TOKEN_TWENTY_THREE = 23;
    public static final int TOKEN_TWENTY_FOUR = 24;

    public static final int FLAG_ZERO = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_MINUS_ONE = -1;

    /**
     * This equals FLAG_MINUS_ONE.
     */
    public static final int FLAG_NONE = -1;

    public static final int MASK_ZERO = 0;
    public static final int MASK_ZERO_B = 0;
    public static final int MASK_MINUS_ONE = -1;
    public static final int MASK_ONE = 1;
    /**
     * 255 is 0xFF and keeps the low eight bits; for example, -1 & BYTE_MASK gives 255.
     */
    public static final int BYTE_MASK = 255;
    /**
     * 254 is 0xFE, which clears only the lowest bit of a byte; for example, 7 & 254 gives 6.
     */
    public static final int BYTE_MASK_LESS_ONE = 254;
    /**
     * 128 is 0x80, the top bit of a byte.
     */
    public static final int HIGH_BIT = 128;

    public static final int NIBBLE_ZERO = 0;
    /**
     * This has the same value as BYTE_MASK, 0xFF.
     */
    public static final int NIBBLE_MASK = 255;
    /**
     * 240 is 0xF0 and keeps the upper four bits of a byte; for example, 0xAB & 240 gives 0xA0.
     */
    public static final int HIGH_NIBBLE_MASK = 240;
    /**
     * 192 is 0xC0 and keeps the top two bits of a byte.
     */
    public static final int TWO_HIGH_BITS = 192;

    public static final int LOW_ZERO = 0;

    /**
     * A null value is not a compile-time constant, so unlike the int fields it is read from this
     * interface at run time rather than copied into the classes that use it.
     */
    public static final String NULL_TOKEN_A = null;
    public static final int ZERO_TOKEN_C = 0;
    public static final String NULL_TOKEN_B = null;

    public static final int ERROR_CODE = -2146232832;

    public static final String SHARE_NAME = "JNBShare";
}
