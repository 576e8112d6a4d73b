/*
 * EMF enumerator for how a function is inlined; each constant carries an integer value and a name
 * and literal that are the same string here.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPInlineKind implements Enumerator {
	NOT_INLINED(0, "NotInlined", "NotInlined"),
	INSIDE_CLASS(1, "InsideClass", "InsideClass"),
	OUTSIDE_CLASS(2, "OutsideClass", "OutsideClass");

	/**
	 * This is a linear, case-sensitive search by literal. An unknown string such as "inline"
	 * returns null rather than throwing, and so does a null argument, because equals is called on
	 * the constant's literal.
	 */
	public static CPPInlineKind get(String literal) {
		for (CPPInlineKind result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPInlineKind(int value, String name, String literal) {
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
	 * Returns the literal, so printing INSIDE_CLASS gives InsideClass and get(toString()) gives
	 * back the same constant.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPInlineKind
