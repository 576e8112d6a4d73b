/*
 * Works out which model elements a C++ build needs, assigns them to the nodes that compile them,
 * and then reports the missing ones, adds them, or exports an organized source list. The
 * constructor reads environment and generator options into flags and resolves any selected sources
 * by qualified name. build() fills sourcesClosure, a map from node to required elements. Without a
 * dependency collector it walks the model through ClosureVisitor; with one it follows the
 * collector's dependency graph. updateSources() must run after build(): it either exports
 * organized sources, pushes missingSources into the node mapping, or replaces node sources with
 * the computed closure. The visitor's reference map, sourcesClosure and missingSources are the
 * state shared across these steps.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.task.ISourceExpander;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TransformNLS;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Tracks the missing dependencies
 */
public class SourcesClosure {

	/**
	 * This class represents a link between some element and it's contexts.
	 * 
	 */
	public interface ISourcesClosureReference {
		/**
		 * The description of the reference type (any context specific info)
		 * 
		 * @return
		 */
		String getLinkName();

		/**
		 * A full description for the reference
		 * 
		 * @return
		 */
		default String getShortDescription() {
			// Falls back to the link name, so an implementation that supplies only getLinkName,
			// such as the anonymous "selected source" reference, still gives a usable message.
			return getLinkName();
		}
		
		/**
		 * This is a context element whihc brought an element into sources closure
		 * 
		 * @return
		 */
		default EObject getClient() {
			// A null client keeps reportMissingLink silent, and in buildSourcesClosure it sends an
			// unowned supplier to the top-level node.
			return null;
		}
		
		/**
		 * URI of the context element as string which brought an element into sources closure
		 * 
		 * @param resolver
		 * @return
		 */
		default String getClientURI(IPlatformURIResolver resolver) {
			// Returned for references without a client; getOrganizedSources passes this value into
			// SourceDetails as the originating URI.
			return "";
		}
	}
	
	/**
	 * Reference for an element that entered the closure directly, either as a source of a node or
	 * as the top capsule; its client URI is the node's own platform URI.
	 */
	public static final class ReferenceFromTC implements ISourcesClosureReference {
		final Node node;
		final boolean fromTopCapsule;
		
		ReferenceFromTC(Node node, boolean fromTopCapsule) {
			this.node = node; 
			this.fromTopCapsule = fromTopCapsule;
		}
		
		@Override
		public String getLinkName() {
			if (fromTopCapsule) return "Top Capsule";
			return "Top Source";
		}
		
		@Override
		public String getClientURI(IPlatformURIResolver resolver) {
			// Uses the node rather than a client element because this reference has no client
			// EObject.
			return node.toPlatformURI(resolver).toString();
		}
	};
	
	/**
	 * Records which model element brought another into the closure and through which UML class or
	 * feature, plus an optional context URI for the message.
	 */
	public static final class Reference implements ISourcesClosureReference {
		final NamedElement client;
		final String linkName;
		/**
		 * When set, getShortDescription appends this URI; visit passes the deresolved dependency
		 * URI here when it pulls in the top-level owner of a nested supplier.
		 */
		final URI contextURI;
		
		Reference(NamedElement client, ENamedElement link) {
			this(client, link, null);
		}
		
		Reference(NamedElement client, ENamedElement link, URI contextURI) {
			this.client = client; 
			String linkName = link.getName();
			if (linkName != null && linkName.length() >= 1) {
				// Capitalises the first letter of the feature name, for example "general" from
				// CLASSIFIER__GENERAL becomes "General". A null or empty name gives "".
				this.linkName = linkName.substring(0, 1).toUpperCase() + linkName.substring(1);
			} else {
				this.linkName = "";
			}
			this.contextURI = contextURI;
		}
		
		@Override
		public EObject getClient() {
			return client;
		}
		
		@Override
		public String getClientURI(IPlatformURIResolver resolver) {
			return getPlatformResourceURI(resolver, client).toString();
		}
		
		@Override
		public String getLinkName() {
			return linkName;
		}
		
		@Override
		public String getShortDescription() {
			// Produces, for example, "General of Pkg::Derived". With a context URI it becomes
			// "Dependency of Pkg::A, Dependency URI is '...'".
			String info = String.format("%s of %s", linkName, client.getQualifiedName());
			if (contextURI != null) {
				info += String.format(", %s URI is '%s'", linkName, contextURI.toString());
			}
			return info;
		}

		public String toString() {
			return getShortDescription();
		}
	};
	
	public static String getProjectName(URI uri) {
		// For a platform resource URI, segment 0 is "resource" and segment 1 is the project,
		// decoded, so platform:/resource/My%20Proj/m.emx gives "My Proj". Any other URI gives
		// "__UNKNOWN__".
		return uri.isPlatformResource() ? URI.decode(uri.segment(1)): "__UNKNOWN__";
	}
	
	/**
	 * Depth-first walk over the model from the seeds given to visit. Each element is recorded
	 * once, with the first reference that reached it. It is an inner class so it can use the
	 * enclosing generator for options, property accessors and messages.
	 */
	public class ClosureVisitor {

		
		/**
		 * Serves both as the visited set and as the answer to "why is this element needed".
		 * Insertion order preserves the order of first visits, which getTopLevelSuppliers and the
		 * reports inherit.
		 */
		private final Map<NamedElement, ISourcesClosureReference> references = new LinkedHashMap<>();

		public final ISourcesClosureReference getReferenceTo(NamedElement element) {
			return references.get(element);
		}
		
