// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: a recursive-descent parser
// for the Art text that the Art exporter writes (protocols, capsules and classes with their state machines).

package com.hcl.rtistic.art.parser;

import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Connector;
import com.hcl.rtistic.art.artlang.ConnectorEnd;
import com.hcl.rtistic.art.artlang.Effect;
import com.hcl.rtistic.art.artlang.EntryAction;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.ExitAction;
import com.hcl.rtistic.art.artlang.ExcludedTransition;
import com.hcl.rtistic.art.artlang.Guard;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.NestedStateMachine;
import com.hcl.rtistic.art.artlang.Package;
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
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.artlang.Trigger;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggerOperationParameter;
import com.hcl.rtistic.art.artlang.TriggerOperations;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Parses Art text into a {@link Package} holding its protocols, capsules and classes. A cross-reference is set to a
 * proxy whose URI fragment is the referenced name as written ("p.e", "S.entry1"); the linker resolves them. Parsing
 * stops at the first syntax error; what was parsed before it stays in the package.
 */
public class ArtParser {

	/** A syntax error at a line and column (both starting at 1). */
	public static class SyntaxError extends Exception {
		private static final long serialVersionUID = 1L;
		public final int line;
		public final int column;

		SyntaxError(String message, int line, int column) {
			super(message);
			this.line = line;
			this.column = column;
		}
	}

	private enum Kind {
		ID, INT, STRING, CODE, SYMBOL, ERROR, EOF
	}

	private record Token(Kind kind, String text, int start, int end, int line, int column) {
	}

	private static final String[] SYMBOLS = { "::", "->", "..", "[", "]", "(", ")", "{", "}", ";", ",", ":", ".", "~",
			"*", "=" };
	private static final List<String> PORT_MODIFIERS = List.of("service", "behavior", "notify", "unwired", "publish",
			"subscribe");
	private static final List<String> PSEUDO_STATES = List.of("entrypoint", "exitpoint", "junction", "choice");

	private final ArtlangFactory factory = ArtlangFactory.eINSTANCE;
	private final String text;
	private final List<Token> tokens = new ArrayList<>();
	private int index;
	private SyntaxError error;

	public ArtParser(String text) {
		this.text = text;
		tokenize();
	}

	/**
	 * Parses the text; never returns null.
	 */
	public Package parse() {
		Package artPackage = factory.createPackage();
		try {
			while (token().kind != Kind.EOF) {
				boolean isAbstract = accept("abstract");
				if (accept("protocol")) {
					protocol(artPackage);
				} else if (accept("capsule")) {
					capsule(artPackage, isAbstract);
				} else if (accept("class")) {
					artClass(artPackage, isAbstract);
				} else {
					throw error("'capsule', 'class' or 'protocol'");
				}
			}
		} catch (SyntaxError e) {
			error = e;
		}
		return artPackage;
	}

	/** The syntax error that stopped the parsing, or null. */
	public SyntaxError getError() {
		return error;
	}

	private void protocol(Package artPackage) throws SyntaxError {
		Protocol protocol = factory.createProtocol();
		artPackage.getPackagedElement().add(protocol);
		protocol.setName(id());
		if (accept(":")) {
			ref(protocol, "base", id());
		}
		expect("{");
		ProtocolEvents events = null;
		while (!accept("}")) {
			if (at("[")) {
				rtBlock(null, protocol.getCodeSnippet());
				continue;
			}
			do {
				EventDirection direction = EventDirection.get(token().text);
				if (token().kind != Kind.ID || direction == null) {
					throw error("'in' or 'out'");
				}
				next();
				if (events == null || events.getDirection() != direction) {
					events = factory.createProtocolEvents();
					events.setDirection(direction);
					protocol.getProtocolEvents().add(events);
				}
				Event event = factory.createEvent();
				events.getEvent().add(event);
				event.setName(id());
				expect("(");
				if (token().kind == Kind.CODE) {
					event.setDatatype(next().text);
				}
				expect(")");
			} while (accept(","));
			expect(";");
			events = null;
		}
		expect(";");
	}

