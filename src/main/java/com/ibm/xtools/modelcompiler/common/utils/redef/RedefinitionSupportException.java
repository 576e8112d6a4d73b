package com.ibm.xtools.modelcompiler.common.utils.redef;

/**
 * Thrown when a model uses redefinition in a way the redefinition support does not handle.
 */
public class RedefinitionSupportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public RedefinitionSupportException(String message) {
		super(message);
	}
}
