// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang.impl;

import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.PartKind;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Creates the Art metamodel at run time. All classes are concrete, as in an Xtext-inferred metamodel. The order of
 * the rows gives the classifier ids (Protocol 2, Capsule 5, Class 15).
 */
public class ArtlangPackageImpl extends EPackageImpl implements ArtlangPackage {

	/** Rows: class, supertypes, features "name:Type" with * = many, ! = containment, =value = default. */
	private static final String[][] CLASSES = {
			{ "Package", "", "packagedElement:PackagedElement*!" },
			{ "PackagedElement", "NamedElement", "" },
			{ "Protocol", "PackagedElement", "base:Protocol codeSnippet:CodeSnippet*! protocolEvents:ProtocolEvents*!" },
			{ "ProtocolEvents", "", "direction:EventDirection event:Event*!" },
			{ "Event", "NamedElement RedefinableElement", "datatype:EString baseEvent:Event" },
			{ "Capsule", "PackagedElement", "abstract:EBoolean base:Capsule baseCode:EString* codeSnippet:CodeSnippet*! ports:Ports*! parts:Parts*! connectors:Connector*! stateMachine:TopStateMachine!" },
			{ "CodeSnippet", "", "name:EString code:EString" },
			{ "Ports", "", "modifier:PortModifier! port:Port*!" },
			{ "PortModifier", "", "service:EBoolean behavior:EBoolean notify:EBoolean unwired:EBoolean publish:EBoolean subscribe:EBoolean" },
			{ "Port", "NamedElement RedefinableElement", "conjugated:EBoolean type:Protocol basePort:Port codeMultiplicity:EString upper:EInt=1" },
			{ "Parts", "", "kind:PartKind part:Part*!" },
			{ "Part", "NamedElement RedefinableElement", "type:Capsule basePart:Part lower:EInt=-1 upper:EInt=-1 codeMultiplicity:EString codeSnippet:CodeSnippet*!" },
			{ "Connector", "", "end1:ConnectorEnd! end2:ConnectorEnd!" },
			{ "ConnectorEnd", "", "part:Part port:Port" },
			{ "Properties", "NamedElement", "property:Property*!" },
			{ "Class", "PackagedElement", "abstract:EBoolean base:Class* baseCode:EString* codeSnippet:CodeSnippet*! triggerOperations:TriggerOperations*! stateMachine:TopStateMachine!" },
			{ "Property", "NamedElement", "value:EString" },
			{ "TriggerOperations", "", "triggerOperation:TriggerOperation*!" },
			{ "TriggerOperation", "NamedElement", "parameter:TriggerOperationParameter*!" },
			{ "TriggerOperationParameter", "NamedElement", "type:EString" },
			{ "StateMachine", "", "subvertex:Vertex*! transition:Transition*!" },
			{ "TopStateMachine", "StateMachine", "" },
			{ "NestedStateMachine", "StateMachine", "entry:EntryAction*! exit:ExitAction*!" },
			{ "Vertex", "NamedElement", "" },
			{ "State", "Vertex RedefinableElement", "baseState:State stateMachine:NestedStateMachine!" },
			{ "Choice", "Vertex", "" },
			{ "Junction", "Vertex", "" },
			{ "EntryPoint", "Vertex", "" },
			{ "ExitPoint", "Vertex", "" },
			{ "Transition", "NamedElement RedefinableElement", "source:Vertex target:Vertex baseTransition:Transition" },
			{ "InitialTransition", "Transition", "effect:Effect!" },
			{ "NonTriggeredTransition", "Transition", "guard:Guard! effect:Effect!" },
			{ "TriggeredTransition", "Transition", "trigger:Trigger*! guard:Guard! effect:Effect!" },
			{ "Trigger", "", "port:Port event:Event anyEvent:EBoolean triggerOperation:TriggerOperation guard:Guard!" },
			{ "Guard", "", "code:EString" },
			{ "Effect", "", "code:EString" },
			{ "EntryAction", "", "code:EString" },
			{ "ExitAction", "", "code:EString" },
			{ "NamedElement", "", "name:EString properties:Properties!" },
			{ "RedefinableElement", "", "" },
			{ "ExcludedPort", "Port", "" },
			{ "ExcludedPart", "Part", "" },
			{ "ExcludedState", "State", "" },
			{ "ExcludedTransition", "Transition", "" },
	};

	private ArtlangPackageImpl() {
		super(eNS_URI, new ArtlangFactoryImpl());
	}

	/**
	 * Each call in this stub builds a new package and replaces the registry entry, unlike an
	 * EMF-generated init, which returns the package already registered on every call after the
	 * first.
	 */
	public static ArtlangPackage init() {
		ArtlangPackageImpl thePackage = new ArtlangPackageImpl();
		thePackage.setName(eNAME);
		thePackage.setNsPrefix(eNS_PREFIX);
		thePackage.build();
		thePackage.freeze();
		Registry.INSTANCE.put(eNS_URI, thePackage);
		return thePackage;
	}

	private void build() {
		for (String[] row : CLASSES) {
			EClass eClass = ecoreFactory.createEClass();
			eClass.setName(row[0]);
			eClass.setInstanceClassName("com.hcl.rtistic.art.artlang." + row[0]);
			getEClassifiers().add(eClass);
		}
		addEnum(EventDirection.values(), EventDirection.class);
		addEnum(PartKind.values(), PartKind.class);
		for (String[] row : CLASSES) {
			EClass eClass = (EClass) getEClassifier(row[0]);
			for (String superType : row[1].split(" ")) {
				if (!superType.isEmpty()) {
					eClass.getESuperTypes().add((EClass) getEClassifier(superType));
				}
			}
			for (String spec : row[2].split(" ")) {
				if (!spec.isEmpty()) {
					eClass.getEStructuralFeatures().add(createFeature(spec));
				}
			}
		}
	}

	private EStructuralFeature createFeature(String spec) {
		String[] nameAndType = spec.split("[:*!=]");
		EClassifier type = getEClassifier(nameAndType[1]);
		if (type == null) {
			type = EcorePackage.eINSTANCE.getEClassifier(nameAndType[1]);
		}
		EStructuralFeature feature;
		if (type instanceof EClass) {
			EReference reference = ecoreFactory.createEReference();
			reference.setContainment(spec.contains("!"));
			feature = reference;
		} else {
			EAttribute attribute = ecoreFactory.createEAttribute();
			attribute.setUnique(false);
			feature = attribute;
		}
		feature.setName(nameAndType[0]);
		feature.setEType(type);
		if (spec.contains("*")) {
			feature.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
		}
		if (spec.contains("=")) {
			feature.setDefaultValueLiteral(spec.substring(spec.indexOf('=') + 1));
		}
		return feature;
	}

	private void addEnum(Enumerator[] literals, java.lang.Class<?> instanceClass) {
		EEnum eEnum = ecoreFactory.createEEnum();
		eEnum.setName(instanceClass.getSimpleName());
		eEnum.setInstanceClass(instanceClass);
		for (Enumerator literal : literals) {
			EEnumLiteral eLiteral = ecoreFactory.createEEnumLiteral();
			eLiteral.setName(literal.getName());
			eLiteral.setLiteral(literal.getLiteral());
			eLiteral.setValue(literal.getValue());
			eLiteral.setInstance(literal);
			eEnum.getELiterals().add(eLiteral);
		}
		getEClassifiers().add(eEnum);
	}
}
