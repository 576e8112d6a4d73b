package com.ibm.xtools.modelcompiler.common.eval;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.MultiplicityElement;

/**
 * Folds constant expressions, such as multiplicities, to integers.
 */
public interface IConstantEvaluator {

	/**
	 * Evaluates the expression; names are resolved in the context classifier and problems are
	 * reported on the element.
	 */
	public int evaluate(String expression, Classifier context, Element element);

	/**
	 * Returns the upper multiplicity of the element (1 when unspecified).
	 */
	public static int getUpperLimit(Classifier context, MultiplicityElement element, IConstantEvaluator evaluator) {
		return toInt(RTUtils.getUpperLimit(element), context, element, evaluator, false);
	}

	/**
	 * Returns the lower multiplicity of the element (1 when unspecified, 0 when unbounded).
	 */
	public static int getLowerLimit(Classifier context, MultiplicityElement element, IConstantEvaluator evaluator) {
		return toInt(RTUtils.getLowerLimit(element), context, element, evaluator, true);
	}

	private static int toInt(String limit, Classifier context, Element element, IConstantEvaluator evaluator,
			boolean lower) {
		// An unspecified limit means 1 for both bounds.
		if (limit == null) {
			return 1;
		}
		limit = limit.trim();
		// Only an empty lower limit becomes 0. An empty upper limit falls through to the
		// evaluator.
		if (limit.isEmpty() && lower) {
			return 0;
		}
		// Plain digit strings are parsed directly. Keeping them under 10 digits keeps parseInt
		// within int range, at most 999999999. Longer numbers go to the evaluator.
		if (!limit.isEmpty() && limit.length() < 10 && limit.chars().allMatch(Character::isDigit)) {
			return Integer.parseInt(limit);
		}
		return evaluator.evaluate(limit, context, element);
	}
}
