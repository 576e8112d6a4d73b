/*
 * Turns a UML class into its C++ counterpart in two phases. createType first builds a named shell:
 * a typedef when the class has template bindings or its properties mark it as a typedef, otherwise
 * a composite type carrying the class's template formals. transform later finds that shell through
 * the generator's type manager and fills it in. A typedef is pointed at either a native
 * implementation type or a template instantiation from buildInstantiation, and gets a header
 * include for the classifier it aliases. A composite type receives generalizations, container,
 * documentation, emission flags and three user declaration blocks.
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
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;

/**
 * This class transforms UML classes into native C++ constructs.  UML classes are
 * turned into C++ classes or typedefs.  Class names, template parameters and
 * declarations are preserved if possible.  Comments are preserved during the translation.
 * 
 * If the UML class is declared with the Class mapping, then a C++ class will be
 * generated. Otherwise, it is assumed that this class is mapped to a type and 
 * and we will instead generate a typedef for the mapped type.
 * 
 */
public class ClassTransformer 
{

	/**
	 * The generator is read from the transformer, so both work against the same generator
	 * instance.
	 */
	public ClassTransformer( CPPTransformerUML transformer, CPPContext context )
	{
		this.transformer = transformer;
		this.generator = transformer.generator;
		this.context = context;
	}

	/**
	 * Builds public, protected and private header declaration blocks from the accessor's text,
	 * ties each back to its "General" property on the element for source mapping, and appends them
	 * to list in that order.
	 */
	public static void addUserDeclarations( CPPGenerator g, EList<CPPDeclaration> list, CppPropertyAccessor accessor )
	{
		Element element = accessor.getElement();
		CPPUserDeclaration pub = CppModelUtil.newUserDecl( accessor.getPublicDeclarations(),
				CPPVisibility.PUBLIC, Locations.InHeader );
		g.sourceRef( pub, element, "General", "publicDeclarations" );
		
		CPPUserDeclaration prot = CppModelUtil.newUserDecl( accessor.getProtectedDeclarations(),
				CPPVisibility.PROTECTED, Locations.InHeader );
		g.sourceRef( prot, element, "General", "protectedDeclarations" );
		
		CPPUserDeclaration priv = CppModelUtil.newUserDecl( accessor.getPrivateDeclarations(),
				CPPVisibility.PRIVATE, Locations.InHeader );
		g.sourceRef( priv, element, "General", "privateDeclarations" );
		
		CPPTransformerUML.add( list, pub );
		CPPTransformerUML.add( list, prot );
		CPPTransformerUML.add( list, priv );
	}

