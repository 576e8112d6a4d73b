package com.hcl.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.metamodel.MMUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Static helpers that answer null input themselves and otherwise delegate to the object MMUtils.MM
 * returns for the given element.
 */
public class MCUtils {
	
    /**
     * Marker constant heading the naming helpers below.
     */
    static final String ___NAMES___ = "";

    /**
     * Get name of an element
     */
    public static String getName(EObject obj) { 
        
        if (obj == null)
            return null;
        
        return MMUtils.MM(obj).getName(obj); 
    }
    
    public static String getQualifiedName(EObject obj) { 
        
        if (obj == null)
            return null;

        return MMUtils.MM(obj).getQualifiedName(obj);
    }
    
    /**
     * Same as getQualifiedName() but for a non-null object it never returns null, the object's URI string is returned instead
     */
    public static String getQualifiedText(EObject obj) {
        
        // String.valueOf on a null reference yields the text "null", so this method never returns
        // null.
        if (obj == null)
            return String.valueOf(obj);

        String q = MMUtils.MM(obj).getQualifiedName(obj);
        
        // Without a qualified name the element's URI string is used; String.valueOf also turns a
        // null URI into "null".
        return (q != null) ? q : String.valueOf(EcoreUtil.getURI(obj));
    }

    /**
     * Can be useful for sorting with Collections.sort(list, MCUtils.compareByName) or Arrays.sort(array, MCUtils.compareByName)
     */
    public static final Comparator<EObject> compareByName = (f, s) -> getName(f).compareTo(getName(s));

    static final String ___IS_SMTH___ = "";

    public static boolean isCapsule(EObject obj) {
        // A null element is never a capsule, and MMUtils.MM is consulted only for non-null input;
        // the other is* helpers follow the same rule.
        if (obj != null && MMUtils.MM(obj).isCapsule(obj))
            return true;
        else
            return false;
    }

    /**
     * @return true if an object is "package like"
     */
    public static boolean isPackage(EObject obj) {
        if (obj != null && MMUtils.MM(obj).isPackage(obj))
            return true;
        else
            return false;
    }

    /**
     * @return true if an object is a "named element"
     */
    public static boolean isNamedElement(EObject obj) {
        if (obj != null && MMUtils.MM(obj).isNamedElement(obj))
            return true;
        else
            return false;
    }
    
    public static boolean isPrimitiveType(EObject obj) {
        if (obj != null && MMUtils.MM(obj).isPrimitiveType(obj))
            return true;
        else
            return false;
    }

    public static boolean isPredefinedElement(EObject element) {
        if (element != null && MMUtils.MM(element).isPredefinedElement(element))
            return true;
        else
            return false;
    }
    
    static final String ___SCOPES___ = "";

    /**
     * Get the packaged sources of a package.
     * @param pkg "package" element
     * @return Set of packaged sources, empty if pkg==null
     */
    public static Set<EObject> getPackagedSources(EObject pkg) {
        
        // The empty set is immutable, so callers must not add to the result for a null package.
        if (pkg == null)
            return Collections.emptySet();
        
        return MMUtils.MM(pkg).getPackagedSources(pkg);
    }
    
    /**
     * Get top element of a hierarchy ("most enclosing element").
     * @param eo - starting object
     * @return The most enclosing element or null if eo==null.
     */
    public static final EObject topLevelElement(EObject eo) {
        
        if (eo == null)
            return null;
        
        return MMUtils.MM(eo).topLevelElement(eo);
    }
    
    public static final String RTClasses = "RTClasses";

}
