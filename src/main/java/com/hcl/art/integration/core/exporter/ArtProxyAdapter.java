package com.hcl.art.integration.core.exporter;

import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * An EMF adapter that adds nothing to AdapterImpl's inherited behaviour.
 */
public class ArtProxyAdapter extends AdapterImpl {

}
