package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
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
import com.ibm.xtools.cpp2.model.CPPNativeType;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPVolatileType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A visitor for computing the prolog (and epilog) of a declaration. The epilog contains the sizes
 * (for arrays) and the list of parameters (for functions), or void if there are none.
 */
public final class CPPTypeWriter extends CPPVisitor
{
  static final String COMMA = ",";
  static final String SPACE = " ";
  static final String ACTUALS_BEGIN = "<";
  static final String ACTUALS_END = ">";
  static final String CONST = "const";
  static final String VOID = "void";
  static final String VOLATILE = "volatile";

  private CPPFunctionType functionType;
  /**
   * True if we're working on a constant "pending" constancy to output
   */
  private boolean isConst;

  /**
   * True if we're working on volatile "pending" volatile-ness to output
   */
  private boolean isVolatile;
  /**
   * The name to write, for the type declaration
   */
  private String name;
  private final CodeWriter out;

  private final Scope scope;
  /**
   * If we're writing an array, this will have a list of the sizes, as encountered, since a
   * multi-level array might be seen, having multiple sizes. The lack of length indicates
   * flexible/unspecified size
   */
  private List<String> sizes;

  private final MessageList messages;

  /**
   * Constructor
   * 
   * @param scope the scope used to write the names of types
   * @param out the output writer
   * @param messages the message list for reporting errors to
   */
  public CPPTypeWriter(MessageList messages, Scope scope, CodeWriter out)
  {
    this.messages = messages;

    this.functionType = null;
    this.isConst = false;
    this.isVolatile = false;
    this.name = null;
    this.out = out;
    this.scope = scope;
    this.sizes = null;
  }

  void doWrite(String s)
  {
    try
    {
      out.write(s);
    }
    catch (IOException e)
    {
      messages.add(new Message(e));
      // The IOException is recorded and then rethrown unchecked, because the visit methods cannot
      // throw it; writing stops at that point.
      throw new UnsupportedOperationException(e);
    }
  }

