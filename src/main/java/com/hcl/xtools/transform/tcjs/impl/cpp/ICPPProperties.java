/*
 * Declares the string keys under which settings for C++ generation are stored and looked up, kept
 * in one interface so that every class that implements or references it uses the same IDs. Each
 * field is implicitly public, static and final because it is declared in an interface. Each value
 * is a compile-time constant, so Java copies it into every class that uses it; after changing a
 * string, those classes must be recompiled or they keep the old key. Most keys sit in a dotted
 * namespace, some with a ".cpp" segment and some without, while a few are plain words. Several
 * pairs of fields hold identical strings and therefore name one and the same setting.
 */
package com.hcl.xtools.transform.tcjs.impl.cpp;

/**
 * Property IDs used by the C++ transformation.
 */
public interface ICPPProperties {
    /**
     * <p>Common prefix for the property IDs of CPP generation.</p>
     */
     String prefix = "com.ibm.xtools.umldt.rt.transform.cpp";
     /**
      * Unlike prefix, this value ends with a dot, so a suffix can be concatenated directly to form
      * a full key with no separator to add. For example, appending "Foo" gives the prefix text
      * followed by "Foo".
      */
     String sourceLanguagePrefix = "com.ibm.xtools.umldt.rt.transform.SourceLanguage.";

     /**
      * This key lacks the ".cpp" segment found in keys such as jetTransformationId; both forms
      * occur throughout, so a new or edited key must match the exact string rather than be assumed
      * to start with prefix.
      */
     String codeSyncEnabled = "com.ibm.xtools.umldt.rt.transform.CodeSyncEnabled";

     String jetTransformationId = "com.ibm.xtools.umldt.rt.transform.cpp.JetTransformationId";

     String createTargetProject = "com.ibm.xtools.umldt.rt.transform.ManagingTargetConfiguration";

     String targetRestriction = "com.ibm.xtools.umldt.rt.transform.TargetRestriction";

     String sourceRestriction = "com.ibm.xtools.umldt.rt.transform.SourceRestriction";

     String targetConfiguration = "com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration";

     String targetConfigurationName = "com.ibm.xtools.umldt.rt.transform.TargetConfigurationName";

     String targetLocation = "com.ibm.xtools.umldt.rt.transform.TargetLocation";

     String externalContainer = "com.ibm.xtools.umldt.rt.transform.cpp.ExternalContainer";

     String sourceSubdirectory = "com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory";

     String unitSubdirectory = "com.ibm.xtools.umldt.rt.transform.cpp.UnitSubdirectory";

     String language = "com.ibm.xtools.umldt.rt.transform.Language";

     String docCommentStyle = "com.ibm.xtools.umldt.rt.transform.DocCommentStyle";

     String type = "com.ibm.xtools.umldt.rt.transform.Type";

     String testContainerName = "com.ibm.xtools.umldt.rt.transform.cpp.TestContainerName";

     String testsRunnerName = "com.ibm.xtools.umldt.rt.transform.cpp.TestsRunnerName";

     String inclusionPaths = "com.ibm.xtools.umldt.rt.transform.cpp.InclusionPaths";

     String isAbstract = "com.ibm.xtools.umldt.rt.transform.Abstract";

     /**
      * Holds exactly the same string as targetProject below, so reading or writing either name
      * touches a single setting; changing only one of the two values would silently split them
      * into separate settings.
      */
     String targetFolder = "CONTEXT_TARGET_CONTAINER";

     String targetProject = "CONTEXT_TARGET_CONTAINER";

     /**
      * Like targetFolder and sources, this key has no dotted namespace, so its uniqueness rests on
      * the bare word alone.
      */
     String documentation = "CONFIG_DOCUMENTATION";

     /**
      * Holds the same string as targetServicesLibrary further down, so both fields address one
      * setting and must be changed together to stay in step.
      */
     String targetRTSLocation = "com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary";

     String genEmpty = "com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty";

     String generateClassInclusions = "com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions";

     String userLibraries = "com.ibm.xtools.umldt.rt.transform.cpp.UserLibraries";

     String userObjectFiles = "com.ibm.xtools.umldt.rt.transform.cpp.UserObjectFiles";

     String unitName = "com.ibm.xtools.umldt.rt.transform.cpp.UnitName";

     String shortUnitInclude = "com.ibm.xtools.umldt.rt.transform.cpp.ShortUnitInclude";

     String includeFilename = "com.ibm.xtools.umldt.rt.transform.cpp.IncludeFilename";

     String useAbsolutePaths = "com.ibm.xtools.umldt.rt.transform.cpp.UseAbsolutePaths";

     String libraries = "com.ibm.xtools.umldt.rt.transform.cpp.Libraries";

     String precompiledLibrary = "com.ibm.xtools.umldt.rt.transform.cpp.PrecompiledLibrary";

