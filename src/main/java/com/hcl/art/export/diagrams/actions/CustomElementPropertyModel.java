/*
 * Adapts a single model element and an output directory path to IElementCPPPropertyModel; only
 * those two values carry data, and every other property is a fixed default. The text hooks return
 * null, the flags return false, and the collection hooks return empty lists or maps.
 */
package com.hcl.art.export.diagrams.actions;

import com.hcl.art.integration.core.exporter.IDependencyElement;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.art.integration.core.exporter.IGeneralizationElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * The element and destinationPath fields are set once in the constructor and read back unchanged
 * by getElement and getDestinationPath.
 */
public class CustomElementPropertyModel implements IElementCPPPropertyModel{
	
	private EObject element;
	
	private String destinationPath;

	public CustomElementPropertyModel(EObject element,String destinationPath) {
		this.element = element;
		this.destinationPath = destinationPath;
	}

	@Override
	public String getHeaderPreface() {
		return null;
	}

	@Override
	public String getHeaderEnding() {
		return null;
	}

	@Override
	public String getImplementationEnding() {
		return null;
	}

	@Override
	public String getImplementationPreface() {
		return null;
	}

	@Override
	public String getProtectedDeclarations() {
		return null;
	}

	@Override
	public String getPrivateDeclarations() {
		return null;
	}

	@Override
	public String getpublicDeclarations() {
		return null;
	}

	@Override
	public EObject getElement() {
		return this.element;
	}

	@Override
	public boolean isGenerateStateMachine() {
		return false;
	}

	@Override
	public List<IDependencyElement> getDependencies() {
		// Collections.emptyList and emptyMap return shared immutable instances, so a caller that
		// tries to add to these results gets an UnsupportedOperationException.
		return Collections.emptyList();
	}

	@Override
	public Map<EObject, String> getCreateFunctionBodies() {
		return Collections.emptyMap();
	}

	@Override
	public Map<EObject, String> getDestroyFunctionBodies() {
		return Collections.emptyMap();
	}

	@Override
	public String getDestinationPath() {
		return this.destinationPath;
	}

	@Override
	public boolean isExternalNodeElement() {
		return false;
	}

	@Override
	public String getSourceSubdirectory() {
		return null;
	}

	@Override
	public boolean isGNUTC() {
		return false;
	}

	@Override
	public String getClassKind() {
		return null;
	}

	@Override
	public boolean isTypedef() {
		return false;
	}

	@Override
	public String getGenerateDescriptor() {
		return null;
	}

	@Override
	public List<IGeneralizationElement> getGeneralizations() {
		return Collections.emptyList();
	}

	@Override
	public String getGenerateFileKind() {
		return null;
	}

	@Override
	public Map<String, EObject> getConstantsMap() {
		return Collections.emptyMap();
	}
}
