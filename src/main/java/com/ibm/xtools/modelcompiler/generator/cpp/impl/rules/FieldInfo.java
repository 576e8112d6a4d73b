package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPVolatileType;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DescriptorNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PropertyNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * This class collects information about fields (aka properties).
 */
public final class FieldInfo
{
    /**
     * Pattern for strings that cannot be used as an array dimension for arrays that require a size.
     */
    static final Pattern BadSize = Pattern.compile("0+|-\\s*\\d+|\\*");

    /**
     * Accessor from the property.
     */
    private final CppPropertyAccessor accessor;

    /**
     * The basic type of element described by field not accounting for dimensions.
     */
    private CPPDataType baseType;

    /**
     * The RTTypedValue being described.
     */
    private CPPExpression descriptor;

    /**
     * Specifies the upper bounds of each dimension in an array. Is empty if not an array. Otherwise,
     * it is a list containing the size for each dimension. An invalid size is replaced by zero.
     */
    private List<String> dimensions;

    /**
     * The field being described.
     */
    private final Property field;

    /**
     * The RTTypeModifier being described.
     */
    private CPPExpression modifier;

    /**
     * The native type for the field.
     */
    private final String nativeType;

    /**
     * UML-supplied type for non-native fields.
     */
    private final Type umlType;

    /**
     * Generator providing the corresponding services.
     */
    private final CPPGenerator generator;

    /**
     * Constructor.
     * 
     * @param field UML field.
     * @param accessor accessor for UML field.
     * @param nativeType native type (or <code>null</code> if not native).
     * @param umlType UML type for field (or <code>null</code> if native).
     */
    public FieldInfo(Property field, CppPropertyAccessor accessor, String nativeType, Type umlType)
    {
        // The lazy getters treat a null baseType as "not yet initialized"; initialize() always
        // leaves it non-null, so dimension collection runs only once.
        this.accessor = accessor;
        baseType = null;
        descriptor = null;
        // This is a shared immutable empty list; addDimension swaps in an ArrayList before the
        // first add, so nothing else may add to it directly.
        dimensions = Collections.emptyList();
        this.field = field;
        modifier = null;
        this.nativeType = nativeType;
        this.umlType = umlType;
        generator = accessor.getGenerator();
    }

    /**
     * Add another dimension to the dimension stack. Generate a warning if a dimension is invalid.
     * 
     * @param d the dimension.
     */
    void addDimension(String d)
    {
        // A null or blank dimension counts as invalid. Trimming before matching means " 00 " is
        // caught like "00".
        d = d == null ? "" : d.trim();
        // BadSize rejects all-zero strings, negative integers (also "- 3") and "*". Anything else,
        // such as "5" or a symbolic name, is kept as written.
        if (d.length() == 0 || BadSize.matcher(d).matches())
        {
            generator.warning(field, NLS.bind(PropertyNLS.BadDimension, d));
            // The invalid size is still recorded as "0" so the dimension count stays correct;
            // getTotalSize then yields 0.
            d = "0";
        }
        if (dimensions.isEmpty())
        {
            dimensions = new ArrayList<String>(1);
        }
        dimensions.add(d);
    }

    /**
     * Add a generated object as a peer of the owning composite type or the preamble if there is no
     * owning class.
     * 
     * @param obj generated object.
     * @param ct owning class.
     * @param ctxt context.
     */
    private void addPeerOrPreamble(CPPDeclaration obj, CPPCompositeType ct, CPPContext ctxt)
    {
        // The search starts at ct's container, so obj never becomes a member of ct itself. The
        // nearest enclosing class gets it as a private member, else the nearest namespace. With
        // neither, it goes to the body-file preamble.
        EObject owner = ct;
        do
        {
            owner = owner.eContainer();
            if (owner instanceof CPPCompositeType)
            {
                obj.setOwnerType((CPPCompositeType) owner);
                obj.setVisibility(CPPVisibility.PRIVATE);
                return;
            }
            if (owner instanceof CPPNamespace)
            {
                obj.setNamespace((CPPNamespace) owner);
                return;
            }
        }
        while (owner != null);
        obj.setInHeader(false);
        ctxt.addPreamble(obj);
    }

