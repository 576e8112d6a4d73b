/*
 * Holds the C++ generation settings for one model element behind IElementCPPPropertyModel. A
 * producer fills it through setters and the add methods, which append dependencies and
 * generalizations and store create or destroy bodies per part. A consumer then reads the same
 * state back through the getters. Nothing is validated or copied: unset strings stay null, unset
 * flags stay false except generateStateMachine, and the collection getters hand out the internal
 * objects.
 */
package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.IDependencyElement;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.art.integration.core.exporter.IGeneralizationElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class ElementCPPPropertyModel implements IElementCPPPropertyModel
{
    private String headerPreface;
    private String headerEnding;
    private String implementationEnding;
    private String implementationPreface;
    private String protectedDeclarations;
    private String privateDeclarations;
    private String publicDeclarations;
    private EObject element;
    /**
     * Starts true, unlike the other flags, so a model that never calls setGenerateStateMachine
     * reports true.
     */
    private boolean generateStateMachine = true;
    /**
     * The collections start empty and are never replaced, so their getters never return null.
     */
    private List<IDependencyElement> dependencies = new ArrayList<IDependencyElement>();
    private List<IGeneralizationElement> generalizations = new ArrayList<IGeneralizationElement>();
    private Map<EObject,String> createFunctionBodies = new HashMap<EObject, String>();
    private Map<EObject,String> destroyFunctionBodies = new HashMap<EObject, String>();
    private String destinationPath;
    private boolean externalNodeElement;
    private String sourceSubDirectory;
  	/**
  	 * Backs isGNUTC and stays false until setGNU is called.
  	 */
  	private boolean isGNU;
	  private String classKind;
	  private boolean isTypeDef;
	  private String generateDescriptor;
	  private String generateFileKind;

	@Override
	public String getHeaderPreface()
    {
        return headerPreface;
    }

    public void setHeaderPreface(String headerPreface)
    {
        this.headerPreface = headerPreface;
    }

    @Override
    public String getHeaderEnding()
    {
        return headerEnding;
    }

    public void setHeaderEnding(String headerEnding)
    {
        this.headerEnding = headerEnding;
    }

    @Override
    public String getImplementationEnding()
    {
        return implementationEnding;
    }

    public void setImplementationEnding(String implementationEnding)
    {
        this.implementationEnding = implementationEnding;
    }

    @Override
    public String getImplementationPreface()
    {
        return implementationPreface;
    }

    public void setImplementationPreface(String implementationPreface)
    {
        this.implementationPreface = implementationPreface;
    }

    
    @Override
    public String getPrivateDeclarations()
    {
        return privateDeclarations;
    }

    public void setPrivateDeclarations(String privateDeclarations)
    {
        this.privateDeclarations = privateDeclarations;
    }

    @Override
    public String getProtectedDeclarations()
    {
        return protectedDeclarations;
    }

    public void setProtectedDeclarations(String declarations)
    {
        this.protectedDeclarations = declarations;
    }
    

    @Override
    public String getpublicDeclarations()
    {
        return publicDeclarations;
    }

    public void setpublicDeclarations(String declarations)
    {
        this.publicDeclarations = declarations;
    }

    
    @Override
    public EObject getElement()
    {
        return element;
    }

    public void setElement(EObject element)
    {
        this.element = element;
    }
    
    @Override
    public List<IDependencyElement> getDependencies()
    {
        // Returns the list itself, so a caller that adds to it changes this model.
        return dependencies;
    }
    
    /**
     * Appends without checking for duplicates, so adding the same element twice lists it twice.
     */
    public void addDependencies( IDependencyElement dependentElement)
    { 
        dependencies.add(dependentElement);
    }
    
    /**
     * Keyed by part, so a second call for the same part replaces the first body: adding part P
     * with "a" and then with "b" leaves only "b".
     */
    public void addCreateFunctionBody(EObject part, String createFunctionBody)
    {
        createFunctionBodies.put(part, createFunctionBody);
    }
    
    /**
     * Follows the same replace-on-same-part rule as addCreateFunctionBody, but uses the separate
     * destroy map.
     */
    public void addDestroyFunctionBody(EObject part, String destroryFunctionBody)
    {
        destroyFunctionBodies.put(part, destroryFunctionBody);
    }
    
    /**
     * Both body getters return the maps themselves, so callers see later additions and their own
     * changes go into this model.
     */
    @Override
    public Map<EObject, String> getCreateFunctionBodies()
    {
        return createFunctionBodies;
    }

    @Override
    public Map<EObject, String> getDestroyFunctionBodies()
    {
        return destroyFunctionBodies;
    }

    @Override
    public boolean isGenerateStateMachine()
    {
        return this.generateStateMachine;
    }
    
    public void setGenerateStateMachine(boolean generateStateMachine)
    {
        this.generateStateMachine = generateStateMachine;
    }
    
    @Override
    public String getDestinationPath()
    {
        return this.destinationPath;
    }

    public void setDestinationPath(String destinationPath)
    {
        this.destinationPath = destinationPath;
    }

    @Override
    public boolean isExternalNodeElement()
    {
        return externalNodeElement;
    }

    public void setExternalNodeElement(boolean isExternalNodeSource)
    {
        this.externalNodeElement = isExternalNodeSource;
    }   
    
    public void setSourceSubdirectory(String sourceSubDirectory)
    {
      this.sourceSubDirectory = sourceSubDirectory;
    }
 
    @Override
    public String getSourceSubdirectory()
    {
      return this.sourceSubDirectory;
    } 

	  public void setGNU(boolean isGNU)
	  {
	    this.isGNU=isGNU;
	  }
	
	  @Override
	  public boolean isGNUTC()
	  {
	    return isGNU;
	  }

	@Override
	public String getClassKind() {
		return classKind;
	}

	public void setClassKind(String classKind) {
		this.classKind = classKind;
	}
	
	@Override
	public boolean isTypedef() {
		return isTypeDef;
	}

	public void setTypedef(boolean isTypeDef) {
		this.isTypeDef = isTypeDef; 
	}
	
	public void setGenerateDescriptor(String genDescriptor){
		this.generateDescriptor = genDescriptor; 
	}
	
	@Override
	public String getGenerateDescriptor(){
		return this.generateDescriptor;
	}
	
	@Override
	public List<IGeneralizationElement> getGeneralizations() {
		return this.generalizations;
	}
	
	/**
	 * Kept in call order; the same generalization added twice appears twice.
	 */
	public void addGeneralization(IGeneralizationElement generalization) {
		this.generalizations.add(generalization);
	}

	@Override
	public String getGenerateFileKind() {
		return generateFileKind;
	}

	public void setGenerateFileKind(String generateFileKind) {
		this.generateFileKind = generateFileKind;
	}

	@Override
	public Map<String, EObject> getConstantsMap() {
		return Collections.emptyMap();
	}
}
