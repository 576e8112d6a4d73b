/*
 * Condition singleton that accepts objects whose metaclass is UML DataType or a subtype of it,
 * such as Enumeration.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;

import org.eclipse.uml2.uml.UMLPackage;

public class DataTypeCondition extends Condition {

	public static final Condition INSTANCE = new DataTypeCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		return UMLPackage.Literals.DATA_TYPE.isInstance(object);
	}

}
