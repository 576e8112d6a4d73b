package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.transform.tcjs.threads.PhysicalInfo;
import com.hcl.xtools.transform.tcjs.threads.PhysicalThread;
import com.hcl.xtools.transform.tcjs.threads.ThreadsConverter;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Handles transformation and organization common to both C++ and ART units.
 */
public final class UnitTransformer
{
    /**
     * Constructs an instance of <code>Builder</code> to complete the unit.
     */
    static final class Builder
    {
        /**
         * Language factory.
         */
        final CPPFactory factory;

        /**
         * Adapter around C++ AST factory. 
         */
        CPPFramework framework;

        /**
         * Related context.
         */
        final CPPContext context;

        /**
         * Unit's node in transformation graph.
         */
        final Node node;

        /**
         * Threads info for the node.
         */
        ThreadsConverter.ExeThreadsInfo threadsInfo = new ThreadsConverter.ExeThreadsInfo();

        /**
         * New node's top capsule.
         */
        final EObject topCapsule;

        /**
         * Top capsule name.
         */
        final String topCapsuleName;

        /**
         * Parent generator.
         */
        final CPPGenerator generator;

        /**
         * Creates a new builder instance.
         * 
         * @param context Related context.
         * @param node Transformation node.
         */
        public Builder(CPPContext context, Node node)
        {
            this.context = context;
            this.generator = context.generator;
            this.factory = CPPFactory.eINSTANCE;
            this.framework = this.generator.getFramework();
            this.node = node;
            this.topCapsule = node.getTopCapsule();
            // The name is null whenever there is no top capsule.
            this.topCapsuleName = (this.topCapsule != null) ? MCUtils.getName(this.topCapsule) : null;
        }

        /**
         * Adds a simple assignment statement.
         * The left-hand operand is a source text snippet.
         * 
         * @param body Current body.
         * @param lhs Left-hand text.
         * @param rhs Right-hand expression.
         */
        void addAssign(List<CPPStatement> body, String lhs, CPPExpression rhs)
        {
            CPPBinary assign = this.factory.createCPPBinary();
            assign.setLeft(this.framework.getExpression(lhs));
            assign.setOperator("=");
            assign.setRight(rhs);
            body.add(CppModelUtil.newExpressionStatement(assign));
        }

        /**
         * Adds a simple assignment statement.
         * The left- and right-hand operands are source text snippets.
         * 
         * @param body Current body.
         * @param lhs Left-hand text.
         * @param rhs Right-hand text.
         */
        void addAssign(List<CPPStatement> body, String lhs, String rhs)
        {
            this.addAssign(body, lhs, this.framework.getExpression(rhs));
        }

        /**
         * Adds a delete statement.
         * 
         * @param body Current body.
         * @param var Variable name snippet.
         */
        void addDelete(List<CPPStatement> body, String var)
        {
            CPPExpression delete = this.framework.getExpression("delete ".concat(var));
            body.add(CppModelUtil.newExpressionStatement(delete));
        }

        /**
         * Adds information for one thread.
         * 
         * @param body Data fields body.
         * @param threadName Logical thread name.
         */
        void addThreadInfo(List<CPPExpression> body, String threadName)
        {
            // The name must be a key of physicalMap. A missing key gives null here, and reading
            // its thread then throws a NullPointerException.
            PhysicalThread thread = this.threadsInfo.physicalMap.get(threadName).thread;
            body.add(this.framework.getExpression(thread.getPriority()));
            body.add(this.framework.getExpression(thread.getStackSize()));
        }

        /**
         * Generates threads and global signals for the current unit.
         */
        public void build()
        {
            if(this.node.isType(CppTransformType.Executable))
            {
                // An executable without a top capsule gets no threads, descriptor, default
                // arguments or entry point.
                if(this.topCapsule == null) return;

                // This must run before buildSystemDescriptor, since fillSystemDescriptor reads
                // threadsInfo. Until then threadsInfo is the empty instance from the field
                // initializer, and the MainThread and TimerThread lookups would find no entry.
                this.buildExeThreads();
                this.buildSystemDescriptor();
                this.buildDefaultArgs();
                this.buildEntryPoint();
                this.buildExeGlobalSignals();
            }

            else if(this.node.isType(CppTransformType.TestExecutable))
            {
                // Test executables get threads and default arguments but no system descriptor or
                // entry point.
                this.buildExeThreads();
                this.buildDefaultArgs();
                this.buildExeGlobalSignals();
            }

            else
            {
                this.buildLibThreads();
                this.buildLibGlobalSignals();
            }
        }

