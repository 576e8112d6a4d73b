/*
 * Derives the generated controller and thread names for one physical thread and records whether it
 * is a system thread.
 */
package com.hcl.xtools.transform.tcjs.threads;

import java.util.Map;

public class PhysicalInfo {
	public final String controllerName;
	public final PhysicalThread thread;
	public final String threadName;
	public boolean isSystem;

	/**
	 * MainThread gets the controller "controller", no thread name and isSystem true. Any other
	 * name, such as Worker, gets WorkerRTS and OTPhysThr_Worker.
	 */
	public PhysicalInfo(PhysicalThread thread) {
		this.thread = thread;
		String name = thread.getName();
		if (PhysicalThread.MainThreadName.equals(name)) {
			controllerName = "controller";
			threadName = null;
			isSystem = true;
		} else {
			controllerName = name.concat("RTS");
			threadName = "OTPhysThr_".concat(name);
			isSystem = false;
		}
	}
	
	/**
	 * Adds MainThread and TimerThread entries when they are missing, and marks both as system,
	 * even an entry the caller already supplied.
	 */
	public static void addSystemThreads(Map<String, PhysicalInfo> map) {
		for (PhysicalThread pt : PhysicalThread.getDefaults()) {
			String name = pt.getName();
			PhysicalInfo info = map.get(name);
			if (info == null) {
				info = new PhysicalInfo(pt);
				map.put(name, info);
			}
			info.isSystem = true;
		}
	}
}
