/*
 * Links a C++ type node to the declaration of its type descriptor, kept in one extension per node.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNode;

/*
 * links a C++ type to the declaration of its type descriptor
 */
public class TypeDescriptorExtension implements ICPPModelExtension {

	public final static String ID = "typeDescriptor";

	CPPDeclaration descriptor;

	public String getID() {
		return ID;
	}

	/**
	 * Reuses an extension already on the node, so a second call replaces the descriptor instead of
	 * adding another extension.
	 */
	public static void setTypeDescriptor(CPPNode type, CPPDeclaration descriptor) {
		TypeDescriptorExtension ext = (TypeDescriptorExtension) ExtensionHelper.getExtension(type, ID);
		if (ext == null) {
			ext = new TypeDescriptorExtension();
			type.getExtension().add(ext);
		}
		ext.descriptor = descriptor;
	}

	/**
	 * Answers null when no extension is attached or a null descriptor was set.
	 */
	public static CPPDeclaration getTypeDescriptor(CPPNode type) {
		TypeDescriptorExtension ext = (TypeDescriptorExtension) ExtensionHelper.getExtension(type, ID);
		return ext != null ? ext.descriptor : null;
	}
}
