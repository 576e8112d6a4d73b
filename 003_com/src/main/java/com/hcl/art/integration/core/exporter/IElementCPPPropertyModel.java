package com.hcl.art.integration.core.exporter;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Per-element data for C++ file generation. Header and implementation each get a preface and an
 * ending, and declarations come as separate public, protected and private blocks. Create and
 * destroy function bodies are kept in maps keyed by the model element they belong to. getElement
 * gives the element that the rest of this model describes, and getDependencies and
 * getGeneralizations give its related elements as lists.
 */
public interface IElementCPPPropertyModel {

    /**
     * return the preface comment for the header
     * 
     * @return String
     */
    String getHeaderPreface();

    /**
     * return the ending comment for the header
     * 
     * @return String
     */
    String getHeaderEnding();

    /**
     * return the ending comment for the implementation
     * 
     * @return String
     */
    String getImplementationEnding();

    /**
     * return the preface comment for the implementation
     * 
     * @return String
     */
    String getImplementationPreface();

    /**
     * return the 'protected:' declarations
     * 
     * @return String
     */
    String getProtectedDeclarations();

    /**
     * return the 'private:' declarations
     * 
     * @return String
     */
    String getPrivateDeclarations();

    /**
     * return the 'public:' declarations
     * 
     * @return String
     */
    String getpublicDeclarations();

    /**
     * Returns the element to which this model corresponds.
     * 
     * @return EObject
     */
    EObject getElement();

    /**
     * Returns whether the statemachine code generation should occur or not for this element.
     * 
     * @return true if the State Machine code must be generated
     */
    boolean isGenerateStateMachine();

    /**
     * Returns the dependencies of this element.
     * 
     * @return List<IDependencyElement>
     */
    List<IDependencyElement> getDependencies();

    /**
     * Return the creationFunctions map
     * 
     * @return Map<EObject, String>
     */
    Map<EObject, String> getCreateFunctionBodies();

    /**
     * Return the destroyFunctions map
     * 
     * @return Map<EObject, String>
     */
    Map<EObject, String> getDestroyFunctionBodies();

    /**
     * Returns the destination Path of the file to be generated.
     * 
     * @return String
     */
    String getDestinationPath();

    String getSourceSubdirectory();

    /**
     * Returns true if the element is an external node in the language.
     * 
     * @return boolean
     */
    boolean isExternalNodeElement();

    /**
     * Returns true if GNU ToolChain
     * 
     * @return boolean
     */
    boolean isGNUTC();

    /**
     * Returns the class kind derived from RT Studio's own stereotypes. Declared variables: “KPI: RTC,
     * RTSessionConfigurator, RTOSThread, ...etc” System stereotypes: “struct”
     * 
     * @return String
     */
    String getClassKind();

    /**
     * Returns true if this is a typedef
     * 
     * @return boolean
     */
    boolean isTypedef();

    /**
     * Returns the C++ descriptor: "enum", "struct", "class", etc.
     * 
     * @return String
     */
    String getGenerateDescriptor();

    /**
     * Returns the list of generalizations.
     * 
     * @return List<IGeneralizationElement>
     */
    List<IGeneralizationElement> getGeneralizations();

    /**
     * Returns the element kind.
     * 
     * @return String
     */
    String getGenerateFileKind();

}
