/*
 * Records a target location URI on a CPPProject through an extension registered under
 * projectLocation, creating the extension on the first write; a read returns null when nothing was
 * stored.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPProject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

public class CppTargetLocationExtention implements ICPPModelExtension {
	
	public static final String ID="projectLocation";
	

	@Override
	public String getID() {
		return ID;
	}
	
	private Map<CPPProject, URI> locMap=new HashMap<>();
	
	public static void setValue(CPPNode project, URI value) {
		// Nodes that are not a CPPProject are ignored without notice, so every map key is a
		// project.
		if(!(project instanceof CPPProject)) return;
		CppTargetLocationExtention ext=(CppTargetLocationExtention) ExtensionHelper.getExtension(project, ID);
		if(ext==null) {
			ext=new CppTargetLocationExtention();
			project.getExtension().add(ext);
		}
		
		ext.locMap.put((CPPProject)project, value);
	}
	
	public static URI getLocation(CPPProject project) {
		CppTargetLocationExtention ext=(CppTargetLocationExtention) ExtensionHelper.getExtension(project, ID);
		if(ext==null) return null;
		return ext.locMap.get(project);
	}
	
	
	
	

}
