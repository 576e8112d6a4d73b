/*
 * Describes the C++ transform's properties to the script layer. The constructor reflects over the
 * public static String fields of ICPPProperties. It maps each field name (short name) to its value
 * (long id) and back, keeps the long ids in an ordered set, and records aliases. Each type query
 * first normalises its argument through longName and then matches fixed id lists. Default values
 * sit behind a static, replaceable DefaultValueAccessor seeded by the nested Defaults class and
 * shared by all instances. Enumeration properties map to the arrays and type names in ICPPEnums,
 * whose constants are also pushed into script bindings.
 */
package com.hcl.xtools.transform.tcjs.impl.cpp;

import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;
import com.hcl.xtools.transform.tcjs.impl.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

public class CPPDescriptor implements ITCDescriptor {

	public static final String CPP_TRANSFORM_ID = "com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform";
	final Map<String,String> short2long=new HashMap<>();
	/**
	 * When several fields hold the same value, the last one reflected overwrites the others, so
	 * shortName returns that last name.
	 */
	final Map<String,String> long2short=new HashMap<>();	
	/**
	 * Long ids in reflection order; a value shared by several fields appears once.
	 */
	final Set<String> allProperties=new LinkedHashSet<String>();
	/**
	 * Maps an alias field name to the name of the field reflected just before it with the same
	 * value.
	 */
	final Map<String,String> name2Alias=new HashMap<>();
	
