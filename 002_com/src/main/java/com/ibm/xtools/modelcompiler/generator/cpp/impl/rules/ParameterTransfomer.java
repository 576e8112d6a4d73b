/*
 * Maps one UML operation parameter onto the C++ function held in the context. Exception parameters
 * go into the function's exception list, a return parameter sets its return type, and other
 * parameters are appended as C++ function parameters. The operation's exception settings are
 * applied to the function as part of handling each parameter. Return type strings are checked for
 * function modifier keywords, which are reported and dropped.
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

	public ParameterTransfomer( CPPTransformerUML transformer, CPPContext context ) {
		this.transformer = transformer;
		this.generator = transformer.generator;
		this.context = context;
	}
	
	/**
	 * Keywords that belong to a function declaration rather than to a type. They are matched only
	 * as whole whitespace-separated words.
	 */
	public static final Set<String> functionModifiers = new LinkedHashSet<String>(Arrays.asList(new String[] {"inline", "constexpr", "static", "virtual", "override"}));

	/**
	 * Only a String source element is inspected. It is split on single whitespace characters, so
	 * "static int" yields "static" and triggers the warning. Extra spaces only add empty words,
	 * which never match. The first match clears the source element and stops the scan.
	 */
	protected void checkUseOfModifiers(CPPDataType parmType, Parameter parm) {
		Object nativeTypeWrapper = parmType.getSourceElement();
		if(nativeTypeWrapper==null || ! (nativeTypeWrapper instanceof String))
			return;
		String nativeType = ((String)nativeTypeWrapper).trim();
		for(String elem: nativeType.split("\\s")) {
			if(functionModifiers.contains(elem)) {
				generator.warning(parm, "Function modifiers (%s) should not be used in return parameter type string : %s",elem, nativeType);
				parmType.setSourceElement(null);
				return;
			}
		}
	}
	
	protected CPPFunctionParameter transform(Parameter umlParm) {
		Operation umlOp = umlParm.getOperation( );
		// The context node must already be the function being built, or this cast fails.
		CPPFunction fun = ( CPPFunction ) context.cppNode;
		CPPFunctionParameter cppParm = null;
		if(generator.newPropertyAccessor(umlOp).isDeclareExceptions()) {
			// With "dynamic exceptions", each exception parameter is moved into the function's
			// exception list and yields no parameter. Otherwise the noexcept expression is set on
			// the function again for every parameter of the operation.
			if(generator.newPropertyAccessor(umlOp).getNoexceptExpr().equals("dynamic exceptions")) {	// $NON-NLS-1$
				if( umlParm.isException()) {
					CPPDataType paramType = generator.getParameterType(umlParm);
					if( null != paramType ) {
						// special case for so called dynamic exceptions
						fun.getExceptions().add(paramType);
					}
					return null;
				}
			}
			else
				fun.setNoexcept(generator.newPropertyAccessor(umlOp).getNoexceptExpr());
		}
		// Return parameters never create a CPPFunctionParameter, so cppParm stays null and the
		// method returns null for them.
		if( umlParm.getDirection( ) == ParameterDirectionKind.RETURN_LITERAL ) {
			if(CppModelUtil.isConstructor(fun)) {
				/* A return parameter of a constructor is ignored with a warning.
				 */
				generator.warning(umlOp, OperationNLS.ConstructorReturnIgnored);
			} else if(CppModelUtil.isDestructor(fun)){
				/* Similar to the constructor case, a return parameter of a
				 * destructor is ignored with a warning.
				 */
				generator.warning(umlOp, OperationNLS.DestructorReturnIgnored);
			} else {
				CPPDataType paramType = generator.getParameterType(umlParm);
				if( null != paramType ) {
					checkUseOfModifiers(paramType,umlParm);
					fun.setReturnType(paramType);
			    	}
			}
		} else {
			CPPDataType paramType = generator.getParameterType(umlParm);
			if( null != paramType ) {
				String nativeType = generator.newPropertyAccessor(umlParm).getNativeType();
				cppParm = CPPFactory.eINSTANCE.createCPPFunctionParameter( );
				// A "..." native type stands for a C++ variadic argument, which takes neither a
				// name nor a default value.
				if (!"...".equals(nativeType)) {
					transformer.transformDefaultValue( cppParm, umlParm, context );
					CPPGenUtils.setName( cppParm, umlParm );
				}
				cppParm.setType( paramType );
				fun.getParameters( ).add( cppParm );
			}
		}
		// Only regular parameters with a resolved type reach this point non-null and get a source
		// reference and documentation.
		if( null != cppParm ) {
			generator.sourceRef( cppParm, umlParm );
			generator.setDocumentation( cppParm, true, umlParm );
		}
		return cppParm;
	}
}
