/*
 * Builds, for each model node that is not an RT component, a list of per-element C++ property
 * models and passes it to ArtModelCompilerUtil.generateArt together with the node's target project
 * path and the generator's message list. Each exportable source element gets its header and
 * implementation preface and ending text from a CppPropertyAccessor. It then gets
 * DependencyElement entries: protocols add one per non-primitive signal parameter type, and other
 * named elements add one per qualifying supplier of their client dependencies.
 * isGenerateDescriptor sets each dependency's descriptor flag from the accessor's
 * generate-descriptor kind and from alias or typedef status.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.core.util.DependencyElement;
import com.ibm.xtools.modelcompiler.core.util.ElementCPPPropertyModel;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolAnalyzer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;

import java.util.ArrayList;
import java.util.Collection;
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
import org.eclipse.uml2.uml.Type;

public class ArtTransformer {

	/**
	 * RT component nodes are skipped; every other node of the generator's model mapping is handled
	 * in turn.
	 */
	public static void transform(CPPGenerator gen) {
		gen.getModelMapping().forEach(node -> {
			if(!node.isRTComponent()) {
				transform(node, gen);
			}
		});		
	}
	
	/**
	 * Only sources that are UML Elements and pass isArtExportSupported produce a model, so a node
	 * with none of them leads to no generateArt call.
	 */
	private static void transform(Node node, CPPGenerator gen) {
		List<IElementCPPPropertyModel> elems = new ArrayList<>();
		Set<EObject> sources = node.getSources();
		for (EObject source : sources) {
			if (source instanceof Element && ArtModelCompilerUtil.isArtExportSupported(source)) {
				CppPropertyAccessor pa = gen.newPropertyAccessor(source);
				ElementCPPPropertyModel cppElementModel = new ElementCPPPropertyModel();
				cppElementModel.setElement(source);
				cppElementModel.setHeaderPreface(pa.getHeaderPreface());
				cppElementModel.setHeaderEnding(pa.getHeaderEnding());
				cppElementModel.setImplementationPreface(pa.getImplementationPreface());
				cppElementModel.setImplementationEnding(pa.getImplementationEnding());
				elems.add(cppElementModel);
				
				// Runs after the model is added to elems, so the dependencies land in the same
				// object that generateArt later receives.
				updateDependencies(cppElementModel, gen); 
			}
		}
		
		if(!elems.isEmpty()) {
			ArtModelCompilerUtil.generateArt(elems, node.getTargetProject().toString(), gen.getMessageList());
		}		
	}

	private static void updateDependencies(ElementCPPPropertyModel cppElementModel, CPPGenerator gen) {
		EObject source = cppElementModel.getElement();

		// Protocols take their dependencies from signal parameter types, in signals first and then
		// out signals, with both passes sharing one includes list.
		if (RTUtils.isProtocol(source)) {
			gen.newPropertyAccessor(source);
			ProtocolAnalyzer analyzer = new ProtocolAnalyzer(gen, (Collaboration) source);
			Collection<ProtocolAnalyzer.Signal> in_signals = analyzer.getInSignals();
			Collection<ProtocolAnalyzer.Signal> out_signals = analyzer.getOutSignals();
			List<EObject> includes = new ArrayList<>();			
			processSignals(cppElementModel, in_signals, gen, includes);
			processSignals(cppElementModel, out_signals, gen, includes);
			
		} else if (source instanceof NamedElement) {
			List<Dependency> dpnds = ((NamedElement) source).getClientDependencies();
			for (Dependency dpnd : dpnds) {
				// Proxy dependencies and dependencies without a supplier list contribute nothing.
				if (dpnd.eIsProxy()) {
					continue;
				}
				EList<NamedElement> suppliers = dpnd.getSuppliers();
				if (suppliers == null) {
					continue;
				}
				for (NamedElement supplier : suppliers) {
					// Only classes, data types, interfaces, artifacts and protocols qualify as
					// suppliers.
					if (supplier instanceof org.eclipse.uml2.uml.Class || supplier instanceof DataType || supplier instanceof Interface || supplier instanceof Artifact || RTUtils.isProtocol(supplier)) {
						// Suppliers whose name contains a tilde are skipped; the header and
						// implementation include kinds come from the dependency's properties,
						// while the descriptor flag comes from the supplier's accessor.
						if (!supplier.getName().contains("~")) {
							CppPropertyAccessor pa = gen.newPropertyAccessor(dpnd);
							CppPropertyAccessor spa = gen.newPropertyAccessor(supplier);							
							cppElementModel.addDependencies(new DependencyElement(supplier, pa.getGeneralString("kindInHeader"), pa.getGeneralString("kindInImplementation"), isGenerateDescriptor(spa)));
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Inherited signals count only when redefined. For each non-primitive parameter type, the
	 * top-level owning element is used, unless it is primitive or predefined, and it is recorded
	 * with the kind "inclusion" for both header and implementation.
	 */
	private static void processSignals(ElementCPPPropertyModel cppElementModel, Collection<ProtocolAnalyzer.Signal> signals, CPPGenerator generator, List<EObject> includes) {
		for (ProtocolAnalyzer.Signal signal : signals) {
			if (signal.isInherited() && !signal.isRedefined()) {
				continue;
			}
			ProtocolAnalyzer.Signal.Signature signature = signal.getSignature();
			for (int i = 0, n = signature.size(); i < n; i++) {
				Type type = signature.getType(i);
				if (type != null && !(type instanceof PrimitiveType)) {
					EObject element = MCUtils.topLevelElement(type);
					if (!includes.contains(element)) {
						if (MCUtils.isPrimitiveType(element) || MCUtils.isPredefinedElement(element)) {
							continue;
						}
						CppPropertyAccessor pa = generator.newPropertyAccessor(element);
						cppElementModel.addDependencies(new DependencyElement((NamedElement)element, "inclusion", "inclusion", isGenerateDescriptor(pa)));
					}
				}
			}
		}
	}
	/**
	 * Example: an alias or typedef type returns true when the kind is Manual or
	 * countTypedefBodyOverrides() returns 5; any other type returns true only for kind True, and
	 * every remaining case yields false.
	 */
	private static boolean isGenerateDescriptor(CppPropertyAccessor spa) {
		CppPropertyAccessor.GenerateDescriptorKind gk = spa.getClassGenerateDescriptor();
		boolean isAlias = RTUtils.isAliasType(spa.getElement());
		boolean isTypeDef = spa.isTypedef();

		if(isAlias || isTypeDef) {
			if(CppPropertyAccessor.GenerateDescriptorKind.Manual == gk || spa.countTypedefBodyOverrides() == 5) {
				return true;				
			}
		}else {
			if(gk == CppPropertyAccessor.GenerateDescriptorKind.True) {
				return true;
			}
		}
		return false;
	}		
}
