/*
 * Declares one node of a model build graph: its id, label and name, source and top-level entity
 * sets, output URI, parent tasks, own and inherited prerequisite lists, a keyed property store,
 * sets of parent and prerequisite URIs kept as missing, an environment, markers set and cleared by
 * fragment, a boolean flag and a path.
 */
package com.hcl.xtools.modelcompiler.common.tcjs;

import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

/**
 * <p>A build task (an element in the dependency graph) wrapping the entities
 * being built, together with its parents, prerequisites, properties and environment.
 * </p>
 */
public interface IModelBuildTask
{
	String TCONFIG_NAME = "TCONFIG_NAME";
	
	public URI getId();
	public String getLabel();
	public String getName();
	
	public ISources getSources();
	public ISources getTopElements();
	
	public URI getOutputURI();
	
	public List<IModelBuildTask> getParents();
	public IPrerequisiteList getPrerequisites();
	public IPrerequisiteList getInheritedPrerequisites();
	
	public <T> T getProperty( String key );
	public <T> T getLocalProperty( String key );
	public Map<String,Object> localProperties();
	public void setProperty( String key, Object value );

	public Set<URI> getMissingParents();
	public Set<URI> getMissingPrerequisites();
	
	public Env getEnv();
	
	public void markAsSet(String fragment);
	public void unset(String fragment);

	public void setArtTC(boolean b);
	public boolean isArtTC();
	
	public Path getTCJSPath();
}
