/*
 * Condition singleton that accepts an EObject only when its metaclass is exactly UML Property.
 * Elements of a Property subtype, and objects that are not EObjects, give false.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.UMLPackage;

public class ProperyCondition extends Condition {

	public static final Condition INSTANCE = new ProperyCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		if (!(object instanceof EObject)) {
			return false;
		}

		return UMLPackage.Literals.PROPERTY.equals(((EObject) object).eClass());
	}

}
