/*
 * Condition singleton that accepts an element only when its UML metaclass is exactly Operation or
 * Property, and rejects anything that is not an EObject.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.UMLPackage;

public class ConstExprCondition extends Condition {
	public static final Condition INSTANCE = new ConstExprCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		if (!(object instanceof EObject)) {
			return false;
		}

		final EClass eClass = ((EObject) object).eClass();
		// This compares the metaclass for exact equality instead of using isInstance, so an
		// element whose metaclass only extends Operation or Property is rejected.
		if (!UMLPackage.Literals.OPERATION.equals(eClass) && !UMLPackage.Literals.PROPERTY.equals(eClass)) {
			return false;
		}

		return true;
	}

}
