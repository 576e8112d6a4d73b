/*
 * Fills in the C++ enum for a UML enumeration. createType makes only the bare CPPEnum with its
 * name and a source reference. transform then needs the type manager to return that enum for the
 * UML enumeration, and decorates it with preface and ending, deprecation, nodiscard, container,
 * documentation and header placement. Each owned literal becomes a CPPEnumLiteral inserted under a
 * child context of the enum.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;

public class EnumTransformer {

	/*------------*
	 | Attributes |
	 *------------*/

	protected final CPPTransformerUML transformer;
	protected final CPPGenerator generator;
	protected final CPPContext context;

	/*--------------*
	 | Constructors |
	 *--------------*/

	public EnumTransformer(CPPTransformerUML transformer, CPPContext context) {
		this.transformer = transformer;
		this.generator = transformer.generator;
		this.context = context;
	}

	/*---------------------*
	 | Static type manager |
	 *---------------------*/

	public static CPPDataType createType(CPPGenerator generator, Enumeration umlEnum) {
		CPPEnum cppEnum = CPPFactory.eINSTANCE.createCPPEnum();
		CPPGenUtils.setName(cppEnum, umlEnum);
		generator.sourceRef(cppEnum, umlEnum, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
		return cppEnum;
	}

	/*-----*
	 | API |
	 *-----*/

	protected CPPEnum transform(Enumeration umlEnum) {

		// The enum must already be known to the type manager; if it is missing, an error is
		// reported and null is returned.
		CPPEnum cppEnum = (CPPEnum) generator.getTypeManager().findType(umlEnum);

		if (cppEnum == null) {
			// wasn't found for some reason...
			generator.error(umlEnum, "Cannot translate this enumeration");
			return null;
		}

		CppPropertyAccessor accessor = generator.newPropertyAccessor(umlEnum);

		transformer.addPrefaceAndEnding(accessor, context);
		generator.setDeprecated(cppEnum, accessor);
		generator.setNoDiscard(cppEnum, accessor);

		transformer.setContainer(cppEnum, umlEnum, context);

		generator.setDocumentation(cppEnum, true, umlEnum);

		// The enum never goes in a body file and goes in the header only when class generation is
		// enabled.
		cppEnum.setInBody(false);
		cppEnum.setInHeader(accessor.generateClass());

		// Each literal gets its own child context built on the enum, and literals are inserted in
		// model order.
		umlEnum.getOwnedLiterals().forEach(
				lit -> transformEnumLiteral(lit, transformer.newContext(context, cppEnum)));

		return cppEnum;

	}

	protected void transformEnumLiteral(EnumerationLiteral element, CPPContext context) {
		CppPropertyAccessor accessor = generator.newPropertyAccessor(element);

		CPPEnumLiteral literal = CPPFactory.eINSTANCE.createCPPEnumLiteral();
		generator.sourceRef(literal, element);
		generator.setDocumentation(literal, true, element);
		CPPGenUtils.setName(literal, element);
		CPPGenUtils.addPrefaceAndEnding(literal, Locations.InHeader, accessor);

		// The value text is copied only when the literal has a specification; otherwise no value
		// is set on the literal.
		if (element.getSpecification() != null) {
			literal.setValue(element.getSpecification().stringValue());
		}

		transformer.insert(literal, context);

		generator.setDeprecated(literal, accessor);
	}

}