	private void capsule(Package artPackage, boolean isAbstract) throws SyntaxError {
		Capsule capsule = factory.createCapsule();
		artPackage.getPackagedElement().add(capsule);
		capsule.setAbstract(isAbstract);
		capsule.setName(id());
		if (at("[")) {
			rtBlock(capsule, null);
		}
		if (accept(":")) {
			ref(capsule, "base", id());
		}
		expect("{");
		while (!accept("}")) {
			if (at("[")) {
				rtBlock(null, capsule.getCodeSnippet());
			} else if (at("port") || PORT_MODIFIERS.contains(token().text)) {
				ports(capsule);
			} else if (PartKind.get(token().text) != null) {
				parts(capsule);
			} else if (accept("connect")) {
				Connector connector = factory.createConnector();
				capsule.getConnectors().add(connector);
				connector.setEnd1(connectorEnd());
				expect("with");
				connector.setEnd2(connectorEnd());
				expect(";");
			} else if (accept("statemachine")) {
				capsule.setStateMachine(factory.createTopStateMachine());
				stateMachineBlock(capsule.getStateMachine());
			} else {
				throw error("a capsule member");
			}
		}
		expect(";");
	}

	private void artClass(Package artPackage, boolean isAbstract) throws SyntaxError {
		com.hcl.rtistic.art.artlang.Class artClass = factory.createClass();
		artPackage.getPackagedElement().add(artClass);
		artClass.setAbstract(isAbstract);
		artClass.setName(id());
		if (at("[")) {
			rtBlock(artClass, null);
		}
		expect("{");
		while (!accept("}")) {
			if (at("[")) {
				rtBlock(null, artClass.getCodeSnippet());
			} else if (accept("trigger")) {
				TriggerOperations operations = factory.createTriggerOperations();
				artClass.getTriggerOperations().add(operations);
				do {
					TriggerOperation operation = factory.createTriggerOperation();
					operations.getTriggerOperation().add(operation);
					operation.setName(id());
					expect("(");
					while (token().kind == Kind.CODE) {
						TriggerOperationParameter parameter = factory.createTriggerOperationParameter();
						operation.getParameter().add(parameter);
						parameter.setType(codeContent(next()));
						parameter.setName(id());
						if (!accept(",")) {
							break;
						}
					}
					expect(")");
				} while (accept(","));
				expect(";");
			} else if (accept("statemachine")) {
				artClass.setStateMachine(factory.createTopStateMachine());
				stateMachineBlock(artClass.getStateMachine());
			} else {
				throw error("a class member");
			}
		}
		expect(";");
	}

	private void ports(Capsule capsule) throws SyntaxError {
		Ports ports = factory.createPorts();
		capsule.getPorts().add(ports);
		PortModifier modifier = factory.createPortModifier();
		ports.setModifier(modifier);
		while (PORT_MODIFIERS.contains(token().text) && token().kind == Kind.ID) {
			modifier.eSet(modifier.eClass().getEStructuralFeature(next().text), true);
		}
		do {
			expect("port");
			Port port;
			if (accept("exclude")) {
				port = factory.createExcludedPort();
				ports.getPort().add(port);
				port.setName(id());
			} else {
				boolean redefine = accept("redefine");
				port = factory.createPort();
				ports.getPort().add(port);
				port.setName(id());
				if (redefine) {
					ref(port, "basePort", port.getName());
				}
				port.setConjugated(accept("~"));
				if (at("[")) {
					rtBlock(port, null);
				}
				expect(":");
				ref(port, "type", id());
				if (accept("[")) {
					if (token().kind == Kind.CODE) {
						port.setCodeMultiplicity(next().text);
					} else {
						port.setUpper(integer());
					}
					expect("]");
				}
			}
			expect(";");
		} while (accept(","));
	}

	private void parts(Capsule capsule) throws SyntaxError {
		Parts parts = factory.createParts();
		capsule.getParts().add(parts);
		parts.setKind(PartKind.get(next().text));
		expect("part");
		do {
			Part part;
			if (accept("exclude")) {
				part = factory.createExcludedPart();
				parts.getPart().add(part);
				part.setName(id());
			} else {
				boolean redefine = accept("redefine");
				part = factory.createPart();
				parts.getPart().add(part);
				part.setName(id());
				if (redefine) {
					ref(part, "basePart", part.getName());
				}
				if (at("[")) {
					rtBlock(part, part.getCodeSnippet());
				}
				if (accept(":")) {
					ref(part, "type", id());
					if (at("[") && !peek("[")) {
						next();
						if (token().kind == Kind.CODE) {
							part.setCodeMultiplicity(next().text);
						} else {
							part.setLower(integer());
							part.setUpper(accept("..") ? accept("*") ? -1 : integer() : part.getLower());
						}
						expect("]");
					}
				}
				while (at("[")) {
					rtBlock(null, part.getCodeSnippet());
				}
			}
			expect(";");
		} while (accept(","));
	}

