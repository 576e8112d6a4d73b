/*
 * Turns an EMF model of ART language elements into ART source text, written through a CodeWriter.
 * writeArtFileContent is the only public method. It resets the indent counter and picks the
 * protocol, capsule or class writer from the root's classifier. Those writers then recurse through
 * documentation, code snippets, ports, parts, connectors, properties and state machines down to
 * states, pseudostates and transitions. All of them share the indentLevel field and push it into
 * the CodeWriter with setIndentLevel, raising it before nested content and lowering it after, so
 * each raise needs its matching lower. Elements with missing data or names that
 * ArtExportUtil.isValidName rejects are mostly skipped without any output.
 */
package com.hcl.art.integration.core.art.generation;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.Choice;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Connector;
import com.hcl.rtistic.art.artlang.ConnectorEnd;
import com.hcl.rtistic.art.artlang.Effect;
import com.hcl.rtistic.art.artlang.EntryAction;
import com.hcl.rtistic.art.artlang.EntryPoint;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.ExcludedPart;
import com.hcl.rtistic.art.artlang.ExcludedPort;
import com.hcl.rtistic.art.artlang.ExcludedState;
import com.hcl.rtistic.art.artlang.ExcludedTransition;
import com.hcl.rtistic.art.artlang.ExitAction;
import com.hcl.rtistic.art.artlang.ExitPoint;
import com.hcl.rtistic.art.artlang.Guard;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.Junction;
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
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.artlang.Trigger;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggerOperationParameter;
import com.hcl.rtistic.art.artlang.TriggerOperations;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;
import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.io.CodeWriterUtil;

import java.io.IOException;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.xtext.EcoreUtil2;

/**
 * Uses CodeWriter to export ART elements.
 */
public class ArtWriterUtil extends CodeWriterUtil {

	/**
	 * Emitted between a declared name and its base element or type, for example "capsule C :
	 * Base".
	 */
	private static final String COLON = ":";

	public static final String DEFAULT_INDENT = "    ";

	/**
	 * The trailing space separates the keyword from the element name, so an excluded part "p" is
	 * written as "exclude p".
	 */
	private static final String EXCLUDE = "exclude ";

	/**
	 * Keep track of current indent level
	 */
	int indentLevel = 0;

	/**
	 * The writer is handed to CodeWriterUtil, whose inherited write, space, brace and line helpers
	 * produce all output here.
	 */
	public ArtWriterUtil(CodeWriter out) {
		super(out);
	}

