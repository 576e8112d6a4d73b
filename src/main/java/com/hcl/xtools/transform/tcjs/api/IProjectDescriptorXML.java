/*
 * Groups project-descriptor properties for XML use: target-configuration properties, header
 * properties, and element and attribute name constants.
 */
package com.hcl.xtools.transform.tcjs.api;

/**
 * Supplemental interfaces to keep XML-related constants 
 * attached to project descriptor object types. 
 */
public interface IProjectDescriptorXML {

   static IProjectDescriptor.EProperties targetConfiguration[] = {
        IProjectDescriptor.EProperties.targetName
      , IProjectDescriptor.EProperties.makeCommand
      , IProjectDescriptor.EProperties.makeFlags
   };
   
   static IProjectDescriptor.EProperties header[] = {
         IProjectDescriptor.EProperties.cdtProject
       , IProjectDescriptor.EProperties.sourceExtension
   };
   
   
   /**
    * Returns false for any property listed in targetConfiguration or header and true for every
    * other. For example, makeFlags gives false and includePaths gives true.
    */
   default boolean isCommonProperty(IProjectDescriptor.EProperties p) {
      for (IProjectDescriptor.EProperties it: targetConfiguration) {
         if (it == p) return false;
      }

      for (IProjectDescriptor.EProperties it: header) {
         if (it == p) return false;
      }
      
      return true;
   }
   
   static final String ROOT = "cdtProjects";
   static final String ITEM = "item";
   static final String TARGET = "target";
   static final String NAME = "name";
   static final String LANG = "language";
   static final String COMMAND = "command";
   static final String VALUE = "value";
   
}
