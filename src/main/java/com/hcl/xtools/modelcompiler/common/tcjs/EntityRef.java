package com.hcl.xtools.modelcompiler.common.tcjs;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A reference to a model entity, scoped to an owning build task {@link IModelBuildTask owner}.
 * <p> There are three ways to represent reference: as String, {@link org.eclipse.emf.ecore.EObject EObject}
 * or {@link org.eclipse.emf.common.util.URI URI}.
 * <p> The owner (build task) can be set by {@link #setOwner} method.
 */
public class EntityRef
{
	protected final URI uri;
	protected final String ref;
	protected final EObject eObject;
	protected IModelBuildTask owner;
	
	/**
	 * ref keeps the text exactly as given, while the URI is built from its percent-decoded form.
	 */
	public EntityRef( String ref ) {
		this.ref = ref;
		this.uri = URI.createURI( URI.decode(ref) );
		this.eObject = null;
	}

	public EntityRef( URI uri ) {
		this.uri = uri;
		this.ref = uri.toString();
		this.eObject = null;
	}
	
	/**
	 * ref is the URI's text here, so this equals a URI-built reference to the same URI.
	 */
	public EntityRef( EObject eObject ) {
		this.eObject = eObject;
		this.uri = EcoreUtil.getURI(eObject);
		this.ref = this.uri.toString();
	}
	
	public EntityRef setOwner( IModelBuildTask task ) {
		owner = task;
		return this;
	}
		
	/**
	 * Returns true if all three entry points of this reference are null
	 */
	public boolean isEmpty() {
		if (ref == null && uri == null && eObject == null) {
			return true;
		}
		return false;
	}
	
	public String getRef() {
		return ref;
	}

	public URI getURI() {
		return uri;
	}

	public EObject getEObject() {
		return eObject;
	}

	/**
	 * Equality uses ref and uri only for plain EntityRef; subclasses fall back to identity.
	 * eObject and owner are left out, so setOwner never changes the hash.
	 */
	@Override
	public int hashCode() {
		if( this.getClass() == EntityRef.class ) {
			Object[] key = { this.ref, this.uri };	
			return Arrays.hashCode(key);
		} 
		else {
			return System.identityHashCode(this); 
		}
	}

	@Override
	public boolean equals(Object v) {
		if (v == this) return true;
		if (v == null) return false;
		if (v.getClass() == EntityRef.class && this.getClass() == EntityRef.class) {
			EntityRef o = (EntityRef) v;
			if (this.ref.equals(o.ref) && this.uri.equals(o.uri)) return true;
		}
		return false;		
	}
	
	@Override
	public String toString() {
		return "EntityRef: " + this.ref;
	}
}
