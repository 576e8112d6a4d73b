/*
 * Holds one generalization of a model element: the EObject it refers to, a visibility string, a
 * virtual flag and instance arguments. All four are set once in the constructor and are only read
 * afterwards through the IGeneralizationElement getters.
 */
package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.IGeneralizationElement;

import org.eclipse.emf.ecore.EObject;

public class GeneralizationElement implements IGeneralizationElement {
	private EObject element;
	private String visibility;
	private boolean isVirtual;
	private String instanceArguments;
	
	/**
	 * No argument is checked, so null values are stored and returned as given.
	 */
	public GeneralizationElement (EObject element, String visibility, boolean isVirtual, String instanceArguments) {
		this.element=element;
		this.visibility=visibility;
		this.isVirtual=isVirtual;
		this.instanceArguments=instanceArguments;			
	}

	@Override
	public String getVisibility() {
		return this.visibility;
	}

	@Override
	public boolean isVirtual() {
		return this.isVirtual;
	}

	@Override
	public String getInstanceArguments() {
		return this.instanceArguments;
	}

	@Override
	public EObject getElement() {
		return this.element;
	}
}
