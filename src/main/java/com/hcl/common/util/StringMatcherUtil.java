package com.hcl.common.util;

public final class StringMatcherUtil {

	// Suffix appended in the camel case text.
	private static final String ASTERISK_STRING = "*"; //$NON-NLS-1$

	// Characters that represent placeholders in the pattern.
	private static final char ASTERISK = '*';
	private static final char PERIOD = '.';
	private static final char QUESTION_MARK = '?';

	// A combo used in the conversion.
	private static final String DOT_ASTERISK = ".*"; //$NON-NLS-1$

	public static final String ACTOR = "_Actor"; //$NON-NLS-1$

	private StringMatcherUtil() {

	}

	/**
	 * Converts a filter pattern to a Java-supported regular expression. Two
	 * placeholders are supported: '?' represents a single unknown character, and
	 * '*' represents zero or more characters.
	 *
	 * @param string
	 *            the string to be converted to a pattern
	 * @param isCaseSensitiveSearch
	 *            whether the search is case sensitive or not
	 * @return string
	 *            the pattern, converted to a regular expression
	 */
	public static String getValidPattern(final String string, final boolean isCaseSensitiveSearch) {
		// Blank input comes back unchanged rather than as a regex. A null input throws here.
		if (string.isBlank()) {
			return string;
		} else if (string.endsWith(ACTOR)) {
			String modifiedString = string.substring(0, string.lastIndexOf(ACTOR));
			return (isCaseSensitiveSearch ? modifiedString : modifiedString.toLowerCase()) + DOT_ASTERISK;
		}
		// Camel-case input yields its own pattern. Input with wildcards comes back unchanged and
		// falls through to the conversion below.
		String cameCasePattern = getCamelCasePattern(string, isCaseSensitiveSearch);
		if (cameCasePattern != null && !cameCasePattern.equals(string)) {
			return cameCasePattern;
		}
		StringBuilder sb = new StringBuilder();
		for (int position = 0; position < string.length(); position++) {
			char c = isCaseSensitiveSearch ? string.charAt(position) : Character.toLowerCase(string.charAt(position));
			if (c == QUESTION_MARK) {
				sb.append(PERIOD);
			} else if (c == ASTERISK) {
				sb.append(DOT_ASTERISK);
			} else {
				sb.append(c);
			}
		}
		// The trailing ".*" makes this a prefix match, e.g. "a?c" gives "a.c.*".
		sb.append(DOT_ASTERISK);
		return sb.toString();
	}

	public static String getCamelCasePattern(final String input, final boolean isCaseSensitiveSearch) {
		if (input == null || input.isBlank()) {
			return null;
		} else if (input.indexOf(ASTERISK) != -1 || input.indexOf(QUESTION_MARK) != -1) {
			return input;
		}
		char firstChar = input.charAt(0);
		if (Character.isUpperCase(firstChar)) {
			// Splits before each uppercase letter or digit, e.g. "MyCap2" gives "My", "Cap", "2".
			String[] words = input.split("(?=\\p{Lu}|\\d)"); //$NON-NLS-1$
			StringBuilder sb = new StringBuilder();
			if (words.length > 0) {
				for (int i = 0; i < words.length; i++) {
					String word = words[i];
					if (!word.isBlank()) {
						sb.append(isCaseSensitiveSearch ? word : word.toLowerCase());
						if (i < words.length - 1) {
							// Case sensitive, "MyCap" gives "My[a-z]*Cap[a-zA-Z_0-9]*"; otherwise
							// words are joined by ".*".
							sb.append(isCaseSensitiveSearch ? "[a-z]*" : ".*"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							sb.append(isCaseSensitiveSearch ? "[a-zA-Z_0-9]*" : ".*"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				return sb.toString();
			}
		}
		// Input starting with a lowercase letter is not treated as camel case.
		return input;
	}

	/**
	 * Glob form of the camel-case pattern with '*' after each word, e.g. "MyCap" gives "My*Cap*".
	 */
	public static String getCamelCaseText(final String input, final boolean isCaseSensitiveSearch) {
		if (input == null || input.isBlank()) {
			return null;
		} else if (input.indexOf(ASTERISK) != -1 || input.indexOf(QUESTION_MARK) != -1) {
			return input;
		} else if (input.endsWith(ACTOR)) {
			String modifiedString = input.substring(0, input.lastIndexOf(ACTOR));
			return modifiedString + ASTERISK_STRING;
		} else {
			char firstChar = input.charAt(0);
			if (Character.isUpperCase(firstChar)) {
				String[] words = input.split("(?=\\p{Lu}|\\d)"); //$NON-NLS-1$
				StringBuilder sb = new StringBuilder();
				if (words.length > 0) {
					for (String word : words) {
						if (!word.isBlank()) {
							sb.append(isCaseSensitiveSearch ? word : word.toLowerCase());
							sb.append(ASTERISK_STRING);
						}
					}
					return sb.toString();
				} else {
					return input;
				}
			} else {
				return input;
			}
		}
	}
}
