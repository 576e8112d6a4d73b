package com.ibm.xtools.modelcompiler.generator.make;

import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.MakeNLS;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class MakefileGenerator extends MakefileWriter {
    public final Path outputLocation;

    public final Options options;



    MakefileNode topMakefile;


    protected boolean batchMode = false;

    Map<Node, MakefileNode> node2Makefile = new HashMap<>();
    Set<MakefileNode> artMakefileNodes = new HashSet<>();

    final Map<String, String> targetRTSMacroSettings;
    final Env env;

    private String buildConfig;
    private String buildVariant;

    public final class MakefileNode {
        public final Node node;
        public final ConfigData config;
        public final Path buildDir; // this is the dir where the Makefile and .mk are written to

        public final String outputRelPathString; // relative to MC output directory

        public final FileTarget buildTarget;

        public final Path tcFilePath; // TC file

        public final List<MakefileNode> prerequisites = new ArrayList<>(); // immediate node prerequisites

        public final Set<Path> includePaths;

        public boolean objsListFromFile = false;


        public static String toUnixSlashes(String oneBackSlash)
        {
            return oneBackSlash.replaceAll("\\\\", "/");
        }

        /**
         * Write a Path converting it to an string with updatePathString
         *
         * @param writer
         * @param path
         * @throws IOException
         */
        public void writePath(Writer writer, Path path) throws IOException {
            writer.write(updatePathString(path.toString()));
        }

        public void writePath(Writer writer, Path path, int strategy) throws IOException {
            String pathString = path.toString();
            String updatedPathString = updatePathString(pathString, strategy);
            writer.write(updatedPathString);
        }



        /**
         * Update a path string. If the path is a windows path, and we are using unix path, the will change the  '\' to '/'
         * If the path contains a space, it will either escpae with '\', or with quotes
         *
         * @param pathString
         * @return
         */
        public String updatePathString(String pathString) {
            int strategy = 2;
            if (!useUnixPaths()) {
                strategy = 1;
            }

            return updatePathString(pathString, strategy);
        }

        // strategy for spaces: 2 escapes them with '\', 1 quotes the path, 3 replaces them with '_'
        public String updatePathString(String pathString, int strategy) {
            if (pathString == null)
                return null;

            String newPathString = pathString;
            if (Env.IS_WIN && useUnixPaths()) {
                newPathString = toUnixSlashes(newPathString);
            }
            if (pathString.contains(" ")) {
                if (strategy == 2) {
                    return newPathString.replaceAll(" ", "\\\\ ");
                } else if (strategy == 1) {
                    return "\"" + newPathString + "\"";
                } else if (strategy == 3) {
                    return newPathString.replaceAll(" ", "_");
                }

            }

            return newPathString;

        }

        public boolean useUnixPaths() {
            if (Env.IS_LINUX || config.makeType != MakeType.MS_nmake)
                return true;
            return false;
        }

        public boolean useCompilationDepFiles() {

            String depExt = targetRTSMacroSettings.get("DEP_EXT");
            if (depExt == null || depExt.isEmpty())
                return false;
            if (!batchMode && config.makeType == MakeType.GNU_make) {
                return true;
            }
            return false;

        }

        public String getRelativePathString(String basePathString, Path startDir) {
            Path basePath = Paths.get(basePathString);
            Path relativePath = FileSystemUtils.makeRelative(startDir, basePath);
            return updatePathString(relativePath.toString());
        }

        public MakefileNode addPrerequisite(MakefileNode prereqNode) {
            if (prereqNode != null) {
                prerequisites.add(prereqNode);
            }
            return this;
        }

        /**
         * Writes a recursive make call of the given target in this node's build directory.
         *
         * @param writer
         * @param target
         * @throws IOException
         */
        public void writeRecursiveMakeCall(Writer writer, String target) throws IOException {
            MakefileGenerator.this.writeMakeInFolderCommand(writer, config, config.getMakeCommand(false, "$(rtperl)", false), getFromTop2BuildDir(), isCleanTarget(target));
            String makeArguments = config.getMakeArgumentsString(false, false, "$(rtsetup)", false, target);
            if (!makeArguments.isEmpty()) {
                MakefileGenerator.writeSpace(writer);
                writer.write(makeArguments);
            }
            writeNewline(writer);
            writeNewline(writer);
        }

        public void writeSeparator(Writer writer) throws IOException {
            if (useUnixPaths())
                writer.write("/");
            else
                writer.write("\\");
        }

        public String getSeparator() {
            if (useUnixPaths())
                return "/";
            else
                return "\\";
        }



        public void writeAt(Writer writer) throws IOException {
            writer.write("@");
        }

        /**
         * Write a Make label: node.getMakeId()+"_"
         *
         * @param writer
         * @throws IOException
         */
        public void writeMakeId(Writer writer) throws IOException {
            writeMakeId(writer, "_");
        }

        public void writeMakeId(Writer writer, String suffix) throws IOException {
            writer.write(node.getMakeId());
            if (suffix != null)
                writer.write(suffix);
        }

        public void writeIdBuildInfoTarget(Writer writer) throws IOException {
            writeMakeId(writer);
            writer.write("build_info");
        }

        public void writeGeneratedTmpFileName(Writer writer) throws IOException {
            writer.write(".generated.");
            writeMakeId(writer, ".");
            writer.write("tmp");
        }



        public void writeUserString(Writer writer, String makeId, String value) throws IOException {
            if (value == null)
                return;

            if (!objsListFromFile && UnitMacros.ALL_OBJS_LIST_FROM_FILE.matcher(value).matches()) {
                objsListFromFile = true;
            }
            Matcher varMatcher = UnitMacros.UNIT_VAR_REFERENCE.matcher(value);
            int copyFrom = 0;
            while (varMatcher.find()) {
                int pos = varMatcher.start();
                writer.write(value.substring(copyFrom, pos));
                writer.write(varMatcher.group(1));
                String varName = varMatcher.group(5);
                if (varName == null) {
                    varName = varMatcher.group(7);
                    if (varName == null) {
                        varName = varMatcher.group(9);
                        if (varName == null) {
                            varName = varMatcher.group(2);
                        }
                    }
                }
                if (makeId == null || !makeId.equals(varName)) {
                    writeMakeId(writer);
                }
                writer.write(varName);
                writer.write(varMatcher.group(10));
                copyFrom = varMatcher.end();
            }
            if (copyFrom < value.length()) {
                writer.write(value.substring(copyFrom));
            }
        }

        public void writeUserPaths(Writer writer, List<String> pathList, boolean useQuotes) throws IOException {
            for (String path : pathList) {
                writeMacroNewline(writer);
                if (useQuotes)
                    writeQuote(writer);
                writer.write(updatePathString(path));
                if (useQuotes)
                    writeQuote(writer);
            }

        }

        public void writeIdMacro(Writer writer, String macroName, String macroExpression) throws IOException {
            writeMakeId(writer);
            writer.write(macroName);
            if (macroExpression == null || macroExpression.length() == 0) {
                writer.write(" =");
            } else {
                writer.write(" = ");
                writeUserString(writer, macroName, macroExpression);
            }
            writeNewline(writer);
        }

        public void writeIdMacroRef(Writer writer, String macroName) throws IOException {
            writer.write("$(");
            writeMakeId(writer);
            writer.write(macroName);
            writer.write(")");
        }

        public void writeIdMacroStart(Writer writer, String macroName) throws IOException {
            writeMakeId(writer);
            MakefileWriter.writeMacroStart(writer, macroName);
        }

        public void writeIdMacro(Writer writer, String macroName, String macroStart, Iterable<String> elts, String macroEnd) throws IOException {
            writeMakeId(writer);
            MakefileWriter.writeMacro(writer, macroName, macroStart, elts, macroEnd);
        }

        protected boolean dependOnExternalLibrary(String path) {
            if (path.startsWith("."))
                return true;

            try {
                return Paths.get(path).isAbsolute();
            } catch (Throwable t) {
                return false;
            }
        }

        protected List<String> getAllLibrariesList(boolean includeExternal) {
            List<Node> nodeList = node.getAllSuppliers();
            int count = 0;
            for (int i = nodeList.size() - 2; i >= 0; i--) {
                Node n = nodeList.get(i);
                MakefileNode m = node2Makefile.get(n);
                if (m != null) {
                    if (!n.getSources().isEmpty()) // user libraries
                        count++;
                } else if (n.isArtTC()) {
                    count++;
                } else if (n.isExternal()) {
                    List<String> paths = getPaths(n, "com.ibm.xtools.umldt.rt.transform.cpp.Libraries");
                    for (String path : paths) {
                        if (!includeExternal && !dependOnExternalLibrary(path))
                            continue;
                        count++;
                    }
                }
            }
            if (count == 0)
                return Collections.emptyList();

            List<String> libraries = new ArrayList<>(count);
            for (int i = nodeList.size() - 2; i >= 0; i--) {
                Node n = nodeList.get(i);
                MakefileNode m = node2Makefile.get(n);
                if (m != null) {
                    if (!n.getSources().isEmpty()) { // user libraries
                        if (options.ContextSensitiveBuilds) {
                            String depLibrary = "." + getSeparator() + m.buildTarget.fileName;
                            libraries.add(depLibrary);
                        } else {
                            String depLibrary = m.getFromTop2BuildDir() + getSeparator() + m.buildTarget.fileName;
                            libraries.add(depLibrary);
                        }
                    }
                } else if (n.isArtTC()) {
                    String depLibrary = getArtLibrary(n);
                    if (depLibrary != null && !depLibrary.isEmpty()) {
                        libraries.add(depLibrary);
                    }
                } else if (n.isExternal()) {
                    List<String> paths = getPaths(n, "com.ibm.xtools.umldt.rt.transform.cpp.Libraries");
                    for (String path : paths) {
                        if (!includeExternal && !dependOnExternalLibrary(path))
                            continue;
                        String depLibrary = updatePathString(path);
                        libraries.add(depLibrary);
                    }
                }
            }
            return libraries;
        }

        private String getArtLibrary(Node n) {
            Path buildPath = (Path) n.getTask().getProperty("projectBuildPath");
            Path depLibraryPath = buildPath.resolve((String) n.getTask().getProperty("libraryName"));
            String depLibrary = depLibraryPath.toString();
            return getMacroReplacedArtPath(depLibrary);

        }

        /**
         * Replaces a leading art path variable value in the path by a reference to that variable.
         */
        public String getMacroReplacedArtPath(String fileName) {
            Set<Map.Entry<String, String>> artPathSet = env.getArtPathVariables().entrySet();
            String path = updatePathString(fileName);
            if (fileName == null || fileName.isEmpty())
                return fileName;

            for (Map.Entry<String, String> artEntry : artPathSet) {
                String variableName = artEntry.getKey();
                String variableValue = artEntry.getValue();
                variableValue = updatePathString(variableValue);
                if (path.startsWith(variableValue)) {
                    return path.replace(variableValue, "$(" + variableName + ")");
                }
            }
            return path;
        }

        protected void writeAllLibraries(Writer writer, boolean useQuotes, boolean includeExternal) throws IOException {

            List<String> libraries = getAllLibrariesList(includeExternal);
            for (String aPath : libraries) {
                writeMacroNewline(writer);
                if (useQuotes)
                    writeQuote(writer);
                writer.write(aPath);
                if (useQuotes)
                    writeQuote(writer);
            }

        }

        private void writeAllIncludePaths(Writer writer) throws IOException {
            for (Path aPath : includePaths) {
                writeMacroNewline(writer);
                MakefileWriter.writeMacroRef(writer, "INCLUDE_TAG");
                String path = getMacroReplacedArtPath(aPath.toString());
                writer.write(path);

            }
        }

        public void writeModelCompiler(Writer writer) throws IOException {
            MakefileWriter.writeMacroRef(writer, "JAVA");
            writer.write(" -jar ");
            MakefileWriter.writeMacroRef(writer, "MODEL_COMPILER");
        }

        public void writeModelCompilerArgs(Writer writer) throws IOException {
            if (batchMode) {
                writer.write(" --out ");
                writer.write(topMakefile.outputRelPathString);
                writer.write(" --root ");
                writer.write(topMakefile.getRootRelPathString());
                MakefileWriter.writeSpace(writer);
                writer.write(topMakefile.getTopTCRelPathString());
            } else {
                writer.write(" --out ");
                writer.write(outputRelPathString);
                writer.write(" --root ");
                writer.write(getRootRelPathString());
                MakefileWriter.writeSpace(writer);
                writer.write(getTopTCRelPathString());
            }
            writer.write(" --verbose=makefile");
            if (options.SeparateRules) {
                writer.write(" --forceOverwrite");
            }

            // options
            if (options.FullRule) {
                writer.write(" --generate=source");
            }
            writer.write(" --license=int:");
            writer.write(LicenseKeyChecker.getInternalKey());
        }

        public void writeCompilePreface(Writer writer) throws IOException {
            writeIdMacroRef(writer, "CC");
            writeSpace(writer);
            MakefileWriter.writeMacroRef(writer, "CC_HEAD");
            writeSpace(writer);
            writeIdMacroRef(writer, "CCFLAGS");
        }



        public void writeCompileEnding(Writer writer) throws IOException {
            MakefileWriter.writeMacroRef(writer, "CC_TAIL");
        }



        public void generateMakefile() throws IOException {
            Writer writer = null;

            try {
                writer = create(buildDir, "Makefile");

                writeCommentNL(writer, MakeNLS.Generated);
                generateRTMacros(writer);
                generateMCPreface(writer);
                generateRTSPreface(writer);
                MakefileGenerator.writeNewline(writer);

                writeRTperl(writer, "PERL");
                writeINTool(writer);
                writeEchoTool(writer);
                writeNewline(writer);

                MakefileWriter.writeMacroStart(writer, "BUILD_TARGETS");
                buildTarget.writeFileName(writer);
                writeNewline(writer);
                MakefileWriter.writeMacroStart(writer, "CLEAN_TARGETS");
                writeMakeId(writer);
                writer.write("clean");
                writeNewline(writer);
                // if doing MakeDrivenTransformations add the clean sources to the clean targets
                if (options.MakeDrivenTransformations) {
                    MakefileWriter.writeMacroStart(writer, "CLEAN_SOURCES_TARGETS");
                    writeMakeId(writer);
                    writer.write("clean_sources");
                    writeNewline(writer);
                }
                writeRuleStart(writer, "all");
                writeMacroRef(writer, "BUILD_TARGETS");
                writeNewline(writer);
                writeCleanRules(writer, false);
                writeNewline(writer);

                writeCommentNL(writer, tcFilePath.toString());
                if (artMakefileNodes != null && !artMakefileNodes.isEmpty()) {
                    writeInclude(writer, "art.mk");
                }
                writeInclude(writer, node.getMakeId() + ".mk");
            } finally {
                close(writer);
            }
        }



        public void generateUnitHeading(Writer writer) throws IOException {
            writeCommentNL(writer, "##############################################################");
            writeCommentNL(writer, MakeNLS.Generated);
            writeComment(writer, MakeNLS.GeneratedFrom);
            writeSpace(writer);
            writer.write(tcFilePath.toString());
            if (options.ContextSensitiveBuilds) {
                writer.write(" for Context sensitive build");
            }
            writeNewline(writer);
            writeMakeId(writer);
            writeMacro(writer, "TCONFIG_NAME", node.getTransformConfigName());

        }



        public void generateCompilationMakeInsert(Writer writer) throws IOException {
            String insertText = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert", ""); //$NON-NLS-1$

            // Remove any blank lines at beginning end
            insertText = insertText.trim();
            if (insertText.length() == 0) {
                return;
            }
            writeNewline(writer);
            for (String aLine : TextHelper.splitLines(insertText)) {
                writeUserString(writer, null, aLine);
                writeNewline(writer);

            }
        }

        public void generateLocalTargets(Writer writer) throws IOException {
            writeRuleStart(writer, "local_build");
            if (batchMode) {
                buildTarget.writePhonyLogTargetName(writer);
                writeSpace(writer);
            }
            buildTarget.writeFileName(writer);
            writeNewline(writer);

            writeRuleStart(writer, "local_compile");
            if (batchMode) {
                buildTarget.writePhonyLogTargetName(writer);
                writeSpace(writer);
            }
            writeIdMacroRef(writer, "OBJS");

            writeNewline(writer);
        }

        public void generateUnitMakefile() throws IOException {
            Writer writer = null;

            try {
                writer = create(buildDir, node.getMakeId() + ".mk");
                generateUnitHeading(writer);
                buildTarget.generateMacroDefinitions(writer);

                generateCompilationMakeInsert(writer);
                generateLocalTargets(writer);
                buildTarget.generateMakeCommands(writer);
                buildTarget.generateCleanRule(writer);

            } finally {
                close(writer);
            }
        }

        public void generateArtMakefile() throws IOException {
            Writer writer = null;

            try {
                writer = create(buildDir, "art.mk");
                writeCommentNL(writer, "##############################################################");
                writeCommentNL(writer, MakeNLS.Generated);
                writeComment(writer, "This contains the art specific makefile rules");
                writeNewline(writer);
                Map<String, String> artPathVariables = env.getArtPathVariables();
                for (Map.Entry<String, String> entry : artPathVariables.entrySet()) {
                    writeMacro(writer, entry.getKey(), updatePathString(entry.getValue()));
                }
                for (MakefileNode artMakeFile : artMakefileNodes) {
                    String libraryPath = getArtLibrary(artMakeFile.getArtNode());
                    if (libraryPath == null || libraryPath.isEmpty())
                        continue;

                    writeNewline(writer);
                    writeArtLibraryGenerationRule(writer, libraryPath, artMakeFile);
                    writeNewline(writer);
                }
            } finally {
                close(writer);
            }

        }

        private void writeArtLibraryGenerationRule(Writer writer, String libraryPath, MakefileNode artMakeFile) throws IOException {
            writer.write(libraryPath);
            Set<Path> includePaths = getAllArtIncludes(artMakeFile.getArtNode());
            for (Path includePath : includePaths) {
                writeSpace(writer);
                writer.write("\\");
                writeNewline(writer);
                writer.write(getMacroReplacedArtPath(includePath.toString()));
            }
            writer.write(" : ");
            writer.write("runArtCompiler");
            writeNewline(writer);
            writer.write(".PHONY: runArtCompiler");
            writeNewline(writer);

            writer.write("runArtCompiler: ");
            Path tcJSFileName = getTCJSPath(artMakeFile);
            String tcJSPath = getMacroReplacedArtPath(tcJSFileName.toString());
            writer.write(tcJSPath);
            writeSpace(writer);
            List<String> dependencies = getArtFiles(tcJSFileName);
            for (String artDependency : dependencies) {
                writeSpace(writer);
                writer.write(artDependency);
            }
            writeSpace(writer);
            writeNewline(writer);
            writeTab(writer);
            MakefileWriter.writeMacroRef(writer, "JAVA");
            writer.write(" -jar ");
            MakefileWriter.writeMacroRef(writer, "ART_COMPILER");
            MakefileWriter.writeSpace(writer);
            writer.write("--tc");
            MakefileWriter.writeSpace(writer);
            writer.write(tcJSPath);
            writeSpace(writer);

            if (buildVariant == null || buildConfig == null || buildVariant.isBlank() || buildConfig.isBlank()) {
                // do nothing
            } else {
                writer.write("--buildVariants");
                writer.write("=");
                writer.write(buildVariant);
                MakefileWriter.writeSpace(writer);
                writer.write("--buildConfig");
                writer.write("=");
                MakefileWriter.writeQuote(writer);
                writer.write(buildConfig);
                MakefileWriter.writeQuote(writer);
                MakefileWriter.writeSpace(writer);
            }
            if (outputLocation != null) {
                writer.write("--out");
                writer.write("=");
                String outputPath = outputLocation.toString();
                outputPath = updatePathString(outputPath);
                writer.write(outputPath);

            }

        }

        private Path getTCJSPath(MakefileNode artMakeFile) {
            Path tcJSFileName = artMakeFile.getArtNode().getNodeFile();
            return tcJSFileName;
        }
    }


}
