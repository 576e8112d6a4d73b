/*
 * Generates the runtime type descriptor for one UML classifier and the C++ type built from it.
 * build() is the entry point: it creates an RTObject_class variable whose brace initializer holds
 * the super descriptor, super accessor, version, size, name and cast addresses of generated init,
 * copy, move, decode, encode and destroy functions, followed by the field count and field
 * descriptors. It also creates a typed-value struct and a type installer. Subclasses supply the
 * type-specific pieces (fields, super type, default code), and the base versions of those hooks
 * throw IllegalStateException. When the EXPORT_ART option is on, build instead tags the type with
 * rt::auto_descriptor and emits only the functions backed by user-written bodies.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.TypeDescriptorSourceElementKind;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.TypeDescriptorExtension;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.internal.impl.ClassImpl;

/**
 * base class for descriptor generators.
 */
public abstract class AbstractDescriptorGenerator<UmlType extends Classifier, CppType extends CPPDataType & CPPDeclaration & CPPNamedNode, FieldType> {

    /**
     * Shared EMF factory used by every generator instance and by the static type stubs below.
     */
    static final CPPFactory factory = CPPFactory.eINSTANCE;

    // class info
    // header file
    static final String RTStructures_h = "RTStructures.h";
    static final CPPCompositeType RTObject_class = factory.createCPPCompositeType();
    static final CPPCompositeType RTEncoding = factory.createCPPCompositeType();
    static final CPPCompositeType RTDecoding = factory.createCPPCompositeType();
    static final CPPCompositeType RTFieldDescriptor = factory.createCPPCompositeType();

    static {
        // RTObject_class and RTFieldDescriptor are marked as structs, while RTEncoding and
        // RTDecoding keep the factory's default kind. A forward declaration presumably prints
        // whichever keyword the kind gives.
        RTObject_class.setName("RTObject_class");
        RTObject_class.setKind(CPPCompositeTypeKind.STRUCT);
        RTEncoding.setName("RTEncoding");
        RTDecoding.setName("RTDecoding");
        RTFieldDescriptor.setName("RTFieldDescriptor");
        RTFieldDescriptor.setKind(CPPCompositeTypeKind.STRUCT);
    }

    /**
     * extract an installer name from a data type. the name is a concatenation of the names of all
     * enclosing types.
     */
    private static String getInstallerName(CPPDataType type) {
        // Builds the name as rtg_, then an underscore and name for each enclosing composite from
        // the outermost inward, then _installer. For example, a type Inner nested in a top-level
        // Outer gives rtg_Outer_Inner_installer.
        StringBuilder buffer = getInstallerName(type, new StringBuilder("rtg"));
        buffer.append("_installer");
        return buffer.toString();
    }

    /**
     * helper for 'getInstallerName'
     */
    private static StringBuilder getInstallerName(CPPDataType type, StringBuilder buffer) {
        // Recurses up the containment chain before appending, so outer names land first in the
        // buffer. The recursion stops at the first container that is not a CPPCompositeType.
        EObject container = type.eContainer();
        if (container instanceof CPPCompositeType) {
            getInstallerName((CPPCompositeType) container, buffer);
        }
        return buffer.append('_').append(type.getName());
    }

    /**
     * determine if the given element is one for which a descriptor should be built
     */
    public static boolean shouldBuildFor(EObject eObject, CPPGenerator generator) {
        // The unchecked cast means a non-Type argument fails with ClassCastException rather than
        // returning false.
        Type type = (Type) eObject;
        return DescriptorUtil.hasDescriptor(type, generator);
    }

    /**
     * get a descriptor hint from a type (if one exists)
     */
    public static DescriptorHint getDescriptorHint(EObject eObject, CPPGenerator generator) {
        Type type = (Type) eObject;
        // Reads the descriptor expression recorded for the type and turns it into a hint. What
        // happens when no descriptor exists is decided by DescriptorHint.getHint.
        CPPExpression expr = DescriptorUtil.getDescriptor(type, generator);
        return DescriptorHint.getHint(expr);
    }

    /**
     * generate name for a typed_value struct
     */
    static String typedValueName(String typeName) {
        // For example, Point gives RTTypedValue_Point.
        return "RTTypedValue_".concat(typeName);
    }

    /**
     * generate name for a type variable
     */
    static String typeVarName(String typeName) {
        // For example, Point gives RTType_Point. addTypedValueConstructor builds the same name by
        // hand as &RTType_ plus the type name, so the two must stay in step.
        return "RTType_".concat(typeName);
    }

    protected final CPPContext context;
    protected final CPPGenerator generator;
    protected final CPPTypeManager types;
    protected final CPPFramework framework;
    protected final CppPropertyAccessor accessor;
    protected final UmlType umlType;
    protected final CppType cppType;
    protected final CPPDataType cppTypeRef;
    /**
     * The model element behind the accessor, viewed as templateable. It supplies the template
     * formals that addTemplateParams and nameStruct copy onto the generated declarations.
     */
    TemplateableElement templateParameter;
    /**
     * True only when the accessor has an element, that element has template formals, and the
     * accessor reports an alias type. It switches the whole generator to emitting inline templated
     * functions and static members of the typed-value struct.
     */
    boolean isTemplateParametersRequired;
    /**
     * Abstract types outside export mode get the framework's RTabstract_* placeholders instead of
     * generated init, copy and move functions.
     */
    final boolean isAbstractType;
    /**
     * Read once from the generator options and defaulting to false. It selects the export path in
     * build and makes the slot builders return null when no user body exists.
     */
    final boolean exportArt;

