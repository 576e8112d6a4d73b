/*
 * Decides whether a UML classifier must be treated as abstract for C++ generation. It is abstract
 * if it declares an abstract operation other than its destructor. It is also abstract if some
 * required operation has no matching signature among its own operations plus the concrete
 * operations of its ancestors. Required operations are the abstract ones of non-interface
 * ancestors and all operations of realized interfaces and their ancestors. Ancestors are collected
 * by a recursive walk over generalizations and interface realizations into one set. Operations are
 * compared as signature strings whose parameter types are resolved through the shared
 * CPPGenerator.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.StringExpression;

public class UMLAbstractPropertyRuleValidator {

	/**
	 * Used only to resolve parameter C++ types when building signatures.
	 */
	CPPGenerator cppGenerator;
	public static final String NATIVE_TYPE = "nativeType"; //$NON-NLS-1$
	private static final String CONST_MODIFIER = "const"; //$NON-NLS-1$

	public UMLAbstractPropertyRuleValidator(CPPGenerator generator) {
		cppGenerator = generator;
	}

	/**
	 * returns true if class is Abstract false otherwise.
	 * 
	 * @param classifierObject
	 * @return
	 */
	public boolean isAbstract(Classifier classifierObject) {
		// Destructors are filtered out, so an abstract destructor alone does not make the
		// classifier abstract by this first test.
		if(classifierObject.getOperations().stream().filter(opr -> !isDestructor(opr)).anyMatch(opr -> opr.isAbstract())) {
			return true;
		} else if (matchParentClassifierOperations(classifierObject) && matchInterfaceOperations(classifierObject)) {
			return false;
		}

		// Reached when some inherited abstract operation or some interface operation has no
		// matching signature.
		return true;
	}

	/**
	 * matches class operations with its base class abstract operations. returns
	 * true if all abstract operations matches else false
	 * 
	 * @param classifier
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean matchParentClassifierOperations(Classifier classifier) {
		
		// With no generalization targets this check passes at once, even if interfaces are
		// realized; those are covered by matchInterfaceOperations.
		if (classifier.parents().isEmpty())
			return true;

		EList<Operation> derivedClassOperations = new BasicEList<Operation>();
		derivedClassOperations.addAll(classifier.getOperations());

		// Ancestors are split here: non-interface ancestors supply abstract operations to
		// implement and concrete ones that implement them.
		List<EList<Operation>> baseOperationList = getAllParents(classifier).stream().filter(intf -> !(intf instanceof Interface))
				.map(classiferObject -> classiferObject.getOperations()).collect(Collectors.toList());

		List<Operation> interfaceOps = getAllParents(classifier).stream().filter(intf -> (intf instanceof Interface))
				.map(classiferObject -> classiferObject.getOperations()).collect(Collectors.toList()).stream()
				.flatMap(Collection::stream).collect(Collectors.toList());

		List<Operation> abstractOprList = baseOperationList.stream()
				.map(operList -> operList.stream().filter(opr -> !isDestructor(opr)).filter(opr -> opr.isAbstract()).collect(Collectors.toList()))
				.collect(Collectors.toList()).stream().flatMap(Collection::stream).collect(Collectors.toList());

		// Concrete ancestor operations count as implementations, so an abstract operation of a
		// grandparent that a parent implements is already satisfied.
		List<Operation> nonAbstractOps = baseOperationList.stream()
				.map(operList -> operList.stream().filter(opr -> !opr.isAbstract()).collect(Collectors.toList())).collect(Collectors.toList())
				.stream().flatMap(Collection::stream).collect(Collectors.toList());

		derivedClassOperations.addAll(new BasicEList<Operation>(nonAbstractOps));

		// Every interface operation is required, whatever its abstract flag.
		abstractOprList.addAll(interfaceOps);

		// With no required operations there is nothing to match.
		return !abstractOprList.isEmpty() ? matchOperations(derivedClassOperations, abstractOprList) : true;
	}

	/**
	 * return all parents set
	 *
	 * @param classifier
	 * @return
	 */
	private Set<Classifier> getAllParents(Classifier classifier) {
		// The set is shared by the whole recursive walk so that each ancestor is visited once.
		Set<Classifier> hierarchialList = new HashSet<Classifier>();
		flattenParents(classifier, hierarchialList);
		return hierarchialList;
	}

	/**
	 * flattenParents and addClassifiersToHierarchy recurse into each other, so both generalization
	 * parents and realized contracts of every ancestor end up in the set.
	 */
	private void flattenParents(Classifier classifier, Set<Classifier> hierarchialList) {

		EList<Classifier> parents = classifier.parents();
		addClassifiersToHierarchy(hierarchialList, parents);

		List<Classifier> interfaces = classifier.getClientDependencies().stream()
				.filter(dependency -> (dependency instanceof InterfaceRealization))
				.map(realization -> ((InterfaceRealization) realization).getContract()).collect(Collectors.toList());
		addClassifiersToHierarchy(hierarchialList, interfaces);
	}

	/**
	 * Adds the given classifiers and, recursively, their parents to the
	 * hierarchy, skipping classifiers that are already present.
	 *
	 * @param hierarchialList
	 * @param parents
	 */
	private void addClassifiersToHierarchy(Set<Classifier> hierarchialList, List<Classifier> parents) {
		for (Classifier c : parents) {
			// Skipping classifiers already in the set stops the recursion on cycles and avoids
			// walking shared ancestors twice in diamond hierarchies.
			if (hierarchialList.contains(c)) {
				continue;
			}
			hierarchialList.add(c);
			flattenParents(c, hierarchialList);
		}
	}

	/**
	 * Matches class operation with its interface abstract operations returns true
	 * if all abstract operations matches else false
	 *
	 * @param classifier
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean matchInterfaceOperations(Classifier classifier) {
		// Without client dependencies there can be no interface realization, so nothing is
		// required.
		if (classifier.getClientDependencies().isEmpty()) {
			return true;
		}

		EList<Operation> derivedClassOperations = new BasicEList<Operation>();
		derivedClassOperations.addAll(classifier.getOperations());

		// Direct operations of each realized interface.
		List<Operation> interfaceRealizaionOprList = classifier.getClientDependencies().stream()
				.filter(dependency -> (dependency instanceof InterfaceRealization))
				.map(relaization -> ((InterfaceRealization) relaization).getContract())
				.map(interf -> interf.getOperations()).collect(Collectors.toList()).stream().flatMap(Collection::stream)
				.collect(Collectors.toList());

		List<Classifier> interfaceParentClassifers = classifier.getClientDependencies().stream()
				.filter(dependency -> (dependency instanceof InterfaceRealization))
				.map(relaization -> ((InterfaceRealization) relaization).getContract()).collect(Collectors.toList());

		// Operations of every ancestor of each realized interface are also required, including
		// contracts those ancestors realize.
		List<Operation> parentOpsList = interfaceParentClassifers.stream().map(intf -> getAllParents(intf))
				.collect(Collectors.toList()).stream().flatMap(Collection::stream)
				.map(interf -> interf.getOperations()).collect(Collectors.toList()).stream().flatMap(Collection::stream)
				.collect(Collectors.toList());

		// The list may hold duplicates, which do no harm because matching only tests containment.
		interfaceRealizaionOprList.addAll(parentOpsList);

		List<EList<Operation>> baseOperationList = getAllParents(classifier).stream().filter(intf -> !(intf instanceof Interface))
				.map(classiferObject -> classiferObject.getOperations()).collect(Collectors.toList());

		List<Operation> nonAbstractOps = baseOperationList.stream()
				.map(operList -> operList.stream().filter(opr -> !opr.isAbstract()).collect(Collectors.toList())).collect(Collectors.toList())
				.stream().flatMap(Collection::stream).collect(Collectors.toList());

		derivedClassOperations.addAll(new BasicEList<Operation>(nonAbstractOps));

		// Unlike the parent check, this runs even when the required list is empty, which then
		// yields true.
		return matchOperations(derivedClassOperations, interfaceRealizaionOprList);
	}

	/**
	 * Compares list of derived & base operations return true if every base
	 * operation has a matching derived operation, false otherwise
	 *
	 * @param derivedOperations
	 * @param baseOperations
	 * @return
	 */
	private boolean matchOperations(EList<Operation> derivedOperations, List<Operation> baseOperations) {

		// Matching is plain string equality on signatures, so the owning classifier and the return
		// type play no part.
		List<String> derived = derivedOperations.stream().map(opr -> getOperationSignatureWithName(opr)).collect(Collectors.toList());

		List<String> base = baseOperations.stream().map(opr -> getOperationSignatureWithName(opr)).collect(Collectors.toList());

		// Each required signature needs only one equal entry among the available ones.
		List<String> misMatch = base.stream().filter(element -> !derived.contains(element)).collect(Collectors.toList());
		return misMatch.isEmpty();
	}

	/**
	 *
	 * Return operation signature
	 *
	 * @param operation
	 *            - UML element
	 * @return
	 */
	private String getOperationSignatureWithName(Operation operation) {
		// Example: query operation f with parameters typed int and char *, where RTUtils gives
		// null for both limits, yields "f ( int[], char*[] )const". A non-query g without
		// parameters yields "g ( )".
		StringBuffer text = new StringBuffer();
		text.append(" ").append("(").append(" ");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		boolean isFirstParam = true;
		for (Object param : operation.getOwnedParameters()) {
			Parameter parameter = (Parameter) param;
			ParameterDirectionKind kind = parameter.getDirection();
			// Return parameters are skipped, so operations differing only in return type compare
			// equal.
			if (kind == ParameterDirectionKind.RETURN_LITERAL) {
				continue;
			}
			if (isFirstParam == false) {
				text.append(",").append(" ");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			isFirstParam = false;
			String type = getParameterTypeWithMultiplicity(parameter);
			// All whitespace is removed so that spellings such as "char *" and "char*" match.
			type = type.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
			text.append(type);
		}
		if (!isFirstParam) // we've appended at least one parameter...
		{
			text.append(" ");//$NON-NLS-1$ //$NON-NLS-2$
		}
		text.append(")");//$NON-NLS-1$

		// The const suffix keeps a query operation from matching a non-query one with the same
		// parameters.
		if (operation.isQuery())
			text.append(CONST_MODIFIER);

		return operation.getName() + text.toString();
	}

	/**
	 * Returns the parameter's C++ type with multiplicity.
	 *
	 * @param parameter
	 *            The parameter for which to return the type name
	 * @return The parameter's C++ type
	 */
	private String getParameterTypeWithMultiplicity(Parameter parameter) {
		StringBuffer typeWithMulticiplity = new StringBuffer();
		// If no type is resolved, only the multiplicity part is appended.
		CPPDataType parameterType = cppGenerator.getParameterType(parameter);
		if (parameterType != null) {
			String type = parameterType.getName();
			// A data type without a name falls back to the native type from the generator's
			// property accessor.
			if (type == null) {
				type = cppGenerator.newPropertyAccessor(parameter).getNativeType();
			}
			if (type != null && type.length() > 0) {
				typeWithMulticiplity.append(type);
			}
		}
		// The empty delimiter concatenates the limits. For example, limits "1" and "2" give
		// "[12]". With neither limit, StringJoiner still prints prefix and suffix, giving "[]".
		StringJoiner multiplicityJoiner = new StringJoiner("", "[", "]"); //$NON-NLS-1$ //$NON-NLS-2$
		String lowerLimit = RTUtils.getLowerLimit(parameter);
		String upperLimit = RTUtils.getUpperLimit(parameter);
		if (lowerLimit != null) {
			multiplicityJoiner.add(lowerLimit);
		}
		if (upperLimit != null) {
			multiplicityJoiner.add(upperLimit);
		}
		typeWithMulticiplity.append(multiplicityJoiner.toString());
		return typeWithMulticiplity.toString();
	}

	/**
	 * Checks if the operation is destructor or not.
	 *
	 * @param operation
	 * @return true or false
	 */
	private boolean isDestructor(Operation operation) {
		String opName = operation.getName();
		org.eclipse.uml2.uml.Class cls = operation.getClass_();

		// The name must be '~' followed by at least one character. The trimmed rest is compared to
		// the owning class's trimmed name, so "~Foo" in class Foo is a destructor.
		if (opName.length() >= 2 && opName.charAt(0) == '~') {
			String n2 = opName.substring(1).trim();
			return n2.equals(getTrimmedName(cls));
		} else {
			return false;
		}
	}

	/**
	 * Get trimmed name of the element, preferring its name expression
	 *
	 * @param element
	 * @return
	 */
	public static String getTrimmedName(NamedElement element) {
		// A non-blank name expression wins over the plain name. A null plain name becomes the
		// empty string, so the result is never null.
		StringExpression expr = element.getNameExpression();
		String name = null;
		if (expr != null) {
			name = expr.stringValue().trim();
			if (name.length() == 0)
				name = null;
		}
		if (name == null) {
			name = element.getName();
			if (name == null)
				name = ""; //$NON-NLS-1$
			else name = name.trim();
		}
		return name;
	}
}
