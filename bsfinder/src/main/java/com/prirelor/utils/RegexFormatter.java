/*
 * Swing formatter that accepts text only when the whole string matches the compiled pattern, since
 * it uses matches() and not find(). On a mismatch it throws ParseException at offset 0, so a
 * formatted field rejects the edit. Matching text goes on to DefaultFormatter's conversion. An
 * invalid pattern fails in the constructor.
 */
package com.prirelor.utils;

import java.text.ParseException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.DefaultFormatter;

public class RegexFormatter extends DefaultFormatter {
	private static final long serialVersionUID = 1L;

	private Pattern pattern;

	public RegexFormatter(String pattern) throws PatternSyntaxException {
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		if (!pattern.matcher(text).matches()) {
			throw new ParseException("text does not match " + pattern.pattern(), 0);
		}
		return super.stringToValue(text);
	}
}
