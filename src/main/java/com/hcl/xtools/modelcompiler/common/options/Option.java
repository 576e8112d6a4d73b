/*
 * Holds one option's name, argument flags, help text and parsed state. value keeps the latest
 * argument, while values keeps every argument given, in order and without duplicates, so repeated
 * options accumulate. isSet also records options given without any argument. OptionParser and
 * OptionManager write these package-private fields directly.
 */
package com.hcl.xtools.modelcompiler.common.options;

import java.util.LinkedHashSet;
import java.util.Set;

public class Option implements Comparable<Option> {

	public final static int NO_ARGUMENT = 0x0;
	public final static int OPT_ARG = 0x1;
	public final static int REQ_ARG = 0x2;
	
	public final String name;
	public final int flags;
	public String[] help;
	
	String value;
	final Set<String> values = new LinkedHashSet<String>();
	boolean isSet = false;
	
	public Option(String name) {
		this(name, NO_ARGUMENT);
	}
	
	public Option(String name, int flags) {
		this.name = name;
		this.flags = flags;
	}
	
	public Option setHelp(String... msg) {
		help = msg;
		return this;
	}
	
	public boolean isSet() { 
		// An option counts as set when flagged or when any value was collected, even if isSet was
		// never flagged.
		return isSet || values.size() > 0;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) { 
		this.value = value;
		this.isSet = (value != null);
		// A null value clears all collected values; a non-null one is added to them while value
		// holds only the latest.
		if(value != null) {
			this.values.add(value);
		} 
		else {
			this.values.clear();
		}
	}
	
	public boolean match(String text) {
		// Anything from the first '=' on is ignored, and the comparison ignores case and accepts
		// one or two dashes, so "-Out=x" matches an option named "out".
		int sep = text.indexOf('=');
		if(sep >= 0) {
			text = text.substring(0, sep);
		}
		return ("--" + name).equalsIgnoreCase(text) || ("-" + name).equalsIgnoreCase(text);
	}
	
	public String getOptionString() {
		return "--" + name;
	}
	
	public boolean validateValue(String value) {
		return value != null;
	}
	
	public void reset() {
		value = null;
		isSet = false;
		values.clear();
	}

	public boolean isOptionalArgument() {
		// Flags are bit masks; NO_ARGUMENT (0) makes both argument tests false.
		return (flags & OPT_ARG) != 0;
	}
	
	public boolean isRequiredArgument() {
		return (flags & REQ_ARG) != 0;
	}

	@Override
	public int compareTo(Option o) {
		return this.name.compareTo(o.name);
	}

	/**
	 * Returns null both for an unset option and for one set without any argument.
	 */
	public String[] values() {
		if (isSet()) {
			if (!values.isEmpty()) {
				return values.toArray(new String[0]);
			}
			else if (value != null) {
				return new String[] { value };
			}
		}
		return null;
	}
}
