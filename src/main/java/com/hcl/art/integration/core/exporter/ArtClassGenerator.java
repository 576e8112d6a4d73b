/*
 * Builds an ART class from a UML class in one pass: name, abstract flag and documentation first,
 * then properties taken from the C++ property model, base classes, code snippets, trigger
 * operations and the state machine. Each created class, trigger operation and parameter-owning
 * operation is registered in the generator's element cache against its UML source. Helpers
 * inherited from ArtCapsuleGenerator supply the property container, base-class, snippet and state
 * and transition handling. The finished class is placed in a newly created package before it is
 * returned.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.Properties;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggerOperationParameter;
import com.hcl.rtistic.art.artlang.TriggerOperations;
import com.hcl.rtistic.art.artlang.Vertex;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Type;

/**
 * Converts C++ specific UML2 class into ART class object.
 * 
 * @see ArtCapsuleGenerator
 *
 */
public class ArtClassGenerator extends ArtCapsuleGenerator {
	
	/**
	 * @param artGenerator art file content generator
	 */
	public ArtClassGenerator(ArtGenerator artGenerator) {
		// The generator supplies the message list and element cache used by every conversion step.
		super(artGenerator);
	}

	/**
	 * Creates a new ART class object from the given UML2 class.
	 * 
	 * @param umlClass UML2 class to transfer to ART file
	 * @param destinationPath art file destination path
	 * @param modelElement contains C++ specific properties
	 * @return the created ART class, placed in a new ART package
	 */
	public com.hcl.rtistic.art.artlang.Class convertToArtClass(org.eclipse.uml2.uml.Class umlClass, String destinationPath, IElementCPPPropertyModel modelElement) {
		// The package serves only as a container; callers can reach it through the returned
		// class's EMF container.
		com.hcl.rtistic.art.artlang.Package artPackage = ArtlangFactory.eINSTANCE.createPackage();
		
		com.hcl.rtistic.art.artlang.Class artClass = ArtlangFactory.eINSTANCE.createClass();
		
		// class_0 is the fallback name, and null is passed where trigger operations pass their
		// sibling list.
		artClass.setName(ArtExportUtil.getValidName(umlClass, artClass, "class_0", null, generator.getMessageList()));
		artClass.setAbstract(umlClass.isAbstract());

		ArtExportUtil.updateDocumentation(umlClass, artClass);
		
		// Registered before the remaining steps run, so any lookup of umlClass during them already
		// finds this class.
		generator.updateArtElementsCache(umlClass, artClass);
		
		// Properties
		addClassTopProperties(modelElement, artClass);
		addSourceGenerationProperties(modelElement, artClass);
		addClassKindProperty(modelElement, artClass);
		addGenerateDescriptorProperty(modelElement, artClass);
		
		// Base classes
		configureBaseClass(modelElement, artClass, destinationPath);
		
		// code snippets
		createCodeSnippets(modelElement, artClass, destinationPath);

		// trigger operations
		createTriggerOperations(umlClass, artClass);

		// statemachine
		createStateMachine(artClass, umlClass);

		// Added to the package last, after all content is attached.
		artPackage.getPackagedElement().add(artClass);
		return artClass;
	}

