/*
 * Base node with a link to its source element and a list of extension objects.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPNode extends CPPDocumentedElement {
	Object getSourceElement();

	void setSourceElement(Object value);

	EList<Object> getExtension();
} // CPPNode
