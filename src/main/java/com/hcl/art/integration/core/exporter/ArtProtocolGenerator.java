/*
 * Converts a UML-RT protocol, modelled as a Collaboration, into an Art language Protocol.
 * convertToArtProtocol drives the work: it names and documents the protocol and links its base
 * protocol, and for diagram export it stops there. Otherwise it copies header-preface code
 * snippets and indexes the call events of the protocol and its first-general ancestors into the
 * generator's map. It then records dependency details and turns operations of the first
 * implemented interface into in events and those of the first used interface into out events.
 * collectCallEvents must run before createEvent, because operations without a call event produce
 * no event.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.art.integration.core.util.ArtExporterMessagesNLS;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.ProtocolEvents;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

public class ArtProtocolGenerator {

	/**
	 * Shared exporter state: the message list, the operation-to-call-event map and the Art
	 * elements cache all live here.
	 */
	private ArtGenerator generator;

	/**
	 * Keyed by dependency element; filled on each conversion and never cleared, so later
	 * dependencies with the same element overwrite earlier entries.
	 */
	private Map<EObject, IDependencyElement> dataTypeDetails;

	public ArtProtocolGenerator(final ArtGenerator artGenerator) {
		this.dataTypeDetails = new HashMap<>();
		this.generator = artGenerator;
	}

	public Protocol convertToArtProtocol(Collaboration umlProtocol, String destinationPath, IElementCPPPropertyModel modelElement) {

		// The protocol is added to this fresh package at the end so that it has an owning package.
		com.hcl.rtistic.art.artlang.Package artPackage = ArtlangFactory.eINSTANCE.createPackage();
		Protocol artProtocol = ArtlangFactory.eINSTANCE.createProtocol();
		artProtocol.setName(ArtExportUtil.getValidName(umlProtocol, artProtocol, "protocol_0", null, generator.getMessageList()));
		// add documentation
		ArtExportUtil.updateDocumentation(umlProtocol, artProtocol);

		configureBaseProtocol(umlProtocol, destinationPath, artProtocol);

		// Diagram export needs only the name, documentation and base, so the protocol is neither
		// cached nor packaged.
		if (generator.isForDiagramExport()) {
			return artProtocol;
		}
		addCodeSnippets(modelElement, artProtocol);
		// Must precede the event loops, since createEvent finds call events only through the
		// generator's map.
		collectCallEvents(umlProtocol);
		modelElement.getDependencies().stream().forEach(dependency -> dataTypeDetails.put(dependency.getElement(), dependency));
		// true selects implemented interfaces, which become IN events; false selects used
		// interfaces, which become OUT events.
		Interface base = getRole(umlProtocol, true);
		Interface conjugate = getRole(umlProtocol, false);
		if (base != null) {
			base.getOwnedOperations().forEach(operation -> {
				if (operation != null) {
					createEvent(artProtocol, operation, true);
				}
			});
		}
		if (conjugate != null) {
			conjugate.getOwnedOperations().forEach(operation -> {
				if (operation != null) {
					createEvent(artProtocol, operation, false);
				}
			});
		}
		generator.updateArtElementsCache(umlProtocol, artProtocol);

		artPackage.getPackagedElement().add(artProtocol);
		return artProtocol;
	}

	private void collectCallEvents(Collaboration umlProtocol) {
		Set<NamedElement> elements = new HashSet<>();
		elements.add(umlProtocol);
		Collaboration element = umlProtocol;
		// Follows only the first general at each step and stops when it is absent or not a
		// Collaboration; for example, P extends Q extends R yields {P, Q, R}.
		while (element != null) {
			EList<Classifier> generals = element.getGenerals();
			if (generals != null && !generals.isEmpty() && generals.get(0) instanceof Collaboration) {
				element = (Collaboration) generals.get(0);
				elements.add((NamedElement) generals.get(0));
			} else {
				element = null;
			}
		}
		for (NamedElement protocol : elements) {
			org.eclipse.uml2.uml.Package containerPackage = protocol.getNearestPackage();
			// Call events are gathered only from each protocol's nearest package, and only when
			// that package is a protocol container.
			if (UMLRTProfileCommon.isProtocolContainer(containerPackage)) {
				containerPackage.getPackagedElements().stream().filter(e -> e instanceof CallEvent).forEach(e -> {
					CallEvent callEvent = (CallEvent) e;
					if (callEvent.getOperation() != null) {
						generator.updateOperationCallEventsMap(callEvent.getOperation(), callEvent);
					}
				});
			}
		}
	}

	/**
	 * Returns the first interface of the chosen list, or null when the list is null or empty.
	 */
	private Interface getRole(Collaboration protocol, boolean base) {

		List<Interface> interfaces;
		if (base) {
			interfaces = protocol.getImplementedInterfaces();
		} else {
			interfaces = protocol.getUsedInterfaces();
		}
		if (interfaces != null && !interfaces.isEmpty()) {
			return interfaces.get(0);
		}
		return null;
	}

	private void createEvent(Protocol artProtocol, Operation operation, boolean isInEvent) {
		if (ExclusionUtil.isExcluded(operation)) {
			return;
		}
		// Tries the operation itself, then walks up its redefinition chain. Afterwards
		// redefinedElement holds either the directly redefined operation or the ancestor whose
		// call event matched.
		CallEvent callEvent = generator.getOperationCallEventsMap().get(operation);
		Operation redefinedElement = (Operation) RedefUtil.getRedefinedElement(operation);
		if (redefinedElement != null && callEvent == null) {
			while (redefinedElement != null) {
				callEvent = generator.getOperationCallEventsMap().get(redefinedElement);
				if (callEvent != null) {
					break;
				}
				redefinedElement = (Operation) RedefUtil.getRedefinedElement(redefinedElement);
			}
		}
		// An operation with no call event anywhere on its chain is silently skipped.
		if (callEvent == null) {
			return;
		}
		// Parameter lists that RTUtils rejects are reported as message 1021, and no event is
		// created.
		if (RTUtils.invalidParameters(operation)) {
			generator.getMessageList().report(1021, callEvent,
					NLS.bind(ArtExporterMessagesNLS.MultipleParameterEventsNotSupported, artProtocol.getName(), callEvent.getName()));
			return;
		}
		// Each event gets its own ProtocolEvents wrapper that carries its direction.
		ProtocolEvents protocolEvents = ArtlangFactory.eINSTANCE.createProtocolEvents();
		if (isInEvent) {
			protocolEvents.setDirection(EventDirection.IN);
		} else {
			protocolEvents.setDirection(EventDirection.OUT);
		}
		Event event = ArtlangFactory.eINSTANCE.createEvent();
		protocolEvents.getEvent().add(event);
		event.setName(ArtExportUtil.getValidName(operation, event, "operation_0", null, generator.getMessageList()));
		// add documentation
		ArtExportUtil.updateDocumentation(callEvent, event);
		List<Parameter> ownedParameters = operation.getOwnedParameters();
		// only the first parameter determines the event data type
		if (!ownedParameters.isEmpty()) {
			Type type = ownedParameters.get(0).getType();
			// A void-typed parameter leaves the datatype unset. For example, type MyData whose
			// dependency has descriptor generation off gives `[[rt::no_descriptor]] MyData`, using
			// the name from getNestedElementName.
			if (type != null && !"void".equals(type.getName())) {
				String name = generator.getNestedElementName(type);
				IDependencyElement detail = this.dataTypeDetails.get(type);
				if (detail != null && detail.getElement() != null && !detail.isGenerateDescriptor()) {
					name = "[[rt::no_descriptor]] " + name;
				}
				event.setDatatype(ArtExportUtil.encloseWithinBackticks(name));
			}
			// An untyped parameter falls back to its native type, or to void* when there is none.
			if (type == null) {
				String nativeType = CPPGenCommonUtils.getNativeType(ownedParameters.get(0));
				if (nativeType != null) {
					event.setDatatype(ArtExportUtil.encloseWithinBackticks(nativeType));
				} else {
					event.setDatatype(ArtExportUtil.encloseWithinBackticks("void*"));
				}
			}
		}

		if (redefinedElement != null) {
			// A base event is linked only if the redefined operation's event was already converted
			// and cached; otherwise it stays unset.
			EObject artElement = generator.getArtElementsCache().getArtElement(redefinedElement, ArtlangPackage.Literals.EVENT);
			if (artElement instanceof Event) {
				event.setBaseEvent((Event) artElement);
			}
		}
		// Caching lets events of derived protocols find this one as their base event.
		generator.updateArtElementsCache(operation, event);
		artProtocol.getProtocolEvents().add(protocolEvents);

	}

	/**
	 * Joins the non-blank code of dependency snippets named rt::header_preface, each followed by a
	 * newline, after one leading newline. For example, "#include <a>" and "#include <b>" give
	 * "\n#include <a>\n#include <b>\n". One snippet is added only if the result is not blank.
	 */
	private void addCodeSnippets(IElementCPPPropertyModel modelElement, Protocol artProtocol) {
		List<CodeSnippet> dependenciesCodeSnippets = this.generator.convertDependencies(modelElement);
		StringBuilder headerPreface = new StringBuilder();

		if (!dependenciesCodeSnippets.isEmpty()) {
			headerPreface.append("\n");

			for (CodeSnippet codeSnippet : dependenciesCodeSnippets) {
				if (codeSnippet == null) {
					continue;
				}
				String code = codeSnippet.getCode();
				if (code != null && !code.isBlank() && "rt::header_preface".equals(codeSnippet.getName())) {
					headerPreface.append(code).append("\n");
				}

			}
			if (!headerPreface.toString().isBlank())
				artProtocol.getCodeSnippet().add(ArtExportUtil.createCodeSnippet(null, "rt::header_preface",
						generator.getCapsuleNames(), headerPreface.toString(), generator.getMessageList()));
		}

	}

	/**
	 * Uses only the first general; the base is set only when its converted element is a Protocol.
	 */
	private void configureBaseProtocol(Collaboration umlProtocol, String destinationPath, Protocol artProtocol) {
		EList<Classifier> generals = umlProtocol.getGenerals();
		if (!generals.isEmpty()) {
			EObject convertedArtElement = generator.getConvertedArtElement(destinationPath, generals.get(0),
					ArtlangPackage.Literals.PROTOCOL);
			if (convertedArtElement instanceof Protocol) {
				artProtocol.setBase((Protocol) convertedArtElement);
			}
		}
	}

}
