/*
 * Formats labels for a logarithmic axis by choosing a pattern per value. Doubles below 1 get one
 * decimal, so 0.5 gives "0.5". Larger doubles are rounded to whole numbers, so 1234.4 gives
 * "1234". Longs always use the whole-number pattern. Parsing goes through the one-decimal pattern.
 */
package com.prirelor.utils;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Labels of the logarithmic power axis (0.1 to 10000 W): one decimal below
 * 1 W, whole watts above.
 */
public class BSLogFormatter extends NumberFormat {
	private static final long serialVersionUID = 1L;

	private final DecimalFormat below1 = new DecimalFormat("0.0");
	private final DecimalFormat above1 = new DecimalFormat("0");

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
		// DecimalFormat rounds half-even by default, so 0.25 prints "0.2" and 2.5 prints "2". Zero
		// and negative values also take the one-decimal branch.
		return (number < 1.0 ? below1 : above1).format(number, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
		return above1.format(number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) {
		return below1.parse(source, parsePosition);
	}
}
