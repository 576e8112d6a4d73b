package com.hcl.xtools.transform.tcjs.threads;

/**
 * Common base of physical and logical threads: a named thread of a transformation configuration.
 */
public abstract class AbstractThread {

	private final String name;

	/**
	 * The name is stored as given; this constructor does not reject null.
	 */
	protected AbstractThread(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
