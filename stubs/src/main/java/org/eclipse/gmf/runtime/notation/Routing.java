// Stand-in for org.eclipse.gmf.runtime.notation.Routing (GMF notation model).
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.Enumerator;

public enum Routing implements Enumerator {
	MANUAL_LITERAL("Manual"), RECTILINEAR_LITERAL("Rectilinear"), TREE_LITERAL("Tree"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String literal;

	Routing(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public String getName() {
		return literal;
	}

	@Override
	public String getLiteral() {
		return literal;
	}
}
