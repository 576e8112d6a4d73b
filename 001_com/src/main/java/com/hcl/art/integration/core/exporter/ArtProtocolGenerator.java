/*
 * Builds an Art protocol from a UML-RT collaboration: its name, documentation, base protocol, a
 * header preface taken from its dependencies, and one event for each call event in its protocol
 * container. The base protocol is resolved through ArtGenerator, which may convert it on demand.
 * Each new protocol and event is registered in the shared cache so that later conversions can
 * reference them. dataTypeDetails is filled from the protocol's dependencies before the events are
 * built, and it decides which event data types are marked as having no descriptor.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.ProtocolEvents;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

public class ArtProtocolGenerator {
	private ArtGenerator generator;
	/**
	 * Keyed by dependency element; a later entry for the same element replaces an earlier one.
	 * ArtGenerator creates a new instance for each protocol, so this map holds only one protocol's
	 * dependencies.
	 */
	private Map<EObject, IDependencyElement> dataTypeDetails = new HashMap<EObject, IDependencyElement>();

	public ArtProtocolGenerator(ArtGenerator artGenerator) {
		this.generator = artGenerator;
	}

	/**
	 * UML2ART (uml-collaboration): Creates and returns {@link Protocol} RTUML
	 * {@link Collaboration} is mapped to {@link Protocol}.<br>
	 * RTUML {@link Collaboration#getName()} is copied to
	 * {@link Protocol#setName(String)}.<br>
	 * RTUML {@link Collaboration#getGenerals()} is mapped to
	 * {@link Protocol#setBase(Protocol)}.<br>
	 * The call events of the containing protocol container are mapped to
	 * {@link Protocol#getProtocolEvents() }.
	 *
	 * @param umlProtocol     UML {@link Collaboration}
	 * @param destinationPath destination path of the generated files
	 * @param modelElement    property model of the protocol
	 * @return Art {@link Protocol}
	 */
	public Protocol convertToArtProtocol(Collaboration umlProtocol, String destinationPath,
			IElementCPPPropertyModel modelElement) {

		// The wrapping package gives the protocol a container in the Art model.
		com.hcl.rtistic.art.artlang.Package artPackage = ArtlangFactory.eINSTANCE.createPackage();
		Protocol artProtocol = ArtlangFactory.eINSTANCE.createProtocol();

		artProtocol.setName(ArtExportUtil.getValidName(umlProtocol, artProtocol, "protocol_0", null,
				generator.getMessageList()));
		ArtExportUtil.updateDocumentation(umlProtocol, artProtocol);
		// Resolving the base first means its events, whether converted here or earlier, are
		// already cached when createEvent looks up base events.
		configureBaseProtocol(umlProtocol, destinationPath, artProtocol);
		addCodeSnippets(modelElement, artProtocol);

		org.eclipse.uml2.uml.Package containingPackage = umlProtocol.getNearestPackage();
		// Must run before createEvent, which reads this map to decide on the no-descriptor prefix.
		modelElement.getDependencies().stream().forEach(d -> {
			dataTypeDetails.put(d.getElement(), d);
		});

		// Events come only from a protocol-container package; any other package gives the protocol
		// no events.
		if (UMLRTProfileCommon.isProtocolContainer(containingPackage)) {
			for (PackageableElement element : containingPackage.getPackagedElements()) {
				if (element instanceof CallEvent) {
					// Each call event gets its own ProtocolEvents group holding a single event.
					createEvent(artProtocol, (CallEvent) element);
				}
			}
		}
		generator.updateArtElementsCache(umlProtocol, artProtocol);
		artPackage.getPackagedElement().add(artProtocol);
		return artProtocol;
	}

	/**
	 * 
	 * Creates and initializes Art Events.<br>
	 * RTUML Operation is mapped to Event<br>
	 * Operation name is copied to Event Name<br>
	 * RTUML ProtocolContainer is mapped to ProtocolEvents Direction<br>
	 * Direction is IN iff the CallEvent is an in event<br>
	 * otherwise it is OUT
	 */
	private void createEvent(Protocol artProtocol, CallEvent element) {
		ProtocolEvents protocolEvents = ArtlangFactory.eINSTANCE.createProtocolEvents();
		if (UMLRTProfileCommon.isInEvent(element)) {
			protocolEvents.setDirection(EventDirection.IN);
		} else {
			protocolEvents.setDirection(EventDirection.OUT);
		}
		Operation operation = element.getOperation();
		Event event = ArtlangFactory.eINSTANCE.createEvent();

		event.setName(ArtExportUtil.getValidName(operation, event, "operation_0", null, generator.getMessageList()));
		ArtExportUtil.updateDocumentation(element, event);

		// Only the first parameter sets the event data type; an operation with no parameters gives
		// an event with no data type.
		EList<Parameter> ownedParameters = operation.getOwnedParameters();
		if (!ownedParameters.isEmpty()) {
			Type type = ownedParameters.get(0).getType();
			// A type named void leaves the data type unset. For type Data listed as a dependency
			// with descriptor generation off, the data type becomes Data prefixed by
			// [[rt::no_descriptor]] and enclosed in backticks.
			if (type != null && !"void".equals(type.getName())) {
				String name = type.getName();
				IDependencyElement detail = dataTypeDetails.get(type);
				if (detail != null && detail.getElement() != null && !detail.isGenerateDescriptor()) {
					name = "[[rt::no_descriptor]] " + name;
				}
				event.setDatatype(ArtExportUtil.encloseWithinBackticks(name));
			}
			// With no UML type, the parameter's native C++ type is used, falling back to void*.
			if (type == null) {
				String nativeType = CPPGenCommonUtils.getNativeType(ownedParameters.get(0));
				if (nativeType != null) {
					event.setDatatype(ArtExportUtil.encloseWithinBackticks(nativeType));
				} else {
					event.setDatatype(ArtExportUtil.encloseWithinBackticks("void*"));
				}

			}

		}

		// The base event is found only if the redefined operation's event is already in the cache.
		Operation redefinedElement = RedefUtil.getRedefinedElement(operation);
		if (redefinedElement != null) {
			EObject artElement = generator.getArtElementsCache().getArtElement(redefinedElement,
					ArtlangPackage.Literals.EVENT);
			if (artElement instanceof Event) {
				event.setBaseEvent((Event) artElement);
			}
		}
		// Cached under the operation, so events that redefine this one can find it as their base.
		generator.updateArtElementsCache(operation, event);

		protocolEvents.getEvent().add(event);
		artProtocol.getProtocolEvents().add(protocolEvents);
	}

	/**
	 * Only header preface snippets are merged, into one snippet; implementation snippets from
	 * convertDependencies are not used. For dependencies class A; and #include <B.h>, the merged
	 * code is a newline followed by each line and its own newline.
	 */
	private void addCodeSnippets(IElementCPPPropertyModel modelElement, Protocol artProtocol) {
		// header dependency
		List<CodeSnippet> dependenciesCodeSnippets = generator.convertDependencies(modelElement);
		StringBuilder headerPreface = new StringBuilder();
		if (!dependenciesCodeSnippets.isEmpty()) {
			headerPreface.append("\n");
			for (CodeSnippet codeSnippet : dependenciesCodeSnippets) {
				if (codeSnippet == null) {
					continue;
				}
				String code = codeSnippet.getCode();
				if (code != null && !code.isBlank()
						&& "rt::header_preface".equals(codeSnippet.getName())) {
					headerPreface.append(code).append("\n");
				}
			}
			// The leading newline on its own is blank, so when no dependency has usable header
			// code, no snippet is added.
			if(!headerPreface.toString().isBlank()) {
				artProtocol.getCodeSnippet().add(ArtExportUtil.createCodeSnippet(null, "rt::header_preface", generator.getCapsuleNames(),
						headerPreface.toString(), generator.getMessageList()));
			}

		} else {
			return;
		}
	}

	private void configureBaseProtocol(Collaboration umlProtocol, String destinationPath, Protocol artProtocol) {
		EList<Classifier> generals = umlProtocol.getGenerals();
		// Only the first general is used, and the base is set only when the converted element is a
		// Protocol.
		if (!generals.isEmpty()) {
			EObject convertedArtElement = generator.getConvertedArtElement(destinationPath, generals.get(0),
					ArtlangPackage.Literals.PROTOCOL);
			if (convertedArtElement instanceof Protocol) {
				artProtocol.setBase((Protocol) convertedArtElement);
			}
		}
	}
}
