/*
 * Builds Art model elements in memory: a protocol Ping, a capsule Helper, a capsule Main that uses
 * both, and a class Data. Each element is written to its own .art file with ArtWriterUtil and
 * loaded back through the helper's shared resource set. The loaded elements must be structurally
 * equal to the written ones, with their cross-file and local references bound to the loaded
 * objects. A second test loads a file with a syntax error and checks the reported diagnostic and
 * the content kept before it.
 */
package com.hcl.art.integration.core.art.generation;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.art.integration.core.util.ARTModelResourceHelper;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Connector;
import com.hcl.rtistic.art.artlang.ConnectorEnd;
import com.hcl.rtistic.art.artlang.Effect;
import com.hcl.rtistic.art.artlang.EntryAction;
import com.hcl.rtistic.art.artlang.EntryPoint;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.Guard;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.NestedStateMachine;
import com.hcl.rtistic.art.artlang.NonTriggeredTransition;
import com.hcl.rtistic.art.artlang.Part;
import com.hcl.rtistic.art.artlang.PartKind;
import com.hcl.rtistic.art.artlang.Parts;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.PortModifier;
import com.hcl.rtistic.art.artlang.Ports;
import com.hcl.rtistic.art.artlang.Properties;
import com.hcl.rtistic.art.artlang.Property;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.ProtocolEvents;
import com.hcl.rtistic.art.artlang.State;
import com.hcl.rtistic.art.artlang.StateMachine;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.Trigger;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggerOperationParameter;
import com.hcl.rtistic.art.artlang.TriggerOperations;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;
import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Art elements made as the exporter's generators make them, written by ArtWriterUtil and read back through the Art
 * resource that ARTModelResourceHelper gives.
 */
public class ArtTextRoundTripTest {

	/**
	 * One factory serves every builder method, and each element it creates starts with no
	 * container.
	 */
	private final ArtlangFactory factory = ArtlangFactory.eINSTANCE;

	@Test
	public void writtenArtTextReadsBackToTheSameElementsAndReferences(@TempDir Path dir) throws Exception {
		// The order of the written list fixes the indexes used after reading: 0 is Ping, 1 is
		// Helper, 2 is Main and 3 is Data.
		Protocol ping = protocol();
		Capsule worker = factory.createCapsule();
		worker.setName("Helper");
		// Helper's port is made before Main, so Main's connector can end on it.
		Port p = port(worker, "p", ping, false);
		Capsule top = top(ping, worker, p);
		com.hcl.rtistic.art.artlang.Class data = dataClass();
		List<EObject> written = List.of(ping, worker, top, data);
		// the global scope is the helper's shared resource set: names unlike those other exports leave there

		ResourceSet resourceSet = ARTModelResourceHelper.getInstance().getResourceSet();
		List<EObject> read = new ArrayList<>();
		for (EObject element : written) {
			// Each file is named after its element, so Ping.art, Helper.art, Main.art and Data.art
			// all sit in one directory.
			Path file = dir.resolve(((com.hcl.rtistic.art.artlang.NamedElement) element).getName() + ".art");
			// The writer is closed by try-with-resources before the file is loaded, so the content
			// is on disk when it is read.
			try (CodeWriter out = new CodeWriter(new Env(), file, IncrementalFileWriter.Mode.Force)) {
				out.setIndent(ArtWriterUtil.DEFAULT_INDENT);
				new ArtWriterUtil(out).writeArtFileContent(element);
			}
			// getResource with true loads the file at once, and an empty error list means the text
			// parsed.
			Resource resource = resourceSet.getResource(URI.createFileURI(file.toString()), true);
			assertEquals(List.of(), resource.getErrors());
			// Each file holds one element under its root, so read gains one element per file and
			// keeps the written order.
			read.addAll(resource.getContents().get(0).eContents());
		}
		// all cross-file names (port and part types) and local ones (triggers, ends, vertices) resolve
		EcoreUtil.resolveAll(resourceSet);
		// EcoreUtil.equals compares the two lists element by element, attributes and contents
		// included, and matches references between the two graphs.
		assertTrue(EcoreUtil.equals(written, read), "read back: " + read);

		Capsule readTop = (Capsule) read.get(2);
		// Each port sits in its own Ports group, so the first group's first port is ext.
		Port ext = readTop.getPorts().get(0).getPort().get(0);
		assertSame(read.get(0), ext.getType(), "the port type is the protocol read from Ping.art");
		ConnectorEnd end2 = readTop.getConnectors().get(0).getEnd2();
		// The connector's second end must point at the very port object read from Helper.art.
		assertSame(((Capsule) read.get(1)).getPorts().get(0).getPort().get(0), end2.getPort());
		// Main's transitions are in creation order: 0 Initial, 1 go, 2 back.
		TriggeredTransition go = (TriggeredTransition) readTop.getStateMachine().getTransition().get(1);
		// go targets the entry point ep, whose container is Busy's nested state machine and whose
		// container in turn is Busy.
		assertEquals("Busy", ((State) go.getTarget().eContainer().eContainer()).getName(), "target Busy.ep");
		// The effect code comes back exactly as written, with its backticks, line breaks and
		// indentation.
		assertEquals("x = `a`;\n    if (x)\n        y();", go.getEffect().getCode());
	}