        /**
         * Builds the default arguments variable.
         */        
        void buildDefaultArgs()
        {
            CPPCompositeExpression value = this.factory.createCPPCompositeExpression();
            value.getExpressions().add(this.defaultArgs());

            CPPVariable args = this.factory.createCPPVariable();
            args.setInHeader(false);
            args.setInitialValue(value);
            args.setName("default_argv");

            this.context.addRootDeclaration(args);
            args.setType(this.framework.StringArray);
        }

        /**
         * Builds the entry point to use for the current stand alone executable.
         */
        void buildEntryPoint()
        {
            CPPCompositeStatement block = this.factory.createCPPCompositeStatement();
            List<CPPStatement> body = block.getBody();

            // When argc is zero or negative, argc is set to 1 and argv to default_argv, which
            // buildDefaultArgs defines.
            CPPBinary test = this.factory.createCPPBinary();
            test.setLeft(this.framework.getExpression("argc"));
            test.setOperator("<=");
            test.setRight(this.framework.getInteger(0));

            CPPCompositeStatement ifBlock = this.factory.createCPPCompositeStatement();
            List<CPPStatement> ifBody = ifBlock.getBody();
            this.addAssign(ifBody, "argc", "1");
            this.addAssign(ifBody, "argv", "default_argv");

            CPPConditional ifCond = this.factory.createCPPConditional();
            ifCond.setBody(ifBlock);
            ifCond.setCondition(test);

            CPPIfStatement ifStmt = this.factory.createCPPIfStatement();
            ifStmt.getConditionals().add(ifCond);

            body.add(ifStmt);
            this.addAssign(body, "_argc", "argc");
            this.addAssign(body, "_argv", "argv");
            // This points at the descriptor that buildSystemDescriptor defines, so the entry point
            // is only valid for executables that also build the descriptor.
            this.addAssign(body, "_system", "&_rtg_system");

            CPPReturn execute = this.factory.createCPPReturn();
            execute.setValue(CppModelUtil.newFunctionCall("execute"));
            body.add(execute);

            CPPFunction entry = this.factory.createCPPFunction();
            entry.setBody(block);
            entry.setInHeader(false);
            entry.setName("RTMain::entryPoint");
            entry.setReturnType(this.framework.INT);

            this.context.addRootDeclaration(entry);
            // Parameters are added in order, so argc comes first and argv second.
            CppModelUtil.newParameter(entry, "argc", this.framework.INT);

            CppModelUtil.newParameter(entry, "argv", this.generator.getTypeManager().getPointer(this.framework.StringConst));
        }

        /**
         * Builds global signals for the current stand alone executable.
         */
        void buildExeGlobalSignals()
        {

        }

        /**
         * Generates threads and related declarations for the current stand alone executable.
         */
        void buildExeThreads()
        {
            String tprop = "com.ibm.xtools.umldt.rt.transform.cpp.Threads";
            String tvalue = this.node.task.getProperty(tprop);

            this.threadsInfo = ThreadsConverter.getExecutableThreads(tvalue);
            // For executables the logical controllers are placed in the body and are not extern.
            this.buildLogicalThreads(this.threadsInfo.logicalMap.keySet(), true);

            // Two preprocessor alternatives are built: #if USE_THREADS holds the static pointers
            // and the create, delete and mapping functions, while #else holds only a mapping
            // function. Both define _rtg_mapLogicalThreads, which the descriptor names.
            CPPConditionalDeclarationAlternate threaded = this.factory.createCPPConditionalDeclarationAlternate();
            threaded.setCondition("USE_THREADS");
            threaded.setKind(CPPConditionalKind.IF);

            List<CPPDeclaration> threadedDeclarations = threaded.getDeclarations();
            CPPConditionalDeclarationAlternate unthreaded = this.factory.createCPPConditionalDeclarationAlternate();
            unthreaded.setKind(CPPConditionalKind.ELSE);

            for(PhysicalInfo info : this.threadsInfo.physicalMap.values())
            {
                // System physical threads get no static controller or thread variable.
                // createThreads and deleteThreads skip them the same way, so they are never
                // constructed or deleted here.
                if(info.isSystem) continue;
                CPPVariable var;

                // Each non-system physical thread gets two static pointers: its controller and its
                // RTThread.
                threadedDeclarations.add(var = this.factory.createCPPVariable());
                var.setInHeader(false);
                var.setName(info.controllerName);
                var.setStatic(true);
                var.setType(this.framework.RTControllerPtr);

                threadedDeclarations.add(var = this.factory.createCPPVariable());
                var.setInHeader(false);
                var.setName(info.threadName);
                var.setStatic(true);
                var.setType(this.framework.RTThreadPtr);
            }

            this.createThreads(threadedDeclarations);
            this.deleteThreads(threadedDeclarations);
            this.mapLogicalThreads(threadedDeclarations, true);
            this.mapLogicalThreads(unthreaded.getDeclarations(), false);

            CPPConditionalDeclaration conditional = this.factory.createCPPConditionalDeclaration();
            conditional.setInHeader(false);
            this.context.addRootDeclaration(conditional);

            List<CPPConditionalDeclarationAlternate> alternates = conditional.getAlternates();
            alternates.add(threaded);
            alternates.add(unthreaded);
        }

