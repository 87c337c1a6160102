package com.jalvivik.jnbcore;

/**
 * Each code is a distinct constant from 0 to 19. PRIMITIVE (0) covers Java primitives other than
 * void, and no code exists for void.
 */
interface TypeCodes {

	/**
	 * Code used for Java primitives (no Java class representation) which are not
	 * void or object.
	 */
	int PRIMITIVE = 0;

	/**
	 * C# String
	 */
	int DOTNET_STRING = 1;

	/**
	 * C# Enum
	 */
	int DOTNET_ENUM = 2;

	/**
	 * Java Enum
	 */
	int JAVA_ENUM = 3;

	/**
	 * Value Object
	 */
	int VALUE_OBJECT = 4;

	/**
	 * .NET Proxy
	 */
	int DOTNET_PROXY = 5;

	/**
	 * Java Proxy
	 */
	int JAVA_PROXY = 6;

	/**
	 * Pinned Java Proxy
	 */
	int PINNED_JAVA_PROXY = 7;

	/**
	 * java.lang.String
	 */
	int JAVA_STRING = 8;

	/**
	 * java.lang.Boolean
	 */
	int JAVA_BOOLEAN = 9;

	/**
	 * java.lang.Byte
	 */
	int JAVA_BYTE = 10;

	/**
	 * java.lang.Character
	 */
	int JAVA_CHARACTER = 11;

	/**
	 * java.lang.Short
	 */
	int JAVA_SHORT = 12;

	/**
	 * java.lang.Integer
	 */
	int JAVA_INTEGER = 13;

	/**
	 * java.lang.Long
	 */
	int JAVA_LONG = 14;

	/**
	 * java.lang.Float
	 */
	int JAVA_FLOAT = 15;

	/**
	 * java.lang.Double
	 */
	int JAVA_DOUBLE = 16;

	/**
	 * Desktop I/O Stream
	 */
	int IO_STREAM = 17;

	/**
	 * Other Java Object
	 */
	int OTHER_JAVA_OBJECT = 18;

	/**
	 * .NET value type
	 */
	int DOTNET_VALUE_TYPE = 19;

}
