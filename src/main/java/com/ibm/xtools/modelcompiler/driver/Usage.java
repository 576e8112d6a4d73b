/*
 * Attaches help text to the command-line options of a ModelCompiler and prints the full usage
 * screen. The constructor runs build at once, so every option named in build carries its help text
 * before usage can be called. build only reads the option fields of mc and gives each one its text
 * through setHelp, as one string per printed line. usage then writes a fixed header, the call
 * syntax and a note on file arguments to standard output. It passes the per-option listing to
 * OptionManager.writeUsage over mc.options and ends with three sample command lines.
 */
package com.ibm.xtools.modelcompiler.driver;

import com.hcl.xtools.modelcompiler.common.options.OptionManager;

import java.io.PrintStream;

public class Usage {
    /**
     * Printed by usage as the syntax line; the trailing bracketed part with the star says that any
     * number of model or TC file paths may follow the options.
     */
    static final String CALL_LINE = "Usage: java -jar modelcompiler.jar <options> [< file>]*";

    /**
     * Compiler whose option objects receive help text in build and whose option list usage prints;
     * set once by the constructor.
     */
    final ModelCompiler mc;

    public Usage(ModelCompiler mc) {
        this.mc = mc;
        // Runs build here so the help texts exist as soon as the object does, before usage can
        // print them.
        build();
    }