		/**
		 * Replaces each visited element by its top-level element, keeping proxies as they are. The
		 * set removes duplicates when several nested elements share one top-level owner.
		 */
		public final Set<NamedElement> getTopLevelSuppliers() {
			Set<NamedElement> top = new LinkedHashSet<>(references.size());
			// references is Map<NamedElement, ISourcesClosureReference> = keySet having type NamedElement 
			final Set<NamedElement> keys = references.keySet();
			for (NamedElement el : keys) {
				if (el.eIsProxy()) {
					top.add(el);
				} else {
					NamedElement topLevelElement = CPPGenUtils.topLevelElement(el);
					ISourcesClosureReference ref;
					// A nested element whose top-level owner was never visited is only traced and
					// left out. When the owner was visited, or the element is itself top level,
					// the owner is returned.
					if (!keys.contains(topLevelElement) && (ref = getReferenceTo(el)) != null) {
						generator.trace("Top level element '%s' for '%s' was not included into sources closure (%s)",
								topLevelElement.getQualifiedName(), el.getQualifiedName(),
								ref.getShortDescription());
					} else {
						top.add(topLevelElement);
					}
				}
			}
			
			return top;
		}

		/**
		 * Null and already-recorded elements return at once. This is what ends recursion on cycles
		 * such as mutual dependencies or circular generalizations.
		 */
		public void visit(NamedElement element, ISourcesClosureReference reference) {
			if (element == null) {
				return;
			}
		
			if (references.containsKey(element)) {
				return;
			}
			// Recording before any recursion is required; otherwise a cycle back to this element
			// would recurse without end.
			references.put(element, reference);
			
			// An unresolved proxy stays in the map so getTopLevelSuppliers can see it, but its
			// features are not followed.
			if (element.eIsProxy()) {
				reportMissingLink(element, reference);
				return;
			}
			final CPPGenerator gen = generator;
			// Collects suppliers of forward-reference dependencies. They are not visited here, and
			// visitTypes skips attributes and parameters typed by them.
			final Set<NamedElement> forwardReferences= new LinkedHashSet<>();
			for (Dependency dep: element.getClientDependencies()) {
				if (dep.eIsProxy()) {
					continue;
				}
				EList<NamedElement> supplierList= dep.getSuppliers();
				if (supplierList == null) {
					continue;
				}
				CppPropertyAccessor pa= gen.newPropertyAccessor(dep);
				// Only a dependency marked "forward reference" for both header and implementation
				// counts. If either kind differs, the supplier is visited as a normal dependency.
				boolean isForwardReferenceDependency= "forward reference".equals(pa.getGeneralString("kindInHeader")) && //$NON-NLS-1$ //$NON-NLS-2$
						"forward reference".equals(pa.getGeneralString("kindInImplementation")); //$NON-NLS-1$ //$NON-NLS-2$
				for (NamedElement supplier: supplierList) {
					if (supplier == null) {
						continue;
					}
					if (element.eIsProxy()) {
						gen.trace("Ignoring proxy supplier %s of dependency %s", EcoreUtil.getURI(element), EcoreUtil.getURI(dep)); //$NON-NLS-1$
						continue;
					}
					if (isForwardReferenceDependency) {
						forwardReferences.add(supplier);
						continue;
					}
					// Only classes, data types, interfaces, artifacts and protocols are followed;
					// any other supplier kind is logged as an ignored dependency.
					boolean isValidSupplier = supplier instanceof org.eclipse.uml2.uml.Class
							|| supplier instanceof DataType
							|| supplier instanceof Interface
							|| supplier instanceof Artifact
							|| RTUtils.isProtocol(supplier);
					if (!isValidSupplier) {
						gen.info(NLS.bind(TransformNLS.DependencyIgnored, new Object[] { element.getQualifiedName(),
								supplier.eClass().getName(), supplier.getQualifiedName() }));
						continue;
					}

					// This runs once per valid supplier, but after the first pass each interface
					// is already recorded, so later visits return immediately.
					if (element instanceof Collaboration) {
						EList<Interface> interfaces = ((Collaboration) element).getAllImplementedInterfaces();
						for (Interface i: interfaces) {
							visit(i, new Reference(element, UMLPackage.Literals.INTERFACE_REALIZATION));
						}
					}
					visit(supplier, new Reference(element, UMLPackage.Literals.DEPENDENCY));
					// A supplier nested inside another element also needs its top-level owner. The
					// owner is visited with the dependency URI as context so the message points at
					// the dependency. Nothing happens if the owner was already reached.
					NamedElement top = CPPGenUtils.topLevelElement(supplier);
					if (top != supplier && !references.containsKey(top)) {
						gen.info(NLS.bind(TransformNLS.DependencyToNestedElement,
								new Object[] { element.getQualifiedName(), supplier.getQualifiedName(),
										top.getQualifiedName() }));
						URI uri = generator.getModelLoader().getPlatformURIResolver().deresolve(EcoreUtil.getURI(dep));
						visit(top, new Reference(element, UMLPackage.Literals.DEPENDENCY, uri));
					}
				}
			}
			
			// Artifacts have no typed features to follow. Classifiers add general classifiers,
			// attribute types, operation parameter types and the base type derived from the
			// implementation type property.
			if (element instanceof Artifact) {
				// skip
			} else if (element instanceof Classifier) {
				Classifier cl= (Classifier) element;
				visitAll(cl.getGenerals(), cl, UMLPackage.Literals.CLASSIFIER__GENERAL);
				visitTypes(cl.getAttributes(), forwardReferences);
				for (Operation op: cl.getOperations()) {
					visitTypes(op.getOwnedParameters(), forwardReferences);
				}
				CppPropertyAccessor pa= gen.newPropertyAccessor(cl);
				String impl= pa.getImplementationType();
				if (impl != null) {
					// Looked up through the type manager; a null result means nothing more is
					// visited for this classifier.
					Type base= gen.getTypeManager().getBaseType(cl, impl);
					if (base != null) {
						visit(base, new Reference(cl, UMLPackage.Literals.TYPED_ELEMENT__TYPE));
					}
				}
			}
			// Nested classifiers are visited after the classifier steps above, so their owner's
			// reference is recorded first.
			if (element instanceof org.eclipse.uml2.uml.Class) {
				visitAll(((org.eclipse.uml2.uml.Class) element).getNestedClassifiers(), element, UMLPackage.Literals.CLASS__NESTED_CLASSIFIER);
			} else if (element instanceof Interface) {
				visitAll(((Interface) element).getNestedClassifiers(), element, UMLPackage.Literals.INTERFACE__NESTED_CLASSIFIER);
			}
			
			// Only the first template binding is followed. The bound template and every classifier
			// actual are visited; non-classifier actuals are ignored.
			if (element instanceof TemplateableElement) {
				List<TemplateBinding> bindings= ((TemplateableElement) element).getTemplateBindings();
				if (bindings.size() > 0) {
					TemplateBinding binding= bindings.get(0);
					TemplateSignature sign= binding.getSignature();
					if (sign != null) {
						TemplateableElement template= sign.getTemplate();
						if (template instanceof NamedElement) {
							visit((NamedElement) template, new Reference(element, UMLPackage.Literals.TEMPLATE_BINDING));
						}
						for (TemplateParameterSubstitution sub: binding.getParameterSubstitutions()) {
							ParameterableElement actual= sub.getActual();
							if (actual instanceof Classifier) {
								visit((Classifier) actual, new Reference(element, UMLPackage.Literals.TEMPLATE_PARAMETER_SUBSTITUTION__ACTUAL));
							}
						}
					}
				}
			}
		}
	
	
		/**
		 * Reports only when the reference has a client, so proxies reached from node sources, the
		 * top capsule or selected sources produce no error here.
		 */
		private void reportMissingLink(NamedElement element, ISourcesClosureReference ref) {
			if (ref == null || ref.getClient() == null) { 
				return;
			}
			generator.error(ref.getClient(), "Unable to resolve %s from '%s' to '%s'", 
			    ref.getLinkName(), RTUtils.getEProxyName(ref.getClient()), ArtModelCompilerUtil.getProxyName(element));
		}
	
		
		/**
		 * Skips creating a Reference for an empty list; every element in a non-empty list shares
		 * the same Reference object.
		 */
		private void visitAll(List<? extends NamedElement> elements, NamedElement client, ENamedElement link) {
			if (!elements.isEmpty()) {
				visitAll(elements, new Reference(client, link));
			}
		}
		
		
		private void visitAll(List<? extends NamedElement> elements, Reference ref) {
			for (NamedElement e: elements) {
				visit(e, ref);
			}
		}
		
		
		/**
		 * Skips attributes and parameters typed by a primitive type, by a forward-referenced
		 * supplier, or carrying a native type property, because none of these needs a generated
		 * source.
		 */
		private void visitTypes(List<? extends TypedElement> elements, Set<NamedElement> forwardReferences) {
			for (TypedElement elem: elements) {
				Type type= elem.getType();
				if (type instanceof PrimitiveType || forwardReferences.contains(type)) {
					continue;
				}
				String nativeType= generator.newPropertyAccessor(elem).getNativeType();
				if (nativeType != null) {
					generator.trace("DependencyAnalyser: Ignoring UML type for '%s' because it has native type defined to '%s'", elem.getQualifiedName(), nativeType); //$NON-NLS-1$
					continue;
				}
				visit(type, new Reference(elem, UMLPackage.Literals.TYPED_ELEMENT__TYPE));
			}
		}
	}