        /**
         * Builds global signals for the current shared library.
         */
        void buildLibGlobalSignals()
        {

        }

        /**
         * Generates threads and related declarations for the current shared library.
         */
        void buildLibThreads()
        {
            String tprop = "com.ibm.xtools.umldt.rt.transform.cpp.Threads";
            String tvalue = this.node.task.getProperty(tprop);
            Collection<String> physicals = ThreadsConverter.getLibraryThreads(tvalue);
            this.buildLogicalThreads(physicals, false);
        }

        /**
         * Creates logical thread controller declarations.
         * 
         * @param names Logical names
         * @param forExecutable Indicates if the current unit is for an executable.
         */
        void buildLogicalThreads(Collection<String> names, boolean forExecutable)
        {
            for(String logicalName : names)
            {
                CPPVariable var = this.factory.createCPPVariable();
                var.setInBody(forExecutable);

                if(!forExecutable)
                {
                    // Libraries declare logical controllers extern. The executable unit declares
                    // the same names in its body without extern, which supplies the definitions.
                    var.setExtern(true);
                }

                var.setName(logicalName);
                this.context.addRootDeclaration(var);
                var.setType(this.framework.RTControllerPtr);
            }
        }

        /**
         * Generates the system descriptor variable.
         */
        void buildSystemDescriptor()
        {
            CPPCompositeExpression value = this.factory.createCPPCompositeExpression();
            this.fillSystemDescriptor(value.getExpressions());

            CPPVariable descriptor = this.factory.createCPPVariable();
            descriptor.setInHeader(false);
            descriptor.setInitialValue(value);
            descriptor.setName("_rtg_system");

            this.context.addRootDeclaration(descriptor);
            descriptor.setStatic(true);
            descriptor.setType(this.framework.RTSystemDescriptor);
        }

        /**
         * Generates the thread creation function.
         * 
         * @param declarations parent declarations.
         */
        void createThreads(List<CPPDeclaration> declarations)
        {
            // The parameter must be named "debugger", because newController passes that name as an
            // expression to each controller constructor.
            List<CPPStatement> body = this.newStaticFunction
            (
                declarations,
                "_rtg_createThreads",
                "debugger",
                this.framework.RTDebuggerPtr
            );

            for(PhysicalInfo info : this.threadsInfo.physicalMap.values())
            {
                if(info.isSystem) continue;

                // The controller is assigned before its thread because the RTThread construction
                // takes the controller variable as its first argument.
                this.addAssign
                (
                    body,
                    info.controllerName,
                    this.newController(info.thread)
                );

                this.addAssign
                (
                    body,
                    info.threadName,
                    this.newRTThread(info)
                );
            }
        }

        /**
         * Gets the default arguments to use for the current stand alone executable.
         */
        CPPExpression defaultArgs()
        {
            // The first argument is the top capsule name in quotes. The property text is appended
            // as-is, so it must already be valid initializer items. For example, capsule Top with
            // property "-a",\n"-b" gives "Top", "-a", "-b". An empty or blank property gives just
            // "Top".
            StringBuilder buffer = new StringBuilder();
            buffer.append('\"');
            buffer.append(this.topCapsuleName);
            buffer.append('\"');

            final String dals = "com.ibm.xtools.umldt.rt.transform.cpp.DefaultArguments";
            String value = this.node.getStringProperty(dals, "").trim();

            if(value.length() != 0)
            {
                // A run of CR and LF characters, such as "\r\n", becomes a single space, so a
                // multi-line property stays on one line.
                Matcher matcher = LineEnds.matcher(value);
                buffer.append(", ");
                buffer.append(matcher.replaceAll(" "));
            }

            return this.framework.getExpression(buffer.toString());
        }

