package com.hcl.art.integration.core.util;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.art.integration.core.exporter.ArtProxyAdapter;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.rtistic.art.AllRTMiscUtils;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.Ports;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.StringUtils;
import com.ibm.xtools.modelcompiler.common.utils.HTMLToPlainTextConverter;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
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
 * Static helpers for naming, documentation adapters, proxy placeholders and exporter options. The
 * class cannot be instantiated.
 */
public class ArtExportUtil {

	private static final String UNDERSCORE = "_"; //$NON-NLS-1$

	/**
	 * "*"
	 */
	public static final String STAR = "*"; //$NON-NLS-1$

	/**
	 * " "
	 */
	public static final String SPACE = " "; //$NON-NLS-1$

	/**
	 * "rt::decl"
	 */
	public static final String RT_DECL = "rt::decl"; //$NON-NLS-1$
	public static final String RT_IMPL_ENDING = "rt::impl_ending"; //$NON-NLS-1$
	public static final String RT_IMPL_PREFACE = "rt::impl_preface"; //$NON-NLS-1$
	public static final String RT_HEADER_ENDING = "rt::header_ending"; //$NON-NLS-1$
	public static final String RT_HEADER_PREFACE = "rt::header_preface"; //$NON-NLS-1$
	public static final String INCLUSION = "inclusion"; //$NON-NLS-1$
	public static final String FORWARD_REFERENCE = "forward reference"; //$NON-NLS-1$
	public static final String ART_PROXY_REFERENCE = "artProxyReference"; //$NON-NLS-1$
	public static final String RT_IMPL = "rt::impl"; //$NON-NLS-1$
	public static final String NEWLINE = "\n"; //$NON-NLS-1$
	public static final String BACKTICK = "`"; //$NON-NLS-1$
	public static final String UNSPECIFIED = "unspecified"; //$NON-NLS-1$

	/**
	 * Keyword lookups are exact and case-sensitive.
	 */
	private static final Set<String> artKeywords = new HashSet<>(Arrays.asList("abstract", "behavior", "capsule", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"choice", "class", "connect", "entry", "entrypoint", "exclude", "exit", "exitpoint", "fixed", "history", "in", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"initial", "junction", "notify", "on", "optional", "out", "part", "plugin", "port", "protocol", "publish", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"redefine", "service", "state", "statemachine", "subscribe", "template", "trigger", "typename", "unwired", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"when", "with")); //$NON-NLS-1$ //$NON-NLS-2$

	// history* ==> deep history
	public static final String DEEP_HISTORY = "history*"; //$NON-NLS-1$

	// history ==> shallow history
	public static final String SHALLOW_HISTORY = "history"; //$NON-NLS-1$

	/**
	 * "/"
	 */
	public static final String FILE_SEPARATOR = "/"; //$NON-NLS-1$

	/**
	 * "AETraceability"
	 */
	public static final String AE_TRACEABILITY = "AETraceability"; //$NON-NLS-1$

	/**
	 * "AESources"
	 */
	public static final String AE_SOURCES = "AESources"; //$NON-NLS-1$
	
	/**
	 * "AECppSourceFolder"
	 */
	public static final String AE_CPP_SOURCE_FOLDER = "AECppSourceFolder"; //$NON-NLS-1$
	
	/**
	 * "AECppIncludeFolder"
	 */
	public static final String AE_CPP_INCLUDE_FOLDER = "AECppIncludeFolder"; //$NON-NLS-1$
	
	/**
	 * "AEIncludeTargetRTS"
	 */
	public static final String AE_INCLUDE_TARGET_RTS = "AEIncludeTargetRTS";//$NON-NLS-1$
	
	/**
	 * "AEClearDestination"
	 */
	public static final String AE_CLEAR_DESTINATION = "AEClearDestination"; //$NON-NLS-1$
	
	/**
	 * "AEMapPackageStructure"
	 */
	public static final String AE_MAP_PKG_STRUCTURE = "AEMapPackageStructure"; //$NON-NLS-1$
	