    /**
     * Build the descriptor for the field. The descriptor can be specified with a user-defined
     * descriptor, it can be derived from the type of the field, or there will be no descriptor.
     * @param owner the owning class or interface.
     * @param ctxt the context
     * @return <code>false</code> if no descriptor was generated, <code>true</code> otherwise.
     */
    public boolean buildDescriptor(CPPCompositeType owner, CPPContext ctxt)
    {
        // An early false leaves both descriptor and modifier null.
        if (accessor.getAttributeGenerateDescriptor() == false)
        {
            return false;
        }
        // A non-empty field size also suppresses the descriptor.
        if (accessor.getFieldSize() != null && accessor.getFieldSize().length() > 0)
        {
            return false;
        }
        String usr = accessor.getTypeDescriptor();
        CPPFramework f = generator.getFramework();
        // The loop strips at most one pointer and a const directly under it. T* and
        // pointer-to-const-T end at T with 1. A second pointer, a const not under a pointer, a
        // reference or a volatile clears type and sets 2, which later means "too complex".
        int indirections = 0;
        CPPDataType type = getBaseType();
        CPPDataType peer = null;
        while (true)
        {
            if (type instanceof CPPPointerType)
            {
                // The second pointer level makes indirections 2 and falls through to clear the
                // type.
                if (++indirections <= 1)
                {
                    peer = type;
                    type = ((CPPPointerType) type).getBasicType();
                    continue;
                }
                type = null;
            }
            else if (type instanceof CPPConstType)
            {
                if (peer instanceof CPPPointerType)
                {
                    peer = type;
                    type = ((CPPConstType) type).getBasicType();
                    continue;
                }
                type = null;
                indirections = 2; // Pretend multiple levels of indirection.
            }
            else if (type instanceof CPPReferenceType)
            {
                type = null;
                indirections = 2; // Pretend multiple levels of indirection.
            }
            else if (type instanceof CPPVolatileType)
            {
                indirections = 2; // Pretend multiple levels of indirection.
                type = null;
            }
            break;
        }
        // A user descriptor wins over any derived one. The "too complex" marker is lowered to 1 so
        // a modifier can still be built for it.
        if (usr != null)
        {
            descriptor = f.getAddress(usr);
            if (indirections > 1)
            {
                indirections = 1;
            }
        }
        else if (type != null)
        {
            // For a modelled type, the body needs the descriptor's classifier. Top-level
            // non-external classifiers get a forward RT type declaration; all others get an
            // include.
            EObject elem = SourceElement.getSourceEObject(type);
            if (elem instanceof Type)
            {
                DescriptorUtil.TypeInfo info = new DescriptorUtil.TypeInfo((Type) elem, generator);
                descriptor = info.getDescriptor();
                Classifier classifier = info.getNonPrimitiveDescriptorType();
                if (classifier != null)
                {
                    Node node = generator.getOwningNode(classifier);
                    boolean isExternal = node != null && node.isExternal();
 
                    if (CPPGenUtils.isTopLevelElement(classifier) && !isExternal)
                    {
                        ctxt.organizer.addFwRTType(classifier, Locations.InBody);
                    }
                    else
                    {
                        ctxt.organizer.addInclude(classifier, Locations.InBody);
                    }
                }
            }
            else if (type instanceof CPPPrimitiveType)
            {
                // The native name is rebuilt from its qualifiers, e.g. unsigned + short + "int"
                // gives "unsigned short int". An unnamed type falls back to its basic data type
                // name.
                StringBuilder buffer = new StringBuilder();
                CPPPrimitiveType pt = (CPPPrimitiveType) type;
                if (pt.isSigned())
                {
                    buffer.append("signed ");
                }
                else if (pt.isUnsigned())
                {
                    buffer.append("unsigned ");
                }
                if (pt.isShort())
                {
                    buffer.append("short ");
                }
                else if (pt.isLong())
                {
                    buffer.append("long ");
                }
                String t = type.getName();
                if (t == null)
                {
                    t = pt.getBasicDataType().getName();
                }
                buffer.append(t);
                descriptor = DescriptorUtil.getNativeDescriptor(buffer.toString(), generator);
            }
            else if (type instanceof CPPTemplateInstantiation)
            {
                CPPTemplateInstantiation ti = (CPPTemplateInstantiation) type;
                CPPDataType tia = ti.getBasicType();
                // Only an instantiation of an alias whose source type has a descriptor is handled.
                // Source element "Foo" and alias "Bar" give "&RTTypedValue_Foo::RTType_Bar".
                if (tia instanceof CPPTypeAlias)
                {
                    elem = SourceElement.getSourceEObject(tia);
                    if (elem instanceof Type)
                    {
                        DescriptorUtil.TypeInfo info = new DescriptorUtil.TypeInfo((Type) elem, generator);
                        if (info.getDescriptor() != null)
                        {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append('&');
                            buffer.append(typedValueName((String) ti.getSourceElement()))
                                .append("::");
                            buffer.append(typeVarName(tia.getName()));
                            descriptor = f.getExpression(buffer.toString());
                        }
                    }
                }
            }
        }
        if (descriptor == null)
        {
        	// An unresolved proxy behind the type is reported to the resolver before the generic
        	// warning.
        	if ((type != null) )
    		{
    			EObject obj = SourceElement.getSourceEObject(type);
    			if(obj != null  && obj.eIsProxy()){
    		            InternalEObject internalEObject = (InternalEObject)obj;
    		            generator.getModelLoader().getPlatformURIResolver().reportResolverError(internalEObject.eProxyURI(), generator.getMessageList(), null);
    		    }
    	    }
            // The warning is chosen by depth: "too complex" for multi-level or
            // const/reference/volatile types, otherwise "none available".
            if (indirections > 1)
            {
                generator.warning(field, DescriptorNLS.TooComplex);
            }
            else
            {
                generator.warning(field, DescriptorNLS.NoneAvailable);
            }
            return false;
        }
        // The modifier defaults to the null pointer so getFieldDescriptor has a value even when no
        // modifier is generated.
        modifier = f.nullPointer;
        if (accessor.generateTypeModifier() == false)
        {
            return true; // We can generate just the descriptor if there is no modifier needed.
        }
        // The descriptor stays set here even though false is returned.
        if (indirections > 1)
        {
            generator.warning(field, DescriptorNLS.TooComplex);
            return false;
        }
        String body = accessor.getNumElementsFunctionBody();
        CPPExpression fun;
        if (body == null)
        {
            // If no function generate the function call only if we have one of the following:
            // o one level of indirection.
            // o an array.
            // Otherwise there is no need for a type modifier for this attribute.
            if (indirections == 0 && getDimensionCount() == 0)
            {
                return true;
            }
            // Without a user body, the fixed RTNumberConstant counts the elements.
            fun = f.RTNumberConstant;
        }
        else
        {
            // The user body becomes a static helper placed beside the owner. The reinterpret cast
            // adapts its pointer to the RTNumberFunction type the modifier expects.
            CPPFunction func = numElementsFunction(owner);
            // Generate the user supplied code for the function.
            func.setBody(
                CppModelUtil.newSingletonBlock(newUserCode(body, accessor.getElement(), "TargetRTS", "numElementsFunctionBody")));
            addPeerOrPreamble(func, owner, ctxt);
            fun = f.getExpression(func.getName());
            fun = CppModelUtil.newCast(fun, f.RTNumberFunction, f.castStyle(CPPCastStyle.REINTERPRET));
        }
        CPPFactory factory = CPPFactory.eINSTANCE;
        // The modifier initializer is { count function, total size, indirections }. For int*
        // p[3][4] with no body it is { RTNumberConstant, (3) * (4), 1 }.
        CPPCompositeExpression mods = factory.createCPPCompositeExpression();
        List<CPPExpression> numElements = mods.getExpressions();
        numElements.add(fun);
        numElements.add(f.getExpression(getTotalSize()));
        numElements.add(f.getInteger(indirections));
        // The name is unique per owner and field, matching the rtg_nefb_ helper naming.
        String modName = "rtg_tm_" + owner.getName() + "_" + getName();
        CPPVariable v = factory.createCPPVariable();
        v.setInitialValue(mods);
        v.setName(modName);
        v.setStatic(true);
        v.setType(f.RTTypeModifier);
        v.setVisibility(CPPVisibility.PRIVATE);
        // Like the helper, the modifier goes beside the owner, not inside it.
        addPeerOrPreamble(v, owner, ctxt);
        modifier = f.getAddress(modName);
        return true;
    }

