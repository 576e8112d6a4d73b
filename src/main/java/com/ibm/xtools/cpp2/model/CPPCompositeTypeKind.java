/*
 * Kinds of composite type: class, struct or union; each value is its ordinal, and the name and the
 * literal are the same keyword.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPCompositeTypeKind implements Enumerator {
	CLASS(0, "class", "class"),
	STRUCT(1, "struct", "struct"),
	UNION(2, "union", "union");

	/**
	 * Linear search by literal; returns null when nothing matches, so get("enum") and get(null)
	 * are both null.
	 */
	public static CPPCompositeTypeKind get(String literal) {
		for (CPPCompositeTypeKind result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPCompositeTypeKind(int value, String name, String literal) {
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
	 * Prints the literal, so STRUCT renders as the keyword struct.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPCompositeTypeKind
