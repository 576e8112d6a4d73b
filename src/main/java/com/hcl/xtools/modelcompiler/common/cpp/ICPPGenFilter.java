/*
 * Exposes three string sets: source IDs, source qualified names and TCs.
 */
package com.hcl.xtools.modelcompiler.common.cpp;

import java.util.Set;

public interface ICPPGenFilter {
	public Set<String> getSourceIDs();

	public Set<String> getSourceQNames();

	public Set<String> getTCs();

}
