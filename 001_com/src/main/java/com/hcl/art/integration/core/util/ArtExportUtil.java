package com.hcl.art.integration.core.util;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.art.integration.core.exporter.ArtProxyAdapter;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.Ports;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.utils.HTMLToPlainTextConverter;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

/**
 * 
 * This class serves as a utility class for ART export operations.
 *
 */
public class ArtExportUtil {
	
	/**
	 * Warning message pattern.
	 */
	private static final String WARNING_MSG = "Updated a supposed capsule class reference from '%s' to '%s' in code snippet '%s'.";
	
	/**
	 * Underscore constant.
	 */
	private static final String UNDERSCORE = "_";
	
	/**
	 * Space constant.
	 */
	public static final String SPACE = " ";
	
	/**
	 * UML Declaration code section name.
	 */
	public static final String RT_DECL = "rt::decl";
	
	/**
	 * UML Implementation code section ending name.
	 */
	public static final String RT_IMPL_ENDING = "rt::impl_ending";

	/**
	 * UML Implementation code section preface name.
	 */
	public static final String RT_IMPL_PREFACE = "rt::impl_preface";
	
	/**
	 * UML Header ending section name.
	 */
	public static final String RT_HEADER_ENDING = "rt::header_ending";
	
	/**
	 * UML Header preface section name.
	 */
	public static final String RT_HEADER_PREFACE = "rt::header_preface";
	
	/**
	 * Inclusion term used in imports meta-model.
	 */
	public static final String INCLUSION = "inclusion";
	
	/**
	 * Forward reference term used in imports meta-model.
	 */
	public static final String FORWARD_REFERENCE = "forward reference";
	
	/**
	 * ART proxy reference string.
	 */
	public static final String ART_PROXY_REFERENCE = "artProxyReference";
	
	/**
	 * UML Implementation code section name.
	 */
	public static final String RT_IMPL = "rt::impl";

	
	/**
	 * String representing a new line character.
	 */
	public static final String NEWLINE = "\n";
	
	/**
	 * Constant representing the backtick character.
	 */
	public static final String BACKTICK = "`";
	
	/**
	 * Complete set of Art Keywords.
	 */
	private static final Set<String> artKeywords = new HashSet<>(Arrays.asList("abstract", "behavior", "capsule",
            "choice", "class", "connect", "entry", "entrypoint", "exclude", "exit", "exitpoint", "fixed",
            "history", "in", "initial", "junction", "notify", "on", "optional", "out", "part", "plugin",
            "port", "protocol", "publish", "redefine", "service", "state", "statemachine", "subscribe",
            "template", "trigger", "typename", "unwired", "when", "with"));
	
	/**
	 * Deep history state.
	 */
	public static final String DEEP_HISTORY = "history*";
	
	/**
	 * Shallow history state.
	 */
	public static final String SHALLOW_HISTORY = "history";
	
	/**
	 * Art documentation source name.
	 */
	private static final String ART_DOCUMENTATION_SOURCE = "artDocumentation";
	
	/**
	 * Documentation name.
	 */
	private static final String DOCUMENTATION = "documentation";
	
	/**
	 * Pattern for Actor classes.
	 */
	private static final String ACTOR_PATTERN = "\\b([A-Za-z0-9_]+)_Actor\\b";

	/**
	 * Hide constructor providing only static methods.
	 */
	private ArtExportUtil() {
		// hide constructor providing only static methods
	}
	

