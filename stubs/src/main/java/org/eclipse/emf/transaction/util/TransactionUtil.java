// Stand-in for org.eclipse.emf.transaction.util.TransactionUtil (EMF Transaction): finds the editing domain of
// an object; the only domain here is the IDE's shared MEditingDomain.
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

public class TransactionUtil {

	/** @return the domain whose resource set holds the object, or null */
	public static TransactionalEditingDomain getEditingDomain(EObject eObject) {
		Resource resource = eObject == null ? null : eObject.eResource();
		MEditingDomain domain = MEditingDomain.getInstance();
		return resource != null && resource.getResourceSet() == domain.getResourceSet() ? domain : null;
	}
}
