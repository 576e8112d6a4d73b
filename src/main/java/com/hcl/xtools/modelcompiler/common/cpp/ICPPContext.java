package com.hcl.xtools.modelcompiler.common.cpp;

/**
 * Context for CPPGenerator
 */
public interface ICPPContext {
}
