package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.UnitTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

public class MakefileGenerator extends MakefileWriter {
	public final class MakefileNode {

		abstract class File {
			/** file name relative to build folder */
			public String fileName = ""; //$NON-NLS-1$

			// writes the file name
			public void writeFileName(final Writer writer) throws IOException {
				writer.write(fileName);
			}

			// writes make commands to generate the file
			public void generateMakeCommands(final Writer writer) throws IOException {
				// nothing by default
			}
		}

		abstract class FileSource extends File {
			public FileSource() {
			}
		}

		class FileModel extends File {
			public final Path filePathFull;

			// path from the top makefile folder to the model file
			protected String fromTop2ModelFile = null;

			public List<FileModelCppH> sources = new ArrayList<>();

			public FileModel(final String pathString) {
				// assume pathString is a full path to text model
				this.filePathFull = Paths.get(pathString);
				this.fileName = updatePathString(FileSystemUtils.makeRelative(buildDir, this.filePathFull).toString());
			}

			public String getFromTop2ModelFile() {
				if (this.fromTop2ModelFile == null) {
					this.fromTop2ModelFile = updatePathString(
							FileSystemUtils.makeRelative(topMakefile.buildDir, this.filePathFull).toString());
				}
				return this.fromTop2ModelFile;
			}

			public void writeRelativeFileName(final Writer writer) throws IOException {
				if (batchMode) {
					writer.write(getFromTop2ModelFile());
				} else {
					writer.write(this.fileName);
				}
			}

			public void writeTempFileName(final Writer writer) throws IOException {
				writer.write(".generated."); //$NON-NLS-1$
				writeMakeId(writer, "."); //$NON-NLS-1$
				writer.write(pathToTempFileName(MakefileNode.this.tcFilePath.getFileName()));
				writer.write("."); //$NON-NLS-1$
				writer.write(pathToTempFileName(this.filePathFull.getFileName()));
				writer.write(".tmp"); //$NON-NLS-1$
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				writeNewline(writer);
				writeTempFileName(writer);
				writer.write(" : "); //$NON-NLS-1$
				writeRelativeFileName(writer);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				writer.write("Generating source files for "); //$NON-NLS-1$
				writeRelativeFileName(writer);
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genSource "); //$NON-NLS-1$
				writeQuote(writer);
				boolean first = true;
				for (final FileModelCppH source : this.sources) {
					if (first) {
						first = false;
					} else {
						writer.write(", "); //$NON-NLS-1$
					}
					writer.write(source.id);
				}
				writeQuote(writer);
				writeSpace(writer);
				writeRelativeFileName(writer);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
				// touch output
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "TOUCH"); //$NON-NLS-1$
				writeSpace(writer);
				writeTempFileName(writer);
				writeNewline(writer);
			}
		}

		class FileHeader extends FileSource {
			public FileHeader(final String fileName) {
			}
		}

		class FileUnitCppH extends FileGeneratedCppH {

			public FileUnitCppH(final Node.FileMapping fileMapping) {
				super(fileMapping);
			}

			@Override
			public boolean isUnit() {
				return true;
			}

			public void writeTempFileName(final Writer writer) throws IOException {
				writer.write(".generated."); //$NON-NLS-1$
				writeMakeId(writer, "."); //$NON-NLS-1$
				writer.write(pathToTempFileName(MakefileNode.this.tcFilePath.getFileName()));
				writer.write(".tmp"); //$NON-NLS-1$
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				Path rel2file = null;
				if (batchMode) {
					rel2file = FileSystemUtils.makeRelative(topMakefile.buildDir, MakefileNode.this.tcFilePath);
				} else {
					rel2file = FileSystemUtils.makeRelative(MakefileNode.this.buildDir, MakefileNode.this.tcFilePath);
				}
				// output file : tc-file
				writeNewline(writer);
				if (options.JointRules) {
					writeTempFileName(writer);
				} else {
					writeFileDepCppH(writer);
				}
				writer.write(" : "); //$NON-NLS-1$
				writePath(writer, rel2file);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				writer.write("Generating unit file for "); //$NON-NLS-1$
				writePath(writer, rel2file, 1);
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genUnit "); //$NON-NLS-1$
				writePath(writer, rel2file, 1);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
				// for joint rules create a temporary file
				if (options.JointRules) {
					// touch output
					writeTab(writer);
					writeAt(writer);
					writeMacroRef(writer, "TOUCH"); //$NON-NLS-1$
					writeSpace(writer);
					writeTempFileName(writer);
					writeNewline(writer);
				}
			}
		}

