package com.ibm.xtools.modelcompiler.models.cpp.mapping;

/**
 * Type descriptor source kind values
 * @generated NOT
 */
public enum TypeDescriptorSourceElementKind {
	TypedValue,
	StaticFunction,
	TypeVar,
	InlineFunction,
	GlobalFunction
}
