/*
 * Records, in concurrent collections, where generated declarations appear in files for each model
 * object, and which files were modified or removed. Locations are grouped first by object, then by
 * file path. When collectBasedOnInput is set, only objects that already have an entry receive new
 * locations; otherwise an entry is created on first use. The two tracking hooks always return
 * true.
 */
package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.transform.tcjs.server.DeclLocation;
import com.ibm.xtools.cpp2.model.CPPNode;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.emf.ecore.EObject;

public class CPPSourceFilesInfo implements ICPPSourceFilesInfo {

	protected final Map<EObject, Map<Path, Set<DeclLocation>>> locations = new ConcurrentHashMap<EObject, Map<Path, Set<DeclLocation>>>();
	/**
	 * Sorted sets, so each path is held once and iteration follows path order.
	 */
	protected final Set<Path> modifiedFiles = new ConcurrentSkipListSet<Path>();
	protected final Set<Path> removedFiles = new ConcurrentSkipListSet<Path>();
	protected boolean collectBasedOnInput = false;

	@Override
	public void addLocation(EObject eObject, String declaredName, Path file, int offset, int length, int lineNumber, DeclLocation.Kind locationKind ) {
		if (eObject == null)
			return;
		// With collectBasedOnInput true, an unseen object yields null here and its location is
		// dropped.
		Map<Path, Set<DeclLocation>> m = collectBasedOnInput ? locations.get(eObject) : locations.computeIfAbsent(eObject,
				k -> new ConcurrentHashMap<Path, Set<DeclLocation>>());
		if (m == null)
			return;
		// Locations comparing equal to one already in the file's sorted set are stored only once.
		m.computeIfAbsent(file, k -> new ConcurrentSkipListSet<DeclLocation>())
				.add(new DeclLocation(file, declaredName, locationKind, offset, length, lineNumber));
	}
	
	@Override
	public void addModifiedFile(Path path) {
		if( path != null )
			modifiedFiles.add(path);
	}

	@Override
	public void addRemovedFile(Path path) {
		if( path != null )
			removedFiles.add(path);
	}

	@Override
	public boolean isIncluded(EObject sourceEObject) {
		// An object whose entry exists but holds no files still counts as included.
		if ((sourceEObject != null) && locations.containsKey(sourceEObject))
			return true;
		return false;
	}

	@Override
	public void finalizeSources() {
		// Nothing to finalize here.
		return;
	}
	@Override
	public boolean trackLocation(CPPNode cppNode, CPPSourceWriter.FileType fileType, DeclLocation.Kind locationKind) {
		return true;
	}
	@Override
	public boolean trackTypedDecl(CPPNode cppNode) {
		return true;
	}
}
