package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPNode;

import java.util.ArrayList;
import java.util.List;

/*
 * documentation lines of a node that has no documentation feature of its own (e.g. an include)
 */
public class DocExtension implements ICPPModelExtension {

	public final static String ID = "documentation";

	final List<String> documentation = new ArrayList<>();

	public String getID() {
		return ID;
	}

	public List<String> getDocumentation() {
		return documentation;
	}

	/**
	 * Reuses the node's existing extension if one is found, so repeated calls do not add another
	 * to the node.
	 */
	public static void setDocumentation(CPPNode node, List<String> docs) {
		DocExtension ext = (DocExtension) ExtensionHelper.getExtension(node, ID);
		if (ext == null) {
			ext = new DocExtension();
			node.getExtension().add(ext);
		}
		// Earlier lines are replaced, not appended to, and the given lines are copied in, so later
		// changes to docs do not show here.
		ext.documentation.clear();
		ext.documentation.addAll(docs);
	}
}
