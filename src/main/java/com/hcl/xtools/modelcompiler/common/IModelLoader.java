/*
 * Declares a model loader contract that exposes an EMF ResourceSet and a MessageList, and pairs a
 * setter and getter for each of an Env, an AEEnv and a platform URI resolver.
 */
package com.hcl.xtools.modelcompiler.common;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.AEEnv;
import com.hcl.xtools.modelcompiler.common.utils.Env;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface IModelLoader
{

  void setEnv(Env env);

  Env getEnv();

  void setPlatformURIResolver(IPlatformURIResolver platformURIResolver);

  IPlatformURIResolver getPlatformURIResolver();

  ResourceSet getResourceSet();

  public MessageList getMessageList();
  
  public void setAEEnv(AEEnv aeEnv);
  public AEEnv getAEEnv();
  
}
