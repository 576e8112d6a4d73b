/*
 * A while loop extended with initializer and increment expressions; the condition and body are
 * inherited.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPForLoop extends CPPWhileLoop {
	CPPExpression getInitializer();

	void setInitializer(CPPExpression value);

	CPPExpression getIncrement();

	void setIncrement(CPPExpression value);
} // CPPForLoop
