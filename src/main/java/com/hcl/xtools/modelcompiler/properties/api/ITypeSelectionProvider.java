package com.hcl.xtools.modelcompiler.properties.api;

/**
 * An interface used to model a type selection provider.
 * 
 */
public interface ITypeSelectionProvider {

	/**
	 * 
	 * 
	 * @return String describing the selection type
	 */
	String getType();
	
}