	/**
	 * Writes out content from the given model.
	 * 
	 * @param model
	 * @throws IOException
	 */
	public void writeArtFileContent(EObject model) throws IOException {
		// The package check below compares identities, so a root from any EPackage other than the
		// ART language package produces no output.
		EPackage epackage = model.eClass().getEPackage();
		// Reset so that each call on a reused instance starts at the top level, whatever the
		// counter held after an earlier export.
		indentLevel = 0;
		if (epackage == ArtlangPackage.eINSTANCE) {
			// classifier IDs of Protocol, Capsule and Class
			switch (model.eClass().getClassifierID()) {
			case 2:
				writeProtocolContent((Protocol) model);
				break;
			case 5:
				writeCapsuleContent((Capsule) model);
				break;
			case 15:
				writeClassContent((com.hcl.rtistic.art.artlang.Class) model);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * @param protocol
	 * @throws IOException
	 */
	private void writeProtocolContent(Protocol protocol) throws IOException {
		// A null protocol writes nothing at all, not even documentation.
		if (protocol == null) {
			return;
		}
		writeDocumentation(protocol);
		write("protocol");
		space();
		write(protocol.getName());
		space();
		if (ArtExportUtil.isValidName(protocol.getBase())) {
			write(COLON);
			space();
			write(protocol.getBase().getName());
			space();
		}
		lCurlyBrace();
		// The counter is raised before setIndentLevel reads it, so the snippets and events are
		// indented one level inside the braces.
		out.setIndentLevel(++indentLevel);
		newLine();

		List<CodeSnippet> codeSnippets = protocol.getCodeSnippet();
		if (codeSnippets != null && !codeSnippets.isEmpty()) {
			for (CodeSnippet codeSnippet : codeSnippets) {
				writeCodeSnippetContent(codeSnippet);
				newLine();
			}
		}
		List<ProtocolEvents> protocolEvents = protocol.getProtocolEvents();
		if (protocolEvents != null && !protocolEvents.isEmpty()) {
			for (ProtocolEvents events : protocolEvents) {
				writeProtocolEventsContent(events);
			}
		}
		// Lowering before the closing brace puts "}" back at the protocol's own indent.
		out.setIndentLevel(--indentLevel);
		rCurlyBrace();
		endStmt();
		newLine();
	}

	/**
	 * @param protocolEvents
	 * @throws IOException
	 */
	private void writeProtocolEventsContent(ProtocolEvents protocolEvents) throws IOException {
		// A group with no events is dropped entirely, so no direction keyword and no terminator
		// are written for it.
		if (protocolEvents == null || protocolEvents.getEvent() == null || protocolEvents.getEvent().isEmpty()) {
			return;
		}
		for (Event event : protocolEvents.getEvent()) {
			writeDocumentation(event);
			// The group's direction literal is repeated before every event. For events a(int) and
			// b() with direction "in" this gives "in a(int), in b()", followed by a single
			// terminator.
			write(protocolEvents.getDirection().getLiteral());
			space();
			writeEventContent(event);
			// The separator is skipped only for the object that is identical (by reference) to the
			// last list element.
			if (event != protocolEvents.getEvent().get(protocolEvents.getEvent().size() - 1)) {
				write(",");
				space();
			}
		}
		endStmt();
	}

	/**
	 * @param event
	 * @throws IOException
	 */
	private void writeEventContent(Event event) throws IOException {
		if (!ArtExportUtil.isValidName(event)) {
			return;
		}
		write(event.getName());
		lbr();
		// A blank or null datatype still writes the empty brackets, for example "ack()".
		String datatype = event.getDatatype();
		if (datatype != null && !datatype.isBlank()) {
			write(datatype);
		}
		rbr();
	}

	/**
	 * @param capsule
	 * @throws IOException
	 */
	private void writeCapsuleContent(Capsule capsule) throws IOException {
		// An invalid name on the capsule suppresses the whole capsule, including its
		// documentation.
		if (!ArtExportUtil.isValidName(capsule)) {
			return;
		}
		writeDocumentation(capsule);
		writeIf(capsule.isAbstract(), "abstract ");
		write("capsule");
		space();
		write(capsule.getName());

		// Properties are written right after the name and before the base, so an inherited capsule
		// appears as name, property block, then ": Base".
		Properties properties = capsule.getProperties();
		if (properties != null) {
			writePropertiesContent(properties);
		}

		space();

		Capsule base = capsule.getBase();
		if (ArtExportUtil.isValidName(base)) {
			String name = base.getName();
			write(COLON);
			space();
			write(name);
			space();
		}

		lCurlyBrace();
		newLine();
		// Everything up to the state machine is written one level deeper than the capsule header.
		indentLevel = indentLevel + 1;
		out.setIndentLevel(indentLevel);
		List<CodeSnippet> codeSnippets = capsule.getCodeSnippet();
		if (codeSnippets != null && !codeSnippets.isEmpty()) {
			for (CodeSnippet codeSnippet : codeSnippets) {
				writeCodeSnippetContent(codeSnippet);
				newLine();
			}
		}
		// Members are written in a fixed order: code snippets, ports, parts, connectors, then the
		// state machine.
		List<Ports> ports = capsule.getPorts();
		if (ports != null && !ports.isEmpty()) {
			for (Ports port : ports) {
				writePortsContent(port);
			}
		}
		List<Parts> parts = capsule.getParts();
		if (parts != null && !parts.isEmpty()) {
			for (Parts part : parts) {
				writePartsContent(part);
			}
		}
		List<Connector> connectors = capsule.getConnectors();
		if (connectors != null && !connectors.isEmpty()) {
			for (Connector connector : connectors) {
				writeConnectorContent(connector);
			}
		}

		TopStateMachine topStateMachine = capsule.getStateMachine();
		if (topStateMachine != null) {
			writeTopStateMachineContent(topStateMachine);
		}
		rCurlyBrace();
		endStmt();
		out.restoreIndent();
	}

	/**
	 * @param element
	 * @throws IOException
	 */
	private void writeDocumentation(EObject element) throws IOException {
		// Free documentation is written before the exporter message, and both come before the
		// element's own keyword line.
		writeDocumentationText(element);
		writeArtExportMessage(element);
	}

	/**
	 * @param element
	 * @throws IOException
	 */
	private void writeDocumentationText(EObject element) throws IOException {
		String artDocumentation = ArtExportUtil.getDocumentation(element);
		if (artDocumentation == null || artDocumentation.isBlank()) {
			return;
		}
		write("/**");
		newLine();
		for (String line : artDocumentation.split("\n")) {
			write(" * ");
			write(line);
			newLine();
		}
		write(" */");
		newLine();
	}

	/**
	 * @param element
	 * @throws IOException
	 */
	private void writeArtExportMessage(EObject element) throws IOException {
		String artExporterDocumentation = ArtExportUtil.getArtExporterDocumentation(element);
		if (artExporterDocumentation == null || artExporterDocumentation.isBlank()) {
			return;
		}
		// The blank line that leads the message keeps it apart from whatever was written just
		// before.
		newLine();
		write("// ART EXPORTER: ");
		write(artExporterDocumentation);
		newLine();
	}

	/**
	 * @param parts
	 * @throws IOException
	 */
	private void writePartsContent(Parts parts) throws IOException {
		PartKind kind = parts.getKind();
		List<Part> partList = parts.getPart();
		if (partList == null || partList.isEmpty()) {
			return;
		}
		// Only the first part's documentation is written, because the kind and "part" keywords are
		// shared by the whole group.
		writeDocumentation(partList.get(0));
		write(kind.getLiteral());
		space();
		write("part");
		space();
		// Each part ends its own statement in writePartContent, and the comma follows it. For
		// parts x and y the group reads "kind part x…, y…".
		for (Part part : partList) {
			writePartContent(part);
			if (part != partList.get(partList.size() - 1)) {
				write(",");
				space();
			}
		}
	}

	/**
	 * @param part
	 * @throws IOException
	 */
	private void writePartContent(Part part) throws IOException {
		if (!ArtExportUtil.isValidName(part)) {
			return;
		}
		// Excluded parts are written as "exclude name" only, with no type, properties or snippets.
		if (part instanceof ExcludedPart) {
			write(EXCLUDE);
			write(part.getName());
			endStmt();
			return;
		}
		// A part that has a valid base part is written with "redefine" before its name.
		if (ArtExportUtil.isValidName(part.getBasePart())) {
			writeRedefine();
		}
		write(part.getName());
		space();
		if (part.getProperties() != null) {
			writePropertiesContent(part.getProperties());
		}
		if (ArtExportUtil.isValidName(part.getType())) {
			write(COLON);
			space();
			write(part.getType().getName());
			int lower = part.getLower();
			int upper = part.getUpper();
			String multiplicityString = part.getCodeMultiplicity();
			// An explicit code multiplicity wins. Otherwise it is built from the bounds:
			// lower=upper=3 gives "3", lower 0 and upper 5 give "0..5", and any bound of -1 leaves
			// it null, so nothing is written.
			if (multiplicityString == null || multiplicityString.isBlank()) {
				if (lower == upper && upper > 1) {
					multiplicityString = String.valueOf(upper);
				} else if (lower != -1 && upper != -1) {
					multiplicityString = lower + ".." + upper;
				}
			}
			writeMultiplicityValue(multiplicityString);
		}
		List<CodeSnippet> codeSnippet = part.getCodeSnippet();
		if (codeSnippet != null && !codeSnippet.isEmpty()) {
			// The line break puts the snippets on lines of their own, after the part's declaration
			// text.
			newLine();
			for (CodeSnippet code : codeSnippet) {
				writeCodeSnippetContent(code);
				newLine();
			}
		}
		endStmt();
	}

	/**
	 * @param multiplicityString
	 * @throws IOException
	 */
	private void writeMultiplicityValue(String multiplicityString) throws IOException {
		// Null, blank or exactly "1" is treated as the default and omitted. "0..5" is written as "
		// [0..5]".
		if (multiplicityString == null || multiplicityString.isBlank() || "1".equals(multiplicityString)) {
			return;
		}
		space();
		lSquareBrace();
		write(multiplicityString);
		rSquareBrace();
	}

	private void writePortsContent(Ports ports) throws IOException {
		List<Port> portList = ports.getPort();
		if (portList == null || portList.isEmpty()) {
			return;
		}
		PortModifier modifier = ports.getModifier();
		// The whole group is skipped if any of its ports is, by ArtExportUtil's test, a
		// redefinition that matches its original. The check runs before anything is written, so
		// not even documentation appears.
		for (Port port : portList) {
			if (ArtExportUtil.isRedefinedPortSameAsOriginal(port)) {
				return;
			}
		}
		writeDocumentation(portList.get(0));
		if (modifier != null) {
			// Modifier keywords are written once for the group, ahead of the first "port" keyword.
			writePortModifierContent(modifier);
		}
		for (Port port : portList) {
			// Ports with invalid names are skipped without a separator, and the others keep their
			// place in the list.
			if (!ArtExportUtil.isValidName(port)) {
				continue;
			}
			// The "port" keyword is repeated for every port in the group, not only the first.
			write("port");
			space();
			if (port instanceof ExcludedPort) {
				write(EXCLUDE);
				write(port.getName());
				endStmt();
				return;
			}
			Port basePort = port.getBasePort();
			if (ArtExportUtil.isValidName(basePort)) {
				writeRedefine();
			}

			writePortContent(port);
			if (port != portList.get(portList.size() - 1)) {
				write(",");
				space();
			}
		}
	}

	/**
	 * @param modifier
	 * @throws IOException
	 */
	private void writePortModifierContent(PortModifier modifier) throws IOException {
		// Keywords come out in this fixed order, each with its own trailing space, so a service
		// behavior port starts "service behavior ".
		writeIf(modifier.isService(), "service ");
		writeIf(modifier.isBehavior(), "behavior ");
		writeIf(modifier.isNotify(), "notify ");
		writeIf(modifier.isUnwired(), "unwired ");
		writeIf(modifier.isPublish(), "publish ");
		writeIf(modifier.isSubscribe(), "subscribe ");
	}

	/**
	 * @param port
	 * @throws IOException
	 */
	private void writePortContent(Port port) throws IOException {
		write(port.getName());
		// The tilde is placed right after the name, with no space, to mark a conjugated port, for
		// example "p~ : Proto".
		writeIf(port.isConjugated(), "~");
		space();
		if (port.getProperties() != null) {
			writePropertiesContent(port.getProperties());
		}
		if (ArtExportUtil.isValidName(port.getType())) {
			write(COLON);
			space();
			write(port.getType().getName());
			// Ports take their multiplicity only from the stored string, and it is written only
			// when a valid type is present.
			writeMultiplicityValue(port.getMultiplicityString());
		}
		endStmt();
	}

	/**
	 * @param properties
	 * @throws IOException
	 */
	private void writePropertiesContent(Properties properties) throws IOException {
		// An empty property list writes nothing, so neither brackets nor a name block appear.
		if (properties == null || properties.getProperty() == null || properties.getProperty().isEmpty()) {
			return;
		}
		// A named list is wrapped in "[[" name ... "]]" around the parentheses, for example "[[p("
		// … ")]]". An unnamed list gets only the parentheses.
		if (ArtExportUtil.isValidName(properties)) {
			String name = properties.getName();
			newLine();
			rtBlockBegin();
			write(name);
		}
		lbr();
		newLine();
		// Properties inside the parentheses are one level deeper. Nested lists raise the level
		// again through the recursion in writePropertyContent.
		out.setIndentLevel(++indentLevel);
		for (Property property : properties.getProperty()) {
			writePropertyContent(property);
			if (property != properties.getProperty().get(properties.getProperty().size() - 1)) {
				write(",");
				space();
			}
		}
		out.setIndentLevel(--indentLevel);
		newLine();
		rbr();
		if (ArtExportUtil.isValidName(properties)) {
			rtBlockEnd();
		}
		newLine();
	}

	/**
	 * @param property
	 * @throws IOException
	 */
	private void writePropertyContent(Property property) throws IOException {
		if (!ArtExportUtil.isValidName(property)) {
			return;
		}
		write(property.getName());
		// The value follows the name as "= value", with no space before the equals sign, for
		// example "size= 4".
		if (property.getValue() != null && !property.getValue().isBlank()) {
			write("= ");
			write(property.getValue());
		}
		Properties properties = property.getProperties();
		// Nested properties recurse into writePropertiesContent, which raises and lowers
		// indentLevel around each nested list.
		if (properties != null) {
			writePropertiesContent(properties);
		}
	}

	/**
	 * @param connector
	 * @throws IOException
	 */
	private void writeConnectorContent(Connector connector) throws IOException {
		if (connector == null) {
			return;
		}
		ConnectorEnd end1 = connector.getEnd1();
		ConnectorEnd end2 = connector.getEnd2();
		// A connector missing either end is skipped, including its documentation.
		if (end1 == null || end2 == null) {
			return;
		}
		writeDocumentation(connector);
		write("connect");
		space();
		Part part1 = end1.getPart();
		Port port1 = end1.getPort();
		writeConnectorEndDetails(part1, port1);

		Part part2 = end2.getPart();
		Port port2 = end2.getPort();
		// " with " is written only when the first end had a part or a port to print, so an empty
		// first end leaves no dangling keyword.
		writeIf((part1 != null || port1 != null), " with ");
		writeConnectorEndDetails(part2, port2);

		endStmt();
	}

	/**
	 * @param part1
	 * @param port1
	 * @throws IOException
	 */
	private void writeConnectorEndDetails(Part part1, Port port1) throws IOException {
		// An end with a part and a port is written "part.port". With only one of them, just that
		// name is written.
		if (part1 != null) {
			write(part1.getName());
			if (port1 != null) {
				write(".");
			}
		}
		if (port1 != null) {
			write(port1.getName());
		}
	}

	/**
	 * @param codeSnippet
	 * @throws IOException
	 */
	private void writeCodeSnippetContent(CodeSnippet codeSnippet) throws IOException {
		if (codeSnippet == null || codeSnippet.getCode() == null || codeSnippet.getCode().isBlank()) {
			return;
		}
		// Snippets need both code and a name, because the name forms the "[[name]]" header above
		// the code block.
		if (codeSnippet.getName() == null || codeSnippet.getName().isBlank()) {
			return;
		}
		rtBlockBegin();
		write(codeSnippet.getName());
		rtBlockEnd();
		newLine();
		writeCodeBlock(codeSnippet.getCode(), false);
	}

	/**
	 * @param code
	 * @throws IOException
	 */
	private void writeCodeBlock(String code, boolean endStmt) throws IOException {
		if (code == null || code.isBlank()) {
			return;
		}
		// The opening backtick is set at the current level and the user code one level deeper.
		// After the code the level drops back, so the closing backtick lines up with the opening
		// one.
		out.setIndentLevel(indentLevel);
		writeBackticks();
		newLine();
		out.setIndentLevel(++indentLevel);

		// The code passes through ArtExportUtil.escapeBacktick before it is placed between the
		// backtick delimiters.
		code = ArtExportUtil.escapeBacktick(code);

		// The code is handed to the inherited userCode helper together with the current indent
		// level.
		userCode(code, indentLevel);
		newLine();
		out.setIndentLevel(--indentLevel);
		writeBackticks();
		if (endStmt) {
			endStmt();
		}
	}

	private void writeTopStateMachineContent(TopStateMachine stateMachine) throws IOException {
		if (stateMachine == null) {
			return;
		}
		write("statemachine");
		space();
		lCurlyBrace();
		newLine();
		// The counter is not raised here. Inside writeStates and writeTransitions it is raised, so
		// states and transitions sit one level inside the braces.
		out.setIndentLevel(indentLevel);
		writeDocumentation(stateMachine);
		writeStateMachineContent(stateMachine);
		rCurlyBrace();
		endStmt();
		out.restoreIndent();
	}

	private void writeStateMachineContent(StateMachine stateMachine) throws IOException {
		List<Vertex> states = stateMachine.getSubvertex();
		// States are written before transitions, so every vertex is declared before any transition
		// that names it.
		writeStates(states);

		// Process transitions
		List<Transition> transitions = stateMachine.getTransition();
		writeTransitions(transitions);
	}

	/**
	 * @param transitions
	 * @throws IOException
	 */
	private void writeTransitions(List<Transition> transitions) throws IOException {
		if (transitions == null || transitions.isEmpty()) {
			return;
		}
		for (Transition transition : transitions) {
			// Each transition gets its own raise and lower, so the counter is back at the same
			// value after every iteration.
			out.setIndentLevel(++indentLevel);
			writeDocumentation(transition);
			// The subtype checks run from most specific to least. A transition that matches none
			// of them writes only its documentation.
			if (transition instanceof ExcludedTransition) {
				writeExcludedTransitionContent((ExcludedTransition) transition);
			} else if (transition instanceof NonTriggeredTransition) {
				writeNonTriggeredTransitionContent((NonTriggeredTransition) transition);
			} else if (transition instanceof TriggeredTransition) {
				writeTriggeredTransitionContent((TriggeredTransition) transition);
			} else if (transition instanceof InitialTransition) {
				writeInitialTransitionContent((InitialTransition) transition);
			}
			out.setIndentLevel(--indentLevel);
		}
	}

	private void writeStates(List<Vertex> states) throws IOException {
		if (states == null || states.isEmpty()) {
			return;
		}
		// One raise covers all the vertices in the list. Vertices that are neither states nor one
		// of the four pseudostate kinds get documentation only.
		out.setIndentLevel(++indentLevel);
		for (Vertex state : states) {
			writeDocumentation(state);
			if (state instanceof State) {
				writeStateContent((State) state);
			} else if (state instanceof Junction || state instanceof Choice || state instanceof EntryPoint || state instanceof ExitPoint) {
				writePseudoStateContents(state);
			}
		}
		out.setIndentLevel(--indentLevel);
	}

	/**
	 * @param state
	 */
	private void writeStateContent(State state) throws IOException {
		if (!ArtExportUtil.isValidName(state)) {
			return;
		}
		String stateName = state.getName();
		write("state");
		space();
		// An excluded state is written as "state exclude name" and stops there, with no nested
		// machine.
		if (state instanceof ExcludedState) {
			write(EXCLUDE);
			write(stateName);
			endStmt();
			return;
		}
		State baseState = state.getBaseState();
		// A redefined state is written under its base state's name after "redefine", not under its
		// own name.
		if (baseState != null && !baseState.getName().isBlank()) {
			writeRedefine();
			stateName = baseState.getName();
		}
		write(stateName);
		NestedStateMachine stateMachine = state.getStateMachine();
		// A state with a nested machine continues with a braced body. A plain state just ends the
		// statement after its name.
		if (stateMachine != null) {
			writeNestedStateMachineContent(stateMachine);
		} else {
			endStmt();
		}
	}

	/**
	 * @param stateMachine
	 * @throws IOException
	 */
	private void writeNestedStateMachineContent(NestedStateMachine stateMachine) throws IOException {
		if (stateMachine == null) {
			return;
		}
		space();
		lCurlyBrace();
		newLine();
		writeDocumentation(stateMachine);
		writeStateMachineContent(stateMachine);

		// Only the first entry action and the first exit action are written, after the nested
		// states and transitions.
		List<EntryAction> entryAction = stateMachine.getEntry();
		if (entryAction != null && !entryAction.isEmpty()) {
			writeEntryActionContent(entryAction.get(0));
		}

		List<ExitAction> exitAction = stateMachine.getExit();
		if (exitAction != null && !exitAction.isEmpty()) {
			writeExitActionContent(exitAction.get(0));
		}
		rCurlyBrace();
		endStmt();
	}

	/**
	 * @param initialTransition
	 * @throws IOException
	 */
	private void writeInitialTransitionContent(InitialTransition initialTransition) throws IOException {
		// A transition with no target is dropped entirely.
		if (initialTransition == null || initialTransition.getTarget() == null) {
			return;
		}
		writeTransitionNameDetails(initialTransition);
		write("initial");
		space();
		writeArrow();
		space();
		Vertex target = initialTransition.getTarget();
		// The target is resolved as a target, so an entry point inside state S named ep is written
		// as "S.ep".
		final String targetName = getVertexName(initialTransition, target, false);
		writeIf(targetName != null, targetName);
		writeEffectContent(initialTransition.getEffect());
		endStmt();
	}

	/**
	 * @param transition
	 * @throws IOException
	 */
	private void writeTransitionNameDetails(Transition transition) throws IOException {
		// A redefined transition takes its base transition's name, giving "redefine t : ". A fresh
		// one gives "t: ". A blank name writes no label.
		String name = transition.getName();
		Transition baseTransition = transition.getBaseTransition();
		if (baseTransition != null) {
			writeRedefine();
			name = baseTransition.getName();
		}
		if (name != null && !name.isBlank()) {
			write(name);
			if (baseTransition != null) {
				space();
			}
			write(COLON);
			space();
		}
	}

	/**
	 * Write redefine keyword and a space.
	 * 
	 * @throws IOException
	 */
	private void writeRedefine() throws IOException {
		write("redefine");
		space();
	}

	/**
	 * @param nonTriggeredTransition
	 * @throws IOException
	 */
	private void writeNonTriggeredTransitionContent(NonTriggeredTransition nonTriggeredTransition) throws IOException {
		if (nonTriggeredTransition == null) {
			return;
		}
		writeTransitionNameDetails(nonTriggeredTransition);
		Vertex source = nonTriggeredTransition.getSource();
		// Each end is written only when getVertexName gives a name. The arrow appears only after a
		// named source, and the target follows it.
		String vertexName = getVertexName(nonTriggeredTransition, source, true);
		writeIf(vertexName != null, vertexName);
		if (vertexName != null) {
			writeArrow();
		}
		Vertex target = nonTriggeredTransition.getTarget();
		vertexName = getVertexName(nonTriggeredTransition, target, false);
		writeIf(vertexName != null, vertexName);
		writeTransitionGuardContent(nonTriggeredTransition.getGuard());
		writeEffectContent(nonTriggeredTransition.getEffect());
		endStmt();
	}

	private void writeTriggeredTransitionContent(TriggeredTransition triggeredTransition) throws IOException {
		if (triggeredTransition == null) {
			return;
		}
		writeTransitionNameDetails(triggeredTransition);
		Vertex sourceVertex = triggeredTransition.getSource();
		String sourceName = getVertexName(triggeredTransition, sourceVertex, true);
		// A blank source or target name is treated like a missing one, so neither the name nor the
		// arrow is written.
		if (sourceName != null && !sourceName.isBlank()) {
			write(sourceName);
			writeArrow();
		}
		Vertex targetVertex = triggeredTransition.getTarget();
		String targetName = getVertexName(triggeredTransition, targetVertex, false);
		if (targetName != null && !targetName.isBlank()) {
			write(targetName);
			space();
		}
		List<Trigger> triggers = triggeredTransition.getTrigger();
		// All triggers share one "on" keyword and are separated by commas, for example "on p.e1,
		// q.*".
		if (triggers != null && !triggers.isEmpty()) {
			write("on");
			space();
			for (Trigger trigger : triggers) {
				writeTriggerContent(trigger);
				if (trigger != triggers.get(triggers.size() - 1)) {
					write(",");
					space();
				}
			}
		}
		writeTransitionGuardContent(triggeredTransition.getGuard());
		writeEffectContent(triggeredTransition.getEffect());
		endStmt();
	}

	private void writeArrow() throws IOException {
		write(" -> ");
	}

	/**
	 * @param vertex
	 * @param isSource
	 * @return
	 */
	private String getVertexName(Transition transition, Vertex vertex, boolean isSource) {
		// Null vertices and names that isValidName rejects yield null, which callers take to mean
		// "write nothing".
		if (vertex == null || !ArtExportUtil.isValidName(vertex)) {
			return null;
		}
		String vertexName = vertex.getName();
		// Entry points are qualified only as targets and exit points only as sources. Those are
		// the ends that lie outside their owning state, where a bare name would not identify them.
		if ((vertex instanceof EntryPoint && !isSource) || (vertex instanceof ExitPoint && isSource)) {
			vertexName = getQualifiedEntryExitPointName(vertex);
		}
		return vertexName;
	}

	/**
	 * @param vertex
	 * @return
	 */
	private String getQualifiedEntryExitPointName(Vertex vertex) {
		if (vertex == null) {
			return null;
		}
		// EcoreUtil2 finds the nearest State up the containment chain. With no named enclosing
		// state, the bare vertex name is returned.
		State container = EcoreUtil2.getContainerOfType(vertex, State.class);
		String name = container != null ? container.getName() : null;
		if (name == null || name.isBlank()) {
			return vertex.getName();
		}
		return name + "." + vertex.getName();

	}

	/**
	 * @param trigger
	 * @throws IOException
	 */
	private void writeTriggerContent(Trigger trigger) throws IOException {
		if (trigger == null) {
			return;
		}
		Port port = trigger.getPort();
		// A valid port name comes first. An event then adds ".event", so port p and event e give
		// "p.e", and an any-event trigger gives "p.*".
		if (ArtExportUtil.isValidName(port)) {
			write(port.getName());
		}
		if (trigger.isAnyEvent()) {
			write(".*");
		} else if (ArtExportUtil.isValidName(trigger.getEvent())) {
			write(".");
			write(trigger.getEvent().getName());
		} else if (ArtExportUtil.isValidName(trigger.getTriggerOperation())) {
			// Trigger operations follow with no dot, then their parameter types, as in
			// "start(`int`)".
			write(trigger.getTriggerOperation().getName());
			writeTriggerOperationParameters(trigger.getTriggerOperation(), false);
		}
		// A trigger's own guard is written after the event, in square brackets.
		writeTriggerGuardContent(trigger.getGuard());
	}

	private void writeEffectContent(Effect effect) throws IOException {
		if (effect == null || effect.getCode() == null || effect.getCode().isBlank()) {
			return;
		}
		// Effects start on a new line, so the code block follows the transition header.
		newLine();
		writeCodeBlock(effect.getCode(), false);
	}

	private void writeEntryActionContent(EntryAction entryAction) throws IOException {
		writeDocumentation(entryAction);
		if (entryAction == null) {
			return;
		}
		writeEntryExitActionContent("entry", entryAction.getCode());
	}

	private void writeExitActionContent(ExitAction exitAction) throws IOException {
		writeDocumentation(exitAction);
		if (exitAction == null) {
			return;
		}
		writeEntryExitActionContent("exit", exitAction.getCode());
	}

	/**
	 * @param entryExitAction
	 * @param code
	 * @throws IOException
	 */
	private void writeEntryExitActionContent(String entryExitAction, String code) throws IOException {
		if (code == null || code.isBlank()) {
			return;
		}
		// The keyword and its code block are written one level deeper than the nested machine's
		// other content, and the block ends its statement.
		out.setIndentLevel(++indentLevel);
		write(entryExitAction);
		newLine();
		writeCodeBlock(code, true);
		out.setIndentLevel(--indentLevel);
	}

	/**
	 * @param vertex
	 * @throws IOException
	 */
	private void writePseudoStateContents(Vertex vertex) throws IOException {
		if (!ArtExportUtil.isValidName(vertex)) {
			return;
		}
		// Each writeIf tests one pseudostate kind, so the keyword matches the vertex's type, as in
		// "junction j".
		writeIf((vertex instanceof EntryPoint), "entrypoint");
		writeIf((vertex instanceof ExitPoint), "exitpoint");
		writeIf((vertex instanceof Junction), "junction");
		writeIf((vertex instanceof Choice), "choice");
		space();
		write(vertex.getName());
		endStmt();
	}

	/**
	 * @param guard
	 * @throws IOException
	 */
	private void writeTransitionGuardContent(Guard guard) throws IOException {
		if (guard == null || guard.getCode() == null || guard.getCode().isBlank()) {
			return;
		}
		// The guard's code block starts on the line after "when".
		space();
		write("when");
		space();
		newLine();
		writeCodeBlock(guard.getCode(), false);
	}

	/**
	 * @param guard
	 * @throws IOException
	 */
	private void writeTriggerGuardContent(Guard guard) throws IOException {
		if (guard == null || guard.getCode() == null || guard.getCode().isBlank()) {
			return;
		}
		lSquareBrace();
		space();
		// The guard text passes through escapeBacktick here and then again inside writeCodeBlock,
		// and the block sits between "[" and "]".
		writeCodeBlock(ArtExportUtil.escapeBacktick(guard.getCode()), false);
		rSquareBrace();
	}

	/**
	 * @param classElement
	 * @throws IOException
	 */
	private void writeClassContent(com.hcl.rtistic.art.artlang.Class classElement) throws IOException {
		// Classes follow the same layout as capsules but list trigger operations first and have no
		// ports, parts or connectors.
		if (!ArtExportUtil.isValidName(classElement)) {
			return;
		}
		writeDocumentation(classElement);
		writeIf(classElement.isAbstract(), "abstract ");
		write("class");
		space();
		write(classElement.getName());

		Properties properties = classElement.getProperties();
		if (properties != null) {
			writePropertiesContent(properties);
		}
		space();
		lCurlyBrace();
		newLine();
		indentLevel = indentLevel + 1;
		out.setIndentLevel(indentLevel);
		writeTriggerOperations(classElement);
		List<CodeSnippet> codeSnippets = classElement.getCodeSnippet();
		if (codeSnippets != null && !codeSnippets.isEmpty()) {
			for (CodeSnippet codeSnippet : codeSnippets) {
				writeCodeSnippetContent(codeSnippet);
				newLine();
			}
		}

		TopStateMachine topStateMachine = classElement.getStateMachine();
		if (topStateMachine != null) {
			writeTopStateMachineContent(topStateMachine);
		}

		rCurlyBrace();
		endStmt();
		out.restoreIndent();
	}

	private void writeTriggerOperations(com.hcl.rtistic.art.artlang.Class classElement) throws IOException {
		List<TriggerOperations> triggerOperationsList = classElement.getTriggerOperations();
		if (triggerOperationsList == null || triggerOperationsList.isEmpty()) {
			return;
		}
		// Documentation is written for every group, even one whose list turns out to be empty and
		// is then skipped.
		for (TriggerOperations triggerOperations : triggerOperationsList) {
			writeDocumentation(triggerOperations);
			List<TriggerOperation> triggerOperationList = triggerOperations.getTriggerOperation();
			if (triggerOperationList.isEmpty()) {
				continue;
			}
			write("trigger");
			space();
			for (TriggerOperation triggerOperation : triggerOperationList) {
				write(triggerOperation.getName());
				// In declarations each parameter carries its name, for example "trigger
				// start(`int` x), stop()".
				writeTriggerOperationParameters(triggerOperation, true);
				if (triggerOperation != triggerOperationList.get(triggerOperationList.size() - 1)) {
					write(",");
					space();
				}
			}
			endStmt();
		}
	}

	/**
	 * @param triggerOperation
	 * @throws IOException
	 */
	private void writeTriggerOperationParameters(TriggerOperation triggerOperation, boolean isDeclaration) throws IOException {
		lbr();
		List<TriggerOperationParameter> parameters = triggerOperation.getParameter();
		// Parameters typed exactly "void" are left out, so a void-only operation is written with
		// empty brackets.
		for (TriggerOperationParameter triggerOpParameter : parameters) {
			String type = triggerOpParameter.getType();
			if ("void".equals(type)) {
				continue;
			}
			// write type in backticks
			writeBackticks();
			write(type);
			writeBackticks();
			// Only declarations add parameter names. In a transition trigger the operation lists
			// its types alone.
			if (isDeclaration) {
				space();
				write(triggerOpParameter.getName());
			}
			if (triggerOpParameter != parameters.get(parameters.size() - 1)) {
				write(",");
				space();
			}
		}
		rbr();
	}

	/**
	 * @param transition
	 * @throws IOException
	 */
	private void writeExcludedTransitionContent(ExcludedTransition transition) throws IOException {
		String name = transition.getName();
		// An excluded transition without a name writes nothing after its documentation.
		if (name == null || name.isBlank()) {
			return;
		}
		write(EXCLUDE);
		write(name);
		endStmt();
	}

	private void writeBackticks() throws IOException {
		write("`");
	}

	/**
	 * Opens a "[[" block, which writeCodeSnippetContent and writePropertiesContent use to wrap a
	 * name.
	 */
	private void rtBlockBegin() throws IOException {
		write("[[");
	}

	private void rtBlockEnd() throws IOException {
		write("]]");
	}

	private void rSquareBrace() throws IOException {
		write("]");
	}

	private void lSquareBrace() throws IOException {
		write("[");
	}
}