        /**
         * Generates the thread deletion function.
         * 
         * @param declarations Parent declarations.
         */
        void deleteThreads(List<CPPDeclaration> declarations)
        {
            List<CPPStatement> body = this.newStaticFunction
            (
                declarations,
                "_rtg_deleteThreads",
                null,
                null
            );

            for(PhysicalInfo info : this.threadsInfo.physicalMap.values())
            {
                if(info.isSystem) continue;

                // Deletion runs in the reverse order of creation: the thread first, then the
                // controller it was built on.
                this.addDelete(body, info.threadName);
                this.addDelete(body, info.controllerName);
            }
        }

        /**
         * Fills the system descriptor data fields.
         * 
         * @param body Data fields body.
         */
        void fillSystemDescriptor(List<CPPExpression> body)
        {
            CPPConditionalExpressionAlternate alternate = this.factory.createCPPConditionalExpressionAlternate();
            alternate.setCondition("USE_THREADS");
            alternate.setKind(CPPConditionalKind.IF);
            List<CPPExpression> threadedBody = alternate.getExpressions();

            // The descriptor is a positional initializer, so the order is fixed: top capsule
            // address, then under USE_THREADS the main thread's priority and stack size, the timer
            // thread's priority and stack size, the create function and the delete function. The
            // mapping function comes last.
            this.addThreadInfo(threadedBody, "MainThread");
            this.addThreadInfo(threadedBody, "TimerThread");
            threadedBody.add(this.framework.getExpression("_rtg_createThreads"));
            threadedBody.add(this.framework.getExpression("_rtg_deleteThreads"));
            
            CPPConditionalExpression conditional = this.factory.createCPPConditionalExpression();
            conditional.getAlternates().add(alternate);

            // The top capsule is registered for the body so that its address can be taken in the
            // initializer.
            this.context.organizer.addFwCapsule(this.topCapsule, Locations.InBody);
            body.add(this.framework.getAddress(this.topCapsuleName));
            // The conditional has only an IF alternate, so without USE_THREADS the thread entries
            // drop out and the capsule address is followed directly by the mapping function.
            body.add(conditional);
            
            body.add(this.framework.getExpression("_rtg_mapLogicalThreads"));
        }

        /**
         * Generates the function mapping logical threads to controllers.
         * 
         * @param declarations Parent declarations.
         * @param threaded Indicates if the mapping is for the threaded configuration.
         */
        void mapLogicalThreads(List<CPPDeclaration> declarations, boolean threaded)
        {
            final String name = "_rtg_mapLogicalThreads";
            CPPCompositeStatement block = this.factory.createCPPCompositeStatement();
            List<CPPStatement> body = block.getBody();

            final String cname = "controller";
            boolean isUsed = true;
            if(threaded)
            {
                // The "controller" parameter is named only when some logical thread maps to a
                // system physical thread whose controller name is "controller", because that
                // assignment then reads it. Otherwise the name is empty and the parameter stays
                // unnamed in the generated C++, since nothing reads it.
                isUsed = this.threadsInfo.logicalMap.values().stream()
                        .anyMatch(pt -> pt.isSystem && pt.controllerName.equals(cname));
            }
            body = this.newStaticFunction(declarations, name, isUsed ? cname : "", this.framework.RTControllerPtr);

            // In the unthreaded alternate every logical controller is assigned this single
            // parameter. In the threaded alternate it is replaced per entry by the physical
            // controller's name.
            String physicalName = "controller";

            for(Map.Entry<String, PhysicalInfo> entry : this.threadsInfo.logicalMap.entrySet())
            {
                String logicalName = entry.getKey();

                if(threaded)
                {
                    physicalName = (entry.getValue()).controllerName;
                }

                this.addAssign(body, logicalName, physicalName);
            }
            
        }

        /**
         * Creates a controller instantiation for the specified physical thread.
         * 
         * @param thread Related physical thread.
         */
        CPPExpression newController(PhysicalThread thread)
        {
            return CppModelUtil.newConstruction
            (
                thread.getImplementationClass(),
                this.framework.getExpression("debugger"),
                this.framework.getString(thread.getName())
            );
        }