  /**
   * Flush any pending CV (const-volatile) declarator spelling
   * 
   * @param wasApplied if true, the attributes are output as a postfix, each preceded by
   *          whitespace; otherwise they are output as a prefix, each followed by whitespace
   * 
   *          The result is an attributes list like: const volatile blah appropriately spaced from
   *          neighbors
   * 
   */
  private void flushCV(boolean wasApplied)
  {
    // Const always precedes volatile; pending flags are cleared as they are written.
    if (isConst)
    {
      isConst = false;
      if (wasApplied) doWrite(SPACE);
      doWrite(CONST);
      if (!wasApplied) doWrite(SPACE);
    }
    if (isVolatile)
    {
      isVolatile = false;
      if (wasApplied) doWrite(SPACE);
      doWrite(VOLATILE);
      if (!wasApplied) doWrite(SPACE);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPArrayType)
   */
  @Override
  public boolean visit(CPPArrayType type)
  {
    String size = type.getSize();
    // Sizes are collected outermost first; an empty string later prints as "[]".
    if (sizes == null) sizes = new ArrayList<String>();
    sizes.add(size != null ? size.trim() : "");
    return visitBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPCompositeType)
   */
  @Override
  public boolean visit(CPPCompositeType type)
  {
    return writeBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPConstType)
   */
  @Override
  public boolean visit(CPPConstType type)
  {
    isConst = true;
    return visitBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPElaboratedType)
   */
  @Override
  public boolean visit(CPPElaboratedType type)
  {
    flushCV(false);
    doWrite(type.getKind().getName());
    doWrite(SPACE);
    doWrite(type.getName());
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPEnum)
   */
  @Override
  public boolean visit(CPPEnum type)
  {
    return writeBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPFunctionType)
   */
  @Override
  public boolean visit(CPPFunctionType type)
  {
    // Pending modifiers and the pending name are cleared while the return type is written;
    // they are restored afterwards. The parameters are written later by writeDeclaration.
    boolean cconst = isConst, isVolatile = this.isVolatile;
    isConst = false;
    this.isVolatile = false;

    // The pending name is held aside so nothing written for the return type can emit or reset it.
    // It is restored after the declarator is opened, so the name lands inside the parentheses,
    // e.g. "int ( C:: f )( int )".
    String nname = name;
    name = null;
    visitBasicType(type);
    flushCV(true);

    // Open the declarator parenthesis, qualified by the member context if any
    doWrite(" (");
    CPPDataType context = type.getContext();
    if (context != null)
    {
      doWrite(SPACE);
      writeBasicType(context);
      doWrite("::");
    }

    name = nname;

    // This type writer will be stateful for the next phase, writing the parameters
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    this.functionType = type;
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPPointerType)
   */
  @Override
  public boolean visit(CPPPointerType type)
  {
    // Same hold-aside as for any pointer: a const pointer to const int gives "const int * const".
    boolean cconst = isConst, isVolatile = this.isVolatile;
    isConst = false;
    this.isVolatile = false;
    visitBasicType(type);
    flushCV(true);
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    doWrite(" *");
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPPrimitiveType)
   */
  @Override
  public boolean visit(CPPPrimitiveType type)
  {
    flushCV(false);
    if (type.isSigned())
      doWrite("signed ");
    else if (type.isUnsigned()) doWrite("unsigned ");
    if (type.isShort())
      doWrite("short ");
    else if (type.isLong())
      doWrite("long ");

    String typeName = type.getName();
    if (typeName == null)
    {
      CPPBasicDataTypes bt = type.getBasicDataType();
      // With neither a name nor a basic data type the primitive is written as int.
      if (bt == null) bt = CPPBasicDataTypes.INT; // Assumed
      typeName = bt.getName();
    }

    doWrite(typeName);
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPQualifiedType)
   */
  @Override
  public boolean visit(CPPQualifiedType type)
  {
    visitBasicType(type);
    doWrite("::");
    String member = type.getMemberName();
    if (member != null) doWrite(member);

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPReferenceType)
   */
  @Override
  public boolean visit(CPPReferenceType type)
  {
    visitBasicType(type);
    flushCV(true);
    // Nested references get no separating space, so a reference to a reference comes out as "int
    // &&".
    if (!(type.getBasicType() instanceof CPPReferenceType)) doWrite(SPACE);
    doWrite("&");
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPTemplateInstantiation)
   */
  @Override
  public boolean visit(CPPTemplateInstantiation type)
  {
    // We assume that it's *not* a name, just a pure instantiation actual
    String name = this.name;
    // Each actual goes through writeDeclaration, which resets the name, so the name is held aside
    // before the template itself is written and restored at the end.
    this.name = null;
    visitBasicType(type);

    // Save any pending properties and clear them
    boolean cconst = isConst;
    boolean isVolatile = this.isVolatile;
    List<String> sizes = this.sizes;
    isConst = false;
    this.isVolatile = false;
    this.sizes = null;

    boolean first = true;
    doWrite(ACTUALS_BEGIN);
    for (CPPTemplateParameterBinding binding : type.getTemplateActuals())
    {
      if (!first) doWrite(COMMA);
      first = false;

      CPPDataType dataType = binding.getType();
      if (dataType != null)
      {
        doWrite(SPACE);
        writeDeclaration(dataType, null); // No name
      }
      else
      {
        String value = binding.getValueLiteral();
        if (value != null)
        {
          doWrite(SPACE);
          doWrite(value);
        }
      }
    }

    // Same spacing as elsewhere: "map< int, T >", never ">>", and "<>" with no actuals.
    if (!first) doWrite(SPACE);
    doWrite(ACTUALS_END);

    // Recover any saved state
    this.sizes = sizes;
    this.isVolatile = isVolatile;
    this.isConst = cconst;
    this.name = name;
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPTemplateTemplateParameter)
   */
  @Override
  public boolean visit(CPPTemplateTemplateParameter type)
  {
    return writeBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPTemplateTypeParameter)
   */
  @Override
  public boolean visit(CPPTemplateTypeParameter type)
  {
    return writeBasicType(type);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPTypedef)
   */
  @Override
  public boolean visit(CPPTypedef type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPTypeAlias)
   */
  @Override
  public boolean visit(CPPTypeAlias type)
  {
    return writeBasicType(type);
  }

  /* (non-Javadoc)
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.CPPNativeType)
   */
  @Override
  public boolean visit(CPPNativeType type)
  {
    return writeBasicType(type);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.xtools.modelcompiler.models.cpp.util.CPPVisitor#visit(com.ibm.xtools.cpp2.model.
   * CPPVolatileType)
   */
  @Override
  public boolean visit(CPPVolatileType type)
  {
    isVolatile = true;
    return visitBasicType(type);
  }

  /**
   * Some types are derived by typedef, const, etc. So here we visit the basic type by default.
   * 
   * @param type the derived type
   */
  private boolean visitBasicType(CPPConstructedType type)
  {
    CPPDataType basicType = type.getBasicType();
    if (basicType != null) visitNode(basicType);
    return false;
  }

  /**
   * Default visiting of basic type, simply adding them to the output
   * 
   * @param type the basic type
   */
  private boolean writeBasicType(CPPDataType type)
  {
    flushCV(false);

    // For a native type the scope writes what getType() returns, not the native type itself.
    if( type instanceof CPPNativeType )
      scope.writeName(((CPPNativeType)type).getType(), out);
    else
      scope.writeName(type, out);

    return false;
  }

  void onDeclName(String name, boolean onAfter, BiConsumer<String, Boolean> handler)
  {
    if (handler != null) handler.accept(name, onAfter);
  }

  /**
   * Determines if we can shortcut use the native type string (the type's source element)
   * 
   * @param type the type being considered
   * @return true if the native type string can be used to represent the type as is (and should
   *         be used)
   */
  public static boolean canUseNativeTypeString(CPPDataType type)
  {
    // Peels modifiers until a type that decides is reached. A null type, such as an actual given
    // only as a value literal, passes.
    while(true)
    {
      if( type == null )
        return true;

      // Arrays and functions need sizes or parameters placed after the declared name, which a
      // single native string cannot supply.
      if( type instanceof CPPArrayType )
        return false;     // Has array or dims
      if( type instanceof CPPFunctionType )
        return false;     // Has parameters

      if( type instanceof CPPConstType )
        type = ((CPPConstType)type).getBasicType(); // Modifier
      else if( type instanceof CPPReferenceType )
        type = ((CPPReferenceType)type).getBasicType(); // Modifier
      else if( type instanceof CPPVolatileType )
        type = ((CPPVolatileType)type).getBasicType(); // Modifier
      else if( type instanceof CPPPointerType )
        type = ((CPPPointerType)type).getBasicType(); // Modifier
      else if( type instanceof CPPQualifiedType )
        type = ((CPPQualifiedType)type).getBasicType(); // Qualified
      else if( type instanceof CPPTemplateInstantiation )
      {
        // Every actual must meet the same requirement, as must the basic type
        CPPTemplateInstantiation inst = (CPPTemplateInstantiation)type;
        List<CPPTemplateParameterBinding> actuals = inst.getTemplateActuals();
        for( CPPTemplateParameterBinding actual: actuals )
        {
          // One failing actual makes the whole instantiation fail.
          if( !canUseNativeTypeString(actual.getType()) )
            return false;
        }
        
        type = inst.getBasicType(); // Arguments checkout, let basic type test
      }
      else
      {
        if( type instanceof CPPDeclaration )
        {
          CPPDeclaration decl = (CPPDeclaration)type;
          // A declaration owned by a named type or namespace is refused, so its name is written
          // through the scope.
          if( CppModelUtil.getOwnerTypeOrNamespace(decl) instanceof CPPNamedNode )
            return false; // Scoped, and will be resolved
        }

        return true; // Other types of data type can be written with their native spelling
      }
    }
  }

  /**
   * Write the given data-type (with optional name)
   * 
   * @param type the data-type
   * @param name the name to include in the declaration, if not null
   */
  public void writeDeclaration(CPPDataType type, String name)
  {
    writeDeclaration(type, name, null);
  }

  /**
   * Write the given data-type (with optional name), notifying observer of state of declaration
   * 
   * @param type the data-type
   * @param name the name to include in the declaration, if not null
   * @param noteDecl if not null, notified before and after the name is written
   */
  public void writeDeclaration(CPPDataType type, String name,
      BiConsumer<String, Boolean> noteDecl)
  {
    if (name != null)
    {
      // A blank name becomes null, so no stray space is written.
      name = name.trim();
      if (name.length() == 0) name = null;
    }
    this.name = name;
    Object oel = type.getSourceElement();
    // The native string is used only when it is a String and canUseNativeTypeString accepts the
    // type. Since that refuses arrays and functions, this branch never leaves sizes or a function
    // pending.
    if (oel instanceof String && canUseNativeTypeString(type))
      doWrite((String)oel);
    else
    {
      visitNode(type);
      flushCV(true);
    }
    // Read from the field, which visiting may have held aside and restored; it is cleared after
    // use so the name is written only once.
    if( this.name != null )
    {
      doWrite(SPACE);
      // The handler is told just before (false) and just after (true) the name is written; a null
      // handler is ignored.
      onDeclName(this.name, false, noteDecl);
      doWrite(this.name);
      onDeclName(this.name, true, noteDecl);
      this.name = null;
    }

    // Sizes follow the name, outermost first: "int buf[ 4 ][]".
    if (sizes != null)
    {
      // Write any sizes: tag these on
      for (String size : sizes)
      {
        if (size.length() == 0)
          doWrite("[]");
        else
        {
          doWrite("[ ");
          doWrite(size);
          doWrite(" ]");
        }
      }
      sizes = null;
    }
    CPPFunctionType function = functionType;
    if (function != null)
    {
      // Cleared before the parameters are written, because each parameter is a recursive
      // writeDeclaration on this writer and would otherwise pick this function up again.
      functionType = null;
      List<CPPDataType> parms = function.getParameters();

      // A bare unnamed function type has only the " (" from its visit, so the parameters share
      // that parenthesis: "int ( int )". With a name or a pointer in between, the declarator is
      // closed first: "int ( * )( int )".
      if (name == null && (type instanceof CPPFunctionType))
        doWrite(SPACE); // Bare function type with no name: no declarator to close
      else
        doWrite(" )( ");

      if (!parms.isEmpty())
      {
        boolean first = true;
        for (CPPDataType parm : parms)
        {
          if (!first) doWrite(", ");
          writeDeclaration(parm, null); // Recursion for each parm
          first = false;
        }
      }
      else
        doWrite(VOID);

      doWrite(" )");

      // Const and volatile of a member function follow the parameter list: "int ( C:: f )( void )
      // const".
      if (function.isConst())
      {
        doWrite(SPACE);
        doWrite(CONST);
      }

      if (function.isVolatile())
      {
        doWrite(SPACE);
        doWrite(VOLATILE);
      }
    }
  }
}
