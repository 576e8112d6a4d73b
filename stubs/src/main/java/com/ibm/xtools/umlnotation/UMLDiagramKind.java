// Stand-in for com.ibm.xtools.umlnotation.UMLDiagramKind (IBM RSA UML notation model): the kinds of diagram
// the layout export reads.
package com.ibm.xtools.umlnotation;

import org.eclipse.emf.common.util.Enumerator;

public enum UMLDiagramKind implements Enumerator {
	STATECHART_LITERAL("Statechart"), STRUCTURE_LITERAL("Structure"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String literal;

	UMLDiagramKind(String literal) {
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
