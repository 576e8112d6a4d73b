/*
 * Element that holds separate documentation text for its header part and for its body part.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.ecore.EObject;

public interface CPPDocumentedElement extends EObject {
	String getHeaderDocumentation();

	void setHeaderDocumentation(String value);

	String getBodyDocumentation();

	void setBodyDocumentation(String value);
} // CPPDocumentedElement
