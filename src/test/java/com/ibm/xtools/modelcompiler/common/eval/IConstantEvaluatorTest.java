/*
 * Tests the static limit getters of IConstantEvaluator on string literal bounds of a parameter
 * added to one operation of a fresh class, using an evaluator lambda that records each expression
 * it receives.
 */
package com.ibm.xtools.modelcompiler.common.eval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;

public class IConstantEvaluatorTest {

	final Class context = UMLFactory.eINSTANCE.createClass();
	final Operation operation = context.createOwnedOperation("op", null, null);
	final List<String> evaluated = new ArrayList<>();
	/**
	 * Checks that the class passed as context arrives unchanged, logs the expression and always
	 * answers 7, so a result of 7 marks an evaluated bound.
	 */
	final IConstantEvaluator evaluator = (expression, ctx, element) -> {
		assertEquals(context, ctx);
		evaluated.add(expression);
		return 7;
	};

	Parameter parameter(String lower, String upper) {
		Parameter p = operation.createOwnedParameter("p", null);
		if (lower != null) {
			((LiteralString) p.createLowerValue(null, null, UMLPackage.Literals.LITERAL_STRING)).setValue(lower);
		}
		if (upper != null) {
			((LiteralString) p.createUpperValue(null, null, UMLPackage.Literals.LITERAL_STRING)).setValue(upper);
		}
		return p;
	}

	@Test
	public void literalsAreReadAndOtherExpressionsEvaluated() {
		Parameter p = parameter("2", " N * 2 ");
		assertEquals(2, IConstantEvaluator.getLowerLimit(context, p, evaluator));
		assertEquals(7, IConstantEvaluator.getUpperLimit(context, p, evaluator));
		// Only the upper bound reached the evaluator, trimmed of its spaces; the literal 2 was
		// read directly.
		assertEquals(List.of("N * 2"), evaluated);
	}

	@Test
	public void unspecifiedIsOneAndUnboundedLowerIsZero() {
		// Any call to this evaluator fails the test, which shows that neither limit needed
		// evaluation.
		IConstantEvaluator failing = (expression, ctx, element) -> fail(expression);
		Parameter p = parameter("*", null);
		assertEquals(0, IConstantEvaluator.getLowerLimit(context, p, failing));
		assertEquals(1, IConstantEvaluator.getUpperLimit(context, p, failing));
	}
}
