/*
 * Converts a UML templateable element's owned template signature into C++ template formals and
 * renders template argument lists as text. addTemplateFormals maps each owned parameter in order:
 * a Classifier becomes a type parameter and a Property becomes a value parameter. Any other kind
 * is reported and skipped. The two getTemplateExpression overloads produce the same "<A, B>" text,
 * one from C++ model parameters and one from the UML signature.
 * checkTemplateFormalsForClassifierAndOwners tells whether the element or any enclosing Classifier
 * is templated.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateValueParameter;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PropertyNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;

import java.util.List;
import java.util.StringJoiner;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;

public class TemplateFormalsGenerator {

	/**
	 * True only when a signature exists and owns at least one parameter, so an empty signature
	 * counts as not templated.
	 */
	public static boolean hasTemplateFormals(TemplateableElement umlTemplateable) {
		TemplateSignature signature = umlTemplateable.getOwnedTemplateSignature();
		if (signature != null && !signature.getOwnedParameters().isEmpty()) {
			return true;
		}
		return false;
	}

	public static void addTemplateFormals(CPPGenerator generator, CPPTemplate cppTemplate, TemplateableElement umlTemplateable) {
		TemplateSignature signature = umlTemplateable.getOwnedTemplateSignature();
		if (signature == null) {
			return;
		}

		CPPFactory factory = CPPFactory.eINSTANCE;
		// New formals are appended to the template's existing list, keeping the UML parameter
		// order.
		List<CPPTemplateParameter> formals = cppTemplate.getTemplateFormals();
		// Set once any parameter gets a default. Any later parameter without one is then reported,
		// matching the C++ rule that parameters after a defaulted one need defaults too.
		boolean haveDefault = false;
		CPPTypeManager types = generator.getTypeManager();

		for (TemplateParameter param : signature.getOwnedParameters()) {
			ParameterableElement parameteredElement = param.getParameteredElement();
			if (parameteredElement instanceof Classifier) {
				ParameterableElement defaultElement = param.getDefault();
				CPPTemplateTypeParameter typeParam = factory.createCPPTemplateTypeParameter();
				if (defaultElement instanceof Classifier) {
					CPPDataType cppDef = types.findType(defaultElement);
					if (cppDef == null) {
						// An unresolvable default is dropped with a warning and does not set
						// haveDefault.
						generator.warning(param, TemplateNLS.UnknownDefault);
					} else {
						typeParam.setDefaultType(cppDef);
						haveDefault = true;
					}
				} else {
					if (haveDefault) {
						generator.warning(param, TemplateNLS.Default);
					}
				}
				typeParam.setName(RTUtils.getTrimmedName(parameteredElement));
				formals.add(typeParam);
			} else if (parameteredElement instanceof Property) {
				// When a native type is given, the UML type lookup is skipped and umlType stays
				// null, so findType below gets exactly one of the two.
				String nativeType = generator.newPropertyAccessor(parameteredElement).getNativeType();
				Property property = (Property) parameteredElement;
				Type umlType = null;
				if (nativeType == null) {
					umlType = RTRedefUtil.getType(property, property);
					if (umlType == null) {
						generator.warning(property, PropertyNLS.Untyped);
						// An untyped value parameter is left out of the formals entirely and does
						// not affect haveDefault.
						continue;
					}
				}
				CPPTemplateValueParameter valueParam = factory.createCPPTemplateValueParameter();
				String defValue = RTUtils.getInitializer(property);
				if (defValue != null) {
					valueParam.setDefaultValue(defValue);
					haveDefault = true;
				} else {
					if (haveDefault) {
						// For value parameters a missing default after a defaulted one is an
						// error, whereas for type parameters it is only a warning.
						generator.error(param, TemplateNLS.Default);
					}
				}
				valueParam.setName(RTUtils.getTrimmedName(property));
				valueParam.setType(types.findType(property, nativeType, umlType));
				formals.add(valueParam);
			} else {
				generator.warning(param, TemplateNLS.Parameter);
			}
		}
	}

	/**
	 * Climbs the owner chain while owners are Classifiers, for example a class nested in a
	 * templated class returns true. The first non-Classifier owner ends the walk with false.
	 */
	public static boolean checkTemplateFormalsForClassifierAndOwners(TemplateableElement umlTemplateable) {
		while (!hasTemplateFormals(umlTemplateable)) {
			Element owner = umlTemplateable.getOwner();
			if (owner instanceof Classifier) {
				umlTemplateable = (Classifier) owner;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * For parameters named T and N this yields "<T, N>". A null or empty list yields the empty
	 * string rather than "<>".
	 */
	public static String getTemplateExpression(EList<CPPTemplateParameter> params) {
		if (params == null || params.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		StringJoiner templateParamsJoiner = new StringJoiner(", ", "<", ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		params.forEach(param -> templateParamsJoiner.add(param.getName()));
		return templateParamsJoiner.toString();
	}

	/**
	 * Same format built from the UML signature with trimmed names. A missing signature or one
	 * without parameters yields the empty string.
	 */
	public static String getTemplateExpression(TemplateableElement umlTemplateable) {
		if (umlTemplateable == null || umlTemplateable.getOwnedTemplateSignature() == null) {
			return ""; //$NON-NLS-1$
		}
		StringJoiner templateParamsJoiner = new StringJoiner(", ", "<", ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EList<TemplateParameter> ownedParameters = umlTemplateable.getOwnedTemplateSignature().getOwnedParameters();
		if (ownedParameters.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		for (TemplateParameter param : ownedParameters) {
			templateParamsJoiner.add(RTUtils.getTrimmedName(param.getParameteredElement()));
		}
		return templateParamsJoiner.toString();
	}

}
