package com.ibm.xtools.modelcompiler.generator.cpp;

/**
 * A helper that works for one generator.
 */
public interface ICPPGeneratorRef {

	public void setGenerator(ICPPGenerator generator);

	public ICPPGenerator getGenerator();
}