	private void createTriggerOperations(org.eclipse.uml2.uml.Class umlClass, com.hcl.rtistic.art.artlang.Class artClass) {
		
		
		final EList<NamedElement> ownedMembers = umlClass.getOwnedMembers();
		// With no owned members there are no trigger operations to create.
		if(ownedMembers.isEmpty()) {
			return;
		}
		
		for (NamedElement ownedMember : ownedMembers) {
			// Only operations flagged as trigger operations are exported; all other members are
			// skipped.
			if(ownedMember instanceof Operation && RTUtils.isTriggerOperation((Operation) ownedMember)) {
				// Each trigger operation gets its own TriggerOperations group, so a class with
				// three triggers ends up with three groups of one.
				TriggerOperations triggerOperations = ArtlangFactory.eINSTANCE.createTriggerOperations();
				TriggerOperation triggerOperation = ArtlangFactory.eINSTANCE.createTriggerOperation();
				
				// The class's trigger operations added so far are passed along with the fallback
				// operation_0 when choosing the name.
				triggerOperation.setName(ArtExportUtil.getValidName(ownedMember, triggerOperation, "operation_0", AllRTModelUtils._Class.getAllTriggerOperations(artClass), generator.getMessageList()));
				ArtExportUtil.updateDocumentation(ownedMember, triggerOperation);
				final EList<Parameter> ownedParameters = ((Operation) ownedMember).getOwnedParameters();
				for (Parameter parameter : ownedParameters) {
					// Return parameters are not trigger parameters, e.g. an operation with in a
					// and return r yields only parameter a.
					if(ParameterDirectionKind.RETURN_LITERAL.equals(parameter.getDirection())) {
						continue;
					}
					TriggerOperationParameter triggerOperationParameter = ArtlangFactory.eINSTANCE.createTriggerOperationParameter();
					// Parameters already added to this operation are passed, so each name is
					// chosen against the earlier ones.
					triggerOperationParameter.setName(ArtExportUtil.getValidName(parameter, triggerOperationParameter, "parameter_0", triggerOperation.getParameter(), generator.getMessageList()));
					ArtExportUtil.updateDocumentation(parameter, triggerOperationParameter);
					Type type = parameter.getType();
					// An untyped parameter is kept without a type, and only the type's simple name
					// is stored.
					if(type != null) {
						triggerOperationParameter.setType(type.getName());
					}
					triggerOperation.getParameter().add(triggerOperationParameter);
				}
				generator.updateArtElementsCache(ownedMember, triggerOperation);
				triggerOperations.getTriggerOperation().add(triggerOperation);
				artClass.getTriggerOperations().add(triggerOperations);
				
			}
		}
		
	}

	private void createStateMachine(com.hcl.rtistic.art.artlang.Class artClass, org.eclipse.uml2.uml.Class umlClass) {
		
		// Only the first owned StateMachine is converted; any further state machines are ignored.
		Optional<Behavior> umlStatemachine = umlClass.getOwnedBehaviors().stream().filter(b -> b instanceof StateMachine)
		.findFirst();
		
		if(umlStatemachine.isPresent()) {
			StateMachine umlMachine = (StateMachine) umlStatemachine.get();
			TopStateMachine topStateMachine = ArtlangFactory.eINSTANCE.createTopStateMachine();
			
			// Attached before checking regions, so a machine without regions still yields an empty
			// top state machine with its documentation.
			artClass.setStateMachine(topStateMachine);
			ArtExportUtil.updateDocumentation(umlMachine, topStateMachine);
			
			EList<Region> umlRegions = umlMachine.getRegions();
			if(umlRegions.isEmpty()) {
				return;
			}
			
			// A fresh vertex map for each state machine, handed to the inherited state and
			// transition builder.
			Map<String, Vertex> artVerticesMap = new HashMap<>();
			addStatesAndTransitions(topStateMachine, umlRegions, artVerticesMap);
		}
	}

	private void addClassTopProperties(IElementCPPPropertyModel modelElement, com.hcl.rtistic.art.artlang.Class artClass) {
		// The property is written only when generation is off; the enabled case adds nothing.
		if (!modelElement.isGenerateStateMachine()) {
			Properties properties = getArtProperties(artClass);
			addProperty("generate_statemachine", "false", properties);
		}
	}
	
	private void addClassKindProperty(IElementCPPPropertyModel modelElement, com.hcl.rtistic.art.artlang.Class artElement) {
		
		// Only struct is recorded; any other class kind adds no property.
		if ("struct".equals(modelElement.getClassKind())) {
			Properties properties = getArtProperties(artElement);
			addProperty("kind", modelElement.getClassKind(), properties);
		}
	}
	
	private void addGenerateDescriptorProperty(IElementCPPPropertyModel modelElement, com.hcl.rtistic.art.artlang.Class artClass) {
		
		String generateDescriptor = modelElement.getGenerateDescriptor();
		
		// A missing setting counts as true.
		if(generateDescriptor == null) {
			generateDescriptor = "true";
		}
		
		// Only an explicit false suppresses the property; null yields generate_descriptor true,
		// and any other value is copied as is.
		if (!"false".equals(generateDescriptor)) {
			Properties properties = getArtProperties(artClass);
			addProperty("generate_descriptor", generateDescriptor, properties);
		}
	}

}
