/*
 * Holds the literal sets for the C++ transform's enumeration properties, plus helpers that convert
 * code-standard values between three forms. The forms are display literals ("C++ 17"), a
 * preference form ("c++17") and an integer (17). getCppCodeStandard parses either string form to
 * the integer, getStdNumberString turns the integer back into a number string, and
 * cppCodeStandardPref2TCJS maps preference strings to display literals. getKeywords gathers the
 * enum type names and their literals.
 */
package com.hcl.xtools.transform.tcjs.impl.cpp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ICPPEnums {
	final static String 
		LIBRARY="Library",
		EXTERNAL_LIBRARY="ExternalLibrary",
		EXECUTABLE="Executable",
		TEST_EXECUTABLE="TestExecutable";
	final static String [] CppTransformType={
		LIBRARY,
		EXTERNAL_LIBRARY,
		EXECUTABLE,
		TEST_EXECUTABLE			
	};
	final static String
		CLEAR_CASE_CLEARMAKE="ClearCase_clearmake",
		CLEAR_CASE_OMAKE="ClearCase_omake",
		GNU_MAKE="GNU_make",
		MS_NMAKE="MS_nmake",
		UNIX_MAKE="Unix_make",
		DEFAULT_MAKE="Default"
	;
	final static String [] MakeType = {
		CLEAR_CASE_CLEARMAKE, 
		CLEAR_CASE_OMAKE,
		GNU_MAKE, 
		MS_NMAKE, 
		UNIX_MAKE, 
		DEFAULT_MAKE
	};

	
	final static String 
		DOXYGEN_JAVA_DOC="Doxygen_JavaDoc",
		DOXYGEN_QT="Doxygen_QT",
		DEFAULT="Default";
	final static String[] CppDocCommentStyle={
			DOXYGEN_JAVA_DOC,
			DOXYGEN_QT, 
			DEFAULT			
	}; 

	
	final static String STANDALONE="Standalone",  TARGET_RTS="TargetRTS";
	final static String [] CppEnvironment={STANDALONE, TARGET_RTS};
	

	final static String
		CPP_23="C++ 23",
		CPP_20="C++ 20",
		CPP_17="C++ 17",
		CPP_14="C++ 14",
		CPP_11="C++ 11",
		CPP_98="C++ 98",
		CPP_OLD="Older than C++ 11",
		CPP_98_OLD="Older than C++ 98";

	/**
	 * CPP_OLD is not in this array, so "Older than C++ 11" is recognised only by
	 * getCppCodeStandard's explicit check.
	 */
	final static String[] CppCodeStandard= {
			CPP_23, CPP_20, CPP_17, CPP_14, CPP_11, CPP_98, CPP_98_OLD
	};
	
	final static String
		CPP_23_PREF="c++23",
		CPP_20_PREF="c++20",
		CPP_17_PREF="c++17",
		CPP_14_PREF="c++14",
		CPP_11_PREF="c++11",
		CPP_98_PREF="c++98",
		PRE_CPP_11_PREF="pre-c++11",
		PRE_CPP_98_PREF="pre-c++98";

	final static int defaultCppCodeStandard=17;
	final static int undefinedCppCodeStandard=-1;
	
	/**
	 * Both values are below 11, so getStdNumberString's >=11 test never reaches them; each maps to
	 * "98" instead.
	 */
	final static int preCpp98=9,cpp98=10;

	final static String CPP_DEFAULT= CPP_17;
	
	
	static String getStdNumberString(int cppCodeStandard) {
		if (cppCodeStandard==cpp98 || cppCodeStandard ==preCpp98) 
			return "98";
		// Example: 17 -> "17", while 5 or -1 -> null.
		if (cppCodeStandard>=11) 
			return String.valueOf(cppCodeStandard);
		return null;
	}
	
	static int getCppCodeStandard( String value) {
		if (value==null || value.isEmpty()) {
			return undefinedCppCodeStandard;
		}
		if( PRE_CPP_98_PREF.equals(value)|| CPP_98_OLD.equals(value))
			return preCpp98;
		if (CPP_98_PREF.equals(value) || CPP_98.equals(value) || 
				PRE_CPP_11_PREF.equals(value)|| CPP_OLD.equals(value))
			return cpp98;

		String cs=value;
				
		// Example: "c++20" (length 5) and "C++ 20" (length 6) both give cs="20", and "C++ 20" is
		// in CppCodeStandard, so the result is 20. "c++9" keeps cs unchanged, no literal matches,
		// and the result is -1.
		if (value.startsWith("c++") && value.length()==5) {
			cs=value.substring(3,5);
		}
		else
		if (value.startsWith("C++ ") && value.length()==6) {
			cs=value.substring(4,6);
		}
		List<String> enumLiterals = Arrays.asList(CppCodeStandard);
		if( !enumLiterals.contains("C++ "+cs) )
			return -1;
		
		// This line is only reached when "C++ "+cs is a listed literal, so cs is always a
		// two-digit number here.
		return Integer.parseInt(cs);
	}
	
	static String cppCodeStandardPref2TCJS(String value) {
		if (value==null || value.isEmpty()) 
			return CPP_DEFAULT;
		if( value.startsWith("c++")) {
			// Example: "c++20" -> "C++ 20". Values such as "pre-c++11" do not start with "c++" and
			// go on to the checks below.
			return value.replace("c++","C++ ");			
		}
		if (PRE_CPP_98_PREF.equals(value)) {
			return CPP_98_OLD;
		}
		if (PRE_CPP_11_PREF.equals(value)) {
			return CPP_98;
		}
		// Any other non-empty string falls back to "C++ 17".
		return CPP_DEFAULT;
	}
	
	
	static String getDefaultValue(String property ) {
		
		// A null property throws NullPointerException here. CompilationMakeType deliberately
		// yields null, like any unknown id.
		switch (property) {
		case "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType":
			return null;
		case "com.ibm.xtools.umldt.rt.transform.Type":
			return EXECUTABLE;
		case "com.ibm.xtools.umldt.rt.transform.Environment":
			return TARGET_RTS;
		case "com.ibm.xtools.umldt.rt.transform.DocCommentStyle":
			return DEFAULT;
		default: 
		}	
		return null;
	}

	static String[] getKeywords() {
		// Lists the four type names first, then the literals of MakeType, CppDocCommentStyle,
		// CppEnvironment and CppTransformType. "Default" appears twice, once from MakeType and
		// once from CppDocCommentStyle.
		List<String> result=new ArrayList<String>();
		result.add("MakeType");
		result.add("CppDocCommentStyle");
		result.add("CppTransformType");
		result.add("CppEnvironment");
		
		result.addAll(Arrays.asList(MakeType));
		result.addAll(Arrays.asList(CppDocCommentStyle));
		result.addAll(Arrays.asList(CppEnvironment));
		result.addAll(Arrays.asList(CppTransformType));
		return result.toArray(new String[0]);
	}
}
