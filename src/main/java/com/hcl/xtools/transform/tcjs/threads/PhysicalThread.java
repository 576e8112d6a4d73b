/*
 * Models a physical thread: a name, an implementation class, a priority and a stack size, plus an
 * insertion-ordered set of the logical threads it owns. Each logical thread points back to its
 * owner, and addLogicalThread, removeLogicalThread and the copy constructor update both sides
 * together. Settings are stored trimmed, and blank or null input is replaced by a default, so no
 * setting is ever null; equals relies on that.
 */
package com.hcl.xtools.transform.tcjs.threads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class PhysicalThread extends AbstractThread {

	public static final String MainThreadName = "MainThread";
	public static final String TimerThreadName = "TimerThread";

	/**
	 * Builds new MainThread and TimerThread instances on every call, so callers may change them
	 * without affecting later calls.
	 */
	public static List<PhysicalThread> getDefaults() {
		List<PhysicalThread> defaults = new ArrayList<PhysicalThread>();

		PhysicalThread thread = new PhysicalThread(MainThreadName);
		defaults.add(thread);

		thread = new PhysicalThread(TimerThreadName);
		thread.setImplementationClass("RTTimerController");
		thread.setPriority("DEFAULT_TIMER_PRIORITY");
		defaults.add(thread);
		return defaults;
	}

	/**
	 * Null or whitespace-only input gives defaultValue; anything else is returned trimmed, so "
	 * 4096 " becomes "4096".
	 */
	static String trimWithDefault(String value, String defaultValue) {
		return value == null || (value = value.trim()).length() == 0 ? defaultValue : value;
	}

	private String implementationClass;
	private final Collection<LogicalThread> logicalThreads = new LinkedHashSet<>();
	private String priority;
	private String stackSize;

	/**
	 * Deep-copies the thread: each logical thread is recreated by name and pointed at this copy,
	 * which leaves the source thread's logical threads and their owners unchanged.
	 */
	public PhysicalThread(PhysicalThread thread) {
		super(thread.getName());

		for (LogicalThread lt : thread.getLogicalThreads()) {
			LogicalThread clonedLt = new LogicalThread(lt.getName());
			clonedLt.internalSetPhysical(this);
			logicalThreads.add(clonedLt);
		}
		setImplementationClass(thread.getImplementationClass());
		setPriority(thread.getPriority());
		setStackSize(thread.getStackSize());
	}

	public PhysicalThread(String name) {
		super(name);
		setImplementationClass(null);
		setPriority(null);
		setStackSize(null);
	}

	/**
	 * Moves the thread here from any previous owner, so a logical thread belongs to at most one
	 * physical thread. Adding one that this thread already owns does nothing.
	 */
	public void addLogicalThread(LogicalThread thread) {
		PhysicalThread physical = thread.getPhysical();
		if (physical != this) {
			if (physical != null) {
				physical.removeLogicalThread(thread);
			}
			logicalThreads.add(thread);
			thread.internalSetPhysical(this);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// The logical thread sets compare by name, since LogicalThread equality is name-based.
		if (other instanceof PhysicalThread that) {
			if (this.getName().equals(that.getName())//
					&& this.implementationClass.equals(that.implementationClass)//
					&& this.priority.equals(that.priority)//
					&& this.stackSize.equals(that.stackSize)) {
				return logicalThreads.equals(that.logicalThreads);
			}
		}
		return false;
	}

	public String getImplementationClass() {
		return implementationClass;
	}

	public Collection<LogicalThread> getLogicalThreads() {
		return Collections.unmodifiableCollection(logicalThreads);
	}

	/**
	 * Returns a sorted, unmodifiable snapshot, unlike getLogicalThreads, which returns a live
	 * read-only view.
	 */
	public List<LogicalThread> getSortedLogicalThreads() {
		List<LogicalThread> result = new ArrayList<>(logicalThreads);
		Collections.sort(result, new Comparator<LogicalThread>() {

			@Override
			public int compare(LogicalThread o1, LogicalThread o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return Collections.unmodifiableList(result);
	}

	public String getPriority() {
		return priority;
	}

	public String getStackSize() {
		return stackSize;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares. The set's hash is the sum of its elements'
		// name-based hashes, so equal threads hash equally.
		final Object[] key = new Object[] { this.getName(), implementationClass, logicalThreads, priority, stackSize };
		return Arrays.hashCode(key);
	}

	public void removeLogicalThread(LogicalThread thread) {
		thread.internalSetPhysical(null);
		logicalThreads.remove(thread);
	}

	public void setImplementationClass(String implementationClass) {
		this.implementationClass = trimWithDefault(implementationClass, "RTPeerController");
	}

	public void setPriority(String priority) {
		this.priority = trimWithDefault(priority, "DEFAULT_MAIN_PRIORITY");
	}

	public void setStackSize(String stackSize) {
		this.stackSize = trimWithDefault(stackSize, "20000");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PhysicalThread: ").append(getName()).append(System.lineSeparator());
		sb.append("   implementationClass: ").append(getImplementationClass()).append(System.lineSeparator());
		sb.append("   priority: ").append(getPriority()).append(System.lineSeparator());
		sb.append("   stackSize: ").append(getStackSize()).append(System.lineSeparator());
		sb.append("   logical threads: ").append(Arrays.toString(getLogicalThreads().toArray())).append(System.lineSeparator());
		return sb.toString();
	}
}
