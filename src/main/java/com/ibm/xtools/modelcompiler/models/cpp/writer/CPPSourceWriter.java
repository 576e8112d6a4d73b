/*
 * Writes a C++ source model out as header and implementation files. prepareTasks turns each source
 * file into header, implementation or artifact tasks, and these run in parallel on the common
 * ForkJoinPool. Each FileGenerationTask carries the state for one file: its writer, scope stack,
 * current visibility label, function-body context, pending expression leader and deferred inline
 * functions. The generate methods recurse from declarations to statements to expressions through
 * that task. Tasks share the scope cache, the written-file counter and the set of affected files,
 * and after all tasks finish cleanupProjects deletes source files in the project directories that
 * were not recorded as affected. User-written code is framed by marker comments, and when refactor
 * data is supplied, name spans, user-code locations, modified files and removed files are reported
 * to it.
 */
package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.io.CodeWriterUtil;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.modelcompiler.common.utils.StringUtils;
import com.hcl.xtools.transform.tcjs.impl.Utils;
import com.hcl.xtools.transform.tcjs.server.DeclLocation;
import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPBreak;
import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPCastExpression;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPContinue;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPDoLoop;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPExpressionStatement;
import com.ibm.xtools.cpp2.model.CPPFolder;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPGotoStatement;
import com.ibm.xtools.cpp2.model.CPPHandlerBlock;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPLabeledStatement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPParenthesized;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPPragma;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateValueParameter;
import com.ibm.xtools.cpp2.model.CPPTernary;
import com.ibm.xtools.cpp2.model.CPPThrowStatement;
import com.ibm.xtools.cpp2.model.CPPTryStatement;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUnary;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPWhileLoop;
import com.ibm.xtools.cpp2.model.CPPWorkspace;
import com.ibm.xtools.modelcompiler.common.io.ProjectGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.ChecksumHelper;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.ISourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPTypeWriter;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention.Modifiers;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppTargetLocationExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.DocExtension;
import com.ibm.xtools.modelcompiler.models.cpp.util.ExtensionHelper;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;
import com.ibm.xtools.modelcompiler.models.cpp.util.Scope;
import com.ibm.xtools.modelcompiler.models.cpp.util.TemplateUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.TypeDescriptorExtension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CPPSourceWriter implements ICPPSourceWriter {

	/**
	 * Prefix of the one-line tag that sourceName writes before a model element; a name N becomes
	 * "// ELEMENT: N".
	 */
	static final String SourceElementNamePrefix = "// ELEMENT: ";
	/**
	 * Markers that userCodeStart and userCodeEnd put around user-written code regions. The start
	 * line also carries the source id and an optional "|qualifier".
	 */
	static final String UserCodeStart = "//{{{USR";
	static final String UserCodeEnd = "//}}}USR";

	/**
	 * Alternative marker pair, used instead of the user-code markers when isTCCode recognises the
	 * node's source element.
	 */
	static final String CommonPrefaceCodeStart = "//TC Common Preface";
	static final String CommonPrefaceCodeEnd = "//TC Common Preface End";
	/**
	 * Keys written by encodeFileIndentationInfo. indentSize carries the width, and one of the two
	 * char keys says whether tabs or spaces are used.
	 */
	static final String indentCharTab = "rt-indent-char-tab";
	static final String indentCharSpace = "rt-indent-char-sp";
	static final String indentSize = "rt-indent";
	/**
	 * Pairs of {indent width, indent character code}. defaultIndent means four spaces; noIndent
	 * means zero width, also with the space character.
	 */
	public static final int defaultIndent[] = { 4, (int) ' ' };
	public static final int noIndent[] = { 0, (int) ' ' };

	public static String encodeFileIndentationInfo(int[] info, String prefix, String suffix) {
		if (info != null && info.length == 2) {
			StringBuffer sb = new StringBuffer();
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(';');
			sb.append(indentSize).append(':').append(' ').append(String.valueOf(info[0]));
			sb.append(';');
			// Only a tab selects the tab key. A space and every other character code fall back to
			// the space key.
			switch (info[1]) {
			case ' ':
				sb.append(indentCharSpace).append(';');
				break;
			case '\t':
				sb.append(indentCharTab).append(';');
				break;
			default:
				sb.append(CPPSourceWriter.indentCharSpace).append(';');
				break;
			}
			if (suffix != null) {
				sb.append(suffix);
			}
			return sb.toString();
		} else {
			return encodeFileIndentationInfo(defaultIndent, prefix, suffix);
		}
	}

	/**
	 * Kind of output a FileGenerationTask produces. Artifact tasks have no file of their own and
	 * delegate to CPPFileArtifactWriter.
	 */
	public enum FileType {
		Header,
		Implementation,
		Artifact
	}

	final MessageList messages;
	final Env env;
	final Path outputLocation;
	final IncrementalFileWriter.Mode writeMode;
	final ICPPSourceFilesInfo refactorData;

	/**
	 * Shared by all parallel tasks, hence concurrent. It is passed to Scope.create on each
	 * enterScope, and executeGenerationTasks clears it once a batch ends.
	 */
	final Map<CPPDeclaration, Scope> scopeCache = new ConcurrentHashMap<>();
	/**
	 * Counts written files. Each task adds one when its closed writer is not empty, and artifact
	 * tasks add the count returned by the artifact writer.
	 */
	final AtomicInteger writtenFiles = new AtomicInteger(0);

	List<CPPWorkspace> workspaces;
	/**
	 * Project directories recorded in prepareTasks. cleanupProjects scans them, and
	 * generate(CPPWorkspace) runs ProjectGenerator on each.
	 */
	final Set<Path> generatedProjects = new LinkedHashSet<>();
	/**
	 * Every path a task wrote or was told to keep. It is concurrent because tasks add to it in
	 * parallel; cleanupProjects deletes source files that are not in this set.
	 */
	final Set<Path> affectedFiles = new ConcurrentSkipListSet<>();
	/**
	 * Header and body extensions of every prepared source file, without duplicates. isSourceFile
	 * matches directory entries against them.
	 */
	final Set<String> sourceFilesExtension = new LinkedHashSet<>();

	/**
	 * Created by preGenerate. addStatus merges non-OK task results into it, so preGenerate must
	 * run before any status is added.
	 */
	MultiStatus multiStatus;
	/**
	 * Auto-indentation size determine amount of spaces used for auto-indented
	 * lines of user code if enabled, otherwise zero.
	 */
	int autoIndentSize = 0;
	/**
	 * One indentation step for every CodeWriter. init replaces it with autoIndentSize spaces when
	 * that size is positive.
	 */
	String indent = "    ";
	/**
	 * Encoded descriptor built in init and written by writeIndentInfo.
	 */
	String indentInfo = null;
	/**
	 * When false, cleanupProjects returns at once and no obsolete files are deleted.
	 */
	boolean doCleanupProjects = true;
	/**
	 * When true, user-code markers are left out, and header class attributes may get descriptor
	 * attributes.
	 */
	boolean exportArt = false;

	/**
	 * Holds the state for writing one output file: the CodeWriter, the current scope and its saved
	 * parents, the enclosing function bodies, the visibility last labelled, the pending expression
	 * leader, and the functions whose inline bodies are deferred to the end of a header.
	 */
	protected class FileGenerationTask implements Callable<IStatus> {
		final Path file;
		final CPPSourceFile model;
		final CodeWriter out;
		final CPPSourceWriter.FileType fileType;
		/**
		 * Scope that CPPTypeWriter uses to write type names. It starts as the global scope and is
		 * swapped by enterScope and leaveScope.
		 */
		Scope scopeTop;
		final List<Scope> scopeStack;
		final Deque<CPPFunction> funcContextStack;
		CPPVisibility currentVisibility;
		ExprLeader exprLeader;
		/**
		 * Functions with OUTSIDE_CLASS bodies, collected while the header declarations are
		 * written. generateInlines emits them after all declarations.
		 */
		final List<CPPFunction> inlines;
		/**
		 * True only while generateInlines runs. It makes isDeclarationRegion false, so template
		 * default values are not repeated.
		 */
		boolean inlinesGeneration;
		CodeWriterUtil writerUtil;

		/**
		 * With a null resource no CodeWriter is created and writerUtil wraps null. Only the
		 * Artifact path, which never writes through the task, passes null.
		 */
		public FileGenerationTask(Path resource, CPPSourceFile model, FileType type) throws IOException {
			this.scopeTop = Scope.Global;
			this.scopeStack = new ArrayList<>();
			this.funcContextStack = new ArrayDeque<>();
			this.inlines = new ArrayList<>();
			this.inlinesGeneration = false;
			this.file = resource;
			this.model = model;
			this.fileType = type;
			this.out = ((this.file != null)
					? (new CodeWriter(CPPSourceWriter.this.env, resource, CPPSourceWriter.this.writeMode))
					: null);
			if (this.out != null) {
				this.out.setIndent(indent);
			}
			// Records the output path on the model, including a null path for artifact tasks.
			FileGenerationExtension.setOSPath(model, resource);
			this.writerUtil = new CodeWriterUtil(this.out);
		}

		/**
		 * Runs the generation and turns the outcome into a status: cancellation gives CANCEL and
		 * any other exception gives ERROR carrying it. The finally block runs in every case, so
		 * the writer, if any, is closed and counted when not empty, even after a failure.
		 */
		@Override
		public IStatus call() throws Exception {
			boolean increment = true;
			try {
				doGenerate();
			} catch (OperationCanceledException e) {
				increment = false;
				return createCancelStatus("Generation canceled by user");
			} catch (Exception e) {
				increment = false;
				return createFailedStatus(e.getLocalizedMessage(), e);
			} finally {
				if (this.out != null) {
					this.out.close();
					// Replaces the flags set in the catch blocks. Counting depends only on whether
					// the closed writer holds content.
					increment = !this.out.isEmpty();
				} else {
					increment = false;
				}
				if (increment) {
					CPPSourceWriter.this.writtenFiles.incrementAndGet();
				}
				// Changed files are reported for refactoring. A task without a writer is never
				// reported here.
				if (CPPSourceWriter.this.refactorData != null
						&& this.out != null
						&& this.out.isModified()) {
					CPPSourceWriter.this.refactorData.addModifiedFile(this.file);
				}
			}
			return Status.OK_STATUS;
		}

		protected void doGenerate() throws IOException {
			generateFile(this, this.model);
		}

		boolean isModified() {
			return this.out.isModified();
		}

		void setVisibility(final CPPVisibility vis) {
			this.currentVisibility = vis;
		}

		CPPVisibility getVisibility() {
			return this.currentVisibility;
		}

		/**
		 * Saves the current scope and makes the given declaration the new top. Every call must be
		 * matched by leaveScope, or type names written later are resolved against the wrong scope.
		 */
		void enterScope(final CPPDeclaration scope) {
			this.scopeStack.add(this.scopeTop);
			this.scopeTop = Scope.create(scope, CPPSourceWriter.this.scopeCache);
		}

		/**
		 * Only functions are pushed. exitFunctionBody pops whenever the stack is non-empty, so
		 * both calls must be paired around a function body.
		 */
		void enterFunctionBody(CPPDeclaration context) {
			if (context instanceof CPPFunction) {
				funcContextStack.push((CPPFunction) context);
			}
		}

		void exitFunctionBody() {
			if (!funcContextStack.isEmpty()) {
				funcContextStack.pop(); 
			}
		}

		/**
		 * On an empty stack the top scope stays unchanged, so an extra leaveScope passes silently
		 * rather than failing.
		 */
		void leaveScope() {
			final int size = this.scopeStack.size();
			if (size > 0) {
				this.scopeTop = this.scopeStack.remove(size - 1);
			}
		}

		boolean isHeader() {
			if (this.fileType == FileType.Header) {
				return true;
			} else {
				return false;
			}
		}

		boolean isImplementation() {
			if (this.fileType == FileType.Implementation) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * True while a header's main declarations are written, and false during generateInlines
		 * and in implementation files. Template default values are written only here.
		 */
		boolean isDeclarationRegion() {
			if (this.isHeader() && !this.inlinesGeneration) {
				return true;
			} else {
				return false;
			}
		}

		void addInline(final CPPFunction function) {
			this.inlines.add(function);
		}

		/**
		 * Consumes the pending leader once: Indent writes indentation and Comma writes ", ".
		 * Either way the leader is cleared, so the next expression starts without one.
		 */
		void exprLeader() throws IOException {
			if (this.exprLeader == ExprLeader.Indent) {
				writerUtil.indent();
			}
			if (this.exprLeader == ExprLeader.Comma) {
				writerUtil.write(", ");
			}
			this.exprLeader = null;
		}
		
		// Write comment after declaration spec of function e.g const, noexcept
		void afterDeclarationComment(CPPFunction function) throws IOException {
			// A null function or a missing comment writes nothing.
			if (function == null) {
				return;
			}
			if (function.getAfterDeclarationComment() != null) {
				out.write(function.getAfterDeclarationComment());
			}
		}
		
		/**
		 * Turns the trimmed noexcept text into a suffix. "true" or blank gives " noexcept",
		 * "dynamic exceptions" gives nothing, and any other text is wrapped, so "false" becomes "
		 * noexcept( false )". A null function writes nothing.
		 */
		void noexceptExpr(CPPFunction function) throws IOException {
			if (function == null) {
				return;
			}
			String noexceptExpr = function.getNoexcept().trim();
			if (noexceptExpr.equals("true") || noexceptExpr.isBlank()) {
				out.write(" noexcept");
			} else if (noexceptExpr.equals("dynamic exceptions")) {
				// Do Nothing
			} else { // Noexcept is false or expression based.
				out.write(" noexcept( " + noexceptExpr + " )");
			}
		}
		
		void ifndef(String macro) throws IOException {
			out.write("#ifndef ");
			out.write(macro);
			out.newLine();
		}

		void include(String file, boolean quoted) throws IOException {
			// For win, we need to convert the separator e.g "sub\includeFile.h" to "sub/includeFile.h" 
			// since \\ is escape char in C++ "sub\\includeFile.h".
			if (file == null || file.length() == 0) {
				// A null or empty file name writes no include line.
				return;
			}
			this.writerUtil.write("#include ");
			// The quoted form writes "name", the other <name>; for example a quoted "a.h" gives
			// #include "a.h".
			this.writerUtil.writeIf(quoted, "\"", "<");
			if (Env.IS_WIN) {
				this.writerUtil.write(file.replace('\\', '/'));
			} else {
				this.writerUtil.write(file);
			}
			this.writerUtil.writeIf(quoted, "\"", ">");
			this.writerUtil.newLine();
		}

		/**
		 * Writes "#define MACRO" and appends " value" only when the value is non-empty. A null or
		 * empty value defines the macro with no replacement.
		 */
		void define(String macro, String value) throws IOException {
			out.write("#define ");
			out.write(macro);
			if (value != null && value.length() > 0) {
				out.write(" ");
				out.write(value);
			}
			out.newLine();
		}

		/**
		 * Writes "#endif", followed by the comment in C comment form when one is given.
		 */
		void endif(String comment) throws IOException {
			out.write("#endif");
			if (comment != null) {
				out.write(" ");
				this.writerUtil.ccomment(comment);
			}
			out.newLine();
		}

		void endif() throws IOException {
			endif(null);
		}

		void writeIndentInfo() throws IOException {
			out.write(indentInfo);
			out.newLine();
		}

		/**
		 * Parameter documentation starts on a fresh line so it does not follow the previous
		 * parameter's text.
		 */
		void documentation(CPPFunctionParameter param) throws IOException {
			String doc = ((param != null) ? param.getHeaderDocumentation() : null);
			if (doc != null) {
				this.writerUtil.newLine();
				documentation(doc);
			}
		}

		void documentation(String comment) throws IOException {
			if (comment == null) {
				return;
			}
			comment = WriterUtils.trimComment(comment);
			final int length = comment.length();
			int start = 0;
			WriterUtils.CommentFormat commentFormat = WriterUtils.defaultCommentFormat;
			if (length > 1 && comment.charAt(0) == '@') {
				final int tmp = comment.indexOf('@', 1);
				if (tmp >= 0) {
					commentFormat = WriterUtils.getCommentFormat(comment.substring(0, tmp + 1));
					start = tmp + 1;
				}
			}
			if (commentFormat.start != null) {
				out.write(commentFormat.start);
				out.newLine();
			}
			// Splits on "\r\n", "\r" or "\n", and a break at the very end adds no trailing empty
			// line. "a\r\nb" gives two lines and "a\n" gives one.
			while (start < length) {
				int nextStart = length;
				int end = start;
				for (; end < length; end += 1) {
					final char ch = comment.charAt(end);
					if (ch == '\r') {
						nextStart = end + 1;
						if (nextStart < length && comment.charAt(nextStart) == '\n') {
							nextStart = end + 2;
						}
						break;
					} else if (ch == '\n') {
						nextStart = end + 1;
						break;
					}
				}
				out.writeIndent(true);
				out.write(commentFormat.linePrefix);
				// An empty line is written as the bare prefix, with no trailing space.
				if (start != end) {
					out.write(" ");
					out.write(comment.substring(start, end));
				}
				out.newLine();
				start = nextStart;
			}
			if (commentFormat.end != null) {
				out.writeIndent(true);
				out.write(commentFormat.end);
				out.newLine();
			}
		}

		/**
		 * Writes the specified visibility if it is different from the currently set
		 * visibility. Only header files get visibility labels.
		 */
		void visiblity(CPPVisibility visibility) throws IOException {
			if (visibility == null) {
				return;
			}
			// An unspecified visibility counts as private.
			if (visibility == CPPVisibility.UNSPECIFIED) {
				visibility = CPPVisibility.PRIVATE;
			}
			// Implementation files never write labels and leave currentVisibility unchanged. In
			// headers the label is written one indent level out, so "public:" sits left of the
			// members it introduces.
			if (visibility != this.currentVisibility) {
				if (isHeader()) {
					this.currentVisibility = visibility;
					out.decIndent();
					out.write(visibility.getName());
					out.write(":");
					out.incIndent();;
					this.writerUtil.newLine();
				}
			}
		}

		/**
		 * Writes the element tag only for nodes whose source element is an ISourceElement that
		 * returns a name for this region kind. Header tags are indented first to line up with the
		 * surrounding members.
		 */
		void sourceName(CPPNode node, SourceElement.RegionKind kind) throws IOException {
			if (node == null) {
				return;
			}
			if (node.getSourceElement() instanceof ISourceElement) {
				final ISourceElement provider = (ISourceElement) node.getSourceElement();
				final String name = provider.getSourceElementName(kind);
				if (name != null) {
					if (this.fileType == FileType.Header) {
						out.writeIndent(true);
					}
					out.write(SourceElementNamePrefix);
					out.write(name);
					this.writerUtil.newLine();
				}
			}
		}

		/**
		 * Chooses the marker pair by comparing the runtime class name of the source element with
		 * two fixed class names. Nodes without a source element do not match.
		 */
		private boolean isTCCode(CPPNode node) {
			if (node == null || node.getSourceElement() == null) {
				return false;
			}
			String className = node.getSourceElement().getClass().getName();
			if (className.equals("com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node")
					|| className.equals("com.hcl.xtools.transform.tcjs.impl.JSTC")) {
				return true;
			}
			return false;
		}

		/**
		 * Opens a user-code region with the marker line. For ISourceElement sources the line adds
		 * the id and an optional "|qualifier"; for other EObject sources it adds their URI. A null
		 * node or export mode writes nothing here.
		 */
		void userCodeStart(CPPNode node, SourceElement.RegionKind hint) throws IOException {
			if (node == null || CPPSourceWriter.this.exportArt) {
				return;
			}
			if (isTCCode(node)) {
				out.write(CPPSourceWriter.CommonPrefaceCodeStart);
			} else {
				out.write(CPPSourceWriter.UserCodeStart);
			}
			if (node.getSourceElement() instanceof ISourceElement) {
				final ISourceElement sourceElement = (ISourceElement) node.getSourceElement();
				this.writerUtil.space();
				out.write(sourceElement.getSourceId());
				String qualifier = sourceElement.getSourceIdQualifier(hint);
				if (qualifier == null) {
					final SourceElement.RegionKind sourceKind = sourceElement.getSourceIdKind();
					if (sourceKind != null) {
						// When the source gives no qualifier for the hint, its id kind supplies
						// one: ENTRY gives "entry", EXIT "exit", EFFECT "effect", GUARD "guard",
						// and other kinds none. An id S with kind EXIT yields "//{{{USR S|exit".
						switch (sourceKind) {
							case ENTRY: {
								qualifier = "entry";
								} break;
							case EXIT: {
								qualifier = "exit";
								} break;
							case EFFECT: {
								qualifier = "effect";
								} break;
							case GUARD: {
								qualifier = "guard";
								} break;
							default: {
								qualifier = null;
								} break;
							}
						}
					}
				if (qualifier != null && qualifier.length() > 0) {
					out.write("|");
					out.write(qualifier);
				}
			} else if (node.getSourceElement() instanceof EObject) {
				final URI uri = EcoreUtil.getURI((EObject) node.getSourceElement());
				if (uri != null) {
					this.writerUtil.space();
					out.write(uri.toString());
				}
			}
			this.writerUtil.newLine();
			// The location is recorded after the marker line, so the stored offset and line number
			// point at the first line of the user code itself.
			if (node.getSourceElement() instanceof EObject && CPPSourceWriter.this.refactorData != null
					&& CPPSourceWriter.this.refactorData.trackLocation(node, this.fileType, DeclLocation.Kind.USER_CODE)) {
				CPPSourceWriter.this.refactorData.addLocation((EObject) node.getSourceElement(), null, this.file, out.getOffset(), -1, out.getLineNumber(), DeclLocation.Kind.USER_CODE);
			}
		}
		
		boolean autoindentUserCode() {
			if (CPPSourceWriter.this.autoIndentSize > 0) {
				return true;
			}
			return false;
		}

		/**
		 * The code is ended with a newline even in export mode, so the closing marker starts its
		 * own line.
		 */
		private void userCodeEnd(CPPNode node) throws IOException {
			this.writerUtil.newLine();
			if (CPPSourceWriter.this.exportArt) {
				return;
			}
			if (isTCCode(node)) {
				this.writerUtil.write(CPPSourceWriter.CommonPrefaceCodeEnd);
			} else {
				this.writerUtil.write(CPPSourceWriter.UserCodeEnd);
			}
			this.writerUtil.newLine();
		}
		
		/**
		 * Only sources that are ChecksumHelper record a checksum of the written code under the
		 * region hint; other sources ignore it.
		 */
		void updateChecksum(CPPNode node, String code, SourceElement.RegionKind hint) {
			Object v = node.getSourceElement();
			if (v instanceof ChecksumHelper) {
				ChecksumHelper helper = (ChecksumHelper) v;
				helper.addChecksum(Utils.calcChecksum(code), hint);
			}
		}
		
		/**
		 * Skips only null code; an empty string still gets a marked empty region. Without
		 * auto-indent the current indentation is removed so user code keeps its own columns, and
		 * the finally block restores it even when writing fails.
		 */
		void userCodeIfNotEmpty(CPPNode node, String code, SourceElement.RegionKind hint) throws IOException {
			final boolean removeIndent = !autoindentUserCode();
			try { 
				if (removeIndent) {
					out.removeIndent();
				}
				if (code != null) {
					userCodeStart(node, hint);
					this.writerUtil.userCode(code, CPPSourceWriter.this.autoIndentSize);
					userCodeEnd(node);
					updateChecksum(node, code, hint);
				}
			} finally {
				if (removeIndent) {
					out.restoreIndent();
				}
			}
		}

		/**
		 * Like userCodeIfNotEmpty, but it opens a region even for null code.
		 */
		void userCode(CPPNode node, String code, SourceElement.RegionKind hint) throws IOException {
			final boolean removeIndent = !autoindentUserCode();
			try { 
				if (removeIndent) {
					out.removeIndent();
				}
				userCodeStart(node, hint);
				this.writerUtil.userCode(code, CPPSourceWriter.this.autoIndentSize);
				userCodeEnd(node);
				updateChecksum(node, code, hint);
			} finally {
				if (removeIndent) {
					out.restoreIndent();
				}
			}
		}

		/**
		 * Writes the fully qualified name and reports its span as a QUALIFIED_NAME location. Nodes
		 * without a name write nothing.
		 */
		void qualifiedName(CPPNode node) throws IOException {
			if (!(node instanceof CPPNamedNode)) {
				return;
			}
			final String qualifiedName = ((CPPNamedNode) node).getFullyQualifiedName();
			final int start = this.out.getOffset();
			final int lineNumber = this.out.getLineNumber();
			this.writerUtil.write(qualifiedName);
			final int end = this.out.getOffset();
			addNameLocation(node, qualifiedName, start, end, lineNumber, DeclLocation.Kind.QUALIFIED_NAME);
		}

		/**
		 * Composite types are checked first so that their own getName is used. The written span is
		 * reported as a NAME location.
		 */
		void name(CPPNode node) throws IOException {
			String name = null;
			if (node instanceof CPPCompositeType) {
				name = ((CPPCompositeType) node).getName();
			} else if (node instanceof CPPNamedNode) {
				name = ((CPPNamedNode) node).getName();
			}
			if (name == null) {
				return;
			}
			final int start = out.getOffset();
			final int lineNumber = out.getLineNumber();
			this.writerUtil.write(name);
			final int end = out.getOffset();
			addNameLocation(node, name, start, end, lineNumber, DeclLocation.Kind.NAME);
		}

		/**
		 * Nothing is recorded without refactor data, for a negative start, for an empty span
		 * (start >= end), or when trackLocation declines. The length is end - start, so offsets
		 * 120 and 127 give 7.
		 */
		void addNameLocation(CPPNode node, final String name, final int start, final int end,
				final int lineNumber, final DeclLocation.Kind locationKind) {
			if (CPPSourceWriter.this.refactorData == null || start >= end || start < 0) {
				return;
			}
			if (!CPPSourceWriter.this.refactorData.trackLocation(node, this.fileType, locationKind)) {
				return;
			}
			final EObject eObject = SourceElement.getSourceEObject(node);
			CPPSourceWriter.this.refactorData.addLocation(eObject, name, this.file,
					start, end - start, lineNumber, locationKind);
		}

		<T> boolean apply(List<? extends T> list, final CPPSourceWriter.ListRule<T> rule, String sep) throws IOException {
			// Writes each item with the rule and puts sep between items, so [a, b, c] with ", "
			// gives "a, b, c". Returns true only when at least one item was written, and false for
			// null or empty lists.
			if (list == null) {
				return false;
			}
			final int size = list.size();
			for (int i = 0 ; i < size ; i += 1) {
				if (i > 0) {
					this.writerUtil.write(sep);
				}
				rule.apply(list.get(i));
			}
			if (size > 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Writes a type with an optional declared name through CPPTypeWriter, whose callback
		 * captures the writer offset just before and just after the name. AtomicInteger serves as
		 * a holder the lambda can set. If the callback never fires, the offsets stay -1 and
		 * addNameLocation ignores them. The line number is read after writing, so it is the line
		 * where the declaration ends.
		 */
		void typedDecl(CPPNode context, CPPDataType type, String name) {
			final AtomicInteger start = new AtomicInteger(-1);
			final AtomicInteger end = new AtomicInteger(-1);
			new CPPTypeWriter(CPPSourceWriter.this.messages, this.scopeTop, this.out).writeDeclaration(type, name,
					(declName, after) -> {
						if (after) {
							end.set(this.out.getOffset());
						} else {
							start.set(this.out.getOffset());
						}
					});
			if (CPPSourceWriter.this.refactorData == null ||
					!CPPSourceWriter.this.refactorData.trackTypedDecl(context)) {
				return;
			}
			addNameLocation(context, name, start.get(), end.get(), this.out.getLineNumber(), DeclLocation.Kind.NAME);
		}

		/**
		 * Header regions are DECLARATION; implementation and artifact tasks get DEFINITION.
		 */
		SourceElement.RegionKind getDefaultRegionKind() {
			return (this.fileType == FileType.Header) ? SourceElement.RegionKind.DECLARATION
					: SourceElement.RegionKind.DEFINITION;
		}
		/**
		 * Write Element Tag only when the CPPCompositeStatement context of a function matches currently traversed function
		 * <code> writeElementTag </code> will get called of all composite statement of nested statement e.g for loop,while loop.
		 * @param statement the composite statement of the context to write into element tags 
		 * @throws IOException
		 */
		public void writeElementTag(CPPCompositeStatement statement) throws IOException {
			// Only generateFunctionDeclImpl pushes a function context. Constructor bodies, and
			// function bodies written in headers, therefore reach here with an empty stack and get
			// no tag.
			if (funcContextStack.isEmpty()) {
				return;
			}
			final CPPFunction statementContext = CppModelUtil.getFunctionContext(statement);
			final CPPFunction currentContext = funcContextStack.peek();
			if (statementContext != null && currentContext != null && statementContext.equals(currentContext)) {
				// The tag is written without indentation when auto-indent is off, and the finally
				// block restores the indentation.
				final boolean removeIndent = !autoindentUserCode();
				try {
					if (removeIndent) {
						out.removeIndent();
					}
					sourceName(statementContext, SourceElement.RegionKind.DEFINITION);
				} finally {
					if (removeIndent) {
						out.restoreIndent();
					}
				}
			}
		}
	}

	/**
	 * Writes one list element for FileGenerationTask.apply, which supplies the separators.
	 */
	interface ListRule<T> {
		void apply(T item) throws IOException;
	}

	/**
	 * Stores the configuration and then computes indentation through init, so every task created
	 * later sees the final indent string.
	 */
	public CPPSourceWriter(MessageList messages, Env env, Path outputLocation, IncrementalFileWriter.Mode writeMode,
			ICPPSourceFilesInfo refactorData) {
		this.messages = messages;
		this.env = env;
		this.outputLocation = outputLocation;
		this.writeMode = writeMode;
		this.refactorData = refactorData;
		init();
	}
	
	public void setCleanupProjects(boolean cleanupProjects) {
		doCleanupProjects = cleanupProjects;
	}
	
	public void setExportArt(boolean exportArt) {
		this.exportArt = exportArt;
	}
	
	protected void init() {
		autoIndentSize = getAutoIndentSize();
		if (autoIndentSize > 0) {
			StringBuilder sb = new StringBuilder(autoIndentSize);
			for (int i = 0 ; i < autoIndentSize ; i++) {
				sb.append(' ');
			}
			indent = sb.toString();
		}
		indentInfo = encodeFileIndentationInfo(new int[] {
				(autoIndentSize > 0) ? autoIndentSize : 0,
				' '
			}, "/* ", " */");
	}

	@Override
	public IStatus generate(List<CPPWorkspace> workspaces) throws IOException {
		this.workspaces = workspaces;
		preGenerate();
		for (CPPWorkspace workspace : workspaces) {
			generate(workspace);
		}
		return multiStatus;
	}
	
	/**
	 * Generates a given file list without running project generation. Tasks are prepared before
	 * the status is reset, and refactor data is finalised at the end.
	 */
	public void generateFiles(List<CPPSourceFile> sourceFiles) throws IOException {
		List<FileGenerationTask> tasks = prepareTasks(sourceFiles);
		preGenerate();
		executeGenerationTasks(tasks);
		if (refactorData != null) {
			refactorData.finalizeSources();
		}
	}
	
	/**
	 * Project generation runs for every project path collected so far, after this workspace's
	 * files have been written and cleaned up.
	 */
	protected void generate(CPPWorkspace workspace) throws IOException {
		final List<FileGenerationTask> tasks = prepareTasks(getSourceFiles(workspace));
		executeGenerationTasks(tasks);
		generatedProjects.forEach(path -> new ProjectGenerator(path).generate());
	}
	
	/**
	 * Runs all tasks on the common ForkJoinPool and waits for all of them before reading results.
	 * Cleanup runs only after every task has finished, so it sees the complete set of affected
	 * files. If running or collecting throws, cleanup is skipped and the exception becomes an
	 * ERROR status. The scope cache is cleared in every case.
	 */
	protected void executeGenerationTasks(List<FileGenerationTask> tasks){
		try {
			List<Future<IStatus>> result = ForkJoinPool.commonPool().invokeAll(tasks);
			for (int i = 0 ; i < result.size() ; i++) {
				final Future<IStatus> future = result.get(i);
				if (!future.get().isOK()) {
					addStatus(future.get());
				}
			}
			cleanupProjects();
		} catch (Exception e) {
			addStatus(createFailedStatus(e.getLocalizedMessage(), e));
		} finally {
			scopeCache.clear();
		}		
	}
	
	/**
	 * Deletes obsolete source files. In each generated project directory, direct entries with a
	 * known source extension that are not in affectedFiles are deleted and reported as removed.
	 * Directories are handled in parallel, and an I/O error silently stops work on that directory.
	 * The total count is logged at the end.
	 */
	protected void cleanupProjects() {		
		if (!doCleanupProjects) {
			return;
		}
		final List<Callable<Boolean>> tasks = new ArrayList<>();
		messages.formatInfo("Cleaning up generated projects from obsolete files");
		AtomicInteger counter = new AtomicInteger(0);
		generatedProjects.forEach(path -> {
			tasks.add(() -> {
				List<Path> toRemove = new ArrayList<>(); 
				// Files.list is not recursive, so files in subfolders are never considered.
				try (Stream<Path> files = Files.list(path)) {
					files.filter(item -> isSourceFile(item))
						.forEach(file -> {
							if(!affectedFiles.contains(file)) {
								toRemove.add(file);
								if (refactorData != null) {
									refactorData.addRemovedFile(file);
								}
							}
						});
					// Deletion starts only after the listing stream has been consumed, so the
					// directory is not changed while it is being listed.
					for (Path file : toRemove) {
						counter.incrementAndGet();
						Files.deleteIfExists(file);;
					}
				} catch (IOException e) {
					// Ignore
				}
				return Boolean.TRUE;
			});
		});
		try {
			ForkJoinPool.commonPool().invokeAll(tasks);
		} catch (Exception e) {
			messages.add(new Message(e));
		}
		messages.formatInfo("Detected and removed %d obsolete files.", counter.get());
	}
	
	/**
	 * Matches on the end of the file name: "Foo.h" matches the extension "h", but "Foo.hpp" does
	 * not.
	 */
	protected boolean isSourceFile(Path file) {
		if(file == null) {
			return false;
		}
		final String name = file.getFileName().toString();
		for(String ext : sourceFilesExtension) {
			if (name.endsWith(("." + ext))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates the tasks for a list of files and records their extensions and project paths for
	 * cleanup. A file with a fileArtifact extension gets one Artifact task. Any other file gets a
	 * header task and an implementation task, each only when its path resolves, so a file may
	 * yield zero, one or two tasks.
	 */
	protected List<FileGenerationTask> prepareTasks(List<CPPSourceFile> files) throws IOException {
		List<FileGenerationTask> result = new ArrayList<>();
		for (CPPSourceFile file : files) {
			sourceFilesExtension.add(file.getHeaderExtension());
			sourceFilesExtension.add(file.getBodyExtension());
			IFileArtifact artifact = (IFileArtifact)ExtensionHelper.getExtension(file, "fileArtifact");
			generatedProjects.add(getProjectPath(file));
			if (artifact == null) {
				Path header = getHeaderFile(file);
				Path impl = getImplFile(file);
				if (header != null) {
					result.add(new FileGenerationTask(header, file, FileType.Header));
				}
				if (impl != null) {
					result.add(new FileGenerationTask(impl, file, FileType.Implementation));
				}
			} else {
				result.add(new FileGenerationTask(null, file, FileType.Artifact));
			}
		}
		return result;
	}
	
	/**
	 * Runs on the task's thread. Header and implementation paths are added to affectedFiles so
	 * cleanup keeps them. An artifact adds both of its files, and its writer's returned count goes
	 * to writtenFiles, because its task has no writer of its own to count.
	 */
	protected void generateFile(FileGenerationTask t, CPPSourceFile file) throws IOException {
		switch (t.fileType) {
		case Header:
			generateHeader(t, file);
			addAffectedFile(t.file);
			break;
		case Implementation:
			generateImplementation(t, file);
			addAffectedFile(t.file);
			break;
		case Artifact: {
			IFileArtifact fileArtifact = (IFileArtifact)ExtensionHelper.getExtension(file, "fileArtifact");
			int count = new CPPFileArtifactWriter(fileArtifact, 0, writeMode, exportArt)
					.setLineSeparator(env.codeLineSeparator())
					.setRefactorData(refactorData)
					.write();
			writtenFiles.addAndGet(count);
			addAffectedFile(fileArtifact.getHeaderFile());
			addAffectedFile(fileArtifact.getImplFile());
		}
		}
	}

	/**
	 * Writes the include guard, the header declarations, the deferred inline bodies and the
	 * closing #endif, in that order, so out-of-class inline definitions sit inside the guard after
	 * all classes. Without a protection macro the guard is name + "_" + header extension, so Foo
	 * with h gives Foo_h.
	 */
	protected void generateHeader(FileGenerationTask t, CPPSourceFile file) throws IOException {
		t.documentation(file.getHeaderDocumentation());
		String ifndef = file.getHeaderProtectionMacro();
		if (ifndef == null) {
			ifndef = file.getName() + "_" +  file.getHeaderExtension();
		}
		t.ifndef(ifndef);
		t.define(ifndef, null);
		t.writerUtil.newLine();
		generateDeclarations(t, file.getDeclarations());
		generateInlines(t, file);
		t.endif(ifndef);
	}
	
	protected void generateInlines(FileGenerationTask t, CPPSourceFile file) throws IOException {
		// The flag stays set for the whole pass, so template parameters written here omit default
		// values. The inlines were queued by the header pass.
		t.inlinesGeneration = true;
		for (CPPFunction func : t.inlines) {
			if (func instanceof CPPConstructor) {
				generateConstructorDeclInline(t, (CPPConstructor) func);
			} else {
				generateFunctionDeclInline(t, func);
			}
		}
		t.inlinesGeneration = false;
	}

	/**
	 * Writes the out-of-class definition of an inline constructor: documentation, preface, local
	 * macros, the template headers from TemplateUtil.allTemplateFormals, then "inline Owner::Name(
	 * params )" with initializers and body. The owner scope is entered after the qualified name,
	 * so parameter types are written relative to the owner.
	 */
	protected void generateConstructorDeclInline(FileGenerationTask t, CPPConstructor decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		final List <List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}

		t.writerUtil.write("inline ");
		if (decl.getPrefix() != null) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		t.qualifiedName(decl);
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		final ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {
			public void apply(CPPFunctionParameter param) throws IOException {
				writeAttributes(t, param);
				t.typedDecl(param, param.getType(), param.getName());
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.writerUtil.space();
		t.writerUtil.rbr();
		generateExceptions(t, decl);
		generateConstructorBody(t, decl);
		t.leaveScope();
		t.sourceName(decl, SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.writerUtil.newLine();
	}
	
	/**
	 * Writes an out-of-class inline function definition. The return type is written before the
	 * owner scope is entered, so it is qualified from the enclosing scope. Friends use their plain
	 * name and enter no scope. A null body ends the line with ";".
	 */
	protected void generateFunctionDeclInline(FileGenerationTask t, CPPFunction decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.DEFINITION);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		final List <List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		t.writerUtil.write("inline ");
		if (decl.getPrefix() != null) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		// "static" is written only for non-friend free functions, never for members here.
		t.writerUtil.writeIf(decl.isStatic() && !decl.isFriend() && isNotOwnedByType(decl), "static ");
		final CPPDataType returnType = decl.getReturnType();
		if (returnType != null) {
			t.typedDecl(decl, returnType, null);
			t.writerUtil.space();
		}
		if (decl.isFriend()) {
			t.name(decl);
		} else {
			t.qualifiedName(decl);
			t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		}
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		boolean first = true;
		for (CPPFunctionParameter param : decl.getParameters()) {
			if (!first) {
				t.writerUtil.write(", ");
			} else {
				first = false;
			}
			writeAttributes(t, param);
			t.typedDecl(param, param.getType(), param.getName());
		}
		t.writerUtil.space();
		t.writerUtil.rbr();
		t.noexceptExpr(decl);
		t.writerUtil.writeIf(decl.isConst(), " const");
		t.writerUtil.writeIf(decl.isVolatile(), " volatile");
		generateExceptions(t, decl);
		t.writerUtil.writeIf(decl.getBody() == null, ";");
		t.writerUtil.newLine();
		generateStatement(t, decl.getBody());
		// Instead of adding macros to a list and undefine them after generating the body
		// The macros will be undefined in the same scope.
		for (CPPMacro macro : decl.getLocalMacros()) {
			t.writerUtil.write("#undef ");
			t.writerUtil.write(macro.getName());
			t.writerUtil.newLine();
		}
		// Pairs with the enterScope done above only for non-friends.
		if (!decl.isFriend()) {
			t.leaveScope();
		}
		t.sourceName(decl, SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.writerUtil.newLine();
	}

	protected void generateImplementation(FileGenerationTask t, CPPSourceFile file) throws IOException {
		// Writes the body documentation and then every declaration marked for the body.
		t.documentation(file.getBodyDocumentation());
		generateDeclarations(t, file.getDeclarations());
	}

	protected void generateDeclarations(FileGenerationTask t, EList<? extends CPPDeclaration> declarations)
			throws IOException {
		// Null or empty lists write nothing. Header and implementation files filter by placement,
		// and an Artifact task reaching here is an error.
		if (declarations == null || declarations.isEmpty()) {
			return;
		}
		if (t.fileType == FileType.Header) {
			// A type descriptor is generated ahead of the declaration it describes.
			Set<CPPDeclaration> processedTypeDescriptors = new HashSet<>();
			for (CPPDeclaration decl : declarations) {
				// Once a descriptor has been written ahead of the declaration it describes, its
				// own later entry in the list is skipped, so it is not written twice.
				if (processedTypeDescriptors.contains(decl)) {
					continue;
				}
				CPPDeclaration typeDescriptor = getTypeDescriptor(decl);
				if (typeDescriptor != null && typeDescriptor.isInHeader()) {
					generateDeclaration(t, typeDescriptor);
					processedTypeDescriptors.add(typeDescriptor);
				}
				if (decl.isInHeader()) {
					generateDeclaration(t, decl);
				}
			}
		} else if (t.fileType == FileType.Implementation) {
			// Tracks the include block: 0 before any include, 1 inside the includes, 2 at the
			// first non-include after them, 3 afterwards. Passing through 2 writes one blank line,
			// so [include, include, variable] gets a blank line before the variable. A body
			// without includes gets none.
			int includeSection = 0;
			for (CPPDeclaration decl : declarations) {
				if (!decl.isInBody()) {
					continue;
				}
				if (includeSection == 0 && decl instanceof CPPInclude) {
					includeSection = 1;
				}
				if (includeSection == 1 && !(decl instanceof CPPInclude)) {
					includeSection = 2;
				}
				if (includeSection == 2) {
					t.writerUtil.newLine();
					includeSection = 3;
				}
				generateDeclaration(t, decl);
			}
		} else {
			throw new IllegalStateException("Unexpected file type");
		}
	}
	
	protected void generateDeclaration(FileGenerationTask t, CPPDeclaration decl) throws IOException {
		// Cancellation hook; call() turns an OperationCanceledException into a CANCEL status.
		checkCanceled();
		// Order matters: constructors are excluded from the function branch. A declaration of any
		// other kind is written as its EClass name on its own line.
		if (decl instanceof CPPConditionalDeclaration) {
			generateConditionalDecl(t, (CPPConditionalDeclaration) decl);
		} else if (decl instanceof CPPPragma) {
			generatePragmaDecl(t, (CPPPragma) decl);
		} else if (decl instanceof CPPInclude) {
			generateIncludeDecl(t, (CPPInclude) decl);
		} else if (decl instanceof CPPUserDeclaration) {
			generateUserDecl(t, (CPPUserDeclaration) decl);
		} else if (decl instanceof CPPCompositeType) {
			generateCompositeType(t, (CPPCompositeType) decl);
		} else if (decl instanceof CPPMacro) {
			generateMacroDecl(t, (CPPMacro) decl);
		} else if (decl instanceof CPPFunction && !(decl instanceof CPPConstructor)) {
			generateFunctionDecl(t, (CPPFunction) decl);
		} else if (decl instanceof CPPConstructor) {
			generateConstructorDecl(t, (CPPConstructor) decl);
		} else if (decl instanceof CPPVariable) {
			generateVariableDecl(t, (CPPVariable) decl);
		} else if (decl instanceof CPPTypedef) {
			generateTypedefDecl(t, (CPPTypedef) decl);
		} else if (decl instanceof CPPEnum) {
			generateEnumDecl(t, (CPPEnum) decl);
		} else if (decl instanceof CPPTypeAlias) {
			generateAliasTypeDecl(t, (CPPTypeAlias) decl);
		} else if (decl instanceof CPPForwardDeclaration) {
			generateForwardDecl(t, (CPPForwardDeclaration) decl);
		} else {
			t.writerUtil.write(decl.eClass().getName());
			t.writerUtil.newLine();
		}
	}

	/**
	 * Writes "kind Name" for composite types, after their template header, or "enum [class] Name
	 * [: type]" for enums, then ends the statement. Any other type, or none, writes nothing. A
	 * scoped enum E with type "int" gives "enum class E : int".
	 */
	protected void generateForwardDecl(FileGenerationTask t, CPPForwardDeclaration decl) throws IOException {
		final CPPUserDefinedType type = decl.getType();
		String kind = null; 
		if (type instanceof CPPCompositeType) {
			generateTemplateParameters(t, ((CPPCompositeType) type).getTemplateFormals(), true);
			kind = ((CPPCompositeType) type).getKind().getName();
		} else if (type instanceof CPPEnum) {
			kind = "enum";
			if (((CPPEnum) type).isScoped()) {
				kind += " class";
			}
		} else { // case type == null or is any other CPPDeclaration type.
			return;
		}
		t.writerUtil.write(kind);
		t.writerUtil.space();
		t.typedDecl(decl, type, null);
		if (type instanceof CPPEnum && isNotEmpty(((CPPEnum)type).getType())) {
			t.writerUtil.space();
			t.writerUtil.write(":");
			t.writerUtil.space();
			t.writerUtil.write(((CPPEnum)type).getType());
		}
		t.writerUtil.endStmt();
	}

	/**
	 * Writes the enum definition. Each literal after the first is preceded by ", " on its own
	 * line, so A and B = 2 produce the lines "A" and ", B = 2". Each literal is framed by its
	 * optional preface and ending user code.
	 */
	protected void generateEnumDecl(FileGenerationTask t, CPPEnum decl) throws IOException {
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.DECLARATION);
		t.writerUtil.write("enum");
		if (decl.isScoped()) {
			t.writerUtil.write(" class");
		}
		writeAttributes(t, decl);
		if (isNotEmpty(decl.getName())) {
			t.writerUtil.space();
			t.name(decl);
		}		
		if (isNotEmpty(decl.getType())) {
			t.writerUtil.write(" : ");
			t.writerUtil.write(decl.getType());
		}
		t.writerUtil.newLine();
		t.writerUtil.beginBlock();
		boolean isFirst = true;
		for (CPPEnumLiteral lit : decl.getLiterals()) {
			t.documentation(lit.getHeaderDocumentation());
			t.userCodeIfNotEmpty(lit, lit.getHeaderPreface(), SourceElement.RegionKind.HEADER_PREFACE);
			if (isFirst) {
				isFirst = false;				
			} else {
				t.writerUtil.write(", ");
			}
			t.name(lit);
			writeAttributes(t, lit);
			if (isNotEmpty(lit.getValue())) {
				t.writerUtil.write(" = ");
				t.writerUtil.write(lit.getValue());
			}
			t.writerUtil.newLine();
			t.userCodeIfNotEmpty(lit, lit.getHeaderEnding(), SourceElement.RegionKind.HEADER_ENDING);
		}
		t.writerUtil.endBlockNoNewLine(true);
	}

	/**
	 * Implementation files skip inline variables, whose full definition stays in the header.
	 * Artifact tasks write nothing.
	 */
	protected void generateVariableDecl(FileGenerationTask t, CPPVariable decl) throws IOException {
		if (t.isHeader()) {
			generateVariableDeclHeader(t, decl);
		} else if (t.isImplementation() && !CppModifierExtention.isInline(decl)) {
			generateVariableDeclImpl(t, decl);
		}
	}

	/**
	 * Writes a header variable declaration: user prefaces, attributes, storage specifiers, type
	 * and name, then an optional bit-field size, then the initializer only when the definition
	 * lives in the header.
	 */
	protected void generateVariableDeclHeader(FileGenerationTask t, CPPVariable decl) throws IOException {
		final boolean isOwnedByType = isOwnedByType(decl);
		final boolean isInlineModifier = CppModifierExtention.isInline(decl);
		final boolean isConstExpr = CppModifierExtention.isConstExpr(decl);
		if (isOwnedByType) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), SourceElement.RegionKind.HEADER_PREFACE);
		writeAttributes(t, decl);
		// A non-member placed in the body is declared extern here, as is any variable marked
		// extern.
		t.writerUtil.writeIf((!isOwnedByType && decl.isInBody()) || decl.isExtern(), "extern ");
		t.writerUtil.writeIf(decl.isStatic(), "static ");
		t.writerUtil.writeIf(isInlineModifier, "inline "); // c++17-specific
		t.writerUtil.writeIf(decl.isMutable(), "mutable ");
		t.writerUtil.writeIf(isConstExpr, "constexpr ");
		
		// Missing descriptor/type modifier for class attributes
		if (exportArt && !decl.isStatic() &&
				isClassAttribute(decl, isConstExpr))
		{
			// In export mode, non-static class attributes get [[rt::no_descriptor]] when no
			// descriptor is generated, or [[rt::no_type_modifier]] when a descriptor is generated
			// without a type modifier.
			boolean generateDescriptor = CppModifierExtention.isGenerateDescriptor(decl);
			boolean generateTypeModifier = CppModifierExtention.isGenerateTypeModifier(decl);
			t.writerUtil.writeIf(!generateDescriptor, "[[rt::no_descriptor]] ");
			t.writerUtil.writeIf(generateDescriptor && !generateTypeModifier, "[[rt::no_type_modifier]] ");
		}
			
		t.typedDecl(decl, decl.getType(), decl.getName());
		// The bit-field size is trimmed, and a null or blank size writes nothing; " 3 " gives " :
		// 3".
		final String bitfiedlSize = trim(decl.getBitFieldSize());
		if (!isEmpty(bitfiedlSize)) {
			t.writerUtil.write(" :\u0020");
			t.writerUtil.write(bitfiedlSize);
		}
		CPPExpression init = null;
		if (decl.isDefinitionInHeader()) {
			init = decl.getInitialValue();
		}
		if (init != null) {
			// Construct-instance initialisers use parentheses, so a composite of a and b gives "(
			// a, b )". Other initialisers are preceded by " =" or, with the brace modifier, " {".
			if (decl.isConstructInstance()) {
				if (init instanceof CPPCompositeExpression) {
					t.writerUtil.lbr();
					t.writerUtil.space();
					generateExpressionList(t, ((CPPCompositeExpression) init).getExpressions());
					t.writerUtil.space();
					t.writerUtil.rbr();
				} else {
					t.writerUtil.lbr();
					t.writerUtil.space();
					generateExpression(t, init);
					t.writerUtil.space();
					t.writerUtil.rbr();
				}
			} else {
				// Consider [[ C++>>Variable: Initializer Brace=true ]]
				if (Modifiers.Initializer_Brace.isSet(decl)) {
					t.writerUtil.write(" {");
				} else {
					t.writerUtil.write(" ="); 	
				}
				if (init instanceof CPPCompositeExpression) {
					t.writerUtil.newLine();
					t.writerUtil.indent();
				} else {
					t.writerUtil.space();
				}
				generateExpression(t, init);
				// A trailing // comment in raw text would swallow the closing brace and semicolon,
				// so the line is ended first.
				if (init instanceof CPPRawExpression
						&& hasCommentInLastLine(((CPPRawExpression) init).getText())) {
					t.writerUtil.newLine();
				}
				// Consider [[ C++>>Variable: Initializer Brace=true ]]
				if (Modifiers.Initializer_Brace.isSet(decl)) {
					t.writerUtil.write(" } ");
				}
			}
		}
		t.writerUtil.endStmt();
		t.sourceName(decl, SourceElement.RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), SourceElement.RegionKind.HEADER_ENDING);
	}
	/**
	 * Attributes whose owner is a capsule are not class attributes. Any other non-constexpr
	 * variable with a source element is.
	 */
	private boolean isClassAttribute(CPPVariable decl, boolean isConstExpr) {
		CPPCompositeType ownerType = decl.getOwnerType();
		if (ownerType != null && ownerType.getSourceElement() instanceof SourceElement) {
			SourceElement sourceElement = (SourceElement) ownerType.getSourceElement();
			if (MCUtils.isCapsule(sourceElement.getEObject())) {
				return false; // Capsule attributes
			}
		}
		if (!isConstExpr && decl.getSourceElement() != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the last line of <code>expr</code> has single line comment <code>expr</code> indexOf('//') for multi lines
	 * expressions will check only on the last line.
	 * @param expr
	 * @return true if the last line has single line comment.
	 */
	private boolean hasCommentInLastLine(String expr) {
		// Only the text after the last "\n" is checked, and "//" anywhere in it counts: "a + b //
		// sum" is true, while "// c\ny" is false. split drops trailing empty pieces, so "x // c\n"
		// still counts, and an empty string is false.
		String lastLine = Arrays.stream(expr.split("\n")).reduce((first , second) -> second)
			.orElse("");
		Pattern pattern = Pattern.compile("(?://).*", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastLine);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the out-of-class definition of a variable; non-static members are skipped because
	 * they belong to each object. The name is fully qualified, owner template headers come first,
	 * and the initializer is written only when the header does not already hold it.
	 */
	protected void generateVariableDeclImpl(FileGenerationTask t, CPPVariable decl) throws IOException {
		if (isOwnedByType(decl) && !decl.isStatic()) {
			return;
		}
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		t.writerUtil.writeIf(decl.isExtern(), "extern ");
		t.writerUtil.writeIf(decl.isStatic() && isNotOwnedByType(decl), "static ");
		t.writerUtil.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
		final CPPCompositeType ownerType = CppModelUtil.getOwnerType(decl);
		if (ownerType != null) {
			final List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(ownerType);
			for (List<CPPTemplateParameter> it : formals) {
				// Defaults are requested only for variables not in the header.
				// generateTemplateParameters still writes them only in a header's declaration
				// region.
				generateTemplateParameters(t, it, !decl.isInHeader());
			}
		}
		t.typedDecl(decl, decl.getType(), decl.getFullyQualifiedName());
		CPPExpression init = decl.getInitialValue();
		if (init != null && !decl.isDefinitionInHeader()) {
			// The owner scope is entered only around the initializer, so names inside it are
			// written relative to the owning type.
			t.enterScope(ownerType);
			if (decl.isConstructInstance()) {
				if (init instanceof CPPCompositeExpression) {
					boolean first = true;					
					for (CPPExpression actual : ((CPPCompositeExpression) init).getExpressions()) {
						if (first) {
							first = false;
							t.writerUtil.write("( ");
						} else {
							t.writerUtil.write(", ");
						}
						generateExpression(t, actual);
					}
					// With no actuals this writes "()"; otherwise it closes the list, so x and y
					// give "( x, y )".
					t.writerUtil.writeIf(first, "()", " )");
				} else {
					t.writerUtil.write("( ");
					generateExpression(t, init);
					t.writerUtil.write(" )");
				}
			} else {
				t.writerUtil.write(" =");
				if (init instanceof CPPCompositeExpression) {
					t.writerUtil.newLine();
				} else {
					t.writerUtil.space();
				}
				generateExpression(t, init);
			}
			t.leaveScope();
		}		
		t.writerUtil.endStmt();
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		// Inside a conditional alternative the line is ended only when it is not already ended.
		if (decl.eContainer() instanceof CPPConditionalDeclarationAlternate) {
			t.writerUtil.newLineIfNeeded();
		} else {
			t.writerUtil.newLine();	
		}
	}

	protected void generateFunctionDecl(FileGenerationTask t, CPPFunction decl) throws IOException {
		// Header and implementation parts are written by separate methods. An Artifact task writes
		// nothing.
		if (t.isHeader()) {
			generateFunctionDeclHeader(t, decl);
		}
		if (t.isImplementation()) {
			generateFunctionDeclImpl(t, decl);
		}
	}

	/**
	 * Writes a function declaration in the header. Depending on the inline kind, it then writes
	 * the body in place, queues it for an out-of-class inline definition, or just ends the
	 * statement.
	 */
	protected void generateFunctionDeclHeader(FileGenerationTask t, CPPFunction decl) throws IOException {
		// A static function is never treated as pure virtual.
		boolean isPureVirtual = decl.isPureVirtual() && !decl.isStatic();
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), SourceElement.RegionKind.HEADER_PREFACE);
		writeAttributes(t, decl);
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		// Free functions get "inline" or, when not inlined, "extern" or extern "C". Members get
		// their specifiers in a fixed order: inline, constexpr, friend, static, explicit, virtual.
		if (isNotOwnedByType(decl)) {
			if (decl.getInlineKind() == CPPInlineKind.NOT_INLINED) {
				t.writerUtil.writeIf(decl.isClinkage(), "extern \"C\" ", "extern ");
			} else {
				t.writerUtil.write("inline ");
			}
		} else {
			t.writerUtil.writeIf(decl.getInlineKind() != CPPInlineKind.NOT_INLINED, "inline ");
			t.writerUtil.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
			t.writerUtil.writeIf(decl.isFriend(), "friend ");
			t.writerUtil.writeIf(decl.isStatic(), "static ");
			t.writerUtil.writeIf(decl.isExplicit(), "explicit ");
			t.writerUtil.writeIf(!decl.isStatic() && (isPureVirtual || decl.isVirtual()), "virtual ");
		}
		if (!isEmpty(decl.getPrefix())) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		if (decl.getReturnType() != null) {
			t.typedDecl(decl, decl.getReturnType(), null);
			t.writerUtil.space();
		}
		t.name(decl);
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		final ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {
			public void apply(CPPFunctionParameter param) throws IOException {
				t.documentation(param);
				writeAttributes(t, param);
				t.typedDecl(param, param.getType(), param.getName());
				if (isNotEmpty(param.getDefaultValue())) {
					t.writerUtil.write(" = ");
					t.writerUtil.write(param.getDefaultValue());
					// Ending the line keeps a // comment in the default value from swallowing the
					// rest of the parameter list.
					if (hasCommentInLastLine(param.getDefaultValue())) {
						t.writerUtil.newLine();
					}
				}
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.writerUtil.space();
		t.writerUtil.rbr();
		t.noexceptExpr(decl);
		t.writerUtil.writeIf(decl.isConst(), " const");
		t.writerUtil.writeIf(decl.isVolatile(), " volatile");
		t.writerUtil.writeIf(CppModifierExtention.isOverriden(decl), " override");
		t.writerUtil.writeIf(CppModifierExtention.isFinal(decl), " final");
		generateExceptions(t, decl);
		// "= default" or "= delete" ends the declaration, and the body switch below is then
		// skipped.
		boolean shouldSkipBody = generateSpecialKeyWords(t, decl);
		if (isPureVirtual) {
			t.writerUtil.write(" = 0");
		}
		if (!shouldSkipBody) {
			// For NOT_INLINED, the body is written here only for constexpr functions that have
			// one. INSIDE_CLASS writes the body inside the class. OUTSIDE_CLASS queues a non-null
			// body for generateInlines and ends the declaration.
			switch (decl.getInlineKind()) {
			case NOT_INLINED:
					if (CppModifierExtention.isConstExpr(decl) && decl.getBody() != null) {
						t.writerUtil.newLine();
						generateStatement(t, decl.getBody());
					} else {
						t.writerUtil.endStmt();
					}
				break;
			case INSIDE_CLASS:
				if (decl.getBody() != null) {
					t.writerUtil.newLine();
					generateStatement(t, decl.getBody());
				} else {
					t.writerUtil.endStmt();
				}
				break;
			case OUTSIDE_CLASS:
				if (decl.getBody() != null) {
					t.inlines.add(decl);
				}
				t.writerUtil.endStmt();
				break;
			default:
				break;
			}
		}
		t.sourceName(decl, SourceElement.RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), SourceElement.RegionKind.HEADER_ENDING);
	}

	/**
	 * Writes the function definition in the body file. Inline, constexpr, defaulted and deleted
	 * functions are skipped, because the header holds them. The function is pushed as body context
	 * so writeElementTag can tag its blocks.
	 */
	protected void generateFunctionDeclImpl(FileGenerationTask t, CPPFunction decl) throws IOException {
		if (decl.getInlineKind() != CPPInlineKind.NOT_INLINED ||
				CppModifierExtention.isConstExpr(decl) || Modifiers.Default.isSet(decl)
				|| Modifiers.Deleted.isSet(decl)) {
			return;
		}
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		final List <List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		if (decl.getPrefix() != null) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		t.writerUtil.writeIf(decl.isStatic() && !decl.isFriend() && isNotOwnedByType(decl), "static ");
		final CPPDataType returnType = decl.getReturnType();
		if (returnType != null) {
			t.typedDecl(decl, returnType, null);
			t.writerUtil.space();
		}
		if (decl.isFriend()) {
			t.name(decl);
		} else {
			t.qualifiedName(decl);
			t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		}
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		boolean first = true;
		for (CPPFunctionParameter param : decl.getParameters()) {
			if (!first) {
				t.writerUtil.write(", ");
			} else {
				first = false;
			}
			writeAttributes(t, param);
			t.typedDecl(param, param.getType(), param.getName());
		}
		t.writerUtil.space();
		t.writerUtil.rbr();
		// The after-declaration comment goes right after ")", before noexcept and const.
		t.afterDeclarationComment(decl);
		t.noexceptExpr(decl);
		t.writerUtil.writeIf(decl.isConst(), " const");
		t.writerUtil.writeIf(decl.isVolatile(), " volatile");
		generateExceptions(t, decl);
		t.writerUtil.writeIf(decl.getBody() == null, ";");
		t.writerUtil.newLine();
		t.enterFunctionBody(decl);
		generateStatement(t, decl.getBody());
		t.exitFunctionBody();
		// Instead of adding macros to a list and undefine them after generating the body
		// The macros will be undefined in the same scope.
		for (CPPMacro macro : decl.getLocalMacros()) {
			t.writerUtil.write("#undef ");
			t.writerUtil.write(macro.getName());
			t.writerUtil.newLine();
		}
		if (!decl.isFriend()) {
			t.leaveScope();
		}
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.writerUtil.newLine();
	}

	protected void generateConstructorDecl(FileGenerationTask t, CPPConstructor decl) throws IOException {
		if (t.isHeader()) {
			generateConstructorDeclHeader(t, decl);
		}
		if (t.isImplementation()) {
			generateConstructorDeclImpl(t, decl);
		}
	}

	/**
	 * Visibility is written without an ownership check. Otherwise this follows
	 * generateFunctionDeclHeader, minus the return type and the static and virtual specifiers.
	 */
	protected void generateConstructorDeclHeader(FileGenerationTask t, CPPConstructor decl) throws IOException {
		t.visiblity(decl.getVisibility());
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), SourceElement.RegionKind.HEADER_PREFACE);
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		t.writerUtil.writeIf(decl.getInlineKind() != CPPInlineKind.NOT_INLINED, "inline ");
		t.writerUtil.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
		t.writerUtil.writeIf(decl.isExplicit(), "explicit ");
		if (decl.getPrefix() != null) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		t.name(decl);
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		final ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {
			public void apply(CPPFunctionParameter param) throws IOException {
				t.documentation(param);
				writeAttributes(t, param);
				t.typedDecl(param, param.getType(), param.getName());
				if (isNotEmpty(param.getDefaultValue())) {
					t.writerUtil.write(" = ");
					t.writerUtil.write(param.getDefaultValue());
				}	
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.writerUtil.space();
		t.writerUtil.rbr();
		generateExceptions(t, decl);
		boolean shouldSkipBody = generateSpecialKeyWords(t, decl);
		if (!shouldSkipBody) {
			switch (decl.getInlineKind()) {
			case NOT_INLINED:
				if (CppModifierExtention.isConstExpr(decl) && decl.getBody() != null) {
					t.writerUtil.newLine();
					generateConstructorBody(t, decl);
				} else {
					t.writerUtil.endStmt();
				}
				break;
			case INSIDE_CLASS:
				if (decl.getBody() != null) {
					generateConstructorBody(t, decl);
				} else {
					t.writerUtil.endStmt();
				}
				break;
			// Ends the in-class declaration before queueing, so generateInlines later writes the
			// full definition.
			case OUTSIDE_CLASS:
				t.writerUtil.endStmt();
				if (decl.getBody() != null) {
					t.addInline(decl);
				}
				break;
			default:
				break;
			}
		}
		t.sourceName(decl, SourceElement.RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), SourceElement.RegionKind.HEADER_ENDING);
	}
	
	/**
	 * Writes " = default" or " = delete" plus the statement end, and returns true so the caller
	 * skips the body. Returns false when neither modifier is set.
	 */
	private boolean generateSpecialKeyWords(FileGenerationTask t, CPPNode decl) throws IOException {
		if (Modifiers.Default.isSet(decl)) {
			t.writerUtil.space();
			t.writerUtil.write("= default");
			t.writerUtil.endStmt();
			return true;
		} else if (Modifiers.Deleted.isSet(decl)) {
			t.writerUtil.space();
			t.writerUtil.write("= delete");
			t.writerUtil.endStmt();
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the constructor definition in the body file. Constructors without a body, and inline,
	 * constexpr, defaulted or deleted ones, are left to the header.
	 */
	protected void generateConstructorDeclImpl(FileGenerationTask t, CPPConstructor decl) throws IOException {
		if (decl.getBody() == null || decl.getInlineKind() != CPPInlineKind.NOT_INLINED ||
				CppModifierExtention.isConstExpr(decl) || Modifiers.Default.isSet(decl)
				|| Modifiers.Deleted.isSet(decl)) {
			return;
		}
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		final List <List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		if (decl.getPrefix() != null) {
			t.writerUtil.write(decl.getPrefix());
			t.writerUtil.space();
		}
		t.qualifiedName(decl);
		t.writerUtil.lbr();
		t.writerUtil.space();
		t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		t.writerUtil.writeIfEmpty(decl.getParameters(), "void");
		final ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {
			public void apply(CPPFunctionParameter param) throws IOException {
				writeAttributes(t, param);
				t.typedDecl(param, param.getType(), param.getName());
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.writerUtil.space();
		t.writerUtil.rbr();
		generateExceptions(t, decl);
		generateConstructorBody(t, decl);
		t.leaveScope();
		t.sourceName(decl, SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
		t.writerUtil.newLine();
	}
	
	/**
	 * Writes the member-initializer list one indent level deeper and the body at the original
	 * level. Raw initializer text starting with '@' gets a ":" line and then the rest of the text;
	 * other raw text is written unchanged. Otherwise base initializers follow ": ", then part
	 * initializers follow ", " if a base was written, or ": " if none was. Base B(x) and part m(1)
	 * give ": B( x )" then ", m( 1 )".
	 */
	protected void generateConstructorBody(FileGenerationTask t, CPPConstructor decl) throws IOException {
		t.out.incIndent();
		final CPPUserCode userCode = decl.getRawInitializer();
		if (userCode != null) {
			final ConstrInitInfo info = getConstructorInitializer(userCode);
			if (info.needColon) {
				t.writerUtil.newLine();
				t.writerUtil.write(":");
			}
			t.writerUtil.newLine();
			generateUserCode(t, userCode, info.text);
		} else {
			t.writerUtil.newLine();
			t.writerUtil.writeIfNotEmpty(decl.getBaseInitializers(), ": ");
			final ListRule<CPPBaseInitializer> rule1 = new ListRule<CPPBaseInitializer>() {
				public void apply(CPPBaseInitializer init) throws IOException {
					t.typedDecl(decl, init.getBase(), null);
					t.writerUtil.lbr();
					t.writerUtil.space();
					boolean first = true;
					for (CPPExpression expr : init.getActuals()) {
						if (!first) {
							// Each actual after the first goes on a new line, following " ,".
							t.writerUtil.write(" ,");
							t.writerUtil.newLine();							
						} else {
							first = false;
						}
						generateExpression(t, expr);
					}
					t.writerUtil.space();
					t.writerUtil.rbr();
					t.writerUtil.newLine();
				}
			};
			boolean applied = t.apply(decl.getBaseInitializers(), rule1, ", ");
			t.writerUtil.indentIfNotEmpty(decl.getPartInitializers());
			t.writerUtil.writeIf(!isEmpty(decl.getPartInitializers()), applied ? ", " : ": ");
			final ListRule<CPPPartInitializer> rule2 = new ListRule<CPPPartInitializer>() {
				public void apply(CPPPartInitializer init) throws IOException {
					t.writerUtil.userCode(init.getPartName(), autoIndentSize);
					// consider [[ C++>>Variable: Initializer Brace=true ]]
					if (Modifiers.Initializer_Brace.isSet(init)) {
						t.writerUtil.lCurlyBrace();
					} else {
						t.writerUtil.lbr();
					}
					t.writerUtil.space();
					boolean first = true;
					for (CPPExpression expr : init.getActuals()) {
						if (!first) {
							t.writerUtil.write(" ,");
						} else {
							first = false;
						}
						generateExpression(t, expr);
					}
					t.writerUtil.space();
					// consider [[ C++>>Variable: Initializer Brace=true ]]
					if (Modifiers.Initializer_Brace.isSet(init)) {
						t.writerUtil.rCurlyBrace();
					} else {
						t.writerUtil.rbr();
					}
					t.writerUtil.newLine();
				}
			};
			applied = t.apply(decl.getPartInitializers(), rule2, ", ");
		}
		t.out.decIndent();
		generateStatement(t, decl.getBody());
	}

	protected void generateStatement(FileGenerationTask t, CPPStatement decl) throws IOException {
		// A null statement writes nothing, and so does a statement kind not listed below.
		if (decl == null) {
			return;
		}
		checkCanceled();
		if (decl instanceof CPPBreak) {
			generateCPPBreakStatement(t, (CPPBreak) decl);
		} else if (decl instanceof CPPCaseLabel) {
			generateCPPCaseLabelStatement(t, (CPPCaseLabel) decl);
		} else if (decl.eClass().equals(CPPPackage.Literals.CPP_COMPOSITE_STATEMENT)) {
			generateCPPCompositeStatement(t, (CPPCompositeStatement) decl);
		} else if (decl instanceof CPPContinue) {
			generateCPPContinueStatement(t, (CPPContinue) decl);
		} else if (decl instanceof CPPDefaultLabel) {
			generateCPPDefaultLabelStatement(t, (CPPDefaultLabel) decl);
		} else if (decl instanceof CPPDoLoop) {
			generateCPPDoLoopStatement(t, (CPPDoLoop) decl);
		} else if (decl instanceof CPPExpressionStatement) {
			generateCPPExpressionStatement(t, (CPPExpressionStatement) decl);
		} else if (decl instanceof CPPForLoop) {
			generateCPPForLoopStatement(t, (CPPForLoop) decl);
		} else if (decl instanceof CPPGotoStatement) {
			generateCPPGotoStatementStatement(t, (CPPGotoStatement) decl);
		} else if (decl instanceof CPPHandlerBlock) {
			generateCPPHandlerBlockStatement(t, (CPPHandlerBlock) decl);
		} else if (decl instanceof CPPIfStatement) {
			generateCPPIfStatementStatement(t, (CPPIfStatement) decl);
		} else if (decl instanceof CPPLabeledStatement) {
			generateCPPLabeledStatementStatement(t, (CPPLabeledStatement) decl);
		} else if (decl instanceof CPPReturn) {
			generateCPPReturnStatement(t, (CPPReturn) decl);
		} else if (decl instanceof CPPSwitchStatement) {
			generateCPPSwitchStatementStatement(t, (CPPSwitchStatement) decl);
		} else if (decl instanceof CPPThrowStatement) {
			generateCPPThrowStatementStatement(t, (CPPThrowStatement) decl);
		} else if (decl instanceof CPPTryStatement) {
			generateCPPTryStatementStatement(t, (CPPTryStatement) decl);
		} else if (decl instanceof CPPUserCode) {
			generateCPPUserCodeStatement(t, (CPPUserCode) decl);
		} else if (decl instanceof CPPVariable) {
			generateCPPVariableStatement(t, (CPPVariable) decl);
		} else if (decl instanceof CPPWhileLoop) {
			generateCPPWhileLoopStatement(t, (CPPWhileLoop) decl);
		}
	}
	
	protected void generateCPPBreakStatement(FileGenerationTask t, CPPBreak decl) throws IOException {
		t.writerUtil.write("break;");
		t.writerUtil.newLine();
	}
	
	/**
	 * Indents the statements that follow the label; the enclosing block resets the level at the
	 * next label.
	 */
	protected void generateCPPCaseLabelStatement(FileGenerationTask t, CPPCaseLabel decl) throws IOException {
		t.writerUtil.write("case ");
		generateExpression(t, decl.getExpression());
		t.writerUtil.write(":");
		t.out.incIndent();
		t.writerUtil.newLine();
	}
	
	protected boolean resetIndent(CPPStatement decl) {
		if (decl instanceof CPPCaseLabel || decl instanceof CPPDefaultLabel) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the block with beginBlock or, for a switch, a plain "{" line, then writes the element
	 * tag and the statements. bodyIndent is the level just inside the brace. Each case or default
	 * label is put back to it and then indents once, so case 1 and case 2 both sit at bodyIndent
	 * with their statements one level deeper. The switch form restores the saved level before "}"
	 * to drop the indent left by the last label.
	 */
	protected void generateCPPCompositeStatement(FileGenerationTask t, CPPCompositeStatement decl, boolean indent) throws IOException {
		final int indentLevel = t.out.getIndentLevel();
		if (indent) {
			t.writerUtil.beginBlock();
		} else {
			t.writerUtil.write("{");
			t.writerUtil.newLine();
		}
		t.writeElementTag(decl);
		final int bodyIndent = t.out.getIndentLevel();
		for (CPPStatement it : decl.getBody()) {
			if(resetIndent(it)) {
				t.out.setIndentLevel(bodyIndent); // case statement must be at same indentation as the parent composite statement
			};
			generateStatement(t, it);
		}
		if (indent) {
			t.writerUtil.endBlockNoNewLine(false);
		} else {
			t.out.setIndentLevel(indentLevel);
			t.writerUtil.write("}");
			t.writerUtil.newLine();
		}
	}
	
	protected void generateCPPCompositeStatement(FileGenerationTask t, CPPCompositeStatement decl) throws IOException {
		generateCPPCompositeStatement(t, decl, true);
	}
	
	protected void generateCPPContinueStatement(FileGenerationTask t, CPPContinue decl) throws IOException {
		t.writerUtil.write("continue;");
	}
	
	protected void generateCPPDefaultLabelStatement(FileGenerationTask t, CPPDefaultLabel decl) throws IOException {
		t.writerUtil.write("default:");
		t.writerUtil.newLine();
		t.out.incIndent();
	}
	
	/**
	 * Writes "do", the body, and then "while (cond );" on a new indented line.
	 */
	protected void generateCPPDoLoopStatement(FileGenerationTask t, CPPDoLoop decl) throws IOException {
		t.writerUtil.write("do");
		t.writerUtil.newLine();
		generateStatement(t, decl.getBody());
		t.writerUtil.indent();
		t.writerUtil.write("while (");
		generateExpression(t, decl.getCondition());
		t.writerUtil.write(" );");
	}
	
	protected void generateCPPExpressionStatement(FileGenerationTask t, CPPExpressionStatement decl) throws IOException {
		generateExpression(t, decl.getExpression());
		t.writerUtil.write(";");
		t.writerUtil.newLine();
	}
	
	/**
	 * Writes "for (init ;cond ;incr )", where any part may be missing because null expressions
	 * write nothing. The body goes one level deeper.
	 */
	protected void generateCPPForLoopStatement(FileGenerationTask t, CPPForLoop decl) throws IOException {		
		t.writerUtil.write("for (");
		generateExpression(t, decl.getInitializer());
		t.writerUtil.write(" ;");
		generateExpression(t, decl.getCondition());
		t.writerUtil.write(" ;");
		generateExpression(t, decl.getIncrement());
		t.writerUtil.write(" )");
		t.writerUtil.newLine();
		t.out.incIndent();
		generateStatement(t, decl.getBody());
		t.out.decIndent();
	}
	
	protected void generateCPPGotoStatementStatement(FileGenerationTask t, CPPGotoStatement decl) throws IOException {
		t.writerUtil.write("goto ");
		t.writerUtil.write(decl.getLabel());
		t.writerUtil.write(";");
	}
	
	/**
	 * Without an exception type this writes "catch (...)". The indent level is saved before the
	 * block and restored after it.
	 */
	protected void generateCPPHandlerBlockStatement(FileGenerationTask t, CPPHandlerBlock decl) throws IOException {
		t.writerUtil.write("catch (");
		if (decl.getExceptionType() == null) {
			t.writerUtil.write("...");
		} else {
			t.typedDecl(decl, decl.getExceptionType(), decl.getExceptionName());
		}
		t.writerUtil.write(")");
		t.writerUtil.newLine();
		final int indentLevel = t.out.getIndentLevel();
		generateCPPCompositeStatement(t, decl);
		t.out.setIndentLevel(indentLevel);
	}
	
	/**
	 * The first conditional writes "if(", later ones "else if(", and the optional else follows. A
	 * user-expression condition goes on its own line inside user-code markers; other conditions
	 * are padded with spaces. A body that is not a block is indented one extra level.
	 */
	protected void generateCPPIfStatementStatement(FileGenerationTask t, CPPIfStatement decl) throws IOException {
		boolean first = true;
		for (CPPConditional conditional : decl.getConditionals()) {
			if (!first) {
				t.writerUtil.write("else ");
			}
			first = false;
			t.writerUtil.write("if(");
			CPPExpression expr = conditional.getCondition();
			if(expr instanceof CPPUserExpression) {
				t.writerUtil.newLine();
				t.userCode(expr, ((CPPUserExpression) expr).getText(), null);
			} else {
				t.writerUtil.space();
				generateExpression(t, conditional.getCondition());
				t.writerUtil.space();
			}
			t.writerUtil.rbr();
			t.writerUtil.newLine();
			boolean indent = false;
			if (!(conditional.getBody() instanceof CPPCompositeStatement)) {
				t.out.incIndent();
				indent = true;
			}
			generateStatement(t, conditional.getBody());
			if (indent) {
				t.out.decIndent();
			}
		}
		if (decl.getElse() != null) {
			t.writerUtil.write("else");
			t.writerUtil.newLine();
			boolean indent = false;
			if (!(decl.getElse() instanceof CPPCompositeStatement)) {
				t.out.incIndent();
				indent = true;
			}
			generateStatement(t, decl.getElse());
			if (indent) {
				t.out.decIndent();
			}
		}
	}
	
	protected void generateCPPLabeledStatementStatement(FileGenerationTask t, CPPLabeledStatement decl) throws IOException {
		t.writerUtil.write(decl.getLabel());
		t.writerUtil.write(":");
		// A label without a statement is closed as "label:;".
		if (decl.getStatement() == null) {
			t.writerUtil.write(";");
			t.writerUtil.newLine();
		}else {
			generateStatement(t, decl.getStatement());
		}
	}
	
	protected void generateCPPReturnStatement(FileGenerationTask t, CPPReturn decl) throws IOException {
		t.writerUtil.write("return ");
		generateExpression(t, decl.getValue());
		t.writerUtil.write(";");
		t.writerUtil.newLine();
	}
	
	/**
	 * Uses the plain-brace block form, so case labels line up with the braces' indent.
	 */
	protected void generateCPPSwitchStatementStatement(FileGenerationTask t, CPPSwitchStatement decl) throws IOException {
		t.writerUtil.write("switch( ");
		generateExpression(t, decl.getExpression());
		t.writerUtil.write(" )");
		t.writerUtil.newLine();
		generateCPPCompositeStatement(t, decl, false);
	}
	
	/**
	 * A null expression writes "throw ;".
	 */
	protected void generateCPPThrowStatementStatement(FileGenerationTask t, CPPThrowStatement decl) throws IOException {
		t.writerUtil.write("throw ");
		if (decl.getExpression() != null) {
			generateExpression(t, decl.getExpression());
		}
		t.writerUtil.write(";");
	}
	
	/**
	 * Writes "try", the protected block, and then each handler in order.
	 */
	protected void generateCPPTryStatementStatement(FileGenerationTask t, CPPTryStatement decl) throws IOException {
		t.writerUtil.write("try");
		t.writerUtil.newLine();
		generateCPPCompositeStatement(t, decl);
		for (CPPHandlerBlock handler : decl.getHandlers()) {
			generateCPPHandlerBlockStatement(t, handler);
		}
	}
	
	protected void generateCPPUserCodeStatement(FileGenerationTask t, CPPUserCode decl) throws IOException {
		t.userCode(decl, decl.getText(), null);
	}
	
	/**
	 * Writes a local variable declaration. A construct-instance composite gives "( a, b )", and an
	 * empty composite writes no parentheses. Other initialisers follow " =", with a composite
	 * starting on its own line.
	 */
	protected void generateCPPVariableStatement(FileGenerationTask t, CPPVariable decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), SourceElement.RegionKind.IMPLEMENTATION_PREFACE);			
		t.typedDecl(decl, decl.getType(), decl.getName());
		final CPPExpression init = decl.getInitialValue();
		if (init != null) {
			if (decl.isConstructInstance()) {
				if (init instanceof CPPCompositeExpression) {
					boolean first = true;
					for (CPPExpression expr : ((CPPCompositeExpression) init).getExpressions()) {
						if (first) {
							t.writerUtil.lbr();
							t.writerUtil.space();
							first = false;
						} else {
							t.writerUtil.write(", ");
						}
						generateExpression(t, expr);
					}
					if (!first) {
						t.writerUtil.space();
						t.writerUtil.rbr();
					}
				} else {
					t.writerUtil.lbr();
					t.writerUtil.space();
					generateExpression(t, init);
					t.writerUtil.space();
					t.writerUtil.rbr();
				}
			} else {
				t.writerUtil.write(" =");
				if (init instanceof CPPCompositeExpression) {
					t.writerUtil.newLine();
				}
				generateExpression(t, init);
			}
		}
		t.writerUtil.endStmt();
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), SourceElement.RegionKind.IMPLEMENTATION_ENDING);
	}

	protected void generateCPPWhileLoopStatement(FileGenerationTask t, CPPWhileLoop decl) throws IOException {
		t.writerUtil.write("while( ");
		generateExpression(t, decl.getCondition());
		t.writerUtil.write(" )");
		generateStatement(t, decl.getBody());
	}
	
	/**
	 * Writes the expressions separated by ", ".
	 */
	protected void generateExpressionList(FileGenerationTask t, List<? extends CPPExpression> expressions) throws IOException {
		final ListRule<CPPExpression> rule = new ListRule<CPPExpression>() {
			public void apply(CPPExpression expr) throws IOException {
				generateExpression(t, expr);
			}
		};
		t.apply(expressions, rule, ", ");
	}

	/**
	 * A null expression writes nothing, so optional parts such as a missing for-loop increment are
	 * allowed. An unsupported kind throws UnsupportedOperationException, which call() reports as
	 * an ERROR status. Most writers consume the pending leader before their own output.
	 */
	protected void generateExpression(FileGenerationTask t, CPPExpression expr) throws IOException {
		if (expr == null) {
			return;
		}
		checkCanceled();
		if (expr instanceof CPPBinary) {
			generateBinaryExpr(t, (CPPBinary) expr);
		} else if (expr instanceof CPPCastExpression) {
			generateCastExpr(t, (CPPCastExpression) expr);
		} else if (expr instanceof CPPCompositeExpression) {
			generateCompositeExpr(t, (CPPCompositeExpression) expr);
		} else if (expr instanceof CPPConditionalExpression) {
			generateConditionalExpr(t, (CPPConditionalExpression) expr);
		} else if (expr instanceof CPPFunctionCall) {
			generateFunctionCallExpr(t, (CPPFunctionCall) expr);
		} else if (expr instanceof CPPParenthesized pexpr) {
			t.exprLeader();
			t.writerUtil.lbr();
			generateExpression(t, pexpr.getExpression());
			t.writerUtil.rbr();
		} else if (expr instanceof CPPRawExpression) {
			generateRawExpr(t, (CPPRawExpression) expr);
		} else if (expr instanceof CPPStringLiteral) {
			generateStringLiteral(t, (CPPStringLiteral) expr);
		} else if (expr instanceof CPPTernary) {
			generateTernaryExpr(t, (CPPTernary) expr);
		} else if (expr instanceof CPPUserExpression) {
			generateUserExpression(t, (CPPUserExpression) expr);
		} else if(expr instanceof CPPUnary) {
			generateUnaryExpression(t, (CPPUnary) expr);
		} else {
			throw new UnsupportedOperationException("Cannot translate " + expr);
		}
	}

	/**
	 * Postfix writes the operand before the operator and prefix the reverse; spaceBetween adds a
	 * space. "++" on i gives "i++" or "++i".
	 */
	protected void generateUnaryExpression(FileGenerationTask t, CPPUnary expr) throws IOException {
		t.exprLeader();
		if(expr.isPostfix()) {
			generateExpression(t, expr.getExpression());
			if(expr.isSpaceBetween()) {
				t.writerUtil.space();
			}
			t.writerUtil.write(expr.getOperator());
		}else {
			t.writerUtil.write(expr.getOperator());
			if(expr.isSpaceBetween()) {
				t.writerUtil.space();
			}
			generateExpression(t, expr.getExpression());
		}
	}

	/**
	 * The text goes into a user-code region with no region hint.
	 */
	protected void generateUserExpression(FileGenerationTask t, CPPUserExpression expr) throws IOException {
		t.userCodeIfNotEmpty(expr, expr.getText(), null);
	}
	
	protected void generateTernaryExpr(FileGenerationTask t, CPPTernary expr) throws IOException {
		t.exprLeader();
		generateExpression(t, expr.getCondition());
		t.writerUtil.space();
		t.writerUtil.write(" ? ");
		generateExpression(t, expr.getTrue());
		t.writerUtil.write(" : ");
		generateExpression(t, expr.getFalse());		
	}

	/**
	 * The string is escaped with StringUtils.escaped and wrapped in double quotes.
	 */
	protected void generateStringLiteral(FileGenerationTask t, CPPStringLiteral expr) throws IOException {
		t.exprLeader();
		t.writerUtil.write("\"");
		t.writerUtil.write(StringUtils.escaped(expr.getString()));
		t.writerUtil.write("\"");
	}
	
	/**
	 * Raw text is written without markers, applying the auto-indent size.
	 */
	protected void generateRawExpr(FileGenerationTask t, CPPRawExpression expr) throws IOException {
		t.exprLeader();
		t.writerUtil.userCode(expr.getText(), autoIndentSize);
	}
	
	/**
	 * Directives are written at column 0, and the previous indent level is restored after the
	 * line.
	 */
	protected void generatePreprocessorDirective(FileGenerationTask t, String hashString) throws IOException {
		final int indentLevel = t.out.getIndentLevel();
		t.out.setIndentLevel(0);
		t.writerUtil.write(hashString);		
		t.writerUtil.newLine();
		t.out.setIndentLevel(indentLevel);
	}
	
	/**
	 * An actual whose first extension entry is a String starting with "#if" is wrapped: a newline,
	 * the directive at column 0, the argument with its leading comma, a newline, and "#endif".
	 * With a and b, where b carries "#ifdef X", the output is "a", "#ifdef X", ", b", "#endif", so
	 * the comma stays inside the conditional.
	 */
	protected void generateFunctionCallActuals(FileGenerationTask t, EList<CPPExpression> actuals) throws IOException {
		if (actuals == null) {
			return;
		}
		boolean isFirst = true;
		for (CPPExpression actual : actuals) {
			boolean macroConditional = false;
			if (actual.getExtension().size() > 0
					&& actual.getExtension().get(0) instanceof String
					&& ((String) actual.getExtension().get(0)).startsWith("#if")) {
				macroConditional = true;
				t.writerUtil.newLine();
				generatePreprocessorDirective(t, (String) actual.getExtension().get(0));
			}
			if (!isFirst) {
				t.writerUtil.write(", ");
			}
			generateExpression(t, actual);
			if (macroConditional) {
				t.writerUtil.newLine();
				generatePreprocessorDirective(t, "#endif");
			}
			isFirst = false;
		}
	}
	
	/**
	 * Writes "name( args )" with a space inside each bracket.
	 */
	protected void generateFunctionCallExpr(FileGenerationTask t, CPPFunctionCall expr) throws IOException {
		t.exprLeader();
		t.writerUtil.write(expr.getName());
		t.writerUtil.lbr();
		t.writerUtil.space();
		generateFunctionCallActuals(t, expr.getActuals());
		t.writerUtil.space();
		t.writerUtil.rbr();
	}
	
	/**
	 * Each alternative writes "#kind condition" at column 0 and then its expressions, each ending
	 * its own line. The leader pending on entry is re-applied before every expression, because the
	 * first one consumes it. With a Comma leader, each branch's expressions therefore start with
	 * ", ". "#endif" closes the block at column 0.
	 */
	protected void generateConditionalExpr(FileGenerationTask t, CPPConditionalExpression expr) throws IOException {
		for (CPPConditionalExpressionAlternate alt : expr.getAlternates()) {
			t.out.removeIndent();
			t.writerUtil.write("#");
			t.writerUtil.write(alt.getKind().getName());
			t.writerUtil.space();
			t.writerUtil.write(alt.getCondition());
			t.writerUtil.newLine();
			t.out.restoreIndent();
			final ExprLeader leader = t.exprLeader;
			for (CPPExpression arg : alt.getExpressions()) {
				if (leader != null) {
					t.exprLeader = leader;
				}
				generateExpression(t, arg);
				t.writerUtil.newLineIfNeeded();
			}
		}
		t.out.removeIndent();
		t.endif();
		t.out.restoreIndent();
	}
	
	/**
	 * Writes a braced list. The first element gets the Indent leader and later ones the Comma
	 * leader, so elements go one per line and later lines start with ", ". The closing "}" is
	 * written after decreasing the indent, with no newline, so the caller can continue the line.
	 */
	protected void generateCompositeExpr(FileGenerationTask t, CPPCompositeExpression expr) throws IOException {
		t.exprLeader();
		t.writerUtil.beginBlock();
		ExprLeader leader = ExprLeader.Indent;
		for (CPPExpression it : expr.getExpressions()) {
			t.exprLeader = leader;
			leader = ExprLeader.Comma;
			generateExpression(t, it);
			t.writerUtil.newLineIfNeeded();
		}
		t.out.decIndent();
		t.writerUtil.write("}");
	}
	
	/**
	 * LEGACY style writes "(T)expr". Other styles write the style name, then "_cast< T > ( expr
	 * )".
	 */
	protected void generateCastExpr(FileGenerationTask t, CPPCastExpression expr) throws IOException {
		t.exprLeader();
		if (expr.getCastStyle() == CPPCastStyle.LEGACY) {
			t.writerUtil.lbr();
			t.typedDecl(expr, expr.getType(), null);
			t.writerUtil.rbr();
			generateExpression(t, expr.getExpression());
		} else {
			t.writerUtil.write(expr.getCastStyle().getName());
			t.writerUtil.write("_cast< ");
			t.typedDecl(expr, expr.getType(), null);
			t.writerUtil.write(" > ");
			t.writerUtil.lbr();
			t.writerUtil.space();
			generateExpression(t, expr.getExpression());
			t.writerUtil.space();
			t.writerUtil.rbr();
		}
	}
	
	/**
	 * Spaces around the operator follow the two flags, giving "a+b" or "a + b".
	 */
	protected void generateBinaryExpr(FileGenerationTask t, CPPBinary expr) throws IOException {
		t.exprLeader();
		generateExpression(t, expr.getLeft());
		if (expr.isSpaceBeforeOperator()) {
			t.writerUtil.space();
		}
		t.writerUtil.write(expr.getOperator());
		if (expr.isSpaceAfterOperator()) {
			t.writerUtil.space();
		}
		generateExpression(t, expr.getRight());
	}
	
	/**
	 * Writes a dynamic exception specification and skips void entries. [A, B] gives " throw( A, B
	 * )", and [void] gives " throw()". An empty list writes nothing.
	 */
	protected void generateExceptions(FileGenerationTask t, CPPFunction decl) throws IOException {
		if (decl.getExceptions().isEmpty()) {
			return;
		}
		t.writerUtil.space();
		t.writerUtil.write("throw(");
		boolean first = true;
		final CPPTypeWriter visitor = new CPPTypeWriter(messages, t.scopeTop, t.out);
		for (CPPDataType type : decl.getExceptions()) {
			if (type instanceof CPPPrimitiveType && "void".equals(type.getName())) {
				continue;
			}
			if (!first) {
				t.writerUtil.comma();
			}
			t.writerUtil.space();
			visitor.writeDeclaration(type, null);
			first = false;
		}
		if (!first) {
			t.writerUtil.space();
		}
		t.writerUtil.write(")");
	}
	
	/**
	 * Defines each macro in list order; a null list writes nothing.
	 */
	protected void generateMacroDecl(FileGenerationTask t, List<? extends CPPMacro> decls) throws IOException {
		if (decls == null) {
			return;
		}
		for (CPPMacro decl : decls) {
			t.define(decl.getName(), decl.getReplacement());
		}
	}
	
	protected void generateMacroDecl(FileGenerationTask t, CPPMacro decl) throws IOException {
			t.define(decl.getName(), decl.getReplacement());
	}
	
	/**
	 * Writes each alternative as "#kind condition", followed by its declarations filtered for the
	 * current file type, then one "#endif" for the whole group.
	 */
	protected void generateConditionalDecl(FileGenerationTask t, CPPConditionalDeclaration decl) throws IOException {
		for (CPPConditionalDeclarationAlternate alt : decl.getAlternates()) {
			t.writerUtil.write("#");
			t.writerUtil.write(alt.getKind().toString());
			t.writerUtil.space();
			t.writerUtil.write(alt.getCondition());
			t.writerUtil.newLine();
			generateDeclarations(t, alt.getDeclarations());
		}
		t.endif();
	}
	
	protected void generatePragmaDecl(FileGenerationTask t, CPPPragma decl) throws IOException {
		t.writerUtil.write("#pragma ");
		t.writerUtil.write(decl.getDirective());
		t.writerUtil.newLine();
	}
	
	protected void generateIncludeDecl(FileGenerationTask t, CPPInclude decl) throws IOException {
		// Include documentation is written only in headers.
		if (t.isHeader()) {
			DocExtension docExtension = (DocExtension)ExtensionHelper.getExtension(decl, "documentation");
			List<String> docList = (docExtension != null) ? docExtension.getDocumentation() : Collections.emptyList();
			for(String d : docList) {
				t.documentation(d);
			}
		}
		t.include(decl.getFilename(), decl.isQuoted());
	}

	protected void generateUserDecl(FileGenerationTask t, CPPUserDeclaration decl) throws IOException {
		// Member user declarations first switch the visibility label.
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		generateUserCode(t, decl, decl.getText());
	}
	
	/**
	 * Tags the node with the file's default region kind, indents when auto-indent is on, and
	 * writes the code in a marked region.
	 */
	protected void generateUserCode(FileGenerationTask t, CPPNode node, String code) throws IOException {
		t.sourceName(node, t.getDefaultRegionKind());
		if (autoIndentSize > 0) {
			t.writerUtil.indent();
		}
		t.userCode(node, code , null);
	}
	
	/**
	 * In headers, after a top-level type's declaration, this writes the definitions of static
	 * members that have an initializer but are neither defined in the header nor placed in the
	 * body. Such a member inside a single-alternative conditional holding one variable is wrapped
	 * in the same directive and an "#endif". Implementation files get the member definitions
	 * instead.
	 */
	protected void generateCompositeType(FileGenerationTask t, CPPCompositeType type) throws IOException {
		if (t.isHeader()) {
			generateCompositeTypeDecl(t, type);
			if (type.getOwnerType() == null) {
				for (CPPDeclaration decl : type.getTypeMembers()) {
					CPPVariable var;
					if (decl instanceof CPPConditionalDeclaration cond) {
						if (cond.getAlternates().size() == 1
								&& cond.getAlternates().get(0).getDeclarations().size() == 1
								&& cond.getAlternates().get(0).getDeclarations().get(0) instanceof CPPVariable) {
							var = (CPPVariable) cond.getAlternates().get(0).getDeclarations().get(0);
							if (!var.isDefinitionInHeader() && !var.isInBody() && var.isStatic()
									&& var.getInitialValue() != null) {
								t.writerUtil.write("#");
								t.writerUtil.write(cond.getAlternates().get(0).getKind().toString());
								t.writerUtil.space();
								t.writerUtil.write(cond.getAlternates().get(0).getCondition());
								t.writerUtil.newLine();
								generateVariableDeclImpl(t, var);
								t.endif();
							}
						}
					}
					if (decl instanceof CPPVariable) {
						var = (CPPVariable) decl;
						if (!var.isDefinitionInHeader() && !var.isInBody() && var.isStatic()
								&& var.getInitialValue() != null) {
							generateVariableDeclImpl(t, var);
						}
					}
				}
			}
		}
		if (t.isImplementation()) {
			generateCompositeTypeImpl(t, type);
		}		
	}
	
	/**
	 * Writes "template<...> kind [[attrs]] Name final : bases { members }", with local macros
	 * defined before and undefined after. Member visibility starts at private for classes and
	 * public otherwise, so labels appear only where a member differs. The outer visibility is
	 * restored afterwards for nested types.
	 */
	protected void generateCompositeTypeDecl(FileGenerationTask t, CPPCompositeType type) throws IOException {
		if (isOwnedByType(type)) {
			t.visiblity(type.getVisibility());
		}
		generateDeclarations(t, type.getLocalMacros());
		t.documentation(type.getHeaderDocumentation());
		t.sourceName(type, SourceElement.RegionKind.DECLARATION);
		t.writerUtil.indent();
		generateTemplateParameters(t, type.getTemplateFormals(), true);
		t.writerUtil.write(type.getKind().getName());
		t.writerUtil.space();
		writeAttributes(t, type);
		t.name(type);
		t.writerUtil.writeIf(type.isFinal(), " final");
		t.writerUtil.writeIfNotEmpty(type.getBases(), " : ");
		final ListRule<CPPInheritance> rule = new ListRule<CPPInheritance>() {
			// Computed once for the rule. When any base has documentation, every base goes on its
			// own indented line after its comment.
			final boolean hasDoc;
			{
				this.hasDoc = WriterUtils.hasNonEmptyDoc(type.getBases());
			}
			public void apply(CPPInheritance inh) throws IOException {
				final int indent = t.out.getIndentLevel();
				if(hasDoc) {
					t.out.incIndent();
					t.writerUtil.newLine();
					t.documentation(inh.getDocumentation());
					t.writerUtil.indent();					
				}
				final CPPVisibility vis = inh.getVisibility();
				if (vis != CPPVisibility.UNSPECIFIED) {
					t.writerUtil.write(vis.getName());
					t.writerUtil.space();
				}
				if (inh.isVirtual()) {
					t.writerUtil.write("virtual ");
				}
				t.typedDecl(inh, inh.getBase(), null);
				if(hasDoc) {
					t.out.setIndentLevel(indent);
				}
			}
		};
		t.apply(type.getBases(), rule, ", ");
		t.writerUtil.newLine();
		t.writerUtil.beginBlock();
		t.enterScope(type);
		final CPPVisibility oldVis = t.getVisibility();
		if (type.getKind() == CPPCompositeTypeKind.CLASS) {
			t.setVisibility(CPPVisibility.PRIVATE);
		} else {			
			t.setVisibility(CPPVisibility.PUBLIC);
		}
		generateDeclarations(t, type.getTypeMembers());
		t.leaveScope();
		t.writerUtil.endBlock(true);
		for (CPPMacro macro : type.getLocalMacros()) {
			t.writerUtil.write("#undef ");
			t.writerUtil.write(macro.getName());
			t.writerUtil.newLine();
		}		
		t.setVisibility(oldVis);
	}
	
	/**
	 * Local macros are read only when set, defined before the member definitions and undefined
	 * after them.
	 */
	protected void generateCompositeTypeImpl(FileGenerationTask t, CPPCompositeType decl) throws IOException {
		List<CPPMacro> macros;
		if (decl.eIsSet(CPPPackage.Literals.CPP_COMPOSITE_TYPE__LOCAL_MACROS)) {
			macros = decl.getLocalMacros();
		} else {
			macros = Collections.emptyList();
		}
		t.sourceName(decl, SourceElement.RegionKind.DECLARATION);
		for (CPPMacro macro : macros) {
			generateMacroDecl(t, macro);
		}
		generateDeclarations(t, decl.getTypeMembers());
		for (CPPMacro macro : macros) {
			t.writerUtil.write("#undef ");
			t.writerUtil.write(macro.getName());
			t.writerUtil.newLine();
		}
	}
	
	/**
	 * Writes one "template<...> " header per list, in list order, for nested templates. Default
	 * values are written only in the declaration region.
	 */
	protected void generateAllTemplateParameters(FileGenerationTask t, List<List<CPPTemplateParameter>> decls) throws IOException {
		if (decls == null) {
			return;
		}
		for (List<? extends CPPTemplateParameter> it : decls) {
			t.writerUtil.write("template<");
			final ListRule<CPPTemplateParameter> rule = new ListRule<CPPTemplateParameter>() {
				public void apply(CPPTemplateParameter param) throws IOException {
					if (param instanceof CPPTemplateTypeParameter) {
						final CPPTemplateTypeParameter tp = (CPPTemplateTypeParameter) param;
						t.writerUtil.write("typename ");
						t.name(param);
						if (t.isDeclarationRegion()) {
							if (tp.getDefaultType() != null) {
								t.writerUtil.write(" = ");
								t.typedDecl(tp, tp.getDefaultType(), null);
							}
						}
					} else if (param instanceof CPPTemplateValueParameter) {
						final CPPTemplateValueParameter vp = (CPPTemplateValueParameter) param;
						t.typedDecl(vp, vp.getType(), vp.getName());
						if (t.isDeclarationRegion()) {
							if (isNotEmpty(vp.getDefaultValue())) {
								t.writerUtil.write(" = ");
								t.writerUtil.write(vp.getDefaultValue());
							}
						}
					}
				}
			};
			t.apply(it, rule, ", ");
			t.writerUtil.write(" > ");
		}
	}
	
	/**
	 * Writes a single template header; typename T with default int and int N give
	 * "template<typename T = int, int N > ". An empty list writes nothing. Defaults need both
	 * genDefaultValue and the declaration region.
	 */
	protected void generateTemplateParameters(FileGenerationTask t, List<? extends CPPTemplateParameter> decls, boolean genDefaultValue) throws IOException {
		if (decls.isEmpty()) {
			return;
		}
		t.writerUtil.write("template<");
		final ListRule<CPPTemplateParameter> rule = new ListRule<CPPTemplateParameter>() {
			public void apply(CPPTemplateParameter param) throws IOException {
				if (param instanceof CPPTemplateTypeParameter) {
					final CPPTemplateTypeParameter tp = (CPPTemplateTypeParameter) param;
					t.writerUtil.write("typename ");
					t.name(param);
					if (genDefaultValue && t.isDeclarationRegion()) {
						if (tp.getDefaultType() != null) {
							t.writerUtil.write(" = ");
							t.typedDecl(tp, tp.getDefaultType(), null);
						}
					}
				} else if (param instanceof CPPTemplateValueParameter) {
					final CPPTemplateValueParameter vp = (CPPTemplateValueParameter) param;
					t.typedDecl(vp, vp.getType(), vp.getName());
					if (genDefaultValue) {
						if (t.isDeclarationRegion()) {
							if (isNotEmpty(vp.getDefaultValue())) {
								t.writerUtil.write(" = ");
								t.writerUtil.write(vp.getDefaultValue());
					}}}}
			}
		};
		t.apply(decls, rule, ", ");
		t.writerUtil.write(" > ");
	}
	
	/**
	 * Writes "typedef type name" with the documentation matching the file type.
	 */
	protected void generateTypedefDecl(FileGenerationTask t, CPPTypedef decl) throws IOException {
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(t.isHeader() ? decl.getHeaderDocumentation() : decl.getBodyDocumentation());
		t.sourceName(decl, t.getDefaultRegionKind());
		writeAttributes(t, decl);
		t.writerUtil.write("typedef ");
		t.typedDecl(decl, decl.getType(), decl.getName());
		t.writerUtil.endStmt();
	}
	
	/**
	 * Writes "using Name [[attrs]] = type" after the template header. The name or the type is left
	 * out when empty.
	 */
	protected void generateAliasTypeDecl(FileGenerationTask t, CPPTypeAlias decl) throws IOException {
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(t.isHeader() ? decl.getHeaderDocumentation() : decl.getBodyDocumentation());
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		t.sourceName(decl, t.getDefaultRegionKind());
		t.writerUtil.write("using ");
		if (isNotEmpty(decl.getName())) {
			t.name(decl);
			writeAttributes(t, decl);
		}
		if (isNotEmpty(decl.getType())) {
			t.writerUtil.write(" = ");
			t.writerUtil.write(decl.getType());
		}
		t.writerUtil.endStmt();
	}

	/**
	 * Writes "[[a, b]]". Enums, enum literals and aliases get a space before it, because it
	 * follows their keyword or name. Other nodes get a space after it, because it precedes the
	 * declaration, as in "[[maybe_unused]] int x".
	 */
	protected void writeAttributes(FileGenerationTask t, CPPNamedNode namedNode) throws IOException {
		if(namedNode.getAttributes().isEmpty()) {
			return;
		}
		boolean spaceBefore = namedNode instanceof CPPEnum || namedNode instanceof CPPEnumLiteral
				|| namedNode instanceof CPPTypeAlias;		
		if (spaceBefore) {
			t.writerUtil.space();
		}
		t.writerUtil.write("[[");
		int i = 0;
		for (String attr : namedNode.getAttributes()) {
			if (i > 0) {
				t.writerUtil.write(", ");
			}
			t.writerUtil.write(attr);
			i++;
		}
		t.writerUtil.write("]]");
		if (!spaceBefore) {
			t.writerUtil.space();
		}
	}

	/**
	 * Walks the resource tree breadth-first from the workspace through projects and folders,
	 * returning source files in that order. Other resources are ignored.
	 */
	protected static List<CPPSourceFile> getSourceFiles(CPPWorkspace workspace) {
		List<CPPSourceFile> result = new ArrayList<>();
		Deque<Object> deque = new ArrayDeque<>();
		deque.add(workspace);
		while(!deque.isEmpty()) {
			Object curr = deque.poll();
			if (curr instanceof CPPWorkspace) {
				deque.addAll(((CPPWorkspace)curr).getResources());
			} else if (curr instanceof CPPProject) {
				deque.addAll(((CPPProject)curr).getResources());
			} else if (curr instanceof CPPFolder) {
				deque.addAll(((CPPFolder)curr).getResources());
			} else if (curr instanceof CPPSourceFile) {
				result.add((CPPSourceFile)curr);
			}
		}
		return result;
	}
	
	/**
	 * Returns a path only when a header is needed. The name is the fully qualified name plus "."
	 * and the header extension, resolved in the parent directory of the project path, or under
	 * outputLocation when there is no project path. An invalid path gives null, and prepareTasks
	 * then creates no header task.
	 */
	protected Path getHeaderFile(CPPSourceFile file) {
		if (needHeaderFile(file)) {
			final String fileName = file.getFullyQualifiedName() + "." + file.getHeaderExtension();
			final Path locationPath = getProjectPath(file);
			if (locationPath != null) {
				try {
					return Paths.get(locationPath.getParent().toString(), fileName);
				} catch (InvalidPathException e) {
					return null;
				}	
			} else if (outputLocation != null) {
				return outputLocation.resolve(fileName);
			}
		}
		return null;
	}

	/**
	 * Same resolution as getHeaderFile, using the body extension.
	 */
	protected Path getImplFile(CPPSourceFile file) {
		if (needImplFile(file)) {
			final String fileName = file.getFullyQualifiedName() + "." + file.getBodyExtension();
			final Path locationPath = getProjectPath(file);
			if (locationPath != null) {
				try {
					return Paths.get(locationPath.getParent().toString(), fileName);
				} catch (InvalidPathException e) {
					return null;
				}	
			} else if (outputLocation != null) {
				return outputLocation.resolve(fileName);
			}
		}
		return null;
	}
	
	/**
	 * A file-location extension on the project is used first, then the project name under
	 * outputLocation. Returns null when neither is available.
	 */
	protected Path getProjectPath(CPPSourceFile file) {
		final CPPProject cppProject = file.getProject();
		if (cppProject == null) {
			return null;
		}
		final URI locationURI = CppTargetLocationExtention.getLocation(cppProject);
		if (locationURI != null && locationURI.isFile()) {
			return Paths.get(locationURI.toFileString());
		} else if (outputLocation != null) {
			return outputLocation.resolve(cppProject.getName());
		}
		return null;
	}
	
	protected void configureProject(Path path) {

	}

	/**
	 * Resets the collected statuses; must run before addStatus.
	 */
	protected void preGenerate() {
		this.multiStatus = new MultiStatus("cpp.gen", 0, "", null);
	}

	/**
	 * Overridable hook deciding whether a header task is created.
	 */
	protected boolean needHeaderFile(CPPSourceFile file) {
		return FileGenerationExtension.generateHeader(file);
	}
	
	protected boolean needImplFile(CPPSourceFile file) {
		return FileGenerationExtension.generateImplementation(file);
	}
	
	public IStatus createFailedStatus(String msg, Throwable e) {
		Status status = new Status(IStatus.ERROR, "cpp.gen", msg, e);
		return status;
	}

	public IStatus createCancelStatus(String msg) {
		Status status = new Status(IStatus.CANCEL, "cpp.gen", msg);
		return status;
	}

	protected void addStatus(IStatus status) {
		this.multiStatus.merge(status);
	}

	/**
	 * Determines number of spaces to use then auto-indenting user code lines.
	 * 
	 * @return indentation size or zero if no indentation should be applied
	 */
	private int getAutoIndentSize() {
		return -1;
	}

	/**
	 * Called before each declaration, statement and expression. call() turns an
	 * OperationCanceledException thrown here into a CANCEL status.
	 */
	void checkCanceled() {
	}
	
	static boolean isNotEmpty(final String s) {
		if (s != null && s.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Text of a raw constructor initializer, and whether a ":" line must be written before it.
	 */
	static class ConstrInitInfo {
		public final String text;
		public final boolean needColon;
		public ConstrInitInfo(String text, boolean needColon) {
			this.text = text;
			this.needColon = needColon;
		}
	}

	static ConstrInitInfo getConstructorInitializer(CPPUserCode code) {
		final String text = code.getText();
		if (text == null || text.length() == 0) {
			return new ConstrInitInfo(text, false);
		}
		if (text.charAt(0) == '@') {
			return new ConstrInitInfo(text.substring(1), true);
		}
		return new ConstrInitInfo(text, false);
	}

	/**
	 * Returns v cast to the caller's expected type when cond holds, else null. The cast is
	 * unchecked, so a wrong type fails only where the result is used.
	 */
	static <T extends CPPExpression> T asExpr(boolean cond, CPPExpression v) {
		return cond ? (T) v : null;
	}
	
	static boolean isEmpty(final Collection<?> c) {
		if (c == null || c.isEmpty()) {
			return true;
		}
		return false;
	}
	
	static boolean isEmpty(final String s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Membership is decided by CppModelUtil.getOwnerType.
	 */
	static boolean isOwnedByType(final CPPDeclaration node) {
		if (CppModelUtil.getOwnerType(node) != null) {
			return true;
		}
		return false;
	}
	
	static boolean isNotOwnedByType(final CPPDeclaration node) {
		if (CppModelUtil.getOwnerType(node) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Trims the string and returns null for null input.
	 */
	static String trim(String s) {
		return (s != null) ? s.trim() : null;
	}

	/**
	 * Prefix set before an expression and consumed by exprLeader in the next expression writer.
	 */
	static enum ExprLeader {
		Indent,
		Comma
	}

	static CPPDeclaration getTypeDescriptor(final CPPNode node) {
		return TypeDescriptorExtension.getTypeDescriptor(node);
	}
	
	@Override
	public int getNumberOfWrittenFiles() {
		return writtenFiles.get();
	}

	/**
	 * Null paths are ignored. Files added here survive cleanupProjects.
	 */
	protected void addAffectedFile(Path path) {
		if (path != null) {
			this.affectedFiles.add(path);
		}
	}
	
	/**
	 * Marks a source file's header and implementation as kept without generating them, so cleanup
	 * does not delete them.
	 */
	public void addAffectedFiles(CPPSourceFile file) {
		addAffectedFile(getHeaderFile(file));
		addAffectedFile(getImplFile(file));
	}
}
