package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

/**
 * Tells which characters of a model name may be kept in a generated identifier.
 */
public interface NamePolicy {

	/**
	 * Judges one character alone; the signature gives no access to its position or its neighbours.
	 */
	public boolean isLegalIdentifierPart(char ch);
}
