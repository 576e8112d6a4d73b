package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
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
import com.ibm.xtools.modelcompiler.models.cpp.mapping.ChecksumHelper;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.ISourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement.RegionKind;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPTypeWriter;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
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

/**
 * One writer instance serves a whole run: per-run sets such as generatedProjects, affectedFiles
 * and sourceFilesExtension keep growing across calls to generate or generateFiles, while the
 * per-file state lives in FileGenerationTask.
 */
public class CPPSourceWriter implements ICPPSourceWriter {
	
	/**
	 * Prefix of the single comment line that sourceName writes before a model element's source
	 * name, for example "// ELEMENT: " followed by that name.
	 */
	static final String SourceElementNamePrefix = "// ELEMENT: ";
	
	/**
	 * Opening marker written by userCodeStart before a user-code region, followed by the source id
	 * and an optional "|qualifier"; UserCodeEnd closes the region.
	 */
	static final String UserCodeStart = "//{{{USR";
	
	static final String UserCodeEnd = "//}}}USR";

	/**
	 * Used in place of UserCodeStart/UserCodeEnd when isTCCode recognizes the node's source
	 * element class.
	 */
	static final String CommonPrefaceCodeStart = "//TC Common Preface";
	
	static final String CommonPrefaceCodeEnd = "//TC Common Preface End";

	public static String encodeFileIndentationInfo(int[] info, String prefix, String suffix) {
		if (info == null || info.length != 2) {
			return encodeFileIndentationInfo(defaultIndent, prefix, suffix);
		}
		StringBuffer sb = new StringBuffer();
		if (prefix != null) {
			sb.append(prefix);
		}
		sb.append(';');
		sb.append(indentSize).append(':').append(' ').append(String.valueOf(info[0]));
		sb.append(';');
		// The second entry is compared as a character code; only a tab selects the tab tag, and
		// every other value, including an unexpected one, is encoded as a space.
		switch (info[1]) {
		case '\t':
			sb.append(indentCharTab).append(';');
			break;
		case ' ':
			sb.append(indentCharSpace).append(';');
			break;
		default:
			sb.append(indentCharSpace).append(';');
		}
		if (suffix != null) {
			sb.append(suffix);
		}
		return sb.toString();
	}
	
	/**
	 * Keys written into the encoded indentation text; indentSize is followed by ": " and the
	 * numeric size.
	 */
	static final String indentCharTab = "rt-indent-char-tab";

	static final String indentCharSpace = "rt-indent-char-sp";

	static final String indentSize = "rt-indent";

	/**
	 * Indentation pairs use the layout {size, character code}, the same layout
	 * encodeFileIndentationInfo reads; this one is its fallback.
	 */
	public final static int[] defaultIndent = new int[] { 4, (int) ' ' };
	
	/**
	 * Zero-width indentation in the same {size, character code} layout.
	 */
	public final static int[] noIndent = new int[] { 0, (int) ' '};

	protected void init() {
		autoIndentSize = getAutoIndentSize();
		if (autoIndentSize > 0) {
			StringBuilder sb = new StringBuilder( autoIndentSize);
			for (int i = 0; i < autoIndentSize; i++) {
				sb.append(' ');
			}
			indent = sb.toString();
		}
		indentInfo = encodeFileIndentationInfo(new int[] {
			autoIndentSize > 0 ? autoIndentSize : 0,
			(int)' '
		}, "/* ", " */");
	}


	/**
	 * Resets multiStatus before any task can report, then generates each workspace in order; each
	 * workspace's batch is followed by its own cleanup pass, and the returned status holds the
	 * failures of all batches.
	 */
	@Override
	public IStatus generate(List<CPPWorkspace> workspaces) throws IOException {
		this.workspaces = workspaces;
		preGenerate();
		for (CPPWorkspace ws : workspaces) {
			generate(ws);
		}
		return multiStatus;
	}

	/**
	 * Tasks are prepared before preGenerate so that project folders and file extensions are
	 * recorded first; unlike generate, this path reports no status to the caller (failures stay in
	 * multiStatus) and finishes by asking refactorData, when set, to finalize its sources.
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
	 * Flattens the workspace tree into its source files and runs them as one parallel batch.
	 */
	protected void generate(CPPWorkspace ws) throws IOException {
		List<CPPSourceFile> sourceFiles = getSourceFiles(ws);
		List<FileGenerationTask> tasks = prepareTasks(sourceFiles);
		executeGenerationTasks(tasks);
	}

