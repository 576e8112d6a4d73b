package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.util.DefaultFileArtifact;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;
import com.ibm.xtools.modelcompiler.models.cpp.writer.WriterUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

@SuppressWarnings("nls")
public class CPPFileArtifactTransformer
{
    
    static class DependencyBuilder
    {
        final Artifact artifact;
        final IFileArtifact fartifact;
        final CPPGenerator generator;

        // extension key values
        static final String InHeader = "kindInHeader";
        static final String InImplementation = "kindInImplementation";
        
        public DependencyBuilder(Artifact artifact, IFileArtifact fartifact, CPPGenerator generator)
        {
            this.artifact = artifact;
            this.fartifact = fartifact;
            this.generator = generator;
        }
        
        /** Adds the include dependencies of the UML artifact to the file artifact. */
        void build(Node node)
        {
            fartifact.getHeaderIncludes().addAll(getDeps(true));
            // the header of the artifact should always be
            // the first included header because the implementation
            // may depend on macros defined in the header.
            // Macros would not be seen if it didn't go first.
            //
            fartifact.getImplementationIncludes().add(fartifact.getHeaderFile().getFileName().toString());
            fartifact.getImplementationIncludes().addAll(getDeps(false));

            // the generator will implicitly include the rts.h if the TC environment is TargetRTS.
            // if the target artifact is also TargetRTS, we must explicitly add the include for the
            // GNERATED code artifact or the rts.h won't be included.  Unless we are exporting the ART.
            // when exporting artifacts there is no rts.h included
            if (node.isEnvironment(CppEnvironment.TargetRTS)) {
                if (!generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false)) {
                    // The same include path is added to both the implementation and the header
                    // includes.
                    String path = WriterUtils.unixPath(generator.getIncludePathFor(node));
                    fartifact.getImplementationIncludes().add(path);
                    fartifact.getHeaderIncludes().add(path);
                }
            }
        }
        
        Collection<String> getDeps(boolean inHeader)
        {
            // The LinkedHashSet keeps the order the dependencies were declared in and drops
            // suppliers repeated within a single call.
            Set<String> result = new LinkedHashSet<String>();
            // go through the dependencies and collect
            // only inclusion dependencies.
            for (Dependency dep : artifact.getClientDependencies())
            {
                // Unresolved proxy dependencies are skipped rather than resolved.
                if (dep.eIsProxy())
                    continue;
                CppPropertyAccessor accessor = generator.newPropertyAccessor(dep);
                // A dependency is an include only if its header or implementation kind, chosen by
                // inHeader, is exactly "inclusion".
                String value = accessor.getGeneralString(inHeader ? InHeader : InImplementation);
                if (!"inclusion".equals(value))
                    continue;
                // Any dot counts as an extension, so "util" becomes "util.h" while "util.hpp" and
                // "a.b" are kept as they are.
                String supplier = getSupplier(dep);
                // add the supplier file name, with a .h extension if it has none
                if (supplier != null)
                    result.add(supplier.indexOf('.') >= 0 ? supplier : supplier + ".h");
            }
            
            return result;
        }
        
        String getSupplier(Dependency dep)
        {
            // Returns the trimmed name of the first supplier whose name is non-empty. It is null
            // only when there are no suppliers, and an empty string when every supplier name is
            // blank.
            String name = null;
            for (NamedElement el : dep.getSuppliers())
            {
                    name = trim(getName(el));
                    if (name.length() != 0)
                        break;
            }
            return name;
        }
        
        /**
         * An Artifact's file name takes precedence over its element name. The result is never null
         * because trim maps null to "".
         */
        String getName(NamedElement element)
        {
            String name = null;
            if (element instanceof Artifact)
                name = trim(((Artifact)element).getFileName());
            if (name == null || name.length() == 0)
                name = trim(element.getName());
            return name;
        }
        
        /** true if there are non-empty header includes or a non-empty header. */
        boolean hasNonEmptyHeader()
        {
            // A header that contains only whitespace counts as empty.
            if (!fartifact.getHeaderIncludes().isEmpty() || 
                trim(fartifact.getHeader()).length() > 0)
                return true;
            return false;
        }
    }
    
    /** Return an IFileArtifact for the given UML Artifact, or null if no target container is found. */
    public static IFileArtifact createFileArtifact(Node node, final Artifact artifact, final CPPGenerator generator)
    {
        Path container = node.getTargetContainer();
        // The error is recorded in the message list, and callers must handle the null result.
        if (container == null)
        {
            generator.getMessageList().formatError("Cannot find target container for TC { %s } ", node.getTransformConfigName());
            return null;
        }
        String subDir = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory", "");
        // When the subdirectory property is empty, files go directly in the target container.
        Path sourceDirPath = subDir.length() > 0  ? container.resolve(subDir) :  container;
        
        DefaultFileArtifact result = new DefaultFileArtifact()
        {
            // cache these values
            String id = null, fileName = null, implementation, header;
            {
                // The instance initializer registers this file artifact with the node during
                // construction, before its header and implementation paths are set and before its
                // includes are built.
                node.addFileArtifact(this);
            }
            
            public String getUri()
            {
                // The deresolved URI is computed once and then reused for every later call.
                if (id == null)
                {
                    URI uri = EcoreUtil.getURI(artifact);
                    // remove platform/workspace prefixes if neccessary
                    IPlatformURIResolver resolver = generator.getModelLoader().getPlatformURIResolver();
                    uri = resolver.deresolve(uri);
                    id = uri.toString();
                }
                return id;
            }
            
            public String getFileName() {
                if (fileName == null)
                {
                    fileName = trim(artifact.getFileName());
                    if (fileName.length() == 0)
                        fileName = trim(artifact.getName());
                }
                return fileName;
            }
            
            public String getImplementation() {

                if (implementation == null)
                {
                    CppPropertyAccessor accessor = generator.newPropertyAccessor(artifact);
                    implementation = accessor.getArtifactImplementation();
                    
                }
                // A null property is replaced by "", which is cached, so the accessor is queried
                // at most once.
                if (implementation == null)
                    implementation = "";
                return implementation;
            }
            
            public String getHeader() {
                if (header == null)
                {
                    CppPropertyAccessor accessor = generator.newPropertyAccessor(artifact);
                    header = accessor.getArtifactHeader();
                }
                if (header == null)
                    header = "";
                return header;
            }
        };
        
        // The file name is computed and cached here. For file name "Foo" and subdirectory "src",
        // this gives <container>/src/Foo.h and <container>/src/Foo.cpp. If both the artifact's
        // file name and its name are blank, the name is empty and the files become ".h" and
        // ".cpp".
        result.setHeaderFile(sourceDirPath.resolve(result.getFileName() + ".h"));
        result.setImplFile(sourceDirPath.resolve(result.getFileName() + ".cpp"));
        DependencyBuilder depBuilder = new DependencyBuilder(artifact, result, generator);
        
        depBuilder.build(node);
        return result;
    }
    
    /**
     * Null is mapped to "" so that callers can test length() without a null check.
     */
    static String trim(String s)
    {
        return s == null ? "" : s.trim();
    }
    
    
    /**
     * @param artifactMap
     *            the mapping from artifacts to file artifacts
     * @return the non-null values for file artifacts in the mapping
     */
    public static List<IFileArtifact> getNonEmptyArtifacts(Map<Artifact, IFileArtifact> artifactMap)
    {
        List<IFileArtifact> result = new ArrayList<IFileArtifact>();
        // Null entries are dropped, and the order follows the map's iteration order.
        for (IFileArtifact fa : artifactMap.values())
        {
            if (fa != null)
                result.add(fa);
        }

        return result;
    }
}
