/*
 * Turns a UML Artifact into an IFileArtifact describing a generated .h/.cpp pair and its include
 * lists. createFileArtifact resolves the output directory from the node's target container and an
 * optional source subdirectory, then builds an anonymous DefaultFileArtifact that registers itself
 * with the node and lazily reads its URI, file name, header text and implementation text from the
 * artifact. DependencyBuilder then fills the header and implementation includes from the
 * artifact's client dependencies. It needs the header file path, so the file paths must be set
 * before build runs. When the EXPORT_ART option is on, header and implementation text have
 * "_Actor" class references rewritten and a warning is reported.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.NamedElement;

public class CPPFileArtifactTransformer {
	
	/**
	 * Matches one or more '<', then a name ending in "_Actor", then '>'. Example:
	 * "vector<Foo_Actor>" becomes "vector<Foo>".
	 */
	private static final String TEXT_IN_ANGULAR_BRACE_PATTERN = "<+([A-Za-z0-9_]+)_Actor>";
    /**
     * Matches "new" followed by whitespace and a name ending in "_Actor". Example: "new
     * Bar_Actor()" becomes "new Bar()".
     */
    private static final String NEW_PATTERN_IN_CODE = "new\\s+([A-Za-z0-9_]+)_Actor";

    /**
	 * Class used to build include specification.
	 */
	static class DependencyBuilder
	{
		/**
		 * Builds include lists for one artifact into the given file artifact, reading dependency
		 * properties through the generator.
		 */
		final Artifact artifact;
		final IFileArtifact fartifact;
		final CPPGenerator generator;
		
		/**
		 * Property keys read on each dependency. A value of "inclusion" under the matching key
		 * makes the supplier an include.
		 */
		final static String InHeader = "kindInHeader"; //$NON-NLS-1$
		final static String InImplementation = "kindInImplementation"; //$NON-NLS-1$
		
		public DependencyBuilder(Artifact artifact, IFileArtifact fartifact, CPPGenerator generator)
		{
			this.artifact = artifact;
			this.fartifact = fartifact;
			this.generator = generator;
		}
		
		void build(Node node)
		{
			// Order matters: header includes come first, and the implementation list starts with
			// the file's own header name before its dependency includes.
			fartifact.getHeaderIncludes().addAll(getDeps(true));
			fartifact.getImplementationIncludes().add(fartifact.getHeaderFile().getFileName().toString());
			fartifact.getImplementationIncludes().addAll(getDeps(false));
			
			// For nodes in the TargetRTS environment the generator's include path is added to both
			// lists, unless EXPORT_ART is on.
			if (node.isEnvironment(CppEnvironment.TargetRTS) && !generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false))
			{
				String path = WriterUtils.unixPath(generator.getIncludePathFor(node));
				
				fartifact.getImplementationIncludes().add(path);
				fartifact.getHeaderIncludes().add(path);
			}			
		}
		
		Collection<String> getDeps(boolean inHeader)
		{
			// A LinkedHashSet drops duplicate includes while keeping dependency order.
			Set<String> result = new LinkedHashSet<String>();
			
			for (Dependency dep : artifact.getClientDependencies())
			{
				// Unresolved proxy dependencies are skipped without reading their properties.
				if (dep.eIsProxy())
				{
					continue;
				}
				
				CppPropertyAccessor accessor = generator.newPropertyAccessor(dep);
				
				String value = accessor.getGeneralString(inHeader ? InHeader : InImplementation);
				
				if (!"inclusion".equals(value)) //$NON-NLS-1$
				{
					continue;
				}
				
				String supplier = getSupplier(dep); 
				
				if (supplier != null)
				{
					// A supplier name that already has a dot is kept as is; otherwise ".h" is
					// appended. Example: "Util" gives "Util.h" and "util.hpp" stays "util.hpp".
					result.add(supplier.indexOf('.') >= 0 ? supplier : (supplier + ".h")); //$NON-NLS-1$
				}
			}
			
			return result;
		}
		
		String getSupplier(Dependency dep)
		{
			String name = null;
			
			// Takes the first supplier whose trimmed name is not empty. If none is found, the last
			// supplier's empty name is returned, and null is returned only when there are no
			// suppliers.
			for (NamedElement el : dep.getSuppliers())
			{
				name = CPPFileArtifactTransformer.trim(getName(el));
				
				if (name.length() != 0)
				{
					break;
				}
			}
			
			return name;
		}
				
		String getName(NamedElement element)
		{
			String name = null;
			
			// For artifact suppliers the file name is preferred; an empty result falls back to the
			// element name.
			if (element instanceof Artifact)
			{
				Artifact artifactElement = (Artifact)element;
				name = CPPFileArtifactTransformer.trim(artifactElement.getFileName());
			}
	
			if (name == null || name.length() == 0)
			{
				name = CPPFileArtifactTransformer.trim(element.getName());
			}
			
			return name;
		}
		
		boolean hasNonEmptyHeader()
		{			
			// False only when there are no header includes and the header text is blank after
			// trimming.
			if (fartifact.getHeaderIncludes().isEmpty() && CPPFileArtifactTransformer.trim(fartifact.getHeader()).length() <= 0)
			{
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Create {@link IFileArtifact} from {@link Artifact}.
	 */
	public static IFileArtifact createFileArtifact(Node node, final Artifact artifact, final CPPGenerator generator)
	{
		Path container = node.getTargetContainer();
		// Without a target container an error naming the transform configuration is reported and
		// null is returned, so callers must handle null.
		if(container==null)
		{
			generator.getMessageList().formatError("Cannot find target container for TC { %s } ", node.getTransformConfigName()); //$NON-NLS-1$
			return null;
		}
				

		String subDir = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty subdirectory property leaves files directly in the container.
		final Path sourceDirPath = subDir.length() > 0 ? container.resolve(subDir) : container;
		
		
		DefaultFileArtifact result = new DefaultFileArtifact()
		{
			String id = null;
			String fileName = null;
			String implementation;
			String header;
		
			{
				// The instance initializer registers the artifact with the node while it is still
				// being constructed.
				node.addFileArtifact(this);
			}
			
			@Override
			public String getUri()
			{
				if (id == null)
				{
					// Computed once, then cached in id: the artifact's EMF URI, deresolved through
					// the platform resolver.
					URI uri =  EcoreUtil.getURI(artifact);
					IPlatformURIResolver resolver = generator.getModelLoader().getPlatformURIResolver();
			        uri = resolver.deresolve(uri);
					id = uri.toString();
				}
				
				return id;
			}
			
			@Override
			public String getFileName()
			{
				if (fileName == null)
				{
					// An empty file name falls back to the trimmed artifact name.
					fileName = CPPFileArtifactTransformer.trim(artifact.getFileName());
					if (fileName.length() == 0)
					{
						fileName = CPPFileArtifactTransformer.trim(artifact.getName());
					}
				}
				return fileName;
			}
			
			@Override
			public String getImplementation()
			{
				if (implementation == null)
				{
			        CppPropertyAccessor accessor = generator.newPropertyAccessor(artifact);
		            // The property value is cached, and a missing value becomes an empty string.
		            implementation = accessor.getArtifactImplementation();
				}
				if (implementation == null)
				{
					implementation = ""; //$NON-NLS-1$
				}
				
				// The rewritten text is stored back in the field, so later calls rewrite text that
				// was already updated.
				if (generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false))
				{
					implementation = updateActorTextInCode(implementation, artifact, generator, false);
				}
				
				return implementation;
			}
			
			@Override
			public String getHeader()
			{
				if (header == null)
				{
			        CppPropertyAccessor accessor = generator.newPropertyAccessor(artifact);
					header = accessor.getArtifactHeader();
				}
				
				if (header == null)
				{
					header = ""; //$NON-NLS-1$
				}
				
				if (generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false))
				{
					header = updateActorTextInCode(header, artifact, generator, true);
				}
				
				return header;     
			}
			
			private String updateActorTextInCode(String codeTxt, Artifact artifact, CPPGenerator generator, boolean isHeader) {
				String code = codeTxt;				
		        Pattern pattern = Pattern.compile(NEW_PATTERN_IN_CODE);
		        Matcher matcher = pattern.matcher(code);
		        String codeBlockName = isHeader? "header" : "implementation";
		        boolean isWarningLogged = false;
		        // Only the first match is used for the warning, but replaceAll rewrites every
		        // occurrence.
		        if (matcher.find()) {
		        	code = code.replaceAll(NEW_PATTERN_IN_CODE, "new $1");
		            reportWarning(matcher, codeBlockName, generator);
		            isWarningLogged = true;
		        }
		        
		        pattern = Pattern.compile(TEXT_IN_ANGULAR_BRACE_PATTERN);
		        matcher = pattern.matcher(code);
		        if (matcher.find()) {
		        	// At most one warning is reported per code block. If "new" references were
		        	// found, angle-bracket rewrites add no second warning.
		        	if (!isWarningLogged) {
		        		reportWarning(matcher, codeBlockName, generator);
		        	}
		            code = code.replaceAll(TEXT_IN_ANGULAR_BRACE_PATTERN, "<$1>");
		        }
		        return code; 
			}
			
			private String reportWarning(Matcher matcher, String codeBlockName, CPPGenerator generator) {
            	// Group 1 is the name without the "_Actor" suffix, used for both the old and new
            	// names in the message.
            	String className = matcher.group(1);
            	String warningMsg = String.format("Updated a supposed capsule class reference from '%s' to '%s' in %s.", className + "_Actor", className, codeBlockName);
            	generator.getMessageList().formatWarning(new EObjectContext(artifact), warningMsg);
            return warningMsg;
            }
		};
		// Both paths use the resolved file name, and they must be set before build, which reads
		// the header file name.
		result.setHeaderFile(sourceDirPath.resolve(result.getFileName() + ".h")); //$NON-NLS-1$
		result.setImplFile(sourceDirPath.resolve(result.getFileName() + ".cpp")); //$NON-NLS-1$
		
		DependencyBuilder depBuilder = new DependencyBuilder(artifact, result, generator);
		depBuilder.build(node);
		
		
		
		return result;
	}
	
	static String trim(String s)
	{
		// Null becomes an empty string, so callers can check length without a null test.
		return s == null ? "" : s.trim(); //$NON-NLS-1$
	}
	
	/**
	 * Create a list of the non-null artifacts
	 */
	public static List<IFileArtifact> getNonEmptyArtifacts(Map<Artifact, IFileArtifact> artifactMap)
	{
		List<IFileArtifact> result = new ArrayList<IFileArtifact>();
		
		for (IFileArtifact fa : artifactMap.values())
		{
			// Map entries whose value is null are skipped, and the rest keep the map's value
			// iteration order.
			if (fa != null)
			{
				result.add(fa);
			}
		}
		
		return result;
	}
	
}
