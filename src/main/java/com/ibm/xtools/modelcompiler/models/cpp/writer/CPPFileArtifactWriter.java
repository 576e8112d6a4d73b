package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class CPPFileArtifactWriter {

	public interface IOutputStreamFactory {
		IncrementalFileWriter createImplemention(IFileArtifact artifact) throws IOException;
		IncrementalFileWriter createHeader(IFileArtifact artifact) throws IOException;
	}

	static final String IMPLEMENTATION = "Implementation"; //$NON-NLS-1$
	static final String HEADER = "Header"; //$NON-NLS-1$

	public static final String         UserCodeStart = "//{{{USR "; //$NON-NLS-1$
	public static final String         UserCodeEnd   = "//}}}USR"; //$NON-NLS-1$

	final IFileArtifact       artifact;
	final IOutputStreamFactory outFactory;
	final int                  options;
	final boolean              exportArt;
	String                     lineSeparator = System.lineSeparator(); //The line separator used by the target system
	String                     indentInfo = null; // The indent information to be added to the product; typically vim/emac script
	ICPPSourceFilesInfo        refactorData;

	public  CPPFileArtifactWriter(IFileArtifact artifact, int options, IncrementalFileWriter.Mode mode, boolean exportArt) {
		this.options = options;
		outFactory = createFactory(mode);
		this.artifact = artifact;
		this.exportArt =exportArt;
	}

	/**
	 * Null restores the platform separator. Compare setLineSeparator, which stores null as given.
	 */
	public void setLineseparator(String sep) {
		this.lineSeparator = (sep != null) ? sep : System.lineSeparator();
	}

	/**
	 * Write the artifact content to a file
 	 * @throws IOException
	 */
	public int write() throws IOException {
		// The header is written before the implementation. An IOException from the header leaves
		// the implementation unwritten. Both helpers return true, so a normal run returns 2.
		int result = 0;
		if( writeHeader(artifact))
			result++;
		if(writeImplementation(artifact))
			result++;
		return result;
	}

	/**
	 * Write the artifact content to an implementation file
 	 * @throws IOException
	 */
	boolean writeImplementation(IFileArtifact artifact) throws IOException {
		// Example: a URI "u" gives the id "u|General|Implementation".
		String id = makeQualifiedId(artifact.getUri(), IMPLEMENTATION);
		try ( IncrementalFileWriter out = outFactory.createImplemention(artifact);){
			try ( OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8) ) {
				if( exportArt ) {
					writeContent(artifact.getImplementationIncludes(), id, artifact.getImplementation(), writer);
				} else {
					writeIndentInfo(writer);
					write("#if defined( PRAGMA ) && ! defined( PRAGMA_IMPLEMENTED )", writer);  //$NON-NLS-1$
					writeNL(writer);
					write("#pragma implementation \"", writer); //$NON-NLS-1$
					write(artifact.getFileName() + ".h\"", writer); //$NON-NLS-1$
					writeNL(writer);
					write("#endif", writer);                                                    //$NON-NLS-1$
					writeNL(writer);
					writeContent(artifact.getImplementationIncludes(), id, artifact.getImplementation(), writer);
				}
				// Registered inside the inner try, so the action is in place before the writers
				// are closed. refactorData is read only when the action runs.
				out.setOnCloseAction(modified -> {
					if(modified && this.refactorData != null)
				    	this.refactorData.addModifiedFile(out.getFile());}
				);
			}
		}
		return true;
	}
	/** Write the editor information to the file.
	 *
	 * @param writer
	 * @throws IOException .
	 */
	void writeIndentInfo(OutputStreamWriter writer) throws IOException {
		// A null indentInfo skips both the text and its line break.
		if( indentInfo != null) {
			write(indentInfo, writer);
			writeNL(writer);
		}
	}
	
	/**
	 * Write the artifact content to a header file
	 * @throws IOException
	 */
	boolean writeHeader(IFileArtifact artifact) throws IOException {
		String id = makeQualifiedId(artifact.getUri(), HEADER);
		try ( IncrementalFileWriter out = outFactory.createHeader(artifact);){
			try ( OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8) ) {
				writeIndentInfo(writer);
				writeIncludeProtectionStart(artifact, writer);
				writeContent(artifact.getHeaderIncludes(), id, artifact.getHeader(), writer);
				writeIncludeProtectionEnd(artifact, writer);
				out.setOnCloseAction(modified -> {
					if(modified && this.refactorData != null)
				    	this.refactorData.addModifiedFile(out.getFile());}
				);
			}
		}
		return true;
	}

	/**
	 * Writes the include protection stanza
	 * @param artifact
	 * @param writer OutputStreamWriter
	 * @throws IOException
	 */
	void writeIncludeProtectionStart(IFileArtifact artifact, OutputStreamWriter writer) throws IOException {
		// The guard name is the file name plus "_h". For example, "Foo" gives "#ifndef Foo_h" /
		// "#define Foo_h".
		String name = artifact.getFileName() + "_h"; //$NON-NLS-1$
		write("#ifndef ", writer); //$NON-NLS-1$
		write(name, writer);
		writeNL(writer);
		write("#define ", writer); //$NON-NLS-1$
		write(name, writer);
		writeNL(writer);
		if( exportArt )
			return;
		
		writeNL(writer);
		write("#ifdef PRAGMA", writer); //$NON-NLS-1$
		writeNL(writer);
		write("#pragma interface \"", writer); //$NON-NLS-1$
		write(artifact.getFileName()+".h", writer); //$NON-NLS-1$
		write("\"", writer); //$NON-NLS-1$
		writeNL(writer);
		write("#endif", writer);                      //$NON-NLS-1$
		writeNL(writer);
	}

	/**
	 * Closes the #ifndef opened by writeIncludeProtectionStart, so it must be the last thing
	 * written to the header.
	 */
	void writeIncludeProtectionEnd(IFileArtifact artifact, OutputStreamWriter writer) throws IOException {
		write( "#endif" , writer );                   //$NON-NLS-1$
		writeNL(writer);
	}
	
	/**
	 * Writes the includes stanza and the pair of user directives. The includes
	 * are generated within the include stanza above the 'usercode' text; a blank
	 * line always follows the includes.
	 *
	 * @param includes a list of file names to include
	 * @param id unique identifier to be used
	 * @param content the code that is to be written in between the user directives
	 * @param writer OutputStreamWriter
	 * @throws IOException
	 */
	void writeContent(List<String> includes, String id , String content, OutputStreamWriter writer) throws IOException{
		// Each include is written in quotes. One blank line follows the include list even when the
		// list is empty.
		for( String include : includes ) {
			write("#include \"", writer); //$NON-NLS-1$
			write(include, writer);
			write("\"", writer); //$NON-NLS-1$
			writeNL(writer);
		}
		writeNL(writer);
		// Export mode writes the content raw with no markers. A line break is added only if the
		// content does not already end in "\n". Null content writes nothing and adds no break.
		if( exportArt ) {
			write(content , writer);
			if( content != null && !content.endsWith("\n")) //$NON-NLS-1$
				writeNL(writer);
			return;
		}
		// Produces a blank line, then "//{{{USR <id>", the content, and "//}}}USR". The id keeps
		// the header and implementation regions of one artifact apart.
		writeNL(writer);
		write(UserCodeStart, writer);
		write(id, writer);
		writeNL(writer);
		write(content, writer);
		writeNL(writer);
		write(UserCodeEnd, writer);
		writeNL(writer);
	}

	/**
	 * Utility to write a string to the supplied writer. Null or empty strings
	 * are skipped.
	 * @param s String
	 * @param writer OutputStreamWriter
	 * @throws IOException
	 */
	void write( String s, OutputStreamWriter writer )  throws IOException  {
		// Null and empty strings write nothing.
		if(s != null && s.length() > 0) {
			writer.write(s.toCharArray());
		}
	}
	
	/**
	 * Writes the configured line separator
	 * @param writer OutputStreamWriter
	 * @throws IOException
	 */
	void writeNL(OutputStreamWriter writer) throws IOException {
		writer.write(lineSeparator.toCharArray());
	}

	/**
	 * Wraps the message in an IOException and throws it.
	 * @param msg String explaining the IOException
	 * @throws IOException
	 */
	public static void errorIO(String msg) throws IOException {
		throw new IOException(msg);
	}

	/**
	 * Constructs a qualified unique ID for UserCode based on URI and
	 * Property Name.
	 *
	 * @param id
	 * @param property
	 * @return String the constructed id
	 */
	static String makeQualifiedId(String id, String property) {
		// Result has the form "<id>|General|<property>", e.g. "a.uml|General|Header".
		StringBuilder sb = new StringBuilder();
		sb.append(id);
		sb.append('|');
		sb.append("General"); //$NON-NLS-1$
		sb.append('|');
		sb.append(property);
		return sb.toString();
	}

	/** Tests for the option.
	 *
	 * @return true if the option is enabled.
	 */
	boolean isEnabled(int option) {
		// Bitmask test: options 0b0101 with option 0b0100 gives true, and with 0b0010 gives false.
		if ((options & option) != 0)
			return true;
		return false;
	}

	/**
	 * Each call opens a new IncrementalFileWriter in the given mode on the artifact's header or
	 * implementation path.
	 */
	public static IOutputStreamFactory createFactory(IncrementalFileWriter.Mode mode) {
		return new IOutputStreamFactory() {
			@Override
			public IncrementalFileWriter createImplemention(IFileArtifact artifact) throws IOException {
				return new IncrementalFileWriter(artifact.getImplFile(), mode);
			}
			@Override
			public IncrementalFileWriter createHeader(IFileArtifact artifact) throws IOException {
				return new IncrementalFileWriter(artifact.getHeaderFile(), mode);
			}
		};
	}

	/** Sets the indent info. Invoke this to set the vim or emac script that could be embedded into
	 * the product
	 * @param indentInfo the string to be added at the top of the file; null if you do not want to support that.
	 * @return this
	 */
	public CPPFileArtifactWriter setIndentInfo(String indentInfo) {
		this.indentInfo = indentInfo;
		return this;
	}

	/**Sets the line separator that is required in the generated product
	 * @param lineSeparator
	 * @return this
	 */
	public CPPFileArtifactWriter setLineSeparator(String lineSeparator) {
		// Stores the value as given, without the null fallback of setLineseparator. writeNL
		// dereferences it on every line.
		this.lineSeparator = lineSeparator;
		return this;
	}
	
	/**
	 * Sets the interface that is notified about modified files.
	 * @param data the interface to set.
	 * @return this
	 */
	public CPPFileArtifactWriter setRefactorData(ICPPSourceFilesInfo data) {
		this.refactorData = data;
		return this;
	}


}
