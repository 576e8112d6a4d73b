/*
 * Builds an ElementCPPPropertyModel for each model element the ART exporter supports and passes
 * the collected list to ArtModelCompilerUtil.generateArt. The top-level transform visits every
 * mapping node that is not an RT component, and the per-node transform copies the source element's
 * C++ properties into a model. updateElementDetails then adds include dependencies taken from
 * protocol signal types and from client dependencies, plus create and destroy bodies for capsule
 * parts. configure sets the inclusion, forward declaration and class key flags of each dependency,
 * and isGenerateDescriptor decides whether a supplier is marked as having a type descriptor. One
 * list is passed down as a shared accumulator and is exported only if non-empty.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.core.util.DependencyElement;
import com.ibm.xtools.modelcompiler.core.util.ElementCPPPropertyModel;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolAnalyzer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class ArtTransformer {

	public static void transform(CPPGenerator generator) {

		List<IElementCPPPropertyModel> elements = new ArrayList<>();
		generator.getModelMapping().forEach(node-> {
			// Nodes that are RT components contribute no elements.
			if (!node.isRTComponent()) {
				transform(node, generator, elements);
			}});

		// generateArt runs only when at least one element was collected.
		if (!elements.isEmpty()) {
			ArtModelCompilerUtil.generateArt(elements, generator.getMessageList());
		}

	}

	private static void transform(Node node, CPPGenerator generator, List<IElementCPPPropertyModel> elements) {

		Set<EObject> sources = node.getSources();
		for (EObject source : sources) {

			// Only UML Elements that ArtModelCompilerUtil reports as supported get a model.
			if (source instanceof Element && ArtModelCompilerUtil.isArtExportSupported(source)) {
				CppPropertyAccessor propertyAccessor = generator.newPropertyAccessor(source);
				ElementCPPPropertyModel  cppElementModel = new ElementCPPPropertyModel();

				cppElementModel.setElement(source);
				cppElementModel.setDestinationPath(node.getTargetProject().toString());
				cppElementModel.setHeaderPreface(propertyAccessor.getHeaderPreface());
				cppElementModel.setHeaderEnding(propertyAccessor.getHeaderEnding());
				cppElementModel.setImplementationPreface(propertyAccessor.getImplementationPreface());
				cppElementModel.setImplementationEnding(propertyAccessor.getImplementationEnding());
				cppElementModel.setGenerateStateMachine(propertyAccessor.generateStateMachine());
				cppElementModel.setGenerateFileKind(propertyAccessor.getGeneralString("generateFile")); //$NON-NLS-1$

				CppPropertyAccessor.GenerateDescriptorKind genKind = propertyAccessor.getClassGenerateDescriptor();
				// DebugOnly is exported as "true", the same as True.
				switch (genKind) {
				case DebugOnly:
				case True:
					cppElementModel.setGenerateDescriptor("true");
					break;
				case False:
					cppElementModel.setGenerateDescriptor("false");
					break;
				case Manual:
					cppElementModel.setGenerateDescriptor("manual");
					break;
				}

				String classKind = propertyAccessor.getClassKind().getLiteral();
				cppElementModel.setClassKind(classKind);
				cppElementModel.setExternalNodeElement(node.isExternal());

				boolean isTypedef =  propertyAccessor.isTypedef();
				cppElementModel.setTypedef(isTypedef);

				// The source subdirectory is read only when the node has a source container and
				// the task property holds a String.
				if (node.getSourceContainer() != null) {
					Object sourceSubdirectory = node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");
					if (sourceSubdirectory instanceof String) {
						cppElementModel.setSourceSubdirectory((String)sourceSubdirectory);
					}
				}

				String targetConfigurationName = node.getTransformConfigName();
				// The match is case-sensitive and on substrings: a configuration name such as
				// "gcc-x64" sets GNU to true, while "GCC-x64" does not.
				cppElementModel.setGNU(targetConfigurationName.contains("MinGw-") || targetConfigurationName.contains("gcc-") || targetConfigurationName.contains("Clang-"));

				// Details are filled in before the keep decision below, so they are computed even
				// for elements that are then dropped.
				updateElementDetails(cppElementModel, generator);

				// Passive classes that are typedefs or unions get no ART XML
				boolean isArtTranformRequired = RTUtils.isPassiveClass(source) ? !isTypedef && !"union".equals(classKind) : true;
				// Non-passive elements are always kept; a passive class is kept unless it is a
				// typedef or its class kind is "union".
				if (isArtTranformRequired) {
					elements.add(cppElementModel);
				}
			}
		}

	}

	private static void updateElementDetails(ElementCPPPropertyModel cppElementModel, CPPGenerator generator) {

		EObject source = cppElementModel.getElement();
		// In and out signals share one includes set, so a type used by both directions is added as
		// a dependency only once.
		if (RTUtils.isProtocol(source)) {
			ProtocolAnalyzer analyzer = new ProtocolAnalyzer(generator, (Collaboration) source);
			Collection<ProtocolAnalyzer.Signal> inSignals = analyzer.getInSignals();
			Collection<ProtocolAnalyzer.Signal> outSignals = analyzer.getOutSignals();
			Set<EObject> includes = new HashSet<>();
			processSignals(cppElementModel, inSignals, generator, includes);
			processSignals(cppElementModel, outSignals, generator, includes);
		}


		// Process dependencies for the include statements
		if (source instanceof NamedElement) {

			List<Dependency> dependencies = ((NamedElement) source).getClientDependencies();

			for (Dependency dependency : dependencies) {
				// Proxy dependencies are skipped without reading their suppliers.
				if (dependency.eIsProxy())
					continue;
				EList<NamedElement> dependencySuppliers = dependency.getSuppliers();
				if (dependencySuppliers == null) continue;
				for (NamedElement supplier : dependencySuppliers) {
					// A supplier qualifies if it is not in the RT classes package and is a Class,
					// DataType, Artifact or protocol, or an Interface when the source itself is
					// not a protocol.
					if (!CPPGenUtils.fromRTClassesPackage(supplier) && ((supplier instanceof org.eclipse.uml2.uml.Class) || (supplier instanceof DataType) || (!RTUtils.isProtocol(source) && (supplier instanceof Interface)) || supplier instanceof Artifact || RTUtils.isProtocol(supplier))) {
						// skip suppliers whose name contains '~'
						if (supplier.getName().contains("~"))
							continue;

						// The header and implementation kinds come from the dependency's
						// properties, while the descriptor flag comes from the supplier's
						// properties.
						CppPropertyAccessor propertyAccessor = generator.newPropertyAccessor(dependency);
						CppPropertyAccessor supplierPropertyAccessor = generator.newPropertyAccessor(supplier);

						cppElementModel.addDependencies(configure(new DependencyElement(supplier, propertyAccessor.getGeneralString("kindInHeader"), //$NON-NLS-1$
								propertyAccessor.getGeneralString("kindInImplementation"), //$NON-NLS-1$
								isGenerateDescriptor(supplierPropertyAccessor)), generator));
					}
				}
			}

			// Collect the create and destroy body overrides for the capsule parts
			if (RTUtils.isCapsule(source)) {
				// Owned attributes typed by a capsule are the capsule's parts; attributes of other
				// types are ignored.
				List<Property> ownedAttributes = ((org.eclipse.uml2.uml.Class) source).getOwnedAttributes();
				for (Property property : ownedAttributes) {

					Type type = property.getType();
					if (RTUtils.isCapsule(type)) {
						CppPropertyAccessor propertyAccessor = generator.newPropertyAccessor(property);
						String createFunctionBody = propertyAccessor.getCreateFunctionBody();
						String destroyFunctionBody = propertyAccessor.getDestroyFunctionBody();
						// Null or blank bodies are not recorded.
						if (createFunctionBody != null && !createFunctionBody.isBlank()) {
							cppElementModel.addCreateFunctionBody(property, createFunctionBody);
						}
						if (destroyFunctionBody != null && !destroyFunctionBody.isBlank()) {
							cppElementModel.addDestroyFunctionBody(property, destroyFunctionBody);
						}
					}
				}
			}
		}
	}

	private static void processSignals(ElementCPPPropertyModel cppElementModel, Collection<ProtocolAnalyzer.Signal> signals, CPPGenerator generator, Set<EObject>  includes) {

		for (ProtocolAnalyzer.Signal signal : signals) {
			// Inherited signals are processed only if they are redefined; signals declared here
			// are always processed.
			if (!signal.isInherited() || signal.isRedefined()) {
				ProtocolAnalyzer.Signal.Signature signature = signal.getSignature();
				int n = signature.size();
				for (int i = 0; i < n; i++) {
					Type type = signature.getType(i);
					if (type != null) {
						// Primitive parameter types are skipped and never enter the includes set.
						if (type instanceof PrimitiveType) {
							continue;
						}

						EObject element = MCUtils.topLevelElement(type);
						// includes.add runs first, so a primitive or predefined top-level element
						// is still remembered and is not checked again for later signals.
						if (includes.add(element) && !MCUtils.isPrimitiveType(element) && !MCUtils.isPredefinedElement(element) ) {
							CppPropertyAccessor newPropertyAccessor = generator.newPropertyAccessor(element);
							// Signal types are always included as "inclusion" in both header and
							// implementation.
							cppElementModel.addDependencies(configure(new DependencyElement((NamedElement) element, "inclusion", "inclusion", isGenerateDescriptor(newPropertyAccessor)), generator));//$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Sets what the Art exporter needs to reference the supplier: whether its TC generates inclusions,
	 * whether it can be forward declared and with which class key.
	 */
	private static DependencyElement configure(DependencyElement dependency, CPPGenerator generator) {
		EObject supplier = dependency.getElement();
		Node node = generator.getOwningNode(supplier);
		// Inclusions are on when the supplier has no owning node, and otherwise follow that node's
		// class inclusion setting.
		dependency.setGenerateInclusions(node == null || generator.getGenerateClassInclusions(node));
		if (supplier instanceof Type) {
			dependency.setForwardDeclare(generator.canForwardDeclare((Type) supplier));
		}
		// The class kind literal is used as the dependency type only for Class suppliers; Types
		// that are not Classes get only the forward-declare flag.
		if (supplier instanceof org.eclipse.uml2.uml.Class) {
			dependency.setDependencyType(generator.newPropertyAccessor(supplier).getClassKind().getLiteral());
		}
		return dependency;
	}

	private static boolean isGenerateDescriptor(CppPropertyAccessor supplierPropertyAccessor) {
		Element element = supplierPropertyAccessor.getElement();
		// Classes with a state machine are never marked as having a descriptor.
		if (ArtExportUtil.isClassWithStatemachine(element)) {
			return false;
		}
		if ((element instanceof org.eclipse.uml2.uml.Class) || (element instanceof DataType)) {
			CppPropertyAccessor.GenerateDescriptorKind genKind = supplierPropertyAccessor.getClassGenerateDescriptor();
			boolean isAliasType = RTUtils.isAliasType(supplierPropertyAccessor.getElement());
			boolean isTypeDef = supplierPropertyAccessor.isTypedef();
			// Aliases and typedefs need True plus exactly five typedef body overrides, so a
			// typedef with True and four overrides gives false; other classes and data types need
			// only True.
			if (isAliasType || isTypeDef) {
				if (CppPropertyAccessor.GenerateDescriptorKind.True == genKind && supplierPropertyAccessor.countTypedefBodyOverrides() == 5) {
					return true;
				}
			} else {
				if (CppPropertyAccessor.GenerateDescriptorKind.True == genKind) {
					return true;
				}
			}
		}
		// Elements that are neither Class nor DataType always give false.
		return false;
	}
}