	/**
	 * invokeAll blocks until every task has finished; each task converts its own exceptions into a
	 * returned status, so the catch here covers failures of the pool, of reading a Future, or of
	 * the cleanup. Cleanup runs only after all results were read, and scopeCache is cleared in
	 * every case so cached scopes do not outlive the batch.
	 */
	protected void executeGenerationTasks(List<FileGenerationTask> tasks) {
		try {
			List<Future<IStatus>> result = ForkJoinPool.commonPool().invokeAll(tasks);
			for (int i = 0; i < result.size(); ++i) {
				Future<IStatus> f = result.get(i);
				// Each Future is already complete, so both get() calls return the same status;
				// only non-OK results are merged.
				if (!f.get().isOK()) {
					addStatus(f.get());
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
	 * For every project folder recorded in prepareTasks, one parallel task lists the folder's
	 * direct entries (Files.list does not descend), keeps those whose extension was seen during
	 * preparation, and deletes any that no task of this run marked as affected. Example: a folder
	 * holding A.h, A.cpp and Old.h, with only A.h and A.cpp affected, loses Old.h and the reported
	 * count is 1.
	 */
	protected void cleanupProjects() {
		if(!doCleanupProjects) return;
		List<Callable<Boolean>> tasks = new ArrayList<>();
		messages.formatInfo("Cleaning up generated projects from obsolete files");
		// Shared by the concurrently running per-project tasks, hence atomic.
		AtomicInteger counter = new AtomicInteger(0);
		generatedProjects.forEach(p -> {
			tasks.add(() -> {
				// Candidates are collected first and deleted after the listing stream has been
				// consumed, so the folder is not changed while it is being listed.
				List<Path> toRemove = new ArrayList<>();
				try (Stream<Path> files = Files.list(p)) {
					files.filter(f -> isSourceFile(f))
					 	.forEach(f -> {
					 		if (!affectedFiles.contains(f)) {
					 			toRemove.add(f);
					 			if (refactorData != null) {
					 				refactorData.addRemovedFile(f);
					 			}
					 		}
					 	});
					for (Path f : toRemove) {
						// Counted before the delete attempt, so a file that vanished in between
						// still adds to the reported number.
						counter.incrementAndGet();
						Files.deleteIfExists(f);
					}
				}
				catch (IOException e) {
				}
				return true;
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
	 * Matches by the suffix "." plus an extension gathered in prepareTasks. Example: "Foo.cpp"
	 * matches when "cpp" was collected, while "Foo.cpp.bak" does not.
	 */
	protected boolean isSourceFile(Path f) {
		if (f == null) {
			return false;
		}
		String name = f.getFileName().toString();
		for (String ext : sourceFilesExtension) {
			if (name.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs sequentially before any task executes, so the plain LinkedHashSets it fills are
	 * complete before the parallel tasks and the cleanup read them. Extensions and project paths
	 * are recorded for every file, including files that yield no task.
	 */
	protected List<FileGenerationTask> prepareTasks(List<CPPSourceFile> sourceFiles) throws IOException {
		List<FileGenerationTask> result = new ArrayList<>();
		for (CPPSourceFile file : sourceFiles) {
			sourceFilesExtension.add(file.getHeaderExtension());
			sourceFilesExtension.add(file.getBodyExtension());
			// A file carrying a "fileArtifact" extension gets one Artifact task with no path,
			// hence no CodeWriter; its files are written later by CPPFileArtifactWriter.
			IFileArtifact fileArtifact = (IFileArtifact)ExtensionHelper.getExtension(file, "fileArtifact");
			generatedProjects.add(getProjectPath(file));
			if (fileArtifact == null) {
				// Either path may be null when the file is configured not to produce that part or
				// when its location cannot be resolved; no task is created for a null path.
				Path header = getHeaderFile(file);
				Path impl = getImplFile(file);
				if (header != null) {
					// Constructing a task already creates its CodeWriter for the target path and
					// stores that path on the model through FileGenerationExtension.
					result.add(new FileGenerationTask(header, file, FileType.Header));
				}
				if (impl != null) {
					result.add(new FileGenerationTask(impl, file, FileType.Implementation));
				}
			}
			else {
				result.add(new FileGenerationTask(null, file, FileType.Artifact));
			}
		}
		return result;
	}

	/**
	 * After a header or implementation is written its path joins affectedFiles so that cleanup
	 * keeps it.
	 */
	protected void generateFile(FileGenerationTask task, CPPSourceFile file) throws IOException {
		switch (task.fileType) {
		case Header:
			generateHeader(task, file);
			addAffectedFile(task.file);
			break;
		case Implementation:
			generateImplementation(task, file);
			addAffectedFile(task.file);
			break;
		case Artifact:
			IFileArtifact fileArtifact = (IFileArtifact)ExtensionHelper.getExtension(file, "fileArtifact");
			// Artifact output goes through its own writer; the number of files it reports is added
			// directly to writtenFiles, because the task has no CodeWriter of its own to count,
			// and both of its paths are protected from cleanup.
			CPPFileArtifactWriter artifactWriter = new CPPFileArtifactWriter(fileArtifact, 0, writeMode, exportArt);
			artifactWriter.setLineSeparator(env.codeLineSeparator());
			artifactWriter.setRefactorData(refactorData);
			int num = artifactWriter.write();
			writtenFiles.addAndGet(num);
			addAffectedFile(fileArtifact.getHeaderFile());
			addAffectedFile(fileArtifact.getImplFile());
			break;
		}
	}

	protected void generateHeader(FileGenerationTask t, CPPSourceFile file) throws IOException {
		t.documentation(file.getHeaderDocumentation());
		String ifndef = file.getHeaderProtectionMacro();
		if (ifndef == null) {
			ifndef = file.getName() + "_" + file.getHeaderExtension();
		}
		t.ifndef(ifndef);
		t.define(ifndef, null);
		t.newLine();
		// Declarations come before the inlines because generating them is what queues the
		// out-of-class inline functions into t.inlines; both end up inside the guard.
		generateDeclarations(t, file.getDeclarations());
		generateInlines(t, file);
		t.endif(ifndef);
	}

	/**
	 * Writes the bodies queued in t.inlines after the declarations. Setting inlinesGeneration
	 * makes isDeclarationRegion false, so template default arguments are not repeated in these
	 * out-of-class definitions.
	 */
	protected void generateInlines(FileGenerationTask t, CPPSourceFile file) throws IOException {
		t.inlinesGeneration = true;
		for (CPPFunction it : t.inlines) {
			if (it instanceof CPPConstructor) {
				generateConstructorDeclInline(t, (CPPConstructor)it);
			}
			else {
				generateFunctionDeclInline(t, it);
			}
		}
		t.inlinesGeneration = false;
	}

	/**
	 * Writes "inline Owner::Name( params )" with the initializer list and body, as
	 * generateConstructorDeclImpl does for the implementation file. Parameter defaults are left
	 * out because they belong to the in-class declaration.
	 */
	protected void generateConstructorDeclInline(final FileGenerationTask t, final CPPConstructor decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, RegionKind.IMPLEMENTATION_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		// One list per enclosing template level, each becoming its own "template<...>" line, for
		// example for a member template of a class template.
		List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		t.write("inline ");
		if (decl.getPrefix() != null) {
			t.write(decl.getPrefix());
			t.space();
		}
		t.qualifiedName(decl);
		t.lbr();					
		t.space();
		// The owner type or namespace becomes the current scope only after the qualified name is
		// written, so parameter types and the body are written relative to that owner; leaveScope
		// below restores the previous scope.
		t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		t.writeIfEmpty(decl.getParameters(), "void");
		ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {					
			@Override
			public void apply(CPPFunctionParameter param) throws IOException {
				writeAttributes(t,param);
				t.typedDecl(param, param.getType(), param.getName());						
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.space();
		t.rbr();
		generateExceptions(t, decl);					
		generateConstructorBody(t, decl);
		t.leaveScope();
		t.sourceName(decl, RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);	
		t.newLine();
	}

	/**
	 * Inline counterpart of generateFunctionDeclImpl: same signature layout with a leading "inline
	 * ", but without the after-declaration comment and without the function-context push used for
	 * element tags.
	 */
	protected void generateFunctionDeclInline(final FileGenerationTask t, final CPPFunction decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, RegionKind.DEFINITION);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		t.write("inline ");
		if (decl.getPrefix() != null) {
			t.write(decl.getPrefix());
			t.space();
		}
		// "static" is written only for non-friend free functions; static members are not marked
		// static outside the class body.
		t.writeIf(decl.isStatic() && !decl.isFriend() && isNotOwnedByType(decl), "static ");
		CPPDataType returnType = decl.getReturnType();
		if (returnType != null) {
			t.typedDecl(decl, returnType, null);
			t.space();
		}
		// A friend is written by its plain name and enters no scope, so the matching leaveScope
		// below is skipped too, keeping the scope stack balanced.
		if (decl.isFriend()) {
			t.name(decl);
		}
		else {
			t.qualifiedName(decl);
			t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));			
		}
		t.lbr();					
		t.space();
		t.writeIfEmpty(decl.getParameters(), "void");
		boolean first = true;
		for (CPPFunctionParameter param : decl.getParameters()) {
			if (!first) {
				t.write(", ");
			}
			else {
				first = false;
			}
			writeAttributes(t,param);
			t.typedDecl(param, param.getType(), param.getName());						
		}
		t.space();
		t.rbr();
		t.noexceptExpr(decl);
		t.writeIf(decl.isConst(), " const");
		t.writeIf(decl.isVolatile(), " volatile");		
		generateExceptions(t, decl);					
		// Without a body the text ends as a declaration with ";"; generateStatement returns at
		// once for a null body.
		t.writeIf(decl.getBody() == null, ";");
		t.newLine();
		generateStatement(t, decl.getBody());
		// Local macros defined before the signature are undefined after the body so they do not
		// leak into later declarations.
		for (CPPMacro m : decl.getLocalMacros()) {
			t.write("#undef ");
			t.write(m.getName());
			t.newLine();
		}
		if (!decl.isFriend()) {
			t.leaveScope();
		}
		t.sourceName(decl, RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);
		t.newLine();
	}

	protected void generateImplementation(FileGenerationTask t, CPPSourceFile file) throws IOException {
		t.documentation(file.getBodyDocumentation());
		generateDeclarations(t, file.getDeclarations());
	}

	/**
	 * Header pass: before each declaration its type descriptor, when present and placed in the
	 * header, is generated first and remembered, so a declaration already written as an earlier
	 * declaration's descriptor is skipped when the loop reaches it. Only declarations flagged for
	 * the header are written.
	 */
	protected void generateDeclarations(FileGenerationTask t, final EList<? extends CPPDeclaration> declarations) throws IOException {
		if (declarations == null || declarations.isEmpty()) {
			return;
		}
		if (t.fileType == FileType.Header) {
			Set<CPPDeclaration> processedTypeDescriptors = new HashSet<>();
			for (CPPDeclaration it : declarations) {
				if (processedTypeDescriptors.contains(it)) {
					continue;
				}
				CPPDeclaration typeDescriptor = getTypeDescriptor(it);
				if (typeDescriptor != null && typeDescriptor.isInHeader()) {
					generateDeclaration(t, typeDescriptor);
					processedTypeDescriptors.add(typeDescriptor);
				}
				if (it.isInHeader()) {
					generateDeclaration(t, it);					
				}
			}
		}
		else if (t.fileType == FileType.Implementation) {
			// State of the leading include block in the implementation file: 0 before any include,
			// 1 inside the leading run of includes, 2 at the first declaration after it, and 3
			// once a blank line has been written. Example: [include, include, variable] puts one
			// blank line before the variable; if the first body declaration is not an include the
			// state stays 0 and no blank line is added.
			int includeSection = 0;
			for (CPPDeclaration it : declarations) {
				if (!it.isInBody()) {
					continue;
				}
				if (includeSection == 0 && it instanceof CPPInclude) {
					includeSection = 1;
				}
				if (includeSection == 1 && !(it instanceof CPPInclude)) {
					includeSection = 2;
				}
				if (includeSection == 2) {
					t.newLine();
					includeSection = 3;
				}
				generateDeclaration(t, it);
			}
		}
		else {
			// Artifact tasks never reach this method, because generateFile handles them
			// separately.
			throw new IllegalStateException("Unexpected file type");
		}
	}

	/**
	 * Dispatch on the model type; order matters because a CPPConstructor is also a CPPFunction and
	 * must be routed to the constructor writer. A declaration of any other type is written as its
	 * EClass name on a line of its own.
	 */
	protected void generateDeclaration(FileGenerationTask t, CPPDeclaration decl) throws IOException {
		checkCanceled();
		if (decl instanceof CPPConditionalDeclaration) {
			generateConditionalDecl(t, (CPPConditionalDeclaration)decl);
		}
		else if (decl instanceof CPPPragma) {
			generatePragmaDecl(t, (CPPPragma)decl);				
		}
		else if (decl instanceof CPPInclude) {
			generateIncludeDecl(t, (CPPInclude)decl);
		}
		else if (decl instanceof CPPUserDeclaration) {
			generateUserDecl(t, (CPPUserDeclaration)decl);
		}
		else if (decl instanceof CPPCompositeType) {
			generateCompositeType(t, (CPPCompositeType)decl);
		}
		else if (decl instanceof CPPMacro) {
			generateMacroDecl(t, (CPPMacro)decl);
		}
		else if (decl instanceof CPPFunction && !(decl instanceof CPPConstructor)) {
			generateFunctionDecl(t, (CPPFunction)decl);
			
		}
		else if (decl instanceof CPPConstructor) {
			generateConstructorDecl(t, (CPPConstructor)decl);
		}
		else if (decl instanceof CPPVariable) {
			generateVariableDecl(t, (CPPVariable)decl);
		}
		else if (decl instanceof CPPTypedef) {
			generateTypedefDecl(t, (CPPTypedef)decl);
		}
		else if(decl instanceof CPPEnum) {
			generateEnumDecl(t, (CPPEnum)decl);
		}
		else if(decl instanceof CPPTypeAlias) {
			generateAliasTypeDecl(t, (CPPTypeAlias)decl);
		}	else if (decl instanceof CPPForwardDeclaration) {
			generateForwardDecl(t, (CPPForwardDeclaration)decl);
		} else {
			t.write(decl.eClass().getName());
			t.newLine();
		}
	}
	
	/**
	 * Writes a forward declaration such as "class Foo;" with any template header, or "enum class
	 * Color : int;" for a scoped enum with an underlying type; any other type writes nothing.
	 */
	protected void generateForwardDecl(FileGenerationTask t, CPPForwardDeclaration decl) throws IOException {
		CPPUserDefinedType type = decl.getType();
		String kind = null;
		if (type instanceof CPPCompositeType) {
			generateTemplateParameters(t, ((CPPCompositeType)type).getTemplateFormals(), true);
			kind = ((CPPCompositeType)type).getKind().getName();
		} else if (type instanceof CPPEnum) {
			kind = "enum";
			if (((CPPEnum)type).isScoped()) {
				kind += " class";
			}
		} else return;
		t.write(kind);
		t.space();
		t.typedDecl(decl, type, null);
		if (type instanceof CPPEnum && isNotEmpty(((CPPEnum)type).getType())) {
			t.space();
			t.write(":");
			t.space();
			t.write(((CPPEnum)type).getType());
		}
		t.endStmt();
	}
	
	/**
	 * Writes "enum [class] [[attrs]] Name : Type { ... };" with one literal per line. The ", "
	 * separator is written after a literal's documentation and preface but before its name, so
	 * from the second literal on it starts the line: A = 1 then ", B".
	 */
	protected void generateEnumDecl(FileGenerationTask t, CPPEnum decl) throws IOException {
		// Only enums nested in a type emit an access label; namespace-level enums have none.
		if(isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, RegionKind.DECLARATION);
		t.write("enum");
		if (decl.isScoped()) {
			t.write(" class");
		}
		writeAttributes(t,decl);
		if(isNotEmpty(decl.getName())) {
			t.space();
			t.name(decl);
		}
		if(isNotEmpty(decl.getType())) {
			t.write(" : ");
			t.write(decl.getType());
		}
		t.newLine();
		t.beginBlock();
		boolean isFirst = true;
		for(CPPEnumLiteral lit : decl.getLiterals()) {
			t.documentation(lit.getHeaderDocumentation());
			t.userCodeIfNotEmpty(lit, lit.getHeaderPreface(), RegionKind.HEADER_PREFACE);
			if(isFirst) {
				isFirst = false;
			} else {
				t.write(", ");
			}
			t.name(lit);
			writeAttributes(t,lit);
			if(isNotEmpty(lit.getValue())) {
				t.write(" = ");
				t.write(lit.getValue());
			}
			t.newLine();
			t.userCodeIfNotEmpty(lit, lit.getHeaderEnding(), RegionKind.HEADER_ENDING);
		}
		t.endBlockNoNewLine(true);
	}

	/**
	 * Inline variables are fully defined in the header, so the implementation file gets nothing
	 * for them.
	 */
	protected void generateVariableDecl(FileGenerationTask t, CPPVariable decl) throws IOException {
		if (t.isHeader()) {
			generateVariableDeclHeader(t, decl);
		}
		else if (t.isImplementation() && !CppModifierExtention.isInline(decl)) {
			generateVariableDeclImpl(t, decl);
		}
	}

	/**
	 * Namespace-level variables defined in the body, and explicitly extern ones, are declared
	 * "extern" here so the header only declares them. An initializer is written only when the
	 * definition belongs in the header: "( a, b )" for construct-instance variables, otherwise " =
	 * x" or, with the brace modifier, " { x } ".
	 */
	protected void generateVariableDeclHeader(FileGenerationTask t, CPPVariable decl) throws IOException {
		boolean isOwnedByType = isOwnedByType(decl);
		boolean isInlineModifier = CppModifierExtention.isInline(decl);
		boolean isConstExpr = CppModifierExtention.isConstExpr(decl);
		if (isOwnedByType) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), RegionKind.HEADER_PREFACE);
		writeAttributes(t,decl);
		t.writeIf( (!isOwnedByType && decl.isInBody()) || decl.isExtern(), "extern ");
		t.writeIf(decl.isStatic(), "static ");
		t.writeIf(isInlineModifier, "inline ");
		t.writeIf(decl.isMutable(), "mutable ");
		t.writeIf(isConstExpr, "constexpr ");
		t.typedDecl(decl, decl.getType(), decl.getName());
		// A bit-field width that is only whitespace trims to empty and is skipped.
		String bitfiedlSize = trim(decl.getBitFieldSize());
		if(!isEmpty(bitfiedlSize)) {
			t.write(" : ");
			t.write(bitfiedlSize);
		}
		CPPExpression init = decl.isDefinitionInHeader() ? decl.getInitialValue() : null;
		if (init != null) {
			if(decl.isConstructInstance()) {
				if(init instanceof CPPCompositeExpression) {
					t.lbr();
					t.space();
					generateExpressionList(t, ((CPPCompositeExpression)init).getExpressions());
					t.space();
					t.rbr();
				} else {
					t.lbr();
					t.space();
					generateExpression(t, init);
					t.space();
					t.rbr();
				}
			} else {
				if(CppModifierExtention.Modifiers.Initializer_Brace.isSet(decl)) {
					t.write(" {");
				} else {
					t.write(" =");
				}				
				// A composite initializer starts on its own indented line; any other expression
				// follows after a space.
				if (init instanceof CPPCompositeExpression) {
					t.newLine();
					t.indent();
				} else {
					t.space();
				}
				generateExpression(t, init);
				// When raw initializer text ends in a "//" comment, a line break is inserted so
				// the closing ";" from endStmt is not swallowed by the comment.
				if((init instanceof CPPRawExpression)
					&& hasCommentInLastLine( (((CPPRawExpression)init).getText()))) {
					t.newLine();
				}
				if(CppModifierExtention.Modifiers.Initializer_Brace.isSet(decl)) {
					t.write(" } ");
				}
			}
		}
		t.endStmt();
		t.sourceName(decl, RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), RegionKind.HEADER_ENDING);
	}

	/**
	 * Takes the last "\n"-separated line (reduce keeps the right-hand element) and reports whether
	 * it contains "//" anywhere, including inside a string literal. Example: "1 // one" gives
	 * true; "x // c\n" also gives true because split drops the trailing empty string; an empty
	 * string gives false.
	 */
	private boolean hasCommentInLastLine(String value) {
		String lastLine = Arrays.stream(value.split("\n"))
				                .reduce( (l,r) -> r)
				                .orElse("");
		Pattern pattern = Pattern.compile("(?://).*",Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(lastLine);
		if(matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the out-of-class definition "Type Owner::name = init;". Non-static members are
	 * skipped, since they are only declared inside their class. This is also called from the
	 * header pass of generateCompositeType for static members that have no other place to be
	 * defined.
	 */
	protected void generateVariableDeclImpl(FileGenerationTask t, CPPVariable decl) throws IOException {
		if (isOwnedByType(decl) && !decl.isStatic()) {
			return;
		}
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		t.writeIf(decl.isExtern(), "extern ");
		t.writeIf(decl.isStatic() && isNotOwnedByType(decl), "static ");
		t.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
		CPPCompositeType ownerType = CppModelUtil.getOwnerType(decl);
		if (ownerType != null) {
			List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(ownerType);
			for (List<CPPTemplateParameter> it : formals) {
				// Defaults in these template headers are passed as allowed only when the variable
				// is not in the header, and they additionally need a declaration region.
				generateTemplateParameters(t, it, !decl.isInHeader());
			}
		}
		t.typedDecl(decl, decl.getType(), decl.getFullyQualifiedName());
		CPPExpression init = decl.getInitialValue();
		// A header-defined initializer was already written in the declaration; the owner type is
		// made the current scope so that type names in the initializer are written relative to it.
		if (init != null && !decl.isDefinitionInHeader()) {
			t.enterScope(ownerType);
			if(decl.isConstructInstance()) {
				if (init instanceof CPPCompositeExpression) {
					boolean first = true;
					for (CPPExpression actual : ((CPPCompositeExpression)init).getExpressions()) {
						if (first) {
							first = false;
							t.write("( ");
						} else {
							t.write(", ");
						}
						generateExpression(t, actual);
					}
					// An empty composite gives "()"; otherwise the list is closed. Example: two
					// expressions a and b give "( a, b )".
					t.writeIf(first, "()", " )");
				} else {
					t.write("( ");
					generateExpression(t, init);
					t.write(" )");
				}
			} else {
				t.write(" =");
				if (init instanceof CPPCompositeExpression) {
					t.newLine();
				} else {
					t.space();
				}
				generateExpression(t, init);
			}
			t.leaveScope();
		}
		t.endStmt();
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);
		// Inside a conditional alternate only a pending line is ended, so no blank line appears
		// before the next #elif or #endif.
		if(decl.eContainer() instanceof CPPConditionalDeclarationAlternate) {
			t.newLineIfNeeded();
		} else {
			t.newLine();
		}
	}

	protected void generateFunctionDecl(FileGenerationTask t, CPPFunction decl) throws IOException {
		if (t.isHeader()) {
			generateFunctionDeclHeader(t, decl);
		}
		if (t.isImplementation()) {
			generateFunctionDeclImpl(t, decl);
		}
	}

	/**
	 * Writes the in-class or namespace-level declaration. Free functions get 'extern "C" ' or
	 * "extern " when not inlined, otherwise "inline "; members get their specifiers in the order
	 * inline, constexpr, friend, static, explicit, virtual. A static function is never written as
	 * pure virtual, and a pure virtual one also gets "virtual".
	 */
	protected void generateFunctionDeclHeader(FileGenerationTask t, CPPFunction decl) throws IOException {
		boolean isPureVirtual = decl.isPureVirtual() && !decl.isStatic();
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), RegionKind.HEADER_PREFACE);
		writeAttributes(t,decl);
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		if (isNotOwnedByType(decl)) {
			if (decl.getInlineKind() == CPPInlineKind.NOT_INLINED) {
				t.writeIf(decl.isClinkage(), "extern \"C\" ", "extern ");
			}
			else {
				t.write("inline ");
			}					
		}
		else {
			t.writeIf(decl.getInlineKind() != CPPInlineKind.NOT_INLINED, "inline ");
			t.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
			t.writeIf(decl.isFriend(), "friend ");
			t.writeIf(decl.isStatic(), "static ");
			t.writeIf(decl.isExplicit(), "explicit ");
			t.writeIf(!decl.isStatic() && (isPureVirtual || decl.isVirtual()), "virtual ");
		}				
		if (!isEmpty(decl.getPrefix())) {
			t.write(decl.getPrefix());
			t.space();
		}
		if (decl.getReturnType() != null) {
			t.typedDecl(decl, decl.getReturnType(), null);
			t.space();
		}
		t.name(decl);
		t.lbr();					
		t.space();
		t.writeIfEmpty(decl.getParameters(), "void");
		// Parameter documentation and default values appear only here in the declaration; the
		// out-of-class definitions omit both.
		ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {					
			@Override
			public void apply(CPPFunctionParameter param) throws IOException {
				t.documentation(param);
				writeAttributes(t,param);
				t.typedDecl(param, param.getType(), param.getName());
				if (isNotEmpty(param.getDefaultValue())) {
					t.write(" = ");
					t.write(param.getDefaultValue());
					// A default value ending in a "//" comment forces a line break so the
					// following separator or ")" stays outside the comment.
					if(hasCommentInLastLine(param.getDefaultValue())) {
						t.newLine();
					}
				}
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.space();
		t.rbr();
		// noexcept handling: "true" or a blank value writes " noexcept", the value "dynamic
		// exceptions" writes nothing, and any other text is wrapped, e.g. "N > 0" gives "
		// noexcept( N > 0 )".
		t.noexceptExpr(decl);
		t.writeIf(decl.isConst(), " const");
		t.writeIf(decl.isVolatile(), " volatile");
	    t.writeIf(CppModifierExtention.isOverriden(decl), " override");
	    t.writeIf(CppModifierExtention.isFinal(decl), " final");
		generateExceptions(t, decl);
		// When "= default" or "= delete" was written the statement is already closed, so the body
		// switch below is skipped entirely.
		boolean shouldSkipBody = generateSpecialKeyWords(t,decl);
		if ( isPureVirtual )
			t.write(" = 0");
		if ( !shouldSkipBody ) {
			// NOT_INLINED writes a body only for constexpr functions (the implementation writer
			// skips those); INSIDE_CLASS writes the body in place; OUTSIDE_CLASS ends the
			// declaration with ";" and queues the function for generateInlines at the end of the
			// header.
			switch (decl.getInlineKind()) {
			case NOT_INLINED:
				if ( CppModifierExtention.isConstExpr(decl) && decl.getBody() != null ) {
					t.newLine();
					generateStatement(t, decl.getBody());
				}
				else
					t.endStmt();			
				break;
			case INSIDE_CLASS:
				if ( decl.getBody() != null ) {
					t.newLine();
					generateStatement(t, decl.getBody());
				}
				else
					t.endStmt();
				break;
			case OUTSIDE_CLASS:
				if ( decl.getBody() != null ) {
					t.inlines.add(decl);
				}
				t.endStmt();
				break;
			}
		}
		t.sourceName(decl, RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), RegionKind.HEADER_ENDING);
	}

	/**
	 * Writes "= default" or "= delete" when the corresponding modifier is set.
	 * @return true if the body must not be generated
	 */
	private boolean generateSpecialKeyWords(FileGenerationTask t, CPPNode decl) throws IOException {
		// Default is tested first, so when both modifiers are set only "= default" is written.
		// Either branch already ends the statement, so callers must not write another ";" when
		// this returns true.
		if(CppModifierExtention.Modifiers.Default.isSet(decl)) {
			t.space();
			t.write("= default");
			t.endStmt();
			return true;
		}
		if(CppModifierExtention.Modifiers.Deleted.isSet(decl)) {
			t.space();
			t.write("= delete");
			t.endStmt();
			return true;
		}
		return false;
	}

	/**
	 * Skips every function whose text is complete in the header: inlined, constexpr, defaulted or
	 * deleted. The rest get "Ret Owner::name( params )" with the body, written with the owner as
	 * the current scope.
	 */
	protected void generateFunctionDeclImpl(FileGenerationTask t, CPPFunction decl) throws IOException {
		if (decl.getInlineKind() != CPPInlineKind.NOT_INLINED || CppModifierExtention.isConstExpr(decl) ||
			CppModifierExtention.Modifiers.Default.isSet(decl) ||
			CppModifierExtention.Modifiers.Deleted.isSet(decl))
			return;
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		if (decl.getPrefix() != null) {
			t.write(decl.getPrefix());
			t.space();
		}
		t.writeIf(decl.isStatic() && !decl.isFriend() && isNotOwnedByType(decl), "static ");
		CPPDataType returnType = decl.getReturnType();
		if (returnType != null) {
			t.typedDecl(decl, returnType, null);
			t.space();
		}
		if (decl.isFriend()) {
			t.name(decl);
		}
		else {
			t.qualifiedName(decl);
			t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));			
		}
		t.lbr();					
		t.space();
		t.writeIfEmpty(decl.getParameters(), "void");
		boolean first = true;
		for (CPPFunctionParameter param : decl.getParameters()) {
			if (!first) {
				t.write(", ");
			}
			else {
				first = false;
			}
			writeAttributes(t,param);
			t.typedDecl(param, param.getType(), param.getName());						
		}
		t.space();
		t.rbr();
		// The function's after-declaration comment, when set, is written right after the closing
		// parenthesis and before any qualifiers.
		t.afterDeclarationComment(decl);
		t.noexceptExpr(decl);
		t.writeIf(decl.isConst(), " const");
		t.writeIf(decl.isVolatile(), " volatile");
		generateExceptions(t, decl);
		t.writeIf(decl.getBody() == null, ";");
		t.newLine();
		// The function is pushed as the current context while its body is written, so
		// writeElementTag can tag the body's block with the function's element name;
		// exitFunctionBody pops it again.
		t.enterFunctionBody(decl);
		generateStatement(t, decl.getBody());
		t.exitFunctionBody();
		for (CPPMacro m : decl.getLocalMacros()) {
			t.write("#undef ");
			t.write(m.getName());
			t.newLine();
		}
		if (!decl.isFriend()) {
			t.leaveScope();
		}
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);
		t.newLine();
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
	 * Constructors are always class members, so the access label is written unconditionally,
	 * unlike the function path, which checks ownership first.
	 */
	protected void generateConstructorDeclHeader(FileGenerationTask t, CPPConstructor decl) throws IOException {
		t.visiblity(decl.getVisibility());
		t.documentation(decl.getHeaderDocumentation());
		t.sourceName(decl, RegionKind.HEADER_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getHeaderPreface(), RegionKind.HEADER_PREFACE);
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		t.writeIf(decl.getInlineKind() != CPPInlineKind.NOT_INLINED, "inline ");
		t.writeIf(CppModifierExtention.isConstExpr(decl), "constexpr ");
		t.writeIf(decl.isExplicit(), "explicit ");
		if (decl.getPrefix() != null) {
			t.write(decl.getPrefix());
			t.space();			
		}
		t.name(decl);
		t.lbr();
		t.space();
		t.writeIfEmpty(decl.getParameters(), "void");
		ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {					
			@Override
			public void apply(CPPFunctionParameter param) throws IOException {
				t.documentation(param);
				writeAttributes(t,param);
				t.typedDecl(param, param.getType(), param.getName());
				if (isNotEmpty(param.getDefaultValue())) {
					t.write(" = ");
					t.write(param.getDefaultValue());
				}
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.space();
		t.rbr();
		generateExceptions(t, decl);
		boolean shouldSkipBody = generateSpecialKeyWords(t,decl);
		if ( !shouldSkipBody ) {
			switch (decl.getInlineKind()) {
			case NOT_INLINED:
				if ( CppModifierExtention.isConstExpr(decl) && decl.getBody() != null ) {
					t.newLine();
					generateConstructorBody(t, decl);				
				}
				else
					t.endStmt();			
				break;
			case INSIDE_CLASS:
				if ( decl.getBody() != null )
					generateConstructorBody(t, decl);
				else
					t.endStmt();
				break;
			// Unlike the function path, the declaration is closed before queueing; with
			// OUTSIDE_CLASS and no body, nothing is queued and no definition is written anywhere.
			case OUTSIDE_CLASS:
				t.endStmt();
				if ( decl.getBody() != null ) {
					t.addInline(decl);
				}
				break;
			}
		}
		t.sourceName(decl, RegionKind.HEADER_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getHeaderEnding(), RegionKind.HEADER_ENDING);
	}

	/**
	 * Writes the out-of-class constructor definition; constructors without a body, or whose text
	 * is complete in the header (inline, constexpr, defaulted, deleted), are skipped.
	 */
	protected void generateConstructorDeclImpl(final FileGenerationTask t, final CPPConstructor decl) throws IOException {
		if (decl.getBody() == null || decl.getInlineKind() != CPPInlineKind.NOT_INLINED 
			|| CppModifierExtention.isConstExpr(decl)
			|| CppModifierExtention.Modifiers.Default.isSet(decl)
			|| CppModifierExtention.Modifiers.Deleted.isSet(decl))
			return;
		t.documentation(decl.getBodyDocumentation());
		t.sourceName(decl, RegionKind.IMPLEMENTATION_PREFACE);
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		generateMacroDecl(t, decl.getLocalMacros());
		List<List<CPPTemplateParameter>> formals = TemplateUtil.allTemplateFormals(decl);
		if (!formals.isEmpty()) {
			generateAllTemplateParameters(t, formals);
		}
		if (decl.getPrefix() != null) {
			t.write(decl.getPrefix());
			t.space();
		}
		t.qualifiedName(decl);
		t.lbr();					
		t.space();
		t.enterScope(CppModelUtil.getOwnerTypeOrNamespace(decl));
		t.writeIfEmpty(decl.getParameters(), "void");
		ListRule<CPPFunctionParameter> rule = new ListRule<CPPFunctionParameter>() {					
			@Override
			public void apply(CPPFunctionParameter param) throws IOException {
				writeAttributes(t,param);
				t.typedDecl(param, param.getType(), param.getName());					
			}
		};
		t.apply(decl.getParameters(), rule, ", ");
		t.space();
		t.rbr();
		generateExceptions(t, decl);					
		generateConstructorBody(t, decl);
		t.leaveScope();
		t.sourceName(decl, RegionKind.IMPLEMENTATION_ENDING);
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);	
		t.newLine();
	}

	/**
	 * Writes the member initializer list one indentation level deeper, then restores the level
	 * before the body so its braces line up with the signature. A raw initializer is written as
	 * user code; otherwise base initializers come first, then part initializers.
	 */
	protected void generateConstructorBody(final FileGenerationTask t, final CPPConstructor decl) throws IOException {
		t.out.incIndent();
		final CPPUserCode userCode = decl.getRawInitializer();
		if (userCode != null) {
			ConstrInitInfo info = getConstructorInitializer(userCode);
			// A raw initializer that began with '@' needs the colon, which is written on a line of
			// its own before the text.
			if(info.needColon) {
				t.newLine();
				t.write(":");
			}
			t.newLine();
			generateUserCode(t, userCode, info.text);
		} else {
			t.newLine();
			// Structured form. Example: base B with actual 1 and member m with actual 2 give ": B(
			// 1 )" and, on the next indented line, ", m( 2 )"; the separator before the parts is
			// ", " only when at least one base initializer was written, otherwise ": ".
			t.writeIfNotEmpty(decl.getBaseInitializers(), ": ");
			ListRule<CPPBaseInitializer> rule1 = new ListRule<CPPBaseInitializer>() {
				@Override
				public void apply(CPPBaseInitializer init) throws IOException {
					t.typedDecl(decl, init.getBase(), null);
					t.lbr();
					t.space();
					boolean first = true;
					for (CPPExpression expr : init.getActuals()) {
						if (!first) {
							// Several actuals of one base initializer are written one per line,
							// separated by " ,".
							t.write(" ,");
							t.newLine();
						}
						else {
							first = false;
						}
						generateExpression(t, expr);
					}
					t.space();
					t.rbr();
					t.newLine();
				}
			};
			boolean applied =  t.apply(decl.getBaseInitializers(), rule1, ", ");
			t.indentIfNotEmpty(decl.getPartInitializers());
			t.writeIf(!isEmpty(decl.getPartInitializers()), applied ? ", " : ": ");
			ListRule<CPPPartInitializer> rule2 = new ListRule<CPPPartInitializer>() {
				@Override
				public void apply(CPPPartInitializer init) throws IOException {
					t.userCode(init.getPartName());
					// Members flagged for brace initialization get "{ ... }" instead of "( ... )".
					if(CppModifierExtention.Modifiers.Initializer_Brace.isSet(init)) {
						t.lCurlyBrace();
					} else {
						t.lbr();
					}
					t.space();
					boolean first = true;
					for (CPPExpression expr : init.getActuals()) {
						if (!first) {
							t.write(" ,");
						}
						else {
							first = false;
						}
						generateExpression(t, expr);
					}
					t.space();
					if(CppModifierExtention.Modifiers.Initializer_Brace.isSet(init)) {
						t.rCurlyBrace();
					} else {
						t.rbr();
					}
					t.newLine();
				}
			};
			applied = t.apply(decl.getPartInitializers(), rule2, ", ");
		}
		t.out.decIndent();
		generateStatement(t, decl.getBody());
	}

	/**
	 * Null statements are ignored. The composite case compares the exact EClass because switch,
	 * try and handler statements are composite subtypes that must reach their own branches; a
	 * statement of an unlisted type writes nothing.
	 */
	protected void generateStatement(FileGenerationTask t, CPPStatement decl) throws IOException {
		if ( decl == null )
			return;
		checkCanceled();
		if ( decl instanceof CPPBreak ) {
			generateCPPBreakStatement(t,(CPPBreak)decl);
		}
		else if ( decl instanceof CPPCaseLabel ) {
			generateCPPCaseLabelStatement(t,(CPPCaseLabel)decl);
		}
		else if ( decl.eClass().equals(CPPPackage.Literals.CPP_COMPOSITE_STATEMENT) ) {
			generateCPPCompositeStatement(t,(CPPCompositeStatement)decl);
		}
		else if ( decl instanceof CPPContinue ) {
			generateCPPContinueStatement(t,(CPPContinue)decl);
		}
		else if ( decl instanceof CPPDefaultLabel ) {
			generateCPPDefaultLabelStatement(t,(CPPDefaultLabel)decl);
		}
		else if ( decl instanceof CPPDoLoop ) {
			generateCPPDoLoopStatement(t,(CPPDoLoop)decl);
		}
		else if ( decl instanceof CPPExpressionStatement ) {
			generateCPPExpressionStatement(t,(CPPExpressionStatement)decl);
		}
		else if ( decl instanceof CPPForLoop ) {
			generateCPPForLoopStatement(t,(CPPForLoop)decl);
		}
		else if ( decl instanceof CPPGotoStatement ) {
			generateCPPGotoStatementStatement(t,(CPPGotoStatement)decl);
		}
		else if ( decl instanceof CPPHandlerBlock ) {
			generateCPPHandlerBlockStatement(t,(CPPHandlerBlock)decl);
		}
		else if ( decl instanceof CPPIfStatement ) {
			generateCPPIfStatementStatement(t,(CPPIfStatement)decl);
		}
		else if ( decl instanceof CPPLabeledStatement ) {
			generateCPPLabeledStatementStatement(t,(CPPLabeledStatement)decl);
		}
		else if ( decl instanceof CPPReturn ) {
			generateCPPReturnStatement(t,(CPPReturn)decl);
		}
		else if ( decl instanceof CPPSwitchStatement ) {
			generateCPPSwitchStatementStatement(t,(CPPSwitchStatement)decl);
		}
		else if ( decl instanceof CPPThrowStatement ) {
			generateCPPThrowStatementStatement(t,(CPPThrowStatement)decl);
		}
		else if ( decl instanceof CPPTryStatement ) {
			generateCPPTryStatementStatement(t,(CPPTryStatement)decl);
		}
		else if ( decl instanceof CPPUserCode ) {
			generateCPPUserCodeStatement(t,(CPPUserCode)decl);
		}
		else if ( decl instanceof CPPVariable ) {
			generateCPPVariableStatement(t,(CPPVariable)decl);
		}
		else if ( decl instanceof CPPWhileLoop ) {
			generateCPPWhileLoopStatement(t,(CPPWhileLoop)decl);
		}
	}

	protected void generateCPPBreakStatement(FileGenerationTask t, CPPBreak decl) throws IOException {
		t.write("break;");
		t.newLine();
	}

	/**
	 * A case label raises indentation for the statements that follow; the enclosing block resets
	 * it to the body level at the next label, so indentation does not grow with each label.
	 */
	protected void generateCPPCaseLabelStatement(FileGenerationTask t, CPPCaseLabel decl) throws IOException {
		t.write("case ");
		generateExpression(t, decl.getExpression());
		t.write(":");
		t.out.incIndent();
		t.newLine();		
	}

	/**
	 * True for the labels that open a new section of a switch body, telling the enclosing block to
	 * reset indentation.
	 */
	protected boolean resetIndent(CPPStatement decl) {
		if(decl instanceof CPPCaseLabel || decl instanceof CPPDefaultLabel) {
			return true;
		}
		return false;
	}

	/**
	 * With indent set, the block is opened with beginBlock and closed with "}". Without it (the
	 * switch case), "{" is written at the current level and on exit the saved level is restored,
	 * discarding whatever indentation the case labels added inside.
	 */
	protected void generateCPPCompositeStatement(FileGenerationTask t, CPPCompositeStatement decl, boolean indent) throws IOException {
		int indentLevel = t.out.getIndentLevel();
		if(indent) {
			t.beginBlock();
		} else {
			t.write("{");
			t.newLine();
		}
		t.writeElementTag(decl);
		// Body level captured after the opening brace; resetIndent returns to it at each case or
		// default label.
		int bodyIndent = t.out.getIndentLevel();
		
		for (CPPStatement it : decl.getBody()) {
			if(resetIndent(it)) {
				t.out.setIndentLevel(bodyIndent);
			}
			generateStatement(t, it);
		}
		
		if(indent) {
			t.endBlockNoNewLine(false);
		}
		else {
			t.out.setIndentLevel(indentLevel);
			t.write("}");
			t.newLine();
		}
	}

	protected void generateCPPCompositeStatement(FileGenerationTask t, CPPCompositeStatement decl) throws IOException {
		generateCPPCompositeStatement(t,decl,true);
	}

	protected void generateCPPContinueStatement(FileGenerationTask t, CPPContinue decl) throws IOException {
		t.write("continue;");
	}

	protected void generateCPPDefaultLabelStatement(FileGenerationTask t, CPPDefaultLabel decl) throws IOException {
		t.write("default:");
		t.newLine();
		t.out.incIndent();
	}

	/**
	 * The body writes its own braces; the condition line is explicitly indented before "while (".
	 */
	protected void generateCPPDoLoopStatement(FileGenerationTask t, CPPDoLoop decl) throws IOException {
		t.write("do");
		t.newLine();
		generateStatement(t,decl.getBody());
		t.indent();
		t.write("while (");
		generateExpression(t, decl.getCondition());
		t.write(" );");
	}

	protected void generateCPPExpressionStatement(FileGenerationTask t, CPPExpressionStatement decl) throws IOException {
		generateExpression(t, decl.getExpression());
		t.write(";");
		t.newLine();
	}

	/**
	 * Writes "for (" with the initializer, condition and increment separated by " ;" and closed by
	 * " )"; a missing part writes nothing. The body is indented one extra level while it is
	 * written.
	 */
	protected void generateCPPForLoopStatement(FileGenerationTask t, CPPForLoop decl) throws IOException {
		t.write("for (");
		generateExpression(t, decl.getInitializer());
		t.write(" ;");
		generateExpression(t, decl.getCondition());
		t.write(" ;");
		generateExpression(t, decl.getIncrement());
		t.write(" )");
		t.newLine();
		t.out.incIndent();
		generateStatement(t,decl.getBody());
		t.out.decIndent();
	}

	protected void generateCPPGotoStatementStatement(FileGenerationTask t, CPPGotoStatement decl) throws IOException {
		t.write("goto ");
		t.write(decl.getLabel());
		t.write(";");
	}

	/**
	 * A null exception type gives "catch (...)". The indentation level is saved and restored
	 * around the handler body.
	 */
	protected void generateCPPHandlerBlockStatement(FileGenerationTask t, CPPHandlerBlock decl) throws IOException {
		t.write("catch (");
		if(decl.getExceptionType() == null) {
			t.write("...");
		} else {
			t.typedDecl(decl, decl.getExceptionType(), decl.getExceptionName());
		}
		t.write(")");
		t.newLine();
		int indentLevel = t.out.getIndentLevel();
		generateCPPCompositeStatement(t, decl);
		t.out.setIndentLevel(indentLevel);
	}

	/**
	 * Each conditional after the first is prefixed with "else ", producing an if / else if chain.
	 * A user-expression condition is written as a user-code region starting on a new line; other
	 * conditions are written as "if( cond )".
	 */
	protected void generateCPPIfStatementStatement(FileGenerationTask t, CPPIfStatement decl) throws IOException {
		boolean first = true;
		for (CPPConditional conditional : decl.getConditionals()) {
			if (!first) {
				t.write("else ");
			}
			first = false;
			t.write("if(");
			CPPExpression expr = conditional.getCondition();
			if(expr instanceof CPPUserExpression) {
				t.newLine();
				t.userCode(expr, ((CPPUserExpression)expr).getText(), null);
			} else {
				t.space();
				generateExpression(t, conditional.getCondition());
				t.space();
			}
			t.rbr();
			t.newLine();
			boolean indent = false;
			// Bodies that are not blocks are indented one extra level for their single statement;
			// blocks manage their own indentation.
			if(!(conditional.getBody() instanceof CPPCompositeStatement)) {
				t.out.incIndent();
				indent = true;
			}
			generateStatement(t,conditional.getBody());
			if(indent) {
				t.out.decIndent();
			}
		}
		if (decl.getElse()!= null) {
			t.write("else");
			t.newLine();
			boolean indent = false;
			if(!(decl.getElse() instanceof CPPCompositeStatement)) {
				t.out.incIndent();
				indent = true;
			}
			generateStatement(t,decl.getElse());
			if(indent) {
				t.out.decIndent();
			}
		}
	}

	/**
	 * A label with no statement is completed with an empty statement, giving "label:;".
	 */
	protected void generateCPPLabeledStatementStatement(FileGenerationTask t, CPPLabeledStatement decl) throws IOException {
		t.write(decl.getLabel());
		t.write(":");
		if (decl.getStatement() == null) {
			t.write(";");
			t.newLine();
		} else {
			generateStatement(t,decl.getStatement());
		}	
	}

	/**
	 * A null value still writes "return ;".
	 */
	protected void generateCPPReturnStatement(FileGenerationTask t, CPPReturn decl) throws IOException {
		t.write("return ");
		generateExpression(t, decl.getValue());		
		t.write(";");
		t.newLine();
	}

	/**
	 * The switch body is written with indent off, so case labels sit at the same depth as the
	 * braces and their statements one level deeper.
	 */
	protected void generateCPPSwitchStatementStatement(FileGenerationTask t, CPPSwitchStatement decl) throws IOException {
		t.write("switch( ");
		generateExpression(t, decl.getExpression());
		t.write(" )");
		t.newLine();
		generateCPPCompositeStatement(t, decl,false);
	}

	/**
	 * A null expression gives "throw ;", a rethrow.
	 */
	protected void generateCPPThrowStatementStatement(FileGenerationTask t, CPPThrowStatement decl) throws IOException {
		t.write("throw ");
		if(decl.getExpression() != null) {
			generateExpression(t, decl.getExpression());
		}
		t.write(";");
	}

	protected void generateCPPTryStatementStatement(FileGenerationTask t, CPPTryStatement decl) throws IOException {
		t.write("try");
		t.newLine();
		generateCPPCompositeStatement(t, decl);
		for (CPPHandlerBlock handler : decl.getHandlers()) {
			generateCPPHandlerBlockStatement(t,handler);
		}
	}

	protected void generateCPPUserCodeStatement(FileGenerationTask t, CPPUserCode decl) throws IOException {
		t.userCode(decl, decl.getText(), null);
	}

	/**
	 * Local variable inside a function body; the construct-instance form with an empty composite
	 * writes no parentheses at all, leaving just "T x;".
	 */
	protected void generateCPPVariableStatement(FileGenerationTask t, CPPVariable decl) throws IOException {
		t.documentation(decl.getBodyDocumentation());
		t.userCodeIfNotEmpty(decl, decl.getBodyPreface(), RegionKind.IMPLEMENTATION_PREFACE);
		t.typedDecl(decl, decl.getType(), decl.getName());
		CPPExpression init = decl.getInitialValue();
		if (init != null) {
			if(decl.isConstructInstance()) {
				if (init instanceof CPPCompositeExpression) {
					boolean first = true;
					for (CPPExpression expr : ((CPPCompositeExpression)init).getExpressions()) {
						if (first) {
							t.lbr();
							t.space();
							first = false;
						} else {
							t.write(", ");
						}
						generateExpression(t, expr);
					}
					if (!first) {
						t.space();
						t.rbr();
					}
				} else {
					t.lbr();
					t.space();
					generateExpression(t, init);
					t.space();
					t.rbr();
				}
			} else {
				t.write(" =");
				if (init instanceof CPPCompositeExpression) {
					t.newLine();
				}
				generateExpression(t, init);
			}
		}
		t.endStmt();
		t.userCodeIfNotEmpty(decl, decl.getBodyEnding(), RegionKind.IMPLEMENTATION_ENDING);
	}

	protected void generateCPPWhileLoopStatement(FileGenerationTask t, CPPWhileLoop decl) throws IOException {
		t.write("while( ");
		generateExpression(t, decl.getCondition());
		t.write(" )");
		generateStatement(t, decl.getBody());
	}

	/**
	 * Writes the expressions separated by ", ".
	 */
	protected void generateExpressionList(final FileGenerationTask t, List<? extends CPPExpression> expressions) throws IOException {
		ListRule<CPPExpression> rule = new ListRule<CPPExpression>() {		
			@Override
			public void apply(CPPExpression expr) throws IOException {
				generateExpression(t, expr);
			}
		};
		t.apply(expressions, rule, ", ");
	}

	/**
	 * Null expressions write nothing. An unsupported expression type throws, and the task's call()
	 * turns that into a failed status for the file.
	 */
	protected void generateExpression(FileGenerationTask t, CPPExpression expr) throws IOException {
		if ( expr == null )
			return;
		checkCanceled();
		if ( expr instanceof CPPBinary ) {
			generateBinaryExpr(t, (CPPBinary)expr);
		}
		else if ( expr instanceof CPPCastExpression ) {
			generateCastExpr(t, (CPPCastExpression)expr);
		}
		else if ( expr instanceof CPPCompositeExpression ) {
			generateCompositeExpr(t, (CPPCompositeExpression)expr);
		}
		else if ( expr instanceof CPPConditionalExpression ) {
			generateConditionalExpr(t, (CPPConditionalExpression)expr);
		}
		else if ( expr instanceof CPPFunctionCall ) {
			generateFunctionCallExpr(t, (CPPFunctionCall)expr);
		}
		else if ( expr instanceof CPPParenthesized) {
			// Most branches begin with exprLeader(), so a pending indentation or comma set by an
			// enclosing composite expression is written just before the expression's first token.
			CPPParenthesized pexpr = (CPPParenthesized)expr;
			t.exprLeader();
			t.lbr();
			generateExpression(t, pexpr.getExpression());
			t.rbr();
		}
		else if ( expr instanceof CPPRawExpression ) {
			generateRawExpr(t, (CPPRawExpression)expr);
		}
		else if ( expr instanceof CPPStringLiteral ) {
			generateStringLiteral(t, (CPPStringLiteral)expr);
		}
		else if ( expr instanceof CPPTernary ) {
			generateTernaryExpr(t, (CPPTernary)expr);
		}
		else if(expr instanceof CPPUserExpression) {
			generateUserExpression(t, (CPPUserExpression) expr);
		}
		else if ( expr instanceof CPPUnary ) {
			generateUnaryExpression(t, (CPPUnary)expr);
		}
		else {
			throw new UnsupportedOperationException("Cannot translate " + expr);
		}
	}

	/**
	 * Postfix writes operand then operator (e.g. "i++"); prefix writes the operator first;
	 * isSpaceBetween inserts one space between them.
	 */
	protected void generateUnaryExpression(FileGenerationTask t, CPPUnary expr) throws IOException {
		t.exprLeader();
		if ( expr.isPostfix() ) {
			generateExpression(t, expr.getExpression());
			if ( expr.isSpaceBetween() ) {
				t.space();
			}
			t.write(expr.getOperator());
		}
		else {
			t.write(expr.getOperator());
			if ( expr.isSpaceBetween() ) {
				t.space();
			}
			generateExpression(t, expr.getExpression());
		}
	}

	protected void generateUserExpression(FileGenerationTask t, CPPUserExpression expr) throws IOException {
		t.userCodeIfNotEmpty(expr, expr.getText(), null);
	}

	/**
	 * The extra space before " ? " gives two spaces after the condition, e.g. "c  ? a : b".
	 */
	protected void generateTernaryExpr(FileGenerationTask t, CPPTernary expr) throws IOException {
		t.exprLeader();
		generateExpression(t, expr.getCondition());
		t.space();
		t.write(" ? ");
		generateExpression(t, expr.getTrue());
		t.write(" : ");
		generateExpression(t, expr.getFalse());
	}

	/**
	 * The string content is escaped with StringUtils.escaped before it is placed between double
	 * quotes.
	 */
	protected void generateStringLiteral(FileGenerationTask t, CPPStringLiteral expr) throws IOException {
		t.exprLeader();
		t.write("\"");
		t.write(StringUtils.escaped(expr.getString()));
		t.write("\"");
	}

	protected void generateRawExpr(FileGenerationTask t, CPPRawExpression expr) throws IOException {
		t.exprLeader();
		t.userCode(expr.getText());
	}

	/**
	 * Preprocessor lines must start at column 0, so indentation is dropped for this one line and
	 * then restored.
	 */
	protected void generatePreprocessorDirective(FileGenerationTask t, String hashString) throws IOException {
		int indentLevel = t.out.getIndentLevel();
		t.out.setIndentLevel(0);
		t.write(hashString);
		t.newLine();
		t.out.setIndentLevel(indentLevel);
	}

	/**
	 * An argument whose first extension entry is a String starting with "#if" is wrapped in that
	 * directive and a closing "#endif", each on its own line at column 0. The ", " separator is
	 * written after the directive line, so the comma lies inside the conditional block with its
	 * argument.
	 */
	protected void generateFunctionCallActuals(FileGenerationTask t, EList<CPPExpression> actuals) throws IOException {
		if(actuals == null) {
			return;
		}
		boolean isFirst = true;
		for (CPPExpression actual : actuals) {
			boolean macroConditional = false;
			if(actual.getExtension().size() > 0
				&& actual.getExtension().get(0) instanceof String
				&& ((String)actual.getExtension().get(0)).startsWith("#if")) {
				macroConditional = true;
				t.newLine();
				generatePreprocessorDirective(t, (String)actual.getExtension().get(0));
			}
			if(!isFirst) {
				t.write(", ");
			}
			generateExpression(t, actual);
			if(macroConditional) {
				t.newLine();
				generatePreprocessorDirective(t, "#endif");
			}
			isFirst = false;						
		}
	}

	protected void generateFunctionCallExpr(FileGenerationTask t, CPPFunctionCall expr) throws IOException {
		t.exprLeader();
		t.write(expr.getName());
		t.lbr();
		t.space();
		generateFunctionCallActuals(t, expr.getActuals());		
		t.space();
		t.rbr();
	}

	/**
	 * Each alternate writes "#<kind> <condition>" without indentation, followed by its
	 * expressions, and one "#endif" closes them all. The pending leader is saved and reapplied
	 * before each expression, so every alternative gets the same indent or comma prefix, for
	 * example inside a composite initializer.
	 */
	protected void generateConditionalExpr(FileGenerationTask t, CPPConditionalExpression expr) throws IOException {
		for (CPPConditionalExpressionAlternate alt : expr.getAlternates()) {
			t.out.removeIndent();
			t.write("#");
			t.write(alt.getKind().getName());
			t.space();
			t.write(alt.getCondition());
			t.newLine();
			t.out.restoreIndent();
			ExprLeader leader = t.exprLeader;
			for(CPPExpression arg : alt.getExpressions()) {
				if(leader != null) {
					t.exprLeader = leader;
				}
				generateExpression(t, arg);
				t.newLineIfNeeded();
			}
		}
		t.out.removeIndent();
		t.endif();
		t.out.restoreIndent();
	}

	/**
	 * Writes "{", then the first element after an indentation and each later element after ", ",
	 * ending lines as needed, and closes with "}" one level back without a line break; the caller
	 * supplies what follows, such as ";".
	 */
	protected void generateCompositeExpr(FileGenerationTask t, CPPCompositeExpression expr) throws IOException {
		t.exprLeader();
		t.beginBlock();
		ExprLeader leader = ExprLeader.Indent;
		for (CPPExpression it : expr.getExpressions()) {
			t.exprLeader = leader;
			leader = ExprLeader.Comma;
			generateExpression(t, it);
			t.newLineIfNeeded();
		}
		t.out.decIndent();
		t.write("}");
	}

	/**
	 * Legacy style gives "(T)expr"; the other styles write the style name followed by "_cast< T >
	 * ( expr )".
	 */
	protected void generateCastExpr(FileGenerationTask t, CPPCastExpression expr) throws IOException {
		t.exprLeader();		
		if ( expr.getCastStyle() == CPPCastStyle.LEGACY ) {
			t.lbr();
			t.typedDecl(expr, expr.getType(), null);
			t.rbr();
			generateExpression(t, expr.getExpression());
		}
		else {
			t.write(expr.getCastStyle().getName());
			t.write("_cast< ");
			t.typedDecl(expr, expr.getType(), null);
			t.write(" > ");
			t.lbr();
			t.space();
			generateExpression(t, expr.getExpression());
			t.space();
			t.rbr();
		}
	}

	/**
	 * Operator spacing is taken from the model flags, e.g. "a+b" or "a + b".
	 */
	protected void generateBinaryExpr(FileGenerationTask t, CPPBinary expr) throws IOException {
		t.exprLeader();
		generateExpression(t, expr.getLeft());
		if ( expr.isSpaceBeforeOperator() ) {
			t.space();
		}
		t.write(expr.getOperator());
		if ( expr.isSpaceAfterOperator() ) {
			t.space();
		}
		generateExpression(t, expr.getRight());
	}

	/**
	 * Writes a dynamic exception specification. Example: exceptions A and B give " throw( A, B )";
	 * void entries are skipped, so a list holding only void gives " throw()". An empty list writes
	 * nothing.
	 */
	protected void generateExceptions(FileGenerationTask t, CPPFunction decl) throws IOException {
		if ( decl.getExceptions().isEmpty() )
			return;
		t.space();
		t.write("throw(");
		boolean first = true;
		// Type names are written relative to the task's current scope.
		CPPTypeWriter visitor = new CPPTypeWriter(messages, t.scopeTop, t.out);
		for (CPPDataType type : decl.getExceptions()) {
			if (type instanceof CPPPrimitiveType && "void".equals(type.getName())) 
				continue;
			if (!first) {
				t.comma();
			}
			t.space();
			visitor.writeDeclaration(type, null);
			first = false;
		}
		if (!first) {
			t.space();
		}
		t.write(")");
	}


	/**
	 * A null list is tolerated; each macro becomes a "#define name replacement" line.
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
	 * Each alternate writes "#<kind> <condition>" and then its declarations, recursing with the
	 * same task so the header or body filtering still applies; a single "#endif" closes them all.
	 */
	protected void generateConditionalDecl(FileGenerationTask t, CPPConditionalDeclaration decl) throws IOException {
		for (CPPConditionalDeclarationAlternate alt : decl.getAlternates()) {
			t.write("#");
			t.write(alt.getKind().toString());
			t.space();
			t.write(alt.getCondition());
			t.newLine();
			generateDeclarations(t, alt.getDeclarations());
		}
		t.endif();		
	}

	protected void generatePragmaDecl(FileGenerationTask t, CPPPragma decl) throws IOException {
		t.write("#pragma ");
		t.write(decl.getDirective());
		t.newLine();
	}

	/**
	 * In headers, each documentation string attached under "documentation" becomes its own comment
	 * block above the include.
	 */
	protected void generateIncludeDecl(FileGenerationTask t, CPPInclude decl) throws IOException { 
		if (t.isHeader()) {
			DocExtension docExtension = (DocExtension)ExtensionHelper.getExtension(decl, "documentation");
			List<String> docList = docExtension != null ? docExtension.getDocumentation() : Collections.emptyList();
			for (String d : docList) {
				t.documentation(d);
			}			
		}
		t.include(decl.getFilename(), decl.isQuoted());
	}

	protected void generateUserDecl(FileGenerationTask t, final CPPUserDeclaration decl) throws IOException {
		// User declarations nested in a type emit an access label first.
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		generateUserCode(t, decl, decl.getText());
	}

	/**
	 * Writes the element-name line using the region kind of the current file type, then the text
	 * as a marked user-code region.
	 */
	protected void generateUserCode(FileGenerationTask t, CPPNode node, String code) throws IOException {
		t.sourceName(node, t.getDefaultRegionKind());
		if ( autoIndentSize > 0 )
			t.indent();
		t.userCode(node, code, null);
	}

	/**
	 * In the header, after a top-level type, its direct static members that have an initial value
	 * but are defined neither in the header declaration nor in the body are defined right here. A
	 * conditional member is handled the same way when it has exactly one alternate holding exactly
	 * one variable, and the definition is wrapped in that same directive.
	 */
	protected void generateCompositeType(FileGenerationTask t, CPPCompositeType type) throws IOException {
		if (t.isHeader()) {
			generateCompositeTypeDecl(t, type);
			if(type.getOwnerType() == null) {
				for(CPPDeclaration decl : type.getTypeMembers()) {
					CPPVariable var = null;
					if(decl instanceof CPPConditionalDeclaration) {
						CPPConditionalDeclaration cond = (CPPConditionalDeclaration)decl;
						if(cond.getAlternates().size() == 1
						 && cond.getAlternates().get(0).getDeclarations().size() == 1
						 && cond.getAlternates().get(0).getDeclarations().get(0) instanceof CPPVariable) {
							 var = (CPPVariable)cond.getAlternates().get(0).getDeclarations().get(0);
							 if(!var.isDefinitionInHeader()
							  && !var.isInBody() && var.isStatic()
								&& var.getInitialValue() != null) {
									t.write("#");
									t.write(cond.getAlternates().get(0).getKind().toString());
									t.space();
									t.write(cond.getAlternates().get(0).getCondition());
									t.newLine();
									generateVariableDeclImpl(t, var);
									t.endif();
							 }
						 }
					}
					if(decl instanceof CPPVariable) {
						var = (CPPVariable)decl;
						if(!var.isDefinitionInHeader()
							  && !var.isInBody() && var.isStatic()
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
	 * Writes local macros, documentation, template header, "kind [[attrs]] Name [final] : bases",
	 * then the member block ending in "};", followed by #undef for each local macro.
	 */
	protected void generateCompositeTypeDecl(FileGenerationTask t, CPPCompositeType type) throws IOException {
		if (isOwnedByType(type)) {
			t.visiblity(type.getVisibility());
		}
		generateDeclarations(t, type.getLocalMacros());
		t.documentation(type.getHeaderDocumentation());
		t.sourceName(type, RegionKind.DECLARATION);
		t.indent();
		generateTemplateParameters(t, type.getTemplateFormals(), true);
		t.write(type.getKind().getName());
		t.space();
		writeAttributes(t,type);
		t.name(type);
		t.writeIf(type.isFinal(), " final");
		t.writeIfNotEmpty(type.getBases(), " : ");
		ListRule<CPPInheritance> rule = new ListRule<CPPInheritance>() {					
			// When any base has documentation, each base starts on its own line one level deeper,
			// preceded by its comment.
			final boolean hasDoc = WriterUtils.hasNonEmptyDoc(type.getBases());
			@Override
			public void apply(CPPInheritance inh) throws IOException {
				int indent = t.out.getIndentLevel();
				if (hasDoc) {
					t.out.incIndent();
					t.newLine();
					t.documentation(inh.getDocumentation());
					t.indent();
				}
				CPPVisibility vis = inh.getVisibility();
				if (vis != CPPVisibility.UNSPECIFIED) {
					t.write(vis.getName());
					t.space();
				}
				if (inh.isVirtual()) {
					t.write("virtual ");
				}
				t.typedDecl(inh, inh.getBase(), null);
				if (hasDoc) {
					t.out.setIndentLevel(indent);
				}				
			}
		};
		t.apply(type.getBases(), rule, ", ");
		t.newLine();
		t.beginBlock();
		t.enterScope(type);
		// Members start at the language default access: private for a class, public for other
		// kinds. The outer value is saved and restored because nested types share the task's label
		// tracking.
		CPPVisibility oldVis = t.getVisibility();
		if (type.getKind() == CPPCompositeTypeKind.CLASS) {
			t.setVisibility(CPPVisibility.PRIVATE);
		}
		else {
			t.setVisibility(CPPVisibility.PUBLIC);
		}
		generateDeclarations(t, type.getTypeMembers());
		t.leaveScope();
		t.endBlock(true);
		for (CPPMacro m : type.getLocalMacros()) {
			t.write("#undef ");
			t.write(m.getName());
			t.newLine();
		}
		t.setVisibility(oldVis);
	}
	
	/**
	 * Implementation pass of a type: local macros are written only when the model explicitly sets
	 * them; members are generated with #define before and #undef after.
	 */
	protected void generateCompositeTypeImpl(FileGenerationTask t, CPPCompositeType decl) throws IOException {
		List<CPPMacro> macros = decl.getLocalMacros();
		if(decl.eIsSet(CPPPackage.Literals.CPP_COMPOSITE_TYPE__LOCAL_MACROS)) {
			macros = decl.getLocalMacros();
		} else {
			macros = Collections.emptyList();
		}
		t.sourceName(decl, RegionKind.DECLARATION);
		for (CPPMacro macro : macros) {
			generateMacroDecl(t,macro);
		}
		generateDeclarations(t, decl.getTypeMembers());
		for (CPPMacro macro : macros) {
			t.write("#undef ");
			t.write(macro.getName());
			t.newLine();
		}
	}

	/**
	 * One "template<...>" per list. Example: [[T], [U]] gives "template<typename T >
	 * template<typename U > ". Defaults appear only in a declaration region.
	 */
	protected void generateAllTemplateParameters(FileGenerationTask t, List<List<CPPTemplateParameter>> decls) throws IOException {
		if (decls == null) {
			return;
		}
		for(List<? extends CPPTemplateParameter> it : decls) {
			t.write("template<");					
			ListRule<CPPTemplateParameter> rule = new ListRule<CPPTemplateParameter>() {					
				@Override
				public void apply(CPPTemplateParameter param) throws IOException {
					if (param instanceof CPPTemplateTypeParameter) {
						CPPTemplateTypeParameter tp = (CPPTemplateTypeParameter) param;
						t.write("typename ");
						t.name(param);
						if (t.isDeclarationRegion() && tp.getDefaultType() != null) {
							t.write(" = ");
							t.typedDecl(tp, tp.getDefaultType(), null);
						}
					}
					else if (param instanceof CPPTemplateValueParameter) {
						CPPTemplateValueParameter vp = (CPPTemplateValueParameter) param;
						t.typedDecl(vp, vp.getType(), vp.getName());
						if (t.isDeclarationRegion() && isNotEmpty(vp.getDefaultValue())) {
							t.write(" = ");
							t.write(vp.getDefaultValue());
						}
					}
				}
			};
			t.apply(it, rule, ", ");
			t.write(" > ");
		}
	}

	/**
	 * An empty list writes nothing; a false genDefaultValue suppresses defaults even in a
	 * declaration region.
	 */
	protected void generateTemplateParameters(FileGenerationTask t, List<? extends CPPTemplateParameter> decls, boolean genDefaultValue) throws IOException {
		if(decls.isEmpty()) {
			return;
		}
		t.write("template<");					
		ListRule<CPPTemplateParameter> rule = new ListRule<CPPTemplateParameter>() {					
			@Override
			public void apply(CPPTemplateParameter param) throws IOException {
				if (param instanceof CPPTemplateTypeParameter) {
					CPPTemplateTypeParameter tp = (CPPTemplateTypeParameter) param;
					t.write("typename ");
					t.name(param);
					if (genDefaultValue && t.isDeclarationRegion() && tp.getDefaultType() != null) {
						t.write(" = ");
						t.typedDecl(tp, tp.getDefaultType(), null);
					}
				}
				else if (param instanceof CPPTemplateValueParameter) {
					CPPTemplateValueParameter vp = (CPPTemplateValueParameter) param;
					t.typedDecl(vp, vp.getType(), vp.getName());
					if (genDefaultValue && t.isDeclarationRegion() && isNotEmpty(vp.getDefaultValue())) {
						t.write(" = ");
						t.write(vp.getDefaultValue());
					}
				}
			}
		};
		t.apply(decls, rule, ", ");
		t.write(" > ");
	}
	
	/**
	 * Writes "typedef <declarator>;" with documentation chosen by file type.
	 */
	protected void generateTypedefDecl(final FileGenerationTask t, final CPPTypedef decl) throws IOException {
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(t.isHeader() ? decl.getHeaderDocumentation() : decl.getBodyDocumentation());
		t.sourceName(decl, t.getDefaultRegionKind());
		writeAttributes(t,decl);
		t.write("typedef ");
		t.typedDecl(decl, decl.getType(), decl.getName());
		t.endStmt();		
	}

	/**
	 * Writes "template<...> using Name [[attrs]] = Type;"; the aliased type here is plain text
	 * rather than a model type.
	 */
	protected void generateAliasTypeDecl(final FileGenerationTask t, final CPPTypeAlias decl) throws IOException {
		if (isOwnedByType(decl)) {
			t.visiblity(decl.getVisibility());
		}
		t.documentation(t.isHeader() ? decl.getHeaderDocumentation() : decl.getBodyDocumentation());
		generateTemplateParameters(t, decl.getTemplateFormals(), true);
		t.sourceName(decl, t.getDefaultRegionKind());
		t.write("using ");
		if (isNotEmpty(decl.getName())) {
			t.name(decl);
			writeAttributes(t,decl);
		}
		if (isNotEmpty(decl.getType())) {
			t.write(" = ");
			t.write(decl.getType());
		}
		t.endStmt();		
	}
	
	/**
	 * Writes "[[a, b]]". Enums, enum literals and aliases receive it after their keyword or name,
	 * so the space goes before it; for every other node it precedes the declaration, so the space
	 * goes after it.
	 */
	protected void writeAttributes(FileGenerationTask t, CPPNamedNode namedNode) throws IOException {
		if (namedNode.getAttributes().isEmpty()) {
			return;
		}
		boolean spaceBefore = (namedNode instanceof CPPEnum) || 
				(namedNode instanceof CPPEnumLiteral) ||
				(namedNode instanceof CPPTypeAlias);
		if (spaceBefore) {
			t.space();
		}
		t.write("[[");
		int i = 0;
		for (String attr : namedNode.getAttributes()) {
			if (i > 0) {
				t.write(", ");
			}
			t.write(attr);
			i++;
		}
		t.write("]]");
		if (!spaceBefore) {
			t.space();
		}
	}
	
	/**
	 * Breadth-first walk from the workspace through projects and folders; source files are
	 * collected in visiting order and other resources are ignored.
	 */
	protected static List<CPPSourceFile> getSourceFiles(CPPWorkspace ws) {
		List<CPPSourceFile> result = new ArrayList<>();
		Deque<Object> deque = new ArrayDeque<>();
		deque.add(ws);
		while (!deque.isEmpty()) {
			Object curr = deque.poll();
			if (curr instanceof CPPWorkspace) {
				deque.addAll(((CPPWorkspace)curr).getResources());
			}
			else if (curr instanceof CPPProject) {
				deque.addAll(((CPPProject)curr).getResources());
			}
			else if (curr instanceof CPPFolder) {
				deque.addAll(((CPPFolder)curr).getResources());
			}
			else if (curr instanceof CPPSourceFile) {
				result.add((CPPSourceFile)curr);
			}
		}
		return result;
	}
	
	/**
	 * The file name is the source file's fully qualified name plus the header extension, resolved
	 * in the parent directory of the project path. The outputLocation branch runs only when the
	 * file has no project, because getProjectPath already falls back to outputLocation for files
	 * that have one.
	 */
	protected Path getHeaderFile(CPPSourceFile file) {
		if (needHeaderFile(file)) {
			String fileName = file.getFullyQualifiedName() + "." + file.getHeaderExtension();
			Path locationPath = getProjectPath(file);
			if (locationPath != null) {
				try {
					return Paths.get(locationPath.getParent().toString(), fileName);
				}
				catch (InvalidPathException e) {
					return null;
				}				
			}
			else if (outputLocation != null) {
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
			String fileName = file.getFullyQualifiedName() + "." + file.getBodyExtension();
			Path locationPath = getProjectPath(file);
			if (locationPath != null) {
				try {
					return Paths.get(locationPath.getParent().toString(), fileName);
				}
				catch (InvalidPathException e) {
					return null;
				}				
			}
			else if (outputLocation != null) {
				return outputLocation.resolve(fileName);
			}			
		}
		return null;
	}

	/**
	 * A file: location URI on the project wins; otherwise the project is placed at
	 * outputLocation/projectName; with neither, or with no project at all, the result is null.
	 */
	protected Path getProjectPath(CPPSourceFile file) {
		CPPProject cppProject = file.getProject();
		if (cppProject == null) {
			return null;
		}
		URI locationURI = CppTargetLocationExtention.getLocation(cppProject);
		if (locationURI != null && locationURI.isFile()) {
			return Paths.get(locationURI.toFileString());
		}
		if (outputLocation != null) {
			return outputLocation.resolve(cppProject.getName());
		}
		
		return null;
	}

	protected void configureProject(Path path) {
	}

	/**
	 * Must run before anything calls addStatus, since addStatus merges into this field.
	 */
	protected void preGenerate() {
		multiStatus = new MultiStatus("cpp.gen", 0, "", null);
	}

	protected boolean needHeaderFile(CPPSourceFile file) {
		return FileGenerationExtension.generateHeader(file);
	}
	
	protected boolean needImplFile(CPPSourceFile file) {
		return FileGenerationExtension.generateImplementation(file);
	}
	
	public IStatus createFailedStatus(String msg, Throwable thrown) {
		Status status = new Status(IStatus.ERROR, "cpp.gen", msg, thrown);
		return status;
	}

	public IStatus createCancelStatus(String msg) {
		Status status = new Status(IStatus.CANCEL, "cpp.gen", msg);
		return status;
	}
	
	protected void addStatus(IStatus status) {
		multiStatus.merge(status);
	}
	
	/**
	 * Fixed at -1, so every branch guarded by autoIndentSize > 0 is off: user code is written
	 * without the writer's indentation.
	 */
	private int getAutoIndentSize() {
		return -1;
	}
	
	/**
	 * Called from each declaration, statement and expression dispatch, but has an empty body here.
	 */
	void checkCanceled() {
		
	}
	
	static boolean isNotEmpty(String s) {
		if (s == null || s.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Result of getConstructorInitializer: the text to write and whether a leading colon is
	 * needed.
	 */
	static class ConstrInitInfo {
		public final String text;
		public final boolean needColon;
		public ConstrInitInfo(String text, boolean needColon) {
			this.text = text;
			this.needColon = needColon;
		}
	}
	
	/*
	 * A leading '@' in the raw initializer text is stripped and means that
	 * a colon has to be written before the initializer.
	 */
	static ConstrInitInfo getConstructorInitializer(CPPUserCode c) {
		// Null or empty text is returned as is, without a colon. Example: "@ a(1), b(2)" yields "
		// a(1), b(2)" with needColon true.
		String text = c.getText();
		if(text == null || text.length() == 0) {
			return new ConstrInitInfo( text, false);
		}
		
		if(text.charAt(0) == '@') {
			text = text.substring(1);
			return new ConstrInitInfo( text, true);
		}
		return new ConstrInitInfo( text, false);
	}

	/**
	 * Returns v cast to the type the caller expects when cond holds, otherwise null; the cast is
	 * unchecked, so a type mismatch shows up only where the result is used.
	 */
	@SuppressWarnings("unchecked")
	static <T extends CPPExpression> T asExpr(boolean cond, CPPExpression v) {
		return cond ? (T) v : null;
	}

	static boolean isEmpty(Collection<?> c) {
		if (c == null || c.isEmpty()) {
			return true;
		}
		return false;
	}

	static boolean isEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A declaration counts as a member whenever CppModelUtil finds an owner type for it; this
	 * decides access labels, static and extern keywords, and whether non-static variables are
	 * defined out of class.
	 */
	static boolean isOwnedByType(CPPDeclaration node) {
		if (CppModelUtil.getOwnerType(node) != null) {
			return true;
		}
		return false;
	}

	static boolean isNotOwnedByType(CPPDeclaration node) {
		return !isOwnedByType(node);
	}
	
	/**
	 * Trim that passes null through unchanged.
	 */
	static String trim(String s) {
		return s != null ? s.trim() : null;
	}
	
	static CPPDeclaration getTypeDescriptor(CPPNode node) {
		return TypeDescriptorExtension.getTypeDescriptor(node);
	}

	/**
	 * Kind of output a task produces; Artifact tasks have no path and no CodeWriter.
	 */
	public enum FileType {Header, Implementation, Artifact}

	/**
	 * One-shot prefix that exprLeader() writes before the next expression: an indentation or ", ".
	 */
	enum ExprLeader {Indent, Comma}

	/**
	 * Generates one output file. Its fields are per-file state: the writer, the scope stack, the
	 * current access label, the function-context stack, the pending expression leader and the
	 * queued inline functions. Only the enclosing writer's shared collections are touched across
	 * tasks.
	 */
	protected class FileGenerationTask implements Callable<IStatus> {
		
		final Path file;
		
		final CPPSourceFile model;
		
		final CodeWriter out;

		final FileType fileType;
		
		/**
		 * Current scope handed to CPPTypeWriter so type names are written relative to it;
		 * scopeStack holds the outer scopes, and enterScope and leaveScope calls must pair up.
		 */
		Scope scopeTop = Scope.Global;
		
		final List<Scope> scopeStack = new ArrayList<>();

		final Deque<CPPFunction> funcContextStack = new ArrayDeque<>();

		/**
		 * Last access label written; starts null and is set by generateCompositeTypeDecl before
		 * members, so a first member at the default access writes no label.
		 */
		CPPVisibility currentVisibility;
		
		ExprLeader exprLeader;

		/**
		 * Filled while the header's declarations are written and drained by generateInlines at the
		 * end of the header.
		 */
		final List<CPPFunction> inlines = new ArrayList<>();

		boolean inlinesGeneration = false;

		/**
		 * The CodeWriter is opened only when a path exists; an Artifact task gets none.
		 */
		public FileGenerationTask(Path resource, CPPSourceFile model, FileType type) throws IOException {
			this.file = resource;
			this.model = model;
			this.fileType = type;
			out = (file != null) ? new CodeWriter(env, resource, writeMode) : null;
			if (out != null) {
				out.setIndent(indent);
			}
			FileGenerationExtension.setOSPath(model, resource);
		}

		@Override
		public IStatus call() throws Exception {
			boolean increment = true;
			try {
				doGenerate();
			}
			catch (OperationCanceledException e) {
				increment = false;
				return createCancelStatus("Generation canceled by user");
			}
			catch (Exception e) {
				increment = false;
				return createFailedStatus(e.getLocalizedMessage(), e);
			}
			finally {
				if (out != null) {
					out.close();
					increment = !out.isEmpty();			
				}
				else {
					increment = false;			
				}
				if (increment) {
					writtenFiles.incrementAndGet();
				}
			
				if (refactorData != null && out != null && out.isModified() ) {
					refactorData.addModifiedFile(file);
				}
			}
			return Status.OK_STATUS;
		}

		protected void doGenerate() throws IOException {
			generateFile(this, model);
		}
		
		boolean isModified() {
			return out.isModified(); 
		}

		void setVisibility(CPPVisibility vis) {
			currentVisibility = vis;
		}
				
		CPPVisibility getVisibility() {
			return currentVisibility;
		}
		
		/**
		 * Scopes are built through scopeCache, which is a concurrent map because parallel tasks
		 * share it.
		 */
		void enterScope(CPPDeclaration scope) {
			scopeStack.add(scopeTop);
			scopeTop = Scope.create(scope, scopeCache);
		}
		
		/**
		 * Only functions are pushed, so a call with any other declaration leaves the stack
		 * unchanged.
		 */
		void enterFunctionBody(CPPDeclaration context) {
			if ( context instanceof CPPFunction )
				funcContextStack.push((CPPFunction)context);
		}
		
		void exitFunctionBody() {
			if ( !funcContextStack.isEmpty() )
				funcContextStack.pop();
		}

		/**
		 * Leaving with an empty stack keeps the current scope unchanged instead of failing.
		 */
		void leaveScope() {
			int size = scopeStack.size();
			if(size > 0) {
				scopeTop = scopeStack.remove(size - 1);
			}
		}
		
		boolean isHeader() {
			if(fileType == FileType.Header) {
				return true;
			}
			return false;
		}
		
		boolean isImplementation() {
			if(fileType == FileType.Implementation) {
				return true;
			}
			return false;
		}
		
		/**
		 * True while writing header declarations proper; false in implementation files and during
		 * generateInlines, which is what suppresses template default arguments there.
		 */
		boolean isDeclarationRegion() {
			if(isHeader() && !this.inlinesGeneration) {
				return true;
			}
			return false;
		}
		
		void addInline(CPPFunction function) {
			this.inlines.add(function);
		}
		
		/**
		 * Null and empty values are silently skipped, unlike direct out.write calls.
		 */
		void write(String value) throws IOException {
			if (value != null && value.length() > 0) {
				out.write(value);
			}
		}

		/**
		 * Writes the pending leader once and then clears it, so only the next expression receives
		 * it.
		 */
		void exprLeader() throws IOException {
			if (exprLeader == ExprLeader.Indent) {
				indent();
			}
			if (exprLeader == ExprLeader.Comma) {
				write(", ");
			}
			exprLeader = null;
		}

		void writeIf(boolean cond, String v_true, String v_false) throws IOException {
			if (cond) {
				write(v_true);
			}
			else {
				write(v_false);
			}
		}
		
		void writeIf(boolean cond, String v_true) throws IOException {
			if (cond) {
				write(v_true);
			}
		}

		void writeIfNotEmpty(Collection<?> c, String v_true) throws IOException {
			if (c != null && !c.isEmpty()) {
				write(v_true);
			}
		}

		/**
		 * Writes only when both collections are non-empty.
		 */
		void writeIfNotEmpty(Collection<?> c1, Collection<?> c2, String v_true) throws IOException {
			if (c1 != null && !c1.isEmpty() && c2 != null && !c2.isEmpty()) {
				write(v_true);
			}
		}

		void writeIfNotEmpty(String c, String v_true) throws IOException {
			if (c != null && c.length() > 0) {
				write(v_true);
			}
		}

		/**
		 * Used for "void" in empty parameter lists; a null collection counts as empty.
		 */
		void writeIfEmpty(Collection<?> c, String v_true) throws IOException {
			if (c == null || c.isEmpty()) {
				write(v_true);
			}
		}

		void indentIf(boolean condition) throws IOException {
			if(condition) {
				indent();
			}
		}
		
		void indentIfNotEmpty(Collection<?> c) throws IOException {
			if (c != null && !c.isEmpty()) {
				indent();
			}
		}
		
		void indent() throws IOException {
			out.writeIndent(true);
		}
	
		void space() throws IOException {
			out.write(" ");
		}
	
		void newLine() throws IOException {
			out.newLine();
		}
	
		void newLineIfNeeded() throws IOException {
			out.newLineIfNeeded();
		}
	
		/**
		 * Ends a statement with ";" and a line break.
		 */
		void endStmt() throws IOException {
			out.write(";");
			newLine();
		}

		void lbr() throws IOException {
			out.write("(");
		}

		void rbr() throws IOException {
			out.write(")");
		}
		
		/**
		 * Writes the function's after-declaration comment text as is, when set.
		 */
		void afterDeclarationComment(CPPFunction function) throws IOException{
			if(function == null)
				return;
			if(function.getAfterDeclarationComment() != null) {
				out.write(function.getAfterDeclarationComment());
			}
		}
		
		/**
		 * A null function is ignored.
		 */
		void noexceptExpr(CPPFunction function) throws IOException {
			if(function == null)
				return;
			String noexceptExpr = function.getNoexcept().trim();
			if( noexceptExpr.equals("true") || noexceptExpr.isBlank() ) 
				out.write(" noexcept");
			else if( noexceptExpr.equals("dynamic exceptions")) {
				// skip
			} 
			else
				out.write(" noexcept( " + noexceptExpr + " )");
		}

		void lCurlyBrace() throws IOException {
			out.write("{");
		}

		void rCurlyBrace() throws IOException {
			out.write("}");
		}

		void beginBlock() throws IOException {
			out.write("{");
			out.incIndent();
			out.newLine();
		}

		/**
		 * Ends a pending line before closing. endBlockNoNewLine skips that step and is used where
		 * the last line was already ended.
		 */
		void endBlock(boolean semicolon) throws IOException {
			out.newLineIfNeeded();
			out.decIndent();
			writeIf(semicolon, "};", "}");
			out.newLine();
		}

		void endBlockNoNewLine(boolean semicolon) throws IOException {
			out.decIndent();
			writeIf(semicolon, "};", "}");
			out.newLine();
		}

		void comma() throws IOException {
			out.write(",");
		}

		void ifndef(String macro) throws IOException {
			out.write("#ifndef ");
			out.write(macro);
			out.newLine();
		}

		/**
		 * Empty names are skipped. On Windows backslashes become forward slashes, e.g. a\b.h
		 * quoted gives #include "a/b.h"; quoted selects "" over <>.
		 */
		void include(String file, boolean quoted) throws IOException {
			if(file == null || file.length() == 0) {
				return;
			}
			write("#include ");
			writeIf(quoted, "\"", "<");
			if (Env.IS_WIN) {
				write(file.replace('\\', '/'));
			} else {
				write(file);
			}			
			writeIf(quoted, "\"", ">");
			newLine();			
		}
		
		/**
		 * Writes "#define name" and the replacement only when it is non-empty.
		 */
		void define(String decl, String defn) throws IOException {
			out.write("#define ");
			out.write(decl);
			if (defn != null && defn.length() > 0) {
				out.write(" ");
				out.write(defn);
			}
			out.newLine();
		}

		void ccomment(String value) throws IOException {
			out.write("/* ");
			out.write(value);
			out.write(" */");
		}
		
		void endif(String comment) throws IOException {
			out.write("#endif");
			if (comment != null ) {
				out.write(" ");
				ccomment(comment);
			}
			out.newLine();
		}

		void endif() throws IOException {
			endif(null);
		}

		/**
		 * Writes the indentation descriptor built in init as its own line.
		 */
		void writeIndentInfo() throws IOException {
			out.write(CPPSourceWriter.this.indentInfo);
			out.newLine();
		}

		/**
		 * Parameter documentation goes on a fresh line just before the parameter.
		 */
		void documentation(CPPFunctionParameter param) throws IOException {
			String doc = param != null ? param.getHeaderDocumentation() : null;
			if (doc != null) {
				newLine();
				documentation(doc);
			}
		}

		/**
		 * A leading "@...@" tag (from the first '@' through the next '@') selects the comment
		 * format, and the remainder is the text; without a closing '@' the whole text uses the
		 * default format. The text is split at "\r\n", "\r" or "\n", and each line is written
		 * indented with the format's line prefix, a space and the line; empty lines get only the
		 * prefix. Example: "a\r\nb" gives two prefixed lines, "a" and "b".
		 */
		void documentation(String comment) throws IOException {
			if ( comment == null )
				return;
			comment = WriterUtils.trimComment(comment);
			final int length = comment.length();
			int start = 0;
			WriterUtils.CommentFormat commentFormat = WriterUtils.defaultCommentFormat;
			if ( length > 1 && comment.charAt(0) == '@' ) {
				int tmp = comment.indexOf('@',1);
				if ( tmp >= 0 ) {
					commentFormat = WriterUtils.getCommentFormat(comment.substring(0, tmp + 1));
					start = tmp + 1;
				}
			}
			if ( commentFormat.start != null ) {
				out.write(commentFormat.start);
				out.newLine();
			}
			while (start < length) {
				int nextStart = length;
				int end = start;
				while (end < length) {
					char ch = comment.charAt(end);
					if (ch == '\r') {						
						nextStart = end + 1;
						if (nextStart < length && comment.charAt(nextStart) == '\n') {
							nextStart = end + 2;
						}
						break;
					}
					else if (ch == '\n') {
						nextStart = end + 1;
						break;
					}
					end += 1;
				}
				out.writeIndent(true);
				out.write(commentFormat.linePrefix);
				if (start != end) {
					out.write(" ");
					out.write(comment.substring(start, end));
				}
				out.newLine();
				start = nextStart;
			}
			if ( commentFormat.end != null ) {			
				out.writeIndent(true);
				out.write(commentFormat.end);
				out.newLine();
			}
		}
		
		/**
		 * UNSPECIFIED is treated as private. A label is written only in headers and only when it
		 * differs from the last one, one level out from the members. Example: public, public,
		 * private members produce "public:" once and then "private:".
		 */
		void visiblity(CPPVisibility visibility) throws IOException {
			if (visibility == null ) {
				return;
			}
			if (visibility == CPPVisibility.UNSPECIFIED) {
				visibility = CPPVisibility.PRIVATE;
			}
			if (visibility != currentVisibility && isHeader()) {
				currentVisibility = visibility;
				out.decIndent();
				out.write(visibility.getName());
				out.write(":");
				out.incIndent();
				newLine();			
			}
		}
	
		/**
		 * Splits at "\r\n", "\r" or "\n". Empty lines produce a bare line break, and the last line
		 * without a terminator is written without one, so "a\n\nb" gives "a", two line breaks and
		 * "b"; userCodeEnd then ends that last line.
		 */
		void userCode(String value) throws IOException {
			if (value == null)
				return;
			final int length = value.length();
			int start = 0;
			while (start < length) {
				int nextStart = length;
				int end = start;
				while (end < length) {
					char ch = value.charAt(end);
					if (ch == '\r') {						
						nextStart = end + 1;
						if (nextStart < length && value.charAt(nextStart) == '\n') {
							nextStart = end + 2;
						}
						break;
					}
					else if (ch == '\n') {
						nextStart = end + 1;
						break;
					}
					end += 1;
				}
				// the last line without a line break is written without a trailing new line
				if (end == length) {
					if ( autoIndentSize > 0 )
						out.writeIndent(true);
					out.write(value.substring(start, end));
					return;
				}
				if (start != end) {
					if ( autoIndentSize > 0 )
						out.writeIndent(true);
					out.write(value.substring(start, end));
				}
				newLine();
				start = nextStart;
			}
		}

		/**
		 * Writes "// ELEMENT: name" only for nodes whose source element is an ISourceElement that
		 * returns a name for this region kind; header lines are indented, implementation lines
		 * start at column 0.
		 */
		void sourceName(CPPNode node, SourceElement.RegionKind kind) throws IOException {
			if (node == null)
				return;
			if ( node.getSourceElement() instanceof ISourceElement ) {
				final ISourceElement provider = (ISourceElement)node.getSourceElement();
				final String name = provider.getSourceElementName(kind);
				if (name != null) {
					if ( fileType == FileType.Header)
						out.writeIndent(true);
					out.write(SourceElementNamePrefix);
					out.write(name);
					newLine();
				}
			}
		}
		
		/**
		 * Compares the runtime class name of the node's source element with two fixed fully
		 * qualified names; any other class, or no source element, gives false.
		 */
		private boolean isTCCode(CPPNode node) {
			if(node == null || node.getSourceElement() == null) return false;
			String className = node.getSourceElement().getClass().getName();
			if(className.equals("com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node")
				|| className.equals("com.hcl.xtools.transform.tcjs.impl.JSTC")) {
				return true;
			}
			return false;
		}

		/**
		 * Writes the opening marker unless exportArt is set, followed by the source id and a
		 * "|qualifier" taken from getSourceIdQualifier or, failing that, from the element's region
		 * kind. Example: id X with kind GUARD gives "//{{{USR X|guard". EObject source elements
		 * are identified by their URI instead.
		 */
		void userCodeStart(CPPNode node, SourceElement.RegionKind hint) throws IOException {
			if(node == null || exportArt) return;
			if(isTCCode(node)) {
				out.write(CommonPrefaceCodeStart);
			} else {
				out.write(UserCodeStart);
			}
			if ( node.getSourceElement() instanceof ISourceElement ) {
				ISourceElement sourceElement = (ISourceElement)node.getSourceElement();
				space();
				out.write(sourceElement.getSourceId());
				String qualifier = sourceElement.getSourceIdQualifier(hint);
				if (qualifier == null) {
					RegionKind sourceKind = sourceElement.getSourceIdKind();
					if (sourceKind != null) {
						switch(sourceKind) {
						case ENTRY: qualifier = "entry"; break;
						case EXIT: qualifier = "exit"; break;
						case EFFECT: qualifier = "effect"; break;
						case GUARD: qualifier = "guard"; break;
						default:
							break;
						}
					}
				}
				if (qualifier != null && qualifier.length() > 0) {
					out.write("|");
					out.write(qualifier);
				}
			} else if ( node.getSourceElement() instanceof EObject ) {
				org.eclipse.emf.common.util.URI uri = EcoreUtil.getURI((EObject)node.getSourceElement());
				if(uri != null) {
					space();
					out.write(uri.toString());
				}
			}
			newLine();
			// The location is recorded after the marker line is ended, so its offset and line
			// number point at the first line of the user code itself.
			if ( node.getSourceElement() instanceof EObject
					&& refactorData != null && refactorData.trackLocation(node, fileType, DeclLocation.Kind.USER_CODE)) {
				refactorData.addLocation((EObject)node.getSourceElement(), null, 
						file, out.getOffset(), -1, out.getLineNumber(), DeclLocation.Kind.USER_CODE);
			}
		}
		
		boolean autoindentUserCode() {
			if ( autoIndentSize > 0 )
				return true;
			return false;
		}

		/**
		 * The line break is written even with exportArt, closing the last line that userCode left
		 * open.
		 */
		private void userCodeEnd(CPPNode node) throws IOException {
			newLine();
			if(exportArt) return;
			if(isTCCode(node)) {
				write(CommonPrefaceCodeEnd);
			} else {
				write(UserCodeEnd);
			}
			newLine();
		}

		/**
		 * The checksum of the exact text written is recorded on the source element under the
		 * region hint, when that element keeps checksums.
		 */
		void updateChecksum(CPPNode node, String value, SourceElement.RegionKind hint) {
			Object v = node.getSourceElement();
			if (v instanceof ChecksumHelper) {
				ChecksumHelper h = (ChecksumHelper)v;
				h.addChecksum(Utils.calcChecksum(value), hint);
			}
		}

		/**
		 * Only a null value is skipped; an empty string still produces an empty marked region. The
		 * indentation removal is undone in finally even if writing fails.
		 */
		void userCodeIfNotEmpty(CPPNode node, String value, SourceElement.RegionKind hint) throws IOException {
			final boolean removeIndent = !autoindentUserCode();
			try {
				if ( removeIndent )
					out.removeIndent();
				if (value != null) {
					userCodeStart(node, hint);
					userCode(value);
					userCodeEnd(node);
					updateChecksum(node, value, hint);
				}
			}
			finally {
				if ( removeIndent )
					out.restoreIndent();
			}
		}

		/**
		 * Always writes the markers, even when the value is null.
		 */
		void userCode(CPPNode node, String value, SourceElement.RegionKind hint) throws IOException {
			final boolean removeIndent = !autoindentUserCode();
			try {
				if ( removeIndent )
					out.removeIndent();
				userCodeStart(node, hint);
				userCode(value);
				userCodeEnd(node);
				updateChecksum(node, value, hint);
			}
			finally {
				if ( removeIndent )
					out.restoreIndent();
			}
		}

		/**
		 * Offsets taken before and after writing the qualified name are reported as a
		 * QUALIFIED_NAME location; non-named nodes write nothing.
		 */
		void qualifiedName(CPPNode node) throws IOException {
			if ( !(node instanceof CPPNamedNode) )
				return;			
			CPPNamedNode namedNode = (CPPNamedNode)node;
			String qualifiedName = namedNode.getFullyQualifiedName();
			int start = out.getOffset();
			int lineNumber = out.getLineNumber();
			write(qualifiedName);
			int end = out.getOffset();
			
			addNameLocation(node, qualifiedName, start, end, lineNumber, DeclLocation.Kind.QUALIFIED_NAME);
		}

		/**
		 * Writes the node's simple name and reports its offsets as a NAME location; nodes without
		 * a name write nothing.
		 */
		void name(CPPNode node) throws IOException {
			String name = null;
			if (node instanceof CPPCompositeType) {
				name = ((CPPCompositeType)node).getName();
			}
			else if (node instanceof CPPNamedNode) {
				name = ((CPPNamedNode)node).getName(); 
			}
			if (name == null) {
				return;
			}
			int start = out.getOffset();
			int lineNumber = out.getLineNumber();
			write(name);
			int end = out.getOffset();
			
			addNameLocation(node, name, start, end, lineNumber, DeclLocation.Kind.NAME);
		}

		void addNameLocation(CPPNode node, String name, int start, int end, int lineNumber, DeclLocation.Kind locationKind) {
			// Nothing is recorded without refactorData, when nothing was written (start >= end),
			// or when offsets were never set and are still -1.
			if (refactorData == null || start >= end || start < 0)
				return;
			if (refactorData.trackLocation(node, fileType, locationKind)) {
				EObject eObject = SourceElement.getSourceEObject(node);
				refactorData.addLocation(eObject, name, 
					file, start, end-start, lineNumber, locationKind);					
			}
		}
		
		<T> boolean apply(List<? extends T> list, ListRule<T> rule, String separator) throws IOException {
			// Writes the separator between items only; a null or empty list writes nothing. The
			// result tells callers whether any item was written, which generateConstructorBody
			// uses to choose between ", " and ": ".
			if (list == null) {
				return false;
			}
			int size = list.size();
			for (int i = 0; i < size; ++i) {
				if (i > 0) {
					write(separator);
				}
				rule.apply( list.get(i) );
			}
			if (size > 0 ) {
				return true;
			}
			return false;
		}

		/**
		 * CPPTypeWriter calls back before and after writing the declarator name, and those offsets
		 * become the name location; if no name is written the offsets stay -1 and addNameLocation
		 * ignores them.
		 */
		void typedDecl(CPPNode context, CPPDataType type, String name) {
			AtomicInteger start = new AtomicInteger(-1);
			AtomicInteger end = new AtomicInteger(-1);
			CPPTypeWriter writer = new CPPTypeWriter(messages, scopeTop, out);			
			writer.writeDeclaration(type, name, (declName, after) ->  {
				if(after) {
					end.set(out.getOffset());
				} else {
					start.set(out.getOffset());
				}
			});
			if ( refactorData != null && refactorData.trackTypedDecl(context)) {
				addNameLocation(context, name, start.get(), end.get(), out.getLineNumber(), DeclLocation.Kind.NAME);
			}
		}

		/**
		 * Headers hold declarations and implementation files hold definitions; this picks the
		 * region kind used for element-name lines.
		 */
		SourceElement.RegionKind getDefaultRegionKind() {
			return fileType == FileType.Header ? RegionKind.DECLARATION : RegionKind.DEFINITION;
		}
		
		/**
		 * Tags a block only when the function on top of the context stack is the one the statement
		 * belongs to, writing that function's DEFINITION element name right after the opening
		 * brace.
		 */
		public void writeElementTag(CPPCompositeStatement statement) throws IOException {
			if (funcContextStack.isEmpty())
				return;
			CPPFunction statementContext = CppModelUtil.getFunctionContext(statement);
			CPPFunction currentContext = funcContextStack.peek();
			if (statementContext == null || currentContext == null || !statementContext.equals(currentContext)) {
				return;
			}
			final boolean removeIndent = !autoindentUserCode();
			try {
				if ( removeIndent )
					out.removeIndent();
				sourceName(statementContext, RegionKind.DEFINITION);
			}
			finally {
				if ( removeIndent )
					out.restoreIndent();
			}
		}
	}
	
	/**
	 * Per-item callback used by apply to write each element of a list.
	 */
	static interface ListRule<T> {
		void apply(T val) throws IOException;
	}

	final MessageList messages;
	final Env env;
	final Path outputLocation;
	final IncrementalFileWriter.Mode writeMode;
	/**
	 * Optional; when null, no locations, modified or removed files are recorded anywhere.
	 */
	final ICPPSourceFilesInfo refactorData;
	List<CPPWorkspace> workspaces;
	/**
	 * Shared by all parallel tasks, hence concurrent; cleared after each batch in
	 * executeGenerationTasks.
	 */
	final Map<CPPDeclaration, Scope> scopeCache = new ConcurrentHashMap<>();
	final AtomicInteger writtenFiles = new AtomicInteger(0); 
	/**
	 * Filled only in the sequential prepareTasks and read after the tasks have finished, so plain
	 * insertion-ordered sets are used.
	 */
	final Set<Path> generatedProjects = new LinkedHashSet<>();
	/**
	 * Written concurrently by tasks and read by cleanup to decide which files survive.
	 */
	final Set<Path> affectedFiles = new ConcurrentSkipListSet<>();
	final Set<String> sourceFilesExtension = new LinkedHashSet<>();
	/**
	 * Created by preGenerate; addStatus relies on it having been created.
	 */
	MultiStatus multiStatus;
	int autoIndentSize = 0;
	String indent = "    ";
	String indentInfo = null;
	boolean doCleanupProjects = true;
	boolean exportArt = false;
	
	/**
	 * Null paths, e.g. an artifact without one of its files, are ignored.
	 */
	protected void addAffectedFile(Path path) {
		if (path != null) {
			affectedFiles.add(path);			
		}
	}
	
	/**
	 * Lets callers protect a source file's outputs from cleanup without generating them.
	 */
	public void addAffectedFiles(CPPSourceFile file) {
		addAffectedFile(getHeaderFile(file));
		addAffectedFile(getImplFile(file));
	}
	
	/**
	 * init runs last so it can override the indent defaults set by the field initializers.
	 */
	public CPPSourceWriter(MessageList messages, Env env, Path outputLocation, IncrementalFileWriter.Mode writeMode, ICPPSourceFilesInfo refactorData) {
		super();
		this.messages = messages;
		this.env = env;
		this.outputLocation = outputLocation;
		this.writeMode = writeMode;
		this.refactorData = refactorData;
		init();
	}

	/**
	 * When false, cleanupProjects returns immediately and no obsolete files are removed.
	 */
	public void setCleanupProjects(boolean cleanupProjects) {
		this.doCleanupProjects = cleanupProjects;
	}

	@Override
	public int getNumberOfWrittenFiles() {
		return writtenFiles.get();
	}

	/**
	 * When set, user-code start and end markers are not written at all.
	 */
	public void setExportArt(boolean exportArt) {
		this.exportArt = exportArt;
	}

}
