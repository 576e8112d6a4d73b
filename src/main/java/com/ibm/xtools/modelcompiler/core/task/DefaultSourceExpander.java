package com.ibm.xtools.modelcompiler.core.task;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * A default implementation of the source expander.
 */
public class DefaultSourceExpander implements ISourceExpander {

	/**
	 * Caches packaged-sources per package
	 */
	protected Map<EObject, Set<EObject>> packagedSources = new LinkedHashMap<>();

	/**
	 * The expand-rule
	 */
	class ExpandRule implements IExpandRule {
		/**
		 * The message list
		 */
		final MessageList messages;
		/*
		 * The current model-build-task
		 */
		final IModelBuildTask task;
		/**
		 * The unpackaged-sources
		 */
		final Set<EObject> unpackagedSources = new LinkedHashSet<>();
		/**
		 * The sources and packages
		 */
		final Set<EObject> sourcesAndPackages = new LinkedHashSet<>();
		/**
		 * The model loader
		 */
		final IRTModelLoader loader;

		/**
		 * Constructor
		 *
		 * @param messages The message list
		 * @param loader The model-loader
		 * @param task The build task
		 */
		ExpandRule(MessageList messages, IRTModelLoader loader, IModelBuildTask task) {
			this.task = task;
			this.loader = loader;
			this.messages = messages;
		}

		/**
		 * Apply this expand-rule
		 *
		 * @return this
		 */
		ExpandRule apply() {
			final ResourceSet resources = this.loader.getResourceSet();
			final IPlatformURIResolver resolver = this.loader.getPlatformURIResolver();

			// The RT component task is recognized by identity. Its only source is a fixed element
			// of RTClasses.emx, loaded through the resource set.
			if (this.task == ModelCompilerCore.getRTComponent()) {
				final URI uri = URI.createURI("platform:/plugin/com.ibm.xtools.umldt.rt.cpp.core/libraries/RTClasses.emx#_1MnNgJwwEdu4wYUZIlQWkw");
				this.add(resources.getEObject(uri, true), this.sourcesAndPackages);
			} else if (!this.task.isArtTC()) {
				for (final EntityRef ref : this.task.getSources()) {
					// A resolved object takes precedence over the URI. A ref with neither is
					// skipped without a message.
					if (ref.getEObject() != null) {
						this.add(ref.getEObject(), this.sourcesAndPackages);
					} else if (ref.getURI() != null) {
						final EObject eObject = resources.getEObject(ref.getURI(), true);
						// An unresolved source is reported, and expansion goes on with the
						// remaining sources.
						if (eObject == null) {
							// add error marker
							resolver.reportResolverError(ref.getURI(), this.messages, String.format("Cannot resolve source '%s' of '%s'", ref.getRef(), this.task.getId()));
						} else {
							this.add(eObject, this.sourcesAndPackages);
						}
					}
				}
			}
			return this;
		}

		/**
		 * Add a single-source (not a package)
		 *
		 * @param element The source
		 * @param sources The sources
		 */
		void addSource(EObject element, Set<EObject> sources) {
			if (element == null) {
				return;
			}
			this.unpackagedSources.add(element);

			if (sources != null) {
				sources.add(element);
			}
		}

