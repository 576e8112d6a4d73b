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

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;

public class CPPTransformer {

	public static void transform(CPPGenerator gen) {
		gen.getModelMapping().forEach(node -> {
			node.getFileMapping().forEach(mapping -> {
				transform(mapping, gen);
			});
		});
	}

	protected static void transform(Node.FileMapping mapping, CPPGenerator gen) {
		CPPContext ctx = CPPContext.create(mapping.getNode(), gen, mapping.sourceFile);

		if (mapping.isUnit()) {
			UnitTransformer.transform(mapping.getNode(), ctx);
		} else {
			if (mapping.eObject instanceof Artifact || gen.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false)) {

			} else {
				ctx.organizer.addInclude(mapping.getNode(), Locations.InBoth);
				Path path = gen.getSourcePath(mapping.getNode(), mapping.eObject);
				new PragmaGenerator(gen, mapping.sourceFile).addPragmas(mapping.getNode(), path, null);
			}
			String tc = mapping.getNode().getCopyrightText();
			mapping.sourceFile.setHeaderDocumentation(tc);
			mapping.sourceFile.setBodyDocumentation(tc);
			// Documentation is set before the element transform runs, so the transform sees it
			// already in place.
			transform(mapping.eObject, ctx);
		}
		finalizeContext(ctx);
	}

	/**
	 * Reads the root declarations the transform produced, so it must follow it; named elements
	 * behind them get body-only includes before finalizeSource closes the organizer.
	 */
	protected static void finalizeContext(CPPContext ctx) {
		ctx.getRootDeclarations().forEach(decl -> {
			EObject eObject = SourceElement.getSourceEObject(decl);
			if (MCUtils.isNamedElement(eObject)) {
				ctx.organizer.addIncludeOnlyInBody(eObject);
			}
		});
		ctx.organizer.finalizeSource();
	}

	/**
	 * Creates the CPPTransformerUML lazily and stores it on the generator, so all mappings of one
	 * run share one instance.
	 */
	public static ICPPTransformer getCPPTransformer(CPPGenerator gen) {
		if (gen.getCPPTransformerUML() == null) {
			gen.setCPPTransformerUML(new CPPTransformerUML(gen));
		}
		return gen.getCPPTransformerUML();
	}

	protected static void transform(EObject element, CPPContext ctx) {
		ICPPTransformer xform = getCPPTransformer(ctx.getGenerator());
		if (xform != null) {
			xform.transform(element, ctx);
		}
	}

}
