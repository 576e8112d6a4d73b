/*
 * Stores object links in insertion-ordered sets keyed by their source object, and file
 * dependencies in sets keyed by URI, so adding an equal record twice has no effect. The static
 * collect method fills an instance by running a silent generation pass on a cloned generator. It
 * then returns the collector that the clone used.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class SourcesDeps implements ISourceDepCollector {

	public final Map<EObject, Set<SourceDependency>> sourcesDeps = new LinkedHashMap<>();
	public final Map<URI,Set<TCDependency>> tcDeps = new LinkedHashMap<>();
	
	@Override
	public void addForward(EObject from, EObject to, Locations locations) {
		// A null end is dropped silently, so it never reaches the SourceDependency constructor,
		// which would throw.
		if (from == null || to == null)
			return;
		Set<SourceDependency> deps = sourcesDeps.computeIfAbsent(from, k -> new LinkedHashSet<>());
		deps.add(new SourceDependency(true, from, to, locations));
	}
	
	@Override
	public void addDependency(EObject from, EObject to, Locations locations) {
		if (from == null || to == null)
			return;
		Set<SourceDependency> deps = sourcesDeps.computeIfAbsent(from, k -> new LinkedHashSet<>());
		deps.add(new SourceDependency(from, to, locations));
	}

	@Override
	public Set<SourceDependency> getDependencies(EObject from) {
		if (from != null) {
			// Callers get a read-only view of the live set, so later adds show through it; a null
			// or unknown key yields an empty set.
			Set<SourceDependency> deps = sourcesDeps.get(from);
			if (deps != null)
				return Collections.unmodifiableSet(deps);
		}
		return Collections.emptySet();
	}

	@Override
	public Set<TCDependency> getDependencies(Node from) {
		if (from != null) {
			Set<TCDependency> deps = tcDeps.get(from.task.getId());
			if (deps != null)
				return Collections.unmodifiableSet(deps);
		}
		return Collections.emptySet();
	}

	@Override
	public void addTCDependency(URI uri, String filename, Locations locations) {
		// Unlike object links, a null locations is rejected here rather than defaulted, because
		// TCDependency keeps whatever it is given.
		if (uri == null || filename == null || locations == null)
			return;
		Set<TCDependency> deps = tcDeps.computeIfAbsent(uri, k -> new LinkedHashSet<>());
		deps.add(new TCDependency(uri, filename, locations));
	}
	
	public static SourcesDeps collect(ICPPGenerator generator) {
		// The clone gets analysis mode, a message list whose canAddMessage refuses every message,
		// implementation generation off and source generation on; generating with it records
		// dependencies into its collector.
		CPPGenerator clone = (CPPGenerator) generator.clone();
		clone.setAnalysisMode(true);
		clone.setMessageList(new MessageList() {
			@Override
			protected boolean canAddMessage(Message m) {
				return false;
			}
		});
		clone.setGenerateImplementation(false);
		clone.setOption(ICPPGenerator.Option.GENERATE_SOURCES, true);
		try {
			clone.generate();
		} catch (Exception e){
			generator.getMessageList().formatError("Failed to collect dependency information");
			generator.getMessageList().add(new Message(e));
		}
		// The cast requires the clone's collector to be a SourcesDeps; any other implementation
		// makes it throw ClassCastException.
		return (SourcesDeps) clone.getSourceDepCollector();
	}
}
