/*
 * Answers C++ code-generation questions about one UML element by reading its property values and
 * turning them into typed results: booleans with a fixed fallback, strings, text bodies and enum
 * kinds. Most getters read a named property from the "General" or "TargetRTS" group through the
 * shared PropertyAccessorCache. A separate set queries the generator's PropertiesManagerService in
 * the "C++" context and falls back to each CppAnnotationProperties default. Enum kinds are
 * resolved from text through case-insensitive maps built by createMap and a lookup that
 * substitutes a default for absent or unrecognised text.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.properties.PropertiesManagerService;
import com.hcl.xtools.modelcompiler.properties.impl.CppAnnotationProperties;
import com.hcl.xtools.modelcompiler.properties.impl.CppAnnotationPropertiesConstants;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

@SuppressWarnings("deprecation")
public final class CppPropertyAccessor {

    /**
     * The map is keyed by the literal text, not the constant name, so "mutable member" resolves to
     * MutableMember while "MutableMember" matches nothing and yields the default Member.
     */
    public enum AttributeKind {

        Constant("constant"), Global("global"), Member("member"), MutableMember("mutable member");
        /**
         * Enum constants are constructed before this static field is initialised, so toString
         * already returns each literal when the keys are built.
         */
        private static final Map<String, AttributeKind> valueMap = createMap(AttributeKind.values());

        public static AttributeKind get(String name) {
            // Null or unknown text gives Member; matching ignores case, so "CONSTANT" gives
            // Constant.
            return lookup(name, valueMap, Member);
        }

        private final String literal;

        private AttributeKind(String literal) {
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal;
        }
    }

    public enum GenerateDescriptorKind {
        DebugOnly, False, Manual, True;

        /**
         * These constants keep the default toString, so the keys are the constant names; because
         * case is ignored, "true" maps to True and "debugonly" to DebugOnly.
         */
        private static final Map<String, GenerateDescriptorKind> valueMap = createMap(GenerateDescriptorKind.values());

        public static GenerateDescriptorKind get(String name) {
            // An unset or unrecognised value yields True, so a descriptor is requested unless a
            // property says otherwise.
            return lookup(name, valueMap, True);
        }
    }

    public enum GenerateOperationKind {
        /**
         * Keys are the literals, so the property must read "declaration only" (in any case) to
         * select DeclarationOnly; any other text, or null, gives Normal.
         */
        DeclarationOnly("declaration only"), Normal("declaration and definition");
        private static final Map<String, GenerateOperationKind> valueMap = createMap(GenerateOperationKind.values());

        public static GenerateOperationKind get(String name) {
            return lookup(name, valueMap, Normal);
        }

        private final String literal;

        private GenerateOperationKind(String literal) {
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal;
        }
    }

    public enum GetSetKind {
        /**
         * Keyed by constant name; an absent or unknown value gives None.
         */
        Abstract, Common, Friend, None, Static, Virtual;
        private static final Map<String, GetSetKind> valueMap = createMap(GetSetKind.values());

        public static GetSetKind get(String name) {
            return lookup(name, valueMap, None);
        }
    }

    public enum GetTypeKind {
        /**
         * The literal text is also the lookup key, so the value "const <T> &" selects
         * ConstReference.
         */
        Const("const <T>"), ConstReference("const <T> &"), Reference("<T> &"), Type("<T>");
        private static final Map<String, GetTypeKind> valueMap = createMap(GetTypeKind.values());

        public static GetTypeKind get(String name) {
            // Absent or unknown text resolves to ConstReference.
            return lookup(name, valueMap, ConstReference);
        }

        private final String literal;

        private GetTypeKind(String literal) {
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal;
        }
    }

    public enum InitializerKind {
        /**
         * Keyed by constant name, so values such as "Brace" or "equal" match regardless of case.
         */
        Assignment, Constant, Constructor, Brace, Equal;
        private static final Map<String, InitializerKind> valueMap = createMap(InitializerKind.values());

        public static InitializerKind get(String name) {
            // Constructor is the fallback for null and unrecognised text; getInitializerKind
            // decides which text is passed in.
            return lookup(name, valueMap, Constructor);
        }
    }

    public enum OperationKind {
        /**
         * Keyed by constant name; anything unmatched is treated as Member.
         */
        Friend, Global, Member;
        private static final Map<String, OperationKind> valueMap = createMap(OperationKind.values());

        public static OperationKind get(String name) {
            return lookup(name, valueMap, Member);
        }
    }

    public enum SetTypeKind {
        /**
         * Same literals as GetTypeKind plus "void".
         */
        Const("const <T>"), ConstReference("const <T> &"), Reference("<T> &"), Type("<T>"), Void("void");
        private static final Map<String, SetTypeKind> valueMap = createMap(SetTypeKind.values());

        public static SetTypeKind get(String name) {
            // "void" is also the fallback, so an unset return kind gives Void.
            return lookup(name, valueMap, Void);
        }

        private final String literal;

        private SetTypeKind(String literal) {
            this.literal = literal;
        }

        @Override
        public String toString() {
            return literal;
        }
    }

    /**
     * Builds a table from each constant's toString text to the constant, ordered by
     * String.CASE_INSENSITIVE_ORDER so lookups ignore case. If two constants share the same text,
     * the later one in the array replaces the earlier.
     */
    static <E extends Enum<E>> Map<String, E> createMap(E[] values) {
        Map<String, E> map = new TreeMap<String, E>(String.CASE_INSENSITIVE_ORDER);
        for (E value : values) {
            map.put(value.toString(), value);
        }
        return map;
    }

    /**
     * Returns the mapped value for name, or defaultValue when name is null or has no entry. The
     * null check is needed because get on a TreeMap with a comparator would pass null to
     * String.CASE_INSENSITIVE_ORDER.
     */
    static <E> E lookup(String name, Map<String, E> map, E defaultValue) {
        E value = null;

        if (name != null) {
            value = map.get(name);
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Keys are the toString text of each CPPCompositeTypeKind constant; getClassKind falls back to
     * CLASS.
     */
    private static final Map<String, CPPCompositeTypeKind> compositeTypeMap = createMap(CPPCompositeTypeKind.values());
    /**
     * Matches both $name and ${name}; the backslashes escape '$', '{' and '}' in the regex.
     */
    private static final Pattern NamePatternLowerCase = Pattern.compile("\\$name|\\$\\{name\\}");
    /**
     * Case-sensitive, so $Name and $name are separate placeholders handled by separate passes.
     */
    private static final Pattern NamePatternUpperCase = Pattern.compile("\\$Name|\\$\\{Name\\}");

    /**
     * Shared by every visibility getter, each of which supplies its own default for absent or
     * unmatched text.
     */
    private static final Map<String, CPPVisibility> visibilityMap = createMap(CPPVisibility.values());

    /*
     * Replace occurrences of $name with the given name and $Name with the given name capitalized.
     */
    public static String expandNamePattern(String value, String name) {
        // The lower-case placeholder is replaced first, using the name exactly as given, before
        // any capitalisation.
        String tmp = NamePatternLowerCase.matcher(value).replaceAll(name);
        // Only a leading lower-case letter is changed. An empty name skips this block, so
        // charAt(0) is never reached, and a name that starts with an upper-case letter or a
        // non-letter is used unchanged. Example: value "get$Name" with name "count" becomes
        // "getCount", while "set_${name}" becomes "set_count".
        if ((name.length() > 0) && Character.isLowerCase(name.charAt(0))) {
            StringBuilder sb = new StringBuilder(name.length());
            sb.append(Character.toUpperCase(name.charAt(0)));
            if (name.length() > 1) {
                sb.append(name.substring(1));
            }
            name = sb.toString();
        }
        // The second pass runs on tmp, so the replacements made by the first pass are kept.
        tmp = NamePatternUpperCase.matcher(tmp).replaceAll(name);
        return tmp;
    }

    /**
     * Returns null for null, empty or whitespace-only input, and otherwise the text without
     * surrounding whitespace; for example "  int  " gives "int" and "   " gives null.
     */
    private static String trim(String string) {
        if (string != null) {
            string = string.trim();
            if (string.length() == 0) {
                string = null;
            }
        }
        return string;
    }

    /**
     * Fixed at construction from the environment. It is false whenever no generator was supplied,
     * and in that case getTypeDescriptorHint always returns null.
     */
    protected boolean enableComplexTypeDescriptors;

    /**
     * Source of every General and TargetRTS value; each lookup passes the element, the group and
     * the property name.
     */
    protected PropertyAccessorCache cache;
    protected CPPGenerator generator;

    protected final Env env;

    /**
     * Subject of every property lookup and of $name expansion.
     */
    protected Element element;

    /**
     * Builds an accessor with no generator, which leaves env null and complex type descriptors
     * disabled. The annotation-property getters and getInitializerKind dereference the generator,
     * so they need the other constructor.
     */
    public CppPropertyAccessor(Element element, PropertyAccessorCache cache) {
        this(null, element, cache);
    }

    public CppPropertyAccessor(CPPGenerator generator, Element element, PropertyAccessorCache cache) {
        this.element = element;
        this.cache = cache;
        this.generator = generator;
        // The environment is taken from the generator's model loader only when a generator exists.
        this.env = (generator != null) ? generator.getModelLoader().getEnv() : null;
        this.enableComplexTypeDescriptors = (env != null) && env.isComplexTypeDescriptorsEnabled();
    }

    public Element getElement() {
        return element;
    }

    public CPPGenerator getGenerator() {
        return this.generator;
    }

    /**
     * Counts how many of the five typedef function bodies (init, copy, decode, encode, destroy)
     * hold non-empty text, giving 0 to 5; the move, numElements and create bodies are not counted.
     * Example: if only the init and encode bodies are set, the result is 2.
     */
    public int countTypedefBodyOverrides() {
        int count = 0;

        if (getInitFunctionBody() != null) {
            count++;
        }

        if (getCopyFunctionBody() != null) {
            count++;
        }

        if (getDecodeFunctionBody() != null) {
            count++;
        }

        if (getEncodeFunctionBody() != null) {
            count++;
        }

        if (getDestroyFunctionBody() != null) {
            count++;
        }

        return count;
    }

    /** Replace occurrences of $name or $Name with the name of the element that is the subject of this accessor. */
    private String expandVariables(String value) {
        // Null passes through, so callers can tell an unset property apart from an empty one.
        if (value == null) {
            return null;
        }

        // For a named element the trimmed name from RTUtils is substituted; other elements keep
        // their placeholders untouched.
        if (element instanceof NamedElement) {
            String name = RTUtils.getTrimmedName(element);
            value = expandNamePattern(value, name);
        }

        return value;
    }

    public boolean generateAssignment() {
        return getGeneralBoolean("generateAssignmentOperator", true);
    }

    public boolean generateClass() {
        return getGeneralBoolean("generateClass", true);
    }

    public boolean generateCopyConstructor() {
        return getGeneralBoolean("generateCopyConstructor", true);
    }

    public boolean generateDefaultConstructor() {
        return getGeneralBoolean("generateDefaultConstructor", true);
    }

    public boolean generateDestructor() {
        return getGeneralBoolean("generateDestructor", true);
    }

    public boolean generateEqualityOperator() {
        // Unlike the constructor and destructor flags, the comparison and stream operator flags
        // default to false when unset or not Boolean.
        return getGeneralBoolean("generateEqualityOperator", false);
    }

    public boolean generateExtractionOperator() {
        return getGeneralBoolean("generateExtractionOperator", false);
    }

    public boolean generateInequalityOperator() {
        return getGeneralBoolean("generateInequalityOperator", false);
    }

    public boolean generateInsertionOperator() {
        return getGeneralBoolean("generateInsertionOperator", false);
    }

    public GenerateOperationKind generateOperation() {
        // Reads the raw General text; GenerateOperationKind turns null or unmatched text into
        // Normal.
        return GenerateOperationKind.get(getGeneralString("generate"));
    }

    public boolean generateStateMachine() {
        return getGeneralBoolean("generateStateMachine", true);
    }

    public boolean isDeprecated() {
        return getGeneralBoolean("deprecated", false);
    }

    public String getDeprecatedMessage() {
        return getGeneralString("deprecatedMessage");
    }

    public boolean isNoDiscard() {
        return getGeneralBoolean("noDiscard", false);
    }

    public String getNoDiscardMessage() {
        return getGeneralString("noDiscardMessage");
    }

    public boolean generateTypeModifier() {
        // Read from the TargetRTS group rather than General, and true unless a Boolean false is
        // stored.
        return getTargetRTSBoolean("generateTypeModifier", true);
    }

    public CPPVisibility getAssignmentVisibility() {
        return getVisibility("assignmentOperatorVisibility", CPPVisibility.PUBLIC);
    }

    public boolean getAttributeGenerateDescriptor() {
        // Uses the same TargetRTS property name as getClassGenerateDescriptor but reads it as a
        // Boolean; a String stored there gives this method its default of true.
        return getTargetRTSBoolean("generateDescriptor", true);
    }

    public AttributeKind getAttributeKind() {
        return AttributeKind.get(getGeneralString("attributeKind"));
    }

    public GenerateDescriptorKind getClassGenerateDescriptor() {
        // Reads generateDescriptor as text, so a Boolean value yields null here and therefore
        // True.
        return GenerateDescriptorKind.get(getTargetRTSString("generateDescriptor"));
    }

    public CPPCompositeTypeKind getClassKind() {
        // Absent or unmatched classKind text yields CLASS; isTypedef reads the same raw text
        // separately.
        return lookup(getRawClassKind(), compositeTypeMap, CPPCompositeTypeKind.CLASS);
    }

    public String getConstructorInitializer() {
        return getGeneralString("constructorInitializer");
    }

    public CPPVisibility getCopyConstructorVisibility() {
        return getVisibility("copyConstructorVisibility", CPPVisibility.PUBLIC);
    }

    public String getCopyFunctionBody() {
        return getTargetRTSText("copyFunctionBody");
    }

    public String getMoveFunctionBody() {
        return getTargetRTSText("moveFunctionBody");
    }

    public String getDecodeFunctionBody() {
        return getTargetRTSText("decodeFunctionBody");
    }

    public CPPVisibility getDefaultConstructorVisibility() {
        return getVisibility("defaultConstructorVisibility", CPPVisibility.PUBLIC);
    }

    public String getDestroyFunctionBody() {
        return getTargetRTSText("destroyFunctionBody");
    }

    public CPPVisibility getDestructorVisibility() {
        return getVisibility("destructorVisibility", CPPVisibility.PUBLIC);
    }

    public String getEncodeFunctionBody() {
        return getTargetRTSText("encodeFunctionBody");
    }

    public CPPVisibility getEqualityOperatorVisibility() {
        return getVisibility("equalityOperatorsVisibility", CPPVisibility.PUBLIC);
    }

    /**
     * Every General-group getter funnels through here.
     */
    private Object getGeneral(String property) {
        return getValue("General", property);
    }

    /**
     * This is the only place the element is handed to the cache; the group name selects which
     * property set is read.
     */
    private Object getValue(String group, String property) {
        return cache.getValue(element, group, property);
    }

    /**
     * Only a real Boolean counts; a missing value or a value of another type, such as the string
     * "true", returns defaultValue.
     */
    private boolean getGeneralBoolean(String property, boolean defaultValue) {
        Object value = getGeneral(property);

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return defaultValue;
    }

    /**
     * Returns the value only if it is a String, which may be empty; any other type or a missing
     * value gives null.
     */
    public String getGeneralString(String property) {
        Object value = getGeneral(property);

        if (value instanceof String) {
            return (String) value;
        }

        return null;
    }

    /**
     * Like getGeneralString but also maps the empty string to null, so callers can test for null
     * alone; whitespace-only text is kept.
     */
    private String getGeneralText(String property) {
        Object value = getGeneral(property);

        if (value instanceof String) {
            String text = (String) value;

            if (text.length() != 0) {
                return text;
            }
        }

        return null;
    }

    /**
     * Trims surrounding whitespace and maps blank text to null.
     */
    private String getGeneralTrimmedString(String property) {
        return trim(getGeneralString(property));
    }

    public String getHeaderEnding() {
        return getGeneralText("headerEnding");
    }

    public String getHeaderPreface() {
        return getGeneralText("headerPreface");
    }

    public String getImplementationEnding() {
        return getGeneralText("implementationEnding");
    }

    public String getImplementationPreface() {
        return getGeneralText("implementationPreface");
    }

    public String getImplementationType() {
        return getGeneralTrimmedString("implementationType");
    }

    public CPPVisibility getInequalityOperatorVisibility() {
        return getVisibility("inequalityOperatorsVisibility", CPPVisibility.PUBLIC);
    }

    public String getFieldSize() {
        return getGeneralString("fieldSize");
    }

    public String getInitFunctionBody() {
        return getTargetRTSText("initFunctionBody");
    }

    public InitializerKind getInitializerKind() {
        // The kind text comes from the annotation or property-set resolution below and is then
        // matched ignoring case, with Constructor as the fallback.
        return InitializerKind.get(getInitializerKindAnnotationProperty());
    }

    public String getInstanceArguments() {
        return getGeneralTrimmedString("instanceArguments");
    }

    public GetSetKind getMethodKind() {
        return GetSetKind.get(getGeneralString("getMethodKind"));
    }

    public String getMethodName() {
        // Placeholders are expanded against the element name; an unset property stays null.
        return expandVariables(getGeneralString("getMethodName"));
    }

    public GetTypeKind getMethodReturns() {
        return GetTypeKind.get(getGeneralString("getMethodReturns"));
    }

    public CPPVisibility getMethodVisibility() {
        return getVisibility("getMethodVisibility", CPPVisibility.PUBLIC);
    }

    public String getNativeType() {
        return getGeneralTrimmedString("nativeType");
    }

    public String getNumElementsFunctionBody() {
        return getTargetRTSText("numElementsFunctionBody");
    }

    public String getCreateFunctionBody() {
        return getTargetRTSText("createFunctionBody");
    }

    public String getCapsuleFactory() {
        return getTargetRTSText("capsuleFactory");
    }

    public OperationKind getOperationKind() {
        return OperationKind.get(getGeneralString("operationKind"));
    }

    public String getPrivateDeclarations() {
        return getGeneralString("privateDeclarations");
    }

    public String getProtectedDeclarations() {
        return getGeneralString("protectedDeclarations");
    }

    public String getPublicDeclarations() {
        return getGeneralString("publicDeclarations");
    }

    private String getRawClassKind() {
        return getGeneralString("classKind");
    }

    private Object getTargetRTS(String property) {
        return getValue("TargetRTS", property);
    }

    private boolean getTargetRTSBoolean(String property, boolean defaultValue) {
        Object value = getTargetRTS(property);

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return defaultValue;
    }

    private String getTargetRTSString(String property) {
        Object value = getTargetRTS(property);

        if (value instanceof String) {
            return (String) value;
        }

        return null;
    }

    private String getInitializerKindAnnotationProperty() {
        // Needs a generator, since the C++ annotation service is obtained from it.
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.initializerKind.getGroup(), CppAnnotationProperties.initializerKind.getId());
        // A value equal to the annotation default is treated as not set explicitly. In that case
        // the General initializerKind property wins if present, and otherwise the default text is
        // returned.
        if (CppAnnotationProperties.initializerKind.getDefaultValue().equals(value)) {
            String propertySetsValue = getGeneralString("initializerKind");
            return (propertySetsValue == null) ? (String) CppAnnotationProperties.initializerKind.getDefaultValue()
                : propertySetsValue;
        } else if (value instanceof String) {
            // A non-default String annotation takes precedence over the General property.
            return (String) value;
        }

        // Any other value type gives null, which InitializerKind.get maps to Constructor.
        return null;
    }

    /**
     * TargetRTS counterpart of getGeneralText: returns the non-empty String, or null.
     */
    private String getTargetRTSText(String property) {
        Object value = getTargetRTS(property);

        if (value instanceof String) {
            String text = (String) value;

            if (text.length() != 0) {
                return text;
            }
        }

        return null;
    }

    public String getTypeDescriptor() {
        // Surrounding spaces are removed, and whitespace-only descriptor text becomes null.
        return trim(getTargetRTSText("typeDescriptor"));
    }

    /**
     * Only an Integer value is returned; an absent value or one of another type gives 0.
     */
    public int getVersion() {
        Object value = getTargetRTS("version");

        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }

        return 0;
    }

    public CPPVisibility getVisibility() {
        // Defaults to UNSPECIFIED, whereas the constructor, operator and accessor visibility
        // getters default to PUBLIC.
        return getVisibility("visibility", CPPVisibility.UNSPECIFIED);
    }

    private CPPVisibility getVisibility(String property, CPPVisibility defaultVisibility) {
        // Looks the General text up in visibilityMap ignoring case; null or unknown text returns
        // defaultVisibility.
        return lookup(getGeneralString(property), visibilityMap, defaultVisibility);
    }

    public boolean isAssignmentInline() {
        return getGeneralBoolean("assignmentOperatorInline", false);
    }

    public boolean isCallFromDestructor() {
        return getGeneralBoolean("callFromDestructor", false);
    }

    public boolean isConstructorExplicit() {
        return getGeneralBoolean("constructorExplicit", false);
    }

    public boolean isCopyConstructorExplicit() {
        return getGeneralBoolean("copyConstructorExplicit", false);
    }

    public boolean isCopyConstructorInline() {
        return getGeneralBoolean("copyConstructorInline", false);
    }

    public boolean isDeclareExceptions() {
        return getGeneralBoolean("declareExceptions", false);
    }

    public String getNoexceptExpr() {
        return getGeneralString("noexceptExpr");
    }

    public boolean isDefaultConstructorExplicit() {
        return getGeneralBoolean("defaultConstructorExplicit", false);
    }

    public boolean isDefaultConstructorInline() {
        return getGeneralBoolean("defaultConstructorInline", false);
    }

    public boolean isDestructorInline() {
        return getGeneralBoolean("destructorInline", false);
    }

    public boolean isDestructorVirtual() {
        // Defaults to true, so destructors are virtual unless a Boolean false is stored.
        return getGeneralBoolean("destructorVirtual", true);
    }

    public boolean isEqualityOperatorInline() {
        return getGeneralBoolean("equalityOperatorInline", false);
    }

    public boolean isGetMethodConst() {
        return getGeneralBoolean("getMethodConstant", true);
    }

    public boolean isGetMethodInline() {
        return getGeneralBoolean("getMethodInline", false);
    }

    public boolean isGetMethodVolatile() {
        return getGeneralBoolean("getMethodVolatile", true);
    }

    public boolean isInequalityOperatorInline() {
        return getGeneralBoolean("inequalityOperatorInline", false);
    }

    public boolean isInline() {
        return getGeneralBoolean("inline", false);
    }

    public boolean isPolymorphic() {
        return getGeneralBoolean("polymorphic", false);
    }

    public boolean isSetMethodConst() {
        return getGeneralBoolean("setMethodConstant", true);
    }

    public boolean isSetMethodInline() {
        return getGeneralBoolean("setMethodInline", false);
    }

    public boolean isSetMethodVolatile() {
        return getGeneralBoolean("setMethodVolatile", true);
    }

    public boolean isTypedef() {
        // Compares the raw classKind text directly, ignoring case, instead of going through
        // compositeTypeMap.
        return "typedef".equalsIgnoreCase(getRawClassKind());
    }

    public boolean isVirtual() {
        return getGeneralBoolean("virtualInheritance", false);
    }

    public GetSetKind setMethodKind() {
        return GetSetKind.get(getGeneralString("setMethodKind"));
    }

    public String setMethodName() {
        // Uses the same $name/$Name expansion as getMethodName.
        return expandVariables(getGeneralString("setMethodName"));
    }

    public GetTypeKind setMethodParameter() {
        return GetTypeKind.get(getGeneralString("setMethodParameter"));
    }

    public SetTypeKind setMethodReturns() {
        return SetTypeKind.get(getGeneralString("setMethodReturns"));
    }

    public CPPVisibility setMethodVisibility() {
        return getVisibility("setMethodVisibility", CPPVisibility.PUBLIC);
    }

    public boolean isReferenceConstant() {
        return getGeneralBoolean("fieldPointsToConstType", false);
    }

    public String getArtifactImplementation() {
        return getGeneralString("Implementation");
    }

    public String getArtifactHeader() {
        return getGeneralString("Header");
    }

    public boolean isEnabledCLinkage() {

        try {
            // getGeneralBoolean already returns false for missing or non-Boolean values; an
            // exception from the lookup also yields false.
            boolean enableCL = getGeneralBoolean("enableCLinkage", false);

            return enableCL;

        } catch (Exception e) { }
        return false;

    }

    /**
     * @return 0 -> none, 1 -> header, 2 -> implementation, 3 -> implementation and header
     */
    public int getGenerateFileKind() {

        try {
            // Maps the generateFile text to a two-bit code: header is 1, implementation is 2 and
            // both is 3.
            String value = getGeneralString("generateFile");

            if ("ImplementationAndHeader".equals(value)) {
                return 3;
            } else if ("Header".equals(value)) {
                return 1;
            } else if ("Implementation".equals(value)) {
                return 2;
            } else if (!"None".equals(value)) {
                return 3;
            } else {
                return 0;
            }
        } catch (Exception e) { }
        // Reached only when the lookup throws.
        return 3; // defaults to implementation and header
    }

    public String getTypeDescriptorHint() {
        // Hints are ignored unless the environment enabled complex type descriptors when this
        // accessor was built.
        if (!enableComplexTypeDescriptors) {
            return null;
        }

        try {
            String v = getTargetRTSString("typeDescriptorHint");
            // Empty text is treated like an unset property.
            if (v == null || v.length() == 0) {
                return null;
            }

            return v;
        } catch (Exception e) { }
        return null;
    }

    /**
     * Queries the C++ annotation context for this property's group and id and returns a stored
     * Boolean if there is one; like the other annotation getters, it needs a non-null generator.
     */
    public boolean makeConstTargetParameter() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.constParameterDecodeFunction.getGroup(),
                CppAnnotationProperties.constParameterDecodeFunction.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        // Falls back to the property's declared default, which must be a Boolean for the cast to
        // succeed.
        return ((Boolean) CppAnnotationProperties.constParameterDecodeFunction.getDefaultValue()).booleanValue();
    }

    public boolean isOverriden() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.overrideFunction.getGroup(), CppAnnotationProperties.overrideFunction.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.overrideFunction.getDefaultValue()).booleanValue();
    }

    public boolean isConstExpr() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.constExpression.getGroup(), CppAnnotationProperties.constExpression.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.constExpression.getDefaultValue()).booleanValue();
    }

    public boolean isInlineModifier() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.inline.getGroup(), CppAnnotationProperties.inline.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.inline.getDefaultValue()).booleanValue();
    }

    public boolean isFinalModifier() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.finalModifier.getGroup(), CppAnnotationProperties.finalModifier.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.finalModifier.getDefaultValue()).booleanValue();
    }

    /**
     * Unlike the other annotation checks, no default is consulted: the result is true only for a
     * stored non-empty String.
     */
    public boolean isAliasType() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.aliasType.getGroup(), CppAnnotationProperties.aliasType.getId());
        String result = (value instanceof String) ? (String) value : null;

        if (result != null && result.length() > 0) {
            return true;
        }

        return false;
    }

    public boolean isDeletedModifier() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.deletedModifier.getGroup(), CppAnnotationProperties.deletedModifier.getId());

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.deletedModifier.getDefaultValue()).booleanValue();
    }

    public boolean isConstRtDataParameter() {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element,
                CppAnnotationProperties.constRtdataParameter.getGroup(),
                CppAnnotationProperties.constRtdataParameter.getId());

        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }

        return ((Boolean) CppAnnotationProperties.constRtdataParameter.getDefaultValue()).booleanValue();
    }

    /**
     * General form of the Boolean annotation lookups above: a stored Boolean wins, otherwise the
     * property's default is used, and that default must be a Boolean.
     */
    private boolean getBooleanAnnotationPropertyValue(CppAnnotationProperties property) {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element, property.getGroup(),
                property.getId());
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return ((Boolean) property.getDefaultValue()).booleanValue();
    }

    /**
     * Returns the stored value if it is a String, even an empty one; any other value, or none,
     * gives the property's default cast to String.
     */
    private String getStringAnnotationPropertyValue(CppAnnotationProperties property) {
        PropertiesManagerService service = this.generator.getPropertyService();
        Object value = service.getValue("C++", element, property.getGroup(),
                property.getId());
        String result = null;

        if (value instanceof String) {
            result = (String) value;
        } else {
            result = ((String) property.getDefaultValue());
        }
        return result;
    }

    public boolean generateMoveConstructor() {
        // True unless the resolved text equals NONE's text exactly, so a default, a delete or any
        // other value all ask for a move constructor.
        if (!CppAnnotationPropertiesConstants.NONE.toString().equals(
                getStringAnnotationPropertyValue(CppAnnotationProperties.moveConstructorDefault))) {
            return true;
        }
        return false;
    }

    public boolean generateMoveAssignment() {
        if (!CppAnnotationPropertiesConstants.NONE.toString().equals(
                getStringAnnotationPropertyValue(CppAnnotationProperties.moveAssignmentOperatorDefault))) {
            return true;
        }
        return false;
    }

    public boolean isDefaultMoveAssignmentOperator() {
        // The value is either the stored string or the default, and equals is called on it, so it
        // must not be null.
        String value = getStringAnnotationPropertyValue(CppAnnotationProperties.moveAssignmentOperatorDefault);
        return value.equals(CppAnnotationPropertiesConstants.DEFAULT.toString());
    }

    public boolean isDeletedMoveAssignmentOperator() {
        String value = getStringAnnotationPropertyValue(CppAnnotationProperties.moveAssignmentOperatorDefault);
        return value.equals(CppAnnotationPropertiesConstants.DELETE.toString());
    }

    public boolean isDefaultMoveConstructor() {
        String value = getStringAnnotationPropertyValue(CppAnnotationProperties.moveConstructorDefault);
        return value.equals(CppAnnotationPropertiesConstants.DEFAULT.toString());
    }

    public boolean isDeletedMoveConstructor() {
        String value = getStringAnnotationPropertyValue(CppAnnotationProperties.moveConstructorDefault);
        return value.equals(CppAnnotationPropertiesConstants.DELETE.toString());
    }

    public boolean isDeletedCopyConstructor() {
        // The copy, default-constructor, copy-assignment and destructor default/delete choices are
        // separate Boolean annotations, unlike the move choices, which share one string property.
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.copyConstructorDelete);
    }

    public boolean isDefaultCopyConstructor() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.copyConstructorDefault);
    }

    public boolean isDeletedDefaultConstructor() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.defaultConstructorDelete);
    }

    public boolean isDefaultDefaultConstructor() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.defaultConstructorDefault);
    }

    public boolean isDeletedCopyAssignmentOperator() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.copyAssignmentOperatorDelete);
    }

    public boolean isDefaultCopyAssignmentOperator() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.copyAssignmentOperatorDefault);
    }

    public boolean isEnumScoped() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.enumScoped);
    }

    public String getEnumType() {
        // Returns the raw annotation string or its default, untrimmed.
        return getStringAnnotationPropertyValue(CppAnnotationProperties.enumType);
    }

    /**
     * Returns the string or its default, whereas isAliasType ignores the default and checks only a
     * stored non-empty string.
     */
    public String getAliasType() {
        return getStringAnnotationPropertyValue(CppAnnotationProperties.aliasType);
    }

    public boolean isDefaultDestructor() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.destructorDefault);
    }

    public boolean isDeletedDestructor() {
        return getBooleanAnnotationPropertyValue(CppAnnotationProperties.destructorDelete);
    }
}