		class FileModelCppH extends FileGeneratedCppH {
			public final String id;

			public FileModel model = null;

			public FileModelCppH(final Node.FileMapping fileMapping) {
				super(fileMapping);
				final Resource resource = fileMapping.eObject.eResource();
				if (fileMapping.eObject instanceof NamedElement) {
					this.id = "@" + ((NamedElement) fileMapping.eObject).getQualifiedName(); //$NON-NLS-1$
				} else {
					this.id = toUnixSlashes(MakefileGenerator.this.resolver.deresolve(resource.getURI()).toString()) // pathname
							+ "#" + resource.getURIFragment(fileMapping.eObject); //$NON-NLS-1$
				}
				if (fileMapping.eObject != null) {
					this.isDataClass = UnitTransformer.isDataClass(fileMapping.eObject);
				}
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				if (this.model == null) {
					return;
				}
				// output file : model file
				writeNewline(writer);
				writeFileDepCppH(writer);
				writer.write(" : "); //$NON-NLS-1$
				this.model.writeRelativeFileName(writer);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				// message text
				if (this.cppExtension != null && this.hExtension != null) {
					writer.write(
							NLS.bind(CppTransformNLS.Feedback_Generating, this.fileName + this.cppExtension + " and " //$NON-NLS-1$
									+ this.fileName + this.hExtension));
				} else {
					writer.write(NLS.bind(CppTransformNLS.Feedback_Generating, this.fileName
							+ (this.cppExtension == null ? this.hExtension : this.cppExtension)));
				}
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genSource "); //$NON-NLS-1$
				writeQuote(writer);
				writer.write(this.id);
				writeQuote(writer);
				writeSpace(writer);
				this.model.writeRelativeFileName(writer);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
			}

		}

		public final Path buildDir; // full path to unit build directory

		public final Path tcFilePath; // full path to tc file

