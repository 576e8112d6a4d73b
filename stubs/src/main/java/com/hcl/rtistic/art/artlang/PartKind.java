// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.Enumerator;

public enum PartKind implements Enumerator {
	FIXED("fixed"), OPTIONAL("optional"), PLUGIN("plugin");

	private final String literal;

	PartKind(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() { return ordinal(); }
	@Override
	public String getName() { return name(); }
	@Override
	public String getLiteral() { return literal; }

	/** The literal with the given keyword, or null. */
	public static PartKind get(String literal) {
		for (PartKind e : values()) {
			if (e.literal.equals(literal)) return e;
		}
		return null;
	}
}
