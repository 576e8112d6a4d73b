package com.ibm.xtools.modelcompiler.models.cpp.mapping;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.ibm.xtools.cpp2.model.CPPNode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * @generated NOT
 */
public final class SourceElementFactory {
	static volatile SourceElement NO_SOURCE;
	final IPlatformURIResolver resolver;
    final List<SourceElement> sourceElements;
    
    public SourceElementFactory(IPlatformURIResolver resolver) {
    	sourceElements = new ArrayList<SourceElement>();
    	this.resolver = resolver;
    }

    public final SourceElement NO_SOURCE() {
		if( NO_SOURCE==null)
			NO_SOURCE = new SourceElement(resolver){
				@Override
				public SourceElement set(EObject eObject) {
					return this;
				}
				@Override
				public SourceElement set(EObject eObject, RegionKind hint) {
					return this;
				}
				@Override
				public SourceElement set(EObject eObject, String groupName, String propName) {
					return this;
				}
				@Override
				public EObject getEObject() {
					return null;
				}
				@Override
				public String getSourceId() {
					return null;
				}
				@Override
				public String getSourceIdQualifier(RegionKind hint) {
					return null;
				}
				@Override
				public String getSourceElementName(RegionKind kind) {
					return null;
				}
				@Override
				public void addChecksum(String checksum, RegionKind hint){}
				@Override
				public Map<String, String> getChecksums() {
					return Collections.emptyMap();
				}
				@Override
				public void addAnnotation(Object kind){}
				@Override
				public void removeAnnotation(Object kind){}
				@Override
				public boolean hasAnnotations(Object ... kind){return false;}
			};
		return NO_SOURCE;
	}
    
    /**
     * Creates SourceElement and associates it with given CPPNode in its {@link CPPNode#setSourceElement}
     * @param cppNode instance of CPPNode for which SourceElement must be created
     * @return the SourceElement associated with the given CPPNode
     */
    public final SourceElement create(final CPPNode cppNode)
	 {
		SourceElement sourceElement = (SourceElement)cppNode.getSourceElement();
		if (sourceElement == null)
		{
			sourceElement = new SourceElement(this.resolver, this.sourceElements);
			cppNode.setSourceElement(sourceElement);
		}
		 return sourceElement;
	}

		
	public List<SourceElement> getSourceElements() {
		return java.util.Collections.unmodifiableList(sourceElements);
	}

	public void writeChecksums(OutputStream checksums) throws IOException {
		try (final DataOutputStream dos = new DataOutputStream(checksums)) {
			for (SourceElement se: sourceElements) {
				Map<String, String> chcksms = se.getChecksums();
				for (Map.Entry<String, String> chcksm: chcksms.entrySet()) {
					dos.writeUTF(chcksm.getKey());
					dos.writeUTF(chcksm.getValue());
				}
			}
		}
	}

	public void clear() {
		NO_SOURCE = null;
	}

}
