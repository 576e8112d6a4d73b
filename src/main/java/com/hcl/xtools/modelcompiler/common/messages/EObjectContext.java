/*
 * Ties a message to a model element. Equality and hashing delegate to the wrapped EObject, and
 * toString renders it with MCUtils.getQualifiedText, which Message.format places between the kind
 * and the text.
 */
package com.hcl.xtools.modelcompiler.common.messages;

import com.hcl.xtools.modelcompiler.common.utils.MCUtils;

import org.eclipse.emf.ecore.EObject;

/**
 * Message context bound to an EObject
 */
public class EObjectContext implements MessageContext {
	public final EObject eObject;

	public EObjectContext(EObject eObject) {
		this.eObject = eObject;
		// A null element is rejected here, so hashCode and equals can dereference eObject without
		// checks.
		if (eObject == null) 
			throw new IllegalArgumentException("EObjectContext: eObject cannot be NULL");
	}

	@Override
	public int hashCode() {
		return eObject.hashCode();
	}

	@Override
	public boolean equals(Object context) {
		if (this == context)
			return true;
		if (getClass() == EObjectContext.class) {
			if (context.getClass() == EObjectContext.class)
				return eObject.equals(((EObjectContext) context).eObject);
			else
				return false;
		}
		return false;
	}
	

	@Override
	public String toString() {
		return MCUtils.getQualifiedText(eObject);
	}
}