	public CPPDescriptor() {
		super();
	
		// Remembers the previously accepted field so that a repeat of its value can be recorded as
		// an alias.
		String prevValue="";
		String prevName="";
		
		for(Field f: ICPPProperties.class.getDeclaredFields()) {
			
			try {
				int modifiers = f.getModifiers();
				// Only public static String fields count as properties; all other fields are
				// skipped.
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && f.getType()==String.class) {
					String name=f.getName();
					// The value is read before any map is touched, so a field whose read throws is
					// skipped without leaving partial entries.
					String value=(String) f.get(null);
					short2long.put(name,value);
					long2short.put(value, name);
					allProperties.add(value);
					// a field repeating the previous field's value is an alias of it
					if (prevValue.equals(value)) {
						// Example: fields A="x" then B="x" give name2Alias B->A, while long2short
						// ends with x->B.
						name2Alias.put(name, prevName);						
					}
					prevValue=value;
					prevName=name;
				} 
			}catch(Exception xcp) { 
				
			}
		}	
	}

	/**
	 * @return short (tcjs) names of all properties declared in ICPPProperties
	 */
	public static String[] getCPPProperties() {
		// Uses the same filter as the constructor but only returns field names, aliases included.
		// It builds no maps, so it works without an instance.
		return Arrays.stream(ICPPProperties.class.getDeclaredFields())
				.filter(f -> Modifier.isPublic(f.getModifiers()) && Modifier.isStatic(f.getModifiers()) && f.getType() == String.class)
				.map(Field::getName).toArray(String[]::new);
	}

	public String getId() {
		return CPP_TRANSFORM_ID;
	}
	public String getName() {
		return "CPP_TRANSFORM";
	}

	public String shortName(String id) {
		// An unknown id comes back unchanged, so callers may pass either form.
		return long2short.getOrDefault(id, id);
	}

	public String longName(String prop) {
		// Every type query normalises through this: a short name becomes its id, and an id or
		// unknown string passes through as is.
		return short2long.getOrDefault(prop, prop);
	}

	@Override
	public boolean isValidProperty(String property) {
		// Accepts a short name or a long id; alias names are field names, so they pass too.
		if (! short2long.containsKey(property) && ! long2short.containsKey(property))  
			return false;
		return true;		
	}
	@Override
	public boolean isMultiline(String prop) {
		prop=longName(prop);
		if ("com.ibm.xtools.umldt.rt.transform.Copyrighttext".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert".equals(prop) ||
			"CONFIG_DOCUMENTATION".equals(prop)
			) 
			return true;
		return false;
	}
	@Override
	public boolean isStringList(String prop) {
		// Six ids whose values are lists of strings.
		prop=longName(prop);
		if ("com.ibm.xtools.umldt.rt.transform.cpp.InclusionPaths".equals(prop) || 
			"com.ibm.xtools.umldt.rt.transform.cpp.UserLibraries".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.UserObjectFiles".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.Libraries".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.ConstantDefinitions".equals(prop))
				return true;
		return false;
	}

	@Override
	public boolean isEnumeration(String prop) {
		prop=longName(prop);
		// These are the same four ids that getEnumLiterals and getEnumType switch on; keep all
		// three in step.
		if( "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.Type".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.Environment".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.DocCommentStyle".equals(prop)
			)
			return true;
		return false;
	}
	@Override
	public boolean isBoolean(String prop) {
		prop=longName(prop);
		// Twelve of these ids have a Boolean entry in Defaults. ManagingTargetConfiguration has
		// none, so the built-in accessor returns null for it.
		if( "com.ibm.xtools.umldt.rt.transform.ManagingTargetConfiguration".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.SupportFileArtifacts".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.GenerateMakefileForExternalProject".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.UseAbsolutePaths".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.Abstract".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.GenUserCodeQualifiers".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.GenFullyQualifiedStateNames".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.UseGenericToolChain".equals(prop) ||
			"com.ibm.xtools.umldt.rt.transform.cpp.ShortUnitInclude".equals(prop) 
			)
			return true;
		return false;
	}
	
	@Override
	public void contributeBindings(Bindings bindings) {
		// Passes the ICPPEnums class to the Utils helper, and the bindings receive whatever that
		// helper takes from it.
		Utils.constantsToBinding(bindings, ICPPEnums.class);
	}

	@Override
	public Set<String> getAllProperties() {
		// Read-only view of the live set: callers cannot add to it, and it iterates in reflection
		// order.
		return Collections.unmodifiableSet(allProperties);
	}


	/**
	 * Built-in accessor installed at class load. Its map is static, so set() changes the defaults
	 * seen by every descriptor.
	 */
	static final class Defaults implements DefaultValueAccessor {
		static Map<String, Object> defaults = new HashMap<>();

		static {
			defaults.put("com.ibm.xtools.umldt.rt.transform.Language", "C++");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", "UnitName");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions", Boolean.TRUE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.BodyExtension", "cpp");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.HeaderExtension", "h");
			defaults.put("com.ibm.xtools.umldt.rt.transform.TargetConfigurationName", "default");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually", Boolean.TRUE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", "-s");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand", "$defaultMakeCommand");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryCommand", "$(AR_CMD)");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", "$(LD)");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", "${RSA_RT_HOME}/C++/TargetRTS");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", "executable$(EXEC_EXT)");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", "library$(LIB_EXT)");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UseGenericToolChain", Boolean.TRUE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TestContainerName", "TestContainer");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TestsRunnerName", "TestsRunner");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.SupportFileArtifacts", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.GenUserCodeQualifiers", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.GenFullyQualifiedStateNames", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.Abstract", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent", Boolean.FALSE);
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.GenerateMakefileForExternalProject", Boolean.FALSE );
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.ShortUnitInclude", Boolean.FALSE);
		    defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UseAbsolutePaths", Boolean.FALSE);
		    defaults.put("CONFIG_DOCUMENTATION", "");	
			defaults.put("CONTEXT_TARGET_CONTAINER", "");	
			defaults.put("com.ibm.xtools.umldt.rt.transform.Copyrighttext", "");	
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryArguments", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CapsuleFactory", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeArguments", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeCommand", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.DefaultArguments", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LinkOrder", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory", "");
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UnitSubdirectory", "");

			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty", "");
			// Same text as ICPPEnums.CPP_17, which is also CPP_DEFAULT.
			defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CppCodeStandard", "C++ 17");
			
		}

		public Object get(String id) {
			return defaults.get(id);
		}

		public void set(String id, Object value) {
			defaults.put(id, value);
		}
	}

	/**
	 * Reads and writes defaults by long id; registerDefaultValues can swap in another
	 * implementation.
	 */
	static public interface DefaultValueAccessor {
		public  Object get(String id);
		public  void set(String id, Object value);
	};
	/**
	 * Static and replaceable, so a swap affects every instance, including the fallback used by
	 * ArtCPPDescriptor.
	 */
	static DefaultValueAccessor daccessor = new Defaults();
	public Object getDefaultValue(String id) {
		// With no accessor registered, every id yields null and no error is raised.
		return daccessor!=null? daccessor.get(id):null;
	}
	public void setDefaultValue(String id, Object value) {
		if(daccessor!=null)
			daccessor.set(id,value);
	}
	/**
	 * Passing null disables defaults: getDefaultValue then returns null and setDefaultValue does
	 * nothing.
	 */
	public static void registerDefaultValues(DefaultValueAccessor accessor) {
		CPPDescriptor.daccessor=accessor;			
	}

	@Override
	public String[] getEnumLiterals(String prop) {
		// Null is checked first because switching on a null String throws NullPointerException.
		if (prop==null) return null;
		prop=longName(prop);
		// Returns the ICPPEnums arrays themselves, not copies, so a caller writing into the result
		// changes them for everyone.
		switch (prop) {
		case "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType":
			return ICPPEnums.MakeType;
		case "com.ibm.xtools.umldt.rt.transform.Type":
			return ICPPEnums.CppTransformType;
		case "com.ibm.xtools.umldt.rt.transform.Environment":
			return ICPPEnums.CppEnvironment;
		case "com.ibm.xtools.umldt.rt.transform.DocCommentStyle":
			return ICPPEnums.CppDocCommentStyle;
		default: 
		}	
		return null;
	}
	
	@Override
	public String getEnumType(String prop) {
		// Gives the name of the matching ICPPEnums array, e.g. Environment -> "CppEnvironment";
		// these are the names getKeywords lists first.
		if (prop==null) return null;
		prop=longName(prop);
		
		switch (prop) {
		case "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType":
			return "MakeType";
		case "com.ibm.xtools.umldt.rt.transform.Type":
			return "CppTransformType";
		case "com.ibm.xtools.umldt.rt.transform.Environment":
			return "CppEnvironment";
		case "com.ibm.xtools.umldt.rt.transform.DocCommentStyle":
			return "CppDocCommentStyle";
		default: 
		}	
		return null;
	}
	
	@Override
	public String translatePropertyAlias(String prop) {
		// Only alias field names are translated, e.g. B -> A from the constructor example. Every
		// other string, long ids included, comes back unchanged.
		return name2Alias.getOrDefault(prop, prop);
	}
}
