/*
 * Records, for a chosen set of model elements, where their generated C++ declarations land, and
 * serializes that record as bytes. The usual order starts with create, which reads an element URI
 * list from a byte array. Next, resolve turns each URI into a model object and gives it an empty
 * per-file location map. Last, encode writes those maps, followed by the modified and removed file
 * lists, as gzip data. trackLocation, trackTypedDecl and isRefactoringTarget are overrides that
 * filter which nodes and locations are tracked, and get fetches the instance stored under the
 * COLLECT_REFACTOR_DATA generator option.
 */
package com.ibm.xtools.modelcompiler.generator.cpp;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.transform.tcjs.server.DeclLocation;
import com.hcl.xtools.transform.tcjs.server.DeclLocation.Kind;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator.Option;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.TypeDescriptorSourceElementKind;
import com.ibm.xtools.modelcompiler.models.cpp.writer.CPPSourceFilesInfo;
import com.ibm.xtools.modelcompiler.models.cpp.writer.CPPSourceWriter.FileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

// Model compile refactoring collection presentation.
public final class MCRefactoringData extends CPPSourceFilesInfo {
    /**
     * Element URIs read by create, kept in first-seen order with duplicates dropped; resolve walks
     * them.
     */
    final Set<URI> uries;
    final MessageList messages;
    /**
     * Set by resolve and needed by encode to deresolve file URIs, so resolve must run before
     * encode; volatile, so a write on one thread is visible to others.
     */
    volatile IModelLoader loader;

    public MCRefactoringData(MessageList messages) {
        uries = new LinkedHashSet<>();
        this.messages = messages;
        collectBasedOnInput = true;
    }

    /**
     * Reflects only locations, not uries, so a data set whose URIs all failed to resolve still
     * counts as empty.
     */
    public final boolean isEmpty() { return locations.isEmpty(); }

    // Resolves top-level objects.
    public final void resolve(IModelLoader loader) {
        this.loader = loader;

        uries.forEach(uri -> {
            // loadOnDemand is false, so a URI whose resource is not already loaded yields null and
            // is only traced, not resolved.
            EObject eObject = loader.getResourceSet().getEObject(uri, false);
            // Proxies are skipped as well, so only live objects get a location map.
            if (eObject != null && !eObject.eIsProxy())
                locations.put(eObject, new ConcurrentHashMap<>());
            else
                messages.trace("RefactorData: Failed to resolve %s", uri);
        });
    }

    // Creates from byte array.
    public static MCRefactoringData create(MessageList messages, final byte [] data) {
        // Null or empty input yields null rather than an empty instance.
        if (data == null || data.length == 0)
            return null;

        final MCRefactoringData result = new MCRefactoringData(messages);
        // The input is plain, not gzip: an int count followed by that many modified-UTF strings;
        // e.g. a count of 2 with "a" and "b" gives uries [a, b], and a count of zero or below
        // reads no strings.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int size = in.readInt();
            while (size-- > 0)
                result.uries.add(URI.createURI(in.readUTF()));
        } catch (Exception e) {
            // Truncated or malformed data, such as fewer strings than the count, ends here: the
            // error is recorded and null is returned.
            messages.add(new Message(e));
            return null;
        }

