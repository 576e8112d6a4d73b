/*
 * Decides whether a C++ annotation property may be set on a model element. It looks up the
 * property id in a map filled once by the constructor, then asks the matching Condition singleton
 * whether the element qualifies. The descriptor calls canApply for every read, write and listing
 * of properties, so the map's contents decide which properties exist for which element kinds. The
 * group argument is accepted but not consulted.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.Condition;
import com.hcl.xtools.modelcompiler.properties.api.IPropertyApplicationChecker;
import com.hcl.xtools.modelcompiler.properties.impl.CppAnnotationProperties;

import java.util.HashMap;
import java.util.Map;

public class CppAnnotationPropertiesChecker implements IPropertyApplicationChecker {

	/**
	 * The key is a property id from CppAnnotationProperties and the value is the condition its
	 * target element must meet. An id without an entry can never be applied.
	 */
	Map<String, Condition> conditionMap = new HashMap<>();

	/**
	 * Creates C++ properties checker initializes all condition against properties
	 * supported by C++ model compiler. 
	 */
	public CppAnnotationPropertiesChecker() {
		initializeMap();
	}

	/**
	 * Add conditions for all properties supported by C++ model compiler.
	 * 
	 */
	private void initializeMap() {

		// Several ids share one condition singleton, and a later put with the same id would
		// silently replace an earlier one. Keep the ids distinct.
		conditionMap.put(CppAnnotationProperties.constParameterDecodeFunction.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.overrideFunction.getId(), OperationCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.constExpression.getId(), ConstExprCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.inline.getId(), ProperyCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.finalModifier.getId(), FinalModifierCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.deletedModifier.getId(), OperationCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.moveConstructorDefault.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.moveAssignmentOperatorDefault.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.defaultConstructorDefault.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.defaultConstructorDelete.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.copyConstructorDefault.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.copyConstructorDelete.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.destructorDefault.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.destructorDelete.getId(), PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.copyAssignmentOperatorDefault.getId(),
				PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.copyAssignmentOperatorDelete.getId(),
				PassiveClassCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.initializerKind.getId(), ProperyCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.enumType.getId(), EnumerationCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.enumScoped.getId(), EnumerationCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.aliasType.getId(), DataTypeCondition.INSTANCE);
		conditionMap.put(CppAnnotationProperties.constRtdataParameter.getId(), TransitionCondition.INSTANCE);

	}

	@Override
	public boolean canApply(final String language, final Object elem, final String group, final String property) {

		// A null language, element or property id is rejected before any lookup happens.
		if (language == null || elem == null || property == null) {
			return false;
		}

		// Only the exact, case-sensitive string "C++" passes, so a value such as "c++" gives
		// false.
		if (!language.equals("C++")) { // $NON-NLS-1$
			return false;
		}

		// An unknown property id yields a null condition and therefore false, so callers never see
		// a NullPointerException for an unsupported property.
		final Condition con = conditionMap.get(property);
		if (con == null || !con.isSatisfied(elem)) {
			return false;
		}

		return true;
	}

	/**
	 * After this call the map is empty, so every later canApply returns false until a new checker
	 * is created.
	 */
	public void clear() {
		conditionMap.clear();
	}

}
