/*
 * Declares four constants naming kinds of source element for type descriptors.
 */
package com.ibm.xtools.modelcompiler.models.cpp.mapping;

public enum TypeDescriptorSourceElementKind
{
	TypedValue,
	StaticFunction,
	TypeVar,
	InlineFunction
}