    /**
     * Generate a scriptlet statement and set its source reference.
     * 
     * @param text generated code.
     * @param source the element for which the code is generated,
     * @param kind usage kind.
     * @param key kind-specific key.
     * @return the resulting code.
     */
    CPPUserCode newUserCode(String text, EObject source, String kind, String key)
    {
        CPPUserCode uc = CppModelUtil.newUserCode(text);
        generator.sourceRef(uc, source, kind, key);
        return uc;
    }

    /**
     * Get the name of the value variable for an RTTypedValue corresponding to a given type.
     * 
     * @param name type value name.
     * @return the corresponding variable name.
     */
    private String typedValueName(String name)
    {
        return "RTTypedValue_".concat(name);
    }

    /**
     * Get the name of the type descriptor variable built for a given type.
     * 
     * @param name type name.
     * @return the corresponding variable name.
     */
    private String typeVarName(String name)
    {
        return "RTType_".concat(name);
    }

    /**
     * Get the base type for a field.
     * 
     * @return the base type.
     */
    private CPPDataType getBaseType()
    {
        if (baseType == null)
        {
            initialize();
        }
        return baseType;
    }

    /**
     * Get the number of dimensions.
     * 
     * @return the number of dimensions.
     */
    public int getDimensionCount()
    {
        if (baseType == null)
        {
            initialize();
        }
        return dimensions.size();
    }

