package com.ibm.xtools.modelcompiler.core.tc;

/**
 * Documentation comment style of a transformation configuration; the ordinals are the stored
 * values, in the order of ICPPEnums.CppDocCommentStyle.
 */
public enum CppDocCommentStyle {
	/**
	 * JSConverter.selectIndex stores these ordinals, so reordering the constants changes stored
	 * values.
	 */
	Doxygen_JavaDoc,
	Doxygen_QT,
	Default
}
