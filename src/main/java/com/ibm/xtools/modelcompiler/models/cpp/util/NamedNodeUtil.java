/*
 * Builds fully qualified C++ names for model nodes as strings. The public buildFQN picks a builder
 * by runtime type: enum literals take their scope from the enum's containers, resources join
 * container names with '/', and other nodes use their containment chain. appendPrefix walks
 * containers outermost first and emits only composite types and namespaces, each followed by '::'.
 * appendBasicName then adds the node's own name with any template formals.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPResource;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;

import org.eclipse.emf.ecore.EObject;

/**
 * Auxiliary methods for CPP Named Element
 *
 */
@SuppressWarnings("all")
public class NamedNodeUtil {

  private static void appendBasicName(StringBuilder buffer, CPPNamedNode node) {
    String name = node.getName();
    if (name == null) {
      // anon
      name = "<anon>";
    }
    buffer.append(name);
    if (node instanceof CPPCompositeType) {
      CPPCompositeType type = (CPPCompositeType) node;
      char leader = '<';
      // For example, type Map with formals K and V gives Map< K, V >; with no formals, nothing is
      // appended.
      for (CPPTemplateParameter formal: type.getTemplateFormals()) {
        buffer.append(leader).append(' ').append(formal.getName());
        leader = ',';
      }
      if (leader != '<') {
        buffer.append(' ').append('>');
      }
    }
  }
  
  private static void appendPrefix(StringBuilder buffer, EObject node) {
    EObject container = node.eContainer();
    // The walk stops at a source file or statement, so nodes inside them get no outer scope; other
    // containers are passed through without adding a segment.
    if (container != null && !(container instanceof CPPSourceFile) && !(container instanceof CPPStatement)) {
      // Recursing before appending puts the outermost scope first.
      appendPrefix(buffer, container);
      if (container instanceof CPPCompositeType) {
        appendBasicName(buffer, (CPPCompositeType)container);
        buffer.append(CppNames.SEPARATOR);
      } else if (container instanceof CPPNamespace) {
        appendBasicName(buffer, (CPPNamespace)container);
        buffer.append(CppNames.SEPARATOR);
      }
    }
  }
  
  /**
   * Build the CPP fully qualified name for a named node
   * 
   * @param node
   * @return
   */
  public static String buildFQN(CPPNamedNode node) {
    StringBuilder buffer = new StringBuilder();
    if (node instanceof CPPEnumLiteral)
      buildFQN(buffer, (CPPEnumLiteral)node);
    else if (node instanceof CPPResource)
      buildFQN(buffer, (CPPResource)node);
    else
      buildFQN(buffer, node);
    return buffer.toString();
  }
  
  /*
   * Assemble the FQN of an enum literal.  Take all prefixes from the enum, and then add the name of the literal.
   * The enum literals themselves do not prefix their names.  
   */
  private static void buildFQN(StringBuilder buffer, CPPEnumLiteral literal) {
    // The enum's own name is not appended, so a literal RED in enum Color inside namespace ns
    // yields ns::RED.
    CPPEnum enumeration = literal.getEnum();
    if (enumeration != null) {
      appendPrefix(buffer, enumeration);
    }
    appendBasicName(buffer, literal);
  }
  
  private static void buildFQN(StringBuilder buffer, CPPNamedNode node) {
    appendPrefix(buffer, node);
    appendBasicName(buffer, node);
  }
  
  private static void buildFQN(StringBuilder buffer, CPPResource node) {
    CPPContainer container = node.getContainer();
    if (container != null) {
      buildFQN(buffer, container);
      buffer.append('/');      
    }
    appendBasicName(buffer, node);
   }
  
  
}
