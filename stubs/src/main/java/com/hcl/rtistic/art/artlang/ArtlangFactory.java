// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EFactory;

public interface ArtlangFactory extends EFactory {

	ArtlangFactory eINSTANCE = (ArtlangFactory) ArtlangPackage.eINSTANCE.getEFactoryInstance();

	Package createPackage();
	Protocol createProtocol();
	ProtocolEvents createProtocolEvents();
	Event createEvent();
	Capsule createCapsule();
	CodeSnippet createCodeSnippet();
	Ports createPorts();
	PortModifier createPortModifier();
	Port createPort();
	Parts createParts();
	Part createPart();
	Connector createConnector();
	ConnectorEnd createConnectorEnd();
	Properties createProperties();
	Class createClass();
	Property createProperty();
	TriggerOperations createTriggerOperations();
	TriggerOperation createTriggerOperation();
	TriggerOperationParameter createTriggerOperationParameter();
	TopStateMachine createTopStateMachine();
	NestedStateMachine createNestedStateMachine();
	State createState();
	Choice createChoice();
	Junction createJunction();
	EntryPoint createEntryPoint();
	ExitPoint createExitPoint();
	InitialTransition createInitialTransition();
	NonTriggeredTransition createNonTriggeredTransition();
	TriggeredTransition createTriggeredTransition();
	Trigger createTrigger();
	Guard createGuard();
	Effect createEffect();
	EntryAction createEntryAction();
	ExitAction createExitAction();
	ExcludedPort createExcludedPort();
	ExcludedPart createExcludedPart();
	ExcludedState createExcludedState();
	ExcludedTransition createExcludedTransition();
}
