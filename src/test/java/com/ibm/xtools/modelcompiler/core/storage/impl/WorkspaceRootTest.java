/*
 * Builds a temporary workspace whose only project lives outside it and is recorded in a .location
 * file in the workspace metadata. It then checks that a platform resource URI into that project
 * resolves to a path in the outside folder. The .location bytes are written by hand:
 * SafeChunkyInputStream chunk markers around a UTF string that holds a URI-prefixed location.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A --root that is an Eclipse workspace: projects outside it are found through the workspace metadata
 * (the .location files, in Eclipse's chunked format).
 */
public class WorkspaceRootTest {

	@Test
	public void projectsAreFoundThroughTheWorkspaceLocationFiles(@TempDir Path dir) throws Exception {
		Path external = Files.createDirectories(dir.resolve("elsewhere/Ext"));
		Files.writeString(external.resolve(".project"), "<projectDescription><name>Ext</name></projectDescription>");
		// The metadata folder is named after the project, Ext, under the workspace's resources
		// directory.
		Path metadata = Files.createDirectories(dir.resolve("ws").resolve(MapFileGenerator.RESOURCES_DIR).resolve("Ext"));

		ByteArrayOutputStream location = new ByteArrayOutputStream();
		location.write(SafeChunkyInputStream.BEGIN_CHUNK);
		location.write("interrupted".getBytes()); // a chunk whose end is missing is skipped
		location.write(SafeChunkyInputStream.BEGIN_CHUNK);
		// writeUTF writes a two-byte length before the text, which is the URI// prefix followed by
		// the project's file URI.
		new DataOutputStream(location).writeUTF("URI//" + external.toUri());
		location.write(SafeChunkyInputStream.END_CHUNK);
		Files.write(metadata.resolve(".location"), location.toByteArray());

		Env env = new Env();
		env.setMessageList(new MessageList());
		// The array holds the root value; no project folder sits inside ws, so Ext can only be
		// found through the metadata.
		IPlatformURIResolver resolver = ModelCompilerCore.createPlatformURIResolver(env,
				new String[] { dir.resolve("ws").toString() });
		assertEquals(external.resolve("Model.emx"),
				resolver.resolveAsPath(URI.createPlatformResourceURI("Ext/Model.emx", false)));
	}
}
