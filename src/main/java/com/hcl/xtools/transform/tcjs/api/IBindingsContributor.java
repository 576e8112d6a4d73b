/*
 * Contract for adding script bindings, registered by id in TCJSFacade.
 */
package com.hcl.xtools.transform.tcjs.api;

import javax.script.Bindings;

public interface IBindingsContributor {

  /**
   * @return Bindings contributor's ID
   */
  String getId();
  
  void contribute(Bindings bnd);
}
