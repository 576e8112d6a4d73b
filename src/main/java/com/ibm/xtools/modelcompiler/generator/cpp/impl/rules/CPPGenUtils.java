package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPBracketedElement;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.storage.impl.RTResourceSet;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.VisibilityKind;

public class CPPGenUtils {
	public static class OwnedMembers {
		public final List<NamedElement> types = new ArrayList<>();
		public final List<NamedElement> attributes = new ArrayList<>();
		public final List<NamedElement> operations = new ArrayList<>();
	
		/**
		 * Types come first, then attributes, then operations, each in owned-member order.
		 */
		public Stream<NamedElement> translationOrder() {
			return Stream.concat(types.stream(), Stream.concat(attributes.stream(), operations.stream()));
		}
	}

	/**
	 * Anything that is neither an operation nor an attribute is treated as a type.
	 */
	public static OwnedMembers getOwnedMembers(Namespace namespace) {
		final var result = new OwnedMembers();
		namespace.getOwnedMembers().forEach(n -> {
			if (n instanceof Operation) {
				result.operations.add(n);
			} else if (RTUtils.isAttribute(n)) {
				result.attributes.add(n);
			} else {
				result.types.add(n);
			}
		});
		return result;
	}

	public static final String RT_ACTOR = "RTActor";
	public static final String ACTOR_SUFFIX = "_Actor";
	public static final String PROTOCOL_BASE = "Base";
	public static final String PROTOCOL_CONJUGATE = "Conjugate";

	/**
	 * "Pinger" gives "Pinger_Actor"; anything that is not a NamedElement gives "RTActor".
	 */
	public static String getCapsuleName(EObject eObject) {
		if (eObject instanceof NamedElement) {
			return RTUtils.getTrimmedName(eObject).concat(ACTOR_SUFFIX);
		}
		return RT_ACTOR;
	}

	/**
	 * Returns true when the element is in the TargetRTS 'RTClasses' package (as ProtocolTransformer checks types).
	 */
	public static boolean fromRTClassesPackage(NamedElement element) {
		// Elements outside any package give false.
		if (element.getNearestPackage() == null) {
			return false;
		}
		return "RTClasses".equals(element.getNearestPackage().getName());
	}

	public static void setName(CPPNamedNode node, EObject element) {
		node.setName(RTUtils.getTrimmedName(element));
	}

	/**
	 * Adds header+body prefaces+endings.
	 *
	 * Chooses whether to add to header or body depending on the given locations.
	 *
	 * @param element
	 * @param locations
	 * @param accessor
	 */
	public static void addPrefaceAndEnding(CPPBracketedElement element, Locations locations, CppPropertyAccessor accessor) {
		// Empty or null text leaves any existing value in place. Each of the four texts is set
		// independently.
		String text = null;
		if (locations.isInHeader()) {
			text = accessor.getHeaderPreface();
			if (text != null && text.length() != 0) {
				element.setHeaderPreface(text);
			}

			text = accessor.getHeaderEnding();
			if (text != null && text.length() != 0) {
				element.setHeaderEnding(text);
			}
		}

		if (locations.isInBody()) {
			text = accessor.getImplementationPreface();
			if (text != null && text.length() != 0) {
				element.setBodyPreface(text);
			}

			text = accessor.getImplementationEnding();
			if (text != null && text.length() != 0) {
				element.setBodyEnding(text);
			}
		}
	}

	/**
	 * Sets the given initializer, applies CPP modifiers as needed.
	 * 
	 * @param variable
	 * @param initializer
	 * @param initializerKind
	 */
	public static void setDefaultValue(CPPVariable variable, CPPExpression initializer, CppPropertyAccessor.InitializerKind initializerKind) {
		// A null initializer leaves the variable untouched.
		if (initializer == null) {
			return;
		}

		variable.setInitialValue(initializer);
		fixUserExpression(initializer);

		// constexpr variables get defined and initialized in the header
		boolean isMember = variable.getOwnerType() != null;
		boolean isConstExpr = CppModifierExtention.isConstExpr(variable);
		// Constexpr variables are defined in the header, and member ones are also marked in body.
		// Constructor-style initialization becomes an assignment.
		if (isConstExpr) {
			variable.setInBody(isMember);
			variable.setDefinitionInHeader(true);
			if (initializerKind == CppPropertyAccessor.InitializerKind.Constructor) {
				initializerKind = CppPropertyAccessor.InitializerKind.Assignment;
			}
		}

		switch (initializerKind) {
		case Constant:
			// static const|constexpr can be declared and defined in header
			if (variable.isStatic() && isMember && CPPTypeManager.isConst(variable.getType())) {
				variable.setDefinitionInHeader(true);
			}
			break;
		case Constructor:
			variable.setConstructInstance(true);
			break;
		// Brace and equal initializers stay in the class declaration, so the variable is not
		// emitted in the body.
		case Brace:
			CppModifierExtention.Modifiers.Initializer_Brace.setValue(variable, true);
			variable.setInBody(false);
			variable.setDefinitionInHeader(true);
			break;
		case Equal:
			CppModifierExtention.Modifiers.Initializer_Equal.setValue(variable, true);
			variable.setInBody(false);
			variable.setDefinitionInHeader(true);
			break;
		default:
			break;
		}
	}

