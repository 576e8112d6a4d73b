package com.ibm.xtools.modelcompiler.models.cpp.mapping;

/**
 * @generated NOT
 */
public interface ISourceElement {
	/**
	 * Returns this element's URI
	 * 
	 * @return source element id or null if no id has been generated
	 */
	public String getSourceId();
	
	/**
	 * Returns sub-document identifier for the element, if applicable.
	 * This string is appended to the sourceId and is used to 
	 * uniquely identify <srcElement x, sub-document y>
	 */
	public String getSourceIdQualifier(SourceElement.RegionKind kind);
	public String getSourceElementName(SourceElement.RegionKind kind);
	
	public SourceElement.RegionKind getSourceIdKind();
}