	/**
	 * "AECreateCppSubFolder"
	 */
	public static final String AE_CREATE_SUBDIR_FOR_CPP = "AECreateCppSubFolder"; //$NON-NLS-1$

	
	//The Art Exporter option keys that will be accepted. 
	private static final Set<String> AE_OPTION_KEYS = new HashSet<>(Arrays.asList(
			AE_CPP_SOURCE_FOLDER, 
			AE_CPP_INCLUDE_FOLDER,
			AE_CLEAR_DESTINATION,
			AE_MAP_PKG_STRUCTURE,
			AE_CREATE_SUBDIR_FOR_CPP,
			AE_INCLUDE_TARGET_RTS
			));

	public static final String GENERATE_FILE_HEADER = "Header"; //$NON-NLS-1$
	public static final String GENERATE_FILE_IMPLEMENTATION = "Implementation"; //$NON-NLS-1$
	public static final String GENERATE_FILE_ALL = "ImplementationAndHeader"; //$NON-NLS-1$
	public static final String GENERATE_FILE_NONE = "None"; //$NON-NLS-1$


	/**
	 ** Private constructor
	 */
	private ArtExportUtil() {

	}

	/**
	 * Resource Bundle access class.
	 */
	private class Keywords extends NLS {
		private static final String BUNDLE_NAME = "com.hcl.art.integration.core.util."  //$NON-NLS-1$
				+ "keyword"; //$NON-NLS-1$

		/**
		 * NLS fills this field from the bundle entry of the same name when the class initialises.
		 */
		public static String KEYWORD;

		static {
			NLS.initializeMessages(BUNDLE_NAME, Keywords.class);
		}
	}

	/**
	 * Get a valid name for an element
	 * 
	 * @param element        An element
	 * @param artElement     The art element
	 * @param defaultName    The default name to return if the specified name is blank
	 * @param messageList    A message list
	 * @return valid name for the element
	 */
	public static String getValidName(NamedElement element, EObject artElement, String defaultName,
			MessageList messageList) {
		return getValidName(element, artElement, defaultName, null, messageList);
	}

	/**
	 * Get a valid name for an element
	 * 
	 * @param element        An element
	 * @param artElement     The art element
	 * @param defaultName    The default name to return if the specified name is blank
	 * @param elements       The set of elements within the same scope 
	 * @param messageList    A message list
	 * @return valid name for the element
	 */	
	public static String getValidName(NamedElement element, EObject artElement, String defaultName,
			List<? extends EObject> elements, MessageList messageList) {
		return getValidName(element, artElement, defaultName, elements, messageList, true);
	}
	
	/**
	 * Get a valid name for an element
	 * 
	 * @param element        An element
	 * @param artElement     The art element
	 * @param defaultName    The default name to return if the specified name is blank
	 * @param elements       The set of elements within the same scope
	 * @param messageList    A message list
	 * @param checkDuplicate true if the duplicate check should be done, false otherwise
	 * @return valid name for the element
	 */	
	public static String getValidName(NamedElement element, EObject artElement, String defaultName,
			List<? extends EObject> elements, MessageList messageList, boolean checkDuplicate) {
		String oldName = null;

		if (element != null)
			oldName = element.getName();

		String elementDescription = null;
		String name = oldName;
		// A null or blank name takes defaultName as is. It skips the space, keyword and identifier
		// checks and produces no warnings, though it can still be de-duplicated below.
		if (name == null || name.isBlank())
			name = defaultName;
		else {
			elementDescription = AllRTMiscUtils.getElementDescription(artElement, false);
			// The space is used as a regex, so only literal spaces become underscores. Tabs and
			// other whitespace are left for the invalid-identifier step below.
			name = name.replaceAll(ArtExportUtil.SPACE, UNDERSCORE);
			// The space warning is issued only when at least one space was replaced.
			if (!oldName.equals(name)) {
				String message = NLS.bind(ArtExporterMessagesNLS.NameWithSpace,
						new String[] { oldName, elementDescription, name });
				updateWarningAndDocumentation(1016, element,
						artElement, messageList, message);
			}

			// Auto-correction to correct name

			if (isKeyword(name)) {
				name = autoCorrectKeyword(name);
				String message = NLS.bind(ArtExporterMessagesNLS.ArtKeywordUsedAsName,
						new String[] { oldName, elementDescription, name });
				updateWarningAndDocumentation(1015, element,
						artElement, messageList, message);

			} else if (isInvalidIdentifier(name)) {
				name = autoCorrectInvalidName(name);
				String message = NLS.bind(ArtExporterMessagesNLS.InvalidName,
						new String[] { oldName, elementDescription, name });
				updateWarningAndDocumentation(1014, element, artElement,
						messageList, message);
			}
		}
		
		// With checkDuplicate false, the scope list is ignored and no duplicate suffix is ever
		// added.
		if (!checkDuplicate) {
			return name;
		}
		
		return checkAndCorrectDuplicateName(element, artElement, defaultName,
				elements, messageList, name);
		}