        /**
         * Creates an RTThread construction statement.
         * 
         * @param info Related physical thread info
         */
        CPPExpression newRTThread(PhysicalInfo info)
        {
            return CppModelUtil.newConstruction
            (
                "RTThread",
                this.framework.getExpression(info.controllerName),
                this.framework.getExpression(info.thread.getStackSize()),
                this.framework.getExpression(info.thread.getPriority())
            );
        }

        /**
         * Creates a thread related static function.
         * 
         * @param declarations Parent container.
         * @param name Name of the function to define.
         * @param parmName Name of the single parameter.
         * @param parmType Type of the single parameter.
         */
        List<CPPStatement> newStaticFunction(List<CPPDeclaration> declarations, String name, String parmName, CPPDataType parmType)
        {
            CPPCompositeStatement block = this.factory.createCPPCompositeStatement();

            CPPFunction function = this.factory.createCPPFunction();
            function.setBody(block);
            function.setInHeader(false);
            function.setName(name);
            function.setStatic(true);
            function.setReturnType(this.framework.VOID);
            // The functions are file-static, which the clang-tidy check
            // misc-use-anonymous-namespace would flag; this comment suppresses it.
            function.setAfterDeclarationComment(this.framework.NOLINT_misc_use_anonymous_namespace);

            // A null type means no parameter at all, and parmName is then ignored; deleteThreads
            // relies on this. An empty name with a type still adds an unnamed parameter.
            if(parmType != null)
            {
                CppModelUtil.newParameter(function, parmName, parmType);
            }

            declarations.add(function);
            return block.getBody();
        }
        
        /**
         * Default arguments line ends.
         */
        static final Pattern LineEnds = Pattern.compile("[\\n\\r]+");
    }

    /**
     * Adds the implemented macro and body includes for the given classes.
     * 
     * @param context Relative context.
     * @param node Target node.
     * @param classes Classes to include.
     */
    static void addIncludes(CPPContext context, Node node, List<NamedElement> classes)
    {
        // With no classes, neither the macro nor any include is added.
        if(classes.isEmpty()) return;

        List<CPPDeclaration> declarations = context.file.getDeclarations();
        String extension = context.file.getBodyExtension();

        CPPFactory factory = CPPFactory.eINSTANCE;
        final String PRAGMA_IMPLEMENTED = "PRAGMA_IMPLEMENTED";

        CPPMacro macro = factory.createCPPMacro();
        macro.setInHeader(false);
        macro.setName(PRAGMA_IMPLEMENTED);
        Boolean macroFlag = false;

        for(NamedElement element : classes)
        {
            CppPropertyAccessor accessor = context.generator.newPropertyAccessor(element);
            String prop = accessor.getGeneralString("generateFile");

            // Classes whose generateFile is None or Header have no body file to include. A null
            // property does not exclude the class.
            if(prop != null && ("None".equals(prop) || "Header".equals(prop)))
            {
                continue;
            }

            // The macro is added once, just before the first include. If every class is skipped,
            // it is never added.
            if(!macroFlag)
            {
                declarations.add(macro);
                macroFlag = true;
            }

            Path sourcePath = context.generator.getSourcePath(node, element);
            // The extension is joined with a dot, so it is expected without one. For example, path
            // a/B and extension cpp give a/B.cpp. It is read from the file, so createNodeUnit must
            // set the body extension first.
            String filename = sourcePath.toString() + '.' + extension;

            CPPInclude include;
            declarations.add(include = factory.createCPPInclude());
            include.setFilename(filename);
            include.setInHeader(false);
            include.setQuoted(true);
        }
    }

