// Stand-in for com.ibm.xtools.transform.core.metatype.EObjectReference (IBM RSA transformation core): resolves
// a model element URI in the IDE's shared editing domain.
package com.ibm.xtools.transform.core.metatype;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

public class EObjectReference {

	/**
	 * @param load whether the resource of the element is loaded when it is not yet
	 * @return the element, or null when the URI does not resolve
	 */
	public static EObject resolveExclusively(String uri, boolean load) {
		if (uri == null) {
			return null;
		}
		synchronized (MEditingDomain.getInstance()) {
			return MEditingDomain.getInstance().getResourceSet().getEObject(URI.createURI(uri), load);
		}
	}
}