	private static String checkAndCorrectDuplicateName(NamedElement element, EObject artElement, String defaultName,
			List<? extends EObject> elements, MessageList messageList, String name) {
		if (elements != null && !elements.isEmpty()) {
			List<String> elementNames = getElementNames(elements);

			// Duplicate element name?
			if (isDuplicateName(name, elementNames)) {
				String oldName = name;
				// Auto correct name
				name = autoCorrectDuplicateName(name, elementNames);
				// Create the warning message if element initially had a name
				if (!oldName.equals(defaultName)) {
					String message = NLS.bind(ArtExporterMessagesNLS.DuplicateName, new String[] { oldName,
							AllRTMiscUtils.getElementDescription(artElement, false), name });
					updateWarningAndDocumentation(1013, element, artElement, 
							messageList, message);
				}
			}
		}
		return name;
	}

	private static List<String> getElementNames(List<? extends EObject> elements) {
		List<String> elementNames = new ArrayList<>();
		for (EObject object : elements) {
			// Objects that are not art NamedElements are skipped and do not take part in duplicate
			// checks.
			if (object instanceof com.hcl.rtistic.art.artlang.NamedElement) {
				elementNames.add(((com.hcl.rtistic.art.artlang.NamedElement) object).getName());
			}
		}
		return elementNames;
	}

	/**
	 * Get a valid name for an element inside a transition exclusion list.
	 * 
	 * @param prefix         String to use for prefixing an invalid element name
	 * @param element        An element
	 * @param artElement     The art element
	 * @param defaultName    The default name to return if the specified name is blank
	 * @param elements       The set of elements within the same scope
	 * @param otherElements  The set of elements within another scope to compare
	 * @param messageList    A message list
	 * @return valid name for the element in the exclusion
	 */
	public static String getValidNameInStateMachine(String prefix, NamedElement element, EObject artElement,
			String defaultName, List<? extends EObject> elements, List<? extends EObject> otherElements,
			MessageList messageList) {

		// The search starts from defaultName, not from the element's own name; element is used
		// only for reporting.
		String name = defaultName;

		// The element is removed from a copy of its own scope so it does not collide with its own
		// name. elements must be non-null, because the copy constructor rejects null.
		List<EObject> excludedElements = new ArrayList<>(elements);
		excludedElements.remove(artElement);
		List<String> elementNames = getElementNames(excludedElements);

		if (otherElements != null && !otherElements.isEmpty()) {
			List<String> otherElementNames = getElementNames(otherElements);

			// Check if name is a duplicate of other element names, pre-pend
			// a unique identifier if it is
			if (isDuplicateName(name, otherElementNames)) {
				String oldName = name;
				// Pre-pend the name with a unique identifier
				name = prefix + UNDERSCORE + name;
				// Check for duplicate name
				if (isDuplicateName(name, elementNames)) {
					// Auto correct name
					name = autoCorrectDuplicateName(name, elementNames);
				}
				// Create the warning message
				String message = NLS.bind(ArtExporterMessagesNLS.DuplicateName, new String[] { oldName,
						AllRTMiscUtils.getElementDescription(artElement, false), name });
				updateWarningAndDocumentation(1013, element,
						artElement, messageList, message);
			}
		}

		// The name is passed as its own default here, so any correction this final check makes is
		// never reported. The prefixed path above has already cleared the scope names, so this
		// call matters only when no prefix was applied.
		return checkAndCorrectDuplicateName(element, artElement, name, excludedElements, messageList, name);
	}

	/**
	 * messageList must be non-null. The documentation receives the past-tense form of the message,
	 * not the reported text.
	 */
	private static void updateWarningAndDocumentation(int messageId, NamedElement element, EObject artElement, MessageList messageList, String message) {
		//Update the warning message and the art element documentation
		messageList.report(messageId, element, message, new Object[] {});
		// true routes the text to the export-message slot of the adapter rather than appending it
		// to the element's documentation.
		updateDocumentation(artElement, updateMessageTense(message), true);
	}

