/*
 * Lookup tables filled during export and queried later: element URI to the Art element created for
 * it, pseudo state to state, and element to its C++ property model. The update methods ignore a
 * null key or value, so a null result from a getter means nothing was recorded. A later update
 * with the same key replaces the earlier entry. getArtElement resolves by the URI that
 * ARTModelUtil computes and can fall back to a dummy element. clearCache empties all three maps.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class ArtElementsCache {

    private Map<String, EObject> uriToArtElements = new HashMap<>();

    private Map<EObject, EObject> pseudoStateToStateMap = new HashMap<>();

    private Map<EObject, IElementCPPPropertyModel> customElementsMap = new HashMap<>();

    public void updateElements(String uri, EObject artElement) {
        if (uri != null && artElement != null) {
            uriToArtElements.put(uri, artElement);
        }
    }

    public void updateCustomElements(EObject element, IElementCPPPropertyModel customElement) {
        if (element != null && customElement != null) {
            customElementsMap.put(element, customElement);
        }
    }

    public void updatePseudoStateToStateMap(EObject pseudoState, EObject state) {
        if (pseudoState != null && state != null) {
            pseudoStateToStateMap.put(pseudoState, state);
        }
    }

    public EObject getStateForPseudoState(EObject pseudoState) {
        return pseudoStateToStateMap.get(pseudoState);
    }

    public IElementCPPPropertyModel getCustomElement(EObject element){
        return customElementsMap.get(element);
    }

    public EObject getArtElement(EObject element) {
        return getArtElement(element, null);
    }


    public EObject getArtElement(EObject element, EClass eClass) {
        String elementURI = ARTModelUtil.getElementURI(element);
        EObject artElement = uriToArtElements.get(elementURI);
        // The fallback applies only when an EClass is given and the element is a NamedElement. The
        // dummy is not stored, so each call creates a new one. Example: an unregistered named
        // state looked up with a state EClass yields a fresh dummy carrying the state's name,
        // while the one-argument overload returns null.
        if (artElement == null && eClass != null && element instanceof NamedElement) {
            artElement = ArtExportUtil.createDummyElement(eClass, ((NamedElement) element).getName());
        }
        return artElement;
    }

    public void clearCache() {
        uriToArtElements.clear();
        pseudoStateToStateMap.clear();
        customElementsMap.clear();
    }

}
