/*
 * Creates a .project description in a directory by filling a line template with the directory's
 * final path element, and leaves any existing description alone. The template is read once from a
 * classpath resource into a static list that init fills, so init must run before generate copies
 * that list.
 */
package com.ibm.xtools.modelcompiler.common.io;

import com.ibm.xtools.modelcompiler.common.profiles.RTEProfilesLocator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ProjectGenerator {
	final Path path;
	static final String url = "/rtelibs/common/project"; //$NON-NLS-1$
	static List<String> template;

	public ProjectGenerator(Path path) {
		super();
		this.path = path;
	}

	public void generate() {
		Path description = path.resolve(".project"); //$NON-NLS-1$
		if (Files.exists(description))
			return;

		List<String> newProject = new ArrayList<>(template);
		String name = path.getFileName().toString();
		for (int i = 0; i < newProject.size(); i++) {
			String line = newProject.get(i);
			// Each ${NAME} becomes the folder name: for path /work/demo, "<name>${NAME}</name>"
			// turns into "<name>demo</name>".
			if (line.indexOf("${NAME}") >= 0) { //$NON-NLS-1$
				newProject.set(i, line.replace("${NAME}", name)); //$NON-NLS-1$
			}
		}

		try {
			Files.write(description, newProject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void readTemplate() {
		// Only the first call reads; if reading fails, the lines read so far, possibly none, are
		// kept and the read is never retried.
		if (null != template)
			return;

		List<String> tmp = new ArrayList<String>();
		try {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					RTEProfilesLocator.class.getResourceAsStream("/rtelibs/common/project"), Charset.forName("UTF-8")))) { //$NON-NLS-1$ //$NON-NLS-2$
				String line = null;
				while ((line = reader.readLine()) != null)
					tmp.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		template = tmp;
	}

	public static void init() {
		readTemplate();
	}

}
