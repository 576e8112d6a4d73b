package com.hcl.xtools.modelcompiler.common.messages;

import com.hcl.xtools.modelcompiler.common.utils.MCUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;

/**
 * Simple report handler that collects messages in a list.
 */
public class MessageList {

	/**
	 * One-way flag. Nothing in this class clears it once interrupt() has set it.
	 */
	final AtomicBoolean interrupted = new AtomicBoolean( false);
	
	protected final List<Message> messages;

	protected final AtomicInteger errorsCount = new AtomicInteger(0);
	protected final AtomicInteger warningsCount = new AtomicInteger(0);
	
	/**
	 * Kind given to warnings. reportWarningsAsErrors switches it to ERROR, and such messages are
	 * then counted as errors.
	 */
	protected MessageKind WARNING = MessageKind.WARNING;
	
	/** Configures the rules that currently are active in the report system */
	protected final Map<Integer, MessageKind> rulesConfiguration = new LinkedHashMap<Integer, MessageKind>();
	
	/**
	 * Only fields named E_, I_ or W_ become rules. The letter picks the kind.
	 */
	final static Pattern FIELD_NAME = Pattern.compile( "(E|W|I)_(.+)");
	/**
	 * A capital letter followed by a decimal id, e.g. "W5" or "X12".
	 */
	final static Pattern RULE_CONFIG = Pattern.compile( "(E|W|I|X)(\\d+)" );
	
	/**
	 * Text used in place of a null format.
	 */
	static final String strNULL = "null";


	/**
	 * Configure the message reporting rules.
	 * @param fields List of static fields acting as definitions for the reporting rules
	 */
	public final void configure(Field[] fields) {
		// Clearing first means only the rules defined by these fields remain. Adjust them
		// afterwards with configure(String) or configure1.
		rulesConfiguration.clear();
		for (Field field : fields) {
			Matcher m = FIELD_NAME.matcher( field.getName());
			if (m.matches()) {
				Integer value = null;
				try {
					// Reads a static field. A field whose value cannot be read as an int is
					// skipped.
					value = field.getInt( null);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					continue;
				}
				// With duplicate values, the last matching field decides the kind.
				rulesConfiguration.put( value, kinds.get(m.group(1)));
			}
		}
	}

	/**
	 * Configures the behavior of a single reporting rule. The rule can be modified using the following values:
	 * <li> "E": error
	 * <li> "W": warning
	 * <li> "I": information
	 * <li> IGNORE: ignoring the rule 
	 * @param id reporting rule identifier
	 * @param kind value indicating whether the rule needs to be ignored or reported as error,warning or information
	 */
	public final void configure1(int id, String kind) {
		// A null or blank kind leaves the rule as it is.
		if (kind == null || kind.isBlank()) return;
		
		Integer key = null;
		try {
			key = Integer.valueOf( id);
		} catch (IllegalArgumentException e) {
			return;
		}

		// Only the exact upper-case "IGNORE" removes the rule.
		if ( "IGNORE".equals( kind)) {
			rulesConfiguration.remove( key);
			return;
		}
			
		// Only the first letter counts, so "Error" maps to E. Lower case or unknown letters leave
		// the rule unchanged.
		MessageKind mk = kinds.get(kind.substring(0, 1));
		if (mk == null) return;
		rulesConfiguration.put( key, mk);
	}

	/**
	 * Configure the message reporting rules using a textual definition. Syntax of the 'rules' parameter is:
	 * <li> E<ID>: report message "ID" as an error
	 * <li> W<ID>: report message "ID" as a warning
	 * <li> I<ID>: report message "ID" as an information
	 * <li> X<ID>: never report message "ID"
	 * <p>
	 * Letters "E", "W", "I" and "X" MUST be capitalized.
	 * 
	 * @param rules Report rules. The syntax of this parameter is described above.
	 */
	public final void configure(String rules) {
		if (rules == null) return;
		// Rules are comma separated, and spaces around commas are allowed, e.g. "E1, W2 ,X3".
		// Leading spaces on the whole string are not trimmed. An empty string gives one empty rule
		// and so a syntax error.
		for (String rule : rules.split("\\s*,\\s*")) {
			Matcher m = RULE_CONFIG.matcher( rule);
			if (!m.matches())
				formatError( "Incorrect syntax for rule configuration: %s", rule);
			else {
				// A run of digits beyond int range throws NumberFormatException to the caller.
				Integer ruleId = Integer.parseInt(m.group(2));
				// Removing the rule makes report() drop every message with this id.
				if (m.group(1).equals( "X" ))
					rulesConfiguration.remove( ruleId);
				else
					rulesConfiguration.put( ruleId, kinds.get( m.group(1)));
			}
		}
	}
	
