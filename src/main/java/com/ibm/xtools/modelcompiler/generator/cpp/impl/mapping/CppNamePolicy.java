/*
 * Single shared policy that decides which characters may stay in generated C++ identifiers.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

/**
 * C++ identifiers: ASCII letters, digits and underscore.
 */
public class CppNamePolicy implements NamePolicy {

	public static final CppNamePolicy INSTANCE = new CppNamePolicy();

	private CppNamePolicy() {
	}

	@Override
	public boolean isLegalIdentifierPart(char ch) {
		// Without the ch < 128 test, Character.isLetterOrDigit would also accept non-ASCII letters
		// such as 'é'.
		return (ch < 128 && Character.isLetterOrDigit(ch)) || ch == '_';
	}
}
