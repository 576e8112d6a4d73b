// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang.impl;

import com.hcl.rtistic.art.artlang.*;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the Art model objects: one class per model class, all sharing the reflective storage of
 * {@link DynamicEObjectImpl}; the accessors are the default methods of the model interfaces.
 */
public class ArtlangFactoryImpl extends EFactoryImpl implements ArtlangFactory {

	@Override
	public EObject create(EClass eClass) {
		ArtObject object = switch (eClass.getName()) {
		case "Package" -> new PackageImpl();
		case "PackagedElement" -> new PackagedElementImpl();
		case "Protocol" -> new ProtocolImpl();
		case "ProtocolEvents" -> new ProtocolEventsImpl();
		case "Event" -> new EventImpl();
		case "Capsule" -> new CapsuleImpl();
		case "CodeSnippet" -> new CodeSnippetImpl();
		case "Ports" -> new PortsImpl();
		case "PortModifier" -> new PortModifierImpl();
		case "Port" -> new PortImpl();
		case "Parts" -> new PartsImpl();
		case "Part" -> new PartImpl();
		case "Connector" -> new ConnectorImpl();
		case "ConnectorEnd" -> new ConnectorEndImpl();
		case "Properties" -> new PropertiesImpl();
		case "Class" -> new ClassImpl();
		case "Property" -> new PropertyImpl();
		case "TriggerOperations" -> new TriggerOperationsImpl();
		case "TriggerOperation" -> new TriggerOperationImpl();
		case "TriggerOperationParameter" -> new TriggerOperationParameterImpl();
		case "StateMachine" -> new StateMachineImpl();
		case "TopStateMachine" -> new TopStateMachineImpl();
		case "NestedStateMachine" -> new NestedStateMachineImpl();
		case "Vertex" -> new VertexImpl();
		case "State" -> new StateImpl();
		case "Choice" -> new ChoiceImpl();
		case "Junction" -> new JunctionImpl();
		case "EntryPoint" -> new EntryPointImpl();
		case "ExitPoint" -> new ExitPointImpl();
		case "Transition" -> new TransitionImpl();
		case "InitialTransition" -> new InitialTransitionImpl();
		case "NonTriggeredTransition" -> new NonTriggeredTransitionImpl();
		case "TriggeredTransition" -> new TriggeredTransitionImpl();
		case "Trigger" -> new TriggerImpl();
		case "Guard" -> new GuardImpl();
		case "Effect" -> new EffectImpl();
		case "EntryAction" -> new EntryActionImpl();
		case "ExitAction" -> new ExitActionImpl();
		case "NamedElement" -> new NamedElementImpl();
		case "RedefinableElement" -> new RedefinableElementImpl();
		case "ExcludedPort" -> new ExcludedPortImpl();
		case "ExcludedPart" -> new ExcludedPartImpl();
		case "ExcludedState" -> new ExcludedStateImpl();
		case "ExcludedTransition" -> new ExcludedTransitionImpl();
		default -> throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		};
		object.eSetClass(eClass);
		return object;
	}

	@Override
	public com.hcl.rtistic.art.artlang.Package createPackage() { return make("Package"); }
	@Override
	public Protocol createProtocol() { return make("Protocol"); }
	@Override
	public ProtocolEvents createProtocolEvents() { return make("ProtocolEvents"); }
	@Override
	public Event createEvent() { return make("Event"); }
	@Override
	public Capsule createCapsule() { return make("Capsule"); }
	@Override
	public CodeSnippet createCodeSnippet() { return make("CodeSnippet"); }
	@Override
	public Ports createPorts() { return make("Ports"); }
	@Override
	public PortModifier createPortModifier() { return make("PortModifier"); }
	@Override
	public Port createPort() { return make("Port"); }
	@Override
	public Parts createParts() { return make("Parts"); }
	@Override
	public Part createPart() { return make("Part"); }
	@Override
	public Connector createConnector() { return make("Connector"); }
	@Override
	public ConnectorEnd createConnectorEnd() { return make("ConnectorEnd"); }
	@Override
	public Properties createProperties() { return make("Properties"); }
	@Override
	public com.hcl.rtistic.art.artlang.Class createClass() { return make("Class"); }
	@Override
	public Property createProperty() { return make("Property"); }
	@Override
	public TriggerOperations createTriggerOperations() { return make("TriggerOperations"); }
	@Override
	public TriggerOperation createTriggerOperation() { return make("TriggerOperation"); }
	@Override
	public TriggerOperationParameter createTriggerOperationParameter() { return make("TriggerOperationParameter"); }
	@Override
	public TopStateMachine createTopStateMachine() { return make("TopStateMachine"); }
	@Override
	public NestedStateMachine createNestedStateMachine() { return make("NestedStateMachine"); }
	@Override
	public State createState() { return make("State"); }
	@Override
	public Choice createChoice() { return make("Choice"); }
	@Override
	public Junction createJunction() { return make("Junction"); }
	@Override
	public EntryPoint createEntryPoint() { return make("EntryPoint"); }
	@Override
	public ExitPoint createExitPoint() { return make("ExitPoint"); }
	@Override
	public InitialTransition createInitialTransition() { return make("InitialTransition"); }
	@Override
	public NonTriggeredTransition createNonTriggeredTransition() { return make("NonTriggeredTransition"); }
	@Override
	public TriggeredTransition createTriggeredTransition() { return make("TriggeredTransition"); }
	@Override
	public Trigger createTrigger() { return make("Trigger"); }
	@Override
	public Guard createGuard() { return make("Guard"); }
	@Override
	public Effect createEffect() { return make("Effect"); }
	@Override
	public EntryAction createEntryAction() { return make("EntryAction"); }
	@Override
	public ExitAction createExitAction() { return make("ExitAction"); }
	@Override
	public ExcludedPort createExcludedPort() { return make("ExcludedPort"); }
	@Override
	public ExcludedPart createExcludedPart() { return make("ExcludedPart"); }
	@Override
	public ExcludedState createExcludedState() { return make("ExcludedState"); }
	@Override
	public ExcludedTransition createExcludedTransition() { return make("ExcludedTransition"); }

