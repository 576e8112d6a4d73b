package com.hcl.xtools.modelcompiler.properties.api;

/**
 * 
 * 
 * A delegator for checker function that decides if a particular property having a state
 * 
 */
public interface IPropertyApplicationChecker {
	 /**
	  * Checks if a property is applied for the given language , group and element
	  * 
	  * @param language, object, group, property
	  * @return boolean value depending upon whether the property is applied or not
	  */
	boolean canApply(String language, Object object, String group, String property); 
}
