/*
 * Collects, for each model mapping node, the make command, arguments and working directory needed
 * to build it, keyed by the label of the node's task. generate(rootTask) finds the node for a task
 * and passes it to generate(Node). That method reads the node's makefile config data, checks the
 * command, picks the make target and the build directory, and records an entry. When a check
 * fails, it reports an error to the generator's message list and skips the node. getRoots returns
 * the recorded entries in insertion order, and getBuildEntry finds one only when the path's string
 * form equals a task label.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.build;

import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.make.MakefileGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BuildInfo implements IBuildInfo {
    /**
     * Name of the makefile looked for in an internal node's configuration directory; if it is
     * missing, generate only warns and still records the entry.
     */
    static final String BATCH_MAKEFILE = "batch.mk";

    /**
     * Holds one node's build directory, command and arguments; getArguments returns the stored
     * array itself, so callers share it with this entry.
     */
    static class EntryImpl implements IBuildInfo.Entry {
        public EntryImpl(Path path, String command, String[] arguments) {
            this.command = command;
            this.arguments = arguments;
            this.location = path;
        }

        @Override
        public String getCommand() {
            return command;
        }

        @Override
        public String[] getArguments() {
            return arguments;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Location: ").append(location).append(System.lineSeparator());
            sb.append("Command: ").append(command).append(System.lineSeparator());
            sb.append("Arguments: ").append(Arrays.toString(arguments));
            return sb.toString();
        }

        final Path location;
        final String command;
        final String[] arguments;

        @Override
        public Path getLocation() {
            return location;
        }
    }

    protected final CPPGenerator generator;
    /**
     * Keyed by task label in generation order; a second node with the same label replaces the
     * earlier entry but keeps its original position.
     */
    protected final Map<String, IBuildInfo.Entry> entries = new LinkedHashMap<>();
    final Env env;
    protected final IRTModelLoader loader;
    protected final String outputLocation;
    protected MessageList messageList;

    public BuildInfo(CPPGenerator generator) {
        this.generator = generator;
        this.env = generator.getModelLoader().getEnv();
        this.loader = generator.getModelLoader();
        this.messageList = generator.getMessageList();
        this.outputLocation = null;
    }

    /**
     * Collect the build information from the model mapping designated by the
     * root task.
     */
    public final void generate(IModelBuildTask rootTask) {
        Node node = generator.getNode(rootTask);
        if (node != null) {
            generate(node);
        }
    }

    /**
     * Collect the build information from the model mapping starting at the
     * given node.
     */
    protected void generate(Node node) {
        MakefileGenerator.ConfigData configData = node.getConfigData();
        if (configData == null)
            return;
        // The call passes true for the boolean flags, along with the environment's RT Perl
        // variable.
        String command = configData.getMakeCommand(true, env.getRTPerlVariable(), true);
        if (!TextHelper.safeIsNotEmpty(command)) {
            messageList.formatError("Cannot find make command for the node %s", node.task.getLabel());
            return;
        }
        // A command that still starts with "$" is a variable reference that was not replaced by a
        // value, so the node gets no entry.
        if (command.startsWith("$")) {
            messageList.formatError("Make command references undefined variable: %s", command);
            return;
        }
        String rtsetup = env.getRTSetupVariable();
        // Paths.get(...).toString() rewrites the setup path in the platform's own path form before
        // it is passed into the make arguments.
        if (TextHelper.safeIsNotEmpty(rtsetup)) {
            rtsetup = Paths.get(rtsetup).toString();
        }

        // The BUILD option names the make target; when it is unset the target is "all".
        String makeTarget = (String) generator.getOption(ICPPGenerator.Option.BUILD);
        if (makeTarget == null)
            makeTarget = "all";

        List<String> arguments = configData.getMakeArguments(true, true, rtsetup, true, makeTarget);

        Path location;

        // External nodes build in their target container, or in the generator's OUTPUT_LOCATION
        // option when they have none; internal nodes build in a subdirectory named after the
        // target configuration.
        if (node.isExternal()) {
            location = node.getTargetContainer();
            if (location == null) {
                location = (Path) generator.getOption(ICPPGenerator.Option.OUTPUT_LOCATION);
            }
        } else {
            location = node.getTargetContainer().resolve(node.targetConfigurationName);
            // A missing batch makefile gives only a warning, and the entry below is still
            // recorded.
            if (!Files.exists(location.resolve(BATCH_MAKEFILE))) {
                messageList.formatWarning("Unable to find '%s' at %s", BATCH_MAKEFILE, location);
            }
        }
        entries.put(node.task.getLabel(), new EntryImpl(location, command, arguments.toArray(new String[0])));
    }

    @Override
    public Collection<IBuildInfo.Entry> getRoots() {
        return entries.values();
    }

    @Override
    public IBuildInfo.Entry getBuildEntry(Path path) {
        // Entries are keyed by task label, so the lookup uses the path's string form as that key.
        return entries.get(path.toString());
    }

}
