/*
 * Small text helpers: wildcard or literal pattern to regex source, line splitting,
 * single-character replacement and an emptiness test.
 */
package com.hcl.xtools.modelcompiler.common.utils;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class TextHelper
{
	public static final SimpleDateFormat
	TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
		
	static final Pattern LineTerminator = Pattern.compile("\\r\\n|\\n|\\r");
	
    /**
     * With isStringMatcher, '*' becomes '.*', '?' becomes '.', and a backslash makes a following
     * '*', '?' or backslash literal; otherwise all three are literal. Regex metacharacters are
     * always escaped, so "a*.txt" becomes a.*\.txt.
     */
    public static String asRegex( boolean isStringMatcher, String pattern ) {
		StringBuffer buffer = new StringBuffer();
		boolean escaped = false;
		for( int i = 0; i < pattern.length(); i++ ) {
			char c = pattern.charAt(i);
			switch( c ) {
				case '[':
				case ']':
				case '.':
				case '^':
				case '$':
				case '(':
				case '{':
				case '}':
				case ')':
				case '+':
				case '|':
					if( escaped ) {
						buffer.append("\\\\");
						escaped = false;
					}
					buffer.append('\\');
					buffer.append(c);
					break;

				case '*':
					if( isStringMatcher && !escaped ) {
						buffer.append(".*");
					}
					else {
						buffer.append('\\');
						buffer.append(c);
						escaped = false;
					}				
					break;
				case '?':
					if( isStringMatcher && !escaped ) {
						buffer.append('.');
					}
					else {
						buffer.append('\\');
						buffer.append(c);
						escaped = false;
					}
					break;

				case '\\':
					if( isStringMatcher && !escaped ) {
						escaped = true;
					}
					else {
						buffer.append("\\\\");
						escaped = false;
					}
					break;

				default:
					// A pending backslash before any other character, or at the end, stays as a
					// literal backslash.
					if( escaped ) {
						buffer.append("\\\\");
						escaped = false;
					}
					buffer.append(c);
			}
		}		
		if( escaped ) {
			buffer.append("\\\\");
		}
		return buffer.toString();
	}
		
	/**
	 * Null or empty input comes back as a one-element array holding it; CRLF counts as one break,
	 * and Pattern.split drops trailing empty pieces, so "a\n" gives just "a".
	 */
	public static String[] splitLines(String line) {        
	    return line != null && line.length() > 0 ? LineTerminator.split(line) : new String[]{line};
	}
	
	/**
	 * Allocates only when ch occurs, otherwise returning value itself; replacing '.' with "::" in
	 * "a.b.c" copies "a", "b" and "c" around each replacement to give "a::b::c".
	 */
	public static String replaceAll( String value, char ch, String replacement) {
		StringBuilder buffer = null;
		int length = value.length();
		int start = 0;
		for(;;) {
			int index = value.indexOf(ch, start);
			if( index<0 ) { break; }
			if( buffer == null ) {
				buffer = new StringBuilder(length);
			}
			if( start < index ) {
				buffer.append(value, start, index);
			}
			buffer.append(replacement);
			start = index + 1;
		}
		if( buffer != null ) {
			if( start < length ) {
				buffer.append(value, start, length);
			}
			value = buffer.toString();
		}
		return value;
	}
	
    public static boolean safeIsNotEmpty(String s) {
        if (s == null || s.length() <= 0)
            return false;
        return true;
    }
}