	public final CPPGenerator generator;
	public final ISourceExpander expander;
	public final IPlatformURIResolver resolver;
	/**
	 * Always 0; it selects the top node and the ordered node list from the generator.
	 */
	public final int index = 0;
	public final Node topLevelNode;
	/**
	 * Filled by the constructor from the filter's qualified names. When non-empty,
	 * buildSourcesClosure seeds only from these, and updateSources clears nodes that got no
	 * closure entries.
	 */
	public final Set<NamedElement> filteredSources= new LinkedHashSet<>();
	public final ClosureVisitor visitor;
	/**
	 * Null until build() runs with at least one flag set. It maps each node to the elements it
	 * must compile and is reset to null after updateSources applies it in context-sensitive mode.
	 */
	protected HashMap<Node, Set<EObject>> sourcesClosure;

	public final boolean contextSensitiveBuilds;
	public final boolean validateSources;
	public final boolean autoAddMissingSources;
	public final boolean printDetailsAboutSources;
	public final boolean organizeSources;

	/**
	 * Per node, the closure entries that no node listed as sources and that were assigned to that
	 * node. Only includeElement2SourcesClosure with madeFromMissing fills it.
	 */
	protected final HashMap<Node, Set<NamedElement>> missingSources = new LinkedHashMap<>();
	/**
	 * When set before build(), the collector's dependency graph is walked instead of the visitor.
	 */
	protected ISourceDepCollector depCollector = null;

	final Env env;

	public void setSourceDepCollector(ISourceDepCollector depCollector) {
		this.depCollector = depCollector;
	}

