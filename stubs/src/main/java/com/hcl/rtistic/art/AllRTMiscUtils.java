// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: names and descriptions of
// Art elements, and the Art files of a folder.

package com.hcl.rtistic.art;

import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.PackagedElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class AllRTMiscUtils {

	/**
	 * The name of an element qualified by the names of its named containers, separated by "::".
	 */
	public static String getFullyQualifiedName(EObject element) {
		List<String> names = new ArrayList<>();
		for (EObject e = element; e != null; e = e.eContainer()) {
			if (e instanceof NamedElement && ((NamedElement) e).getName() != null) {
				names.add(0, ((NamedElement) e).getName());
			}
		}
		return String.join("::", names);
	}

	/**
	 * The name of an element qualified by the names of its named containers below its root container (the capsule,
	 * class or protocol).
	 */
	public static String getQualifiedNameWithinRootContainer(NamedElement element) {
		List<String> names = new ArrayList<>();
		for (EObject e = element; e != null && !(e instanceof PackagedElement); e = e.eContainer()) {
			if (e instanceof NamedElement && ((NamedElement) e).getName() != null) {
				names.add(0, ((NamedElement) e).getName());
			}
		}
		return names.isEmpty() && element != null ? element.getName() : String.join("::", names);
	}

	/**
	 * Describes an element for messages: its kind ("trigger operation", "capsule" ...) and, if it has one, its name,
	 * fully qualified if asked.
	 */
	public static String getElementDescription(EObject element, boolean qualified) {
		if (element == null) {
			return "";
		}
		String kind = element.eClass().getName().replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
		String name = element instanceof NamedElement ? ((NamedElement) element).getName() : null;
		if (name == null || name.isBlank()) {
			return kind;
		}
		return kind + " '" + (qualified ? getFullyQualifiedName(element) : name) + "'";
	}

	/**
	 * The Art files in a folder and its subfolders, sorted by path.
	 */
	public static List<URI> getArtFilesInPath(Path folder) {
		if (folder == null || !Files.isDirectory(folder)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(f -> f.getFileName().toString().endsWith(".art") && Files.isRegularFile(f)).sorted()
					.map(f -> URI.createFileURI(f.toAbsolutePath().toString())).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
