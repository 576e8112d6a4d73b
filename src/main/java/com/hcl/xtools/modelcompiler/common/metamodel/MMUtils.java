/*
 * Keeps a static registry of IMetaModel implementations keyed by id and chooses one per element.
 * An element whose runtime class name starts with the ART package prefix gets the entry registered
 * under ART, and every other element gets the UML entry. registerMM must have stored the needed
 * entry before MM is called, otherwise MM throws UnsupportedOperationException.
 */
package com.hcl.xtools.modelcompiler.common.metamodel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class MMUtils {
	public static final String ART = "art";
	public static final String UML = "uml";
	
	/**
	 * Plain HashMap keyed by id; registering the same id again replaces the earlier
	 * implementation.
	 */
	static final Map<String, IMetaModel> MMImpl = new HashMap<String, IMetaModel>();
	
    public static final boolean isARTElement(EObject eobj) {
        // Tests the implementation class name, not an interface, and eobj must not be null because
        // getClass is called on it.
        return eobj.getClass().getName().startsWith("com.hcl.rtistic.art");
    }
    
    public static IMetaModel MM(EObject eobj) {
    	IMetaModel mm = isARTElement(eobj) ? MMImpl.get(ART) : MMImpl.get(UML);
        if(mm == null) {
        	throw new UnsupportedOperationException("Metamodel access utils are not available for " + eobj.getClass().getName());
        }
        return mm;
    }
    
    public static IMetaModel MM(String mmName) {
    	IMetaModel mm = MMImpl.get(mmName);
        if(mm == null) {
        	throw new UnsupportedOperationException("Metamodel access utils are not available for " + mmName);
        }
        return mm; 	
	}
    
    public static void registerMM(String id, IMetaModel mm) {
    	MMImpl.put(id, mm);
    }
    
    /**
     * Loads predefined models through the ART metamodel, if one is registered
     * 
     * @param resourceSet resource set to load resources in
     * @throws IOException
     */
    public static void loadPredefinedModels(ResourceSetImpl resourceSet, Map<Object, Object> loadOptions) 
    		throws IOException {
    	IMetaModel mm = MMImpl.get(MMUtils.ART);
        // Without an ART entry this silently loads nothing instead of throwing.
        if (mm != null) {
          mm.loadPredefinedModels(resourceSet, loadOptions);
        }
    }
}