	public SourcesClosure(ICPPGenerator igenerator, ISourceExpander sourceExpander) {
		this.generator = (CPPGenerator) igenerator;
		this.expander = sourceExpander;
		
		this.env = generator.getModelLoader().getEnv();
		this.resolver = generator.getModelLoader().getPlatformURIResolver();
		this.topLevelNode = generator.getTopNode(index);
		this.sourcesClosure = null;
		this.visitor = new ClosureVisitor();

		Node top = generator.getTopNode(index);
		// An explicit property on the top node wins over the environment default.
		if (top != null && top.isPropertySpecified("com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild")) {
			contextSensitiveBuilds = top.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild", false);
		} else {
			if (env.isContextSensitiveEnabled()) {
				contextSensitiveBuilds = true;
			} else {
				contextSensitiveBuilds = false;
			}
		}

		// Validation is on unless disabled by the environment or the option. Auto-adding needs the
		// environment switch and no export generation. Organizing is on whenever the option has a
		// value, and updateSources later uses that value as the output stream.
		validateSources= !env.isValidateMissingSourcesDisabled() &&
				!generator.getBooleanOption(ICPPGenerator.Option.DISABLE_SOURCE_VALIDATION, false);
		autoAddMissingSources= env.isAutoDepsEnabled() && 
				!generator.getBooleanOption(ICPPGenerator.Option.GENERATE_FOR_EXPORT, false);
		organizeSources= generator.getOption(ICPPGenerator.Option.ORGANIZE_SOURCES) != null;
		printDetailsAboutSources= env.isAutoDepsLogEnabled();
		
		// Check and memorize Filter source objects.
		if (generator.hasFilter() && generator.getFilter().getSourceIDs().isEmpty()) {
			for (String sourceName : generator.getFilter().getSourceQNames()) {
				List<EObject> l = generator.getModelLoader().findByQName(sourceName, "::");
				if (l.isEmpty()) {
					generator.error("Can not find specified source by qualified name: %s", sourceName);
					continue;
				}
				for (EObject obj : l) {
					if (obj instanceof NamedElement) {
						NamedElement ne = (NamedElement) obj;
						if (RTUtils.isPackage(ne)) {
							generator.warning("Ignoring package '%s' with the same name as selected source",
									ne.getQualifiedName());
							continue;
						}
						// Ignore ProtocolRole
						if (ne.hasKeyword("ProtocolRole")) {
							continue;
						}
						// Check that object is included into TC
						if (generator.getOwningNode(ne) == null) {
							generator.error("Selected source '%s' is not included into any transformation configuration, id = %s",
									ne.getQualifiedName(), ne.eResource().getURIFragment(ne));
							continue;
						}
						// add returns false for a duplicate match, so each selected source is
						// logged once.
						if (filteredSources.add(ne)) {
							generator.info("Found selected source '%s', id = %s",
									ne.getQualifiedName(), ne.eResource().getURIFragment(ne));
						}
					}
				}
			}
		}
	}

	public void build() {
		// With all four flags false nothing is computed, sourcesClosure stays null, and
		// updateSources then skips its context-sensitive step. The message chosen goes in order:
		// organize, validate, context-sensitive, then missing-source detection.
		if (contextSensitiveBuilds || validateSources || autoAddMissingSources || organizeSources) {
			String infoMessage;
			if (organizeSources) {
				infoMessage = "Organizing sources...";								
			} else if (validateSources) {
				infoMessage = "Validating source dependencies...";								
			} else {
				infoMessage = contextSensitiveBuilds ? "Calculating source dependencies..." : "Detecting missing sources..." ;								
			}
			generator.info(infoMessage);
			// Created fresh on every build, so results from an earlier build are discarded.
			this.sourcesClosure = new LinkedHashMap<Node, Set<EObject>>();
			if (this.depCollector == null) {
				buildSourcesClosure();
			} else {
				buildAutoSourcesClosure();
			}
			generator.info(infoMessage + " Done");
		}
	}
	
	/**
	 * Static form for callers without an instance, such as Reference; the instance method below
	 * uses this object's resolver.
	 */
	public static URI getPlatformResourceURI(IPlatformURIResolver resolver, EObject eObject) {
		URI uri = EcoreUtil.getURI(eObject);
		return resolver.deresolve(uri);
	}
	
	public URI getPlatformResourceURI(EObject eObject) {
		URI uri = EcoreUtil.getURI(eObject);
		return resolver.deresolve(uri);
	}
	
	public String getMissingSourcesList(Node node) {
		return getMissingSourcesList(Collections.singletonList(node));
	}

	public String getMissingSourcesList(Collection<Node> nodes) {

		if (nodes.isEmpty()) {
			return " NO";
		}

		StringJoiner sj = new StringJoiner(",\n");
		for (Node node : nodes) {
			Set<NamedElement> elements = missingSources.get(node);
			for (NamedElement el : elements) {
				URI elUri = getPlatformResourceURI(el);
				ISourcesClosureReference ref = visitor.getReferenceTo(el);	
				sj.add(String.format("'%s' /* %s, %s */", elUri.toString(), el.getQualifiedName(), ref.getShortDescription()));
			}
		}
		return "\n" + sj.toString();
	}