	/**
	 * Maps rule letters to kinds. The "W" entry follows the current WARNING value.
	 */
	protected final Map<String, MessageKind> kinds = new LinkedHashMap<String, MessageKind>();

	public MessageList() {
		// createList is overridable and runs before any subclass fields are initialised.
		messages = createList();
		
		kinds.put("E", MessageKind.ERROR);
		kinds.put("W", WARNING);
		kinds.put("I", MessageKind.INFO);
	}

	/**
	 * Report a message using the 'messageId' parameter as a key for the rule configuration that will apply to the message.
	 */
	public void report(int messageId, String format, Object... args) {
		report( messageId, MessageContext.NO_CONTEXT, format, args);
	}

	/**
	 * Report a message using the 'messageId' parameter as a key for the rule configuration that will apply to the message.
	 */
	public void report(int messageId, EObject context, String format, Object... args) {
		report( messageId, new EObjectContext( context), format, args);
	}
	
	/**
	 * Report a message using the 'messageId' parameter as a key for the rule configuration that will apply to the message.
	 */
	public void report(int messageId, MessageContext context, String format, Object... args) {
		// Messages whose id has no rule are discarded. The rule alone decides the severity.
		final MessageKind kind = rulesConfiguration.get( messageId);
		if (kind == null)
			return;
		// Without args the format is used verbatim, so a '%' in it is not interpreted.
		final String text = args.length > 0 ? String.format(format, args) : format;
		// Rules stored as WARNING before warnings became errors are remapped here to the current
		// WARNING kind.
		add( new Message(kind == MessageKind.WARNING ? WARNING : kind, text, context, messageId));
	}

	public boolean isEnabled(int messageId) {
		return rulesConfiguration.containsKey( messageId);
	}
	
	/**
	 * Report a text line without any formatting or metadata. 
	 */
	public void formatText(String format, Object... args) {
		// A null format is reported as the text "null".
		final String text = format == null ? strNULL : (args.length > 0 ? String.format(format, args) : format);
		add( new Message(MessageKind.TEXT, text));
	}

	/**
	 * Report an error
	 */
	public void formatError(String format, Object... args) {
		final String text = format == null ? strNULL : (args.length > 0 ? String.format(format, args) : format);
		add( new Message(MessageKind.ERROR, text));
	}

	/**
	 * Report an information
	 */
	public void formatInfo(String format, Object... args) {
		final String text = format == null ? strNULL : (args.length > 0 ? String.format(format, args) : format);
		add( new Message(MessageKind.INFO, text));
	}

	/**
	 * Special variant of information that is meant to output a code listing 
	 */
	public void formatListing(String format, Object... args) {
		final String text = args.length > 0 ? String.format(format, args) : format;
		add( new Message(MessageKind.LIST, text));
	}

	/**
	 * Report an error attached to a context.
	 */
	public void formatError(MessageContext context, String format, Object... args) {
		final String text = args.length > 0 ? String.format(format, args) : format;
		add( new Message(MessageKind.ERROR, text, context));
	}
	
	/**
	 * Report an info attached to a context.
	 */
	public void formatInfo(MessageContext context, String format, Object... args) {
		final String text = args.length > 0 ? String.format(format, args) : format;
		add( new Message(MessageKind.INFO, text, context));
	}
	
	/**
	 * Report a warning
	 */
	public void formatWarning(String format, Object... args) {
		final String text = format == null ? strNULL : (args.length > 0 ? String.format(format, args) : format);
		add( new Message(WARNING, text));
	}

	/**
	 * Report a warning attached to a context.
	 */
	public void formatWarning(MessageContext context, String format, Object... args) {
		final String text = args.length > 0 ? String.format(format, args) : format;
		add( new Message(WARNING, text, context));
	}

