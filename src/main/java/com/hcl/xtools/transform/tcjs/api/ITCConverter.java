package com.hcl.xtools.transform.tcjs.api;

import java.util.List;

/**
 * Optional interface for a converter
 * of legacy-formatted build.properties/configurations
 * to TCJS transformation configurations.
 */
public interface ITCConverter {

   /**
    * Returns the configurations produced from the given legacy file.
    */
   public List<IJSTransformConfiguration> convert(String fileName);
   
}
