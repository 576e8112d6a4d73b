/*
 * Extracts code text from UML opaque behaviors and opaque expressions, picking one body when
 * several languages are given. The public overloads reduce operations, constraints and behaviors
 * to parallel language and body lists that one private selector inspects. A null result means no
 * usable body, including for non-opaque elements and a null constraint.
 */
package com.ibm.xtools.modelcompiler.common.utils;

import java.util.List;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

public class CPPGenCommonUtils {
	
	public static String getBody(Behavior behavior, String metamodel) {
		if (behavior instanceof OpaqueBehavior) {
			OpaqueBehavior method = (OpaqueBehavior) behavior;
			return getBody(method.getLanguages(), method.getBodies(), metamodel);
		}
		return null;
	}

	public static String getBody(Constraint constraint) {
		return getBody(constraint, null);
	}
	
	public static String getBody(Constraint constraint, String metamodel) {
		if (constraint != null) {
			ValueSpecification value = constraint.getSpecification();
			if (value instanceof OpaqueExpression) {
				OpaqueExpression expr = (OpaqueExpression) value;
				return getBody(expr.getLanguages(), expr.getBodies(), metamodel);
			}
		}
		return null;
	}
	
	/**
	 * Examples: languages ["Analysis"] with one body gives null; one body with no languages
	 * returns it; ["Java","C++"] gives the second body; ["Java",""] falls back to the unlabelled
	 * one; mismatched sizes or no bodies give null.
	 */
	private static String getBody(List<String> languages, List<String> bodies, String metamodel) {
		if (bodies.size() == 1) {
			// It's OK not to include the language.
			// For Analysis models, don't generate code for actions.
			if (languages.size() == 1  &&  languages.get(0).equalsIgnoreCase("Analysis")) {
				return null;
			}
			return bodies.get(0);
		}
		else if (bodies.size() > 1  &&  bodies.size() == languages.size()) {
			// Include the code corresponding to C++ or C.
			// Then try unspecified code (which doesn't specify which language it's intended for).
			for (int i = 0; i < languages.size(); i++) {
				String lang = languages.get(i).trim();
				if (lang.equalsIgnoreCase("C++")  ||  lang.equalsIgnoreCase("C")) {
					return bodies.get(i);
				}
			}
			for (int i = 0; i < languages.size(); i++) {
				String lang = languages.get(i).trim();
				if (lang.length() == 0) {
					return bodies.get(i);
				}
			}
			return null;
		}
		return null;
	}
	
	public static String getBody(Operation operation) {
		return getBody(operation, null);
	}
	
	public static String getBody(Operation operation, String metamodel) {
		// A missing opaque method reaches getBody as null and fails its instanceof test, giving
		// null.
		Behavior behavior = operation.getMethod(null, false, UMLPackage.Literals.OPAQUE_BEHAVIOR);
		return getBody(behavior, metamodel);
	}

}
