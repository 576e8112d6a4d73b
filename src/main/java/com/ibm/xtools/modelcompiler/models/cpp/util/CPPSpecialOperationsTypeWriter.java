package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPConstructedType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPFunctionType;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPVolatileType;

import java.util.ArrayList;
import java.util.List;

/**
 * A visitor for writing data types (without a declared name) into a string buffer, e.g. for
 * use as explicit template actuals of special operations.
 * 
 * Array sizes and function parameters are appended after the type. Names are written
 * fully qualified when a name clash has been reported.
 */
public final class CPPSpecialOperationsTypeWriter  extends CPPVisitor
{
  /**
   * The writer to which we append components as appropriate
   */
  final StringBuilder buffer;
  /**
   * True if names must be written qualified by their owners to avoid a clash
   */
  final boolean hasNameClash;
  /**
   * True if we're working on a constant "pending" constancy to output
   */
  boolean isConst;
  /**
   * True if we're working on volatile "pending" volatile-ness to output
   */
  boolean isVolatile;
  /**
   * If we're writing a function, this will have a list of all the parameters
   */
  List<CPPDataType> parameters;
  /**
   * If we're writing an array, this will have a list of the sizes, as encountered, since a multi-level
   * array might be seen, having multiple sizes. The lack of length indicates flexible/unspecified size
   */
  List<String> sizes;
  
  /**
   * Constructor
   * 
   * @param buffer the buffer to which the types are appended
   * @param hasNameClash if true, we compute scopes of all the name dependencies
   */
  public CPPSpecialOperationsTypeWriter(StringBuilder buffer, boolean hasNameClash)
  {
    this.buffer = buffer;
    this.isConst = false;
    this.isVolatile = false;
    this.parameters = null;
    this.sizes = null;
    this.hasNameClash = hasNameClash;
  }