	private class Keywords extends NLS {
		private static final String BUNDLE_NAME = "com.hcl.art.integration.core.util.keyword"; //$NON-NLS-1$
		public static String KEYWORD;
		static {
			// initialize resource bundle
			NLS.initializeMessages(BUNDLE_NAME, Keywords.class);
		}


	}



	
	/**
	 * Get valid ART name of the UML element.
	 *
	 * @param element
	 * 			element from which the name is required.
	 * @param artElement
	 * 			the corresponding ART element.
	 * @param defaultName
	 * 			default name to be used is element name is not available.
	 * @param elements
	 * 			 elements whose names must not be duplicated.
	 * @param messageList
	 * 			message list for storing messages.
	 * @return valid name for the given element
	 */
	public static String getValidName(NamedElement element, EObject artElement, String defaultName, List<? extends EObject> elements, MessageList messageList) {
		// The steps run in this order. Spaces become underscores. Then a keyword gets a "kw_"
		// prefix, or else other illegal characters become underscores. Finally, a clash with a
		// sibling name gets a numeric suffix. Examples: "my state" becomes "my_state", "state"
		// becomes "kw_state", "a-b" becomes "a_b", and "x" among siblings "x" and "x_1" becomes
		// "x_2".
		String oldName = null;
		if (element != null) {
			oldName = element.getName();
		}
		String name  = oldName;
		if( name != null && !name.isBlank() ) {
			// SPACE is used as a regular expression for one space, so each space becomes one
			// underscore. Tabs are left for the illegal-character step.
			name  = name.replaceAll(SPACE, UNDERSCORE);
			if (!oldName.equals(name)) {
				String message = String.format("The name '%s' has space. It will be changed to '%s'.", oldName, name);
				updateWarningAndDocumentation(element, artElement, messageList, message);
			}

			// A keyword is already a valid identifier, so the illegal-character step is skipped
			// for it.
			if ( isKeyword(name)){
				name = autoCorrectKeyword(name);
				String message = String.format("The name '%s' is a keyword in Art. It will be changed to '%s'.", oldName, name);
				updateWarningAndDocumentation(element, artElement, messageList, message);
			}else if (isInvalidIdentifier(name)){
				name = autoCorrectInvalidName(name);
				String message = String.format("The name '%s' is not a valid name in Art. It will be changed to '%s'.", oldName, name);
				updateWarningAndDocumentation(element, artElement, messageList, message);
			}
		}else {
			// Null or blank names take defaultName without a warning.
			name  = defaultName;
		}
		if( elements != null && !elements.isEmpty()) {
			List<String> elementNames = new ArrayList<>();
			for (EObject object : elements) {
			    // Only artlang named elements count as siblings; other objects in the list are
			    // ignored.
			    if (object instanceof com.hcl.rtistic.art.artlang.NamedElement) {
			        elementNames.add(((com.hcl.rtistic.art.artlang.NamedElement) object).getName());
			    }
			}
			if (isDuplicateName(name, elementNames)) {
				// From here oldName is the name after the earlier corrections, so the clash
				// message reports the corrected name.
				oldName = name;
				name = autoCorrectDuplicateName(messageList, oldName, elementNames);
				// A clash on defaultName is renamed without a warning.
				if(!oldName.equals(defaultName)) {
					String message = String.format("Multiple elements have the same name '%s'. It will be changed to '%s'.", oldName, name);
					updateWarningAndDocumentation(element, artElement, messageList, message);
				}
			}
		}

		return name;
	}

	/**
	 * Update the warning and documentation in the element.
	 *
	 * @param element
	 * 			UML element in which the warning needs to updated.
	 * @param artElement
	 * 			ART element in which the documentation needs to be updated.
	 * @param messageList
	 * 			Warning message list.
	 * @param message
	 * 			warning message that needs to be updated.
	 */
	private static void updateWarningAndDocumentation(NamedElement element, EObject artElement, MessageList messageList,
			String message) {
		messageList.formatWarning(new EObjectContext(element), message);
		// The user warning keeps the future tense; the copy stored on the ART element is rewritten
		// in the past tense.
		updateDocumentation(artElement, updateMessageTense(message), true);
	}

	/**
	 * Update the message tense from future to past. For example "It will be changed to" to "It was changed to".
	 *
	 * @param message
	 * 				message that needs to be corrected.
	 * @return corrected message
	 */
	private static String updateMessageTense(String message) {
		// Example: "The name 'a b' has space. It will be changed to 'a_b'." becomes "The name 'a
		// b' had space. It was changed to 'a_b'."
		String correctedMsg = message.replace("will be","was");
		correctedMsg = correctedMsg.replace("have","had");
		correctedMsg = correctedMsg.replace("has","had");
		return correctedMsg;
	}