	/**
	 * Given a warning message, return a modified message where the tense is changed as follows:
	 *   'will be' -> 'was', 'have' -> 'had' and 'has' -> 'had'
	 *   
	 * @param message The message string
	 * @return a modified warning message with a corrected tense
	 */
	public static String updateMessageTense(String message) {
		// These are plain substring replacements applied in this order, not whole-word matches.
		// For example, "will be renamed" becomes "was renamed".
		String correctedMsg = message.replace("will be", "was"); //$NON-NLS-1$ //$NON-NLS-2$
		correctedMsg = correctedMsg.replace("have", "had"); //$NON-NLS-1$ //$NON-NLS-2$
		return correctedMsg.replace("has", "had"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Check if the given string is a keyword
	 *
	 * @param name The string to be checked
	 * @return true if the specified string is a keyword, false otherwise
	 */
	private static boolean isKeyword(String name) {
		if (artKeywords.contains(name))
			return true;
		return false;
	}

	/**
	 * Check if the given string is an invalid identifier. 
	 * A valid identifier is one that contains only alpha-numeric characters and underscores.
	 *
	 * @param name The string to be checked
	 * @return true if the given string is not a valid identifier, false otherwise
	 */
	private static boolean isInvalidIdentifier(String name) {
		// Is name a valid identifier - alpha-numeric characters and underscores only
		// at this time
		Pattern validNamepattern = Pattern.compile("^[a-zA-Z0-9_]*$"); //$NON-NLS-1$
		// The pattern's "*" means an empty string counts as valid, and a leading digit is
		// accepted. The pattern is recompiled on every call.
		Matcher matcher = validNamepattern.matcher(name);
		return !matcher.matches();
	}

	/**
	 * Check if the specified string is a duplicate of another element name within
	 * the same scope
	 *
	 * @param name         The string to be checked
	 * @param elementNames The list of element names within the same scope
	 * @return true if the specified string is a duplicate of another element name,
	 *         false otherwise
	 */
	private static boolean isDuplicateName(String name, List<String> elementNames) {
		return elementNames.contains(name);
	}

	/**
	 * Return a new name that corrects a duplicate element name
	 *
	 * @param name         The string to be checked
	 * @param elementNames The list of element names within the same scope
	 * @return a new name for the given string that is not a duplicate of all
	 *         element names
	 */
	private static String autoCorrectDuplicateName(String name, List<String> elementNames) {
		boolean nameFound = true;
		int nameIndex = 1;
		String elementName = name;
		while (nameFound) {
			// Suffixes start at 1 and stop at the first free one. For example, "x" with names [x,
			// x_1] gives "x_2". The result is not checked again for keywords or valid characters.
			elementName = name + "_" + nameIndex; //$NON-NLS-1$
			nameFound = isDuplicateName(elementName, elementNames);
			nameIndex++;
		}
		return elementName;
	}

	/**
	 * Return a new name that corrects an invalid name
	 *
	 * @param name The string to be checked
	 * @return a new name for the given string that is a valid identifier
	 */
	private static String autoCorrectInvalidName(String name) {
		// Each disallowed character becomes one underscore. For example, "a-b.c" gives "a_b_c".
		return name.replaceAll("[^a-zA-Z0-9_]", UNDERSCORE); //$NON-NLS-1$
	}

	/**
	 * Return a new name that corrects a keyword
	 *
	 * @param name The string to be checked
	 * @return a new name for the given string that is not a keyword
	 */
	private static String autoCorrectKeyword(String name) {
		// For example, "state" becomes "kw_state". The match is case-sensitive, so "State" is left
		// unchanged.
		return "kw" + UNDERSCORE + name; //$NON-NLS-1$
	}

	/**
	 * Create a code snippet that has the given name and value
	 *
	 * @param element The element to which the code snippet belongs.
	 * @param name The name of the code snippet
	 * @param capsuleNames The list of capsule names
	 * @param value The value of the code snippet
	 * @param messageList The message list
	 * @return a new code snippet
	 */
	public static CodeSnippet createCodeSnippet(EObject element, String name, Set<String> capsuleNames, String value, MessageList messageList) {
		// Replace CapsuleName_Actor_ with CapsuleName
		//Check if a prefix has been applied and update code snippet if needed
		String codeString = replaceCapsuleNameActorWithCapsuleName(element, value, capsuleNames, name, messageList);

		CodeSnippet codeSnippet = ArtlangFactory.eINSTANCE.createCodeSnippet();
		codeSnippet.setName(name);
		codeSnippet.setCode(codeString);

		return codeSnippet;
	}

	/**
	 * Returns true if the specified protocol is a predefined ART protocol, false
	 * otherwise
	 *
	 * @param name The name of the protocol
	 * @return true if the specified protocol is a predefined ART protocol, false
	 *         otherwise
	 */
	public static boolean isPredefinedProto(String name) {
		// A null name is never predefined.
		if (name != null && AllRTModelUtils._Protocol.PREDEFINED_PROTO.indexOf(name) > -1)
			return true;
		return false;
	}

	/**
	 * Checks whether the element exporter supports the specified element
	 *
	 * @param source The EObject to be checked
	 * @return true if the element exporter supports the object as a source
	 */
	public static boolean isArtExportSupported(EObject source) {
		if (RTUtils.isCapsule(source)
				|| (RTUtils.isProtocol(source) && !isPredefinedProto(((Collaboration) source).getName()))
				|| isClassWithStatemachine(source)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the EObject is a passive class with a state machine.
	 *
	 * @param source The EObject to check
	 * @return true if EObject is a passive class with a state machine, false
	 *         otherwise.
	 */
	public static boolean isClassWithStatemachine(EObject source) {
		// Short-circuit evaluation ensures the cast to Class happens only for passive classes.
		return RTUtils.isPassiveClass(source) && RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) source) != null;
	}


	public static boolean isClassUnionOrTypedef(EObject source) {
		IElementCPPPropertyModel customElement = ArtGenerator.getInstance().getArtElementsCache()
				.getCustomElement(source);
		// A source with no cached custom element is treated as a class, union or typedef.
		return customElement == null || (RTUtils.isPassiveClass(source)
				&& (customElement.isTypedef() || "union".equals(customElement.getClassKind()))); //$NON-NLS-1$
	}



	/**
	 * Check if the given element is a proxy element.
	 * 
	 * @param element The element to be checked
	 * @return true if the element is a proxy element, false otherwise.
	 */
	public static boolean isProxyReference(EObject element) {
		boolean isProxyRef = false;
		// Proxy element or not
		if (element != null && element.eAdapters().size() > 0
				&& element.eAdapters().get(0) instanceof ArtProxyAdapter) {
			isProxyRef = true;

		}
		return isProxyRef;
	}

	/**
	 * Create a dummy element which is to replace a missing or incosistent referenced element 
	 * 
	 * @param missingElementClass The class of the missing element
	 * @param missingElementName The name of the missing element
	 * @return an ECore style representation of the dummy element
	 */
	public static EObject createDummyElement(EClass missingElementClass, String missingElementName) {
		// A null class yields null rather than an element, so callers must handle a missing
		// placeholder.
		if (missingElementClass != null) {
			EObject element = EcoreUtil.create(missingElementClass);
			if (element instanceof com.hcl.rtistic.art.artlang.NamedElement) {
				((com.hcl.rtistic.art.artlang.NamedElement) element).setName(missingElementName);
			}
			//Add proxy adapter to identify this object as a proxy element;
			element.eAdapters().add(new ArtProxyAdapter());

			return element;
		}
		return null;
	}
	
	/**
	 * Enclose the given string within backticks
	 * 
	 * @param unEscapedValue The string to be enclosed within backticks
	 * @return the string enclosed within backticks
	 */
	public static String encloseWithinBackticks(String unEscapedValue) {
		StringBuilder computedString = new StringBuilder();
		// Null or blank input gives an empty string rather than a pair of empty backticks.
		if (unEscapedValue != null && !unEscapedValue.isBlank()) {
			//open bactick
			computedString.append(BACKTICK);
			//escape backticks within original value
			computedString.append(escapeBacktick(unEscapedValue));
			//close backtick
			computedString.append(BACKTICK);				
		}
		
		return computedString.toString();
	}
	
	/**
	 * Escape the backticks within the code snippet
	 * 
	 * @param code The code snippet to be processed
	 * @return code snippet with the backticks escaped
	 */
	public static String escapeBacktick(String code) {
		//add escape charactor to backticks in original string
		return code.replace(BACKTICK, "\\" + BACKTICK).trim(); //$NON-NLS-1$
	}		
	
	/**
	 * Returns true if port redefinition information is the same in the redefined and base port
	 * 
	 * @param port The port
	 * @return true if port redefinition information is the same in the redefined and the base port
	 */
	public static boolean isRedefinedPortSameAsOriginal(Port port) {	
		Port basePort = port.getBasePort();

		//Are both base port and port have valid names?
		if (basePort != null && ArtExportUtil.isValidName(basePort.getType()) && ArtExportUtil.isValidName(port.getType())) {
			//get the containing ports declarations
			EObject portContainer = port.eContainer();
			EObject basePortContainer = basePort.eContainer();

			// Notify is stored on the enclosing Ports declaration, not on the port itself. Ports
			// in any other kind of container are never treated as the same.
			if (portContainer instanceof com.hcl.rtistic.art.artlang.Ports
					&& basePortContainer instanceof com.hcl.rtistic.art.artlang.Ports) {

				boolean notify = ((Ports) portContainer).getModifier().isNotify();
				boolean baseNotify = ((Ports) basePortContainer).getModifier().isNotify();
				// both port and base port have the same properties : type name, multiplicity string (incorporates regular and array port) and notify
				if (port.getType().getName().equals(basePort.getType().getName())
						&& port.getMultiplicityString().equals(basePort.getMultiplicityString()) 
						&& notify == baseNotify) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if the NamedElement has a non-null and non-empty name
	 * 
	 * @param element The NamedElement
	 * @return true if the NamedElement has a non-null and non-empty name
	 */
	public static boolean isValidName(com.hcl.rtistic.art.artlang.NamedElement element) {
		if (element != null && element.getName() != null && !element.getName().isBlank())
			return true;
		return false;
	}
	
	public static String getDocumentation(Element element) {
		if (element == null)
			return ""; //$NON-NLS-1$

		EList<Comment> comments = element.getOwnedComments();
		Comment comment = null;
		// Only the first owned comment with the Default::Documentation stereotype applied is used.
		// A missing comment or a null body gives an empty string.
		for (Iterator<Comment> i = comments.iterator(); i.hasNext();) {
			Comment c = i.next();
			Stereotype stereotype = c
					.getApplicableStereotype("Default::Documentation"); //$NON-NLS-1$
			if (stereotype != null && c.isStereotypeApplied(stereotype)) {
				comment = c;
				break;
			}
		}
		if (comment != null) {
			if (comment.getBody() != null) {
				return comment.getBody();
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Update the documentation of this element
	 * 
	 * @param element            The art element
	 * @param documentation      The documentation text
	 * @param isArtExportMessage true if the text is an art export message, false
	 *                           if it should be appended to the documentation
	 */
	public static void updateDocumentation(EObject element, String documentation, boolean isArtExportMessage) {
		// Null elements and null or blank text are ignored, so no empty adapter is ever attached.
		if (element == null || documentation == null || documentation.isBlank())
			return;

		ArtDocumentationAdapter adapter = getDocumentationAdapter(element);
		if (adapter == null) {
			adapter = new ArtDocumentationAdapter();
			element.eAdapters().add(adapter);
		}
		// Only ordinary documentation is accumulated: earlier text is kept and the new text is
		// joined to it with a newline.
		if (isArtExportMessage) {
			adapter.setArtExportMessage(documentation);
		} else {
			String prevDoc = adapter.getDocumentation();
			if (prevDoc != null && !prevDoc.isBlank()) {
				documentation = prevDoc + NEWLINE + documentation;
			}
			adapter.setDocumentation(documentation);
		}

	}

	private static ArtDocumentationAdapter getDocumentationAdapter(EObject element) {
		if (element == null || element.eAdapters() == null || element.eAdapters().isEmpty())
			return null;
		for (Adapter adapter : element.eAdapters()) {
			if (adapter instanceof ArtDocumentationAdapter) {
				return (ArtDocumentationAdapter) adapter;
			}
		}
		return null;
	}

	public static void updateDocumentation(EObject umlObject, EObject artObject) {
		if (umlObject == null || artObject == null)
			return;
		String documentation = "";
		// Non-UML objects carry no documentation and are ignored.
		if (umlObject instanceof Element) {
			documentation = ArtExportUtil.getDocumentation((Element) umlObject);
			// The UML documentation may hold HTML, so it is converted to plain text before it is
			// stored. A blank result leaves the art element untouched.
			documentation = HTMLToPlainTextConverter.convertToPlainText(documentation);
			if (documentation == null || documentation.isBlank()) {
				return;
			}
			// add/update the documentation in the ArtDocumentationAdapter rather than the
			// ArtL element
			updateDocumentation(artObject, documentation, false);
		}
	}

	public static String getDocumentation(EObject element) {
		if (element == null)
			return ""; //$NON-NLS-1$
		ArtDocumentationAdapter documentationAdapter = getDocumentationAdapter(element);
		if (documentationAdapter != null) {
			return documentationAdapter.getDocumentation();
		}
		return ""; //$NON-NLS-1$
	}

	public static String getArtExporterDocumentation(EObject element) {
		if (element == null)
			return ""; //$NON-NLS-1$
		ArtDocumentationAdapter documentationAdapter = getDocumentationAdapter(element);
		if (documentationAdapter != null) {
			return documentationAdapter.getArtExportMessage();
		}
		return ""; //$NON-NLS-1$
	}
	
	
	public static String replaceCapsuleNameActorWithCapsuleName(EObject element, String codeSnippet, Set<String> capsuleNames, String codeSnippetName, MessageList messageList) {
		// A null snippet stays null, so createCodeSnippet may set null code.
		if (codeSnippet == null)
			return null;

		// The first callback reports each regex-based capsule name replacement. The second reports
		// a capsule name being replaced by "RTType_" plus that name. messageList must be non-null
		// whenever a replacement occurs.
		return StringUtils.replaceCapsuleNameAndCapsuleDescriptors(codeSnippet, capsuleNames,
				(capsuleNameActor, capsuleNameRegEx, replacement) -> {
					messageList.report(1012, element,
							NLS.bind(ArtExporterMessagesNLS.CodeSnippetUpdate,
									new String[] { capsuleNameRegEx, replacement, codeSnippetName }),
							new Object[] {});
				}, (capsuleName) -> updateWarningMsg(element, codeSnippetName, messageList, capsuleName));
	}
	

	private static void updateWarningMsg(EObject element, String codeSnippetName, MessageList messageList,
			String capsuleName) {
		messageList.report(1012, element,
				NLS.bind(ArtExporterMessagesNLS.CodeSnippetUpdate,
						new String[] { capsuleName, "RTType_" + capsuleName, codeSnippetName }),
				new Object[] {});
	}
	
	
	/**
	 * Read the art exporter options file and return the options i.e. key/value
	 * pairs
	 * 
	 * @param optionsFile The options file
	 * @return Properties object containing key/value options pairs
	 * @throws Exception If errors occur reading the options
	 */
	public static Properties readArtExporterOptionsFile(File optionsFile) throws Exception {
		Properties props = new Properties();
		// Load the options i.e. key/value pairs
		try (BufferedReader reader = new BufferedReader(new FileReader(optionsFile))) {
			// When a key is repeated, Properties keeps the last value.
			props.load(reader);

			//An empty options file is rejected
			if (props.isEmpty()) {
				throw new IllegalArgumentException("The selected options file is empty. Please select a valid file with options.");
			}

			// Collect all invalid keys
			StringBuilder invalidKeys = new StringBuilder();
			props.stringPropertyNames().forEach(key -> {
				if (!ArtExportUtil.AE_OPTION_KEYS.contains(key)) {
					invalidKeys.append(key).append("\n");
				}
			});

			// If there are invalid keys, throw exception with all of them
			if (invalidKeys.length() > 0) {
				throw new IllegalArgumentException(
						"The selected options file contains invalid keys. Please correct the file and try again.\n\n"
								+ "Invalid keys:\n" + invalidKeys.toString() + "\nOnly these keys are allowed: "
								+ ArtExportUtil.AE_OPTION_KEYS.toString());
			}

		} catch (IllegalArgumentException e) {
			//Rethrow the IllegalArgumentException unchanged so that its
			// message is kept
			throw e;
		} catch (Exception e) {
			//Any other error is reported as a read failure
			throw new Exception(""+ "Error reading Art Exporter options file: " + optionsFile.getAbsolutePath());
		}

		return props;
	}
	}
