/*
 * Converts a UML Collaboration into an Art protocol. It names the protocol, links a base protocol
 * from the first general, and copies header-preface code from the element's dependencies.
 * Operations of the first implemented interface become IN events, and those of the first used
 * interface become OUT events. The shared generator supplies the message list, the lookup of
 * converted elements, and the cache that maps each UML element to its Art counterpart; the
 * protocol and each event are registered there once built.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.ProtocolEvents;

import java.util.List;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;

public class ArtProtocolGenerator {

	private ArtGenerator generator;

	public ArtProtocolGenerator(ArtGenerator artGenerator) {
		generator = artGenerator;
	}

	public Protocol convertToArtProtocol(Collaboration umlProtocol, String destinationPath, IElementCPPPropertyModel modelElement) {

		Protocol artProtocol = ArtlangFactory.eINSTANCE.createProtocol();
		
		artProtocol.setName(ArtExportUtil.getValidName(umlProtocol, "protocol_0", null, generator.getMessageList()));

		configureBaseProtocol(umlProtocol, destinationPath, artProtocol);
		
		Interface baseInterface = null;
		Interface conjugateInterface = null;
		
		addCodeSnippets(modelElement, artProtocol);
		
		EList<Interface> baseInterfaces = umlProtocol.getImplementedInterfaces();
		EList<Interface> usedInterfaces =  umlProtocol.getUsedInterfaces();

		// Only the first implemented and first used interface are read; any further interfaces
		// contribute no events.
		if (!(baseInterfaces.isEmpty())) {
			baseInterface = baseInterfaces.get(0);
		}

		if (!(usedInterfaces.isEmpty())) {
			conjugateInterface = usedInterfaces.get(0);
		}

		// A missing interface yields an empty list, so createEvents adds no events for that
		// direction.
		EList<Operation> inOperations = baseInterface != null ? baseInterface.getOwnedOperations() : ECollections.<Operation>emptyEList();
		EList<Operation> outOperations = conjugateInterface != null ? conjugateInterface.getOwnedOperations() : ECollections.<Operation>emptyEList();

		ProtocolEvents outProtocolEvents = ArtlangFactory.eINSTANCE.createProtocolEvents();
		outProtocolEvents.setDirection(EventDirection.OUT);

		createEvents(artProtocol, inOperations, true);
		createEvents(artProtocol, outOperations, false);
		
		generator.updateArtElementsCache(umlProtocol, artProtocol);

		return artProtocol;

	}
	
	private void addCodeSnippets(IElementCPPPropertyModel modelElement, Protocol artProtocol){
		List<CodeSnippet> dependenciesCodeSnippets = generator.convertDependencies(modelElement);
		StringBuilder headerPreface = new StringBuilder();
		
		if (!dependenciesCodeSnippets.isEmpty()){
			// The buffer starts with a newline, so it is never empty; the isBlank check below is
			// what stops a snippet made of that newline alone.
			headerPreface.append("\n");
			for (CodeSnippet codeSnippet : dependenciesCodeSnippets){
				if(codeSnippet == null) {
					continue;
				}
				String code = codeSnippet.getCode();
		    	if (code == null || code.isBlank()) {
		    		continue;
		    	}
				// Only non-blank snippets named rt::header_preface are joined. For example, codes
				// "#include <a>" and "#include <b>" build "\n#include <a>\n#include <b>\n".
				if ("rt::header_preface".equals(codeSnippet.getName())) {	
					headerPreface.append(code).append("\n");
					}
			}
		    
		    if (!headerPreface.toString().isBlank()) {
		    	artProtocol.getCodeSnippet().add(ArtExportUtil.createCodeSnippet("rt::header_preface", ArtExportUtil.constructCodeBody(headerPreface.toString())));
		    }
		}
		
		
	}

	private void configureBaseProtocol(Collaboration umlProtocol, String destinationPath, Protocol artProtocol) {
		EList<Classifier> generals = umlProtocol.getGenerals();
		if(!generals.isEmpty()) {
			// The base is set only when the lookup for the first general returns a Protocol; any
			// other result leaves the protocol without a base.
			EObject convertedArtElement = generator.getConvertedArtElement(destinationPath, generals.get(0));
			if(convertedArtElement instanceof Protocol) {
				artProtocol.setBase((Protocol)convertedArtElement);
			}
		}
	}

	private void createEvents(Protocol artProtocol, List<Operation> operations, boolean isInEvent) {
		for (Operation operation : operations) {
			// Each operation gets its own ProtocolEvents group holding a single event.
			ProtocolEvents protocolEvents = ArtlangFactory.eINSTANCE.createProtocolEvents();
			if (isInEvent){
				protocolEvents.setDirection(EventDirection.IN);
			} else {
				protocolEvents.setDirection(EventDirection.OUT);
			}
			Event event = ArtlangFactory.eINSTANCE.createEvent();
			
			event.setName(ArtExportUtil.getValidName(operation, "operation_0", null, generator.getMessageList()));

			List<Parameter> ownedParameters = operation.getOwnedParameters();
			if (!ownedParameters.isEmpty()){
				// Only the first parameter's type becomes the event datatype. An untyped or "void"
				// parameter leaves the datatype unset, and a type named int gives "`int`".
				Type type = ownedParameters.get(0).getType();
				if (type != null && !"void".equals(type.getName())) {
					event.setDatatype("`"+type.getName()+"`");
				}
			}
			
		    // Registering the operation maps it to this event for later lookups through the
		    // generator.
		    generator.updateArtElementsCache(operation, event);
			
		    protocolEvents.getEvent().add(event);
		    artProtocol.getProtocolEvents().add(protocolEvents);
			
		}
	}
	
}
