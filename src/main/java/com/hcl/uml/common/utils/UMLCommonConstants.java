package com.hcl.uml.common.utils;

/**
 * Common constants for UML utilities.
 */
public class UMLCommonConstants {

	/**
	 * Name of the UML standard profile, as used for lookups.
	 */
	public static final String STANDARD_PROFILE = "Standard"; //$NON-NLS-1$

}
