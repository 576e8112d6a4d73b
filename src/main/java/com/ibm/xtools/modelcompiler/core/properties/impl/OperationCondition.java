/*
 * Property condition that holds for UML operations, including instances of any subclass of the
 * Operation metaclass.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;

import org.eclipse.uml2.uml.UMLPackage;

public class OperationCondition extends Condition {

	public static final Condition INSTANCE = new OperationCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		return UMLPackage.Literals.OPERATION.isInstance(object);
	}

}
