/*
 * Turns loosely typed map data into PhysicalThread and LogicalThread objects, then summarizes a
 * thread list as lookups by name. convertThreads builds the objects. getExecutableThreads maps
 * each physical and logical name to a PhysicalInfo and always includes the system threads.
 * getLibraryThreads collects the logical names in sorted order. Input that is not a map or
 * collection gives an empty or system-only result.
 */
package com.hcl.xtools.transform.tcjs.threads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ThreadsConverter {

	/**
	 * Returns null for anything that is not a Map, including null.
	 */
	static Map<?, ?> safeCast(Object object) {
		return object instanceof Map ? (Map<?, ?>) object : null;
	}

	public static List<AbstractThread> convertThreads(Object object) {
		List<AbstractThread> threads = new ArrayList<>();

		Map<?, ?> map = safeCast(object);
		if (map == null) {
			return threads;
		}

		// Logical threads are shared by name across all entries, so a logical name listed under
		// two physical threads ends up owned by the later one through addLogicalThread.
		Map<String, LogicalThread> logicalThreads = new LinkedHashMap<>();
		map.values().forEach(item -> {
			// A plain string value declares a logical thread with no physical owner.
			if (item instanceof String) {
				logicalThreads.computeIfAbsent((String) item, k -> new LogicalThread((String) item));
				return;
			}

			Map<?, ?> props = safeCast(item);
			if (props == null) {
				return;
			}

			// Each of these entries must be a String or absent, or the cast throws
			// ClassCastException. Absent settings fall back to PhysicalThread's defaults.
			String name = (String) props.get("name");
			String implClass = (String) props.get("implClass");
			String stackSize = (String) props.get("stackSize");
			String prior = (String) props.get("priority");

			PhysicalThread pt = new PhysicalThread(name);
			pt.setImplementationClass(implClass);
			pt.setPriority(prior);
			pt.setStackSize(stackSize);

			Map<?, ?> lts = safeCast(props.get("logical"));
			if (lts != null) {
				lts.values().forEach(lt -> {
					String n = String.valueOf(lt);
					LogicalThread logical = logicalThreads.computeIfAbsent(n, k -> new LogicalThread(n));
					pt.addLogicalThread(logical);
				});
			}

			threads.add(pt);
		});
		// Physical threads come first in map order, then every logical thread, owned or not, in
		// the order first seen.
		threads.addAll(logicalThreads.values());
		return threads;
	}

	public static class ExeThreadsInfo {
		public final Map<String, PhysicalInfo> logicalMap = new TreeMap<>();
		public final Map<String, PhysicalInfo> physicalMap = new TreeMap<>();
	}

	public static ExeThreadsInfo getExecutableThreads(Object threads) {
		ExeThreadsInfo threadsInfo = new ExeThreadsInfo();

		if (threads instanceof Collection) {
			Collection<?> tcThreads = (Collection<?>) threads;
			for (Object thread : tcThreads) {
				if (!(thread instanceof PhysicalThread)) {
					continue;
				}
				PhysicalThread physical = (PhysicalThread) thread;
				String physicalName = physical.getName();
				// The first physical thread with a given name wins and later duplicates are
				// skipped; logical names that are already mapped are skipped the same way.
				if (threadsInfo.physicalMap.containsKey(physicalName)) {
					continue;
				}

				PhysicalInfo physicalInfo = new PhysicalInfo(physical);
				threadsInfo.physicalMap.put(physicalName, physicalInfo);

				for (LogicalThread logical : physical.getLogicalThreads()) {
					String logicalName = logical.getName();
					if (threadsInfo.logicalMap.containsKey(logicalName)) {
						continue;
					}
					threadsInfo.logicalMap.put(logicalName, physicalInfo);
				}
			}

			// use this trick when there are no physical threads but the system
			// has logical threads defined
			boolean addLogical = threadsInfo.physicalMap.isEmpty() && tcThreads.size() > 0;
			PhysicalInfo.addSystemThreads(threadsInfo.physicalMap);

			// When the input has no physical threads, every LogicalThread in the collection is
			// mapped to MainThread's info, which addSystemThreads has just created.
			if (addLogical) {
				PhysicalInfo info = threadsInfo.physicalMap.get(PhysicalThread.MainThreadName);
				for (Object thread : tcThreads) {
					if (thread instanceof LogicalThread) {
						threadsInfo.logicalMap.put(((LogicalThread) thread).getName(), info);
					}
				}
			}

		} else {
			PhysicalInfo.addSystemThreads(threadsInfo.physicalMap);
		}

		return threadsInfo;
	}

	/**
	 * Returns the sorted, de-duplicated names of the LogicalThread elements; any other input gives
	 * an empty set.
	 */
	public static Collection<String> getLibraryThreads(Object tcThreads) {
		Collection<String> names = new TreeSet<>();
		if (tcThreads instanceof Collection) {
			for (Object thread : (Collection<?>) tcThreads) {
				if (!(thread instanceof LogicalThread)) {
					continue;
				}
				LogicalThread logical = (LogicalThread) thread;
				String logicalName = logical.getName();
				if (names.add(logicalName)) {

				}
			}
		}

		return names;
	}

}
