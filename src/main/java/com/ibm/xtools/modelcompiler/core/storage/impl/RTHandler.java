/*
 * Adjusts UML2 XMI loading for the model loader. As values are set, it drops byte-array values,
 * pools strings, flags resources that carry fragment annotations, and keeps dependency clients and
 * suppliers free of duplicates. Dependencies in file resources are also queued for the
 * relationship cache. It skips one signature processing instruction, withholds factories for
 * notation prefixes, ignores mixed text and strips queries from proxy URIs. Unknown-package,
 * unknown-class and unresolved-reference errors are silenced and traced only when the system
 * property is set.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.utils.StringPool;
import com.ibm.xtools.modelcompiler.core.cache.impl.RelationshipCache;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.PackageNotFoundException;
import org.eclipse.emf.ecore.xmi.UnresolvedReferenceException;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.internal.resource.UMLHandler;

public class RTHandler extends UMLHandler
{
  /**
   * Read once when the class loads; -DtraceUnrecognizedContent=true turns on tracing of the errors
   * that error() otherwise drops.
   */
  public static final boolean TRACE_UNRECOGNIZED_CONTENT = Boolean.parseBoolean(System.getProperty("traceUnrecognizedContent", "false"));

  protected final IRTModelLoader loader;

  public RTHandler(IRTModelLoader loader, XMLResource xmiResource, XMLHelper helper, Map<?, ?> options)
  {
    // Unchecked cast, because the superclass takes a Map<Object, Object>.
    super(xmiResource, helper, (Map<Object, Object>) options);
    this.loader = loader;
  }

  @Override
  public void processingInstruction(String target, String data)
  {
    // The signature instruction is dropped; every other target goes to the superclass.
    if ("com.ibm.xtools.emf.core.signature".equals(target))
    {
      return;
    }

    super.processingInstruction(target, data);
  }

  @Override
  protected void setFeatureValue(EObject object, EStructuralFeature feature, Object value, int position)
  {
    // Byte-array features are never set, so such attributes keep their defaults after loading.
    if (EcorePackage.Literals.EBYTE_ARRAY.equals(feature.getEType()))
    {
      return;
    }

    if (EcorePackage.Literals.ESTRING.equals(feature.getEType()))
    {
      // String values pass through StringPool.intern before they are stored.
      value = StringPool.intern((String) value);
    }

    // The cast assumes the resource being loaded is an RTResource; an annotation with this source
    // marks the resource as holding fragments.
    if (feature == EcorePackage.Literals.EANNOTATION__SOURCE && "com.ibm.xtools.uml.msl.fragments".equals(value))
    {
      ((RTResource) xmlResource).internalSetHasFragments(true);
    }

    if (feature == UMLPackage.Literals.DEPENDENCY__CLIENT || feature == UMLPackage.Literals.DEPENDENCY__SUPPLIER)
    {
      // skip values already present, either as the same object or
      // as another element (e.g. a proxy) with the same URI
      if (containsDuplicateValue(object, feature, value)) 
      {
        return;
      }
           
      // dependencies of file resources are added to the relationship cache
      // after load completion
      if ((xmlResource.getURI().isFile()))
      {
        // The cast requires the loader's cache to be a RelationshipCache; the dependency object is
        // queued rather than added right away.
        RelationshipCache rcache = (RelationshipCache) loader.getRelationshipCache();
        rcache.delayedAdd(object);
      }
    }
            
    // Every value not skipped above reaches the superclass, possibly interned.
    super.setFeatureValue(object, feature, value, position);
  }

  /**
   * True when the feature's current list already holds the value, either as the same object or as
   * an element whose URI matches under isEqualURIs. Non-EObject values, unset features and values
   * that are not a BasicEList give false.
   */
  boolean containsDuplicateValue(EObject object, EStructuralFeature feature, Object value)
  {
    InternalEObject internalEObj = (InternalEObject) object;
    EObject valueObj;
        
    if (value instanceof EObject)
    {
      valueObj = (EObject) value;
    }
    else
    {
      return false;
    }

    // Passing false skips proxy resolution, so existing proxies are compared as they are.
    Object existingValue = internalEObj.eGet(feature, false);
        
    if (existingValue == null)
    {
      return false;
    }
        
    if (existingValue instanceof BasicEList<?>)
    {
      BasicEList<?> basicList = (BasicEList<?>) existingValue;
            
      if (basicList.isEmpty())
      {
        return false;
      }
            
      URI valueURI = EcoreUtil.getURI(valueObj);
            
      // iterate over the list and compare the URI's
      for (int i = 0; i < basicList.size(); i++)
      {
        // basicGet reads the element without resolving proxies.
        Object client = basicList.basicGet(i);
                
        // if the objects are same, no need to process further
        if (client.equals(value))
        {
          return true;
        }
                
        if (client instanceof InternalEObject)
        {
          URI proxyURI = EcoreUtil.getURI((InternalEObject) client);
                    
          // if the URI's of value and one of the list element match we have a duplicate
          if (isEqualURIs(valueURI, proxyURI))
          {
            return true;
          }
        }
      }
    }
        
    return false;
  }

  /**
   * Two URIs match when their resource parts are equal and their fragments agree up to the first
   * '?'. A null argument gives false. If both fragments are null, the result is true; if only one
   * is null, false. "_abc?x" against "_abc" cuts both at 4 and matches, while "_ab" against "_abc"
   * differs in length and fails.
   */
  static boolean isEqualURIs(URI uri1, URI uri2)
  {
    if ((uri1 == null) || (uri2 == null))
    {
      return false;
    }
        
    URI resourceURI1 = uri1.trimFragment();
    URI resourceURI2 = uri2.trimFragment();
        
    boolean nullResources = (resourceURI1 == null) && (resourceURI2 == null);
    if ((resourceURI1 != null) && (resourceURI2 != null))
    {
      if (!resourceURI1.equals(resourceURI2))
      {
        return false;
      }
    }
    else if (!nullResources)
    {
      if (resourceURI1 == null)
      {
        return false;
      }
            
      if (resourceURI2 == null)
      {
        return false;
      }
    }
        
    String fragment1 = uri1.fragment();
    String fragment2 = uri2.fragment();
        
    boolean nullFragments = (fragment1 == null) && (fragment2 == null);
        
    if (nullFragments && !nullResources)
    {
      // The resources were non-null and matched, and the fragments are both null.
      return true;
    }
    else if ((fragment1 == null) || (fragment2 == null))
    {
      return false;
    }
        
    // compare the fragments up to the first '?'
    int sep1 = fragment1.indexOf('?');
    int sep2 = fragment2.indexOf('?');
        
    if (sep1 < 0)
    {
      sep1 = fragment1.length();
    }
        
    if (sep2 < 0)
    {
      sep2 = fragment2.length();
    }
        
    if (sep1 != sep2)
    {
      return false;
    }
    else
    {
      return fragment1.regionMatches(0, fragment2, 0, sep1);
    }
  }
    
  /**
   * Overridden with an empty body, so text mixed between elements is not recorded.
   */
  protected void handleMixedText()
  {
  }
    
  @Override
  protected EFactory getFactoryForPrefix(String prefix)
  {
    // Any prefix containing "notation" gets no factory from this handler.
    if (prefix.indexOf("notation") >= 0)
    {
      return null;
    }
    return super.getFactoryForPrefix(prefix);
  }
    
  @Override
  public void error(XMIException e)
  {
    // These three kinds are dropped instead of being recorded; with tracing on, the message is
    // traced if a message list is available.
    if ((e instanceof PackageNotFoundException) || (e instanceof org.eclipse.emf.ecore.xmi.ClassNotFoundException) || (e instanceof UnresolvedReferenceException))
    {
      if (TRACE_UNRECOGNIZED_CONTENT)
      {
        MessageList messages = getMessageList();
                
        if (messages != null) 
        {
          messages.trace(e.getMessage());
        }
      }
    }
    else
    {
      super.error(e);
    }
  }
   
  @Override
  protected void handleProxy(InternalEObject proxy, String uriLiteral)
  {
    // Everything from the first '?' on is removed, so "m.emx#_id?x" becomes "m.emx#_id"; a '?' at
    // index 0 is left in place.
    int sep = uriLiteral.indexOf('?');
        
    if (sep > 0)
    {
      uriLiteral = uriLiteral.substring(0, sep);
    }
        
    super.handleProxy(proxy, uriLiteral);
  }
    
  public RTResourceSet getRTResourceSet()
  {
    // Throws ClassCastException if the resource set is not an RTResourceSet.
    return (RTResourceSet) resourceSet;
  }

  public MessageList getMessageList()
  {
    return getRTResourceSet().getMessageList();
  }
}