		public boolean first = false;
	}

	public static final class ConfigData {
		public static final String DEFAULT_RTS_HOME = "$(RSA_RT_HOME)/C++/TargetRTS"; // NON-NLS-1$

		public final Node node;

		public final String makeCommand;

		public final List<String> makeArguments;

		public final String topMakeCommand;

		public final MakeType makeType;

		public final List<String> topMakeArguments;

		public final String cleanCommand;

		public final List<String> cleanArguments;

		public final String rtsHome;

		// some decoded target configuration;
		public final String targetConfiguration;

		public final String platform;

		public final String threaded;

		public final String libset;

		public ConfigData(final Node node) {
			this.node = node;

			// get the make type
			Object prop = node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType"); //$NON-NLS-1$
			if (prop == null && node.getRoot() != null) {
				// check the root task
				prop = node.getRoot().task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType"); //$NON-NLS-1$
			}

			// if make type is set use it, default is GNU make
			if (prop != null && (prop instanceof Integer)) {
				this.makeType = MakeType.decodeType(((Integer) prop).intValue());
			} else {
				this.makeType = MakeType.GNU_make;
			}

			String s = getMakeCommandProperty(node);

			String[] args = Env.argumentsToArray(s);

			// get arguments
			String[] makeargs = node.isExternal() ? new String[0] // no defaults
					: Env.argumentsToArray(node.getStringProperty(
							"com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", null)); //$NON-NLS-1$
			updateDefaultMakeCommand(makeargs, 0);

			if (args.length > 1) {
				// make command consists of command and options, e.g. 'rtperl.exe -w'
				s = args[0];
				updateDefaultMakeCommand(args, 1);
				this.makeArguments = concatMakeArguments(args, makeargs);
			} else {
				this.makeArguments = Arrays.asList(makeargs);
			}

			this.makeCommand = s;

			if (node.isExternal()) {
				// there is no top make for external libraries
				this.topMakeCommand = null;
				this.topMakeArguments = Collections.<String>emptyList();
			} else {
				// get the Top MAKE command, note that it can be empty string
				s = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeCommand", null); //$NON-NLS-1$

				// get command tokens
				args = Env.argumentsToArray(s);

				// get arguments
				makeargs = Env.argumentsToArray(node.getStringProperty(
						"com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeArguments", null)); //$NON-NLS-1$
				updateDefaultMakeCommand(makeargs, 0);

				if (args.length > 1) {
					// make command consists of command and options, e.g. 'rtperl.exe -w'
					this.topMakeCommand = args[0];
					updateDefaultMakeCommand(args, 1);
					this.topMakeArguments = concatMakeArguments(args, makeargs);
				} else {
					this.topMakeCommand = s;
					this.topMakeArguments = Arrays.asList(makeargs);
				}
			}

			// get the external library clean command
			args = Env.argumentsToArray(
					node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalCleanCommand", null)); //$NON-NLS-1$
			updateDefaultMakeCommand(args, 1);

			this.cleanCommand = (args.length > 0) ? args[0] : null;

			if (args.length > 1) {
				this.cleanArguments = concatMakeArguments(args, new String[0]);
			} else {
				this.cleanArguments = Collections.<String>emptyList();
			}

			// get MSC target rts home
			this.rtsHome = VarReplacer.normalize(node.getTrimmedStringProperty(
					"com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", DEFAULT_RTS_HOME)); //$NON-NLS-1$

			// decode target configuration settings
			final String targetcfg = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration", ""); //$NON-NLS-1$ //$NON-NLS-2$
			final Matcher matcher = ConfigPattern.matcher(targetcfg);
			if (matcher.matches()) {
				this.targetConfiguration = matcher.group();
				this.platform = matcher.group(1);
				this.threaded = matcher.group(2);
				this.libset = matcher.group(3);
			} else {
				this.targetConfiguration = ""; //$NON-NLS-1$
				this.platform = ""; //$NON-NLS-1$
				this.threaded = ""; //$NON-NLS-1$
				this.libset = ""; //$NON-NLS-1$
			}
		}

		protected static List<String> concatMakeArguments(final String[] args, final String[] makeargs) {
			final String[] tmp = new String[args.length - 1 + makeargs.length];
			System.arraycopy(args, 1, tmp, 0, args.length - 1);
			System.arraycopy(makeargs, 0, tmp, args.length - 1, makeargs.length);
			return Arrays.asList(tmp);
		}

		protected static String getMakeCommandProperty(final Node node) {
			if (node.isExternal()) { // get external library command
				final String cmd = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalCommand", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				return (cmd.isEmpty()) ? null : cmd;
			} else {
				// regular make command
				final String cmd = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				return (cmd.isEmpty()) ? "$defaultMakeCommand" : cmd; //$NON-NLS-1$
			}
		}

		protected void updateDefaultMakeCommand(final String[] args, final int startIndex) {
			for (int i = startIndex; i < args.length; i++) {
				if (args[i].equals("$defaultMakeCommand")) { //$NON-NLS-1$
					args[i] = MakeType.getMakeCommand(this.makeType);
				}
			} // end for
		}

		/**
		 * Checks if program is a valid MAKE command.
		 *
		 * @param name
		 *            command name or macro expression (to be used in a makefile)
		 * @param makeType
		 *            MakeType identifier
		 * @return true if program can be a MAKE command
		 */
		public static boolean isMAKE(final String name, final MakeType makeType) {
			if (name.equals("$(MAKE)") || name.equals(makeType.command)) { //$NON-NLS-1$
				return true;
			}
			try {
				// check if name represents path to make
				final Path p = Paths.get(name);
				return p.getFileName().toString().equals(makeType.command);
			} catch (final Exception e) {
				// things happen
			}
			return false;
		}

		/**
		 * Get MAKE command string.
		 *
		 * @param top
		 *            true if for top-make
		 * @param rtperl
		 *            the string, without quotes, used to replace 'rtperl' program, can be null
		 * @param resolve
		 *            true if need resolve platform variables
		 * @return command
		 */
		public String getMakeCommand(final boolean top, final String rtperl, final boolean resolve) {
			String s = null;
			if (top && TextHelper.safeIsNotEmpty(this.topMakeCommand)) {
				s = this.topMakeCommand;
			} else if (TextHelper.safeIsNotEmpty(this.makeCommand)) {
				s = this.makeCommand;
			} else {
				return null;
			}
			if (this.makeType == MakeType.GNU_make && !top && s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return "$(MAKE)"; //$NON-NLS-1$
			} else if (s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return MakeType.getMakeCommand(this.makeType);
			} else if (rtperl != null && s.equals("rtperl")) { //$NON-NLS-1$
				return rtperl;
			}
			return resolve ? this.node.platformVarReplacer.replace(s).trim() : s;
		}

		/**
		 * Get external library cleanup command string.
		 *
		 * @param resolve
		 *            true if need resolve platform variables
		 * @return cleanup command
		 */
		public String getCleanCommand(final boolean resolve) {
			if (!TextHelper.safeIsNotEmpty(this.cleanCommand)) {
				return null;
			}
			final String s = this.cleanCommand;
			if (this.makeType == MakeType.GNU_make && !resolve && s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return "$(MAKE)"; //$NON-NLS-1$
			} else if (s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return MakeType.getMakeCommand(this.makeType);
			}
			return resolve ? this.node.platformVarReplacer.replace(s).trim() : s;
		}

		/**
		 * Check if there is any command - build or clean.
		 *
		 * @return true if there is command
		 */
		public boolean hasBuildOrCleanCommand() {
			return TextHelper.safeIsNotEmpty(this.makeCommand) || TextHelper.safeIsNotEmpty(this.cleanCommand);
		}

		/**
		 * Gets arguments for MAKE command, replaces 'rtsetup.pl' with @rtsetup command replacement. If append batch file flag
		 * is true add -f batch.mk at the end of the list.
		 *
		 * @param top
		 *            true if for top-make
		 * @param append
		 *            true if need append arguments with -f batch.mk
		 * @param rtsetupReplacement
		 *            replacement for rtsetup.pl command
		 * @param resolve
		 *            true if need resolve platform variables
		 * @param makeTarget
		 *            the makefile target, used for local MAKE, can be null
		 * @return list of arguments
		 */
		public List<String> getMakeArguments(final boolean top, final boolean append, final String rtsetupReplacement,
				final boolean resolve, final String makeTarget) {
			// select top argument list only if top command is defined
			final List<String> args = (top && TextHelper.safeIsNotEmpty(this.topMakeCommand)) ? this.topMakeArguments
					: this.makeArguments;
			// adjust flags
			boolean batch = append;
			boolean noTarget = false;
			// check if need make target
			if (node.isExternal()) {
				batch = false;
				noTarget = false;
			} else if (makeTarget == null || args.contains(makeTarget)) {
				noTarget = false;
			} else {
				noTarget = true;
			}
			final List<String> out = new ArrayList<>(args.size() + (batch ? 2 : 0) + ((noTarget) ? 1 : 0));
			for (final Iterator<String> iter = args.iterator(); iter.hasNext();) {
				final String arg = iter.next();
				if (rtsetupReplacement != null && arg.equalsIgnoreCase("rtsetup.pl")) { //$NON-NLS-1$
					out.add(rtsetupReplacement);
				} else if (resolve) {
					final String argres = this.node.platformVarReplacer.replace(arg, false);
					if (argres != null && argres.trim().length() > 0) {
						out.add(argres);
					}
				} else {
					out.add(arg);
				}
			}
			// append temporary standard make file
			if (batch) {
				out.add("-f"); //$NON-NLS-1$
				out.add("batch.mk"); //$NON-NLS-1$
			}
			// add target
			if (noTarget) {
				out.add(makeTarget);
			}
			return out;
		} // end getMakeArguments

		public List<String> getCleanArguments(final boolean resolve) {
			if (!resolve) {
				return Collections.unmodifiableList(this.cleanArguments);
			}
			final List<String> out = new ArrayList<>(this.cleanArguments.size());
			for (final Iterator<String> iter = this.cleanArguments.iterator(); iter.hasNext();) {
				final String arg = iter.next();
				final String argres = this.node.platformVarReplacer.replace(arg, false);
				if (argres != null && argres.trim().length() > 0) {
					out.add(argres);
				}
			}
			return out;
		}

		public static String argumentsToString(final List<String> args) {
			final StringJoiner out = new StringJoiner(" "); //$NON-NLS-1$
			for (final String s : args) {
				out.add(s);
			}
			return out.toString();
		}

		/**
		 * Get arguments for MAKE command, replaces rtsetup.pl with @rtsetup command replacement. If append batch file flag is
		 * true add -f batch.mk at the end of the list.
		 *
		 * @param top
		 *            true if for top-make
		 * @param append
		 *            true if need append arguments with -f batch.mk
		 * @param rtsetupReplacement
		 *            replacement for rtsetup.pl command
		 * @param resolve
		 *            true if need resolve platform variables
		 * @param makeTarget
		 *            the makefile target, used for local MAKE, can be null
		 * @return arguments string
		 */
		public String getMakeArgumentsString(final boolean top, final boolean append, final String rtsetupReplacement,
				final boolean resolve, final String makeTarget) {
			return argumentsToString(getMakeArguments(top, append, rtsetupReplacement, resolve, makeTarget));
		}

		/**
		 * Get value of the flag, which is followed by value. For example -e 7, where flag is -e and value is 7.
		 *
		 * @param flag
		 *            name of the flag
		 * @return value of the flag, or null if no value follows flag
		 */
		public String getMakeArgument(final String flag) {
			boolean go = false;
			for (final String s : this.makeArguments) {
				if (s.equals(flag)) {
					go = true;
				} else if (go) {
					return s;
				}
			}
			return null;
		}

		/**
		 * Print build commands to message list.
		 *
		 * @param msg
		 *            messages list
		 */
		public void printMakeCommands(final MessageList msg) {
			if (this.node.isExternal()) {
				final String make = getMakeCommand(true, null, true);
				if (getNodeTargetDir(this.node) != null) {
					msg.formatInfo("Run make in folder:  %s", getNodeTargetDir(this.node)); //$NON-NLS-1$
				} else {
					msg.formatInfo("Run make in folder:  Build folder is not specified for ExternalLibrary TC"); //$NON-NLS-1$
				}
				if (make == null) {
					msg.formatInfo(
							"Make command:  is not specified for ExternalLibrary TC, libraries must be precompiled"); //$NON-NLS-1$
				} else {
					msg.formatInfo("Make command:  %s %s", make, getMakeArgumentsString(true, false, null, true, null)); //$NON-NLS-1$
				}
			} else {
				// computed data
				if (getNodeTargetDir(this.node) != null) {
					// only TC's need a build folder
					msg.formatInfo("Run make in folder:  %s", getNodeBuildDir(this.node)); //$NON-NLS-1$
				}
				// - batch command
				msg.formatInfo("Batch make command:  %s %s", //$NON-NLS-1$
						getMakeCommand(true, this.node.task.getEnv().getRTPerlVariable(), true),
						getMakeArgumentsString(true, true, this.node.task.getEnv().getRTSetupVariable(), true, "all")); //$NON-NLS-1$
				// - top command
				msg.formatInfo("Local make command:  %s %s", //$NON-NLS-1$
						getMakeCommand(true, this.node.task.getEnv().getRTPerlVariable(), true),
						getMakeArgumentsString(true, false, this.node.task.getEnv().getRTSetupVariable(), true, null));
			}
		}

	}

	public static final Pattern ConfigPattern = Pattern
			.compile("([^\\s\\.]+)([ST])\\.(\\S+)"); //$NON-NLS-1$

	MessageList messages;

	IPlatformURIResolver resolver;

	public final Options options;

	MakefileNode topMakefile;

	protected boolean batchMode = false;

	final VarReplacer platformVarReplacer;

}