	/**
	 * Traverse through packaged sources and check are all of the elements and packages used or not
	 */	
	private boolean checkAllElementsUsed(org.eclipse.uml2.uml.Package pack, Set<EObject> exludedElements, 
			Set<NamedElement> missingElements, Set<EObject> includedElements, List<ModelCompilerCall.SourceDetails> result, 
			ModelCompilerCall.Reason defaultReason, boolean parentIncluded) {

		// Here exludedElements holds the computed closure, meaning required elements, and
		// includedElements holds what the top node currently lists. A package counts as covered
		// when it or any enclosing package is listed.
		boolean packIncluded = includedElements.contains(pack);
		boolean conPackIncluded = parentIncluded || packIncluded;

		Set<EObject> elements = expander.getPackagedSources(pack);

		boolean allIncluded = true;
		Set<EObject> includeCandidate = new LinkedHashSet<>();
		// A required element becomes a candidate. A nested package is a candidate only when its
		// recursive check finds everything in it required. Anything else that is listed is
		// reported with defaultReason as unused.
		for (EObject el: elements) {

			// Is element included
			if (exludedElements.contains(el)) {
				includeCandidate.add(el);
				continue;
			} 

			if (RTUtils.isPackage(el)) {
				if (checkAllElementsUsed((org.eclipse.uml2.uml.Package) el, exludedElements, 
						missingElements, includedElements, result, defaultReason, conPackIncluded))
					{ includeCandidate.add(el); continue; }

				allIncluded = false; 
				continue;
			}

			// Element is not included and not used
			if (includedElements.contains(el)) {
				result.add(new ModelCompilerCall.SourceDetails(getPlatformResourceURI(el).toString(), defaultReason));
			}
			allIncluded = false;
		}

		String packUri = getPlatformResourceURI(pack).toString();
		// When every packaged element is required, which includes an empty package, listed members
		// are reported PACKED because the package can stand for them, and true tells the caller
		// this package is itself a candidate.
		if (allIncluded) {
			for (EObject el: includeCandidate) {
				// If the element is included and package as well then remove it with packing
				if (includedElements.contains(el)) {
					ModelCompilerCall.SourceDetails sd = new ModelCompilerCall.SourceDetails(
							getPlatformResourceURI(el).toString(), ModelCompilerCall.Reason.PACKED, "Owned Member", packUri, false);
					result.add(sd);
				}
			}
			return allIncluded;
		} 

		// Packages should be removed not all of the elements included
		if (packIncluded) {
			result.add(new ModelCompilerCall.SourceDetails(packUri, ModelCompilerCall.Reason.REPLACED));
		}

		// The package should be removed and some elements who are not included should be added
		for (EObject el: includeCandidate) {

			String uri = getPlatformResourceURI(el).toString();

			// Check that nested package is not empty
			boolean isPackage = RTUtils.isPackage(el);
			// An empty nested package contributes nothing: it is reported with defaultReason if
			// listed and otherwise skipped.
			if (isPackage && expander.getPackagedSources(el).isEmpty()) {
				if (includedElements.contains(el)) {
					result.add(new ModelCompilerCall.SourceDetails(uri, defaultReason));
				}
				continue;
			}

			// Element is already included
			if (includedElements.contains(el)) {
				// Already listed: reported PACKED only when an enclosing package is listed too,
				// otherwise left as it is. For example, with P holding required A (listed) and
				// unrequired listed B, B is reported unused and A stays.
				if (conPackIncluded) {
					ModelCompilerCall.SourceDetails sd = new ModelCompilerCall.SourceDetails(
							uri, ModelCompilerCall.Reason.PACKED, "Owned Member", packUri, false);
					result.add(sd);
				}
				continue;
			}

			ISourcesClosureReference ref = null;
			if (el instanceof NamedElement) {
				ref = visitor.getReferenceTo((NamedElement) el);
			}

			// Package is used or missing and element should be added and also parent package should be included
			ModelCompilerCall.Reason reason;
			// Reason for adding an unlisted required element. UNPACKED applies under a listed
			// package. CONTAINER applies to a nested package whose contents are all listed, and
			// PACKED_WITH_MISSING to other packages. MISSING applies to a plain element.
			if (conPackIncluded) {
				reason = ModelCompilerCall.Reason.UNPACKED;
			} else if (isPackage) {
				// Check nested packages part is also not included
				if (includedElements.containsAll(expander.getPackagedSources(el))) {
					reason = ModelCompilerCall.Reason.CONTAINER;
				} else {
					reason = ModelCompilerCall.Reason.PACKED_WITH_MISSING;
				}
			} else {
				reason = ModelCompilerCall.Reason.MISSING;
			}

			if (ref != null) {
				// Uses the visitor's reference when there is one, so the output names the client
				// that required the element; otherwise the owning package is given as the origin.
				result.add(new ModelCompilerCall.SourceDetails(uri, reason, ref.getLinkName(), ref.getClientURI(resolver)));
			} else {
				result.add(new ModelCompilerCall.SourceDetails(uri, reason, "Owned Member", packUri));
			}
		}
		return allIncluded;
	}

