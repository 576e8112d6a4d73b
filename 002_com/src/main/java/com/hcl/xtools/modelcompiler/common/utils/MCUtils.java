/*
 * Null-safe static access to names, kind tests, packaged sources and the top-level element of
 * model objects. Each method checks its argument for null first, giving back null, false, an empty
 * set or the text "null" as fits its result type. Otherwise it forwards to the object MMUtils.MM
 * returns for that element, so every answer comes from that call.
 */
package com.hcl.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.metamodel.MMUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Common access to primary model elements (names, capsules, packages, etc.)
 * and packaged sources, delegating to the metamodel reader
 * dispatched by {@link MMUtils}.
 */
public class MCUtils
{
	
	static final String ___NAMES___ = ""; //================================================

	public static String getName( EObject eObject ) {
		if( eObject == null ) { return null; } 
		return MMUtils.MM(eObject).getName(eObject);
	}
	
	public static String getQualifiedName( EObject eObject ) {
		if( eObject == null ) { return null; } 
		return MMUtils.MM(eObject).getQualifiedName(eObject);
	}
	
	/**
	 * Prefers the qualified name and falls back to the object's EMF URI as text, so a non-null
	 * element never yields null; a null element gives the four-character string "null".
	 */
	public static String getQualifiedText( EObject eObject ) {
		if( eObject == null ) { return String.valueOf(eObject); } 
		String qName = MMUtils.MM(eObject).getQualifiedName(eObject);
		if( qName != null ) {
			return qName;
		}
		return String.valueOf(EcoreUtil.getURI(eObject));
	}
	
	/**
	 * Orders by the plain names using String.compareTo, which is case-sensitive, so "Zeta" sorts
	 * before "alpha".
	 */
	public static final Comparator<EObject>
	compareByName = (v1,v2) -> MCUtils.getName(v1).compareTo(MCUtils.getName(v2));

	static final String ___IS_SMTH___ = ""; //==============================================
	
	public static boolean isCapsule( EObject eObject ) {
		if( eObject != null ) {
			if( MMUtils.MM(eObject).isCapsule(eObject) ) { return true; }
		}		
		return false;
	}

	public static boolean isPackage( EObject eObject ) {
		if( eObject != null ) {
			if( MMUtils.MM(eObject).isPackage(eObject) ) { return true; }
		}
		return false;
	}
		
	public static boolean isNamedElement( EObject eObject ) {
		if( eObject != null ) {
			if( MMUtils.MM(eObject).isNamedElement(eObject) ) { return true; }
		}
		return false;
	}
	
	
	public static boolean isPrimitiveType( EObject eObject ) {
		if( eObject != null ) {
			if( MMUtils.MM(eObject).isPrimitiveType(eObject) ) { return true; }
		}
		return false;
	}

	public static boolean isPredefinedElement( EObject eObject ) {
		if( eObject != null ) {
			if( MMUtils.MM(eObject).isPredefinedElement(eObject) ) { return true; }
		}
		return false;
	}

	static final String ___SCOPES___ = ""; //=============================================
	
	/**
	 * For null, returns the shared immutable empty set, so callers must not add to the result.
	 */
	public static Set<EObject> getPackagedSources(EObject eObject) {
		if( eObject == null ) { return Collections.emptySet(); } 
		return MMUtils.MM(eObject).getPackagedSources(eObject);
	}

	public final static EObject topLevelElement(EObject eObject) {
		if( eObject == null ) { return null; }
		else {
			return MMUtils.MM(eObject).topLevelElement(eObject);
		}
	}
}
