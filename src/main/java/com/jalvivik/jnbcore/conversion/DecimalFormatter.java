package com.jalvivik.jnbcore.conversion;

import java.math.BigDecimal;

/**
 * Writes a decimal as .NET parses it.
 */
public final class DecimalFormatter {
	private DecimalFormatter() {}

	/**
	 * @return the plain text of a BigDecimal, never in exponent form ("1000", not "1E+3").
	 */
	public static String format(Object decimal) {
		return ((BigDecimal)decimal).toPlainString();
	}
}
