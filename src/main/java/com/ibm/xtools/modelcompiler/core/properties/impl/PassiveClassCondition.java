/*
 * Property condition that holds for EObjects that RTUtils judges to be passive classes; input that
 * is not an EObject, including null, fails without calling RTUtils.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import org.eclipse.emf.ecore.EObject;

public class PassiveClassCondition extends Condition {

	public static final Condition INSTANCE = new PassiveClassCondition();

	@Override
	public boolean isSatisfied(final Object object) {

		return object instanceof EObject && RTUtils.isPassiveClass((EObject) object);
	}

}
