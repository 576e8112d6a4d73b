/*
 * Gathers, for each target project, which generated source files came from which model element. It
 * writes that table as a binary entry inside a zip file, and writes a text sync map of the
 * resolver's project data and every generated path. Both add methods feed the same nested map and
 * the set of all sources, and the write methods only read them, so anything added after a write is
 * missing from that output. Insertion-ordered collections keep the output in the order elements
 * were first added.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class FileMappingCollector {

	/**
	 * Tags written before each string so a reader can tell project, URI and file records apart;
	 * any reader of the _mapping entry must use the same values.
	 */
	static final int PROJ_SECTION = 80;
	static final int URI_SECTION = 85;
	static final int FILE_SECTION = 70;

	final CPPGenerator generator;
	/**
	 * Keyed by project path, then model URI string, then a set of keys of the form
	 * nodeFile|sourcePath; because these are sets, adding the same pair again changes nothing.
	 */
	final Map<Path, Map<String, Set<String>>> mapping = new LinkedHashMap<>();
	final Set<Path> allSources = new LinkedHashSet<>();

	public FileMappingCollector(CPPGenerator generator) {
		super();
		this.generator = generator;
	}

	public void add(Node node, CPPSourceFile file, EObject eObject) {
		if (node == null || file == null || eObject == null)
			return;

		Path projPath = node.getTargetProject();
		// The element's URI is passed through the platform resolver's deresolve, so the stored key
		// is in the resolver's form rather than the raw resource URI.
		URI uri = generator.getModelLoader().getPlatformURIResolver()
				.deresolve(EcoreUtil.getURI(eObject));
		Map<String, Set<String>> uriMap = mapping.computeIfAbsent(projPath,
				k -> new LinkedHashMap<>());
		Set<String> files = uriMap.computeIfAbsent(uri.toString(),
				k -> new LinkedHashSet<>());
		// One CPPSourceFile may map to several OS paths, and each becomes its own key: node file
		// n.cfg with path src/A.h gives n.cfg|src/A.h.
		for (Path p : FileGenerationExtension.getOSPath(file)) {
			String key = node.getNodeFile().toString() + "|" + p.toString();
			files.add(key);
			allSources.add(p);
		}
	}

	/**
	 * Same as the other add, but takes a known path and URI string and skips the resolver step.
	 */
	public void add(Node node, Path file, String uri) {
		if (node == null || file == null || uri == null)
			return;
		Path projPath = node.getTargetProject();
		Map<String, Set<String>> uriMap = mapping.computeIfAbsent(projPath,
				k -> new LinkedHashMap<>());
		Set<String> files = uriMap.computeIfAbsent(uri,
				k -> new LinkedHashSet<>());
		String key = node.getNodeFile().toString() + "|" + file.toString();
		files.add(key);
		allSources.add(file);
	}

	public void write(Path path) {
		try (ZipOutputStream zip =  new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(path))); 
				DataOutputStream out = new DataOutputStream(zip);) {
			ZipEntry ze = new ZipEntry("_mapping");
			zip.putNextEntry(ze);
			for (Map.Entry<Path, Map<String, Set<String>>> proj : mapping
					.entrySet()) {
				Path projPath = proj.getKey();
				Map<String, Set<String>> uri = proj.getValue();
				// Projects with no URIs are skipped, so no empty project record is written.
				if (uri.isEmpty())
					continue;
				// The layout is flat: PROJ_SECTION then the project path, then for each URI a
				// URI_SECTION and the URI, each followed by FILE_SECTION and a key for every file;
				// writeUTF prefixes each string with its length, and a string too long for that
				// prefix throws an IOException.
				out.writeInt(PROJ_SECTION);
				out.writeUTF(projPath.toString());
				for (Map.Entry<String, Set<String>> uriEntry : uri.entrySet()) {
					out.writeInt(URI_SECTION);
					out.writeUTF(uriEntry.getKey());
					Set<String> sources = uriEntry.getValue();
					for (String path2 : sources) {
						out.writeInt(FILE_SECTION);
						out.writeUTF(path2.toString());
					}
				}
			}
			zip.closeEntry();
		} catch (IOException ioe) {
			// On failure the partly written file is deleted so no truncated mapping stays behind;
			// a failed delete is ignored.
			generator.error("An error occured while writing mapping information");
			generator.getMessageList().add(new Message(ioe));
			try {
				Files.delete(path);
			} catch (IOException ex) {
				//ignore best attempt
			}
		}
	}

	public void writeSyncMap(String syncMap) {
		try (OutputStream out = Files.newOutputStream(Paths.get(syncMap))) {
			out.write("[projects]".getBytes("UTF-8"));
			out.write(System.lineSeparator().getBytes("UTF-8"));
			generator.getModelLoader().getPlatformURIResolver().serialize(out);
			out.write("[sources]".getBytes("UTF-8"));
			out.write(System.lineSeparator().getBytes("UTF-8"));
			// Every path from both add methods is listed once, in first-seen order, one per line.
			for (Path p : allSources) {
				out.write(p.toString().getBytes("UTF-8"));
				out.write(System.lineSeparator().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			// Unlike write, a failure here leaves any partial file in place.
			generator.error("An error occured while writing sync map");
			generator.getMessageList().add(new Message(e));
		}
	}
}