    public AbstractDescriptorGenerator(EObject eObject, CPPNode target, CPPContext context) {
        this.context = context;
        this.generator = context.generator;
        this.framework = generator.getFramework();
        this.types = generator.getTypeManager();
        this.umlType = (UmlType) eObject;
        this.accessor = generator.newPropertyAccessor(umlType);
        this.cppType = (CppType) target;
        // A reference to cppType that passes its template arguments through. It is used as the
        // value parameter type of the typed-value constructors.
        this.cppTypeRef = CppModelUtil.newTemplateInstWithDelegatedArgs(cppType);
        this.templateParameter = (TemplateableElement) accessor.getElement();
        // The conditions are evaluated left to right, so hasTemplateFormals is only called with a
        // non-null element.
        this.isTemplateParametersRequired = (templateParameter != null) && (TemplateFormalsGenerator.hasTemplateFormals(templateParameter)) && (accessor.isAliasType());
        this.isAbstractType = generator.isAbstract(umlType);
        this.exportArt = generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false);
    }

    /**
     * Get the described type as used in parameters of the given function. For a function with
     * template formals the type is instantiated with those template arguments.
     * 
     * @param function
     * @return CPP datatype
     */
    protected CPPDataType getCppTypeForFunctionParm(CPPFunction function) {
        // For a function with formals, the result is a native type named cppType's name followed
        // by the template expression built from those formals. Otherwise the plain cppType is
        // used.
        EList<CPPTemplateParameter> templateFormals = function.getTemplateFormals();
        if ((templateFormals != null) && (!templateFormals.isEmpty())) {
            return types.getNative(cppType.getName() + TemplateFormalsGenerator.getTemplateExpression(templateFormals));
        }
        return cppType;
    }

    protected void addDecodingParm(CPPFunction function) {
        // Every descriptor function parameter is marked maybe-unused, because user-written or
        // default bodies may ignore some of them.
        framework.setMaybeUnused(CppModelUtil.newParameter(function, "coding",
                framework.RTDecodingPtr));
    }

    protected void addEncodingParm(CPPFunction function) {
        framework.setMaybeUnused(
                CppModelUtil.newParameter(function, "coding", framework.RTEncodingPtr));
    }

    protected void addSourceParm(CPPFunction function) {
        addSourceParm(function, true);
    }

    protected void addSourceParm(CPPFunction function, boolean genConst) {
        // Source is a pointer to the described type, const unless genConst is false. moveFunction
        // passes false, since a move takes from its source.
        CPPDataType paramType = getCppTypeForFunctionParm(function);
        if (genConst) {
            paramType = types.getConst(paramType);
        }
        framework.setMaybeUnused(
                CppModelUtil.newParameter(function, "source", types.getPointer(paramType)));
    }

    /**
     * @param function
     */
    protected void addTargetParm(CPPFunction function) {
        CPPDataType paramType = getCppTypeForFunctionParm(function);
        // Only functions whose name ends in _decode get a const target, and only when the accessor
        // asks for it. All other functions get a plain pointer to the type.
        if (isDecodeFunction(function) && accessor.makeConstTargetParameter()) {
            framework.setMaybeUnused(CppModelUtil.newParameter(function, "target",
                    types.getPointer(types.getConst(paramType))));
        } else {
            framework.setMaybeUnused(
                    CppModelUtil.newParameter(function, "target", types.getPointer(paramType)));
        }
    }

    protected boolean isDecodeFunction(CPPFunction function) {
        if ((function == null) || (function.getName() == null)) {
            return false;
        }
        // Matches the names built by newDescriptorFunction with the _decode suffix, for example
        // rtg_Point_decode. Renaming that suffix would silently stop the const-target rule from
        // applying.
        return function.getName().endsWith("_decode");
    }

    protected void addTypeParm(CPPFunction function) {
        framework.setMaybeUnused(CppModelUtil.newParameter(function, framework.type_parameter_name,
                framework.RTObject_classPtr));
    }

    protected void addForward(CPPUserDefinedType cppClass) {
        // The forward declaration is added to the context preamble and marked not in body.
        // addAutoDescriptorDuringArtExport uses it for the runtime types that the exported
        // functions mention.
        CPPForwardDeclaration forward = factory.createCPPForwardDeclaration();
        forward.setInBody(false);
        forward.setType(cppClass);
        context.addPreamble(forward);
    }

    protected void addInclude(String filename) {
        // The include goes to the preamble, in unquoted form and outside the header.
        CPPInclude include = factory.createCPPInclude();
        include.setFilename(filename);
        include.setInHeader(false);
        include.setQuoted(false);
        context.addPreamble(include);
    }

    /**
     * Build the type descriptor.
     */
    public final void build() {
        // A descriptor kind of False means nothing is generated at all, not even the typed value
        // or the installer.
        CppPropertyAccessor.GenerateDescriptorKind genKind = accessor.getClassGenerateDescriptor();
        if (genKind == CppPropertyAccessor.GenerateDescriptorKind.False) {
            return;
        }
        if (exportArt) {
            addAutoDescriptorDuringArtExport(genKind);
            return;
        }
        // For Manual descriptors only a declaration is emitted, with no initializer. It is made
        // extern when the type is not nested in another type. Any other non-False kind gets the
        // full initializer from init().
        CPPVariable desc = typeVar();
        if (genKind == CppPropertyAccessor.GenerateDescriptorKind.Manual) {
            desc.setInBody(false);
            if (CppModelUtil.getOwnerType(cppType) == null)
                desc.setExtern(true);
        } else {
            desc.setInitialValue(init());
        }
        CPPCompositeType typedValue = createTypedValue();
        CPPVariable typeInstaller = typeInstaller();
        // The installer is wrapped in an OBJECT_DECODE preprocessor guard. Later placement
        // settings go to the wrapper declaration, not the inner variable.
        CPPDeclaration typeInstallerCondDecl = makeConditional(typeInstaller, "OBJECT_DECODE");

        // determine if member functions should be generated
        if (isTemplateParametersRequired) {
            // In the template case the descriptor and installer become static members of the
            // templated typed-value struct, which is defined in the header. The name slot then
            // points at a generated RTName_ struct constant, because a string literal cannot carry
            // the template arguments.
            addTemplateParams(typedValue);
            desc.setOwnerType(typedValue);
            desc.setVisibility(CPPVisibility.PUBLIC);
            desc.setStatic(true);
            desc.setInBody(false);

            typeInstallerCondDecl.setOwnerType(typedValue);
            typeInstallerCondDecl.setInHeader(true);
            typeInstallerCondDecl.setInBody(false);

            typeInstaller.setVisibility(CPPVisibility.PUBLIC);
            typeInstaller.setStatic(true);
            typeInstaller.setInBody(false);

            CPPVariable nameField = nameStruct();

            CppModelUtil.addAsPeerOf(typedValue, cppType);
            // Index 2 follows the super descriptor and super accessor that init() adds first. The
            // name is inserted before the version. A Manual descriptor has no initializer, so this
            // is skipped.
            if (desc.getInitialValue() instanceof CPPCompositeExpression) {
                ((CPPCompositeExpression) desc.getInitialValue()).getExpressions().add(2, 
                        framework.getExpression(nameField.getFullyQualifiedName())); // set name field
            }
        } else {
            // In the non-template case the descriptor is a peer of the type and is recorded on it
            // with TypeDescriptorExtension. The name slot gets the type's fully qualified name as
            // a string literal, and the installer is placed in the type's source file.
            CppModelUtil.addAsPeerOf(desc, cppType);
            TypeDescriptorExtension.setTypeDescriptor(cppType, desc);
            CppModelUtil.addAsPeerOf(typedValue, cppType);
            typeInstallerCondDecl.setInHeader(false);
            typeInstallerCondDecl.setSourceFile(CppModelUtil.getSourceFile(cppType));
            if (desc.getInitialValue() instanceof CPPCompositeExpression) {
                ((CPPCompositeExpression) desc.getInitialValue()).getExpressions().add(2, 
                        framework.getString(cppType.getFullyQualifiedName())); // set name field
            }
        }
        // This runs after the descriptor has been placed in both branches, so the fully qualified
        // name it reads reflects the descriptor's final owner.
        typeInstaller.setInitialValue(framework.getExpression(desc.getFullyQualifiedName())); // set type field
        addTypedValueFields(typedValue);
    }

    protected void addAutoDescriptorDuringArtExport(CppPropertyAccessor.GenerateDescriptorKind genKind) {
        // Only the True kind exports anything. Each slot builder is called for its side effect of
        // adding functions built from user bodies, and a null result means that slot has no user
        // code.
        if (genKind == CppPropertyAccessor.GenerateDescriptorKind.True) {
            cppType.getAttributes().add("rt::auto_descriptor");
            CPPExpression init = initFunction();
            CPPExpression copy = copyFunction();
            CPPExpression move = moveFunction();
            CPPExpression dest = destroyFunction();
            CPPExpression enc = encodeFunction();
            CPPExpression dec = decodeFunction();
            if ((init != null) || (copy != null) || (move != null) || (dest != null) || (enc != null)
                    || (dec != null)) {
                // The forward declaration of RTObject_class and the RTStructures.h include are
                // added only when at least one function was produced. The encoding and decoding
                // types are forward-declared only when the matching function exists.
                addForward(RTObject_class);
                addInclude(RTStructures_h);
            }
            if (enc != null) {
                addForward(RTEncoding);
            }
            if (dec != null) {
                addForward(RTDecoding);
            }
            exportAutoDescriptor();
        }
    }

    /**
     * Hook that runs after the slot functions are exported. Subclasses can override it to add more
     * exported elements.
     */
    protected void exportAutoDescriptor() {
        // default does nothing
    }

    /**
     * Create the name struct containing a constant with the name of the type.
     */
    protected CPPVariable nameStruct() {
        // name struct
        CPPCompositeType nameStruct = factory.createCPPCompositeType();
        // The struct is named RTName_ plus the type name, sits as a peer of the type, and receives
        // the same template formals as the type. Its static name constant can then be referenced
        // with the template arguments in build().
        nameStruct.setKind(CPPCompositeTypeKind.STRUCT);
        nameStruct.setName("RTName_".concat(cppType.getName()));
        CppModelUtil.addAsPeerOf(nameStruct, cppType);
        // specific data constant for the nameStruct
        CPPVariable field = factory.createCPPVariable();
        field.setName("name");
        // The constant has type const char pointer, with the unqualified type name as a string
        // literal, and it is defined out of the body.
        field.setType(types.getPointer((types.getConst(framework.CHAR))));
        field.setVisibility(CPPVisibility.PUBLIC);
        field.setInitialValue(framework.getString(cppType.getName()));
        field.setOwnerType(nameStruct);
        field.setStatic(true);
        field.setInBody(false);
        TemplateFormalsGenerator.addTemplateFormals(generator, nameStruct, templateParameter);
        return field;
    }

    /**
     * generate a conditional C/C++ expression
     */
    private CPPExpression conditional(String condition, CPPExpression expression) {
        // Wraps one expression in a single IF alternate with no else part. When the condition does
        // not hold, the initializer slot presumably disappears from the generated list.
        CPPConditionalExpressionAlternate alternate = factory
                .createCPPConditionalExpressionAlternate();
        alternate.setKind(CPPConditionalKind.IF);
        alternate.setCondition(condition);
        alternate.getExpressions().add(expression);

        CPPConditionalExpression conditional = factory.createCPPConditionalExpression();
        conditional.getAlternates().add(alternate);
        return conditional;
    }

    /**
     * get expression for 'copy()' slot of descriptor
     */
    protected CPPExpression copyFunction() {
        // The order of checks is: the abstract placeholder, then the user body, then null in
        // export mode, then the subclass's defaultCopyCode.
        if (isAbstractType && !exportArt)
            return framework.RTabstract_copy;
        String body = accessor.getCopyFunctionBody();
        CPPStatement copy;
        if (body != null) {
            copy = CppModelUtil.newUserCode(body);
            generator.sourceRef(copy, accessor.getElement(), "TargetRTS", "copyFunctionBody");
        } else if (exportArt) {
            return null;
        } else {
            copy = newCodeStmt(defaultCopyCode());
        }
        // Signature: void rtg_<Type>_copy(type, target, source) with a const source. Its address
        // is cast to RTCopyFunction for the slot.
        CPPFunction function = newDescriptorFunction("_copy", copy, null);
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        function.setReturnType(framework.VOID);
        addTypeParm(function);
        addTargetParm(function);
        addSourceParm(function);
        return functionAddress(function, framework.RTCopyFunction);
    }

    protected CPPExpression moveFunction() {
        // Same as copy, except that without a user body a default move is generated only when the
        // type has a default move constructor or a hand-declared T(T&&) operation. Otherwise the
        // slot is a null pointer.
        if (isAbstractType && !exportArt)
            return framework.RTabstract_move;
        String body = accessor.getMoveFunctionBody();
        CPPStatement move;
        if (body != null) {
            move = CppModelUtil.newUserCode(body);
            generator.sourceRef(move, accessor.getElement(), "TargetRTS", "moveFunctionBody");
        } else if (exportArt) {
            return null;
        } else if (accessor.isDefaultMoveConstructor() || isSpecialMoveOperation()) {
            move = newCodeStmt(defaultMoveCode());
        } else {
            return framework.nullPointer;
        }
        CPPFunction function = newDescriptorFunction("_move", move, null);
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        function.setReturnType(framework.VOID);
        addTypeParm(function);
        addTargetParm(function);
        // The source is passed as non-const.
        addSourceParm(function, false);
        return functionAddress(function, framework.RTMoveFunction);
    }

    /**
     * create expression for 'decode()' slot of descriptor
     */
    protected CPPExpression decodeFunction() {
        EncodingTuple body = getDecodeFunctionBody();
        if (exportArt && ((body.code == null) || (body.autogenerated)))
            return null;
        // Without a body, the subclass's defaultDecodeFunction supplies the whole slot expression,
        // not just code.
        if (body.code == null) {
            return defaultDecodeFunction();
        }
        CPPStatement userCode;
        if (body.autogenerated) {
            userCode = newCodeStmt(body.code);
        } else {
            userCode = CppModelUtil.newUserCode(body.code);
        }
        CPPFunction function = newDescriptorFunction("_decode", userCode,
                exportArt ? null : "OBJECT_DECODE");
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        function.setReturnType(framework.INT);
        generator.sourceRef(userCode, accessor.getElement(), "TargetRTS", "decodeFunctionBody");
        addTypeParm(function);
        addTargetParm(function);
        addDecodingParm(function);
        return functionAddress(function, framework.RTDecodeFunction);
    }

    /**
     * These default hooks throw IllegalStateException. A subclass must override each one that its
     * descriptor path can reach, for example defaultCopyCode for a non-abstract type without a
     * copy body.
     */
    protected String defaultCopyCode() {
        throw new IllegalStateException();
    }

    protected String defaultMoveCode() {
        throw new IllegalStateException();
    }

    protected CPPExpression defaultDecodeFunction() {
        throw new IllegalStateException();
    }

    protected String defaultDestroyCode() {
        throw new IllegalStateException();
    }

    protected CPPExpression defaultDestroyFunction() {
        throw new IllegalStateException();
    }

    protected CPPExpression defaultEncodeFunction() {
        throw new IllegalStateException();
    }

    protected String defaultInitCode() {
        throw new IllegalStateException();
    }

    /**
     * create an expression for the 'destroy()' slot of the descriptor
     */
    protected CPPExpression destroyFunction() {
        // Unlike init, copy and move, destroy has no abstract-type shortcut. When
        // defaultDestroyCode returns null, defaultDestroyFunction supplies the slot expression
        // directly.
        String body = accessor.getDestroyFunctionBody();
        CPPStatement destroy;
        if (body != null) {
            destroy = CppModelUtil.newUserCode(body);
            generator.sourceRef(destroy, accessor.getElement(), "TargetRTS", "destroyFunctionBody");
        } else if (exportArt) {
            return null;
        } else {
            String code = defaultDestroyCode();
            if (code == null) {
                return defaultDestroyFunction();
            }
            destroy = newCodeStmt(code);
        }
        CPPFunction function = newDescriptorFunction("_destroy", destroy, null);
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        // Signature: void rtg_<Type>_destroy(type, target).
        function.setReturnType(framework.VOID);
        addTypeParm(function);
        addTargetParm(function);
        return functionAddress(function, framework.RTDestroyFunction);
    }

    /**
     * create expression for 'encode()' slot of descriptor
     */
    protected CPPExpression encodeFunction() {
        EncodingTuple body = getEncodeFunctionBody();
        // Mirrors decodeFunction: export keeps only hand-written bodies, and the function is
        // guarded by OBJECT_ENCODE outside export. It returns int and takes type, a const source
        // pointer and the encoding.
        if (exportArt && ((body.code == null) || (body.autogenerated)))
            return null;

        if (body.code == null) {
            return defaultEncodeFunction();
        }
        CPPStatement userCode;
        if (body.autogenerated) {
            userCode = newCodeStmt(body.code);
        } else {
            userCode = CppModelUtil.newUserCode(body.code);
        }
        CPPFunction function = newDescriptorFunction("_encode", userCode,
                exportArt ? null : "OBJECT_ENCODE");
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        function.setReturnType(framework.INT);
        generator.sourceRef(userCode, accessor.getElement(), "TargetRTS", "encodeFunctionBody");
        addTypeParm(function);
        addSourceParm(function);
        addEncodingParm(function);
        return functionAddress(function, framework.RTEncodeFunction);
    }

    protected EncodingTuple getEncodeFunctionBody() {
        return new EncodingTuple(accessor.getEncodeFunctionBody(), false);
    }

    protected EncodingTuple getDecodeFunctionBody() {
        return new EncodingTuple(accessor.getDecodeFunctionBody(), false);
    }

    protected CPPExpression fieldDescriptors(List<FieldType> fields) {
        throw new IllegalStateException();
    }

    /**
     * create a reference to a function
     * 
     * @param function
     *            reference to function
     * @param type
     *            type of reference
     * @return expression for reference
     */
    protected CPPExpression functionAddress(CPPFunction function, CPPDataType type) {
        // In the template case the bare name is followed by the template arguments so the address
        // names the right instantiation. Either way the result is reinterpret-cast to the slot's
        // function type.
        String address = function.getName();
        if (isTemplateParametersRequired) {
            // a templated function is referenced together with its template arguments
            address += TemplateFormalsGenerator.getTemplateExpression(function.getTemplateFormals());
        }
        return CppModelUtil.newCast(framework.getExpression(address), type,
                framework.castStyle(CPPCastStyle.REINTERPRET));
    }

    protected CPPDataType getCppSuper() {
        return null;
    }

    /**
     * The base describes no fields, so init() emits a count of 0 and a null pointer.
     * fieldDescriptors is then never called, although its base version would throw.
     */
    protected List<FieldType> getFields() {
        return Collections.emptyList();
    }

    protected CPPExpression getSuperDescriptor() {
        return framework.nullPointer;
    }

    /**
     * generate initializer for the descriptor
     */
    protected CPPCompositeExpression init() {
        // The order of the values must match the slot order of the runtime descriptor: super
        // descriptor, super accessor, version, size, init, copy, move, decode, encode, destroy,
        // field count, field table. build() later inserts the name at index 2.
        List<FieldType> fields = getFields();
        CPPCompositeExpression init = factory.createCPPCompositeExpression();
        List<CPPExpression> values = init.getExpressions();
        values.add(getSuperDescriptor());
        values.add(superAccessor());
        values.add(version());
        values.add(size());
        values.add(initFunction());
        values.add(copyFunction());
        values.add(
                conditional("RT_VERSION_NUMBER >= 7105", framework.isNewCPP ? moveFunction() : framework.nullPointer));
        values.add(conditional("OBJECT_DECODE", decodeFunction()));
        values.add(conditional("OBJECT_ENCODE", encodeFunction()));
        values.add(destroyFunction());
        values.add(value(fields.size())); // num fields
        if (fields.isEmpty()) {
            values.add(framework.nullPointer);
        } else {
            values.add(fieldDescriptors(fields));
        }
        return init;
    }

    /**
     * create expression for 'init()' slot of descriptor
     */
    protected CPPExpression initFunction() {
        // The decision order is the same as in copyFunction: abstract placeholder, user body, null
        // in export mode, then defaultInitCode. Signature: void rtg_<Type>_init(type, target).
        if (isAbstractType && !exportArt)
            return framework.RTabstract_init;
        CPPStatement init;
        String body = accessor.getInitFunctionBody();
        if (body != null) {
            init = CppModelUtil.newUserCode(body);
            generator.sourceRef(init, accessor.getElement(), "TargetRTS", "initFunctionBody");
        } else if (exportArt) {
            return null;
        } else {
            init = newCodeStmt(defaultInitCode());
        }
        CPPFunction function = newDescriptorFunction("_init", init, null);
        if (isTemplateParametersRequired)
            addTemplateParams(function);
        function.setReturnType(framework.VOID);
        addTypeParm(function);
        addTargetParm(function);
        return functionAddress(function, framework.RTInitFunction);
    }

    /**
     * conditionally add a member to a class
     * 
     * @param member
     *            member to add
     * @param condition
     *            conditional member or null
     */
    protected CPPDeclaration makeConditional(CPPDeclaration member, String condition) {
        // A null condition returns the member itself, so callers can place the result the same way
        // either way.
        if (condition == null) {
            return member;
        }
        CPPConditionalDeclarationAlternate alternate = factory
                .createCPPConditionalDeclarationAlternate();
        alternate.setKind(CPPConditionalKind.IF);
        alternate.setCondition(condition);
        alternate.getDeclarations().add(member);

        CPPConditionalDeclaration declaration = factory.createCPPConditionalDeclaration();
        declaration.getAlternates().add(alternate);
        return declaration;
    }

    /**
     * create a new statement from a code snippet
     */
    protected CPPStatement newCodeStmt(String code) {
        // The code text becomes one raw expression statement. A snippet like "return target" is
        // therefore emitted verbatim.
        return CppModelUtil.newExpressionStatement(framework.getExpression(code));
    }

    /**
     * create a new member function
     * 
     * @param nameSuffix
     *            suffix to attach to 'member_name'
     * @param body
     *            method body
     * @param condition
     *            preprocessor condition guarding the function. Can be null.
     */
    protected CPPFunction newDescriptorFunction(String nameSuffix, CPPStatement body, String condition) {
        CPPFunction function = factory.createCPPFunction();
        function.setBody(CppModelUtil.newSingletonBlock(body));
        // For example, type Point with suffix _copy gives rtg_Point_copy. Because of this naming
        // pattern, isDecodeFunction can recognise decode functions.
        function.setName("rtg_" + cppType.getName() + nameSuffix);
        // non-template functions are static
        function.setVisibility(CPPVisibility.PRIVATE);
        // check for conditional code
        CPPDeclaration declaration = makeConditional(function, condition);
        // determine the owner type
        CPPCompositeType ownerType = CppModelUtil.getOwnerType(cppType);
        if (ownerType != null) {
            declaration.setOwnerType(ownerType);
        } else {
            declaration.setSourceFile(CppModelUtil.getSourceFile(cppType));
        }
        // determine the annotation kind
        TypeDescriptorSourceElementKind kind = isTemplateParametersRequired ? TypeDescriptorSourceElementKind.InlineFunction
                : exportArt ? TypeDescriptorSourceElementKind.GlobalFunction
                        : TypeDescriptorSourceElementKind.StaticFunction;
        if (kind == TypeDescriptorSourceElementKind.StaticFunction) {
            function.setStatic(true);
            function.setAfterDeclarationComment(framework.NOLINT_misc_use_anonymous_namespace);
            // must be static file-level, not static member
            if (ownerType == null) {
                // File-level static functions are kept out of the header. Static members of an
                // owner type stay wherever the owner puts them.
                declaration.setInHeader(false);
            }
        } else if (kind == TypeDescriptorSourceElementKind.InlineFunction) {
            // Inline template functions are defined inside the class in the header, since their
            // definition has to be visible wherever the template is instantiated.
            function.setInlineKind(CPPInlineKind.INSIDE_CLASS);
            declaration.setInHeader(true);
            declaration.setInBody(false);
        } else if (kind == TypeDescriptorSourceElementKind.GlobalFunction) {
            // Exported global functions are marked for both the header and the body.
            declaration.setInHeader(true);
            declaration.setInBody(true);
        }
        // annotate the function
        setSourceElement(declaration, kind);
        // Returns the function itself even when it is wrapped in a conditional. Callers add
        // parameters and a return type to the function, while the wrapper already holds the
        // placement.
        return function;
    }

    protected void addTemplateParams(CPPTemplate decl) {
        TemplateFormalsGenerator.addTemplateFormals(generator, decl, templateParameter);
    }

    /**
     * create a new static function
     * 
     * @param nameSuffix
     *            suffix to attach to 'member_name'
     * @param body
     *            method body
     * @param condition
     *            preprocessor condition guarding the function. Can be null.
     */
    private CPPFunction newStaticFunction(String nameSuffix, CPPStatement body, String condition) {
        // Unlike newDescriptorFunction, this always makes a static, non-template function
        // regardless of the template or export mode. Here superAccessor is its only caller.
        CPPFunction function = factory.createCPPFunction();
        function.setBody(CppModelUtil.newSingletonBlock(body));
        function.setName("rtg_" + cppType.getName() + nameSuffix);
        function.setStatic(true);
        function.setVisibility(CPPVisibility.PRIVATE);
        function.setAfterDeclarationComment(framework.NOLINT_misc_use_anonymous_namespace);
        // check for conditional code
        CPPDeclaration declaration = makeConditional(function, condition);
        // determine the owner type
        CPPCompositeType ownerType = CppModelUtil.getOwnerType(cppType);
        if (ownerType != null) {
            declaration.setOwnerType(ownerType);
        } else {
            declaration.setInHeader(false);
            declaration.setSourceFile(CppModelUtil.getSourceFile(cppType));
        }
        // annotate the function
        setSourceElement(declaration, TypeDescriptorSourceElementKind.StaticFunction);
        return function;
    }

    /**
     * create a member initializer
     */
    protected CPPPartInitializer partInitializer(String partName, String actual) {
        return CppModelUtil.newPartInitializer(partName, framework.getExpression(actual));
    }

    /**
     * create a @c sizeof expression
     * 
     * @return expression for finding the size of the described type
     */
    protected CPPExpression size() {
        String typeName = cppType.getName();
        if (isTemplateParametersRequired) {
            typeName += TemplateFormalsGenerator.getTemplateExpression(templateParameter);
            return CppModelUtil.newFunctionCall("sizeof", framework.getExpression(typeName));
        }
        return framework.getExpression("sizeof( " + cppType.getName() + " )"
                + framework.NOLINT_bugprone_sizeof_expression);
    }

    /**
     * Create function to access superclass
     */
    private CPPExpression superAccessor() {
        // get super class
        CPPDataType cppSuper = getCppSuper();
        // With no super type the slot is a null pointer and no accessor function is generated.
        if (cppSuper == null) {
            return framework.nullPointer;
        }
        // The generated function takes a pointer to the described type and returns it as a pointer
        // to the super type. In the generated C++, returning target relies on the derived-to-base
        // pointer conversion.
        CPPStatement body = newCodeStmt("return target");
        CPPFunction function = newStaticFunction("_super_accessor", body, null);
        function.setReturnType(types.getPointer(cppSuper));
        addTargetParm(function);
        return CppModelUtil.newCast(framework.getExpression(function.getName()),
                framework.RTSuperAccessFunction, framework.castStyle(CPPCastStyle.REINTERPRET));
    }

    protected void addTypedValueConstructor(CPPCompositeType typedValue, CPPDataType refType, 
            boolean isMove, int nArguments) {
        // Move constructors are skipped when the framework does not target new C++. That leaves
        // two or four constructors depending on the framework.
        if (isMove && !framework.isNewCPP)
            return;
        CPPConstructor ctor = CppModelUtil.newConstructor(typedValue);
        ctor.setBody(factory.createCPPCompositeStatement());
        ctor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
        ctor.setVisibility(CPPVisibility.PUBLIC);
        CppModelUtil.newParameter(ctor, 
                "rtg_value" + (nArguments == 1 ? framework.NOLINT_google_explicit_constructor : ""),
                isMove ? types.getReference(refType) : refType);
        
        String initValue;
        // Second argument is a descriptor pointer to use as the type.
        if (nArguments == 2) {
            // The two-argument form takes the descriptor pointer explicitly. The one-argument form
            // uses the object's own getClassData() for RTDataObject subclasses, and the address of
            // the static RTType_ descriptor otherwise.
            CppModelUtil.newParameter(ctor, "rtg_type", framework.RTObject_classPtr);
            initValue = "rtg_type";
        } else { 
            // For classes derived from RTDataObject
            // get the type from the argument
            
            if (RTUtils.hasSuperNamed(umlType, "RTDataObject"))
                initValue = "rtg_value.getClassData()";
            else
                initValue = "&RTType_" + cppType.getName();
        }

        List<CPPPartInitializer> initializers = ctor.getPartInitializers();
        // Both data and type are set from the constructor argument. Only the move variants set
        // rValueRef to true, so copies keep the field's default of false.
        initializers.add(partInitializer("data", "&rtg_value"));
        initializers.add(partInitializer("type", initValue));
        if (isMove) {
            initializers.add(partInitializer("rValueRef", "true"));
        }
    }

    /**
     * Create a typed_value struct. same as an RTValue, except that the offsets of the data and type
     * wrt the object are known. one instance of these will be generated per class.
     */
    protected CPPCompositeType createTypedValue() {
        CPPCompositeType typedValue = factory.createCPPCompositeType();
        typedValue.setKind(CPPCompositeTypeKind.STRUCT);
        typedValue.setName(typedValueName(cppType.getName()));
        setSourceElement(typedValue, TypeDescriptorSourceElementKind.TypedValue);
        return typedValue;
    }

    /**
     * Add fields to the typed_value struct.
     */
    protected void addTypedValueFields(CPPCompositeType typedValue) {
        // typed_value's fields
        CPPVariable field = CppModelUtil.newField(typedValue, "data");
        // The data field is a const void pointer to the wrapped object, and type is the descriptor
        // pointer. The constructors initialise these by name, so the field names must match.
        field.setType(framework.PCVOID);
        field.setVisibility(CPPVisibility.PUBLIC);
        field = CppModelUtil.newField(typedValue, "type");
        field.setType(framework.RTObject_classPtr);
        field.setVisibility(CPPVisibility.PUBLIC);
        // The rValueRef field exists only for new C++, matching the move constructors added below.
        // It is a const bool defaulting to false and defined in the header.
        if (framework.isNewCPP) {
            field = CppModelUtil.newField(typedValue, "rValueRef");
            field.setType(types.getConst(framework.BOOL));
            field.setVisibility(CPPVisibility.PUBLIC);
            field.setInitialValue(framework.getExpression(Boolean.FALSE.toString()));
            field.setDefinitionInHeader(true);
            field.setInBody(false);
        }
        
        // constructors
        CPPDataType refType = types.getReference(types.getConst(cppTypeRef));
        addTypedValueConstructor(typedValue, refType, false, 1);
        addTypedValueConstructor(typedValue, refType, true, 1);
        addTypedValueConstructor(typedValue, refType, false, 2);
        addTypedValueConstructor(typedValue, refType, true, 2);
        CPPFunction dtor = CppModelUtil.newFunction(typedValue, "~" + typedValue.getName());
        dtor.setBody(factory.createCPPCompositeStatement());
        dtor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
        dtor.setVisibility(CPPVisibility.PUBLIC);
        // 'dtor' body
        if (isTemplateParametersRequired) {
            // In the template case the installer is a static member of this templated struct, and
            // C++ instantiates such a member only when it is used. Casting it to void inside the
            // destructor references it, so an instance of the typed value pulls in the installer.
            CPPExpression installerAccess = framework.getExpression(getInstallerName(cppType));
            dtor.getBody().getBody().add(CppModelUtil.newExpressionStatement(
                    CppModelUtil.newCast(installerAccess, framework.VOID, framework.castStyle(CPPCastStyle.LEGACY))));
        }
        setSourceElement(typedValue, TypeDescriptorSourceElementKind.TypedValue);
    }
    
    public boolean isSpecialMoveOperation() {
    	boolean isSpecialMoveFunction = false; 
    	// The check applies only when the accessor's element is a UML class implementation. It
    	// looks for an operation named after the class with exactly one parameter whose native
    	// type, trimmed, is the class name followed by &&. For example, Buffer( Buffer&& ) counts
    	// as a move operation.
    	if (accessor.getElement() instanceof  ClassImpl) {
    		ClassImpl cls = (ClassImpl) accessor.getElement();
    		for (Operation operation : cls.getOperations()) {
    			if (operation.getName().equals(cls.getName())) {
    				if (operation.getOwnedParameters().size() == 1) {
    					for (Parameter parameter : operation.getOwnedParameters()) {
    						CPPDataType paramType = generator.getParameterType(parameter);
    						if (paramType != null){
    							// Only parameters whose C++ type carries a String source element
    							// are compared. Other parameter types never match.
    							Object sourceElement = paramType.getSourceElement();
    							if (sourceElement != null && sourceElement instanceof String) {
    								String nativeType = (String) sourceElement; 
                            		nativeType = nativeType.trim();
    		    			    if (nativeType.equals(cls.getName().concat("&&"))){
    		    			    	isSpecialMoveFunction = true;
                                    // The break ends only the parameter loop and the remaining
                                    // operations are still scanned, but once the flag is set it
                                    // stays true.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    	}
    	return isSpecialMoveFunction;
    }

    /**
     * annotate an element being generated with context information
     */
    protected void setSourceElement(CPPDeclaration decl, TypeDescriptorSourceElementKind kind) {
        // Records the UML type as the source of the declaration and tags it with the descriptor
        // element kind.
        context.generator.sourceRef(decl, umlType).addAnnotation(kind);
    }

    /**
     * create the type installer
     */
    protected CPPVariable typeInstaller() {
        CPPVariable variable = factory.createCPPVariable();
        // The installer is declared as a constructed instance named by getInstallerName. The const
        // qualifier in the template case goes with its role as a static member of the typed-value
        // struct.
        variable.setConstructInstance(true);
        variable.setName(getInstallerName(cppType));
        variable.setType(isTemplateParametersRequired ? (types
                .getConst(framework.RTTypeInstaller)) : framework.RTTypeInstaller);
        return variable;
    }

    protected CPPVariable typeVar() {
        CPPVariable variable = CPPFactory.eINSTANCE.createCPPVariable();
        variable.setName(typeVarName(cppType.getName()));
        variable.setType(framework.RTObject_class);
        // A descriptor for a nested type becomes a static member of the owner type. Top-level
        // descriptors stay ordinary variables.
        if (CppModelUtil.getOwnerType(cppType) != null)
            variable.setStatic(true);
        setSourceElement(variable, TypeDescriptorSourceElementKind.TypeVar);
        return variable;
    }

    /**
     * generate an integer expression
     */
    private CPPExpression value(int count) {
        return framework.getInteger(count);
    }

    /**
     * generate a version expression
     * 
     */
    private CPPExpression version() {
        // Emits the accessor's version followed by a C comment naming the framework's version
        // identifier, as raw text.
        return CppModelUtil.newRawExpr(
                accessor.getVersion() + " /*" + framework.RTVersionId.getName() + "*/");
    }

    protected static class EncodingTuple {
        public static final EncodingTuple DEFAULT = new EncodingTuple(null, true);
        public final String code;
        public final boolean autogenerated;

        public EncodingTuple(String code, boolean autogenerated) {
            this.code = code;
            this.autogenerated = autogenerated;
        }
    }
}
