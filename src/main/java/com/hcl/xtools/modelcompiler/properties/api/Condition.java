package com.hcl.xtools.modelcompiler.properties.api;

/**
 * 
 * This class models a class defining checking logic to know whether a given condition is satisfied or not
 */
public abstract class Condition {
	/**
	 * Protected so that instances come only from subclasses, such as TRUE and FALSE below.
	 */
	protected Condition() {
	}

	/**
	 * TRUE and FALSE ignore the argument, so null is accepted by both.
	 */
	public abstract boolean isSatisfied(Object object);

	/**
	 * The True checker always returns true
	 */
	public static final Condition TRUE = new Condition() {
		@Override
		public boolean isSatisfied(Object object) {
			return true;
		}
	};

	/**
	 * The False checker always returns false
	 */
	public static final Condition FALSE = new Condition() {
		@Override
		public boolean isSatisfied(Object object) {
			return false;
		}
	};
}
