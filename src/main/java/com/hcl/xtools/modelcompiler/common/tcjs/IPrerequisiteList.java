package com.hcl.xtools.modelcompiler.common.tcjs;

import java.util.List;

/**
 * List of prerequisites that can be marked as set or unset,
 * so that callers can unset a list for later recalculation.
 */
public interface IPrerequisiteList 
extends List<IModelBuildTask>
{
	/**
	 * Reports the set mark; unset() clears it for recalculation.
	 */
	boolean isSet();
	void unset();
}