    /**
     * Get the descriptor for a field for use in defining composite type metadata.
     * 
     * @param cc handle to the corresponding class being generated.
     * @return expression for the full RTFieldMeta structure describing the field.
     */
    public CPPExpression getFieldDescriptor(CPPExpression cc)
    {
        CPPFactory factory = CPPFactory.eINSTANCE;
        CPPFramework f = generator.getFramework();
        CPPCompositeExpression fmeta = factory.createCPPCompositeExpression();
        List<CPPExpression> values = fmeta.getExpressions();
        values.add(f.getString(getName()));
        // The offset is taken from the first element, e.g. "m[ 0 ][ 0 ]" for a 2-D field.
        values.add(
            CppModelUtil.newFunctionCall("RTOffsetOf", cc, f.getExpression(getReference("0"))));
        // Both values are null unless buildDescriptor has set them.
        values.add(descriptor);
        values.add(modifier);
        return fmeta;
    }

    /**
     * Get the field.
     * 
     * @return the field.
     */
    public Property getField()
    {
        return field;
    }

    /**
     * Get the initializer for the field.
     * 
     * @return initializer or <code>null</code>.
     */
    public String getInitializer()
    {
        return RTUtils.getInitializer(field);
    }

    /**
     * Get the field initializer kind.
     * 
     * @return the kind.
     */
    public CppPropertyAccessor.InitializerKind getInitializerKind()
    {
        return accessor.getInitializerKind();
    }

    /**
     * Get the name of the field.
     * 
     * @return the name.
     */
    private String getName()
    {
        return RTUtils.getTrimmedName(field);
    }

    /**
     * Get a reference for the field that uses the given index. This works for singles (index 0) and
     * vectors.
     * 
     * @param index offset into field.
     * @return a reference for the field.
     */
    public String getReference(String index)
    {
        // Only the last dimension uses the index. Dims [3,4] with index "i" give "m[ 0 ][ i ]".
        String ref = getName();
        int dims = getDimensionCount();
        if (dims != 0)
        {
            StringBuilder buffer = new StringBuilder(ref);
            while (--dims > 0)
            {
                buffer.append("[ 0 ]");
            }
            buffer.append("[ ").append(index).append(" ]");
            ref = buffer.toString();
        }
        return ref;
    }