	/* (non-Javadoc)
	 * Build an instantiation of a C++ template.  The template is specified by
	 * the signature.
	 */
	public CPPDataType buildInstantiation( TemplateBinding binding )
	{
		TemplateSignature sig = binding.getSignature();

		// INT is the fallback for every unresolved template or type actual, so generation goes on
		// after a warning instead of stopping.
		CPPDataType intType = generator.getFramework().INT;
		CPPTypeManager types = generator.getTypeManager();
		
		// find the template type
		CPPDataType cppTemplate = null;
		if( sig != null )
		{
			TemplateableElement template = sig.getTemplate();
			if( template instanceof Classifier )
			{
				cppTemplate = types.findType( template );
			}
		}
		// Reached when the signature is null, its template is not a Classifier, or the type
		// manager has no C++ type for it; int is returned in place of an instantiation.
		if( cppTemplate == null )
		{
			generator.warning( binding, TemplateNLS.UnknownTemplate );
			return intType;
		}
		
		CPPFactory factory = CPPFactory.eINSTANCE;
		
		// Build the ordered list of substitutions
		List<TemplateParameter> formals = getFormals( sig );
		// nparams ends as the highest formal index that received a substitution, or -1 if none
		// did, in which case no actuals are emitted. Example: formals A, B, C with a substitution
		// only for B give nparams 1, so A (from its default) and B are emitted and C is left off.
		int nparams = -1;
		TemplateParameterSubstitution[] actuals = new TemplateParameterSubstitution[formals.size()];
		for( TemplateParameterSubstitution s : binding.getParameterSubstitutions() )
		{
			TemplateParameter formal = s.getFormal();
			// -1 means the formal was dropped by getFormals or belongs to another signature. A
			// second substitution for the same formal overwrites the first.
			int which = formals.indexOf( formal );
			if( which == -1 )
			{
				generator.warning( s, TemplateNLS.UnknownFormal );
			}
			else
			{
				actuals[which] = s;
				nparams = Math.max( nparams, which );
			}
		}
		
		CPPTemplateInstantiation inst = factory.createCPPTemplateInstantiation();
		inst.setBasicType( cppTemplate );
		
		List<CPPTemplateParameterBinding> entries = inst.getTemplateActuals();
		// Every index up to nparams gets a binding entry, even a formal that is neither Classifier
		// nor Property, whose entry then stays empty.
		for( int i = 0; i <= nparams; i++ )
		{
			CPPTemplateParameterBinding param = factory.createCPPTemplateParameterBinding();
			entries.add( param );
			TemplateParameterSubstitution s = actuals[i];
			// if no binding was provided, use the formal's default
			if( s == null )
			{
				// No substitution was given for this formal, so its value is taken from a default
				// instead.
				TemplateParameter formal = formals.get( i );
				ParameterableElement element = formal.getParameteredElement();
				if( element instanceof Classifier )
				{
					CPPDataType t;
					// Type formals use the formal's declared default, and warn and use int when it
					// is missing or unresolved.
					ParameterableElement e = formal.getDefault();
					if( e instanceof Classifier )
					{
						t = types.findType( e );
						if( t == null )
						{
							generator.warning( element, TemplateNLS.UnknownDefault );
							t = intType;
						}
					}
					else
					{
						generator.warning( binding, NLS.bind(
							TemplateNLS.ActualRequired, ((Classifier)element).getName() ) );
						t = intType;
					}
					param.setType( t );
				}
				else if( element instanceof Property )
				{
					// Value formals use the initializer of the formal's own property as the
					// default, or "0" after a warning when it has none.
					String value = RTUtils.getInitializer( (Property)element );
					if( value == null )
					{
						generator.warning( binding, NLS.bind(
							TemplateNLS.ActualRequired, ((Property)element).getName() ) );
						value = "0";
					}
					param.setValueLiteral( value );
				}
				continue;
			}
			ParameterableElement actualtype = s.getActual();
			// The formal's parametered element, not the actual, decides whether a type or a value
			// literal is bound.
			ParameterableElement f = s.getFormal().getParameteredElement();
			if( f instanceof Classifier )
			{
				CPPDataType t;
				if( actualtype instanceof Classifier )
				{
					t = types.findType( actualtype );
					if( t == null )
					{
						generator.warning( s, TemplateNLS.UnknownActual );
						t = intType;
					}
				}
				else
				{
					generator.warning( s, TemplateNLS.UnknownActual );
					t = intType;
				}
				param.setType( t );
			}
			else if( f instanceof Property )
			{
				String value;
				if( actualtype instanceof Property )
				{
					// A property actual contributes its initializer text as the literal; the
					// warning names the formal when that initializer is missing.
					value = RTUtils.getInitializer( (Property)actualtype );
					if( value == null )
					{
						generator.warning( binding, NLS.bind(
							TemplateNLS.ActualRequired, ((Property)f).getName() ) );
						value = "0";
					}
				}
				else
				{
					generator.warning( s, TemplateNLS.UnknownActual );
					value = "0";
				}
				param.setValueLiteral( value );
			}
		}
		return inst;
	}