	public static String getUserExprValue(CPPExpression expr) {
		if (expr instanceof CPPUserExpression) {
			return ((CPPUserExpression) expr).getText();
		} else if (expr instanceof CPPRawExpression) {
			return ((CPPRawExpression) expr).getText();
		}
		return null;
	}

	public static void setUserExprValue(CPPExpression expr, String value) {
		if (expr instanceof CPPUserExpression) {
			((CPPUserExpression) expr).setText(value);
		} else if (expr instanceof CPPRawExpression) {
			((CPPRawExpression) expr).setText(value);
		}
	}

	/**
	 * If text starts with '/' or '#', surround it with newlines to prevent
	 * automatically commenting out the declaration. No trailing newline is added
	 * if the text already ends with one.
	 *
	 * @param initializer
	 */
	public static void fixUserExpression(CPPExpression initializer) {
		String text = getUserExprValue(initializer);
		if (text == null || text.length() == 0) {
			return;
		}

		boolean addPrefix = false, addSuffix = false;
		final char[] leadingAndTrailingChars = getLeadingAndTrailingChars(text);
		if (leadingAndTrailingChars != null && leadingAndTrailingChars.length == 2) {
			switch (leadingAndTrailingChars[0]) {
			case '/':
			case '#':
				addPrefix = true;
				addSuffix = true;
				break;
			}

			switch (leadingAndTrailingChars[1]) {
				case '\n' : {
					addSuffix = false;
				} break;
			}
		}

		if (addPrefix ||  addSuffix) {
			StringBuilder sb = new StringBuilder(text.length() + lineSeparator.length() * 2);
			if (addPrefix) {sb.append(lineSeparator);}
			sb.append(text);
			if (addSuffix) {sb.append(lineSeparator);}
			setUserExprValue(initializer, sb.toString());
		}
	}

	/**
	 * Uses the platform separator, so the inserted text is "\n" or "\r\n" depending on the host.
	 */
	public static final String lineSeparator = System.lineSeparator();

	/**
	 * Returns a new array with the first character that is not whitespace or
	 * that starts a line break, and the last character that is not whitespace or
	 * is a '\n'. Returns null if text is empty or all whitespace.
	 *
	 * @param text
	 * @return
	 */
	static char[] getLeadingAndTrailingChars(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}

		char start = 0, end = 0, curr = 0;
		int i = 0, len = text.length();

		for (; i < len; i++) {
			curr = text.charAt(i);
			if (!Character.isWhitespace(curr)) {
				start = curr;
				break;
			} else if (curr == '\r' && i + 1 < len && text.charAt(i + 1) == '\n') {
				start = curr;
				break;
			} else if (curr == '\n') {
				start = curr;
				break;
			}
		}

		if (i >= len) { // all whitespace
			return null;
		}

		for (i = len - 1; i >= 0; i--) {
			curr = text.charAt(i);
			if (!Character.isWhitespace(curr)) {
				end = curr;
				break;
			} else if (curr == '\n') {
				end = curr;
				break;
			}
		}

		if (i < 0) { // all whitespace
			return null;
		}