    /**
     * Get a multi-dimensional reference for an entry in an array where the entries are suffixed by
     * the dimension. If not an array, no change is made.
     * 
     * @param index index to use for 1D array.
     * @return the multi-dimensional reference.
     */
    public String getMultiDimReference(String index)
    {
        // Each dimension gets the index plus its position. Two dims with "i" give "m[ i0 ][ i1 ]".
        String ref = getName();
        int dims = getDimensionCount();
        if (dims == 0)
        {
            return ref;
        }
        StringBuilder buffer = new StringBuilder(ref);
        for (int i = 0; i < dims; ++i)
        {
            buffer.append("[ ").append(index).append(i).append(" ]");
        }
        return buffer.toString();
    }

    /**
     * Get the total size of a field.
     * 
     * @return the total size of the field.
     */
    public String getTotalSize()
    {
        // Each dimension is parenthesized so expressions keep their precedence: ["3","N+1"] gives
        // "(3) * (N+1)". A non-array gives "1".
        if (baseType == null)
        {
            initialize();
        }
        if (dimensions.isEmpty())
        {
            return "1";
        }
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (String d : dimensions)
        {
            if (!first)
            {
                buffer.append(" * ");
            }
            first = false;
            buffer.append('(').append(d).append(')');
        }
        return buffer.toString();
    }

    /**
     * Get the dimensions in definition order.
     * 
     * @return array of dimensions. The array may have zero length for a singleton and is never
     *         <code>null</code>.
     */
    public String[] getDimenstions()
    {
        if (baseType == null)
        {
            initialize();
        }
        // A new array is returned on each call.
        return dimensions.toArray(new String[dimensions.size()]);
    }

    /**
     * Initialize the field by looking at its type and collecting array dimensions. Report an error
     * and fall back to int if no type is available.
     */
    private void initialize()
    {
        // Array layers are unwrapped outermost first, so dimensions are recorded in that order.
        CPPDataType base = generator.getPropertyType(field, nativeType, umlType);
        while (base instanceof CPPArrayType)
        {
            CPPArrayType a = (CPPArrayType) base;
            addDimension(a.getSize());
            base = a.getBasicType();
        }
        // Falling back to INT keeps baseType non-null, which the lazy checks rely on. Dimensions
        // already collected are kept.
        if (base == null)
        {
            generator.error(field, PropertyNLS.BadType);
            base = generator.getFramework().INT;
        }
        baseType = base;
    }

    /**
     * Check if the field is public or not.
     * 
     * @return <code>true</code> if the field is public, <code>false</code> otherwise.
     */
    public boolean isPublic()
    {
        return field.getVisibility() == VisibilityKind.PUBLIC_LITERAL ? true : false;
    }

    /**
     * Check if a field is read-only. This is indicated by the property being read-only or by its
     * base type being const.
     * 
     * @return <code>true</code> if the field is read_only, <code>false</code> otherwise.
     */
    public boolean isReadOnly()
    {
        // The const check applies to the base type after array dimensions are removed.
        return field.isReadOnly() || CPPTypeManager.isConst(getBaseType());
    }

    /**
     * Generate the support function for computing the number of elements in an array attribute.
     * 
     * @param owningType type owning the modifier function.
     * @return the function computing the number of elements for the attribute.
     */
    private CPPFunction numElementsFunction(CPPCompositeType owningType)
    {
        CPPFactory factory = CPPFactory.eINSTANCE;
        final CPPFramework f = generator.getFramework();
        CPPFunction func = factory.createCPPFunction();
        func.setName("rtg_nefb_" + owningType.getName() + "_" + getName());
        func.setReturnType(f.INT);
        func.setStatic(true);
        // The helper is a static free function, so a linter note is attached.
        func.setAfterDeclarationComment(f.NOLINT_misc_use_anonymous_namespace);
        CPPTypeManager ttm = generator.getTypeManager();
        // Both parameters are marked maybe-unused because the user body need not reference them.
        f.setMaybeUnused(CppModelUtil.newParameter(
            func,
            f.modifier_parameter_name,
            ttm.getPointer(f.RTTypeModifier)));
        f.setMaybeUnused(CppModelUtil.newParameter(
            func,
            "source",
            ttm.getPointer(ttm.getConst(owningType))));
        return func;
    }
}
