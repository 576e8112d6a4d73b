// Stand-in for org.eclipse.gmf.runtime.diagram.core.listener.DiagramEventBroker (GMF diagram core): tells the
// edit parts of the diagrams in an editing domain about model changes. The offscreen edit parts here read the
// model when their figures are validated, so the broker has nothing to do.
package org.eclipse.gmf.runtime.diagram.core.listener;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class DiagramEventBroker {

	public static void startListening(TransactionalEditingDomain domain) {
	}

	public static void stopListening(TransactionalEditingDomain domain) {
	}
}
