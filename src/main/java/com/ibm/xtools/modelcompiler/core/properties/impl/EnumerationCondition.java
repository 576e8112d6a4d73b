/*
 * Condition singleton that accepts any instance of the UML Enumeration metaclass, subtypes
 * included; the checker uses it for the enum type and scoping properties.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;

import org.eclipse.uml2.uml.UMLPackage;

public class EnumerationCondition extends Condition {

	public static final Condition INSTANCE = new EnumerationCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		return UMLPackage.Literals.ENUMERATION.isInstance(object);
	}

}