    /**
     * Each setHelp call gets its text as separate strings, one per line of help; tab characters
     * inside them line up value names with their meanings.
     */
    protected void build() {
        // The build argument names a make target, and the text states that 'all' is used when none
        // is given.
        mc.build.setHelp("Call make tool to compile and link generated source code.",
                "<argument> is the name of make target to build, by default make target is 'all'");
        mc.keepBuilding.setHelp("Continue building remaining TCs even if compilation failed for one of them.",
                "By default this option is not set.");
        mc.buildVariants.setHelp("Specify JavaScript file that initializes build variants available for builds");
        // The example shows the expected format: name = value pairs separated by semicolons, plus
        // a bare setting such as the third entry, all inside one quoted argument.
        mc.buildConfig.setHelp("Specify concrete build configuration for current build.",
                "Build configuration is a string holding a semicolon-separated list of exact settings",
                "for build variants declared in the build variants file.",
                "For example:", "--buildConfig=\"Platform = Linux64; Config = Debug; GNU Cov\"");
        mc.optionsFile.setHelp(
                "Load options from specified file. The options should be represented as lines <name>=<value> separated by newlines.");
        mc.cwd.setHelp("Set <argument> as current working directory.");
        mc.env.setHelp("Set path to text file containing variables which override process environment variables and JVM system properties.");
        mc.forceOverwrite.setHelp("Overwrite generated source files even if content has not been changed. By default modification timestamps are changed only if content has been changed.");
        // Lists the three accepted values for generate, each followed by what it produces, and
        // names 'all' as the default.
        mc.generate.setHelp("Defines what content should be generated from models. <argument>::=all|makefile|source",
                "all\t- generate makefiles and source code",
                "makefile\t- generate makefiles only",
                "source\t- generate source code only",
                "Default value is 'all'.");
        // Lists every accepted language-standard value from newest to oldest and marks c++17 as
        // the default.
        mc.cplusplusCodeStd.setHelp(
                "Defines C++ language standard to which generated code must conform. This option accepts following arguments:",
                "c++23 : Generate code that conforms to C++ 23 standard and newer",
                "c++20 : Generate code that conforms to C++ 20 standard and newer",
                "c++17 : Generate code that conforms to C++ 17 standard and newer (default)",
                "c++14 : Generate code that conforms to C++ 14 standard and newer",
                "c++11 : Generate code that conforms to C++ 11 standard and newer", 
                "c++98 : Generate code that conforms to C++ 98 standard (older than C++ 11)",
                "pre-c++98 : Generate code for older C++ standards (older than C++ 98)");
        // The deeper tab indentation continues the clang-tidy entry on a second line.
        mc.codeCompliance.setHelp(
                "Specifies static code analyzer or set of rules for generated code to be compliant with.",
                "Argument is a comma-separated list of names from the list below:",
                        "clang-tidy\t- apply special solutions that will make generated code compliant with Clang-Tidy checks,",
                                "\t\tor insert special comments to suppress warnings for generated code that is known to be correct");
        // Each entry is a severity letter followed by a problem id, so X0001 disables problem 0001
        // and W0001 would report it as a warning.
        mc.ruleConfiguration.setHelp(
                "Specifies a string to configure problem severity for rules that are checked by the model compiler when generating C++ code",
                "Arguments is a comma-separated list of problem ids, prefixed with a letter",
                "W=warning, E=error, I=info, X=disable. For example: X0001");
        mc.genBuildInfoRules.setHelp(
                "Generate special rules into batch makefile to create a file with build information for top TC and all its prerequisites.",
                "Build information contains: list of full paths to all generated sources, list of full paths to compiled object files,",
                "full path to target library or executable, information about actual compile/link/archive commands and its actual arguments",
                "and list of all prerequisites.");
        // Describes both listing modes and the comma-separated fields each mode prints; TCs is the
        // default mode.
        mc.list.setHelp("Print information about transformation configurations (TCs) or their sources which will be included into code generation.",
        		"<argument>::=TCs|sources",
                "Output format is comma separated list including the following fields:",
        		"for TCs - reference number of top TC, TOP_NODE or SUPPLIER, EXE (for executable TCs) or LIB (for library TCs) or EXT (for external TCs),",
        		"          TC name, full path to target project folder, full path to build folder, name of build target (executable or library).",
        		"for sources - TC name, fully qualified source name, kind of UML element (TOP Capsule | Capsule | Class | Protocol | ...)",
        		"This listing can be generated for several top TCs specified at once in one command line.",
                "Default value is 'TCs'.");
        // Elements select sources by XMI id with '#', by qualified name with '@', or by platform
        // resource URI; these are the same prefixes CPPGenFilter.parseSource checks for.
        mc.genSource.setHelp(
                "Generate source files only for elements matching argument. <argument>::=\"<element>, <element>, ...\"",
                "<element> ::=#<id>|@<qname>|<uri>",
                "<id>\t- XMI id of element",
                "<qname>\t- fully qualified name of element (no names must contain spaces)",
                "<uri>\t- platform resource URI in format platform:/resource/project/....");
        mc.genUnit.setHelp("Generate unit files for transformation configuration. <argument>::=<tc file>");
        mc.organizeSources.setHelp(
                "Analyze source dependencies based on the top capsule (Executable) or list of sources (Library)",
                "and return information about missing sources and sources which are not used and can be removed from the list");
        mc.timing.setHelp("Write timing results to file. <argument>::=< file>");
        mc.licenseLocalServer.setHelp("Specify local or cloud license server URL",
        		"Examples: --licenseServer=https://cloudserver.com/v1/licensepools/XXXXXX/leases - for cloud license server, XXXXXXXXXXXX is server ID",
        		"          --licenseServer=https://license.example.org/v1/licensepools/XXXXXXXXXXXX/leases - for local license server");
        // The interval is given in seconds and only applies together with --licenseServer; the
        // example value 86400 is 24 hours.
        mc.licenseBorrowInterval.setHelp("Specify the interval in seconds, for which the license will be borrowed from the server. Can only be used with --licenseServer option.",
        		"Example: --licenseBorrowInterval=86400");
        mc.licenseKey.setHelp("Specify authorizer user key here");
        mc.inclusiveBatch.setHelp("Generate inclusive batch makefiles");
        // makefile is the only value described here, the same word DriverMessageList.setVerbose
        // reacts to.
        mc.verbose.setHelp("Defines log level. <argument>::=makefile",
                "makefile\t- suppress all info/debug messages. Intended for cases when model compiler is called from makefile");
        // The option may be repeated and its values merged; each value is a project map file or a
        // folder, and a trailing * asks for all sub-folders to be scanned, which must be quoted so
        // a shell does not expand it.
        mc.root.setHelp("Defines common root directory for projects or path to map file. This option can be specified multiple times, all values will be merged.",
                "<argument>::=< file>|<path to folder>",
                "  < file>\t\t- path to map file defining location of projects in format <project name>=<location>",
                "        \t\t  Environment variables and system properties can be used inside the map file via $(var) or ${var} syntax",
                "  <path to folder>\t- path to common folder or workspace containing projects",
                "This information is used when resolving platform resource URIs.",
                "Path argument can use constructions like \"<path to dir>*\" or \"<path to dir>/*\" to enable auto-scan for all sub-folders. Note that path must be quoted in this case.");
        mc.outputLocation.setHelp("Defines output folder for code generation. <argument>::=<path to folder>");
        mc.pathmap.setHelp(
                "Specifies a file with path maps. This option must be used if your model contains pathmap URIs (URIs that start with \"pathmap\").");
        mc.exportMsg.setHelp(
                "Defines output folder for exporting messages and importing to running product instance.  <argument>::=<path to folder>");

        mc.help.setHelp("Print this help information.");
        mc.rteSharedLoc.setHelp("Defines path to shared location for RTE installation (this directory should contain plugins and features subfolders).");
        mc.version.setHelp("Show version of Model Compiler");
        // Takes either off or a list of +rule/-rule toggles; by the text, -sources would turn off
        // only the sources check while tc stays on.
        mc.validate.setHelp("Controls validation. <argument>::=off|<list>",
                "<list> - list of comma-separated options to enable/disable specific validation rules in format (+|-)<rule>. ",
                "<rule>::=tc|sources",
                "  tc      - validate transformation configurations",
                "  sources - validate sources closure and report errors on missing sources which are not included in any TC but required for build",
                "off - disable all validation",
                "By default all validation rules are turned on.");
        mc.syncMap.setHelp("Defines path to file to store information for code-to-model synchronization");
        mc.xml2js.setHelp("Convert TC file to TCJS format. It's recommended to convert full TC chain by specifying root TC");
        // The text states that abstractness is computed automatically unless the option is turned
        // off.
        mc.autoComputeAbstractProperty.setHelp("This option helps to auto compute the abstractness of a class or capsule",
        		"By default it will be set to true.");
    }

