package com.ibm.xtools.modelcompiler.common.utils;

/**
 * Shares equal strings read from models.
 */
public class StringPool {

	/**
	 * Null passes through; equal non-null strings come back as one shared instance.
	 */
	public static String intern(String value) {
		return value == null ? null : value.intern();
	}
}
