/*
 * Branch kinds used by conditional declarations and expressions; each value is its ordinal, and
 * the name and the literal are the same word.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPConditionalKind implements Enumerator {
	IF(0, "if", "if"),
	IFDEF(1, "ifdef", "ifdef"),
	IFNDEF(2, "ifndef", "ifndef"),
	ELIF(3, "elif", "elif"),
	ELSE(4, "else", "else");

	/**
	 * Linear search by literal; returns null when nothing matches, for example get("endif") or
	 * get(null).
	 */
	public static CPPConditionalKind get(String literal) {
		for (CPPConditionalKind result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPConditionalKind(int value, String name, String literal) {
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
	 * Prints the literal, so IFNDEF renders as ifndef.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPConditionalKind
