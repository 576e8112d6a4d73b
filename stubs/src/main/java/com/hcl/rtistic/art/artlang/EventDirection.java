// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.Enumerator;

public enum EventDirection implements Enumerator {
	IN("in"), OUT("out");

	private final String literal;

	EventDirection(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() { return ordinal(); }
	@Override
	public String getName() { return name(); }
	@Override
	public String getLiteral() { return literal; }

	/** The literal with the given keyword, or null. */
	public static EventDirection get(String literal) {
		for (EventDirection e : values()) {
			if (e.literal.equals(literal)) return e;
		}
		return null;
	}
}