	private ConnectorEnd connectorEnd() throws SyntaxError {
		ConnectorEnd end = factory.createConnectorEnd();
		String name = id();
		if (accept(".")) {
			ref(end, "part", name);
			name = id();
		}
		ref(end, "port", name);
		return end;
	}

	/**
	 * "[[name]] `code`" (a code snippet) or "[[name(property, ...)]]" (the properties of an element).
	 */
	private void rtBlock(NamedElement owner, List<CodeSnippet> snippets) throws SyntaxError {
		expect("[");
		expect("[");
		String name = qualifiedName();
		if (owner != null && accept("(")) {
			Properties properties = factory.createProperties();
			owner.setProperties(properties);
			properties.setName(name);
			if (!at(")")) {
				do {
					Property property = factory.createProperty();
					properties.getProperty().add(property);
					property.setName(qualifiedName());
					if (accept("=")) {
						int start = token().start;
						int end = start;
						for (int depth = 0; depth > 0 || !(at(",") || at(")") || at("[")); next()) {
							if (token().kind == Kind.EOF || token().kind == Kind.ERROR) {
								throw error("')'");
							}
							depth += at("(") ? 1 : at(")") ? -1 : 0;
							end = token().end;
						}
						property.setValue(text.substring(start, end));
					}
					if (at("[")) {
						rtBlock(property, null);
					}
				} while (accept(","));
			}
			expect(")");
			expect("]");
			expect("]");
		} else if (snippets != null) {
			expect("]");
			expect("]");
			CodeSnippet snippet = factory.createCodeSnippet();
			snippets.add(snippet);
			snippet.setName(name);
			snippet.setCode(code());
		} else {
			throw error("'('");
		}
	}

	private void stateMachineBlock(StateMachine stateMachine) throws SyntaxError {
		expect("{");
		while (!accept("}")) {
			if (accept("state")) {
				state(stateMachine);
			} else if (PSEUDO_STATES.contains(token().text) && token().kind == Kind.ID) {
				Vertex vertex = switch (next().text) {
				case "entrypoint" -> factory.createEntryPoint();
				case "exitpoint" -> factory.createExitPoint();
				case "junction" -> factory.createJunction();
				default -> factory.createChoice();
				};
				stateMachine.getSubvertex().add(vertex);
				vertex.setName(vertexName());
				expect(";");
			} else if (stateMachine instanceof NestedStateMachine && (at("entry") || at("exit")) && peekCode()) {
				if (next().text.equals("entry")) {
					EntryAction action = factory.createEntryAction();
					((NestedStateMachine) stateMachine).getEntry().add(action);
					action.setCode(code());
				} else {
					ExitAction action = factory.createExitAction();
					((NestedStateMachine) stateMachine).getExit().add(action);
					action.setCode(code());
				}
				expect(";");
			} else {
				transition(stateMachine);
			}
		}
		expect(";");
	}

	private void state(StateMachine stateMachine) throws SyntaxError {
		if (accept("exclude")) {
			State state = factory.createExcludedState();
			stateMachine.getSubvertex().add(state);
			state.setName(id());
			expect(";");
			return;
		}
		boolean redefine = accept("redefine");
		State state = factory.createState();
		stateMachine.getSubvertex().add(state);
		state.setName(id());
		if (redefine) {
			ref(state, "baseState", state.getName());
		}
		if (at("{")) {
			state.setStateMachine(factory.createNestedStateMachine());
			stateMachineBlock(state.getStateMachine());
		} else {
			expect(";");
		}
	}