	/* ***************************************************************************
	 * Based on the properties of the class, create a composite type or a typedef
	 * that will be the types C++ counterpart.  If the mapped type is a template
	 * instantiation, then instead a typedef must be generated.
	 */
	public static CPPDataType createType( CPPGenerator g, org.eclipse.uml2.uml.Class clazz )
	{
		CPPFactory factory = CPPFactory.eINSTANCE;
		CPPDataType type;
		// Template instantiations and type mappings require aliases (e.g. typedef)
		if ( ! clazz.getTemplateBindings().isEmpty() )
		{
			type = factory.createCPPTypedef();
		}
		else
		{
			// Disambiguate when class maps to a type
			CppPropertyAccessor accessor = g.newPropertyAccessor( clazz );
			if ( accessor.isTypedef() )
			{
				type = factory.createCPPTypedef();
			}
			else
			{
				CPPCompositeType item = factory.createCPPCompositeType();
				item.setKind( accessor.getClassKind() );
				// Add template formals to class
				TemplateFormalsGenerator.addTemplateFormals( g, item, clazz );
				type = item;
			}
		}
		// Both kinds are named after the class and mapped back to it before return, which is what
		// transform later looks up by class.
		CPPGenUtils.setName( type, clazz );
		g.sourceRef(type, clazz, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
		return type;
	}

	/* ************************************************************************************
	 * Find the UML classifier that is the basis for a CPP type
	 */
	public static Classifier getBasicClassifier( CPPDataType type )
	{
		// Unwraps constructed types down to their basic type until a type with a source element is
		// reached. A pointer type stops the walk with null, so transform adds no include for a
		// typedef aliasing a pointer.
		while( type != null && ( !(type instanceof CPPPointerType) ) )
		{
			if( type instanceof CPPConstructedType )
			{
				type = ((CPPConstructedType)type).getBasicType();
			}
			else
			{
				Object source = type.getSourceElement();
				if( source instanceof SourceElement )
				{
					// A SourceElement wrapper is resolved to the EObject it refers to before the
					// Classifier check.
					source = SourceElement.getSourceEObject( type );
				}
				if( source instanceof Classifier )
				{
					return (Classifier)source;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Reports warnings and errors, supplies the type manager and property accessors, and sets
	 * documentation and attributes.
	 */
	protected final CPPGenerator generator;
	/**
	 * Supplies the include organizer and is handed to the transformer when placing types in their
	 * containers.
	 */
	protected final CPPContext context;
	protected final CPPTransformerUML transformer;
	
	/**
	 * Returns the supported template parameters of the signature in UML order
	 */
	List<TemplateParameter> getFormals( TemplateSignature sig )
	{
		// Keeps the owned parameters in UML order, and buildInstantiation indexes actuals by
		// position in this list. Type parameters are always kept; value parameters are kept only
		// when their property has a resolvable type or a native type.
		List<TemplateParameter> list = new ArrayList<TemplateParameter>();
		for( TemplateParameter parameter : sig.getOwnedParameters() )
		{
			ParameterableElement element = parameter.getParameteredElement();
			if( element instanceof Classifier )
			{
				list.add( parameter );
			}
			else if( element instanceof Property )
			{
				Property p = (Property)element;
				if( ( RTRedefUtil.getType( p, p ) != null ) ||
					( generator.newPropertyAccessor( p ).getNativeType() != null ) )
				{
					list.add( parameter );
				}
			}
		}
		return list;
	}

    /* ************************************************************************************
     * Transform a UML class.
     */
	protected CPPDataType transform( org.eclipse.uml2.uml.Class clazz )
	{
		CppPropertyAccessor accessor = generator.newPropertyAccessor( clazz );
		
		CPPTypeManager types = generator.getTypeManager();
		// The type must already be registered by createType; if not, an error is reported and null
		// returned.
		CPPDataType target = types.findType( clazz );
		if( target == null )
		{
			generator.error( clazz, "Cannot translate/find class '%s'", clazz );
			return null;
		}
		
		// Runs before any early return below, so preface and ending are added even when an
		// implementation type is missing.
		transformer.addPrefaceAndEnding( accessor, context );
		
		if( target instanceof CPPTypedef )
		{
			CPPTypedef type = (CPPTypedef)target;

			if ( !accessor.generateClass() )
			{
				// Class generation is switched off: the typedef stays in the model but is not
				// emitted, and its aliased type is never set.
				type.setInHeader( false ); // Don't generate any definition for this type
			}
			else
			{
				List<TemplateBinding> binds = clazz.getTemplateBindings();
				int nbinds = binds.size();
				CPPDataType t;
				if( nbinds == 0 )
				{
					// Without bindings, the implementation type property names the native type to
					// alias. When it is missing the method returns null, skipping container,
					// documentation and flags.
					String implType = accessor.getImplementationType();
					if( implType == null )
					{
						generator.error(clazz, ClassNLS.NoImpl);
						return null;
					}
					t = types.findNative( implType, clazz );
				}
				else
				{
					if( nbinds > 1 )
					{
						// Only the first binding is used; any others only trigger this warning.
						generator.warning( clazz, TemplateNLS.Bindings );
					}
					t = buildInstantiation( binds.get( 0 ) );
				}
				type.setType( t );
			}
			transformer.setContainer( type, clazz, context );
			generator.setDocumentation( type, true, clazz );
			// Typedefs are never emitted in the body, whatever happened above.
			type.setInBody(false);
			// When the alias resolves to a UML classifier, that classifier's header is included in
			// this header.
			Classifier c = getBasicClassifier( type.getType() );
			if( c != null )
			{
				context.organizer.addInclude( c, Locations.InHeader );
			}
			generator.setDeprecated( type, accessor );
			generator.setNoDiscard( type, accessor );
		}
		else if( target instanceof CPPCompositeType )
		{
			CPPCompositeType type = (CPPCompositeType)target;
			transformer.transformGeneralizations( clazz, context );
			transformer.setContainer( type, clazz, context );
			generator.setDocumentation( type, true, clazz );
			// Body and header emission of the composite both follow generateClass.
			type.setInBody(accessor.generateClass());
			type.setInHeader(type.isInBody());
			type.setFinal( accessor.isFinalModifier() );
			generator.setDeprecated( type, accessor );
			generator.setNoDiscard( type, accessor );
			
			// User declarations go after any members already present in the composite.
			addUserDeclarations( generator, type.getTypeMembers(), accessor );
		}
		return target;
	}
}
