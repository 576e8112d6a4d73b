package com.ibm.xtools.modelcompiler.models.cpp.types;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * Special list which allow duplicate entries
 * 
 * @param <E>
 *            Type of element in list
 */
public class EObjectResolvingEListWithDuplicates<E> extends EObjectResolvingEList<E> {
	private static final long serialVersionUID = 1L;

	public EObjectResolvingEListWithDuplicates(Class<?> dataClass, InternalEObject owner, int featureID) {
		super(dataClass, owner, featureID);
	}

	/**
	 * Returning false disables the list's uniqueness check, so one object can be added more than
	 * once.
	 */
	@Override
	protected boolean isUnique() {
		return false;
	}

}