	private List<ModelCompilerCall.SourceDetails> getOrganizedSources() {

		List<ModelCompilerCall.SourceDetails> result = new ArrayList<>();
		Set<org.eclipse.uml2.uml.Package> topPackages = new LinkedHashSet<>();

		// Find packages from missing elements
		Set<NamedElement> missingEls = new LinkedHashSet<>();
		// Root packages are gathered from both the missing elements and the current top-node
		// sources, so every package that could gain or lose members gets checked.
		for (Node node : missingSources.keySet()) {
			Set<NamedElement> elements = missingSources.get(node);
			for (NamedElement el : elements) {
				org.eclipse.uml2.uml.Package rootPack = RTUtils.getRootPackage(el);
				if (rootPack != null) {
					topPackages.add(rootPack);
				}
				missingEls.add(el);
			}
		}

		// Find packages from top level capsule and test sources
		for (EObject el: topLevelNode.getSourcesAndPackages()) {
			org.eclipse.uml2.uml.Package rootPack = RTUtils.getRootPackage(el);
			if (rootPack != null) {
				topPackages.add(rootPack);
			}
		}

		Set<EObject> includes = sourcesClosure.getOrDefault(topLevelNode, Collections.emptySet());
		for (org.eclipse.uml2.uml.Package rootPack: topPackages) {
			// Root packages that ArtModelCompilerUtil.isArtModel accepts are skipped entirely.
			if (ArtModelCompilerUtil.isArtModel(rootPack)) {
				continue;
			}

			// Unused entries are labelled by whether the top node has a top capsule or only top
			// sources.
			ModelCompilerCall.Reason defaultReason = (topLevelNode.getTopCapsule() != null) ? 
					ModelCompilerCall.Reason.UNUSED_TOP_CAPSULE : ModelCompilerCall.Reason.UNUSED_TOP_SOURCES;
			
			boolean allIncluded = checkAllElementsUsed(
					rootPack, includes, missingEls, topLevelNode.getSourcesAndPackages(), result, defaultReason, false);
			if (!allIncluded) {
				continue;
			}

			// A fully required root that is already listed needs no entry; an unlisted one is
			// proposed as a whole package.
			if (topLevelNode.getSourcesAndPackages().contains(rootPack)) {
				continue;
			}

			ModelCompilerCall.SourceDetails sd = new ModelCompilerCall.SourceDetails(
					getPlatformResourceURI(rootPack).toString(), ModelCompilerCall.Reason.PACKED_WITH_MISSING, 
					"Top Package", topLevelNode.toPlatformURI(resolver).toString());
			result.add(sd);
		}
		return result;
	}

	public void exportSources(OutputStream outStream) {

		List<ModelCompilerCall.SourceDetails> sources = getOrganizedSources();
		
		// A PrintStream receives a readable report. Any other stream receives the binary form
		// written below.
		if (outStream instanceof PrintStream) {
			PrintStream out = (PrintStream) outStream;
			ResourceSet resourceSet = generator.getModelLoader().getResourceSet();

			StringJoiner sjMissing = new StringJoiner(",\n");
			sources.stream().filter(s -> s.isMissing).forEach(s -> {
				// Looked up without loading, so elements in resources not already loaded print as
				// "__NO_NAME__" or as their quoted URI.
				EObject el = resourceSet.getEObject(URI.createURI(s.elementURI), false);
				EObject from = resourceSet.getEObject(URI.createURI(s.originatesFromURI), false);
				sjMissing.add(String.format("'%s' /* %s %s, %s of %s */", 
						s.elementURI, s.reason.toString(), 
						(el instanceof NamedElement) ? ((NamedElement) el).getQualifiedName() : "__NO_NAME__",
						s.relashionship,
						(from instanceof NamedElement) ? ((NamedElement) from).getQualifiedName() : "'" + s.originatesFromURI + "'"));
			});

			if (sjMissing.length() == 0) {
				out.println("\nElements to be added: NO\n");
			} else {
				out.println("\nElements to be added:\n" + sjMissing.toString() + "\n");
			}

			StringJoiner sjRemove = new StringJoiner("\n"); 
			sources.stream().filter(s -> s.isMissing == false).forEach(s -> {
				EObject el = resourceSet.getEObject(URI.createURI(s.elementURI), false);
				String reasonStr = s.reason.toString();
				if (!s.originatesFromURI.isEmpty()) {
					EObject from = resourceSet.getEObject(URI.createURI(s.originatesFromURI), false);
					if (from instanceof NamedElement) {
						reasonStr = reasonStr + " with " + ((NamedElement) from).getQualifiedName();
					}
				}
				sjRemove.add(String.format("%s, %s, '%s'", 
						(el instanceof NamedElement) ? ((NamedElement) el).getQualifiedName() : "__NO_NAME__",
						reasonStr,
						s.elementURI
				));
			});

			if (sjRemove.length() == 0) {
				out.println("Elements to be removed: NO" + "\n");
			} else {
				out.println("Elements to be removed from " + topLevelNode.getNameForLog(generator) + " :\n" + sjRemove.toString() + "\n");
			}

		} else {
			// Write the sources in compressed binary form
			try (DataOutputStream dos = new DataOutputStream(new GZIPOutputStream(outStream))) {

				// Each record is written as UTF element URI, int reason ordinal, UTF relationship,
				// UTF origin URI and boolean missing flag, with no count in front. A reader must
				// follow the same order and read until end of stream, and the Reason enum order is
				// part of the format.
				for (ModelCompilerCall.SourceDetails sd: sources) {
					dos.writeUTF(sd.elementURI);
					dos.writeInt(sd.reason.ordinal());
					dos.writeUTF(sd.relashionship);
					dos.writeUTF(sd.originatesFromURI);
					dos.writeBoolean(sd.isMissing);
				}
			} catch (IOException e) {
				// Closing the DataOutputStream also finishes the gzip data and closes the given
				// stream; write or close failures are reported as generator errors.
				generator.error(e.getLocalizedMessage());
			}
		}
	}


