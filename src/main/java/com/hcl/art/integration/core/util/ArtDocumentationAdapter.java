/*
 * Attached as an EMF adapter to hold documentation text and an export message for an element
 * during ART-to-UML conversion; it only stores values and reacts to no notifications.
 */
package com.hcl.art.integration.core.util;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Utility to maintain/store the documentation temporarily for ARTToUML conversion
 * 
 *
 */
public class ArtDocumentationAdapter extends AdapterImpl {

	private String documentation;
	private String artExportMessage;

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getDocumentation() {
		return this.documentation;
	}

	/**
	 * Returns the value just stored.
	 */
	public String setArtExportMessage(String artExportMessage) {
		this.artExportMessage = artExportMessage;
		return this.artExportMessage;
	}

	public String getArtExportMessage() {
		return this.artExportMessage;
	}
}