     String fastLaneForFrequent = "com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent";

     /**
      * A bare lowercase word rather than a namespaced ID, so it is the one key here that could
      * match a short name used elsewhere.
      */
     String sources = "sources";

     String cppCodeStandard = "com.ibm.xtools.umldt.rt.transform.cpp.CppCodeStandard";

     /**
      * From here on the explicit final modifier is redundant, since interface fields are final
      * anyway; these fields behave exactly like the earlier ones declared without it.
      */
     final String copyrightText = "com.ibm.xtools.umldt.rt.transform.Copyrighttext";

     final String compileCommand = "com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand";

     final String compileArguments = "com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments";

     final String prerequisites = "com.ibm.xtools.umldt.rt.transform.Prerequisites";

     final String progesssData = "com.ibm.xtools.umldt.rt.transform.ProgressData";

     final String linkCommand = "com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand";

     final String linkArguments = "com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments";

     final String libraryName = "com.ibm.xtools.umldt.rt.transform.cpp.LibraryName";

     final String headerExtension = "com.ibm.xtools.umldt.rt.transform.cpp.HeaderExtension";

     final String bodyExtension = "com.ibm.xtools.umldt.rt.transform.cpp.BodyExtension";

     final String executableName = "com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName";

     final String environment = "com.ibm.xtools.umldt.rt.transform.Environment";

     /**
      * This key, compilationMakeCommand, compilationMakeArguments and compilationMakeInsert share
      * the CompilationMake stem; the two make aliases below reuse two of these strings rather than
      * adding new keys.
      */
     final String compilationMakeType = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType";

     final String compilationMakeCommand = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand";

    /** Same ID as {@link #compilationMakeCommand}. */
     final String makeCommand = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand";

     final String compilationMakeArguments = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments";

    /** Same ID as {@link #compilationMakeArguments}. */
     final String makeArguments = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments";

     final String compilationMakeInsert = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert";

     final String threads = "com.ibm.xtools.umldt.rt.transform.cpp.Threads";

     final String externalConfigurationName = "com.ibm.xtools.umldt.rt.transform.cpp.ExternalConfigurationName";

     final String buildLibraryCommand = "com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryCommand";

     final String buildLibraryArguments = "com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryArguments";

     final String linkOrder = "com.ibm.xtools.umldt.rt.transform.cpp.LinkOrder";

     final String externalCommand = "com.ibm.xtools.umldt.rt.transform.cpp.ExternalCommand";

     final String externalCleanCommand = "com.ibm.xtools.umldt.rt.transform.cpp.ExternalCleanCommand";

     final String contextSensitiveLibraryBuild = "com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild";

     final String generateMakefileForExternalProject = "com.ibm.xtools.umldt.rt.transform.cpp.GenerateMakefileForExternalProject";

     final String topCapsule = "com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule";

     final String genFullyQualifiedStateNames = "com.ibm.xtools.umldt.rt.transform.cpp.GenFullyQualifiedStateNames";

     final String genUserCodeQualifiers = "com.ibm.xtools.umldt.rt.transform.GenUserCodeQualifiers";

     final String supportForFileArtifacts = "com.ibm.xtools.umldt.rt.transform.cpp.SupportFileArtifacts";

     final String capsulesToTest = "com.ibm.xtools.umldt.rt.transform.cpp.CapsulesToTest";

     /**
      * Same string as targetRTSLocation, so the two constants are interchangeable; keep their
      * values identical if either is edited.
      */
     final String targetServicesLibrary = "com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary";

     final String constantDefinitions = "com.ibm.xtools.umldt.rt.transform.cpp.ConstantDefinitions";

     final String defaultArguments = "com.ibm.xtools.umldt.rt.transform.cpp.DefaultArguments";

     /**
      * Distinct from compilationMakeCommand only by the "Top" segment, so the two keys stay
      * separate settings despite the similar names.
      */
     final String compilationTopMakeCommand = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeCommand";

     final String compilationTopMakeArguments = "com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeArguments";

     final String capsuleFactory = "com.ibm.xtools.umldt.rt.transform.cpp.CapsuleFactory";

     final String constantProvider = "com.ibm.xtools.umldt.rt.transform.cpp.ConstantProvider";

     final String translators = "com.ibm.xtools.umldt.rt.transform.cpp.Translators";

     final String useGenericToolChain = "com.ibm.xtools.umldt.rt.transform.cpp.UseGenericToolChain";

     final String compileIndividually = "com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually";

     final String commonPreface = "com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface";

     /**
      * Its string begins with the full text of commonPreface, so any code that matches keys by
      * string prefix would treat both keys as matches.
      */
     final String commonPrefaceIfdef = "com.ibm.xtools.umldt.rt.transform.cpp.CommonPrefaceIfdef";
}
