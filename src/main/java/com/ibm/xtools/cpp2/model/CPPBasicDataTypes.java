/*
 * The C++ built-in type keywords of the model; for each constant the value is its ordinal, and the
 * name and the literal are the same keyword.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.Enumerator;

public enum CPPBasicDataTypes implements Enumerator {
	BOOL(0, "bool", "bool"),
	CHAR(1, "char", "char"),
	DOUBLE(2, "double", "double"),
	FLOAT(3, "float", "float"),
	INT(4, "int", "int"),
	VOID(5, "void", "void"),
	WCHAR_T(6, "wchar_t", "wchar_t");

	/**
	 * Linear search by literal; returns null rather than throwing when nothing matches, so
	 * get("long") and get(null) both give null.
	 */
	public static CPPBasicDataTypes get(String literal) {
		for (CPPBasicDataTypes result : values()) {
			if (result.literal.equals(literal)) {
				return result;
			}
		}
		return null;
	}

	private final int value;
	private final String name;
	private final String literal;

	private CPPBasicDataTypes(int value, String name, String literal) {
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
	 * Prints the literal, so CHAR renders as the C++ keyword char when written into generated
	 * text.
	 */
	@Override
	public String toString() {
		return literal;
	}
} //CPPBasicDataTypes
