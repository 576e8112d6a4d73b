// Stand-in for org.eclipse.emf.transaction.TransactionalEditingDomain (EMF Transaction; only a 2007 build is
// served): the editing domain that owns a resource set. Callers only pass it around, so it has no members.
package org.eclipse.emf.transaction;

public interface TransactionalEditingDomain {
}
