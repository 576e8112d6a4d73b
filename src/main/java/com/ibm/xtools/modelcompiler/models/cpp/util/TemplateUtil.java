package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateUtil {

	private TemplateUtil() {
	}

	/**
	 * Returns the non-empty template formal lists of the declaration and of all its enclosing types,
	 * outermost first, as needed to define the declaration outside of its class.
	 */
	public static List<List<CPPTemplateParameter>> allTemplateFormals(CPPNode decl) {
		List<List<CPPTemplateParameter>> result = new ArrayList<>();
		// Walks outward through owner types. The walk stops at the first node that is not a
		// declaration, or when the owner is null.
		for (CPPNode node = decl; node != null;
				node = node instanceof CPPDeclaration ? ((CPPDeclaration) node).getOwnerType() : null) {
			if (node instanceof CPPTemplate && !((CPPTemplate) node).getTemplateFormals().isEmpty()) {
				result.add(((CPPTemplate) node).getTemplateFormals());
			}
		}
		// The lists are collected innermost first, so reversing puts the outermost class
		// template's list before the declaration's own list.
		Collections.reverse(result);
		return result;
	}
}
