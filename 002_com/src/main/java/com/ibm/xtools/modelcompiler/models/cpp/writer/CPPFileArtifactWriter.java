package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a CPP File Artifact .
 */
public final class CPPFileArtifactWriter
{

	/**
	 * Suffixes passed to makeQualifiedId for the header and implementation ids.
	 */
	static final String IMPLEMENTATION = "Implementation";
	static final String HEADER = "Header";

	/** User code start delimiter */
	public static final String UserCodeStart = "//{{{USR ";
	/** User code end delimiter */
	public static final String UserCodeEnd = "//}}}USR";



	final IFileArtifact artifact;
	final IOutputStreamFactory outFactory;
	final int options;

    public interface IOutputStreamFactory {
	    IncrementalFileWriter createImplemention(IFileArtifact artifact) throws IOException;
	    IncrementalFileWriter createHeader(IFileArtifact artifact) throws IOException;
    }

    	public CPPFileArtifactWriter(IFileArtifact artifact,int options,IncrementalFileWriter.Mode mode,boolean forRT) {
    		super();
		this.options=options;
    		this.outFactory = createFactory(mode);
		this.artifact=artifact;
	    this.forRT = forRT;
    	}


    public void setLineseparator(String sep) {
		// A null argument restores the platform line separator.
		lineSeparator = sep != null ? sep : System.lineSeparator();
	}

    public int write() throws IOException {
	// Both writers return true unless they throw, so a call that completes returns 2.
	int count=writeHeader(artifact) ? 1:0;
	count+=writeImplementation(artifact) ? 1:0;
	return count;
    }

