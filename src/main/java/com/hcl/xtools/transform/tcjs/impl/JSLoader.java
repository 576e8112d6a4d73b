/*
 * Collects JavaScript transformation-configuration scripts as stream accessors keyed by an id,
 * evaluates each id at most once through a shared TCF object, and records every problem or note as
 * an EvalError message. A root loader (level 0) remembers its initial ids as tops. Around
 * evaluation it can optionally run pre-processing, closure loading and post-processing. The copy
 * constructor builds a loader one level deeper that shares the TCF, the accessor map, the
 * loaded-id set, the message list and the tops with its parent. execute may run once per instance,
 * and results are read from the TCF afterwards. getTCParsedInfo separately parses one script with
 * the Nashorn tree API and reports where tc properties and resource literals are written, by line
 * and column.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.api.IProgressMonitor;
import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;
import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.tree.ArrayLiteralTree;
import org.openjdk.nashorn.api.tree.AssignmentTree;
import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.ExpressionStatementTree;
import org.openjdk.nashorn.api.tree.ExpressionTree;
import org.openjdk.nashorn.api.tree.IdentifierTree;
import org.openjdk.nashorn.api.tree.LineMap;
import org.openjdk.nashorn.api.tree.LiteralTree;
import org.openjdk.nashorn.api.tree.MemberSelectTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.SimpleTreeVisitorES6;

/**
 * Default implementation of IJSLoader
 */
public final class JSLoader implements IJSLoader {

    /**
     * Polled for cancellation before each stream and told of progress, completion and trace
     * output; replaced through setProgressMonitor.
     */
    IProgressMonitor monitor;
    /**
     * Default resolver reads ids as local file-system paths and uses the plain path string as the
     * id; its resolvePlatformURI gives null. It is replaced through setPathResolver.
     */
    IPathResolver resolver = new IPathResolver() {

        public InputStream openInputStream(String file) throws IOException {
            return Files.newInputStream(Paths.get(file));
        }

        public String convertToPlatform(Path path) {
            return path.toString();
        }

        public Path resolvePlatformURI(String path) {
            return null;
        }
    };

    /**
     * Keyed by accessor id; LinkedHashMap keeps the order in which streams were added, which is
     * the order execute evaluates them in. Adding a second accessor with the same id replaces the
     * first.
     */
    final Map<String, IStreamAccessor> accessors;
    /**
     * Flipped once by execute, so a second execute call on the same instance throws.
     */
    final AtomicBoolean executed = new AtomicBoolean(false);
    /**
     * Ids already evaluated; shared with nested loaders, so a script reached twice anywhere in the
     * loader tree is evaluated only once.
     */
    final Set<String> loadedStreams;
    final TCF tcf;
    final List<EvalError> messages;
    /**
     * Counts only messages of kind ERROR added through this instance; the copy constructor does
     * not carry it over, so a nested loader starts at zero.
     */
    int errorCount = 0;
    PrintWriter log;
    /**
     * Zero for the root loader; only level 0 records tops and runs the pre/post and closure steps
     * in execute.
     */
    final int level;
    final Set<String> tops;
    IBuildVariants buildVariants;

    /**
     * When true, a missing file in addPath becomes a warning instead of an error; execute
     * overwrites it with its argument.
     */
    boolean ignoreUnresolvedRefs = false;

    // @formatter:off
    static final String strNULL = "null";
    // @formatter:on

    JSLoader(JSLoader loader) {
        // Shares the parent's collections, so messages, loaded ids and results accumulate in one
        // place; log, buildVariants and errorCount are not copied and executed starts false.
        this.tcf = loader.tcf;
        this.loadedStreams = loader.loadedStreams;
        this.accessors = loader.accessors;
        this.messages = loader.messages;
        this.monitor = loader.monitor;
        this.level = loader.level + 1;
        this.tops = loader.tops;
        this.resolver = loader.resolver;
        this.ignoreUnresolvedRefs = loader.ignoreUnresolvedRefs;
    }