    /**
     * Transforms the model into a C++ AST.
     * This will transform classes and add them to the current organizer.
     * 
     * @param context Parent context.
     * @param node Transform node.
     */
    static void createNodeUnit(CPPContext context, Node node)
    {
        Path path = context.generator.getTransformUnitPath(node);
        CPPSourceFile file = context.file;

        String headerExt = node.getHeaderExtension();
        String copyrightText = node.getCopyrightText();

        file.setBodyDocumentation(copyrightText);
        file.setBodyExtension(node.getBodyExtension());
        file.setHeaderDocumentation(copyrightText);
        file.setHeaderExtension(headerExt);
        // The protection macro is derived from the unit's parent directory together with the file.
        file.setHeaderProtectionMacro(CppModelUtil.getHeaderProtectionMacro(path.getParent(), file));

        List<NamedElement> classes = getIncludedClasses(node);
        if(classes.size() > 1)
            Collections.sort(classes, (c1, c2)->  c1.getName().compareTo( c2.getName()));

        if(context.generator.isShortUnitInclude(node))
        {
            Path shortPath = context.generator.getTransformUnitShortPath(node);
            new PragmaGenerator(context.generator, file).addPragmas(node, shortPath, classes);   
        }
        else
        {
            new PragmaGenerator(context.generator, file).addPragmas(node, path, classes);
        }

        CppModelUtil.addGCCSpecificMacros(file);

        if(node.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent", false))
            CppModelUtil.addLikelyMacros(file);

        for(Node prereq : getIncludedNodes(context, node))
        {
            context.organizer.addInclude(prereq, Locations.InHeader);
        }

        String commonPreface = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface", null);
        // A blank or whitespace-only preface becomes null; addPreface is called either way.
        commonPreface = commonPreface != null ? commonPreface.trim() : null;

        if(commonPreface != null && commonPreface.length() == 0)
            commonPreface = null;

        context.addPreface(commonPreface, Locations.InHeader, node);

        // Threads, descriptor and entry point are generated only for the TargetRTS environment.
        if(node.isEnvironment(CppEnvironment.TargetRTS))
            new Builder(context, node).build();

        // This runs after the body extension is set on the file, which addIncludes reads for each
        // filename.
        addIncludes(context, node, classes);
        context.organizer.addIncludeOnlyInBody(node);
    }

    /**
     * Indicates whether the specified element is neither a capsule, a protocol nor a primitive type.
     * 
     * @param element UML element.
     */
    public static boolean isDataClass(EObject element)
    {
        return !(RTUtils.isCapsule(element)|| RTUtils.isProtocol(element) || RTUtils.isPrimitiveType(element));
    }

    /**
     * Gets the classes to include.
     * 
     * @param node Target node.
     */
    public static List<NamedElement> getIncludedClasses(Node node)
    {
        String iprop = "com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually";
        boolean value = node.getBooleanProperty(iprop, true);
        // CompileIndividually defaults to true, so by default no classes are compiled into the
        // unit and addIncludes does nothing.
        if(value) return Collections.emptyList();

        List<NamedElement> classes = new ArrayList<>();

        for(EObject element : node.getSources())
        {
            if(isDataClass(element))
            {
                classes.add((NamedElement) element);
            }
        }

        return classes;
    }

    /**
     * Gets nodes to include. 
     * When cycles are allowed by the executing environment, prerequisites are
     * returned in natural order.
     * @param context Parent context.
     * @param node Transformation node.
     * 
     * @return ordered set.
     */
    static Set<Node> getIncludedNodes(CPPContext context, Node node)
    {
        // The set keeps first-insertion order and ignores duplicates, so adding a node again never
        // moves it.
        Set<Node> nodes = new LinkedHashSet<>();

        // Just add prerequisites in natural order when no cycle needs to be 
        // broken.
        if(context.generator.getModelLoader().getEnv().allowCyclicDependencies())
        {
            for(Node prereq : node.getPrerequisites())
            {
                nodes.add(prereq);
            }

            return nodes;
        }

        // Transitive prerequisites of external libraries are kept, those of
        // internal non-ART prerequisites are removed.
        Set<Node> other = new HashSet<>();

        for(Node prereq : node.getPrerequisites())
        {
            // Transitive prerequisites of external libraries go into the result, while those of
            // internal non-ART prerequisites are collected only so they can be removed.
            if(prereq.isType(CppTransformType.ExternalLibrary))
            {
                prereq.addPrerequisitesFirstTo(nodes);
            }

            else if(!prereq.isArtTC())
            {
                prereq.addPrerequisitesFirstTo(other);
            }
        }

        if(!other.isEmpty())
        {
            // Only transitive entries are removed here. Immediate prerequisites are added
            // afterwards, so a direct non-external prerequisite is kept even if it was also in
            // other.
            nodes.removeAll(other);
        }

        // Add immediate prerequisites that are not external libraries.
        for(Node prereq : node.getPrerequisites())
        {
            // External libraries themselves are not added directly; they appear only if they are
            // in another external library's transitive prerequisites.
            if(!prereq.isType(CppTransformType.ExternalLibrary))
            {
                nodes.add(prereq);
            }
        }

        return nodes;
    }
    
    /**
     * Create a unit for the specified node.
     * 
     * @param node Transform node.
     * @param context Relative context.
     */
    public static void transform(Node node, CPPContext context)
    {
        // External nodes produce no unit.
        if(node.isExternal()) return;
        createNodeUnit(context, node);
    }
}
