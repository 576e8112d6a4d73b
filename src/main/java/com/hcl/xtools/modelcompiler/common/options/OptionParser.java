/*
 * Turns a command-line argument array into option state plus an ordered, duplicate-free set of
 * file arguments. It runs a three-state loop: FILE reads the next token, OPTION matches a token
 * starting with '-' against the options, and ARGUMENT supplies the value for a required-argument
 * option. Values are written straight into the shared Option objects. Problems are added to the
 * MessageList as warnings or errors, and parsing continues past them.
 */
package com.hcl.xtools.modelcompiler.common.options;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OptionParser {

	final Option[] options;
	
	public OptionParser(Option[] options) {
		this.options = options;
	}
	
	// parser states
	static final int FILE = 1;
	static final int OPTION = 2;
	static final int ARGUMENT = 3;
	
	public Set<String> parse(MessageList errorList, String[] arguments) {
		int state = FILE;
		String curr = null;
		Option currOption = null;
		Iterator<String> iterator = Arrays.asList(arguments).iterator();
		Set<String> files =  new LinkedHashSet<String>();

		while(true) {
			// The loop ends only in FILE state with no tokens left, so an OPTION or ARGUMENT state
			// reached on the last token still runs once more.
			if (!iterator.hasNext() && state == FILE) break;
			switch(state) {
			case FILE:
				curr = iterator.next();
				if(curr.startsWith("-")) {
					state = OPTION;
					continue;
				}
				files.add(curr);
				continue;
			case OPTION:
				boolean found = false;
				state = FILE;
				// The first matching option wins; later options with the same name are never
				// examined.
				for(Option option: options) {
					if(option.match(curr)) {
						found = true;
						if (option.isRequiredArgument()) {
							state = ARGUMENT;
							currOption = option;
						}
						else if (option.isOptionalArgument()) {
							option.isSet = true;
							// An optional argument is taken only in "--opt=value" form; in "--opt
							// value" the next token goes back through FILE and becomes a file.
							Matcher m = OPT_WITH_ASSIGNMENT.matcher(curr);
							if(m.matches()) {
								option.value = m.group(2);
								option.values.add(option.value);
							}
						}
						else {
							option.isSet = true;
						}
						break;
					}
				}
				if(!found) {
					errorList.formatWarning("Unrecognized option '%s'", curr);
				}
				continue;
			case ARGUMENT:
				// A required argument may be inline, as "--out=x", or else come from the next
				// token.
				Matcher m = OPT_WITH_ASSIGNMENT.matcher(curr);
				state = FILE;
				if(m.matches()) {
					String value = m.group(2);
					if(currOption.validateValue(value)) {
						currOption.value = value;
						currOption.isSet = true;
						currOption.values.add(value);
						currOption = null;
						continue;
					}
					else {
						errorList.formatError("Invalid value '%s' for option '--%s'", value, currOption.name);
					}
				}
				else {
					if (iterator.hasNext()) {
						String value = iterator.next();
						// A following token that starts with '-' is not used as the value but is
						// processed again as an option.
						if(value.startsWith("-")) {
							// test for another option
							errorList.formatError("Option '--%s' requires value", currOption.name);
							curr = value;
							state = OPTION;
							continue;
						}
						else {
							if(currOption.validateValue(value)) {
								currOption.value = value;
								currOption.isSet = true;
								currOption.values.add(value);
								currOption = null;
								continue;
							}
							else {
								// The rejected token is consumed and dropped, and the option stays
								// unset.
								errorList.formatError("Invalid value '%s' for option '--%s'", value, currOption.name);
							}
						}
					}
					else {
						errorList.formatError("Option '--%s' requires value", currOption.name);
					}
				}
				continue;
			}
		}
		return files;
	}
	
	/**
	 * One or two dashes, word characters, '=', and a non-empty value. "--out=" does not match, so
	 * its value is taken from the next token. In "--out=a=b" the name part cannot contain '=', so
	 * the value is "a=b".
	 */
	static final Pattern OPT_WITH_ASSIGNMENT = Pattern.compile("(\\-\\-?\\w+)=(.+)");
}
