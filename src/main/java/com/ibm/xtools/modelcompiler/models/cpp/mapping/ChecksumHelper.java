package com.ibm.xtools.modelcompiler.models.cpp.mapping;

/**
 * Collects checksums of the user code written for a source element.
 */
public interface ChecksumHelper {

	/**
	 * Takes the checksum together with the kind of region it was computed for.
	 */
	public void addChecksum(String checksum, SourceElement.RegionKind kind);
}
