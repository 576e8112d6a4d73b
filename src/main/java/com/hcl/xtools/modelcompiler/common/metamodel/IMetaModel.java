/*
 * Defines one query API over EMF EObjects, with every model element typed only as EObject. It
 * covers names, ownership, packages, real-time constructs (capsules, protocols, ports, parts),
 * inheritance, attributes, operations, templates and documentation. Implementations supply the
 * abstract queries. The default methods walk containment chains built from getOwner,
 * isNamedElement, isPackage, isCapsule, isRTClass and isProtocol, or from EMF's eContainer.
 * loadPredefinedModels lets an implementation place its predefined resources into a caller's
 * ResourceSetImpl before the other queries run on them.
 */
package com.hcl.xtools.modelcompiler.common.metamodel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EContentsEList;

public interface IMetaModel {

	/**
	 * Shared empty contents list that implementations can return instead of allocating a new empty
	 * EList.
	 */
	public static final EList<EObject> emptyEList = EContentsEList.emptyContentsEList();
	public static final String ___NAMES___ = "";
	public static final String ___SCOPES___ = "";
	public static final String ___IS_SMTH___ = "";
	public static final String ___DEPENDENCIES___ = "";
	public static final String ___INHERITANCE___ = "";
	public static final String ___ATTRIBUTES___ = "";
	public static final String ___OPERATIONS___ = "";
	public static final String ___TEMPLATES___ = "";
	public static final String ___DOCUMENTATION___ = "";
	public static final String ___PROTOCOLS_AND_EVENTS___ = "";
	public static final String ___CAPSULES_PARTS___ = "";
	public static final String ___PORTS___ = "";
	
    public void loadPredefinedModels(ResourceSetImpl resourceSet, Map<Object, Object> loadOptions) throws IOException;
	
	public abstract String getName(EObject namedElement);
	
	public abstract String getQualifiedName(EObject element);
	
	public abstract String getTrimmedName(EObject namedElement);
	
	public abstract boolean isNamedElement(EObject element);
	
	public abstract EObject getOwner(EObject element);
	
	/**
	 * @return Nearest Named Element that owns the argument object
	 */
	public default EObject getNearestNamedOwner(EObject eobj) {
		// The do-while steps to the owner before the first test, so eobj itself is never returned
		// even when it is a named element.
		EObject curr = eobj;
		do {
			curr = getOwner(curr);
			// The owner chain ran out before reaching a named element.
			if (curr == null) { return null; }
		} 
		while (!isNamedElement(curr));
		return curr;
	}
	
	public abstract EObject getNamespace(EObject element);
	
	public abstract EObject topLevelElement(EObject element);

	/**
	 * @return The outermost container of the element that is not itself
	 *         contained in a package, or the element itself if it has no container
	 */
	public default EObject getTopElement(EObject curr) {
	    // A null element or an element with no container is returned unchanged.
	    if (curr == null || curr.eContainer() == null) return curr;
	    // Climbs eContainer links rather than getOwner, and stops below the first package. For
	    // example, with an element E inside class C inside package P, this returns C; an element
	    // held directly by a package is returned as is.
	    while (curr.eContainer() != null && !isPackage(curr.eContainer())) {
	        curr = curr.eContainer();
	    }
	    return curr;
	}
	
	public abstract EObject containingClassifier(EObject element);

	public abstract EObject getOwnerClassifier(EObject element);

	public default EObject getOwningRTContext(EObject element) {
		EObject curr = element;
		// The element itself is tested first, then each container upward, and the nearest capsule,
		// RT class or protocol wins.
		while (curr != null) {
			if (isCapsule(curr) || isRTClass(curr) || isProtocol(curr)) return curr;
			curr = curr.eContainer();
		}
		return null;
	}

	public default EObject getOwningCapsule(EObject element) {
		EObject owner = getOwningRTContext(element);
		// Narrows the nearest real-time context to a capsule, so an element whose nearest context
		// is an RT class or protocol yields null even if a capsule lies further out.
		return isCapsule(owner) ? owner : null;
	}
			
