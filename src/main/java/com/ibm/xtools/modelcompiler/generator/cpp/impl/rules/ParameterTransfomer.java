/*
 * Turns one UML parameter into its part of the C++ function held in the context, which must be a
 * CPPFunction. Exception parameters feed the function's exception specification. Return parameters
 * set its return type unless it is a constructor or destructor, and all other parameters become
 * appended function parameters. Only that last kind is returned, and then given a source reference
 * and documentation.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.OperationNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;

public class ParameterTransfomer {

	protected final CPPGenerator generator;

	protected final CPPTransformerUML transformer;

	protected final CPPContext context;

	public ParameterTransfomer(CPPTransformerUML transformer, CPPContext context) {
		this.transformer = transformer;
		generator = transformer.generator;
		this.context = context;
	}

	/**
	 * Keywords that make a return type string invalid, as checked by checkUseOfModifiers.
	 */
	public final static Set<String> functionModifiers = new LinkedHashSet<String>(Arrays.asList(
		"inline", "constexpr", "static", "virtual", "override")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Acts only when the type keeps its native string as source element. The string is split on
	 * single whitespace characters, so "static int" warns on "static", clears the source element
	 * and stops at that first match.
	 */
	protected void checkUseOfModifiers(CPPDataType paramType, Parameter umlParm) {

		Object sourceElement = paramType.getSourceElement();
		if(sourceElement == null || !(sourceElement instanceof String))
			return;
		String nativeType = ((String)sourceElement).trim();
		for(String elem : nativeType.split("\\s")) { //$NON-NLS-1$
			if(functionModifiers.contains(elem)) {
				generator.warning(
					umlParm,
					"Function modifiers (%s) should not be used in return parameter type string : %s", //$NON-NLS-1$
					elem,
					nativeType);
				// drop the invalid native type string
				paramType.setSourceElement(null);
				break;
			}
		}
	}

	protected CPPFunctionParameter transform(Parameter umlParm) {
		Operation umlOperation = umlParm.getOperation();
		CPPFunction func = (CPPFunction)context.cppNode;

		CPPFunctionParameter cppParm = null;
		// exceptions and return parameters are distinct to all other parameters
		if(umlParm.isException()) {
			// With exception declaration on, "dynamic exceptions" adds each exception parameter's
			// type to the exception list. Any other expression is set as noexcept, once per
			// exception parameter. Without declaration, exception parameters are ignored.
			if(generator.newPropertyAccessor(umlOperation).isDeclareExceptions()) {
				if(generator.newPropertyAccessor(umlOperation).getNoexceptExpr().equals("dynamic exceptions")) {
					CPPDataType type = generator.getParameterType(umlParm);
					if(type != null)
						func.getExceptions().add(type);
				}
				else
					func.setNoexcept(generator.newPropertyAccessor(umlOperation).getNoexceptExpr()); 
			}

		}
		else if(umlParm.getDirection() == ParameterDirectionKind.RETURN_LITERAL) {
			// Constructors and destructors cannot have a return type, so the return parameter is
			// dropped with a warning.
			if(CppModelUtil.isConstructor(func))
				generator.warning(umlOperation, OperationNLS.ConstructorReturnIgnored);
			else if(CppModelUtil.isDestructor(func))
				generator.warning(umlOperation, OperationNLS.DestructorReturnIgnored);
			else {
				CPPDataType type = generator.getParameterType(umlParm);
				if(type != null) {
					checkUseOfModifiers(type, umlParm);
					func.setReturnType(type);
				}
			}
		}
		else {
			// A parameter whose type cannot be resolved is skipped, and null is returned.
			CPPDataType type = generator.getParameterType(umlParm);
			if(type != null) {
				String nativeType = generator.newPropertyAccessor(umlParm).getNativeType();

				cppParm = CPPFactory.eINSTANCE.createCPPFunctionParameter();
				// variadic parameter gets no name and no default value
				if(!"...".equals(nativeType)) {
					transformer.transformDefaultValue(cppParm, umlParm, context);
					CPPGenUtils.setName(cppParm, umlParm);
				}

				cppParm.setType(type);
				func.getParameters().add(cppParm);
			}
		}

		// Exception and return parameters leave cppParm null, so they get no source reference or
		// documentation here.
		if(cppParm != null) {
			generator.sourceRef(cppParm, umlParm);
			generator.setDocumentation(cppParm, true, umlParm);
		}
		return cppParm;
	}
}