	@SuppressWarnings("unchecked")
	private <T> T make(String eClassName) {
		return (T) create((EClass) getEPackage().getEClassifier(eClassName));
	}

	static class ArtObject extends DynamicEObjectImpl {
	}

	static final class PackageImpl extends ArtObject implements com.hcl.rtistic.art.artlang.Package {}
	static final class PackagedElementImpl extends ArtObject implements PackagedElement {}
	static final class ProtocolImpl extends ArtObject implements Protocol {}
	static final class ProtocolEventsImpl extends ArtObject implements ProtocolEvents {}
	static final class EventImpl extends ArtObject implements Event {}
	static final class CapsuleImpl extends ArtObject implements Capsule {}
	static final class CodeSnippetImpl extends ArtObject implements CodeSnippet {}
	static final class PortsImpl extends ArtObject implements Ports {}
	static final class PortModifierImpl extends ArtObject implements PortModifier {}
	static final class PortImpl extends ArtObject implements Port {}
	static final class PartsImpl extends ArtObject implements Parts {}
	static final class PartImpl extends ArtObject implements Part {}
	static final class ConnectorImpl extends ArtObject implements Connector {}
	static final class ConnectorEndImpl extends ArtObject implements ConnectorEnd {}
	static final class PropertiesImpl extends ArtObject implements Properties {}
	static final class ClassImpl extends ArtObject implements com.hcl.rtistic.art.artlang.Class {}
	static final class PropertyImpl extends ArtObject implements Property {}
	static final class TriggerOperationsImpl extends ArtObject implements TriggerOperations {}
	static final class TriggerOperationImpl extends ArtObject implements TriggerOperation {}
	static final class TriggerOperationParameterImpl extends ArtObject implements TriggerOperationParameter {}
	static final class StateMachineImpl extends ArtObject implements StateMachine {}
	static final class TopStateMachineImpl extends ArtObject implements TopStateMachine {}
	static final class NestedStateMachineImpl extends ArtObject implements NestedStateMachine {}
	static final class VertexImpl extends ArtObject implements Vertex {}
	static final class StateImpl extends ArtObject implements State {}
	static final class ChoiceImpl extends ArtObject implements Choice {}
	static final class JunctionImpl extends ArtObject implements Junction {}
	static final class EntryPointImpl extends ArtObject implements EntryPoint {}
	static final class ExitPointImpl extends ArtObject implements ExitPoint {}
	static final class TransitionImpl extends ArtObject implements Transition {}
	static final class InitialTransitionImpl extends ArtObject implements InitialTransition {}
	static final class NonTriggeredTransitionImpl extends ArtObject implements NonTriggeredTransition {}
	static final class TriggeredTransitionImpl extends ArtObject implements TriggeredTransition {}
	static final class TriggerImpl extends ArtObject implements Trigger {}
	static final class GuardImpl extends ArtObject implements Guard {}
	static final class EffectImpl extends ArtObject implements Effect {}
	static final class EntryActionImpl extends ArtObject implements EntryAction {}
	static final class ExitActionImpl extends ArtObject implements ExitAction {}
	static final class NamedElementImpl extends ArtObject implements NamedElement {}
	static final class RedefinableElementImpl extends ArtObject implements RedefinableElement {}
	static final class ExcludedPortImpl extends ArtObject implements ExcludedPort {}
	static final class ExcludedPartImpl extends ArtObject implements ExcludedPart {}
	static final class ExcludedStateImpl extends ArtObject implements ExcludedState {}
	static final class ExcludedTransitionImpl extends ArtObject implements ExcludedTransition {}
}
