/*
 * A named logical thread with a back-reference to the physical thread it is assigned to.
 */
package com.hcl.xtools.transform.tcjs.threads;

public class LogicalThread extends AbstractThread {

	private PhysicalThread physical;

	public LogicalThread(String name) {
		super(name);
	}

	/**
	 * Equality and hash use only the name, so changing the owner never changes set or map
	 * membership.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other instanceof LogicalThread) {
			return getName().equals(((LogicalThread) other).getName());
		}

		return false;
	}

	public PhysicalThread getPhysical() {
		return physical;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	/**
	 * PhysicalThread calls this when adding, removing or copying, which keeps this link in step
	 * with its set.
	 */
	void internalSetPhysical(PhysicalThread physicalThread) {
		this.physical = physicalThread;
	}

	@Override
	public String toString() {
		return "LogicalThread: " + getName() + " owner: " + (physical != null ? physical.getName() : "null");
	}

}
