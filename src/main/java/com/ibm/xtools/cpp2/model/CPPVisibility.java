/*
 * Access-level enumerator that uses the lower-case C++ keywords as both name and literal, with
 * UNSPECIFIED (value 3) for the case where no explicit level is given.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPVisibility implements Enumerator {
	PUBLIC(0, "public", "public"),
	PROTECTED(1, "protected", "protected"),
	PRIVATE(2, "private", "private"),
	UNSPECIFIED(3, "unspecified", "unspecified");

	/**
	 * Literals are matched case-sensitively, so get("public") returns PUBLIC while get("PUBLIC")
	 * and get(null) both return null instead of throwing.
	 */
	public static CPPVisibility get(String literal) {
		for (CPPVisibility result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPVisibility(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	/**
	 * Returns the lower-case literal, so the output can be fed straight back into get.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPVisibility
