/*
 * Writes a JavaScript transformation configuration file for a model build task and, recursively,
 * for each of its prerequisites. The Path-based entry point makes the project folder under
 * outputLocation with a placeholder dummy.art and opens the file. The stream overload writes one
 * assignment per known setting: top capsule, target project, common preface, prerequisite
 * references and target configuration. The loader resolves the first top element to get the
 * capsule name, and errors while opening or writing are reported to messages.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.task.impl.ModelBuildTask;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * a converter from Art Task to Art TC
 *
 */
public class ArtTCConverter {
	
	protected final MessageList messages;
	protected final Path outputLocation;
	
	/*
	 * loader of the current model
	 */
	private IRTModelLoader loader;

	public ArtTCConverter(MessageList messages, Path outputLocation, IRTModelLoader loader) {

		this.messages = messages;
		this.outputLocation = outputLocation;
		this.loader = loader;
	}

	/**
	 * Generate Art TC file including it's prerequisites, within the project folder.
	 */
	public void generateArtTC(	IModelBuildTask t)
	{
		// Tasks of another type, or without a TCJS path, produce no file.
		if (!(t instanceof ModelBuildTask)) {
			return;
		}
		ModelBuildTask task = (ModelBuildTask) t;
		
		Path tcjsPath = task.getTCJSPath();
		
		if(tcjsPath == null)
			return;
		
		Path outputProject = outputLocation.resolve(task.getModelProjectName());
		
		// The file keeps the TCJS file name but is written into outputProject, not next to the
		// TCJS path.
		Path artTCPath = outputProject.resolve(tcjsPath.getFileName());
		//make sure we have a project to which we can add the TC.js file
		try
		{
			// Created only when missing; if the folder cannot be made, opening the output below
			// fails and is reported there.
			Path dummyArt = outputProject.resolve("dummy.art");
			if(!Files.exists(dummyArt))
			{
				Files.createDirectories(outputProject);
				Files.createFile(dummyArt);
			}
		}
		catch(Exception e)
		{	
			//it is OK if our dummy.art cannot be created.
		}
		
		// try-with-resources flushes and closes the stream even though autoflush is off.
		try (PrintStream out = new PrintStream(Files. newOutputStream(artTCPath), false /* do not autoflush*/, "UTF-8")) {
			
			generateArtTC(task, out);

		} 
		catch(Exception e)
		{			
			messages.formatError("Failed to generate Art TC file : " + e.getLocalizedMessage());
		}
	}

	public void generateArtTC(ModelBuildTask task, PrintStream out) {

		println(out, "let tc = TCF.define(TCF.%s);", "ART_TO_CPP");

		Set<EntityRef> internalGetTopElements = task.internalGetTopElements();
		
		EObject capsule = null;
		String contextTargetContainer = null;
		String commonPreface = null;
		
		StringBuilder prerequistief = new StringBuilder();
		
		if(!internalGetTopElements.isEmpty())
		{
			// Only the first element in the set's iteration order is resolved; capsule stays null
			// when there are no top elements.
			URI ref = internalGetTopElements.iterator().next().getURI();
			capsule = loader.getResourceSet().getEObject(ref, true);
		}
		
		String capsuleName = RTUtils.getName(capsule);
		
		Object prop = task.getProperty("CONTEXT_TARGET_CONTAINER");
		if (prop != null)
			contextTargetContainer = (String)prop;
		
		prop = task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface");
		if(prop != null)
			commonPreface = (String)task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface");
		
		IPrerequisiteList prerequisites = task.getPrerequisites();
		if(prerequisites.size() > 0)
		{
			for(IModelBuildTask pr : prerequisites)
			{
				Path path = pr.getTCJSPath();
				Path pathParent = path != null ? path.getParent() : null;
				if(path != null && pathParent != null)		
				{	
					// reference the prerequisite TC relative to this file
					prerequistief.append("\"../");
					prerequistief.append(pathParent.getFileName().toString());
					prerequistief.append("/");
					prerequistief.append(path.getFileName().toString());
					prerequistief.append("\"");
					prerequistief.append(",");
				}					
			}
		}
		Object tCON = task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration");
			
		// Only executable transforms name a top capsule.
		if(CppTransformType.getType(task)== CppTransformType.Executable)
		{
			if(capsuleName != null)
			{
				println(out, "tc.topCapsule = '%s';", capsuleName  );	
			}
		}

		if(contextTargetContainer != null)
		{
			// A leading slash is dropped, so "/MyTarget" is written as 'MyTarget'.
			println(out, "tc.targetProject = '%s';", contextTargetContainer.startsWith("/") ? contextTargetContainer.substring(1) : contextTargetContainer);
		}
		
		if(commonPreface != null)
		{
			// Backslashes are escaped first so the later escapes are not doubled; backticks and
			// "${" are escaped so the template literal stays literal, e.g. a`b becomes a\`b.
			println(out, "tc.commonPreface = `%s`;", commonPreface.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"));
		}

		if(prerequistief.length() > 0)
		{
			println(out, "tc.prerequisites = [%s];", prerequistief.toString());
		}

		if(tCON != null)
		{
			println(out, "tc.targetConfiguration ='%s';", tCON );	
		}
			
		// Runs while this task's output stream is still open; each prerequisite gets its own file.
		generatePrerequisteTCs(task);
	}

	/**
	 * Creates TCs for all the prerequisites 
	 * of the given model.
	 * @param task
	 */
	private void generatePrerequisteTCs(ModelBuildTask task) {
		
		// A prerequisite reached through several tasks is regenerated each time it is met.
		IPrerequisiteList prerequisites = task.getPrerequisites();
		
		for(IModelBuildTask prereq : prerequisites)
		{
			generateArtTC(prereq);
		}
	}

	/**
	 * With no arguments the format is printed verbatim, so a '%' in it is not taken as a format
	 * specifier.
	 */
	static void println(PrintStream out, String format, Object... args) {
		if (args.length == 0)
			out.println(format);
		else
			out.println(String.format(format, args));
	}

}