	public void updateSources() {

		if (organizeSources) {
			// The option value must be an OutputStream. The early return skips both the auto-add
			// and the context-sensitive steps.
			exportSources((OutputStream) generator.getOption(ICPPGenerator.Option.ORGANIZE_SOURCES));
			return;
		}

		if (autoAddMissingSources) {
			for (Node node: missingSources.keySet()) {
				Set<NamedElement> missings= missingSources.get(node);
				// Adds the missing elements assigned to this node to its sources in the model
				// mapping.
				generator.getModelMapping().updateNode(node, missings);
				generator.info("Adding missing sources on-the-fly to \"%s\" : \n%s", node.getNameForLog(generator), getMissingSourcesList(node));
				if (printDetailsAboutSources && !missings.isEmpty()) {
					generator.info(NLS.bind(CppTransformNLS.Added_N_MissingSourcesTo,
							Integer.valueOf(missings.size()), node.getNameForLog(generator)));
				}
			}
			if (!missingSources.isEmpty()) {
				generator.warning("Found elements which are not included as source into any TC, some of them could have been added into wrong context");
			}
		}
		// Set calculated sources only if context sensitive build is enabled
		if (contextSensitiveBuilds && sourcesClosure != null) {
			// Each non-component node receives its closure set as its new sources. A node with
			// nothing in the closure is cleared when a filter is active, or when it is not the top
			// node.
			for (Node node: generator.getOrderedNodes(index)) {
				if (node.isRTComponent()) {
					continue;
				}
				Set<EObject> missings= sourcesClosure.get(node);
				int nMissings= 0;
				if (missings == null || (nMissings= missings.size()) == 0) {
					if (!filteredSources.isEmpty()) {
						// Filter is defined remove all other sources
						node.setSources(Collections.emptySet());
					} else if (node != topLevelNode) {
						// context sensitive enabled and node is not top level capsule node
						node.setSources(Collections.emptySet());
						if (printDetailsAboutSources) {
							generator.info(NLS.bind(CppTransformNLS.TC_IsNotRequired, node.getNameForLog(generator), topLevelNode.getNameForLog(generator)));
						}
					}
					continue;
				}
				node.setSources(missings);
				if (printDetailsAboutSources) {
					generator.info(NLS.bind(CppTransformNLS.Added_N_RequiredSourcesTo, Integer.valueOf(nMissings), node.getNameForLog(generator)));
				}
			}
			// Clearing these makes a repeated call skip this block until build() runs again.
			this.sourcesClosure = null;
			this.depCollector = null;
		}
	}

	/**
	 * Used on the collector path. Elements owned by a component node are dropped, and elements
	 * without any owning node are reported as errors rather than assigned.
	 */
	protected void addElement(EObject supplier, String reason) {
		if (supplier == null) {
			return;
		}
		Node node = generator.getOwningNode(supplier);
		if (Node.isRTComponent(node)) {
			return;
		}
		if (node != null) {
			Set<EObject> elements= sourcesClosure.get(node);
			if (elements == null) {
				sourcesClosure.put(node, elements = new LinkedHashSet<EObject>(1));
			}
			// add returns false for repeats, so only the first inclusion of an element is logged.
			if (elements.add(supplier) && contextSensitiveBuilds) {
				if (printDetailsAboutSources) {
					generator.info(supplier, "Included to '%s', required as %s", node.getNameForLog(generator), reason);
				}
			}
		} else {
			generator.error(supplier, "This element is missing in the sources of TCs, but it is required as %s", reason);
		}
	}

	/**
	 * Always adds the element to the node's closure. With madeFromMissing it is also recorded in
	 * missingSources, which drives the auto-add and organize reports.
	 */
	protected void includeElement2SourcesClosure(Node node, NamedElement el, String tooltip, boolean madeFromMissing) {
		if (node == null || el == null) {
			return;
		}
		Set<EObject> sources= sourcesClosure.get(node);
		if (sources == null) {
			sourcesClosure.put(node, sources = new LinkedHashSet<EObject>(1));
		}
		sources.add(el);
		if (madeFromMissing) {
			Set<NamedElement> missings= missingSources.get(node);
			if (missings == null) {
				missingSources.put(node, missings = new LinkedHashSet<NamedElement>(1));
			}
			missings.add(el);
			if (printDetailsAboutSources) {
				generator.info(NLS.bind(TransformNLS.IncludingMissingSource, 
						new Object[] { el.getQualifiedName(), node.getNameForLog(generator), tooltip }));
			}
		} else if (contextSensitiveBuilds) {
			if (printDetailsAboutSources) {
				generator.info(NLS.bind(TransformNLS.IncludingRequiredSource,
						new Object[] { el.getQualifiedName(), node.getNameForLog(generator), tooltip }));
			}
		}
	}

	protected void visitDeps(EObject eObject, Set<EObject> visited) {
		// The shared visited set ends recursion on cyclic dependencies; each target is added
		// before its own dependencies are followed.
		if (!visited.add(eObject)) {
			return;
		}
		for (SourceDependency dependency: depCollector.getDependencies(eObject)) {
			addElement(dependency.target, "dependency from " + MCUtils.getQualifiedName(dependency.source));
			visitDeps(dependency.target, visited);
		}
	}

	protected void buildAutoSourcesClosure() {
		Set<EObject> topSources = new LinkedHashSet<>();
		// Each top node's closure is seeded with its current sources, so they stay required even
		// when nothing depends on them.
		for (Node node: getTopNodes()) {
			if (node.isRTComponent()) {
				continue;
			}
			Set<EObject> closure= sourcesClosure.get(node);
			if (closure == null) {
				sourcesClosure.put(node, closure = new LinkedHashSet<EObject>(node.getSources().size()));
			}
			closure.addAll(node.getSources());
			topSources.addAll(node.getSources());
		}
		topSources.add(topLevelNode.getTopCapsule());
		if (contextSensitiveBuilds) {
			generator.info(NLS.bind(TransformNLS.ComputingRequiredDependencies, getNamesListString(topSources)));
		}
		addElement(topLevelNode.getTopCapsuleUML(), "top capsule");
		Set<EObject> visited= new LinkedHashSet<EObject>();
		for (EObject source: topSources) {
			visitDeps(source, visited);
		}
	}

	protected List<Node> getTopNodes() {
		List<Node> nodes;
		// In context-sensitive or organize mode only the top node seeds the closure; otherwise
		// every ordered node does.
		if (contextSensitiveBuilds || organizeSources) {
			nodes = Collections.singletonList(topLevelNode);
		} else {
			nodes = generator.getOrderedNodes(index);
		}
		return nodes;
	}