	@Test
	public void syntaxErrorIsReportedWithFileAndLine() throws Exception {
		URI uri = URI.createURI(ArtTextRoundTripTest.class.getResource("/art/SyntaxError.art").toString());
		Resource resource = ARTModelResourceHelper.getInstance().getResourceSet().getResource(uri, true);

		assertEquals(1, resource.getErrors().size());
		Resource.Diagnostic error = resource.getErrors().get(0);
		assertEquals(8, error.getLine(), "the missing ';' is found at the next line");
		assertTrue(error.getLocation().endsWith("SyntaxError.art"), error.getLocation());
		assertTrue(error.getMessage().contains("'fixed'"), error.getMessage());
		// what precedes the error is kept
		assertEquals("Pinger", ((Protocol) resource.getContents().get(0).eContents().get(0)).getName());
	}

	private Protocol protocol() {
		Protocol protocol = factory.createProtocol();
		protocol.setName("Ping");
		// The code snippet carries the property name rt::header_preface and a line of C++ code.
		protocol.getCodeSnippet().add(snippet("rt::header_preface", "#include <vector>"));
		// ping carries the datatype `int` in backticks, while pong has no datatype.
		event(protocol, "ping", "`int`", EventDirection.IN);
		event(protocol, "pong", null, EventDirection.OUT);
		// Like Main and Data, the protocol is placed in a package of its own, so the written
		// element has a container.
		factory.createPackage().getPackagedElement().add(protocol);
		return protocol;
	}

	/**
	 * Builds Main with a properties block, two ports, a fixed and an optional part, a connector,
	 * and a state machine whose state Busy holds a nested machine entered through ep.
	 */
	private Capsule top(Protocol ping, Capsule worker, Port workerPort) {
		Capsule top = factory.createCapsule();
		top.setName("Main");
		Properties properties = factory.createProperties();
		properties.setName("rt::properties");
		Property property = factory.createProperty();
		property.setName("generate_file_header");
		property.setValue("false");
		properties.getProperty().add(property);
		top.setProperties(properties);
		Port ext = port(top, "ext", ping, false);
		// The conjugated port log is given an upper multiplicity of 3.
		port(top, "log", ping, true).setUpper(3);
		Part w = part(top, "w", worker, PartKind.FIXED);
		Part ow = part(top, "ow", worker, PartKind.OPTIONAL);
		// The optional part ow gets multiplicity 0 to 2 and an rt::create snippet.
		ow.setLower(0);
		ow.setUpper(2);
		ow.getCodeSnippet().add(snippet("rt::create", "return new Worker();"));
		Connector connector = factory.createConnector();
		// A null part makes this end refer to Main's own port ext rather than to a port on a part.
		connector.setEnd1(end(null, ext));
		connector.setEnd2(end(w, workerPort));
		top.getConnectors().add(connector);

		TopStateMachine sm = factory.createTopStateMachine();
		top.setStateMachine(sm);
		State idle = state(sm, "Idle");
		State busy = state(sm, "Busy");
		NestedStateMachine nested = factory.createNestedStateMachine();
		busy.setStateMachine(nested);
		EntryPoint ep = factory.createEntryPoint();
		ep.setName("ep");
		nested.getSubvertex().add(ep);
		State inner = state(nested, "Inner");
		NonTriggeredTransition toInner = factory.createNonTriggeredTransition();
		// Inside Busy, the unlabeled transition toInner leads from ep to Inner.
		nested.getTransition().add(link(toInner, "toInner", ep, inner));
		EntryAction entry = factory.createEntryAction();
		entry.setCode("start();");
		nested.getEntry().add(entry);

		InitialTransition initial = factory.createInitialTransition();
		// An initial transition has no source vertex, so null is passed.
		sm.getTransition().add(link(initial, "Initial", null, idle));
		initial.setEffect(effect("init();"));
		TriggeredTransition go = factory.createTriggeredTransition();
		sm.getTransition().add(link(go, "go", idle, ep));
		Trigger trigger = factory.createTrigger();
		trigger.setPort(ext);
		// The trigger uses ping, the only event of the first ProtocolEvents group.
		trigger.setEvent(ping.getProtocolEvents().get(0).getEvent().get(0));
		trigger.setGuard(guard("return ready;"));
		go.getTrigger().add(trigger);
		// The trigger and the transition each get a guard, so both kinds are written and read
		// back.
		go.setGuard(guard("return true;"));
		go.setEffect(effect("x = `a`;\n    if (x)\n        y();"));
		TriggeredTransition back = factory.createTriggeredTransition();
		sm.getTransition().add(link(back, "back", busy, idle));
		Trigger any = factory.createTrigger();
		any.setPort(ext);
		// back fires on any event of ext, so no event is set.
		any.setAnyEvent(true);
		back.getTrigger().add(any);
		factory.createPackage().getPackagedElement().add(top);
		return top;
	}

