package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Transition;

/**
 * Transition cycle checker that reports its errors to a machine analyzer.
 */
class PassiveStatemachineGeneratorMachineAnalyzerClosure extends TransitionCycleChecker {
	/**
	 * Creates a checker reporting to the specified machine analyzer.
	 */
	PassiveStatemachineGeneratorMachineAnalyzerClosure(PassiveStatemachineGenerator.MachineAnalyzer analyzer) {
		super();
		this.analyzer = analyzer;
	}

	@Override
	protected void reportError(Transition transition, String message) {
		// Errors go to the analyzer rather than being reported here.
		analyzer.addError(transition, message);
	}

	@Override
	protected boolean isCheckTransitionCycleEnabled() {
		// The analyzer's generator setting turns cycle checking on or off.
		return analyzer.generator.isCheckTransitionCycleEnabled();
	}

	private final PassiveStatemachineGenerator.MachineAnalyzer analyzer;
}
