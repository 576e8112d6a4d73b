/*
 * Keeps a bit mask of export generation flags in an extension attached to a CPPSourceFile; set
 * creates the extension on first use, and generateSubFolders reads false when none is attached.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPSourceFile;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * export file generation flags extension
 */
public class ArtExportFileGenerationExtension implements ICPPModelExtension {

	public final static String ID = "artExportFileGeneration";

	// mask
	public final static int	GENERATE_SUBFOLDERS = 0x1;

	final AtomicInteger flags = new AtomicInteger();

	public String getID() {
		return ID;
	}

	/**
	 * Replaces the whole mask rather than adding to it, so flags set earlier are dropped.
	 */
	public static void set(CPPSourceFile sourceFile, int flags) {
		ArtExportFileGenerationExtension ext = (ArtExportFileGenerationExtension )ExtensionHelper.getExtension(sourceFile, ID);
		if (ext == null) {
			ext = new ArtExportFileGenerationExtension();
			sourceFile.getExtension().add(ext);
		}
		ext.set(flags);
	}
	
	private void set(int flags) {
		this.flags.set(flags);
	}
	
	public static boolean generateSubFolders(CPPSourceFile sourceFile) {
		ArtExportFileGenerationExtension ext = (ArtExportFileGenerationExtension )ExtensionHelper.getExtension(sourceFile, ID);
		return testFlag(ext, GENERATE_SUBFOLDERS, false);
	}

	private static boolean testFlag(
			ArtExportFileGenerationExtension ext, int flag, boolean defaultValue) {
		// For a mask of 0x3 and flag 0x1, 0x3 & 0x1 is 1, so the result is true.
		return (ext != null ? (ext.flags.get() & flag) != 0  : defaultValue);
	}
}
