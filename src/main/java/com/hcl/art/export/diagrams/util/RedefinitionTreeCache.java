/*
 * Memoizes two lookups on UML elements, the redefinition tree and the chain of classifier
 * contexts, each in its own HashMap keyed by the element. Entries persist until clear() empties
 * both maps.
 */
package com.hcl.art.export.diagrams.util;

import com.ibm.xtools.modelcompiler.common.utils.redef.RedefInternalUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.RedefinableElement;

public class RedefinitionTreeCache {

  private final Map<RedefinableElement, List<RedefinableElement>> cache =
      new HashMap<>();

  private final Map<Classifier, List<Classifier>> contextChainCache =
      new HashMap<>();

  /**
   * Wrapper of {@link RedefUtil#getRedefinitionTree(RedefinableElement)} with cache mechanism.
   *
   * @return The redefinition tree of the element.
   */
  public List<RedefinableElement> getRedefinitionTree(
      RedefinableElement element) {
    // Each element's tree is computed once; later calls return the same stored ArrayList, so a
    // caller that changes it changes what later calls see.
    return cache.computeIfAbsent(element,
        key -> new ArrayList<>(RedefUtil.getRedefinitionTree(key)));
  }

  public void clear() {
    cache.clear();
    contextChainCache.clear();
  }

  /**
   * Wrapper of {@link RedefInternalUtil#getContextChain(Classifier)} with cache mechanism.
   *
   * @return The chain of contexts.
   */
  public List<Classifier> getContextChain(EObject element) {
    if (element instanceof Classifier) {
      return contextChainCache.computeIfAbsent((Classifier) element, key -> {
        List<Classifier> chain = RedefInternalUtil.getContextChain(key);
        // A null chain is stored as an empty list, so it is not looked up again.
        return chain != null ? new ArrayList<>(chain) : new ArrayList<>();
      });
    } else {
      // Non-classifiers are not cached and get an immutable empty list.
      return Collections.emptyList();
    }
  }

}
