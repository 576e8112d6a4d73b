package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.transform.tcjs.server.DeclLocation;
import com.ibm.xtools.cpp2.model.CPPNode;

import java.nio.file.Path;

import org.eclipse.emf.ecore.EObject;

/**
 * Collects declaration locations and file changes while sources are generated. The two track
 * methods let an implementation take over writing a node's name or type. Returning true leaves
 * that work to the caller. finalizeSources is called once all artifacts have been generated.
 */
public interface ICPPSourceFilesInfo {

	/**
	 * Add location information data to the interface
	 *
	 * @param eObject                          - the CPPNode
	 * @param declaredName                     - the declared name
	 * @param file                             - The file path
	 * @param offset                           - the offset in the file
	 * @param length                           - the length of the string for the declaration
	 * @param lineNumber                       - the line number in the the file for the declaration
	 * @param locationKind                     - the kind of location
	 */
	public void addLocation(EObject eObject, String declaredName, Path file, int offset, int length, int lineNumber,
			DeclLocation.Kind locationKind);

	/**
	 * Add a modified file information to the interface
	 *
	 * @param path - The path of the file
	 */
	public void addModifiedFile(Path path);

	/**
	 * Add a removed file information to the interface
	 *
	 * @param path - The path of the file
	 */
	public void addRemovedFile(Path path);

	/**
	 * isIncluded checks of the CPPNode is in any of the source files that were provided by the user. It is determined to be
	 * there if the CPPNode has any locations in the map data.
	 *
	 * @param sourceEObject A CPPNode that was referenced from within the collection of compilation units passed by the user.
	 * @return True if the CPPNode has location data.
	 */
	public boolean isIncluded(EObject sourceEObject);

	/**
	 * finalizeSources is called when all the artifact generation is complete
	 */
	public void finalizeSources();

	/**
	 * trackLocation This call provides the CPPNode when a file location is generated. If the CPPNode is declared in the source
	 * code then it can take action to write the qualified name in the declaration. Otherwise it should return true to indicate
	 * that the caller should write the name.
	 *
	 * @param cppNode      A CPPNode that has been written .
	 * @param fileType     The FileType.
	 * @param locationKind the kind of location
	 * @return true if you want the caller to generate the 'name' there is no further processing for this node. If true is
	 *         returned then the caller will generate the name.
	 */
	boolean trackLocation(CPPNode cppNode, CPPSourceWriter.FileType fileType, DeclLocation.Kind locationKind);

	/**
	 * trackTypedDecl This call provides the CPPNode when a file location is generated. If the CPPNode should have the 'type'
	 * generated then return true.
	 *
	 * @param cppNode A CPPNode that has been written .
	 * @return false Instructs the called not to generate the name
	 */
	boolean trackTypedDecl(CPPNode cppNode);
}
