package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;

public class RedefConnectorUtil extends RedefUtil {

	public static List<ConnectorEnd> getEnds(Connector connector, EObject contextHint) {
		return Ends.instance.getValue(connector, contextHint);
	}

	static class Ends extends MultiValueRedefinableStructuralFeature {

		Ends() { super(uml2.getConnector_End()); }

		/**
		 * Connector ends are not redefined one by one: a redefining connector either has its own ends
		 * or shows those of the connector it redefines.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public List<ConnectorEnd> getValue(Element element, EObject contextHint) {
			// The first fragment up the redefinition chain that has its ends set supplies every
			// end; no ends anywhere gives an empty list, never null.
			List<ConnectorEnd> ends = (List<ConnectorEnd>) getLocalOrInheritedValue(getContextualFragment(element, contextHint), feature);
			return ends == null ? Collections.<ConnectorEnd>emptyList() : ends;
		}

		static Ends instance = new Ends();
	}
}
