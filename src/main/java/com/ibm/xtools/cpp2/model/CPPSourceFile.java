/*
 * Source-file resource that holds an ordered list of top-level declarations, the body and header
 * file extensions, and the name of the header protection macro.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPSourceFile extends CPPResource {
	String getBodyExtension();

	void setBodyExtension(String value);

	String getHeaderExtension();

	void setHeaderExtension(String value);

	String getHeaderProtectionMacro();

	void setHeaderProtectionMacro(String value);

	EList<CPPDeclaration> getDeclarations();
} // CPPSourceFile
