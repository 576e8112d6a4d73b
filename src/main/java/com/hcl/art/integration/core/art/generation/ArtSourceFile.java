/*
 * Holds one generation input: the model element to write, the exact output file, and the project
 * folder string that ArtWriter scans for stale .art files.
 */
package com.hcl.art.integration.core.art.generation;

import java.nio.file.Path;

import org.eclipse.emf.ecore.EObject;

public class ArtSourceFile {
	private EObject element;
	private String destinationPath;
	private Path path;
	private String projectPath;
	
	
	
	/**
	 * filePath becomes the task's output file, while projectPath selects the folder that cleanup
	 * lists and prunes.
	 */
	public ArtSourceFile(EObject element, String destinationPath, Path filePath, String projectPath) {
		super();
		this.element = element;
		this.destinationPath = destinationPath;
		this.path = filePath;
		this.projectPath = projectPath;
	}

	public EObject getElement() {
		return element;
	}
	
	public Path getPath() {
		return path;
	}
	
	public String getDestinationPath() {
		return destinationPath;
	}
	
	public String getProjectPath() {
		return projectPath;
	}	
}