  /**
   * Flush any pending CV (const-volatile) declarator spelling
   * 
   * @param wasApplied if true, the attributes are output as a postfix, each preceded by
   *  whitespace; otherwise they are output as a prefix, each followed by whitespace
   *  
   *  The result is an attributes list like: const volatile blah appropriately spaced from neighbors
   *  
   */
  void flushCV(boolean wasApplied)
  {
    // Const always precedes volatile: "const volatile int" as a prefix, "int * const volatile" as
    // a postfix.
    if( isConst )
    {
      isConst = false;
      if( wasApplied ) buffer.append(' ');
      buffer.append("const");
      if( !wasApplied ) buffer.append(' ');
    }
    if(isVolatile)
    {
      isVolatile = false;
      if( wasApplied ) buffer.append(' ');
      buffer.append("volatile");
      if( !wasApplied ) buffer.append(' ');
    }
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPArrayType)
   */
  @Override
  public boolean visit(CPPArrayType type)
  {
    // Sizes are collected outermost first and appended by write() only after the whole type, so an
    // array of 2 arrays of 3 int gives "int[ 2 ][ 3 ]". A null size is stored as "" and prints as
    // "[]".
    String size = type.getSize();
    if( sizes == null )
      sizes = new ArrayList<String>();
    sizes.add(size != null ? size.trim(): "");
    visitBasicType(type);
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPCompositeType)
   */
  @Override
  public boolean visit(CPPCompositeType type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPConstType)
   */
  @Override
  public boolean visit(CPPConstType type)
  {
    isConst = true;
    visitBasicType(type);
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPElaboratedType)
   */
  @Override
  public boolean visit(CPPElaboratedType type)
  {
    // Pending CV goes before the kind keyword, e.g. "const struct S".
    flushCV(false);
    buffer.append(type.getKind().getName());
    buffer.append(' ');
    buffer.append(type.getName());
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPEnum)
   */
  @Override
  public boolean visit(CPPEnum type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPFunctionType)
   */
  @Override
  public boolean visit(CPPFunctionType type)
  {
    // The return type is written first, with the same hold-aside as for pointers. Then " (" opens
    // the declarator, and the parameters are left pending for write() to close. A pointer to a
    // function taking and returning int comes out as "int ( * )( int )".
    boolean cconst = isConst, isVolatile = this.isVolatile;
    isConst = false;
    this.isVolatile = false;
    visitBasicType(type);
    flushCV(true);
    buffer.append(" (");
    CPPDataType context = type.getContext();
    if( context != null )
    {
      buffer.append(' ');
      writeBasicType(context);
      buffer.append("::");
    }
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    parameters = type.getParameters();
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPPointerType)
   */
  @Override
  public boolean visit(CPPPointerType type)
  {
    // A const or volatile pending here qualifies the pointer itself, not the pointee. It is held
    // aside while the pointee is written, restored after " *", and later flushed as a postfix. For
    // a const pointer to const int this gives "const int * const".
    boolean cconst = isConst, isVolatile = this.isVolatile;
    isConst = false;
    this.isVolatile = false;
    visitBasicType(type);
    flushCV(true);
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    buffer.append(" *");
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPPrimitiveType)
   */
  @Override
  public boolean visit(CPPPrimitiveType type)
  {
    flushCV(false);
    if( type.isSigned() ) 
      buffer.append("signed ");
    else
      if( type.isUnsigned() ) 
        buffer.append("unsigned ");
    if( type.isShort() )
      buffer.append("short ");
    else if( type.isLong() )
      buffer.append("long ");

    String typeName = type.getName();
    if( typeName == null )
    {
      // With neither a name nor a basic data type the primitive is written as int, e.g. "unsigned
      // short int".
      CPPBasicDataTypes bt = type.getBasicDataType();
      if( bt == null )
        bt = CPPBasicDataTypes.INT; // Assumed
      typeName = bt.getName();
    }

    buffer.append(typeName);
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPQualifiedType)
   */
  @Override
  public boolean visit(CPPQualifiedType type)
  {
    visitBasicType(type);
    buffer.append("::");
    String member = type.getMemberName();
    // A null member name still leaves the trailing "::".
    if( member != null )
      buffer.append(member);
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPReferenceType)
   */
  @Override
  public boolean visit(CPPReferenceType type)
  {
    visitBasicType(type);
    // A CV restored by a pointer underneath is written before the '&', e.g. "int * const &".
    flushCV(true);
    buffer.append(" &");
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPTemplateInstantiation)
   */
  @Override
  public boolean visit(CPPTemplateInstantiation type)
  {
    visitBasicType(type);

    // Save any pending properties and clear them
    boolean cconst = isConst;
    boolean isVolatile = this.isVolatile;
    List<String> sizes = this.sizes;
    isConst = false;
    this.isVolatile = false;
    this.sizes = null;
    
    
    boolean first = true;
    buffer.append('<');
    for( CPPTemplateParameterBinding binding: type.getTemplateActuals() )
    {
      if( !first ) buffer.append(',');
      first = false;
      
      CPPDataType dataType = binding.getType();
      if( dataType != null )
      {
        buffer.append(' ');
        write(dataType);
      }
      else
      {
        String value = binding.getValueLiteral();
        if( value != null )
        {
          buffer.append(' ');
          buffer.append(value);
        }
      }
    }
    // Every actual is preceded by a space, and one more space goes before '>', e.g. "map< int, T
    // >", so nested instantiations never end in ">>". With no actuals the result is "<>".
    if( !first ) buffer.append(' ');
    buffer.append('>');
    
    // Recover any saved state
    this.sizes = sizes;
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    return false;
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter)
   */
  @Override
  public boolean visit(CPPTemplateTemplateParameter type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter)
   */
  @Override
  public boolean visit(CPPTemplateTypeParameter type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPTypedef)
   */
  @Override
  public boolean visit(CPPTypedef type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPVolatileType)
   */
  @Override
  public boolean visit(CPPVolatileType type)
  {
    isVolatile = true;
    visitBasicType(type);
    return false;
  }

