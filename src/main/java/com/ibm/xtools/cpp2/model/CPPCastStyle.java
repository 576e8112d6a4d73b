/*
 * Cast styles of the model: legacy plus const, dynamic, reinterpret and static; each value is its
 * ordinal, and the name and the literal are equal.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPCastStyle implements Enumerator {
	LEGACY(0, "legacy", "legacy"),
	CONST(1, "const", "const"),
	DYNAMIC(2, "dynamic", "dynamic"),
	REINTERPRET(3, "reinterpret", "reinterpret"),
	STATIC(4, "static", "static");

	/**
	 * Linear search by literal; returns null when nothing matches, including for a null argument,
	 * so callers must check the result.
	 */
	public static CPPCastStyle get(String literal) {
		for (CPPCastStyle result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPCastStyle(int value, String name, String literal) {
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
	 * Prints the literal, so STATIC renders as static.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPCastStyle
