/*
 * Element carrying four text fragments: a preface and an ending for its header part, and the same
 * pair for its body part.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.ecore.EObject;

public interface CPPBracketedElement extends EObject {
	String getHeaderPreface();

	void setHeaderPreface(String value);

	String getHeaderEnding();

	void setHeaderEnding(String value);

	String getBodyPreface();

	void setBodyPreface(String value);

	String getBodyEnding();

	void setBodyEnding(String value);
} // CPPBracketedElement
