/*
 * Records on a C++ source file whether its header and its implementation are generated, and the
 * file system paths it was written to, in an extension looked up by its ID. The readers never
 * create the extension: with none attached, both parts count as generated and no path is returned.
 * Only set and setOSPath create the extension, on first use.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPSourceFile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * file generation flags extension: which of header and implementation are generated, and where they were written
 */
public class FileGenerationExtension implements ICPPModelExtension {

	public final static String ID = "fileGeneration";

	// mask, as returned by CPPGenerator.getGenerateFileKind
	public final static int GENERATE_HEADER = 0x1;
	public final static int GENERATE_IMPLEMENTATION = 0x2;

	/**
	 * Starts with both bits set, so an extension created only by setOSPath still reports both
	 * parts as generated.
	 */
	final AtomicInteger flags = new AtomicInteger(GENERATE_HEADER | GENERATE_IMPLEMENTATION);
	/**
	 * Being a set, adding the same path twice keeps one entry.
	 */
	final Set<Path> osPaths = new CopyOnWriteArraySet<>();

	public String getID() {
		return ID;
	}

	private static FileGenerationExtension get(CPPSourceFile sourceFile, boolean create) {
		FileGenerationExtension ext = (FileGenerationExtension) ExtensionHelper.getExtension(sourceFile, ID);
		if (ext == null && create) {
			ext = new FileGenerationExtension();
			sourceFile.getExtension().add(ext);
		}
		return ext;
	}

	public static void set(CPPSourceFile sourceFile, int flags) {
		get(sourceFile, true).flags.set(flags);
	}

	public static boolean generateHeader(CPPSourceFile sourceFile) {
		return testFlag(get(sourceFile, false), GENERATE_HEADER);
	}

	public static boolean generateImplementation(CPPSourceFile sourceFile) {
		return testFlag(get(sourceFile, false), GENERATE_IMPLEMENTATION);
	}

	/**
	 * Example: after set(file, GENERATE_HEADER), flags is 0x1, and 0x1 & 0x2 is 0, so
	 * generateImplementation answers false.
	 */
	private static boolean testFlag(FileGenerationExtension ext, int flag) {
		return ext == null || (ext.flags.get() & flag) != 0;
	}

	public static void setOSPath(CPPSourceFile sourceFile, Path path) {
		if (path != null) {
			get(sourceFile, true).osPaths.add(path);
		}
	}

	public static Collection<Path> getOSPath(CPPSourceFile sourceFile) {
		FileGenerationExtension ext = get(sourceFile, false);
		return ext != null ? Collections.unmodifiableSet(ext.osPaths) : Collections.emptySet();
	}
}