	/**
	 * Report a trace (debugging) 
	 */
	public void trace(String format, Object... args) {
		// EObject args are replaced in the caller's array before formatting, so an array passed
		// explicitly is modified.
		final String text = args.length > 0 ? String.format(format, preprocessArgs( args)) : format;
		add( new Message(MessageKind.DEBUG, text));
	}
	
	/**
	 * Report a trace (debugging): the supplier is called only if trace mode is enabled.
	 * Otherwise, the call is ignored. 
	 */
	public void trace(Supplier<String> supplier) {
		// Skipping the supplier avoids building the text when tracing is off. A null result adds
		// nothing.
		if (isTraceEnabled()) {
			final String msg = supplier.get();
			if (msg != null)
				add( new Message(MessageKind.DEBUG, msg));
		}
	}

	/**
	 * Enables/disables the mode in which warnings are reported as errors. 
	 */
	public void reportWarningsAsErrors(boolean doReportWarningsAsErrors) {
		if (doReportWarningsAsErrors)
			WARNING = MessageKind.ERROR;
		else
			WARNING = MessageKind.WARNING;
		// Keeps the "W" letter in step, so rules configured after this call use the new kind.
		kinds.put("W", WARNING);
	}

	/**
	 * Replaces EObjects references by their qualified names before message formatting occurs.
	 */
	protected Object[] preprocessArgs(Object[] args) {
		if (args == null || args.length == 0)
			return args;
		// Modifies the given array in place and returns that same array.
		for (int i=0; i < args.length; i++)
			args[i] = preprocessArg( args[i]);
		return args;
	}
	
	/**
	 * Replaces an EObject reference by its qualified name.
	 */
	protected Object preprocessArg(Object arg) {
		if (arg instanceof EObject) {
			EObject eObject = (EObject) arg;
			// For a UML class this gives "<uml : Class> " followed by the text from
			// MCUtils.getQualifiedText.
			StringBuilder sb = new StringBuilder();
			sb.append('<');
				sb.append( eObject.eClass().getEPackage().getName()).append( " : ");
				sb.append( eObject.eClass().getName()).append( "> ");
				sb.append( MCUtils.getQualifiedText(eObject));
			return sb.toString();
		}
		else
			return arg;
	}
	
	// Direct message registration: all other methods should call it at the end
	/**
	 * Add a message to the list.
	 */
	public void add(Message message) {
		// Every reporting path ends here: the message is filtered first, then counted.
		if (canAddMessage( message)) {
			messages.add( message);
			onMessageAdded( message);
		}
	}
	
	/**
	 * Retrieves the number of errors. 
	 */
	public int errorsCount() {
		return errorsCount.get();
	}
		
	/**
	 * Retrieves the number of warnings. 
	 */
	public int warningsCount() {
		return warningsCount.get();
	}
	
	/**
	 * Tells if some errors have been reported. 
	 */
	public boolean wereErrors() {
		if (errorsCount.get() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Controls whether a message can be added to the list.
	 * All messages are added by default.
	 * Derived classes could use this method to apply message inclusion rules/filters.
	 */
	protected boolean canAddMessage(Message message) {
		// Null messages are dropped. So is everything if an overriding createList returned null.
		if (messages == null || message == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Reacts to adding a message by performing some action.
	 * Default implementation counts warnings and errors
	 */
	protected void onMessageAdded(Message message) {
		// Only WARNING and ERROR are counted. Other kinds leave both counters unchanged.
		switch (message.kind) {
		case WARNING: warningsCount.incrementAndGet(); break;
		case ERROR: errorsCount.incrementAndGet(); break;
		}
	}

	/**
	 * Creates the list used to store messages.
	 * Derived classes could override this method to use another data structure.
	 * Default implementation uses an ArrayList
	 */
	protected List<Message> createList() {
		return new ArrayList<Message>();
	}
	
	/**
	 * Trace enabled by default
	 * @return true if trace mode is enabled
	 */
	public boolean isTraceEnabled() {
		// Because this is always true here, trace(Supplier) calls its supplier unless a subclass
		// overrides this method.
		return true;
	}
	
	public final boolean isInterrupted() {
		return interrupted.get();
	}
	public final void interrupt() {
		this.interrupted.set( true);
	}
}
