package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import com.hcl.xtools.modelcompiler.common.cpp.ICPPTransformer;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPTransformerUML;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.PragmaGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.UnitTransformer;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;

public class CPPTransformer {

	public static void transform(final CPPGenerator generator) {
		generator.getModelMapping().forEach(node -> {
			node.getFileMapping().forEach(mapping -> {
				transform(mapping, generator);
			});
		});
	}

	protected static void transform(Node.FileMapping mapping, CPPGenerator generator) {
		CPPContext context = CPPContext.create(mapping.getNode(), generator, mapping.sourceFile);

		if (mapping.isUnit()) {
			UnitTransformer.transform(mapping.getNode(), context);
		} else {

			if (!(mapping.eObject instanceof Artifact) && generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false) == false) {
				// Propagate include of this model element
				context.organizer.addInclude(mapping.getNode(), Locations.InBoth);
					Path path = generator.getSourcePath(mapping.getNode(), mapping.eObject);
					new PragmaGenerator(generator, mapping.sourceFile).addPragmas(mapping.getNode(), path, null);
				}
			// With ART export on and the element not filtered, the common preface of the mapping's
			// node and of each prerequisite node is added to this node's header.
			if (generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false) && !generator.isSourceFiltered(mapping.eObject)) {

				checkAndAddCommonPreface(mapping.getNode(), mapping.getNode(), context);

				// Check the prerequisites for a common preface
                List<Node> prerequisites = mapping.getNode().getPrerequisites();
                for (Node node : prerequisites) {
                    checkAndAddCommonPreface(node, mapping.getNode(), context);
                }
			}

			String copyright = mapping.getNode().getCopyrightText();
			mapping.sourceFile.setHeaderDocumentation(copyright);
			mapping.sourceFile.setBodyDocumentation(copyright);

			transform(mapping.eObject, context);
		}
		finalizeContext(context);
	}


	private static void checkAndAddCommonPreface(Node node, Node nodeToBeUpdated, CPPContext context) {
		String commonPreface = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface", null);
		// The preface is trimmed, and a null or blank value adds nothing.
		commonPreface =commonPreface != null ? commonPreface.trim() : null;
		if (commonPreface != null && !commonPreface.isBlank()) {
			context.addPreface(commonPreface, Locations.InHeader, nodeToBeUpdated);
		}
	}

	protected static void finalizeContext(CPPContext context) {
		// Every root declaration whose source object is a named element gets a body-only include
		// before the organizer finalizes the source.
		context.getRootDeclarations().forEach(decl -> {
			EObject eObject = SourceElement.getSourceEObject(decl);
			if (MCUtils.isNamedElement(eObject)) {
				context.organizer.addIncludeOnlyInBody(eObject);
			}
		});
		context.organizer.finalizeSource();
	}

	public static ICPPTransformer getCPPTransformer(final CPPGenerator generator) {
		 // The transformer is created once and stored on the generator, so all mappings share one
		 // instance.
		 if (generator.getCPPTransformerUML() == null) {
			 generator.setCPPTransformerUML(new CPPTransformerUML(generator));
		 }
		 return generator.getCPPTransformerUML();
	}

	protected static void transform(EObject element, CPPContext context) {
		ICPPTransformer transformer = getCPPTransformer(context.getGenerator());
		if (transformer != null) {
			transformer.transform(element, context);
		}
	}

}
