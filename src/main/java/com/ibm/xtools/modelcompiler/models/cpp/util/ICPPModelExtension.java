package com.ibm.xtools.modelcompiler.models.cpp.util;

/**
 * Data attached to a C++ model node through {@code CPPNode.getExtension()}.
 */
public interface ICPPModelExtension {

	/**
	 * Each implementation returns a constant naming its kind of extension, such as
	 * TypeDescriptorExtension.ID.
	 */
	public String getID();
}