	protected String getNamesListString(Set<EObject> elements) {
		StringJoiner list = new StringJoiner(", ");
		for (EObject el : elements) {
			if (el instanceof NamedElement) {
				String qna = ((NamedElement) el).getQualifiedName();
				// Labels the top capsule and selected sources in the dependency message, for
				// example "Pkg::Top (top capsule)".
				if (el == topLevelNode.getTopCapsule()) {
					qna += " (top capsule)";
				} else if (filteredSources.contains(el)) {
					qna += " (selected source)";
				}
				list.add(qna);
			}
		}
		return list.toString();
	}

	protected void buildSourcesClosure() {
		Set<EObject> topLevelSuppliers = new LinkedHashSet<EObject>();
		// Include filtered sources if specified into the visitor otherwise all others
		if (!filteredSources.isEmpty()) {
			for (NamedElement source: filteredSources) {
				ISourcesClosureReference ref = new ISourcesClosureReference() {
					@Override
					public String getLinkName() { return "selected source"; }
				};
				Node owningNode = generator.getOwningNode(source);
				includeElement2SourcesClosure(owningNode, source, ref.getShortDescription(), false);
				topLevelSuppliers.add(source);
				visitor.visit(source, ref);
			}
		} else {
			org.eclipse.uml2.uml.Class topCapsule = topLevelNode.getTopCapsuleUML();
			// When organizing with a top capsule, node sources are not used as seeds, so the
			// closure reflects only what the capsule needs.
			if (topCapsule == null || !organizeSources) {
				for (Node node: getTopNodes()) {
					if (node.isRTComponent()) {
						continue;
					}
					for (EObject el: node.getSources()) {
						if (el instanceof NamedElement) {
							NamedElement namedEl= (NamedElement) el;
							topLevelSuppliers.add(namedEl);
							ISourcesClosureReference ref= new ReferenceFromTC(node, false);
							includeElement2SourcesClosure(node, namedEl, ref.getShortDescription(), false);
							visitor.visit(namedEl, ref);
						}
					}
				}
			}
			// The top capsule is added only if it was not already a seed. If no node owns it, it
			// goes to the top node as a missing source.
			if (topCapsule != null && topLevelSuppliers.add(topCapsule)) {
				Node node= generator.getOwningNode(topCapsule);
				ISourcesClosureReference ref= new ReferenceFromTC(this.topLevelNode, true);
				if (node == null) {
					includeElement2SourcesClosure(this.topLevelNode, topCapsule, ref.getShortDescription(), true);
				} else {
					includeElement2SourcesClosure(node, topCapsule, ref.getShortDescription(), false);
				}
				visitor.visit(topCapsule, ref);
			}
		}
		if (contextSensitiveBuilds) {
			generator.info(NLS.bind(TransformNLS.ComputingRequiredDependencies, getNamesListString(topLevelSuppliers)));
		}

		Map<NamedElement, Node> missing2Node= new LinkedHashMap<NamedElement, Node>();
		// Then each top-level supplier reached by the visitor is placed in a node, skipping
		// primitives, proxies, component-owned elements and seeds.
		for (NamedElement supplier: visitor.getTopLevelSuppliers()) {
			if (supplier instanceof PrimitiveType){
				this.generator.trace("SourcesClosure: Supplier '%s' is PrimitiveType", supplier.toString());
				continue;
			}
			if (supplier.eIsProxy()){
				this.generator.trace("SourcesClosure: Supplier '%s' is Proxy", supplier.toString());
				continue;
			}
			Node node= generator.getOwningNode(supplier);
			if (Node.isRTComponent(node)) {
				continue;
			}
			// add returning false means the supplier was a seed or was already placed, so it is
			// not handled twice.
			if (!topLevelSuppliers.add(supplier)) {
				continue;
			}
			ISourcesClosureReference ref= visitor.getReferenceTo(supplier);
			if (ref == null) {
				this.generator.trace("SourcesClosure: Supplier '%s' does not have a valid reference (NULL)", supplier.toString());
				continue;
			}
			String tip= "required as " + ref.getShortDescription();
			// A supplier some node already owns is simply required there and is not counted as
			// missing.
			if (node != null) {
				includeElement2SourcesClosure(node, supplier, tip, false);
				continue;
			}
			EObject client = ref.getClient();
			Node owningNode= null;
			if (client instanceof Element) {
				// An unowned supplier goes to the node owning its client's top-level element.
				// Failing that, it goes to the node chosen earlier in this loop for that element,
				// and otherwise to the top node.
				NamedElement topLevelNamed = CPPGenUtils.topLevelElement((Element) client);
				if (topLevelNamed != null) {
					owningNode= generator.getOwningNode(topLevelNamed);
					if (owningNode == null) {
						owningNode= missing2Node.get(topLevelNamed);
					}
				}
			}
			if (owningNode == null) {
				owningNode= this.topLevelNode;
			}
			missing2Node.put(supplier, owningNode);
			// Without auto-add or organize, the supplier is only reported: an error when
			// validating, otherwise a warning, plus a hint naming the suggested node. It is not
			// included.
			if (!autoAddMissingSources && !organizeSources) {
				String msg= "This element is not included as source to any TC, but it is required as " + ref.getShortDescription();
				if (validateSources) {
					generator.error(supplier, msg);
				} else {
					generator.warning(supplier, msg);
				}
				generator.info(supplier, "Should it be added as source to \"%s\"?", owningNode.getNameForLog(generator));
				continue;
			}
			includeElement2SourcesClosure(owningNode, supplier, tip, true);
		}
	}
}
