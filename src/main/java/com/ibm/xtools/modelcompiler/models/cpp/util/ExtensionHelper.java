package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPNode;

public class ExtensionHelper {

	private ExtensionHelper() {
	}

	/**
	 * Returns the first extension of the node with the given id, or null.
	 */
	public static ICPPModelExtension getExtension(CPPNode node, String id) {
		// Items that are not ICPPModelExtension are skipped, and when several share the id the
		// earliest wins.
		for (Object ext : node.getExtension()) {
			if (ext instanceof ICPPModelExtension && id.equals(((ICPPModelExtension) ext).getID())) {
				return (ICPPModelExtension) ext;
			}
		}
		return null;
	}
}
