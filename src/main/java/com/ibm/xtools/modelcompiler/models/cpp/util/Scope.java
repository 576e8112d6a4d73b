package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to track explicitly completing names with the appropriate
 * qualifiers (scoping).
 */
@SuppressWarnings("all")
public class Scope {
  /**
   * The map is empty, so writing through Global qualifies every named declaration with its full
   * owner chain.
   */
  public static final Scope Global = new Scope();
  
  // Names visible in this scope, mapped to the nodes they denote
  private final Map<String, CPPNamedNode> map;
  
  /*
   * Create a scope mapping for a C++ Declaration
   */
  public static Scope create (CPPDeclaration declaration, Map<CPPDeclaration,Scope> cache) {
    // only create scope mapping for CPPCompositeType and CPPNameSpace
    if ((!(declaration instanceof CPPCompositeType)) && 
        (!(declaration instanceof CPPNamespace))) {
      // we don't need to create scope mapping for these declarations
      return Global;
    }
    else {
      // check if we have seen this CPP declaration and If we already have created the mapping
      // for this CPP declaration, we don't need to create the mapping again and again
      return cache.computeIfAbsent(declaration, key -> new Scope(declaration));
    }
  }
  
  // Using this declaration as the scope
  static void fillMap (Map<String, CPPNamedNode> map, CPPDeclaration declaration) {
    // The enclosing scope is filled first, so a name declared closer to this declaration replaces
    // an outer entry with the same name. Recursion ends at an owner that is neither a composite
    // type nor a namespace, including null.
    if (declaration instanceof CPPCompositeType) {
      CPPCompositeType type = (CPPCompositeType)declaration;
      // Need to add its enclosing scope as well to allow for recursive capture
      CPPDeclaration owner = CppModelUtil.getOwnerTypeOrNamespace(type);
      fillMap(map, owner);
      // NOTE:  Deliberate order: (a) parameters, (b) type members, (c) type itself
      // This causes an existing membership entry to be replaced, if there is a conflict,
      // say instance of class (type) and attribute (type member) are the same name.
      putNamed(map, type.getTemplateFormals());
      putNamed(map, type.getTypeMembers());
      putIfNamed(map, type);
    } else { 
      if (declaration instanceof CPPNamespace) {
        CPPNamespace namespace = (CPPNamespace)declaration;
        // Need to add its enclosing scope as well to allow for recursive capture
        CPPDeclaration owner = CppModelUtil.getOwnerTypeOrNamespace(namespace);
        fillMap(map, owner);
        putNamed(map, namespace.getNamespaceMembers());
        putIfNamed(map, namespace);
      }
    }
  }
  
  /**
   * Anonymous nodes are skipped. A later node with the same name replaces the earlier entry.
   */
  private static void putIfNamed(Map<String, CPPNamedNode> map, CPPNamedNode node) {
    String name = node.getName();
    if (name != null) {
      map.put(name, node);
    }
  }
  
  private static void putNamed(Map<String, CPPNamedNode> map, 
                               List<? extends CPPNode> members) {
    for (CPPNode member : members) {
      // only named node can be put into map 
      if (member instanceof CPPNamedNode) {
        putIfNamed(map, (CPPNamedNode)member);
      }
    }
  }
  
  private Scope () {
    // general case so we don't have to check for null
    map = Collections.emptyMap();
  }
  
  /**
   * The map is filled once here. create caches the Scope per declaration, so later model changes
   * are not reflected.
   */
  private Scope (CPPDeclaration declaration ) {
    // mapping a declaration or type to the current scope
    map = new HashMap<String, CPPNamedNode>();
    fillMap(map, declaration);
  }
  
  /**
   * Produce text for the name of a named CPP node, qualifying it as required.
   *
   * @param node the node, whose name is required
   * @param out the output writer
   */
  public void writeName (CPPNamedNode node, CodeWriter out) {
     writeQualified(node, false, out);  // false -> exclude template parameters  
  }
  
  public void writeName (String name, CodeWriter out) {
    if (name != null) {
      doWrite(out, name);
    }
  }
  
  /**
   * The IOException is rethrown unchecked so that the writing methods need no throws clause.
   */
  void doWrite (CodeWriter out, String s) {
    try {
      out.write(s);
    } catch (java.io.IOException exception) {
      throw new java.lang.UnsupportedOperationException(exception);
    }
  }
  
  /**
   * Returns false and writes nothing for an anonymous node, which lets the caller skip the
   * following "::". Owners are written with their template formals, e.g. "Outer< T >::Inner". The
   * node passed from writeName is written without its formals.
   */
  private boolean writeQualified (CPPNamedNode node, boolean writeTemplateFormals, CodeWriter out) {
    // if this node is anonymous
    String name = node.getName();
    if (name == null) {
      return false;
    } 
    
    if (node instanceof CPPDeclaration) {
      CPPDeclaration declaration = (CPPDeclaration)node;
      // The name is unqualified only when it maps to this exact node, compared by identity. If a
      // different node with the same name is visible, the name is qualified so it cannot resolve
      // to that node.
      if (map.get(name) == node) {
        writeTemplateFormals = false;
      } else {
        CPPDeclaration owner = CppModelUtil.getOwnerTypeOrNamespace(declaration);
        // Qualification climbs owners until one is visible here or one is not named. An anonymous
        // owner drops the rest of the prefix and its separator.
        if ((owner instanceof CPPNamedNode) && writeQualified((CPPNamedNode)owner, true, out)) {
          doWrite(out, CppNames.SEPARATOR);
        }
      }
    } else {
      // Nodes that are not declarations are written by their bare name only.
      writeTemplateFormals = false;
    }
    doWrite(out, name);
    if (writeTemplateFormals && (node instanceof CPPCompositeType)) {
      List<CPPTemplateParameter> formals = ((CPPCompositeType)node).getTemplateFormals();
      writeTemplateFormals(out, formals);
    }
    
    return true;
  }
  
  /**
   * Write the supplied template parameter declarations as parameters
   * @param out the output writer
   * @param formals the template parameters
   */
  public void writeTemplateFormals(CodeWriter out, List<CPPTemplateParameter> formals) {
    // Formals with a null name are skipped. When none are named, nothing is written. Formals T and
    // U give "< T, U >".
    char leader = '<';
    for (CPPTemplateParameter formal : formals) {
      String formalName = formal.getName();
      if (formalName != null) {
        doWrite(out, leader == '<' ? "<" : ",");
        doWrite(out, " ");
        // formals are declarations within type
        // no need to prefix
        doWrite(out, formalName);
        leader = ',';
      }
    }
    if (leader != '<') {
      // we have at least one formal  
      // need to check we don't have >> which is parsed as right-shift operation
      doWrite(out, " ");
      doWrite(out, ">");
    }
  }
}