    /**
     * Writes to System.out in a fixed order: header lines, call syntax, file note, the option
     * table, then the examples.
     */
    public void usage() {
        PrintStream s = System.out;
        s.println("RT Model Compiler. (C) Copyright Sample Vendor Inc. 2016, 2025. All Rights Reserved.");
        s.println("Version : 12.1.5.v20251209_1609 (backend 2.1.2.20251209_1609)");
        s.println(
                "Model compiler can be used to generate source code, makefiles and build transformation configurations from command line.");

        s.println(CALL_LINE);
        s.println("Files:");
        s.println("  < file>\t- path to model file or transformation configuration.");

        // The option table is built from mc.options, so it shows the help texts attached in build.
        OptionManager.writeUsage(mc.options);
        // Each example pairs a description line with its command and is followed by a blank line;
        // the second and third pass a map file to --root instead of a folder.
        s.println("Examples:");
        s.println("  Generate source code, makefiles and run build for transformation configuration my.tc");
        s.println("  java -jar modelcompiler.jar --env /home/user1/env.txt --root /home/user1/projects --build --out /tmp my.tc");
        s.println();
        s.println("  Generate source code, makefiles and run build for transformation configuration my.tc. Use project map file.");
        s.println(
                "  java -jar modelcompiler.jar --env /home/user1/env.txt --root=/home/user1/projects.map --build --out /tmp my.tc");
        s.println();
        s.println("  Generate source code only for transformation configuration my.tc. Use project map file.");
        s.println(
                "  java -jar modelcompiler.jar --env /home/user1/env.txt --root=/home/user1/projects.map --out /tmp --generate=source my.tc");
    }
}
