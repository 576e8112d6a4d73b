/*
 * Reads and writes option files and prints usage help. The file format is name=value lines, then
 * an optional "[files]" line after which each non-blank line is a file path. writeOptions emits
 * that same format, so a written file can be loaded back. Loaded values go straight into the
 * shared Option objects.
 */
package com.hcl.xtools.modelcompiler.common.options;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

public class OptionManager {

	/**
	 * Matches names ignoring case and updates every option with that name, adding to values rather
	 * than replacing them.
	 */
	static void setOption(Option[] options, String name, String value) {
		for(Option opt : options) {
			if(opt.name.equalsIgnoreCase(name)) {
				opt.isSet = true;
				opt.value = value;
				opt.values.add(value);
			}
		}
	}

	public static void load(Path path, Option[] options, Collection<String> files) throws IOException {
		boolean filesSection = false;
		try (BufferedReader reader = Files.newBufferedReader(path)) {
			String line = null;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if(line.length() == 0) {
					continue;
				}
				// file list
				if(filesSection) {
					files.add(line);
					continue;
				}
				// options
				int sep = line.indexOf('=');
				// The split is at the first '=' and the key is not trimmed. "out=a=b" sets out to
				// "a=b", but "out = x" gives the key "out " and matches no option. Lines with
				// neither '=' nor "[files]" are skipped.
				if(sep >= 0) {
					String key = line.substring(0, sep);
					String value = line.substring(sep + 1);
					OptionManager.setOption(options, key, value);
					continue;
				}
				// start of file list
				if(line.equalsIgnoreCase("[files]")) {
					// From here on every non-blank line is taken as a file, even if it contains
					// '='.
					filesSection = true;
				}
			}
		}
	}
	
	public static void writeOptions(Path path, Option[] options, Collection<String> files) throws IOException {
		try( PrintWriter writer = new PrintWriter( Files.newBufferedWriter(path) ) ) {
			for(Option option : options) {
				if(!option.isSet()) {
					continue;
				}
				String[] values = option.values();
				// options set without a value have no representation in the file
				if(values == null) {
					continue;
				}
				// One line per collected value, so a repeated option is written once per value and
				// loads back as the same set.
				for (String value : values) {
					writer.println(option.name + "=" + value);
				}
			}
			if(!files.isEmpty()) {
				writer.println("[files]");
				files.forEach(file -> writer.println(file));
			}
		}
	}
	
	public static void writeUsage(Option[] options) {
		PrintStream out = System.out;
		out.println("Options:");
		// Sorted by Option.compareTo, which compares names case-sensitively.
		Arrays.asList(options).stream()
				.sorted()
				.forEach(option -> { 
					// Options without help text are left out of the usage listing.
					if(option.help == null) {
						return;
					}
					out.print("  ");
					out.print(option.getOptionString());
					// An exact comparison: only flags equal to REQ_ARG or OPT_ARG get an argument
					// suffix.
					if(option.flags == Option.REQ_ARG) {
						out.print(" <argument>");
					}
					else if(option.flags == Option.OPT_ARG) {
						out.print("[=<argument>]");
					}
					out.println(":");
					for(String line : option.help) {
						out.print("     ");
						out.println(line);
					}
					out.println();
				});
		out.println("All options with argument can be used in format <option> <argument> or <option>=<argument>.");
		out.println();
	}
}