  /**
   * Some types are derived by typedef, const, etc. So here we visit the basic type by default.
   * 
   * @param type the derived type
   */
  void visitBasicType(CPPConstructedType type)
  {
    CPPDataType basicType = type.getBasicType();
    if( basicType != null )
      visitNode(basicType);
  }

  /**
   * Write the given data-type (with no name)
   * 
   * @param type the data-type
   */
  public void write(CPPDataType type)
  {
    if( type == null )
      return;

    visitNode(type);
    // Flushes, as a postfix, any CV still pending at the outermost level, such as that of a const
    // pointer. Sizes and then parameters follow the complete type.
    flushCV(true);
    if( sizes != null )
    {
      // Write any sizes: tag these on
      for( String size: sizes )
      {
        if( size.length() == 0 )
          buffer.append("[]");
        else
        {
          buffer.append("[ ");
          buffer.append(size);
          buffer.append(" ]");
        }
      }
      sizes = null;
    }
    // The list is taken and the field cleared before any parameter is written, because each
    // write(parm) reuses this visitor's state. An empty list prints "void", as in "int ( * )( void
    // )".
    List<CPPDataType> parms = parameters;
    if( parms != null )
    {
      parameters = null;
      buffer.append(" )( ");
      
      if( !parms.isEmpty() )
      {
        boolean first = true;
        for( CPPDataType parm: parms )
        {
          if( !first ) buffer.append(", ");
          write(parm);
          first = false;
        }
      }
      else
        buffer.append("void");
        
      buffer.append(" )");
    }
  }

  /**
   * Default visiting of basic type, simply adding them to the output
   * 
   * @param type the basic type
   */
  boolean writeBasicType(CPPDataType type)
  {
    // CV pending from an enclosing const or volatile goes before the name, e.g. "const Foo".
    flushCV(false);
    // Names are qualified by their owners only on a clash; otherwise a null name writes nothing.
    if( hasNameClash )
      writeName(type);
    else
    {
      String typeName = type.getName();
      if( typeName != null )
        buffer.append(typeName);
    }
    return false;
  }

  /**
   * Add the given named node to the output, qualified by the names of its owners
   * 
   * @param node the node
   */
  void writeName(CPPNamedNode node)
  {
    writeQualified(node, false);
  }
  
  /**
   * Add the given named node to the output, qualified by the names of its owners
   * 
   * @param node the node
   * @param writeTemplateFormals if true, write the formals, if it's a composite type with template formals
   * @return true if a name was written
   */
  boolean writeQualified(CPPNamedNode node, boolean writeTemplateFormals)
  {
    StringBuilder out = buffer;
    String name = node.getName();
    // A node without a name writes nothing and returns false, so the child written after it gets
    // no leading "::".
    if( name == null ) 
      return false;
    
    if( !(node instanceof CPPDeclaration) )
      writeTemplateFormals = false; // Since we will not locate the formals
    else
    {
      // Qualify based on parent declaration
      CPPDeclaration parent = CppModelUtil.getOwnerTypeOrNamespace((CPPDeclaration)node);
      // Owners are written with their template formals, so a member of a class template comes out
      // as e.g. "Outer< T >::Inner". Only the node reached through writeName omits its own
      // formals.
      if( parent instanceof CPPNamedNode && writeQualified((CPPNamedNode)parent, true) )
        out.append("::");
    }
    
    out.append(name);
    // If the caller has requested that we suffix template formals, do that
    if( writeTemplateFormals && node instanceof CPPCompositeType )
    {
      boolean first = true;
      CPPCompositeType composite = (CPPCompositeType)node;
      List<CPPTemplateParameter> formals = composite.getTemplateFormals();
      for( CPPTemplateParameter formal: formals )
      {
        name = formal.getName();
        // Unnamed formals are skipped; if none has a name, no brackets are written at all.
        if( name == null ) 
          continue;
        out.append(first ? '<' : ',');
        out.append(' ');
        out.append(name);
        first = false;
      }
      if( !first )
      {
        out.append(' ');
        out.append('>');
      }
    }
    
    return true;
  }
}
