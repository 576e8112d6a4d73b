/*
 * Turns UML data types into C++ model types and builds C++ template instantiations from UML
 * template bindings. createType makes either a type alias, with its template formals, or a
 * primitive type. transform later finds that same type through the type manager and fills it in as
 * an alias or as a composite type with generalizations and user declarations. buildInstantiation
 * places each substitution at the position of its formal, as listed by getFormals, and falls back
 * to defaults and then to int or "0" with a warning. getBasicClassifier walks constructed types
 * back to the UML classifier they were made from.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstructedType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;

public class AliasTypeTransformer 
{
	protected final CPPGenerator generator;
	protected final CPPContext context;
	protected final CPPTransformerUML transformer;

	
	/**
	 * The generator is taken from the transformer, so this object and the transformer report to
	 * and look up types in the same generator.
	 */
	public AliasTypeTransformer(CPPTransformerUML transformer, CPPContext context)
	{
		this.generator = transformer.generator;
		this.context = context;
		this.transformer = transformer;		
	}
	
	/**
	 * Creates public, protected and private user declarations placed in the header from the
	 * accessor's texts. Each is source-referenced to its "General" property on the element and
	 * appended in that order.
	 */
	public static void addUserDeclarations(CPPGenerator generator, EList<CPPDeclaration> declarations, CppPropertyAccessor accessor)
	{
		Element element = accessor.getElement();
		CPPUserDeclaration pub = CppModelUtil.newUserDecl(accessor.getPublicDeclarations(), CPPVisibility.PUBLIC, Locations.InHeader); 
		generator.sourceRef(pub, element, "General", "publicDeclarations" );
		
		CPPUserDeclaration prot = CppModelUtil.newUserDecl(accessor.getProtectedDeclarations(), CPPVisibility.PROTECTED, Locations.InHeader);
		generator.sourceRef(prot, element, "General", "protectedDeclarations" );
		
		CPPUserDeclaration priv = CppModelUtil.newUserDecl(accessor.getPrivateDeclarations(), CPPVisibility.PRIVATE, Locations.InHeader);
		generator.sourceRef(priv, element, "General", "privateDeclarations" );

		CPPTransformerUML.add(declarations, pub);
		CPPTransformerUML.add(declarations, prot);
		CPPTransformerUML.add(declarations, priv);
	}

	/**
	 * Returns the framework int type, after a warning, when the binding has no signature, its
	 * template is not a classifier, or the type manager knows no C++ type for it.
	 */
	public CPPDataType buildInstantiation(TemplateBinding binding)
	{
		TemplateSignature signature = binding.getSignature();
		CPPDataType intType = generator.getFramework().INT;
		CPPTypeManager types = generator.getTypeManager();
		
		CPPDataType cppTemplate = null;
		if( signature != null )
		{
			TemplateableElement template = signature.getTemplate();
			if( template instanceof Classifier )
				cppTemplate = types.findType(template);
		}
		if( cppTemplate == null )
		{
			generator.warning( binding, TemplateNLS.UnknownTemplate );
			return intType;
		}
		
		CPPFactory factory = CPPFactory.eINSTANCE;
		List<TemplateParameter> formals = getFormals(signature);
		// Holds the highest formal position that has a substitution, and only positions 0..max get
		// actuals. Example: formals T, U, V with only U substituted gives max 1, so T is filled
		// from its default, U from the substitution, and V is left out.
		int max = -1;
		
		// Indexed by formal position so the order of substitutions in the binding does not matter;
		// a second substitution for the same formal overwrites the first.
		TemplateParameterSubstitution[] subs = new TemplateParameterSubstitution[formals.size()];
		for( TemplateParameterSubstitution substitution : binding.getParameterSubstitutions() )
		{
			// getFormals drops property parameters that have neither a type nor a native type, so
			// substitutions for them land here, are warned about and are ignored.
			int index = formals.indexOf( (TemplateParameter) substitution.getFormal() );
			if( index == -1 )
			{
				generator.warning( substitution, TemplateNLS.UnknownFormal );
				continue;
			}
			subs[index] = substitution;
			max = Math.max(max, index);
		}

		CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
		instantiation.setBasicType( cppTemplate );
		List<CPPTemplateParameterBinding> cppActuals = instantiation.getTemplateActuals();
		for( int index = 0; index <= max; index++ )
		{
			CPPTemplateParameterBinding cppActual = factory.createCPPTemplateParameterBinding();
			cppActuals.add(cppActual);
			
			TemplateParameterSubstitution substitution = subs[index];
			// A gap below max is filled from the formal itself: a classifier default is looked up
			// in the type manager, and a property default is its initializer text; a missing
			// default gives int or "0" with a warning.
			if( substitution == null )
			{
				// Use the default value
				TemplateParameter formal = formals.get(index);
				ParameterableElement formalParam = formal.getParameteredElement();
				if( formalParam instanceof Classifier )
				{
					ParameterableElement def = formal.getDefault();
					
					CPPDataType cppType;
					if( def instanceof Classifier )
					{
						cppType = types.findType(def);
						if( cppType == null )
						{
							generator.warning( formalParam, TemplateNLS.UnknownDefault );
							cppType = intType;
						}
					}
					else
					{
						generator.warning( binding, NLS.bind( TemplateNLS.ActualRequired, ((Classifier)formalParam).getName() ) );
						cppType = intType;
					}
					cppActual.setType( cppType );
				}
				else if( formalParam instanceof Property )
				{
					String defValue = RTUtils.getInitializer( (Property)formalParam );
					if( defValue == null )
					{
						generator.warning( binding, NLS.bind( TemplateNLS.ActualRequired, ((Property)formalParam).getName() ) );
						defValue = "0";
					}
					cppActual.setValueLiteral( defValue );
				}
			}
			else
			{
				ParameterableElement actual = substitution.getActual();
				TemplateParameter formal = substitution.getFormal();
				ParameterableElement formalParam = formal.getParameteredElement();
				if( formalParam instanceof Classifier )
				{
					CPPDataType cppType;
					if( actual instanceof Classifier )
					{
						cppType = types.findType(actual);
						if( cppType == null )
						{
							generator.warning( substitution, TemplateNLS.UnknownActual );
							cppType = intType;
						}
					}
					else
					{
						generator.warning( substitution, TemplateNLS.UnknownActual );
						cppType = intType;
					}
					cppActual.setType( cppType );
				}
				else if( formalParam instanceof Property )
				{
					String actualValue;
					// A non-type actual is written as the initializer text of the actual property;
					// an actual that is not a property becomes "0".
					if( actual instanceof Property )
					{
						actualValue = RTUtils.getInitializer( (Property)actual );
						if( actualValue == null )
						{
							generator.warning( binding, NLS.bind( TemplateNLS.ActualRequired, ((Property)formalParam).getName() ) );
							actualValue = "0";
						}
					}
					else
					{
						generator.warning( substitution, TemplateNLS.UnknownActual );
						actualValue = "0";
					}
					
					cppActual.setValueLiteral( actualValue );
				}
			}
		}
		
		return instantiation;
	}

	/**
	 * Makes a type alias carrying the data type's template formals when the accessor marks it as
	 * an alias type, otherwise a primitive type. In both cases it is named after the data type and
	 * source-referenced as a type name declaration.
	 */
	public static CPPDataType createType(CPPGenerator generator, DataType dataType) 
	{
		CPPFactory factory = CPPFactory.eINSTANCE;
		CppPropertyAccessor accessor = generator.newPropertyAccessor( dataType );
		CPPDataType type;
		if( accessor.isAliasType() )
		{
			type = factory.createCPPTypeAlias();
			TemplateFormalsGenerator.addTemplateFormals( generator, (CPPTypeAlias) type, dataType );
		}
		else
		{
			type = CPPFactory.eINSTANCE.createCPPPrimitiveType();
		}
		
		CPPGenUtils.setName( type, dataType);
		generator.sourceRef(type, dataType, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
		return type;
	}

	/**
	 * Strips constructed types through getBasicType until a non-constructed type is reached. It
	 * returns null when a pointer type is met on the way, when the input is null, or when the
	 * source element is not a classifier.
	 */
	public static Classifier getBasicClassifier(CPPDataType type)
	{
		while( type != null )
		{
			if( type instanceof CPPPointerType )
				return null;
			if( !(type instanceof CPPConstructedType) )
			{
				Object element = type.getSourceElement();
				// A SourceElement mapping is resolved to the EObject it stands for before the
				// classifier check.
				if( element instanceof SourceElement )
					element = SourceElement.getSourceEObject(type);
				return (element instanceof Classifier ? (Classifier)element : null);
			}
			
			type = ((CPPConstructedType)type).getBasicType();
		}
		
		return null;
	}

	
	/**
	 * Keeps classifier parameters, and property parameters whose type is found through RTRedefUtil
	 * or that have a native type, in signature order; this order fixes the positions of the
	 * template actuals.
	 */
	List<TemplateParameter> getFormals( TemplateSignature signature )
	{
		List<TemplateParameter> formals = new ArrayList<TemplateParameter>();
		for( TemplateParameter param : signature.getOwnedParameters() )
		{
			ParameterableElement elem = param.getParameteredElement();
			if( elem instanceof Classifier ) 
				formals.add(param);
			else if( elem instanceof Property )
			{
				Property property = (Property) elem;
				if( RTRedefUtil.getType(property, property) != null || this.generator.newPropertyAccessor(property).getNativeType() != null )
					formals.add(param);
			}
		}
		
		return formals;
	}
	
	/**
	 * Needs the type manager to already hold a type for aliasType, as made by createType;
	 * otherwise it reports an error and returns null. Preface and ending are added before the type
	 * is filled.
	 */
	protected CPPDataType transform(DataType aliasType)
	{
		CppPropertyAccessor accessor = generator.newPropertyAccessor(aliasType);
		CPPTypeManager typeMgr = generator.getTypeManager();
		
		CPPDataType target = typeMgr.findType(aliasType);
		if (target == null)
		{			
			generator.error(aliasType, "Cannot translate/find aliastype '%s'",aliasType );
			return null;
		}
		
		transformer.addPrefaceAndEnding( accessor, context );
		
		if (target instanceof CPPTypeAlias)
		{
			CPPTypeAlias type = (CPPTypeAlias) target;
			// The alias goes into the header only when class generation is on, and it is never
			// placed in the body.
			if( !accessor.generateClass() )
				type.setInHeader(false);
			
			type.setType( accessor.getAliasType() );
	
			transformer.setContainer(type, aliasType, context);
			generator.setDocumentation(type, true, aliasType);
			generator.setDeprecated( type, accessor);
			type.setInBody(false);
		}
		else if (target instanceof CPPCompositeType)
		{
			// A composite gets generalizations and the user declarations among its members. Its
			// header presence follows its body presence, and both come from generateClass.
			CPPCompositeType compositeType = (CPPCompositeType) target;
			transformer.transformGeneralizations(aliasType, context);
			
			transformer.setContainer(compositeType, aliasType, context);
			generator.setDocumentation(compositeType, true, aliasType);
			compositeType.setInBody( accessor.generateClass() );		
			compositeType.setInHeader(compositeType.isInBody());
			compositeType.setFinal( accessor.isFinalModifier() );
			generator.setDeprecated( compositeType, accessor);
			addUserDeclarations( generator, compositeType.getTypeMembers(), accessor );
		}
		
		return target;
	}

}