        return result;
    }

    // Encodes into gzip-compressed byte array.
    byte [] encode() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the DataOutputStream in try-with-resources also finishes the gzip stream, which
        // must happen before out.toByteArray for the output to be complete.
        try (DataOutputStream dout = new DataOutputStream(new GZIPOutputStream(out))) {
            // For each object the layout is its URI string and a path count, then for each path
            // the path string, a location count and the encoded locations.
            dout.writeInt(locations.size());
            for (Entry<EObject, Map<Path, Set<DeclLocation>>> entry : locations.entrySet()) {
                URI uri = EcoreUtil.getURI(entry.getKey());
                // File URIs are converted through the platform resolver, which needs the loader
                // set by resolve; other URIs are written as they are.
                if (uri.isFile())
                    uri = loader.getPlatformURIResolver().deresolve(uri);
                // Percent-escapes are decoded before writing, so e.g. a%20b is written as a b.
                dout.writeUTF(URI.decode(uri.toString()));
                dout.writeInt(entry.getValue().size());
                for (Entry<Path, Set<DeclLocation>> items : entry.getValue().entrySet()) {
                    dout.writeUTF(items.getKey().toString());
                    dout.writeInt(items.getValue().size());
                    for (DeclLocation loc : items.getValue())
                        DeclLocation.encode(loc, dout);
                }
            }

            // The modified and removed file lists follow the location block, each written as a
            // count followed by path strings.
            dout.writeInt(modifiedFiles.size());
            for (Path path : modifiedFiles)
                dout.writeUTF(path.toString());

            dout.writeInt(removedFiles.size());
            for (Path path : removedFiles)
                dout.writeUTF(path.toString());
        } catch (Exception e) {
            // Errors, including a string too long for writeUTF, are recorded in messages rather
            // than thrown.
            messages.add(new Message(e));
        }

        return out.toByteArray();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("URIes: ");
        uries.forEach(uri -> sb.append(uri).append(' '));
        sb.append(System.lineSeparator());

        sb.append("Locations: ").append(System.lineSeparator());
        // Each object is printed with its location sets only, not the paths they are keyed by.
        locations.forEach((obj, m) -> {
            sb.append("    eObject = ").append(EcoreUtil.getURI(obj)).append(System.lineSeparator());
            m.values().forEach(loc -> sb.append("        ").append(loc).append(System.lineSeparator()));
        });

        return sb.toString();
    }

    // Return refactoring data encoded as byte array.
    public static byte [] get(ICPPGenerator generator) {
        // A missing collector gives null instead of bytes.
        final MCRefactoringData data = generator.getOption(Option.COLLECT_REFACTOR_DATA);
        return data != null ? data.encode() : null;
    }

    // Skips qualified names and user code; otherwise tracks by file type.
    @Override
    public boolean trackLocation(CPPNode cppNode, FileType fileType, Kind locationKind) {
        // Qualified-name and user-code locations are never tracked, whatever the file type.
        if (locationKind == DeclLocation.Kind.QUALIFIED_NAME || locationKind == DeclLocation.Kind.USER_CODE)
            return false;

        boolean trackLocation = false;
        // Header tracks every node except function parameters, Implementation tracks only function
        // parameters, Artifact tracks all nodes and any other file type tracks none; e.g. a
        // CPPFunctionParameter gives false in Header and true in Implementation.
        switch (fileType) {
        case Header: trackLocation = !(cppNode instanceof CPPFunctionParameter);
            break;
        case Implementation: trackLocation = cppNode instanceof CPPFunctionParameter;
            break;
        case Artifact: trackLocation = true;
            break;
        default: // Nothing.
        }
        return trackLocation;
    }

    // Returns {@code true} for typed values, type variables and refactoring targets.
    @Override
    public boolean trackTypedDecl(CPPNode cppNode) {
        // A node qualifies by carrying either type-descriptor annotation or, failing that, by
        // being a refactoring target.
        return SourceElement.hasAnnotations(cppNode, TypeDescriptorSourceElementKind.TypedValue,
            TypeDescriptorSourceElementKind.TypeVar) || isRefactoringTarget(cppNode);
    }

    // Limits refactoring to included function parameters and variables.
    boolean isRefactoringTarget(CPPNode cppNode) {
        // Only parameters and variables qualify, and then only if the model element they come from
        // passes isIncluded.
        if (!(cppNode instanceof CPPFunctionParameter) && !(cppNode instanceof CPPVariable))
            return false;
        return isIncluded(SourceElement.getSourceEObject(cppNode));
    }
}
