package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.ibm.xtools.modelcompiler.common.eval.IConstantEvaluator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;

/**
 * Constant evaluator of a generator run, based on the {@link ConstantFolder}. Values of named
 * constants are kept so that each one is folded (and reported) once.
 */
public class ConstantEvaluator implements IConstantEvaluator {

	final CPPGenerator generator;
	/**
	 * Shared by every folder of the run. Keys are constant names (String) or model elements. While
	 * a value is being folded its entry holds ConstantFolder.recursive.
	 */
	final Map<Object, Integer> known = new HashMap<Object, Integer>();

	public ConstantEvaluator(CPPGenerator generator) {
		this.generator = generator;
	}

	/**
	 * Synchronized because folders read and write the shared HashMap, including the in-progress
	 * marker.
	 */
	@Override
	public synchronized int evaluate(String expression, Classifier context, Element element) {
		return new ConstantFolder(expression, context, element, generator, known).evaluate();
	}
}