	/**
	 * Builds a plain class Data whose state machine reacts to a trigger operation set(int v)
	 * instead of a port event.
	 */
	private com.hcl.rtistic.art.artlang.Class dataClass() {
		com.hcl.rtistic.art.artlang.Class data = factory.createClass();
		data.setName("Data");
		TriggerOperations operations = factory.createTriggerOperations();
		TriggerOperation set = factory.createTriggerOperation();
		set.setName("set");
		TriggerOperationParameter parameter = factory.createTriggerOperationParameter();
		parameter.setName("v");
		parameter.setType("int");
		set.getParameter().add(parameter);
		operations.getTriggerOperation().add(set);
		data.getTriggerOperations().add(operations);
		TopStateMachine sm = factory.createTopStateMachine();
		data.setStateMachine(sm);
		State s = state(sm, "S");
		sm.getTransition().add(link(factory.createInitialTransition(), "Initial", null, s));
		TriggeredTransition t = factory.createTriggeredTransition();
		Trigger trigger = factory.createTrigger();
		trigger.setTriggerOperation(set);
		t.getTrigger().add(trigger);
		// onSet is a self-transition from S back to S.
		sm.getTransition().add(link(t, "onSet", s, s));
		factory.createPackage().getPackagedElement().add(data);
		return data;
	}

	private void event(Protocol protocol, String name, String datatype, EventDirection direction) {
		// Every event gets its own ProtocolEvents group carrying its direction, so Ping ends up
		// with two groups.
		ProtocolEvents events = factory.createProtocolEvents();
		events.setDirection(direction);
		Event event = factory.createEvent();
		event.setName(name);
		event.setDatatype(datatype);
		events.getEvent().add(event);
		protocol.getProtocolEvents().add(events);
	}

	private Port port(Capsule capsule, String name, Protocol type, boolean conjugated) {
		Ports ports = factory.createPorts();
		PortModifier modifier = factory.createPortModifier();
		// Every port is a service port. A port is behavior when it is not conjugated and notify
		// when it is.
		modifier.setService(true);
		modifier.setBehavior(!conjugated);
		modifier.setNotify(conjugated);
		ports.setModifier(modifier);
		Port port = factory.createPort();
		port.setName(name);
		port.setType(type);
		port.setConjugated(conjugated);
		ports.getPort().add(port);
		capsule.getPorts().add(ports);
		return port;
	}

	private Part part(Capsule capsule, String name, Capsule type, PartKind kind) {
		// Each part gets its own Parts group, which holds the kind, fixed or optional.
		Parts parts = factory.createParts();
		parts.setKind(kind);
		Part part = factory.createPart();
		part.setName(name);
		part.setType(type);
		parts.getPart().add(part);
		capsule.getParts().add(parts);
		return part;
	}

	private ConnectorEnd end(Part part, Port port) {
		ConnectorEnd end = factory.createConnectorEnd();
		end.setPart(part);
		end.setPort(port);
		return end;
	}

	private State state(StateMachine sm, String name) {
		State state = factory.createState();
		state.setName(name);
		sm.getSubvertex().add(state);
		return state;
	}

	/**
	 * The generic type hands back the caller's transition subtype, so the call can go straight
	 * into a list add. A null source is allowed, as the initial transitions use it.
	 */
	private <T extends com.hcl.rtistic.art.artlang.Transition> T link(T transition, String name, Vertex source,
			Vertex target) {
		transition.setName(name);
		transition.setSource(source);
		transition.setTarget(target);
		return transition;
	}

	private CodeSnippet snippet(String name, String code) {
		CodeSnippet snippet = factory.createCodeSnippet();
		snippet.setName(name);
		snippet.setCode(code);
		return snippet;
	}

	private Effect effect(String code) {
		Effect effect = factory.createEffect();
		effect.setCode(code);
		return effect;
	}

	private Guard guard(String code) {
		Guard guard = factory.createGuard();
		guard.setCode(code);
		return guard;
	}
}
