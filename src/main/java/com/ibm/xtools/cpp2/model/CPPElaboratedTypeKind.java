/*
 * Kinds of elaborated type: class, enum, struct or union; each value is its ordinal, and the name
 * and the literal are the same keyword.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPElaboratedTypeKind implements Enumerator {
	CLASS(0, "class", "class"),
	ENUM(1, "enum", "enum"),
	STRUCT(2, "struct", "struct"),
	UNION(3, "union", "union");

	/**
	 * Linear search by literal; returns null when nothing matches, so get("typename") and
	 * get(null) both give null.
	 */
	public static CPPElaboratedTypeKind get(String literal) {
		for (CPPElaboratedTypeKind result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPElaboratedTypeKind(int value, String name, String literal) {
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
	 * Prints the literal, so ENUM renders as the keyword enum.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPElaboratedTypeKind
