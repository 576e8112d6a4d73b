/*
 * Pulls code text out of UML opaque behaviors, operation methods and constraint specifications,
 * and reads a native type name from a parameter stereotype. The public getBody overloads all
 * funnel into the private selector, which picks one entry from the parallel language and body
 * lists by language. Anything that isn't opaque, or has no body matching the rules, yields null.
 */
package com.ibm.xtools.modelcompiler.common.utils;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

public class CPPGenCommonUtils {

	public CPPGenCommonUtils() {
		super();
	}

	public static String getBody(Behavior nextBehavior, String defaultValue) {

		if (nextBehavior instanceof OpaqueBehavior) {
			OpaqueBehavior opaque = (OpaqueBehavior) nextBehavior;
			return getBody(opaque.getLanguages(), opaque.getBodies(), defaultValue);
		}
		// A null or non-opaque behavior gives null.
		return null;
	}

	public static String getBody(Constraint constraint) {
		return getBody(constraint, null);
	}

	public static String getBody(Constraint constraint, String defaultValue) {
		if (constraint != null) {
			ValueSpecification value = constraint.getSpecification();
			if (value instanceof OpaqueExpression) {
				OpaqueExpression opaque = (OpaqueExpression) value;
				return getBody(opaque.getLanguages(), opaque.getBodies(), defaultValue);
			}
		}
		// A null constraint, or a specification that isn't an OpaqueExpression, yields null.
		return null;
	}

	/**
	 * Picks the C++/C body, or else the one with an empty language; a single body is used unless its language is
	 * "Analysis".
	 */
	private static String getBody(List<String> languages, List<String> bodies, String defaultValue) {

		// With one body, the language list matters only if it holds exactly "Analysis"; an empty
		// or different language list still returns that body.
		if (bodies.size() == 1) {
			if (languages.size() == 1 && languages.get(0).equalsIgnoreCase("Analysis")) //$NON-NLS-1$
				return null;
			return bodies.get(0);
		}

		// Several bodies need one language per body; mismatched list sizes, like an empty body
		// list, fall through to null.
		if (bodies.size() > 1 && bodies.size() == languages.size()) {

			for (int nextLanguage = 0; nextLanguage < languages.size(); ++nextLanguage) {
				String nextLang = languages.get(nextLanguage).trim();
				if (nextLang.equalsIgnoreCase("C++") || nextLang.equalsIgnoreCase("C")) { //$NON-NLS-1$ //$NON-NLS-2$
					return bodies.get(nextLanguage);
				}
			}

			// Second pass, reached only when no C++ or C entry exists: a blank language is the
			// fallback, e.g. languages ["Java", " "] with bodies ["x", "y"] gives "y".
			for (int nextLanguage = 0; nextLanguage < languages.size(); ++nextLanguage) {
				String nextLang = languages.get(nextLanguage).trim();
				if (nextLang.length() == 0) {
					return bodies.get(nextLanguage);
				}
			}
		}
		return null;
	}

	public static String getBody(Operation operation) {
		return getBody(operation, null);
	}

	public static String getBody(Operation operation, String defaultValue) {
		// Takes the first method that is an OpaqueBehavior, whatever its name; an operation with
		// none gives null through the Behavior overload.
		Behavior nextBehavior = operation.getMethod(null, false, UMLPackage.Literals.OPAQUE_BEHAVIOR);
		return getBody(nextBehavior, defaultValue);
	}

	/**
	 * Method for getting the parameter nativeType defined in a GeneralParameterProperties
	 * stereotype
	 * 
	 * @param param
	 *            - The Parameter to check
	 * @return a string with the named nativeType attribute, null if not defined
	 */
	public static String getNativeType(TypedElement param) {
		if (!(param instanceof Parameter)) {
			return null;
		}

		EList<Stereotype> list = param.getAppliedStereotypes();
		String nativeType = null;
		String featureName = "GeneralParameterProperties"; //$NON-NLS-1$

		// Every applied stereotype named GeneralParameterProperties is checked, so a later one
		// with a non-empty nativeType overrides an earlier one; empty strings never replace null.
		for (Stereotype stereo : list) {
			if (featureName.equals(stereo.getName())) {
				Property attribute = stereo.getOwnedAttribute("nativeType", null); //$NON-NLS-1$
				if (attribute != null) {
					String result = (String) param.getValue(stereo, "nativeType"); //$NON-NLS-1$
					if ((result != null) && (result.length() > 0))
						nativeType = result;
				}
			}
		}

		return nativeType;
	}
}
