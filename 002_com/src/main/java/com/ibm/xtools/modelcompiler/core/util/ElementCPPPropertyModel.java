package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.IDependencyElement;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * 
 * This is a simple model class for C++ art properties.
 */
public class ElementCPPPropertyModel implements IElementCPPPropertyModel{

	/**
	 * All text fields start as null and stay null until set; nothing here defaults them to empty
	 * strings.
	 */
	private String headerPreface;
	private String headerEnding;
	private String implementationEnding;
	private String implementationPreface;
	private String protectedDeclarations;
	private String privateDeclarations;
	private String publicDeclarations;

	private EObject element;

	/**
	 * Starts empty and is never replaced, so it is never null.
	 */
	private List<IDependencyElement> dependencies = new ArrayList<IDependencyElement>();

	/**
	 * Gets header preface
	 * @return The header preface
	 */
	public String getHeaderPreface()
	{
		return headerPreface;
	}
	
	/**
	 * Sets header preface
	 * @param headerPreface Header preface
	 */
	public void setHeaderPreface(String headerPreface )
	{
		this.headerPreface = headerPreface;
	}

	/**
	 * Gets header ending
	 * @return The header ending
	 */
	public String getHeaderEnding()
	{
		return headerEnding;
	}
	
	/**
	 * Sets header ending
	 * @param headerEnding Header ending
	 */
	public void setHeaderEnding(String headerEnding)
	{
		this.headerEnding = headerEnding;
	}

	/**
	 * Gets Implementation ending
	 * @return Implementation ending
	 */
	public String getImplementationEnding()
	{
		return implementationEnding;
	}

	/**
	 * Sets Implementation ending
	 * @param implementationEnding Implementation ending
	 */
	public void setImplementationEnding(String implementationEnding)
	{
		this.implementationEnding = implementationEnding;
	}

	/**
	 * Gets implemntation preface
	 * @return Implementation preface
	 */
	public String getImplementationPreface()
	{
		return implementationPreface;
	}

	/**
	 * Sets implemnetation preface
	 * @param implementationPreface Implementation preface
	 */
	public void setImplementationPreface(String implementationPreface)
	{
		this.implementationPreface = implementationPreface;
	}
	
	/**
	 * Gets private declarations
	 * @return private declarations
	 */
	public String getPrivateDeclarations()
	{
		return privateDeclarations;
	}
	
	/**
	 * Sets private declarations
	 * @param privateDeclarations Private Declarations
	 */
	public void setPrivateDeclarations(String privateDeclarations )
	{
		this.privateDeclarations = privateDeclarations;
	}
	
	/**
	 * Gets protected declarations
	 * @return protected declarations
	 */
	public String getProtectedDeclarations()
	{
		return protectedDeclarations;
	}
	
	/**
	 * Sets protected declarations
	 * @param protectedDeclarations Protected Declarations
	 */
	public void setProtectedDeclarations(String protectedDeclarations )
	{
		this.protectedDeclarations = protectedDeclarations;
	}
	
	/**
	 * Gets public declarations
	 * @return public declarations
	 */
	public String getpublicDeclarations()
	{
		// Note the lowercase 'p' in this getter and its setter; callers must use this exact
		// spelling.
		return publicDeclarations;
	}
	
	/**
	 * Sets public declarations
	 * @param publicDeclarations Public Declarations
	 */
	public void setpublicDeclarations(String publicDeclarations )
	{
		this.publicDeclarations = publicDeclarations;
	}

	/**
	 * Gets Element
	 * @return The EObject
	 */
	public EObject getElement()
	{
		return element;
	}
	
	/**
	 * Sets Element
	 * @param element EObject
	 */
	public void setElement(EObject element)
	{
		this.element = element;
	}

	/**
	 * Gets dependencies
	 * @return List of dependencies
	 */
	public List<IDependencyElement> getDependencies()
	{
		// Returns the live list, not a copy; changes made by the caller show up in this model.
		return dependencies;
	}

	/**
	 * Add dependencies
	 * @param dependentElement dependent element
	 */
	public void addDependencies(IDependencyElement dependentElement)
	{
		// No null or duplicate check: the same dependency can be added twice, and insertion order
		// is kept.
		this.dependencies.add(dependentElement);
	}
	
}