	/**
	 * @return The outermost package containing the element, or null if there is none
	 *         or the element is null or a proxy
	 */
	public default EObject getRootPackage(EObject element) {
		EObject root = null;
		if (element == null || element.eIsProxy()) return root;
		// The walk does not stop at the first package; it overwrites root at every package it
		// passes. With C in P2 in P1, root becomes P2 and then P1, so the outermost package is
		// returned.
		while (element != null) {
				if (isPackage(element)) { root = element; }
				element = element.eContainer();
		}
		return root;
	}

	public abstract EList<? extends EObject> getOwnedMembers(EObject namespace);
	
	public abstract EObject getPackage(EObject pkgMember);
	
	public abstract Set<EObject> getPackagedSources(EObject element);

	public abstract boolean isPackage(EObject element);

	public abstract boolean isProtocolContainer(EObject element);
	
	public abstract boolean isProtocol(EObject element);
	
	public abstract boolean isCapsule(EObject element);
	
	public abstract boolean isCapsulePart(EObject element);
	
	public abstract boolean isClass(EObject element);
	
	public abstract boolean isClassifier(EObject element);

	public abstract boolean isPassiveClass(EObject element);
	
	public abstract boolean isType(EObject element);

	public abstract boolean isPrimitiveType(EObject element);

	public abstract boolean isPredefinedElement(EObject element);
	
	public abstract boolean isRealTimeObject(EObject element);
	
	public abstract boolean isRTClass(EObject element);
	
	public abstract boolean isTriggerOperation(EObject element);

	/**
	 * @return All related classifiers
	 */
	public abstract List<EObject> getRelatedTypes(EObject classifier);

	public abstract List<EObject> getGenerals(EObject classifier);

	public abstract List<EObject> getSuperClasses(EObject class_);

	public abstract EList<? extends EObject> getGeneralizations(EObject classifier);

	public abstract EObject getGeneral(EObject generalization);

	public abstract EObject getSpecific(EObject generalization);
	
	public abstract boolean isLeaf(EObject relation);

	public abstract EObject getSuperProtocol(EObject proto);
	
	public abstract EList<? extends EObject> allParents(EObject classifier);
	
	public abstract EObject getAttribute(EObject aClass, String name);
	
	public abstract String getDefault(EObject attribute);

	public abstract boolean isDerived(EObject property);

	public abstract EList<? extends EObject> getOwnedParameters(EObject operation);
	
	public abstract boolean hasTemplateFormals(EObject eobj);
	
	public abstract EList<? extends EObject> getTemplateBindings(EObject element);
	
	public abstract EList<? extends EObject> getOwnedComments(EObject element);
	
	public abstract String getDocumentation(EObject element);
	
	public abstract EObject getRole(EObject connector, boolean firstOrder);
	
	public abstract EList<? extends EObject> getEvents(EObject protocol, boolean withInherited);
	
	public abstract EObject getEventType(EObject classifier);
	
	/**
	 * @return true if protocol is defined by language
	 */	
	public abstract boolean isSystemProtocol(EObject protocol);

	public abstract boolean isAbstract(EObject classifier);
	
	public abstract EList<? extends EObject> getOperations(EObject classifier);
	
	public abstract EList<? extends EObject> getOwnedParts(EObject classifier);
	
	public abstract EObject getRedefinedProperty(EObject part);

	public abstract EObject getOwnedStatemachine(EObject capsule);

	public abstract EObject getPartType(EObject part);
	
	public abstract EList<? extends EObject> getOwnedPorts(EObject eobj);

	public abstract EList<? extends EObject> getRedefinedPorts(EObject port);
	
	public abstract EObject getRedefinedPort(EObject eobj);
		
	public abstract boolean isConjugated(EObject port);
	
	public abstract boolean isBehavior(EObject classifier);

	public abstract EObject getPortType(EObject port);
}