    boolean writeImplementation(IFileArtifact artifact) throws IOException {
	String id = makeQualifiedId(artifact.getUri(), IMPLEMENTATION);
	// The writer is declared after out, so it is closed first and flushes its buffered characters
	// into out before out itself closes.
	try(IncrementalFileWriter out = outFactory.createImplemention(artifact);
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)){
			if (forRT) {
				writeContent(artifact.getImplementationIncludes(), id, artifact.getImplementation(), writer);
				// Registered before the try block ends so it runs when out closes; it records the
				// file only if out reports a change and refactor data was supplied.
				out.setOnCloseAction(modified -> {
						if ( modified && refactorData!=null ){
							refactorData.addModifiedFile(out.getFile());
						}
					}
				);
			} else {
				writeIndentInfo(writer);
				write("#if defined( PRAGMA ) && ! defined( PRAGMA_IMPLEMENTED )", writer);
				writeNL(writer);
				write("#pragma implementation \"", writer);
				write(artifact.getFileName() + ".h\"", writer);
				writeNL(writer);
				write("#endif", writer);
				writeNL(writer);
				writeContent(artifact.getImplementationIncludes(), id, artifact.getImplementation(), writer);
				out.setOnCloseAction(modified -> {
						if ( modified && refactorData!=null ){
							refactorData.addModifiedFile(out.getFile());
						}
					}
				);
			}
		    return true;
	}
    }

    void writeIndentInfo(OutputStreamWriter writer) throws IOException {
        if ( indentInfo != null ){
    		write(indentInfo,writer);
		    writeNL(writer);
        }
    }

    boolean writeHeader(IFileArtifact artifact) throws IOException {
	String id = makeQualifiedId(artifact.getUri(), HEADER);
	try (
		IncrementalFileWriter out = outFactory.createHeader(artifact);
		OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);){
	    writeIndentInfo(writer);
		writeIncludeProtectionStart(artifact, writer);
	    writeContent(artifact.getHeaderIncludes(), id, artifact.getHeader(), writer);
		writeIncludeProtectionEnd(artifact, writer);
	    out.setOnCloseAction(modified -> {
			    if ( modified && refactorData!=null ){
	    			refactorData.addModifiedFile(out.getFile());
	    		}
		});

	    return true;
	}
    }

	void writeIncludeProtectionStart(IFileArtifact artifact, OutputStreamWriter writer) throws IOException {

		// For a file named Foo the guard emits #ifndef Foo_h and #define Foo_h.
		String name = artifact.getFileName() + "_h";

		write("#ifndef ", writer);
	    write(name, writer);
	    writeNL(writer);
	    write("#define ", writer);
	    write(name, writer);
	    writeNL(writer);
	    if (forRT) {
	    	return;
	    }
	    writeNL(writer);
	    write("#ifdef PRAGMA", writer);
	    writeNL(writer);
	    write("#pragma interface \"", writer);
	    write(artifact.getFileName() + ".h", writer);
		write("\"", writer);
		writeNL(writer);
		write("#endif", writer);
	    writeNL(writer);
    }

	void writeIncludeProtectionEnd(IFileArtifact artifact, OutputStreamWriter writer) throws IOException {
		write("#endif", writer); //$NON-NLS-1$
	    writeNL(writer);
	}

    void writeContent(List<String> includes, String id,String content, OutputStreamWriter writer) throws IOException {
    	for( String include :includes) {
    	    write("#include \"", writer);
    		write(include, writer);
    		write("\"",writer);
    	    writeNL(writer);
    	}
	    writeNL(writer);
	    if (forRT) {
			write(content, writer);
	    	return;
	    }
	    // Non-RT code gets a blank line, then the start marker with the id, the content and the
	    // end marker, each on its own line.
	    writeNL(writer);
		write(UserCodeStart,writer);
    	write(id,writer);
	    writeNL(writer);
	    write(content, writer);
	    writeNL(writer);
		write(UserCodeEnd, writer);
	    writeNL(writer);
		
    }

    void write(String s, OutputStreamWriter writer) throws IOException {
	// Null and empty strings are skipped, so absent content writes nothing.
	if ( s != null && s.length() > 0 ){
	    writer.write( s.toCharArray());
	}
    }


    void writeNL(OutputStreamWriter writer) throws IOException {
	    // Uses whatever separator was last set; the default is the platform's.
	    writer.write( lineSeparator.toCharArray());
	}


    public static void errorIO(String msg) throws IOException {
		throw new IOException(msg);
	}

    	/**
    	 * Builds id|General|property, e.g. ("a/b", "Header") gives "a/b|General|Header".
    	 */
    	static String makeQualifiedId(String id, String property) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(id);
	    sb.append('|');
	    sb.append("General");
	    sb.append('|');
	    sb.append(property);
	    return sb.toString();
	}

	boolean isEnabled(int option) {
		// Bit test: options 5 (binary 101) with option 4 gives true, with option 2 gives false.
		if ( (this.options & option) != 0)
			return true;
		return false;
	}

	public static IOutputStreamFactory  createFactory(IncrementalFileWriter.Mode mode) {
		// Each call opens a new IncrementalFileWriter on the artifact's implementation or header
		// file with the captured mode.
		return new IOutputStreamFactory() {

			@Override
			public IncrementalFileWriter createImplemention(IFileArtifact artifact) throws IOException {
				return new IncrementalFileWriter(artifact.getImplFile(),mode);
			}

			@Override
			public IncrementalFileWriter createHeader(IFileArtifact artifact) throws IOException {
				return new IncrementalFileWriter(artifact.getHeaderFile(),mode);
			}
		};
	}


	public CPPFileArtifactWriter setIndentInfo(String indentInfo) {
		this.indentInfo = indentInfo;
		return this;
	}

	public CPPFileArtifactWriter setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
		return this;
	}


	public CPPFileArtifactWriter setRefactorData(ICPPSourceFilesInfo data) {
		this.refactorData = data;
		return this;
	}



	String lineSeparator = System.lineSeparator();

	String indentInfo = null;

	ICPPSourceFilesInfo refactorData=null;
	final boolean forRT;

}