	private void transition(StateMachine stateMachine) throws SyntaxError {
		if (accept("exclude")) {
			ExcludedTransition transition = factory.createExcludedTransition();
			stateMachine.getTransition().add(transition);
			transition.setName(id());
			expect(";");
			return;
		}
		boolean redefine = accept("redefine");
		String name = null;
		if (token().kind == Kind.ID && peek(":")) {
			name = id();
			expect(":");
		} else if (redefine) {
			throw error("a transition name");
		}
		Transition transition;
		String source = null;
		String target = null;
		if (accept("initial")) {
			expect("->");
			target = vertexName();
			transition = factory.createInitialTransition();
		} else {
			if (token().kind == Kind.ID && !at("on") && !at("when")) {
				target = vertexName();
				if (accept("->")) {
					source = target;
					target = token().kind == Kind.ID && !at("on") && !at("when") ? vertexName() : null;
				}
			}
			transition = at("on") ? factory.createTriggeredTransition() : factory.createNonTriggeredTransition();
		}
		stateMachine.getTransition().add(transition);
		transition.setName(name);
		if (redefine) {
			ref(transition, "baseTransition", name);
		}
		if (source != null) {
			ref(transition, "source", source);
		}
		if (target != null) {
			ref(transition, "target", target);
		}
		if (accept("on")) {
			do {
				((TriggeredTransition) transition).getTrigger().add(trigger());
			} while (accept(","));
		}
		if (!(transition instanceof InitialTransition) && accept("when")) {
			Guard guard = factory.createGuard();
			guard.setCode(code());
			transition.eSet(transition.eClass().getEStructuralFeature("guard"), guard);
		}
		if (token().kind == Kind.CODE) {
			Effect effect = factory.createEffect();
			effect.setCode(code());
			transition.eSet(transition.eClass().getEStructuralFeature("effect"), effect);
		}
		expect(";");
	}

	private Trigger trigger() throws SyntaxError {
		Trigger trigger = factory.createTrigger();
		String name = id();
		if (accept("(")) {
			ref(trigger, "triggerOperation", name);
			while (token().kind == Kind.CODE) {
				next();
				if (!accept(",")) {
					break;
				}
			}
			expect(")");
		} else {
			ref(trigger, "port", name);
			expect(".");
			if (accept("*")) {
				trigger.setAnyEvent(true);
			} else {
				ref(trigger, "event", id());
			}
		}
		if (accept("[")) {
			Guard guard = factory.createGuard();
			guard.setCode(code());
			trigger.setGuard(guard);
			expect("]");
		}
		return trigger;
	}

	/** A vertex name as written in a transition: "S", "S.entry1", "history*". */
	private String vertexName() throws SyntaxError {
		String name = id() + (accept("*") ? "*" : "");
		if (accept(".")) {
			name += "." + id() + (accept("*") ? "*" : "");
		}
		return name;
	}

	private String qualifiedName() throws SyntaxError {
		String name = id();
		while (accept("::")) {
			name += "::" + id();
		}
		return name;
	}

	/** Sets a cross-reference to a proxy named by the text as written. */
	private void ref(EObject holder, String feature, String name) {
		EReference reference = (EReference) holder.eClass().getEStructuralFeature(feature);
		InternalEObject proxy = (InternalEObject) EcoreUtil.create(reference.getEReferenceType());
		proxy.eSetProxyURI(URI.createURI("").appendFragment(name));
		holder.eSet(reference, proxy);
	}

	/**
	 * The code of a code block as the exporter writes it: the backticks on lines of their own, each code line indented
	 * one level deeper than the closing backtick, backticks in the code escaped.
	 */
	private String code() throws SyntaxError {
		if (token().kind != Kind.CODE) {
			throw error("code in backticks");
		}
		String code = codeContent(next()).replace("\r\n", "\n");
		int lastLine = code.lastIndexOf('\n');
		if (code.startsWith("\n") && lastLine > 0 && code.substring(lastLine + 1).isBlank()) {
			int indent = code.length() - lastLine - 1 + 4;
			StringBuilder dedented = new StringBuilder();
			for (String line : code.substring(1, lastLine).split("\n", -1)) {
				int i = 0;
				while (i < indent && i < line.length() && line.charAt(i) == ' ') {
					i++;
				}
				dedented.append('\n').append(line, i, line.length());
			}
			code = dedented.substring(1);
		}
		return code.replace("\\`", "`");
	}

