/*
 * Generates descriptor code for classifiers that a DescriptorHint marks as a container kind: map,
 * set, list or vector. Copy, move, destroy and init bodies use the accessor's user-written body
 * when there is one, otherwise placement new or an explicit destructor call on the C++ type name.
 * Encode and decode prefer a user body from the superclass, then fill a container-specific
 * template from ClassDescriptorTemplates with the descriptors of the element types named in the
 * hint.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;

public class BaseSTLTypeDescriptor<UmlType extends Classifier,CppType extends CPPDataType & CPPDeclaration & CPPNamedNode,FieldType> extends AbstractDescriptorGenerator<UmlType, CppType, FieldType>
{
	final DescriptorHint hint;
	final DescriptorHint.STLKind kind;
	final ClassDescriptorTemplates templates;
	
	public BaseSTLTypeDescriptor(EObject eObject, CPPNode target,
			CPPContext context, DescriptorHint.STLKind stlKind, DescriptorHint hint) 
	{
		super(eObject, target, context);
		this.hint = hint;
		this.kind = stlKind;
		templates = new ClassDescriptorTemplates( context.getGenerator().getModelLoader().getEnv() );
	}

	@Override
	protected String defaultCopyCode()
	{
		String code = accessor.getCopyFunctionBody();
		// For a type named Foo the default is "(void)new( target ) Foo( *source )", a copy
		// construction into the target storage.
		return code != null ? code : "(void)new( target ) " + cppType.getName() + "( *source )";
	}

	@Override
	protected String defaultMoveCode()
	{
		String code = accessor.getMoveFunctionBody();
		// The default move copy-constructs from the source, the same as the copy default.
		return code != null ? code : "(void)new( target ) " + cppType.getName() + "( *source )";
	}

	@Override
	protected String defaultDestroyCode()
	{
		String code = accessor.getDestroyFunctionBody();
		return code != null ? code : "target->~" + cppType.getName() + "()";
	}

	@Override
	protected String defaultInitCode()
	{
		String code = accessor.getInitFunctionBody();
		// The default init constructs with no arguments, e.g. "(void)new( target ) Foo".
		return code != null ? code : "(void)new( target ) " + cppType.getName();
	}

	@Override
	protected EncodingTuple getEncodeFunctionBody()
	{
		EncodingTuple user = super.getEncodeFunctionBody();
		if( user != null && user.code != null )
			return user;
		
		// MAP fills the type name plus the key and data descriptors; SET and LIST share one
		// template with the name and item descriptor; VECTOR takes only the item descriptor; any
		// other kind gives EncodingTuple.DEFAULT.
		switch( kind )
		{
			case MAP:
				return new EncodingTuple( String.format( templates.mapEncode, cppType.getName(),
						getTypeDescriptor("keyType"), getTypeDescriptor("dataType")), true );
				
			case SET:
			case LIST:
				return new EncodingTuple( String.format( templates.listOrSetEncode, cppType.getName(),
						getTypeDescriptor("itemType") ), true );
							
			case VECTOR:
				return new EncodingTuple( String.format( templates.vectorEncode, getTypeDescriptor("itemType") ), true );
			default:
				return EncodingTuple.DEFAULT;
		}
	}

	@Override
	protected EncodingTuple getDecodeFunctionBody()
	{
		EncodingTuple user = super.getDecodeFunctionBody();
		if( user != null && user.code != null )
			return user;

		// Decoding follows the same per-kind choice of arguments as encoding, using the decode
		// templates.
		switch( kind )
		{
			case MAP:
				return new EncodingTuple( String.format( templates.mapDecode, cppType.getName(),
						getTypeDescriptor("keyType"), getTypeDescriptor("dataType") ), true );
				
			case SET:
			case LIST:
				return new EncodingTuple( String.format( templates.listOrSetDecode, cppType.getName(), 
						getTypeDescriptor( "itemType" ) ), true );
				
			case VECTOR:
				return new EncodingTuple( String.format( templates.vectorDecode, getTypeDescriptor( "itemType" ) ), true );
			default:
				return EncodingTuple.DEFAULT;
		}
	}
	
	/**
	 * Reads the hint property id ("keyType", "dataType" or "itemType") to get a type name, then
	 * asks the hint for that type's descriptor. When none is found it warns on the UML type and
	 * returns null.
	 */
	String getTypeDescriptor( String id )
	{
		String itemType = hint.getProperty( id );
		String typeDescriptor = hint.getTypeDescriptor( itemType );
		
		if( typeDescriptor == null )
			generator.warning( umlType, NLS.bind( ClassNLS.CannotFindTypeDescriptorFor,  itemType ) );
		return typeDescriptor;
	}
}
