/*
 * Swing text formatter that accepts only decimal integers from 0 to 65535 (0xffff), such as
 * "8080", and rejects "abc", "-1" or "70000" with a ParseException before it hands off to
 * DefaultFormatter.
 */
package com.prirelor.utils;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

public class PortFormatter extends DefaultFormatter {
	private static final long serialVersionUID = 1L;

	@Override
	public Object stringToValue(String text) throws ParseException {
		int res;
		try {
			res = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new ParseException("invalid string", 0);
		}
		
		if (res < 0 || res > 0xffff) {
			throw new ParseException("invalid port number", 0);
		}
		return super.stringToValue(text);
	}
}
