/*
 * Describes one dependency of a generated C++ element on a supplier element: how the supplier is
 * referenced in the header and in the implementation, whether a descriptor is generated, the
 * dependency type, and whether inclusions are generated and forward declaration is allowed. The
 * constructor fixes the supplier, the two kinds and the descriptor flag, and the setters can
 * change any of them afterwards.
 */
package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.IDependencyElement;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class DependencyElement implements IDependencyElement {

	private String kindInHeader;
	private String kindInImplementation;
	private EObject element;
	private boolean generateDescriptor;
	private String dependencyType;
	/**
	 * Inclusions and forward declaration stay allowed unless a setter turns them off, while
	 * dependencyType stays null until it is set.
	 */
	private boolean generateInclusions = true;
	private boolean forwardDeclare = true;

	public DependencyElement(NamedElement supplier, String kindInHeader, String kindInImplementation,  boolean generateDecsriptor) {
		this.element = supplier;
		this.kindInHeader = kindInHeader;
		this.kindInImplementation = kindInImplementation;
		this.generateDescriptor = generateDecsriptor;
	}

	@Override
	public String getKindInHeader() {
		return kindInHeader;
	}

	@Override
	public String getKindInImplementation() {
		return kindInImplementation;
	}

	@Override
	public EObject getElement() {
		return element;
	}
	
	@Override
	public boolean isGenerateDescriptor() {
		return generateDescriptor;
	}

	public void setKindInHeader(String kindInHeader) {
		this.kindInHeader = kindInHeader;
	}

	public void setKindInImplementation(String kindInImplementation) {
		this.kindInImplementation = kindInImplementation;
	}

	/**
	 * Accepts any EObject, while the constructor only takes a NamedElement.
	 */
	public void setElement(EObject element) {
		this.element = element;
	}

	public void setGenerateDescriptor(boolean generateDescriptor) {
		this.generateDescriptor = generateDescriptor;
	}

	@Override
	public String getDependencyType() {
		return dependencyType;
	}

	public void setDependencyType(String dependencyType) {
		this.dependencyType = dependencyType;
	}

	@Override
	public boolean isGenerateInclusions() {
		return generateInclusions;
	}

	public void setGenerateInclusions(boolean generateInclusions) {
		this.generateInclusions = generateInclusions;
	}

	@Override
	public boolean canForwardDeclare() {
		return forwardDeclare;
	}

	public void setForwardDeclare(boolean forwardDeclare) {
		this.forwardDeclare = forwardDeclare;
	}

}
