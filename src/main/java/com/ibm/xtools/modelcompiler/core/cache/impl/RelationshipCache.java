/*
 * Maps each model element to the dependencies that list it as a client, and keeps an inverse map
 * from each dependency to the clients registered for it, so unloading a resource can remove that
 * resource's dependencies from both maps. Dependencies are added directly or queued with
 * delayedAdd and registered later by processPendingActions. getDependencies fills in entries it
 * has not seen from the element's own client dependencies.
 */
package com.ibm.xtools.modelcompiler.core.cache.impl;

import com.ibm.xtools.modelcompiler.core.cache.IDependencyCache;
import com.ibm.xtools.modelcompiler.core.storage.impl.RTModelLoader;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class RelationshipCache implements IDependencyCache {
	protected final RTModelLoader loader;
	protected final Map<EObject, Set<Dependency>> map = new HashMap<>();
	protected final Map<Dependency, Set<EObject>> inverseMap = new HashMap<>();
	protected final Queue<EObject> delayed = new ArrayDeque<>();
	protected final Set<EObject> processed = new HashSet<>();

	public RelationshipCache(RTModelLoader rtModelLoader) {
		loader = rtModelLoader;
	}

	public void unloadResources(Set<URI> uris) {
		inverseMap.entrySet().removeIf(en->{
			Dependency k = en.getKey();
			if (uris.contains(k.eResource().getURI())) {
				// add puts every client of inverseMap into map too, so this lookup finds a set.
				en.getValue().forEach(e-> map.get(e).remove(k));
				return true;
			}
			return false;
		});
	}

	public void delayedAdd(EObject eObject) {
		delayed.add(eObject);
	}

	@Override
	public void add(Dependency dep) {
		if (dep != null) {
			// A dependency with no suppliers or no clients is skipped.
			if (dep.getSuppliers().isEmpty() || dep.getClients().isEmpty())
				return;

			/*
			 * Only register the dependency if at least two of its ends
			 * (suppliers and clients together) are resolved.
			 */
			AtomicInteger counter = new AtomicInteger(0);
			dep.getSuppliers().forEach(s->{
				if (!s.eIsProxy())
					counter.incrementAndGet();
			});
			final Set<EObject> clients = new LinkedHashSet<>();
			dep.getClients().forEach(s->{
				if (!s.eIsProxy()) {
					counter.incrementAndGet();
					clients.add(s);
				}
			});
			// One resolved supplier plus one resolved client gives 2 and registers; two resolved
			// clients with only proxy suppliers also gives 2; only non-proxy clients are recorded.
			if (counter.get() >= 2) {
				clients.forEach(client->{
					Set<Dependency> e = map.computeIfAbsent(client, key-> new LinkedHashSet<>());
					e.add(dep);
				});
				inverseMap.computeIfAbsent(dep, k-> new LinkedHashSet<>()).addAll(clients);
			}
		}
	}

	public void processPendingActions() {
		while (!delayed.isEmpty()) {
			EObject curr = delayed.poll();

			/* prevent the infinite loop here (knowing that a.equals(a) is true for the EMF) */
			if (!processed.add(curr))
				continue;

			if (curr instanceof Dependency) {
				add((Dependency) curr);
			}
		}
		processed.clear();
	}

	@Override
	public Set<Dependency> getDependencies(EObject eObject) {
		// The first lookup of an element that has not been registered caches its client
		// dependencies; later add calls append to that same set.
		Set<Dependency> e = map.computeIfAbsent(eObject, key -> {
			Set<Dependency> tmp = new LinkedHashSet<>();
			if (eObject instanceof NamedElement) {
				NamedElement el = (NamedElement) eObject;
				tmp.addAll(el.getClientDependencies());
			}
			return tmp;
		});
		return Collections.unmodifiableSet(e);
	}
}
