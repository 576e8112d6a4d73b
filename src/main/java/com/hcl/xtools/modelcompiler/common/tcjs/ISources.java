package com.hcl.xtools.modelcompiler.common.tcjs;

import java.util.Set;

/**
 * Set of sources that can be marked as set or unset,
 * so that callers can unset it for later recalculation.
 */
public interface ISources 
extends Set<EntityRef>
{
	
	/**
	 * Reports the set mark; unset() clears it for recalculation.
	 */
	boolean isSet();
	void unset();
}