	private String codeContent(Token code) {
		return code.text.substring(1, code.text.length() - 1);
	}

	private int integer() throws SyntaxError {
		if (token().kind != Kind.INT) {
			throw error("a number");
		}
		return Integer.parseInt(next().text);
	}

	private String id() throws SyntaxError {
		if (token().kind != Kind.ID) {
			throw error("a name");
		}
		return next().text;
	}

	private Token token() {
		return tokens.get(index);
	}

	private Token next() {
		Token token = tokens.get(index);
		if (token.kind != Kind.EOF && token.kind != Kind.ERROR) {
			index++;
		}
		return token;
	}

	private boolean at(String text) {
		Token token = token();
		return (token.kind == Kind.SYMBOL || token.kind == Kind.ID) && token.text.equals(text);
	}

	private boolean peek(String text) {
		Token token = tokens.get(Math.min(index + 1, tokens.size() - 1));
		return token.kind == Kind.SYMBOL && token.text.equals(text);
	}

	private boolean peekCode() {
		return tokens.get(Math.min(index + 1, tokens.size() - 1)).kind == Kind.CODE;
	}

	private boolean accept(String text) {
		if (at(text)) {
			next();
			return true;
		}
		return false;
	}

	private void expect(String text) throws SyntaxError {
		if (!accept(text)) {
			throw error("'" + text + "'");
		}
	}

	private SyntaxError error(String expected) {
		Token token = token();
		if (token.kind == Kind.ERROR) {
			return new SyntaxError(token.text, token.line, token.column);
		}
		String found = token.kind == Kind.EOF ? "end of file" : "'" + token.text + "'";
		return new SyntaxError("mismatched input " + found + " expecting " + expected, token.line, token.column);
	}

	private void tokenize() {
		int pos = 0;
		int line = 1;
		int lineStart = 0;
		int length = text.length();
		while (true) {
			// skip white space and comments
			while (pos < length) {
				char c = text.charAt(pos);
				if (c == '\n') {
					line++;
					lineStart = pos + 1;
					pos++;
				} else if (Character.isWhitespace(c)) {
					pos++;
				} else if (text.startsWith("//", pos)) {
					while (pos < length && text.charAt(pos) != '\n') {
						pos++;
					}
				} else if (text.startsWith("/*", pos)) {
					int end = text.indexOf("*/", pos + 2);
					end = end < 0 ? length : end + 2;
					for (int i = pos; i < end; i++) {
						if (text.charAt(i) == '\n') {
							line++;
							lineStart = i + 1;
						}
					}
					pos = end;
				} else {
					break;
				}
			}
			int start = pos;
			int column = pos - lineStart + 1;
			if (pos >= length) {
				tokens.add(new Token(Kind.EOF, "", pos, pos, line, column));
				return;
			}
			char c = text.charAt(pos);
			Kind kind;
			if (Character.isLetter(c) || c == '_') {
				while (pos < length && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
					pos++;
				}
				kind = Kind.ID;
			} else if (Character.isDigit(c)) {
				while (pos < length && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
				kind = Kind.INT;
			} else if (c == '`' || c == '"') {
				int startLine = line;
				pos++;
				while (pos < length && text.charAt(pos) != c) {
					if (text.charAt(pos) == '\\' && pos + 1 < length) {
						pos++;
					}
					if (text.charAt(pos) == '\n') {
						line++;
						lineStart = pos + 1;
					}
					pos++;
				}
				if (pos >= length) {
					tokens.add(new Token(Kind.ERROR, "unterminated " + (c == '`' ? "code" : "string") + " starting here",
							start, pos, startLine, column));
					return;
				}
				pos++;
				tokens.add(new Token(c == '`' ? Kind.CODE : Kind.STRING, text.substring(start, pos), start, pos,
						startLine, column));
				continue;
			} else {
				String symbol = String.valueOf(c);
				for (String s : SYMBOLS) {
					if (text.startsWith(s, pos)) {
						symbol = s;
						break;
					}
				}
				pos += symbol.length();
				kind = Kind.SYMBOL;
			}
			tokens.add(new Token(kind, text.substring(start, pos), start, pos, line, column));
		}
	}
}
