// Stand-in for org.eclipse.emf.transaction.TransactionalEditingDomain (EMF Transaction; only a 2007 build is
// served): the editing domain that owns a resource set.
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface TransactionalEditingDomain {

	ResourceSet getResourceSet();
}