		/**
		 * Add a source (package) and expand all content.
		 *
		 * @param eObject The model element
		 * @param sources The collected sources
		 */
		void add(EObject eObject, Set<EObject> sources) {
			// Adds a package's members recursively into unpackagedSources, using and filling the
			// packagedSources cache.
			if (eObject == null) {
				return;
			}

			// A non-package element is replaced by its topmost ancestor below a package, so a
			// nested element adds its enclosing top-level element.
			if (!MCUtils.isPackage(eObject)) {
				final EObject element = getTopElement(eObject);

				this.addSource(element, sources);
				return;
			}
			// A protocol container is replaced by its collaboration. The container itself is not
			// added.
			if (RTUtils.isProtocolContainer(eObject)) {
				this.add(RTUtils.getProtocolCollaboration(eObject), sources);
				return;
			}
			final EObject pack = eObject;

			// Nested packages are passed a null set, so only packages given directly by apply
			// appear in sourcesAndPackages.
			if (sources != null) {
				sources.add(pack);
			}
			// A cached package reuses its stored members instead of calling
			// MCUtils.getPackagedSources again.
			if (packagedSources.containsKey(pack)) {
				packagedSources.get(pack).forEach(packSource -> {
					if (MCUtils.isPackage(eObject)) { // packages always to be expanded
						this.add(packSource, null);
					} else {
						this.unpackagedSources.add(packSource);
					}
				});
				return;
			}
			final Set<EObject> packSources = MCUtils.getPackagedSources(pack);

			// Each package is computed once per expander, because the cache lives in the outer
			// instance and is shared by all expand calls.
			packagedSources.put(pack, packSources);
			packSources.forEach(member -> {
				if (RTUtils.isPackage(member)) {
					this.add(member, null);
				} else {
					this.unpackagedSources.add(member);
				}
			});
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.ibm.xtools.modelcompiler.core.task.ISourceExpander.IExpandRule#getSources()
		 */
		@Override
		public Set<EObject> getSources() {
			return this.unpackagedSources;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.ibm.xtools.modelcompiler.core.task.ISourceExpander.IExpandRule#getSourcesWithPackages()
		 */
		@Override
		public Set<EObject> getSourcesWithPackages() {
			return this.sourcesAndPackages;
		}
	}

	/**
	 * Returns the top element
	 *
	 * @param eObject The model-element
	 * @return The top element in a given parent relationship,
	 * or the passed in element if it is already a top most element.
	 */
	static EObject getTopElement(EObject eObject) {
		// A null element returns null, and a root element returns itself.
		if (eObject == null) {
			return eObject;
		}
		{
			final EObject container = eObject.eContainer();

			if (container == null) {
				return eObject;
			}
		}
		EObject curr = eObject;

		// Climbs while the parent is not a package. For example, an operation in a class in a
		// package yields the class.
		while (curr.eContainer() != null && !MCUtils.isPackage(curr.eContainer())) {
			curr = curr.eContainer();
		}
		return curr;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.xtools.modelcompiler.core.task.ISourceExpander#expand(com.hcl.xtools.modelcompiler.common.messages.MessageList,
	 * com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader, com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask)
	 */
	@Override
	public IExpandRule expand(MessageList messages, IRTModelLoader loader, IModelBuildTask task) {
		return new ExpandRule(messages, loader, task).apply();
	}

	@Override
	public Set<EObject> expandTopElements(MessageList message, IRTModelLoader loader, IModelBuildTask task) {
		final ResourceSet resourceSet = loader.getResourceSet();
		final IPlatformURIResolver resolver = loader.getPlatformURIResolver();
		final Set<EObject> tops = new LinkedHashSet<>();

		if (task.isArtTC()) { // the top capsule of an Art TC is an Art name, not a model reference
			return tops;
		}
		// Refs with neither an object nor a URI are skipped. Unresolved URIs are reported and left
		// out of the result.
		task.getTopElements().forEach(ref -> {
			if (ref.getEObject() != null) {
				tops.add(ref.getEObject());
			} else if (ref.getURI() != null) {
				final EObject eObject = resourceSet.getEObject(ref.getURI(), true);
				if (eObject != null) {
					tops.add(eObject);
				} else {
					// Report resolve error
					resolver.reportResolverError(ref.getURI(), message, String.format("Cannot resolve top element '%s' of '%s'", ref.getRef(), task.getId()));
				}
			}
		});
		return tops;
	}

	@Override
	public Set<EObject> getPackagedSources(EObject pack) {
		// Shares the cache with ExpandRule.add, so both return the same set instance for a
		// package.
		if (this.packagedSources.containsKey(pack)) {
			return this.packagedSources.get(pack);
		}
		final Set<EObject> packSources = MCUtils.getPackagedSources(pack);

		this.packagedSources.put(pack, packSources);
		return packSources;
	}
}
