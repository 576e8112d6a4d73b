// Stand-in for org.eclipse.gmf.runtime.diagram.core.listener.DiagramEventBroker (GMF diagram core): tells the
// edit parts of the diagrams in an editing domain about model changes. The offscreen edit parts here read the
// model when their figures are validated, so the broker only records which domains it listens to.
package org.eclipse.gmf.runtime.diagram.core.listener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class DiagramEventBroker {

	private static final Set<TransactionalEditingDomain> DOMAINS = new HashSet<>();

	public static synchronized void startListening(TransactionalEditingDomain domain) {
		DOMAINS.add(domain);
	}

	public static synchronized void stopListening(TransactionalEditingDomain domain) {
		DOMAINS.remove(domain);
	}
}
