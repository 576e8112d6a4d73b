/*
 * Named node that serves as the common base of the template parameter kinds.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTemplateParameter extends CPPNamedNode {
} // CPPTemplateParameter
