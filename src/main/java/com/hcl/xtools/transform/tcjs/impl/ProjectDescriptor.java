/*
 * Stores project properties keyed by EProperties in insertion order. Single-valued properties are
 * returned as stored, possibly null. An absent multi-valued property is created on first read, as
 * a LinkedHashSet when unique or an ArrayList otherwise, stored, and returned so callers can add
 * to it.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IProjectDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ProjectDescriptor implements IProjectDescriptor {
	
	protected final Map<EProperties, Object> properties = new LinkedHashMap<>();
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(EProperties prop) {
		if (prop.single) {
			return (T)properties.get(prop);
		}
		Object v = properties.get(prop);
		if (v != null) {
			return (T)v;
		}
		if (prop.unique) {
			v = new LinkedHashSet<Object>();
			properties.put(prop, v);
		}
		else {
			v = new ArrayList<Object>();
			properties.put(prop, v);
		}
		return (T)v;
	}
	
	@Override
	public void set(EProperties prop, Object value) {
		properties.put(prop, value);
	}
	
	@Override
	public String toString() {
		var sb = new StringBuilder();
		properties.forEach((k, v) -> {
			sb.append(k).append(" = ").append(v);
			sb.append(System.lineSeparator());
		});
		return sb.toString();
	}
}
