package com.ibm.xtools.modelcompiler.generator.cpp;

import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

/**
 * Entry point for clients that need a C++ generator without depending on its implementation.
 */
public class CPPGeneratorFacade {

	private CPPGeneratorFacade() {
	}

	/**
	 * Each call returns a new generator. A CPPGenerator instance can run generate only once.
	 */
	public static ICPPGenerator createCPPGenerator() {
		return new CPPGenerator();
	}
}
