/*
 * Analysis data for a capsule part; setContext marks it inherited when the given class is not the
 * part's owner.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Property;

/**
 * Capsule role (part) analysis data.
 */
public final class RoleData extends ElementData<Property> {

	RoleData(Property part) {
		super(part);
	}

	@Override
	void setContext(org.eclipse.uml2.uml.Class owner) {
		if (owner != getElement().getOwner()) {
			setInherited();
		}
	}
}
