/*
 * Defines the property keys read by the C++ transform, each built as a shared prefix, a dot and a
 * short name, so all keys share one namespace. Some of the general keys are also gathered into an
 * array for code that walks them together. The static helper reads one key from a property map and
 * treats anything other than a non-empty string as not set.
 */
package com.ibm.xtools.modelcompiler.core.tc;

import java.util.Map;

public class CCPropertyId
{
	/**
	 * Namespace root; every key below starts with this text.
	 */
	public static final String Prefix = "com.ibm.xtools.umldt.rt.transform.cpp";
	/**
	 * Appending the dot once here gives every key the form prefix.name, so BodyExtension becomes
	 * com.ibm.xtools.umldt.rt.transform.cpp.BodyExtension.
	 */
	private static final String PrefixDot = Prefix + ".";

	//General properties 
	public static final String BodyExtension = PrefixDot + "BodyExtension";
	public static final String CapsulesToTest = PrefixDot + "CapsulesToTest";
	public static final String CommonPreface = PrefixDot + "CommonPreface";
	public static final String CompileIndividually = PrefixDot + "CompileIndividually";
	public static final String DefaultArguments = PrefixDot + "DefaultArguments";
	public static final String GenerateClassInclusions = PrefixDot + "GenerateClassInclusions";    
	/**
	 * The stored key text is GenFullyQualifiedStateNames, shorter than the field name, so a search
	 * by key text must use the short form.
	 */
	public static final String GenerateFullyQualifiedStateNames = PrefixDot + "GenFullyQualifiedStateNames";
	public static final String HeaderExtension = PrefixDot + "HeaderExtension";
	public static final String IncludeFilename = PrefixDot + "IncludeFilename";
	/**
	 * Unlike its neighbours this field is not final, so its value can be reassigned at run time.
	 */
	public static String JetTransformationId = PrefixDot + "JetTransformationId";
	public static final String SourceSubdirectory = PrefixDot + "SourceSubdirectory";
	public static final String TestContainerName = PrefixDot + "TestContainerName";
	public static final String TestsRunnerName = PrefixDot + "TestsRunnerName"; 
	public static final String Threads = PrefixDot + "Threads"; 
	public static final String TopCapsule = PrefixDot + "TopCapsule";
	public static final String Translators = PrefixDot + "Translators";
	public static final String UnitName = PrefixDot + "UnitName";
	public static final String UnitSubdirectory = PrefixDot + "UnitSubdirectory";
	public static final String ShortUnitInclude = PrefixDot + "ShortUnitInclude";

	/**
	 * Holds 15 of the general keys above; GenerateFullyQualifiedStateNames, JetTransformationId,
	 * Translators and ShortUnitInclude are not in it, so code iterating this array does not see
	 * them.
	 */
	public static final String[] generalProperties = new String[]
	{
	   	BodyExtension,
		CapsulesToTest,
		CommonPreface,
		CompileIndividually,
		DefaultArguments,
		GenerateClassInclusions,
		HeaderExtension,
		IncludeFilename,
		SourceSubdirectory,
		TestContainerName,
		TestsRunnerName,
		Threads,   
		TopCapsule, 
	   	UnitName,
		UnitSubdirectory
	};  
	
	/**
	 * Keys for compile, link, make and library build settings, external project settings and
	 * constant definitions; none of them is collected into an array here.
	 */
	public static final String BuildLibraryArguments = PrefixDot + "BuildLibraryArguments";
	public static final String BuildLibraryCommand = PrefixDot + "BuildLibraryCommand";
	public static final String CommonPrefaceIfdef = PrefixDot + "CommonPrefaceIfdef";
	public static final String CompilationMakeArguments = PrefixDot + "CompilationMakeArguments";
	public static final String CompilationMakeCommand = PrefixDot + "CompilationMakeCommand";
	public static final String CompilationTopMakeCommand = PrefixDot + "CompilationTopMakeCommand";
	public static final String CompilationTopMakeArguments = PrefixDot + "CompilationTopMakeArguments";
	public static final String CompilationMakeInsert = PrefixDot + "CompilationMakeInsert";
	public static final String CompilationMakeType = PrefixDot + "CompilationMakeType";
	public static final String CompileArguments = PrefixDot + "CompileArguments";
	public static final String CompileCommand = PrefixDot + "CompileCommand";
	public static final String ExecutableName = PrefixDot + "ExecutableName";
	public static final String ExternalCommand = PrefixDot + "ExternalCommand";
	public static final String ExternalCleanCommand = PrefixDot + "ExternalCleanCommand";
	public static final String ExternalContainer = PrefixDot + "ExternalContainer";
	public static final String ExternalConfigurationName = PrefixDot + "ExternalConfigurationName";
	public static final String GenerateMakefileForExternalProject = PrefixDot + "GenerateMakefileForExternalProject";
	public static final String InclusionPaths = PrefixDot + "InclusionPaths";
	public static final String Libraries = PrefixDot + "Libraries";
	public static final String LibraryName = PrefixDot + "LibraryName";
	public static final String LinkArguments = PrefixDot + "LinkArguments";
	public static final String LinkCommand = PrefixDot + "LinkCommand";
	public static final String LinkOrder = PrefixDot + "LinkOrder";
	public static final String TargetConfiguration = PrefixDot + "TargetConfiguration";
	public static final String TargetServicesLibrary = PrefixDot + "TargetServicesLibrary";
	public static final String UseAbsolutePaths = PrefixDot + "UseAbsolutePaths";
	public static final String UseGenericToolChain = PrefixDot + "UseGenericToolChain";
	public static final String UserLibraries = PrefixDot + "UserLibraries";    
	public static final String UserObjectFiles = PrefixDot + "UserObjectFiles";
	/**
	 * The key text is SupportFileArtifacts, without the For that appears in the field name.
	 */
	public static final String SupportForFileArtifacts = PrefixDot + "SupportFileArtifacts";                
	public static final String ConstantDefinitions = PrefixDot + "ConstantDefinitions";
	public static final String ConstantProvider = PrefixDot + "ConstantProvider";
	
	/**
	 * The field name is not the key text here: GenerateEmptyCode is stored as GenEmpty, and
	 * CppLanguagePreference two lines below is stored as CppCodeStandard.
	 */
	public static final String GenerateEmptyCode = PrefixDot + "GenEmpty";
	public static final String CapsuleFactory = PrefixDot + "CapsuleFactory";
	public static final String CppLanguagePreference = PrefixDot + "CppCodeStandard";
	
	public static final String FastLaneForFrequent = PrefixDot + "FastLaneForFrequent"; 
	public static final String ContextSensitiveLibraryBuild = PrefixDot + "ContextSensitiveLibraryBuild";
	
	/**
	 * Returns the value only when it is a String of length at least one, so a missing key, a
	 * non-String value such as Integer 5, and an empty string all give null, and callers need only
	 * one null test for not set. A null map throws NullPointerException at props.get.
	 */
	public static String getStringProperty(Map<String, ?> props, Object id) {
		Object tmp = props.get(id);
		return (tmp instanceof String && ((String) tmp).length() != 0) ? (String) tmp : null;
	}	
	
}