		return start != 0 && end != 0 ? new char[] { start, end } : null;
	}

	public static void setVisibility(CPPDeclaration member, NamedElement element) {
		// Package visibility and a null visibility both map to private.
		CPPVisibility cppVis = CPPVisibility.PRIVATE;
		VisibilityKind umlVis = element.getVisibility();

		if (umlVis != null) {
			switch (umlVis) {
			case PUBLIC_LITERAL:
				cppVis = CPPVisibility.PUBLIC;
				break;
			case PROTECTED_LITERAL:
				cppVis = CPPVisibility.PROTECTED;
				break;
			default:
				break;
			}
		}
		member.setVisibility(cppVis);
	}

	/**
	 * @param element a non-null Element
	 * @return the nearest non-null NamedElement owner, or null if there is no
	 *         owner.
	 */
	public static NamedElement getNearestNamedOwner(Element element) {
		// Starts from the owner, so the element itself is never returned.
		Element owner = element;
		do {
			owner = owner.getOwner();
			if (owner == null) {
				return null;
			}
		} while (!(owner instanceof NamedElement));
		return (NamedElement) owner;
	}

	public final static boolean isTopLevelElement(final NamedElement element) {
		if (topLevelElement(element) == element)
			return true;
		return false;
	}

	/**
	 * The top level element is the outer entity that will actually be generated.
	 *
	 * @param element
	 * @return
	 */
	public final static NamedElement topLevelElement(Element element) {
		for (;;) {
			Element owner = getNearestNamedOwner(element);
			if (owner != null) {
				if (owner instanceof org.eclipse.uml2.uml.Package) {
					if (!RTUtils.isProtocol(element) && RTUtils.isProtocolContainer(owner)) {
						Collaboration protocol = RTUtils.getProtocolCollaboration(owner);
						element = protocol != null ? protocol : owner;
					}
					return (NamedElement) element;
				} else {
					element = owner;
					continue;
				}
			} else {
				return (NamedElement) element;
			}
		}
	}

	/**
	 * Returns the first comment carrying the documentation stereotype. The stereotype is looked up
	 * once, from the first non-empty comment. The result is "" for a null element, when no
	 * resource set is found, or when there is no match.
	 */
	public static String getDocumentation(Element element) {
		if (element == null) {
			return "";
		}
	
		EList<Comment> comments = element.getOwnedComments();
		Comment comment = null;
	
		RTResourceSet rs = RTResourceSet.getRTResouceSet(element);
		if (rs == null) {
			return "";
		}
	
		Stereotype documentationStereotype = null;
	
		Iterator<Comment> i = comments.iterator();
		while (i.hasNext()) {
			Comment c = i.next();
			if (c.getBody() == null || c.getBody().length() == 0) {
				continue;
			}
	
			if (documentationStereotype == null) {
				documentationStereotype = rs.getDocumentationStereotype(c);
			}
	
			if (documentationStereotype != null && c.isStereotypeApplied(documentationStereotype)) {
				comment = c;
				break;
			}
		}
	
		if (comment == null || comment.getBody() == null) {
			return "";
		} else {
			return comment.getBody();
		}
	}

	/**
	 * @return the original state that a posssibly redefined states refers to.
	 *         Returns null if the given state is null.
	 */
	public static State originalState(State state) {
		if (state != null) {
			State redefined;
			// Follows the redefinition chain to its end.
			while ((redefined = state.getRedefinedState()) != null) {
				state = redefined;
			}
		}
		return state;
	}

	public static State containingState(State state) {
		// Returns null when the state's region is not owned by a state, as for top-level states.
		Region region = state.getContainer();
		if (region == null)
			return null;
		return region.getState();
	}

	/**
	 * States need not be original states (i.e, refinements of other states).
	 *
	 * @return true iff the candidate state is within the given state. If the given
	 *         state is null, returns true.
	 */
	public static boolean isWithin(State candidate, State state) {
		// Original states are compared, so a redefinition counts as the same state. A state is
		// within itself, and a null candidate gives false.
		if (state == null)
			return true;
		if (candidate != null) {
			state = originalState(state);
			do {
				candidate = originalState(candidate);
				if (candidate == state)
					return true;
				candidate = containingState(candidate);
			} while (candidate != null);
		}
		return false;
	}

	/**
	 * NOTE: inefficient.
	 *
	 * @return the innermost (least-common) state where both states are contained in
	 *         the returned state, or null if there is no such state.
	 */
	public static State leastCommonAncestor(State state1, State state2) {
		// Returns state2 unchanged when both states are equal or state2 is null. Otherwise the
		// result is an original state, and a null state1 gives null.
		if (state1 == state2 || state2 == null)
			return state2;
		state2 = originalState(state2);
		Set<State> ancestors = new HashSet<>();
		while (state1 != null) {
			state1 = originalState(state1);
			if (state1 == state2)
				return state2; // original
			ancestors.add(state1);
			state1 = containingState(state1);
		}
		do {
			state2 = originalState(containingState(state2));
			if (state2 == null)
				return null;
		} while (!ancestors.contains(state2));
		return state2;
	}
}
