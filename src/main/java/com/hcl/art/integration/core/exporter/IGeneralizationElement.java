package com.hcl.art.integration.core.exporter;

import org.eclipse.emf.ecore.EObject;

/**
 * Describes one generalization: the related element, its visibility, virtual flag and instance
 * arguments.
 */
public interface IGeneralizationElement {

	public EObject getElement();

	public String getVisibility();

	public boolean isVirtual();

	public String getInstanceArguments();
}
