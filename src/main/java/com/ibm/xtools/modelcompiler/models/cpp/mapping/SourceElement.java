package com.ibm.xtools.modelcompiler.models.cpp.mapping;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.ibm.xtools.cpp2.model.CPPNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * @generated NOT
 */
public class SourceElement implements ISourceElement, ChecksumHelper
{
	
	public static enum RegionKind {
		DECLARATION,
		DEFINITION,
		TYPE_NAME_DECLARATION,

		HEADER_ENDING,
		HEADER_PREFACE,
		IMPLEMENTATION_ENDING,
		IMPLEMENTATION_PREFACE,
		
		// State Language
		ENTRY,
		EXIT,
		EFFECT,
		GUARD
	}
	
	static final String NO_CHECKSUM = "";
	static final String TARGET_RTS_GROUP = "TargetRTS";
	static final String TARGET_RTS_GROUP_LABEL = "Target RTS";
	

	Mapping mapping;
	final Map<String, String> checksums = new ConcurrentHashMap<String, String>(2);
	List<Object> annotations;
	final IPlatformURIResolver resolver;
	
	SourceElement(final IPlatformURIResolver resolver)
	{
		this.resolver = resolver;
	}
	
	SourceElement( final IPlatformURIResolver resolver, final List<SourceElement> sourceElements) {
		this.resolver = resolver;
		sourceElements.add(this);
	}

	public SourceElement set(final EObject eObject) {
		this.mapping = new Mapping(null, eObject);
		return this;
	}
	
	public SourceElement set(final EObject eObject, RegionKind hint) {
		this.mapping =  new Mapping(hint, eObject);
		return this;
	}
	
	public SourceElement set(final EObject eObject, final String groupName,final String propName) {
		this.mapping =  new Mapping(eObject, groupName, propName);
		return this;
	}

	public EObject getEObject()
	{
		return this.mapping != null ? this.mapping.eObject : null;
	}
	
	/**
	 * Returns Source Element URI
	 * 
	 * @return source element id or null if no id has been generated
	 */
	public String getSourceId()
	{
		return this.mapping != null ? this.mapping.getSourceId() : null;
	}
	
	public String getSourceIdQualifier(RegionKind hint)
	{
		if( this.mapping!=null)
		{
			// (groupName + '|' + propName)
			String qualifier = this.mapping.getQualifier();
			if( qualifier!=null)
				return qualifier;
		}
		
		if (hint!=null)
		{
			switch(hint) {
			case HEADER_ENDING:
				return "General|headerEnding";
			case HEADER_PREFACE:
				return "General|headerPreface";
			case IMPLEMENTATION_ENDING:
				return "General|implementationEnding";
			case IMPLEMENTATION_PREFACE:
				return "General|implementationPreface";
			default:
				break;
			}
		}
		return null;
	}
	
	@Override
	public RegionKind getSourceIdKind() {
		return this.mapping != null ? this.mapping.regionKind : null;
	}
	
	@Override
	public String getSourceElementName(RegionKind kind) {
		return null;
	}
	
	public void addChecksum(final String checksum,final RegionKind kind)
	{
		if (this.mapping != null) {
			String id = getSourceId();
			final String qualifier = getSourceIdQualifier(kind);
			if( qualifier!=null)
			{
				final StringBuilder sb = new StringBuilder(id);
				sb.append('|').append(qualifier);
				id = sb.toString();
			}
			this.checksums.putIfAbsent(id, ( checksum == null ? NO_CHECKSUM : checksum));
		}
	}
	
	public static EObject getSourceEObject(final CPPNode node)
	{
		if( node==null)
			return null;
		Object source = node.getSourceElement();
		if( source instanceof SourceElement)
			source = ((SourceElement)source).getEObject();
		return source instanceof EObject ? (EObject)source : null;
	}
	
	public static Set<String> getSourceIds(CPPNode node)
	{
		if( node == null)
			return Collections.emptySet();
		final Object target = node.getSourceElement();
		if( target instanceof SourceElement)
		{
			final SourceElement src = (SourceElement)target;
			return src.getChecksums().keySet();
		}
		return Collections.emptySet();
	}
	
	public static boolean hasAnnotations(CPPNode node,Object ... kinds)
	{
		final Object target = node != null? node.getSourceElement() : null;
		if( target instanceof SourceElement)
		{
			final SourceElement src = (SourceElement)target;
			return src.hasAnnotations(kinds);
		}
		return false;
	}
	
	public Map<String, String> getChecksums()
	{
		return this.checksums;
	}
	
	
	public void addAnnotation(Object kind)
	{
		if( this.annotations==null)
			this.annotations = new ArrayList<Object>(3);

		if( !this.annotations.contains(kind))
			this.annotations.add(kind);
	}
	
	public void removeAnnotation(Object kind)
	{
		if( this.annotations==null || kind==null)
			return;
		this.annotations.remove(kind);
	}
	
	public boolean hasAnnotations(Object ... kinds)
	{
		if( this.annotations==null || this.annotations.isEmpty())
			return false;
		for( Object x : this.annotations)
			for( Object y: kinds)
				if( x.equals(y))
					return true;
		return false;
	}
	
	class Mapping {
		final RegionKind regionKind;
		final EObject eObject;
		final String groupName;
		final String propertyName;
		String sourceId;

		Mapping(EObject eObject, final String groupName,final String propName) {
			this.eObject = eObject;
			this.groupName = groupName;
			this.propertyName = propName;
			this.regionKind = null;
		}

		Mapping(RegionKind regionKind, EObject eObject) {
			this.regionKind = regionKind;
			this.eObject = eObject;
			this.groupName = null;
			this.propertyName = null;
		}

		
		String getSourceId() {
			if (this.eObject == null) {
				return null;
			}
			if (this.sourceId != null) {
				return this.sourceId;
			}
			final URI uri = EcoreUtil.getURI(this.eObject);
			final String fragment= uri.fragment();
			this.sourceId = SourceElement.this.resolver.deresolve(uri.trimFragment()).toString().replace('\\', '/');
			if( this.sourceId.startsWith("platform:/resource")) {
				this.sourceId = URI.createPlatformResourceURI(this.sourceId.substring("platform:/resource".length()), true).toString();
			}
			this.sourceId += '#' + fragment;
			return this.sourceId;
		}

		String getQualifier() {
			if (this.groupName == null || this.propertyName==null)
			{
				return null;
			}
			final StringBuilder sb = new StringBuilder(this.groupName.length() + this.propertyName.length() + 2);
			if( this.groupName.equals(TARGET_RTS_GROUP)==true)
			{
				sb.append(TARGET_RTS_GROUP_LABEL);
			}
			else
			{
				sb.append(this.groupName);
			}
			sb.append('|');
			sb.append(this.propertyName);
			return sb.toString();
		}
		
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Mapping: ").append(System.lineSeparator());
			sb.append("eObject : ").append(this.eObject).append(System.lineSeparator());
			sb.append("hint : ").append(this.regionKind).append(System.lineSeparator());
			sb.append("groupName : ").append(this.groupName).append(System.lineSeparator());
			sb.append("propName : ").append(this.propertyName);
			return sb.toString();
		}
	}
}
