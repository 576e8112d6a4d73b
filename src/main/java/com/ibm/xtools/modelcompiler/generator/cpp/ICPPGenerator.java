/*
 * Declares the contract for a C++ code generator: callers attach a message list and a model
 * loader, set options keyed by the nested Option enum, then call generate and read results such as
 * build info, makefiles and the output location. The message-list, loader and option setters
 * return the generator, so configuration calls can be chained before generate.
 */
package com.ibm.xtools.modelcompiler.generator.cpp;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPGenFilter;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPTransformer;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public interface ICPPGenerator {
    /**
     * Name constant for the clang-tidy tool, reachable by implementers and callers without an
     * instance.
     */
    String CLANG_TIDY = "clang-tidy";

    public ICPPGenerator setMessageList(MessageList messageList);
    public MessageList getMessageList();

    public ICPPGenerator setModelLoader(IModelLoader loader);
    public IModelLoader getModelLoader();

    /**
     * The value is passed as an Object; the clazz of the matching Option records which type
     * callers are expected to supply.
     */
    public ICPPGenerator setOption(Option option, Object value);
    public Map<Option, Object> getOptions();

    /**
     * The result type is inferred at the call site, so the caller must ask for the type the option
     * was set with; for example MCRefactoringData.get reads COLLECT_REFACTOR_DATA directly into an
     * MCRefactoringData.
     */
    public <T> T getOption(Option option);

    public void generate();

    public IBuildInfo getBuildInfo();
    public void setFilter(ICPPGenFilter filter);

    public ICPPGenerator clone();

    public void setAnalysisMode(boolean mode);

    public void setGenerateImplementation(boolean value);

    public Set<Path> getMakefiles();

    public void setCodeStandard(String codeStandard);

    public boolean isNewCPPCodeGenStd();

    public ICPPTransformer getCPPTransformerART();
    public void setCPPTransformerART(ICPPTransformer cppTransformerART);

    public ICPPTransformer getCPPTransformerUML();
    public void setCPPTransformerUML(ICPPTransformer cppTransformerUML);

    public Path getOutputLocation();

    /**
     * Each constant carries the class of value it is meant to hold: 17 Boolean flags, 10 String
     * settings, one Path, two OutputStream sinks and one MCRefactoringData collector.
     */
    static enum Option {
        C_MODE(Boolean.class),
        ADD_MISSING_DEPENDENCIES(Boolean.class),
        OUTPUT_LOCATION(Path.class),
        CHECK_MISSING_OUTGOING_TRANSITION(Boolean.class),
        IGNORE_CODEGEN_WARNIGNS(Boolean.class),
        INCLUSIVE_MAKEFILE(Boolean.class),
        GENERATE_MAKEFILES(Boolean.class),
        GENERATE_SOURCES(Boolean.class),
        GENERATE_FOR_EXPORT(Boolean.class),
        GENERATE_MODEL_RULES(String.class),
        MAKEFILE_BUILD_INFO_RULES(String.class),
        LIST_TC_INFO(String.class),
        BUILD(String.class),
        EXPORT_ART(Boolean.class),
        GENERATE_BUILD_INFO(Boolean.class),
        SOURCE_OVERWRITE(Boolean.class),
        DISABLE_VALIDATION(Boolean.class),
        DISABLE_TC_VALIDATION(Boolean.class),
        DISABLE_SOURCE_VALIDATION(Boolean.class),
        WRITE_MAP_INFO(String.class),
        GENERATE_CDT_PROJECT_INFO(String.class),
        GENERATE_STD_INCLUDE_PATHS(Boolean.class),
        GENERATE_SYNC_MAP(String.class),
        GENERATE_CHECKSUM_INFO(OutputStream.class),
        ORGANIZE_SOURCES(OutputStream.class),
        /**
         * Read back by MCRefactoringData.get, which encodes the collector found here or returns
         * null when there is none.
         */
        COLLECT_REFACTOR_DATA(MCRefactoringData.class),
        CPLUSPLUS_CODE_STD_DEFAULT(String.class),
        CODE_COMPLIANCE_CLANG_TIDY(Boolean.class),
        AUTO_COMPUTE_ABSTRACT_PROPERTY(Boolean.class),
        BUILD_VARIANT_SCRIPT(String.class),
        BUILD_CONFIG(String.class);

        /**
         * Expected value type for this option; the enum only records it and checks nothing.
         */
        public final Class<?> clazz;

        private Option(Class<?> clazz) {
            this.clazz = clazz;
        }
    }
}