    /**
     * Constructor
     */
    public JSLoader() {
        this.loadedStreams = new LinkedHashSet<String>();
        this.accessors = new LinkedHashMap<String, IStreamAccessor>();
        this.messages = new ArrayList<EvalError>();
        this.tcf = new TCF(this);
        this.level = 0;
        this.monitor = new DefaultProgressMonitor();
        this.tops = new LinkedHashSet<String>();
        this.ignoreUnresolvedRefs = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#addPath(java.nio.file.Path)
     */
    public boolean addPath(Path pth) {
        // Relative paths are taken against TCJSFacade.getCWD(), then normalized; e.g. "a/../b.js"
        // with cwd /w becomes /w/b.js, so different spellings of one file map to one id.
        if (!pth.isAbsolute()) {
            pth = TCJSFacade.getCWD().resolve(pth);
        }
        pth = pth.normalize();
        if (Files.exists(pth)) {
            // The id comes from makeId, i.e. from the current resolver, so setPathResolver should
            // be called before paths are added for ids to be consistent.
            PathStreamAccessor accessor = new PathStreamAccessor(makeId(pth), pth);
            accessors.put(accessor.getId(), accessor);
            return true;
        }
        // Uses the flag as it is at call time; on a fresh loader it is false, so a missing file
        // counts as an error and makes isOk false.
        if (ignoreUnresolvedRefs) {
            formatWarning("File does not exist: %s", pth.toString());
        }
        else {
            addError("File does not exist: " + pth);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#addStreamAccessor(com.hcl.xtools.transform.tcjs.api.IStreamAccessor)
     */
    public IJSLoader addStreamAccessor(IStreamAccessor... accesors) {
        // Null or empty varargs leave the loader unchanged; for duplicate ids the later accessor
        // wins.
        if (null == accesors || accesors.length == 0) {
            return this;
        }
        Arrays.asList(accesors).forEach(it -> this.accessors.put(it.getId(), it));
        return this;
    }

    /**
     *
     * @param monitor IProgressMonitor
     * @return IJSLoader
     */
    public IJSLoader setProgressMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
        return this;
    }

    /**
     *
     * @param resolver IPathResolver
     * @return IJSLoader
     */
    public IJSLoader setPathResolver(IPathResolver resolver) {
        this.resolver = resolver;
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#execute()
     */
    @Override
    public IJSLoader execute() {
        return execute(false, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#execute(boolean, boolean)
     */
    @Override
    public IJSLoader execute(boolean ignoreUnresolvedRefs, boolean doPrePostProcessing) {
        return execute(ignoreUnresolvedRefs, doPrePostProcessing, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#execute(boolean, boolean, boolean)
     */
    @Override
    public IJSLoader execute(boolean ignoreUnresolvedRefs, final boolean doPrePostProcessing, boolean loadClosure) {
        // compareAndSet makes the once-only check atomic, so even concurrent callers get exactly
        // one run and the rest throw IllegalStateException.
        if (executed.compareAndSet(false, true)) {
            this.ignoreUnresolvedRefs = ignoreUnresolvedRefs;
            try {
                // Iterating a copy means accessors added to the shared map while scripts are
                // evaluated are not visited by this loop and cannot cause a
                // ConcurrentModificationException here.
                IStreamAccessor[] snapshot = accessors.values().toArray(new IStreamAccessor[0]);
                if (level == 0) {
                    /*
                     * Save the top(s) ref's to know later what maps to what
                     */
                    Arrays.asList(snapshot).forEach(s -> this.tops.add(s.getId()));
                    // Pre-processing runs only at the root and before any script is evaluated.
                    if (doPrePostProcessing) {
                        this.tcf.preProcess();
                    }
                }
                for (IStreamAccessor accessor : snapshot) {
                    // Cancellation returns at once, skipping closure loading, post-processing and
                    // monitor.completed().
                    if (monitor.isCanceled()) {
                        return this;
                    }
                    // Set.add returns false for an id already present, which is what skips
                    // repeated evaluation across nested loaders.
                    if (this.loadedStreams.add(accessor.getId())) {
                        // Load from within TCF to avoid duplicate closure transforms
                        tcf.eval(accessor);
                        monitor.progress();
                    }
                }
                // Closing steps run only at the root, in this order: closure, post-processing,
                // then completion notice to the monitor.
                if (level == 0) {
                    if (loadClosure) {
                        this.tcf.loadClosure();
                    }
                    if (doPrePostProcessing) {
                        this.tcf.postProcess();
                    }
                    monitor.completed();
                }
            }
            catch (Throwable e) {
                // Any Throwable, including Errors, is turned into a message instead of
                // propagating; executed stays true, so the caller learns of the failure from isOk
                // or getMessages.
                addError(e);
            }
            return this;
        }
        throw new IllegalStateException("Operation was already executed");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#wasExecuted()
     */
    public boolean wasExecuted() {
        return this.executed.get();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#isOk()
     */
    public boolean isOk() {
        // False before execution even though no errors exist yet.
        return (this.executed.get() && this.errorCount == 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#makeId(java.nio.file.Path)
     */
    public String makeId(Path path) {
        // The resolver is null only after setPathResolver(null); then the raw path string is the
        // id.
        if (this.resolver != null) {
            return this.resolver.convertToPlatform(path);
        }
        return path.toString();
    }

    /**
     *
     * @return List<EvalError>
     */
    public List<EvalError> getMessages() {
        return this.messages;
    }

    /**
     *
     * @param mess EvalError
     */
    public void addMessage(EvalError mess) {
        this.messages.add(mess);
        // Only ERROR messages raise errorCount; formatInfo and formatWarning set their kind before
        // calling here, so they do not count against isOk.
        if (mess.kind == EvalError.Kind.ERROR) {
            this.errorCount++;
        }
    }

    /**
     *
     * @param e Throwable
     */
    public void addError(Throwable e) {
        addMessage(new EvalError(e));
    }

    /**
     *
     * @param msg String
     * @param e Throwable
     */
    public void addError(String msg, Throwable e) {
        addMessage(new EvalError(null, e, msg));
    }

    /**
     *
     * @param msg String
     */
    public void addError(String msg) {
        addMessage(new EvalError(msg));
    }

    /**
     * Format a String as EvalError
     *
     * @param format String
     * @param args Object...
     */
    public void formatInfo(String format, Object... args) {
        // A null format yields "null"; without arguments the text is used verbatim, so
        // formatInfo("100%") stays "100%", while formatInfo("%d files", 3) gives "3 files".
        String text = (format == null) ? strNULL : ((args.length > 0) ? String.format(format, args) : format);
        EvalError info = new EvalError(text);
        info.kind = EvalError.Kind.INFO;
        addMessage(info);
    }

    /**
     * Format an Error string as EvelError
     *
     * @param format String
     * @param args Object...
     */
    public void formatError(String format, Object... args) {
        // Same text rules as formatInfo; the kind is whatever EvalError(String) sets.
        String text = (format == null) ? strNULL : ((args.length > 0) ? String.format(format, args) : format);
        addMessage(new EvalError(text));
    }

    /**
     * Format a warning string as EvalError
     *
     * @param format String
     * @param args Object...
     */
    public void formatWarning(String format, Object... args) {
        // Same text rules as formatInfo, stored with kind WARNING so it does not count as an
        // error.
        String text = (format == null) ? strNULL : ((args.length > 0) ? String.format(format, args) : format);
        EvalError warning = new EvalError(text);
        warning.kind = EvalError.Kind.WARNING;
        addMessage(warning);
    }

    /**
     *
     * @return int
     */
    int errorCount() {
        return this.errorCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#setLogStream(java.io.PrintWriter)
     */
    public IJSLoader setLogStream(PrintWriter out) {
        this.log = out;
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hcl.xtools.transform.tcjs.api.IJSLoader#getResultList()
     */
    public List<IJSTransformConfiguration> getResultList() {
        // Empty before execution; afterwards an unmodifiable view of TCF's list, so it reflects
        // later changes to that list.
        if (!this.executed.get()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(this.tcf.allTCs);
    }

    /**
     *
     * @return Map<String, Set<IJSTransformConfiguration>>
     */
    public Map<String, Set<IJSTransformConfiguration>> getResultMap() {
        if (!this.executed.get()) {
            return Collections.emptyMap();
        }
        // Maps a stream id to the configurations found in it; empty before execution, otherwise an
        // unmodifiable view.
        return Collections.unmodifiableMap(this.tcf.stream2tc);
    }

    /**
     *
     * @param msg String
     * @param args Object...
     */
    void trace(String msg, Object... args) {
        this.monitor.trace(msg, args);
    }

    /**
     *
     * @param id String
     * @return boolean
     */
    boolean isTop(String id) {
        // Tops are only filled by a root loader's execute, so this is false for every id before
        // that.
        return this.tops.contains(id);
    }

    /**
     *
     * @return Set<String>
     */
    public Set<String> getTops() {
        return Collections.unmodifiableSet(this.tops);
    }

    /**
     * See IJSLoader
     */
    public IJSTransformConfiguration getTC(String id) {
        return tcf.get(id);
    }

    /**
     * See IJSLoader
     *
     * @param variants IBuildVariants
     */
    public void setBuildVariants(IBuildVariants variants) {
        this.buildVariants = variants;
    }

    /**
     *
     * @return IBuildVariants
     */
    public IBuildVariants getBuildVariants() {
        return this.buildVariants;
    }

/** Collect Information from existing TC script.
*
* @param id the TC script name
* @param content provide content will override file system
* @return Map containing IJSLoader.PropertyAssignmentInfo and list of IJSLoader.ResourceAssignmentInfo
*/
@Override
public Map<String, Map<String, ?>> getTCParsedInfo(String id, String content) {
   IStreamAccessor sa = accessors.get(id);
   IJSTransformConfiguration tc = getTC(id);
   // Either descriptor is enough; when both exist the first one is used for long names and alias
   // translation.
   ITCDescriptor descriptor = TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform");
   ITCDescriptor artDescriptor = TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.ArtToCppTransform");
   // Returns null when the id has no accessor, no configuration was produced for it, or neither
   // descriptor is registered.
   if(sa != null
      && tc != null
      && (descriptor != null || artDescriptor != null)) {
       // A parser with no options; a syntax error surfaces as NashornException and yields null
       // below.
       final org.openjdk.nashorn.api.tree.Parser parser = Parser.create(new String[0]);

       try {
    	   final CompilationUnitTree tree;
           // Given content is parsed instead of the stream, so unsaved editor text can be analysed
           // under the same id.
           if(content != null) {
        	   tree = parser.parse(id, content, null);
           } else {
        	   tree = parser.parse(id, new InputStreamReader(sa.openStream()), null);
           }

           // A null tree gives null, the same result as any other failure.
           if(tree == null) {
              return null;
           }

           // The result has two keys: "propertyAssignments" maps long property names to one
           // position each, and "linkAssignments" maps translated property names to lists of
           // literal positions.
           Map<String, Map<String, ?>> assignments = new HashMap<>();
           Map<String, PropertyAssignmentInfo> propAssignments = new HashMap<>();
           Map<String, List<ResourceAssignmentInfo>> linkAssignments = new HashMap<>();
           tree.accept(new SimpleTreeVisitorES6<Void, Void>() {

               // Set in visitCompilationUnit before children are visited; the null checks in the
               // other visit methods skip any node reached without it.
               private LineMap lineMap = null;

               // all property assignments "tc.<prop name> = ..."
               @Override
               public Void visitMemberSelect(MemberSelectTree memberSelect, Void v) {
                  // Records every tc.<name> occurrence, read or write, whose long name is a key of
                  // the configuration; a later occurrence overwrites an earlier one, so the last
                  // position seen is kept.
                  if(lineMap != null) {
                     ExpressionTree expr = memberSelect.getExpression();
                     if(expr instanceof IdentifierTree) {
                           if("tc".equals(((IdentifierTree) expr).getName())) {
                              String propName = memberSelect.getIdentifier();
                              String propLongName = (descriptor != null ? descriptor : artDescriptor).longName(propName);
                              // Properties the configuration never defined are ignored, so unknown
                              // names produce no entry.
                              if(tc.keySet().contains(propLongName)) {
                                 PropertyAssignmentInfo pai = new PropertyAssignmentInfo();
                                 // Character offsets from the tree are turned into line and column
                                 // numbers through the line map.
                                 long posStart = memberSelect.getStartPosition();
                                 long posEnd = memberSelect.getEndPosition();
                                 pai.posStartLine = this.lineMap.getLineNumber(posStart);
                                 pai.posStartColumn = this.lineMap.getColumnNumber(posStart);
                                 pai.posEndLine = this.lineMap.getLineNumber(posEnd);
                                 pai.posEndColumn = this.lineMap.getColumnNumber(posEnd);
                                 propAssignments.put(propLongName, pai);
                              }
                           }
                     }
                  }
                  return super.visitMemberSelect(memberSelect, v);
               }

               // all resource assignments "tc.<prop name> = <arrayliteral or string literal>
               @Override
               public Void visitExpressionStatement(ExpressionStatementTree node, Void r) {
                  // Handles only statements of the form tc.<name> = <value>; other assignments and
                  // expressions fall through to the default traversal.
                  if(lineMap != null) {
                     ExpressionTree expr = node.getExpression();
                     if(expr instanceof AssignmentTree) {
                           AssignmentTree atree = (AssignmentTree) expr;
                           ExpressionTree expresion = atree.getExpression();
                           ExpressionTree variable = atree.getVariable();
                           if(variable instanceof MemberSelectTree) {
                              MemberSelectTree memberVar = (MemberSelectTree) variable;
                              ExpressionTree memberExpr = memberVar.getExpression();
                              if(memberExpr instanceof IdentifierTree
                                 && "tc".equals(((IdentifierTree) memberExpr).getName())) {
                                    String propName = memberVar.getIdentifier();
                                    // Aliases are turned into canonical names before matching, so
                                    // the link map is keyed by short names while the property map
                                    // uses long names.
                                    propName = (descriptor != null ? descriptor : artDescriptor).translatePropertyAlias(propName);
                                    if(expresion instanceof ArrayLiteralTree && List.of("prerequisites", "sources", "inclusionPaths").contains(propName)) {
                                       final List<? extends ExpressionTree> elements = ((ArrayLiteralTree) expresion).getElements();
                                       List<ResourceAssignmentInfo> elementList = new ArrayList<>();
                                       for(ExpressionTree e : elements) {
                                          if(e instanceof LiteralTree) {
                                             LiteralTree lTree = (LiteralTree) e;
                                             Object value = lTree.getValue();
                                             String strValue = value.toString();
                                             // An element with '?' or '*' is left out, so no
                                             // position is reported for it.
                                             if(strValue.contains("?") || strValue.contains("*")) {
                                                // wildcard - atm  consider as unknown, so no editing in editor will be possible
                                             } else {
                                                ResourceAssignmentInfo pai = createResourceAssignmentInfo(e.getStartPosition(), 
                                                      e.getEndPosition(), strValue);
                                                elementList.add(pai);
                                             }
                                          }
                                       }
                                       // Empty lists are dropped there, so an array with no usable
                                       // literals adds no key.
                                       addLinkAssignments(propName, elementList);
                                    } else if((expresion instanceof LiteralTree) && (List.of("topCapsule", "targetFolder",  "targetRTSLocation").contains(propName))) {
                                       // linkAssignment, e for example tc.topCapsule = "model::Top";
                                       List<ResourceAssignmentInfo> elementList = new ArrayList<>();
                                       // A single string literal for topCapsule, targetFolder or
                                       // targetRTSLocation is recorded as a one-element list with
                                       // the literal's position.
                                       long startPosition = expresion.getStartPosition();
                                       long endPosition = expresion.getEndPosition();
                                       String strValue = ((LiteralTree) expresion).getValue().toString();
                                       ResourceAssignmentInfo pai = createResourceAssignmentInfo(startPosition,
                                             endPosition, strValue);
                                       if (pai.resolvedSrc != null) {
                                          elementList.add(pai);
                                          addLinkAssignments(propName, elementList);
                                       }
                                    }
                              }
                           }
                     }
                  }
                  return super.visitExpressionStatement(node, r);
               }

               // detect line map as this is used subsequently in every visit method
               @Override
               public Void visitCompilationUnit(CompilationUnitTree cu, Void v) {
                  // The line map comes from the compilation unit, the first node visited, so it is
                  // available for every later node.
                  this.lineMap = cu.getLineMap();
                  return super.visitCompilationUnit(cu, v);
               }

               //
               // utility methods
               //
               public ResourceAssignmentInfo createResourceAssignmentInfo(long startPosition, long endPosition,
                     String strValue) {
                  // Converts the literal's start and end offsets to line/column and keeps the
                  // literal text as resolvedSrc.
                  ResourceAssignmentInfo pai = new ResourceAssignmentInfo();
                  pai.posStartLine = this.lineMap.getLineNumber(startPosition);
                  pai.posStartColumn = this.lineMap.getColumnNumber(startPosition);
                  pai.posEndLine = this.lineMap.getLineNumber(endPosition);
                  pai.posEndColumn = this.lineMap.getColumnNumber(endPosition);
                  pai.resolvedSrc = strValue;
                  return pai;
               }

               public void addLinkAssignments(String propName, List<ResourceAssignmentInfo> elementList) {
                  // Keys are only created with at least one entry, so callers never see an empty
                  // list.
                  if(elementList.isEmpty())
                     return;
                  // Repeated assignments to one property append, e.g. tc.sources = ["A"]; then
                  // tc.sources = ["B"]; yields [A, B] under "sources".
                  if(linkAssignments.containsKey(propName)) {
                     List<ResourceAssignmentInfo> prev = linkAssignments.get(propName);
                     prev.addAll(elementList);
                     linkAssignments.put(propName, prev);
                  } else {
                     linkAssignments.put(propName, elementList);
                  }
               }
           }, null);

           assignments.put("propertyAssignments", propAssignments);
           assignments.put("linkAssignments", linkAssignments);
           return assignments;
       } catch (NashornException | IOException e1) {
          // A syntax or read error gives null, the same as an unknown id, so callers cannot tell
          // the cases apart.
          return null;
       }


   }
   // Reached when the accessor, the configuration or both descriptors are missing.
   return null;
}
}