	/**
	 * Check if the name given is part of Art keyword.
	 *
	 * @param name
	 * 			name that needs to checked.
	 * @return true if the string is in Art keyword else false.
	 */
	private static boolean isKeyword(String name) {
		// Check against all Art keywords.
		if (artKeywords.contains(name)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Check if the name is valid or not. 
	 * This method will only allow alphabetical (a-z and A-Z), numeric(0-9) and "_" (underscore symbol).
	 *
	 * @param name
	 * 			name that needs to checked.
	 * @return true if the name is invalid
	 */
	private static boolean isInvalidIdentifier(String name) {
		Pattern validNamepattern = Pattern.compile("^[a-zA-Z0-9_]*$");
        Matcher matcher = validNamepattern.matcher(name);
        return !matcher.matches();
	}

	/**
	 * Check if the given name is duplicate with other elements in the elementNames list.
	 *
	 * @param name
	 * 			name to be checked.
	 * @param elementNames
	 * 			list of elements
	 * @return true if the name is already present in the elementNames list.
	 */
	private static boolean isDuplicateName(String name, List<String> elementNames) {
		return elementNames.contains(name);
	}

	/**
	 * Change the name of given string starting with kw_.
	 *
	 * @param name
	 * 			name to be corrected.
	 * @return corrected string
	 */
	private static String autoCorrectKeyword(String name) {
		return "kw_" + name;
	}
	
	/**
	 * change the illegal characters with _ in the given string
	 *
	 * @param name
	 * 			name to be corrected.
	 * @return corrected string
	 */
	private static String autoCorrectInvalidName(String name) {
			// Each illegal character becomes one underscore: "a.b-c" becomes "a_b_c".
			return name.replaceAll("[^a-zA-Z0-9_]", "_");
	}

	/**
	 * change the given string to contain _N appended with the string such that it does not coincide with the list of elements in elementNames.
	 *
	 * @param messageList
	 * 				error message list
	 * @param name
	 * 			name that needs to be corrected.
	 * @param elementNames
	 * 			list of all element names.
	 * @return corrected string
	 */
	private static String autoCorrectDuplicateName(MessageList messageList, String name, List<String> elementNames) {
		// Suffixes start at 1 and grow until a free name is found; the loop ends because the list
		// is finite. Example: "x" with "x_1" taken gives "x_2".
		boolean nameFound = true;
		String elementName = name;
		int nameIndex = 1;
		while(nameFound) {
			elementName = name + UNDERSCORE + nameIndex;
			nameFound = isDuplicateName(elementName, elementNames);
			nameIndex++;
		}

		return elementName;
	}

	/**
	 * Creates code snippet with the given code.
	 *
	 * @param element
	 * 			element in which the code snippet is to be added.
	 * @param name
	 * 			name of the code snippet.
	 * @param capsuleNames
	 * 			list of capsule names.
	 * @param code
	 * 			code of the code snippet
	 * @param messageList
	 * 			error message list
	 * @return corrected {@link CodeSnippet}
	 */
	public static CodeSnippet createCodeSnippet(EObject element, String name, Set<String> capsuleNames, String code, MessageList messageList) {
		String codeString = replaceCapsuleNameActorWithCapsuleName(element, code, capsuleNames, name, messageList);
		CodeSnippet codeSnippet = ArtlangFactory.eINSTANCE.createCodeSnippet();
		codeSnippet.setName(name);
		codeSnippet.setCode(codeString);
		return codeSnippet;
	}

	/**
	 * Checks if the proto name in proto element string is present in predefined list of protos.
	 *
	 * @param name
	 * 			name of the protocol element.
	 * @return true if the name is in predefined list else false.
	 */
	public static boolean isPredefinedProto(String name) {
		// A null name is never predefined.
		if (name != null && AllRTModelUtils._Protocol.PREDEFINED_PROTO.indexOf(name) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the export of source element is supported or not.
	 *
	 * @param source
	 * 			element to be checked.
	 * @return true is the export of given element is allowed else false.
	 */
	public static boolean isArtExportSupported(EObject source) {
		// The cast is reached only after isProtocol is true. Predefined protocols are excluded
		// from export.
		if (RTUtils.isCapsule(source) || (RTUtils.isProtocol(source) && !isPredefinedProto(((Collaboration) source).getName()))
				|| isClassWithStatemachine(source)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the passive class has state machine defined or not.
	 *
	 * @param source
	 * 			passive class that needs to be checked.
	 * @return true if the class contains state machine else false.
	 */
	public static boolean isClassWithStatemachine(EObject source) {
		if (RTUtils.isPassiveClass(source) && RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) source) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the class that needs to be exported is union or typedef.
	 *
	 * @param source
	 * 			class that needs to be checked.
	 * @return true if the class is union or typedef, or has no custom properties, else false.
	 */
	public static boolean isClassUnionOrTypedef(EObject source) {
		IElementCPPPropertyModel customElement = ArtGenerator.getInstance().getArtElementsCache().getCustomElement(source);
		// This is also true when the cache holds no custom element for source, whatever its kind.
		if (customElement == null || (RTUtils.isPassiveClass(source)
				&& (customElement.isTypedef() ||  "union".equals(customElement.getClassKind()))
				) ) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the given element is an ART proxy reference or not.
	 *
	 * @param element
	 * 			element to be checked.
	 * @return true if the given element is a proxy reference.
	 */
	public static boolean isProxyReference(EObject element) {
		boolean isProxyRef = false;
		if (element != null && element.eAdapters().size() > 0) {
			// Only the first adapter is checked. createDummyElement adds the ArtProxyAdapter to a
			// freshly created object, so it is first there.
			if (element.eAdapters().get(0) instanceof ArtProxyAdapter) {
				isProxyRef = true;
			}
		}
		return isProxyRef;
	}


	/**
	 * Creates dummy element for the given class attribute.
	 *
	 * @param eclass
	 * 			EClass of the element to be created.
	 * @param name
	 * 			name of the dummy element.
	 * @return a {@link EObject} object
	 */
	public static EObject createDummyElement(EClass eclass, String name) {
		// A null eclass yields null. A name is set only on artlang named elements.
		if (eclass != null) {
			EObject element = EcoreUtil.create(eclass);
			if (element instanceof com.hcl.rtistic.art.artlang.NamedElement) {
				((com.hcl.rtistic.art.artlang.NamedElement) element).setName(name);
			}
			// This marks the object as a proxy; isProxyReference relies on this being its first
			// adapter.
			element.eAdapters().add(new ArtProxyAdapter());
			return element;
		}
		return null;
	}

	/**
	 * Encloses the given String within backticks.
	 *
	 * @param value
	 * 			String that needs to enclosed within backticks.
	 * @return String enclosed with backticks.
	 */
	public static String encloseWithinBackticks(String value) {
		StringBuilder computedString = new StringBuilder();
		// Null or blank input yields "", not a pair of empty backticks.
		if (value != null && !value.isBlank()){
			computedString.append(BACKTICK);
			computedString.append(escapeBacktick(value));
			computedString.append(BACKTICK);
		}
		return computedString.toString();
	}

	/**
	 * Escape the backtick if it is present in the code.
	 *
	 * @param code
	 * 			code in which the backtick is to be escaped.
	 * @return code with escaped backtick
	 */
	public static String escapeBacktick(String code) {
		// Escaping happens before trimming, and code must not be null. Example: " a`b " becomes
		// "a\`b".
		return code.replace(BACKTICK, "\\`").trim();
	}

	/**
	 * Checks if the given {@link Port} is redefined with the same type, multiplicity and notify modifier as its base port.
	 *
	 * @param port
	 * 			Port to be checked if it is redefined.
	 * @return true is the port is redefined.
	 */
	public static boolean isRedefinedPortSameAsOriginal(Port port) {
		Port basePort = port.getBasePort();
		// Both ports need a named type; otherwise the result is false.
		if (basePort != null && isValidName(basePort.getType()) &&  isValidName(port.getType())) {
			EObject portContainer = port.eContainer();
			EObject basePortContainer = basePort.eContainer();
			// The notify modifiers come from the enclosing Ports groups. Ports outside such a
			// group never count as the same.
			if (portContainer instanceof Ports && basePortContainer instanceof Ports) {
				boolean notify = ((Ports) portContainer).getModifier().isNotify();
				boolean baseNotify = ((Ports) basePortContainer).getModifier().isNotify();
				// Types are compared by name, not by identity.
				if (port.getType().getName().equals(basePort.getType().getName()) 
						&& port.getMultiplicityString().equals(basePort.getMultiplicityString())
						&& (notify == baseNotify)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the name of element is valid not.
	 *
	 * @param element
	 * 			element to be checked.
	 * @return true is the name is valid.
	 */
	public static boolean isValidName(com.hcl.rtistic.art.artlang.NamedElement element) {
		if (element != null && element.getName() != null && !element.getName().isBlank()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the documentation of a UML element.
	 *
	 * @param element
	 * 			UML Element for which the documentation is needed.
	 * @return documentation of the given element.
	 */
	public static String getDocumentation(Element element) {
		if (element == null) {
			return "";
		}
		EList<Comment> comments = element.getOwnedComments();
		Comment comment = null;
		for (Iterator<Comment> i = comments.iterator(); i.hasNext();)
		{
			Comment c = i.next();
			// The first owned comment with the Default::Documentation stereotype applied wins;
			// other comments are ignored. The result is never null.
			Stereotype stereotype = c.getApplicableStereotype("Default::Documentation");
			if (stereotype != null && c.isStereotypeApplied(stereotype)){
				comment = c;
				break;
			}
		}
		if (comment != null && comment.getBody() != null) {
			return comment.getBody();
		}else {
			return "";
		}
	}

	/**
	 * Updates the documentation and ART exporter messages of given element. Add the documentation in the element using Adapter.
	 *
	 * @param element
	 * 			element to be updated.
	 * @param documentation
	 * 			documentation that needs to be updated.
	 * @param isArtExportMessage
	 * 			boolean which indicates whether ART exporter message or not.
	 */
	public static void updateDocumentation(EObject element, String documentation, boolean isArtExportMessage) {
		// Null or blank input is ignored, so no empty adapter gets attached.
		if (element == null || documentation == null || documentation.isBlank()) {
			return;
		}
		ArtDocumentationAdapter adapter = getDocumentationAdapter(element);
		// Each element gets one adapter, created on first use and reused afterwards.
		if (adapter == null) {
			adapter = new ArtDocumentationAdapter();
			element.eAdapters().add(adapter);
		}
		// Export messages are set, not appended. Ordinary documentation is appended below after a
		// newline.
		if (isArtExportMessage) {
			adapter.setArtExportMessage(documentation);
			return;
		}
		String prevDoc = adapter.getDocumentation();
		if (prevDoc != null && !prevDoc.isBlank()) {
			// Documentation accumulates: "a" then "b" gives "a\nb".
			documentation = prevDoc + NEWLINE + documentation;
		}
		adapter.setDocumentation(documentation);

	}

	/**
	 * Get AdapterDocumentation for the element.
	 *
	 * @param element
	 * 			element whose documentation adapter is required.
	 * @return documentation adapter for the given element
	 */
	private static ArtDocumentationAdapter getDocumentationAdapter(EObject element) {
		if (element == null || element.eAdapters() == null || element.eAdapters().isEmpty()) {
			return null;
		}
		// The first documentation adapter found is used; updateDocumentation never adds a second.
		for (Adapter adapter : element.eAdapters()) {
			if (adapter instanceof ArtDocumentationAdapter) {
				return (ArtDocumentationAdapter) adapter;
			}
		}
		return null;
	}

	/**
	 * Updates the documentation of source element along with destination element.
	 *
	 * @param umlObject
	 * 			source element for which the documentation exists.
	 * @param artObject
	 * 			destination element in which the documentation needs to be updated.
	 */
	public static void updateDocumentation(EObject umlObject, EObject artObject) {
		if (umlObject == null || artObject == null) {
			return;
		}
		if (umlObject instanceof Element) {
			String documentation = getDocumentation((Element) umlObject);
			// HTML markup in the UML comment is reduced to plain text before it is stored.
			documentation = HTMLToPlainTextConverter.convertToPlainText(documentation);
			if (documentation != null && !documentation.isBlank()) { 
				updateDocumentation(artObject, documentation, false);
			}
		}
	}

	/**
	 * Returns the documentation of the given element.
	 *
	 * @param element
	 * 			element for which the documentation is required.
	 * @return the documentation of the given element
	 */
	public static String getDocumentation(EObject element) {
		if (element == null) {
			return "";
		}
		// Returns "" when the element has no documentation adapter.
		ArtDocumentationAdapter documentationAdapter = getDocumentationAdapter(element);
		if (documentationAdapter != null) {
			return documentationAdapter.getDocumentation();
		}
		return "";
	}

	/**
	 * Returns the ART exporter documentation of the given element.
	 *
	 * @param element
	 * 			element for which the documentation is required.
	 * @return the ART exporter documentation of the given element
	 */
	public static String getArtExporterDocumentation(EObject element) {
		if (element == null) {
			return "";
		}
		ArtDocumentationAdapter documentationAdapter = getDocumentationAdapter(element);
		if (documentationAdapter != null) {
			return documentationAdapter.getArtExportMessage();
		}
		return "";
	}

	/**
	 * Replaces Actor With Capsule Name in codeSnippet. If the class is capsule then replace {CapsuleName}_Actor with {CapsuleName} in the code.
	 *
	 * @param element
	 * 			element in which code snippet is present. It is used in the warning message to be printed.
	 * @param codeSnippet
	 * 			Code snippet that needs to be updated.
	 * @param capsuleNames
	 * 			List of capsule names
	 * @param codeSnippetName
	 * 			Code snippet name used for warning message. 
	 * @param messageList
	 * 			Message list for warning messages.
	 * @return updated string for the given code snippet.
	 */
	public static String replaceCapsuleNameActorWithCapsuleName(EObject element, String codeSnippet, Set<String> capsuleNames, String codeSnippetName, MessageList messageList) {
		if (codeSnippet == null) {
			return null;
		}

		String updatedCodeSnippet = codeSnippet;

		Pattern actorPattern = Pattern.compile(ACTOR_PATTERN);
		Matcher matcher = actorPattern.matcher(updatedCodeSnippet);

		StringBuffer sb = new StringBuffer();
		// Only names in capsuleNames are rewritten. Other matches get no appendReplacement, so the
		// next append or appendTail copies them unchanged. \b and the greedy group make
		// "A_B_Actor" yield "A_B". Example with {Foo}: "Foo_Actor::x(); Bar_Actor y;" becomes
		// "Foo::x(); Bar_Actor y;".
		while (matcher.find()) {
			String capsuleName = matcher.group(1);
			if (capsuleNames.contains(capsuleName)) {
				messageList.formatInfo(new EObjectContext(element), WARNING_MSG, capsuleName + "_Actor", capsuleName, codeSnippetName);
				// The group holds only letters, digits and underscores, so it needs no quoting as
				// a replacement.
				matcher.appendReplacement(sb, capsuleName);
			}
		}
		matcher.appendTail(sb);
		updatedCodeSnippet = sb.toString();
		// This runs after the _Actor removal, so "incarnate(r, Foo_Actor)" first becomes
		// "incarnate(r, Foo)" and then "incarnate(r, RTType_Foo)".
		return replaceCapsuleNameWithRTTypeInSpecificFunctions(element, updatedCodeSnippet, capsuleNames, codeSnippetName, messageList);
	}

    /**
     * Replaces Capsule Name With RTType in specific functions. 
     * The replacements are performed for the following functions: classIsKindOf, incarnate, className, isSameType, isKindOf and canPlugin. 
     * For example: 
     * classIsKindOf(A, B) will get replaced by classIsKindOf(RTType_A, RTType_B) where "A" and "B" is in the list of capsule names
     * incarnate(ref, A, other_params) will get replaced by incarnate(ref, RTType_A, other_params) where "A" is in the list of capsule names.
     * className(A) will get replaced by className(RTType_A) where "A" is in the list of capsule names.
     * isSameType(A) will get replaced by isSameType(RTType_A) where "A" is in the list of capsule names.
     * isKindOf(A) will get replaced by isKindOf(RTType_A) where "A" is in the list of capsule names.
     * canPlugin(A, other_params) will get replaced by canPlugin(RTType_A, other_params) where "A" is in the list of capsule names.
     *
     * @param element the {@code EObject} that contains the input string that represents the context.
     * @param input the string containing the function calls to be modified, can be null.
     * @param capsuleNames the set of capsule names to be replaced with their RTType equivalents.
     * @param codeSnippetName code Snippet Name in which the warning is found.
     * @param messageList the {@code MessageList} to which the warning message is to be updated.
     * @return the modified string with capsule names replaced in specified functions, or null if the input is null.
     */
    public static String replaceCapsuleNameWithRTTypeInSpecificFunctions(EObject element, String input, Set<String> capsuleNames, String codeSnippetName, MessageList messageList) {
        if (input == null) {
            return null;
        }
        // Regular expressions for matching the function patterns.
        Pattern classIsKindOfPattern = Pattern.compile(
                "classIsKindOf\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*,\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)"); 
        // Group 1 is the first argument up to the first comma, group 2 the type identifier, and
        // group 3 everything after it up to the first ")". "incarnate(p, Foo, d)" becomes
        // "incarnate(p, RTType_Foo, d)". For "incarnate(p, Foo)" group 3 is just ")".
        Pattern incarnatePattern = Pattern.compile(
                "incarnate\\s*\\(\\s*([^,]+?)\\s*,\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\b(.*?\\))");
        Pattern classNamePattern = Pattern.compile(
        		"className\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)");
        Pattern isSameTypePattern = Pattern.compile(
        		"isSameType\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)");
        Pattern isKindOfPattern = Pattern.compile(
        		"isKindOf\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*\\)");
        // Group 2 stops at the first ")". So "canPlugin(A, f(x))" captures "f(x", the outer ")"
        // stays after the match, and the result is "canPlugin(RTType_A, f(x))".
        Pattern canPluginPattern = Pattern.compile(
        		"canPlugin\\s*\\(\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*,\\s*([^)]+)\\)");
        
        // handle classIsKindOf
		StringBuffer result1 = new StringBuffer();
		// Each pass below scans the output of the pass before it. Matching is case-sensitive, so
		// the isKindOf pattern never matches the tail of classIsKindOf.
		Matcher matcher = classIsKindOfPattern.matcher(input);
		while (matcher.find()) {
			String capsule1 = matcher.group(1);
			String capsule2 = matcher.group(2);
			String rep1 = capsuleNames.contains(capsule1) ? "RTType_" + capsule1 : capsule1;
			String rep2 = capsuleNames.contains(capsule2) ? "RTType_" + capsule2 : capsule2;
			// The call is always rebuilt with ", " between the arguments, so spacing is normalised
			// even when neither name is a capsule. Both groups are identifiers, so no quoting is
			// needed. Example with {A}: "classIsKindOf( A ,B )" gives "classIsKindOf(RTType_A,
			// B)".
			matcher.appendReplacement(result1, "classIsKindOf(" + rep1 + ", " + rep2 + ")");
			// One message is added per changed argument, so two capsule arguments give two
			// messages.
			if (!rep1.equals(capsule1)) {
				updateWarningMsg(element, codeSnippetName, messageList, capsule1);
			}
			if (!rep2.equals(capsule2)) {
				updateWarningMsg(element, codeSnippetName, messageList, capsule2);
			}
		}
		matcher.appendTail(result1);

		// Handle incarnate
		StringBuffer updatedResult = new StringBuffer();
		matcher = incarnatePattern.matcher(result1.toString());
		while (matcher.find()) {
			String capsuleName = matcher.group(2);
			// Matches that are not capsule names are written back unchanged.
			String replacement = matcher.group(0);
			if (capsuleNames.contains(capsuleName)) {
				replacement = "incarnate(" + matcher.group(1) + ", RTType_" + capsuleName + matcher.group(3);
				updateWarningMsg(element, codeSnippetName, messageList, capsuleName);
			}
			// Groups 1 and 3 can hold any text, including "$" or "\", so the replacement is
			// quoted.
			matcher.appendReplacement(updatedResult, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(updatedResult);

		// Handle className
		StringBuffer result = new StringBuffer();
		matcher = classNamePattern.matcher(updatedResult.toString());
		while (matcher.find()) {
			String capsuleName = matcher.group(1);
			String replacement = matcher.group(0);

			if (capsuleNames.contains(capsuleName)) {
				replacement = "className(RTType_" + capsuleName + ")";
				updateWarningMsg(element, codeSnippetName, messageList, capsuleName);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);

		// Handle isSameType
		StringBuffer resultIsSameType = new StringBuffer();
		matcher = isSameTypePattern.matcher(result.toString());
		while (matcher.find()) {
			String capsuleName = matcher.group(1);
			String replacement = matcher.group(0);
			if (capsuleNames.contains(capsuleName)) {
				replacement = "isSameType(RTType_" + capsuleName + ")";
				updateWarningMsg(element, codeSnippetName, messageList, capsuleName);
			}
			matcher.appendReplacement(resultIsSameType, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(resultIsSameType);

		// Handle canPlugin
		StringBuffer canPluginResult = new StringBuffer();
		matcher = canPluginPattern.matcher(resultIsSameType.toString());
		while (matcher.find()) {
			String capsuleName = matcher.group(1);
			String replacement = matcher.group(0);
			if (capsuleNames.contains(capsuleName)) {
				replacement = "canPlugin(RTType_" + capsuleName + ", " + matcher.group(2) + ")";
				updateWarningMsg(element, codeSnippetName, messageList, capsuleName);
			}
			matcher.appendReplacement(canPluginResult, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(canPluginResult);

		// Handle isKindOf
		StringBuffer isKindOfResult = new StringBuffer();
		matcher = isKindOfPattern.matcher(canPluginResult.toString());
		while (matcher.find()) {
			String capsuleName = matcher.group(1);
			String replacement = matcher.group(0);
			if (capsuleNames.contains(capsuleName)) {
				replacement = "isKindOf(RTType_" + capsuleName + ")";
				updateWarningMsg(element, codeSnippetName, messageList, capsuleName);
			}
			matcher.appendReplacement(isKindOfResult, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(isKindOfResult);
        return isKindOfResult.toString();
    }
    
    /**
     * Adds an info message when capsule names are replaced
     * in the provided code snippet using RTType conventions.
     *
     * @param element       The EObject associated with the message.
     * @param codeSnippetName The name of the code snippet being processed.
     * @param messageList    The MessageList to which the message will be added.
     * @param capsuleName    The original capsule name being replaced.
     */
    private static void updateWarningMsg(EObject element, String codeSnippetName, MessageList messageList,
    		String capsuleName) {
    	messageList.formatInfo(new EObjectContext(element), WARNING_MSG, capsuleName, "RTType_" + capsuleName,
    			codeSnippetName);
    }

}
