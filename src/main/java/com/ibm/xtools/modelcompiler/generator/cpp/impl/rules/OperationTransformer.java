/*
 * Builds the C++ function model for one UML operation, with transform() as the entry point, which
 * returns null when the operation is unnamed, external or cannot be placed. It reads C++
 * properties through a CppPropertyAccessor and classifies the operation as a constructor,
 * destructor, cast operator, friend, global or ordinary member. From that it sets the function's
 * modifiers, owner, namespace, name, return type, body and specifiers. Constructors get their
 * initializer list from createConstructor, which takes either user text or member initializers
 * built from the owning class's attributes that have default values. Problems are reported through
 * the generator's warning and error calls and are not thrown.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.CapsuleTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.PassiveStatemachineGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPScannerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.OperationNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class OperationTransformer {

	/**
	 * Matches named operators such as "operator int" or "operator new[]" and captures everything
	 * after the whitespace. Symbolic operators like "operator+" do not match, because a space
	 * followed by a word character is required.
	 */
	private final static Pattern NamedOperator = Pattern.compile("operator\\s+(\\w.*)");
	/**
	 * Matches the captured text of allocation operators, with or without an empty bracket pair, so
	 * that isCastOperator can exclude them.
	 */
	private final static Pattern NewOrDelete = Pattern.compile("(?:new|delete)(?:\\s*\\[\\s*\\])?");

	protected final CPPGenerator generator;

	protected final Operation operation;

	protected final CPPContext context;

	public OperationTransformer(Operation operation, CPPGenerator generator, CPPContext context) {
		this.generator = generator;
		this.operation = operation;
		this.context = context;
	}

	/**
	 * When implementation generation is off, the body is an empty string, which also sends pure
	 * virtual operations down the declaration-only path of transform().
	 */
	protected RTUtils.OperationBody getOperationBody() {
		if(generator.generateImplementation())
			return RTUtils.getOperationBody(operation, "");
		return new RTUtils.OperationBody("", null);
	}

	/**
	 * Builds a constructor whose initializer list is either the user-written text from the
	 * accessor or, when there is no text, member initializers derived from default values.
	 */
	private CPPConstructor createConstructor(CPPFactory factory, CppPropertyAccessor accessor) {
		CPPConstructor constructor = factory.createCPPConstructor();
		String code = accessor.getConstructorInitializer();
		CPPUserCode userCode = null;
		if(code != null && code.trim().length() != 0) {
			userCode = factory.createCPPUserCode();
			// to prevent elided default constructor, we ensure the :
			// appears before the ( (if there is one)
			int colonOffset = CPPScannerUtil.offsetOf(code, 4);
			int lparenOffset = CPPScannerUtil.offsetOf(code, 8);
			// With no colon, or a colon after the first parenthesis, the text is prefixed with
			// '@'. For example "Base(x)" becomes "@Base(x)", while ": a(1)" (colon at 0,
			// parenthesis at 3) is kept as it is.
			if(colonOffset == -1 ||lparenOffset != -1 && colonOffset > lparenOffset) {
				StringBuilder buffer = new StringBuilder(code.length() + 10); // "@" + code
				buffer.append('@');
				buffer.append(code);
				code = buffer.toString();
			}
			userCode.setText(code);
			constructor.setRawInitializer(userCode);
		}
		else if(code != null && code.length() > 0) {
			userCode = factory.createCPPUserCode();
			userCode.setText(code);
			constructor.setRawInitializer(userCode);
		}

		// A user initializer gets a source reference to the constructorInitializer property.
		// Member initializers are generated only when there is no user text, so the two never
		// combine.
		if(userCode != null)
			generator.sourceRef(userCode, accessor.getElement(), "General", "constructorInitializer");
		else {
			// Create member initializations if needed
			createMemberInitializers(constructor, accessor.getElement());
		}
		return constructor;
	}

	/**
	 * Adds one part initializer for each attribute of the operation's owner that has a default
	 * value, passes canGenerateBaseMemberInitializer and yields a non-empty C++ literal. The
	 * initializers follow owned-attribute order.
	 */
	private void createMemberInitializers(CPPConstructor constructor, Element element) {
		// Create member initializations
		List<Property> properties = getPropertiesWithDefaultValue(element.getOwner());
		for(Property prop : properties) {
			if(!canGenerateBaseMemberInitializer(prop))
				continue;

			String value = RTUtils.getCppLiteral(prop.getDefaultValue());
			if(value != null && value.length() > 0) {
				CPPPartInitializer initializer = CppModelUtil.newPartInitializer(
					prop.getName(),
					generator.getFramework().getExpression(value));
				constructor.getPartInitializers().add(initializer);
			}
		}
	}

	/**
	 * Rejects static, constant and global attributes, those that use brace or equal
	 * initialization, and any whose C++ type is an array, either directly or under const.
	 */
	private boolean canGenerateBaseMemberInitializer(Property property) {
		if(property.isStatic())
			return false;

		CppPropertyAccessor accessor = generator.newPropertyAccessor(property);
		// no member initializer for constant and global attributes
		switch (accessor.getAttributeKind()) {
		case Constant:
		case Global:
			return false;
		}

		// no member initializer for brace and equal initializers
		switch(accessor.getInitializerKind()) {
		case Brace:
		case Equal:
			return false;
		}

		String nativeType = accessor.getNativeType();
		Type umlType = null;
		// The UML type is looked up only when there is no native type string, so a native type
		// takes precedence.
		if(nativeType == null) {
			umlType = RTRedefUtil.getType(property, property);
		}
		CPPDataType cppType = generator.getPropertyType(property, nativeType, umlType);

		// check if data type is compatible with being generated as a member initializer
		while(cppType != null) {
			if(cppType instanceof CPPArrayType)
				return false;
			else if(cppType instanceof CPPConstType) {
				cppType = ((CPPConstType)cppType).getBasicType();
			}
			else
				cppType = null;
		}

		return true;
	}

	private static List<Property> getPropertiesWithDefaultValue(Element context) {
		List<Property> result = new ArrayList<Property>();
		// Only a UML Class owner contributes attributes. Any other owner gives an empty list, so
		// no member initializers are made.
		if(UMLPackage.Literals.CLASS.isSuperTypeOf(context.eClass())) {
			for(Property it : ((org.eclipse.uml2.uml.Class)context).getOwnedAttributes()) {
				if(it.getDefaultValue() != null)
					result.add(it);
			}
		}
		return result;
	}

	private static boolean isCastOperator(String name) {
		// For example "operator int" captures "int" and counts as a cast, while "operator delete
		// []" captures "delete []" and does not.
		Matcher matcher = NamedOperator.matcher(name);
		if(!matcher.matches() || NewOrDelete.matcher(matcher.group(1)).matches())
			return false;
		else
			return true;
	}

	public static boolean isConstructor(String opName, org.eclipse.uml2.uml.Class cls) {
		// Compares the operation name with the trimmed class name exactly, so case and inner
		// spacing must match.
		return opName.equals(RTUtils.getTrimmedName(cls));
	}

	private static boolean isDestructor(String opName, org.eclipse.uml2.uml.Class cls) {
		// Needs at least the tilde and one more character. The rest is trimmed, so "~ Foo" matches
		// a class whose trimmed name is "Foo".
		if(opName.length() < 2 || opName.charAt(0) != '~')
			return false;

		String lastName = opName.substring(1).trim();
		return lastName.equals(RTUtils.getTrimmedName(cls));
	}

	/**
	 * Prefers the UML type's name and falls back to the parameter's native type string. Returns
	 * null when neither is present.
	 */
	private String getParameterTypeString(Parameter result) {
		if(result == null)
			return null;

		Type type = result.getType();
		if(type != null) {
			return type.getName();
		}

		CppPropertyAccessor accessor = generator.newPropertyAccessor(result);
		String typeString = accessor.getNativeType();
		if(typeString != null)
			return typeString;
		return null;
	}

	/**
	 * Returns the built function, or null in these cases: an unnamed or external operation, an
	 * interface constructor, or a non-global operation whose owner is not a composite type.
	 */
	protected CPPFunction transform() {
		String name = RTUtils.getTrimmedName(operation);
		if(name.length() == 0) {
			generator.warning(operation, OperationNLS.Unnamed);
			return null;
		}

		if(generator.isExternal(operation))
			return null;

		CPPFramework frame = generator.getFramework();
		CPPDeclaration owner = (CPPDeclaration)context.cppNode;
		CPPFactory factory = CPPFactory.eINSTANCE;
		CppPropertyAccessor accessor = generator.newPropertyAccessor(operation);
		CppPropertyAccessor.OperationKind kind = accessor.getOperationKind();
		org.eclipse.uml2.uml.Class cls = operation.getClass_();

		CPPFunction function = null;
		boolean isAbstract = operation.isAbstract();
		boolean isDestructor = false;
		boolean isQuery = operation.isQuery();
		boolean isStatic = operation.isStatic();
		boolean isVirtual = accessor.isPolymorphic();
		boolean isOverriden = accessor.isOverriden();
		boolean isConstExpr = accessor.isConstExpr();
		boolean isFinal = accessor.isFinalModifier();
		boolean returnTypeExpected = true;
		String noexceptExpr = accessor.getNoexceptExpr();

		// Global functions skip all member handling, while any other kind needs a composite type
		// as owner.
		if(kind == CppPropertyAccessor.OperationKind.Global)
			function = factory.createCPPFunction();
		else {
			if(!(owner instanceof CPPCompositeType)) {
				generator.warning(operation, OperationNLS.UnsupportedOwner);
				return null;
			}

			CPPCompositeType type = (CPPCompositeType)owner;

			if(isConstructor(name, cls)) {
				function = createConstructor(factory, accessor);
				// A capsule constructor takes the generated type's name. It gets a base
				// initializer passing rtg_rts and rtg_ref at the head of the list when the class
				// has superclasses and no user initializer, or when its super name is RTActor.
				if(RTUtils.isCapsule(cls)) {
					name = type.getName();
					// base class part initializer taking the rts and ref arguments
					boolean generatePartInitializer = false;
					List<org.eclipse.uml2.uml.Class> superClasses = cls.getSuperClasses();
					if((!superClasses.isEmpty() && accessor.getConstructorInitializer() == null)
						|| CapsuleTransformer.getSuperName(cls, generator).equals("RTActor"))
						generatePartInitializer = true;

					if(generatePartInitializer) {
						CPPFramework framework = context.getGenerator().getFramework();
						List<CPPPartInitializer> initializers = ((CPPConstructor)function).getPartInitializers();
						initializers.add(/* super_call */0, CppModelUtil.newPartInitializer(CapsuleTransformer.getSuperName(cls, generator), framework.getExpression("rtg_rts"), framework.getExpression("rtg_ref"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// This check runs after the constructor is built, so an interface constructor is
				// discarded together with its initializers.
				if(RTUtils.isInterfaceOperation(operation)) {
					generator.warning(operation, OperationNLS.InterfaceConstructor);
					return null;
				}

				// constructor specificities
				function.setExplicit(accessor.isConstructorExplicit());
				if(isConstExpr)
					CppModifierExtention.setConstExpr(function, true);
				if(isFinal)
					CppModifierExtention.setFinal(function, true);

				// Modifiers that C++ does not allow on constructors are dropped with a warning.
				// The kind is then forced to Member, so a constructor is always owned by the
				// class.
				if(isAbstract) {
					generator.warning(operation, OperationNLS.ConstructorAbstractIgnored);
					isAbstract = false;
				}

				if(isQuery) {
					generator.warning(operation, OperationNLS.ConstructorConstIgnored);
					isQuery = false;
				}

				if(isStatic) {
					generator.warning(operation, OperationNLS.ConstructorStaticIgnored);
					isStatic = false;
				}

				if(isVirtual) {
					generator.warning(operation, OperationNLS.ConstructorVirtualIgnored);
					isVirtual = false;
				}

				if(isOverriden) {
					generator.warning(operation, OperationNLS.ConstructorOverrideIgnored);
					isOverriden = false;
				}

				kind = CppPropertyAccessor.OperationKind.Member;
				returnTypeExpected = false;
			}
			else {
				function = factory.createCPPFunction();
				// A capsule destructor is renamed after the capsule name, and const and static are
				// dropped. Like a constructor, a destructor expects no return type; cast operators
				// also skip it.
				if(isDestructor(name, cls)) {
					if(RTUtils.isCapsule(cls)) {
						name = "~" + generator.getCapsuleName(cls, null); //$NON-NLS-1$
					}

					isDestructor = true;
					if(isQuery) {
						generator.warning(operation, OperationNLS.DestructorConstIgnored);
						isQuery = false;
					}

					if(isStatic) {
						generator.warning(operation, OperationNLS.DestructorStaticIgnored);
						isStatic = false;
					}

					kind = CppPropertyAccessor.OperationKind.Member;
					returnTypeExpected = false;
				}
				else if(isCastOperator(name))
					returnTypeExpected = false;
			}

			// Friend functions get only the friend flag, and other members get const, static,
			// virtual and the extension modifiers. Both get owner type and visibility.
			if (kind != CppPropertyAccessor.OperationKind.Global) {
				if(kind == CppPropertyAccessor.OperationKind.Friend)
					function.setFriend(true);
				else {
					// set operation modifiers
					function.setConst(isQuery);
					function.setStatic(isStatic);
					if(isStatic)
						function.setAfterDeclarationComment(frame.NOLINT_misc_use_anonymous_namespace);

					// Interface operations become pure virtual whatever their abstract flag, while
					// the virtual flag itself comes only from abstract or polymorphic.
					if(RTUtils.isInterfaceOperation(operation))
						function.setPureVirtual(true);
					else if(isAbstract)
						function.setPureVirtual(true);
					function.setVirtual(isAbstract | isVirtual);
					// Override is emitted only under the newer code standard, when the property
					// asks for it or the operation redefines another.
					if(generator.isNewCPPCodeGenStd() && (isOverriden || !operation.getRedefinedElements().isEmpty()))
						CppModifierExtention.setOverride(function, true);
					if(isConstExpr)
						CppModifierExtention.setConstExpr(function, true);
					if(isFinal)
						CppModifierExtention.setFinal(function, true);
				}

				function.setOwnerType(type);
				function.setVisibility(generator.translateVisibility(accessor));
			}
		}

		TemplateFormalsGenerator.addTemplateFormals(generator, function, operation);

		// A global function goes into the owner's enclosing namespace, or is registered as a root
		// declaration when there is no namespace.
		if(kind == CppPropertyAccessor.OperationKind.Global) {
			// set the namespace
			CPPNamespace namespace = CppModelUtil.getOwnerNamespace(owner);
			if(namespace != null)
				function.setNamespace(namespace);
			else
				// no owning namespace: declare at root level
				context.addRootDeclaration(function);
		}

		if(accessor.isDeletedModifier())
			CppModifierExtention.Modifiers.Deleted.setValue(function, true);

		// set the name of the function
		function.setName(name);

		// Distinct return type strings are collected in order. None gives void, more than one is
		// reported as an error, and a single one leaves the return type unchanged here.
		if(returnTypeExpected) {
			Set<String> returnParams = new LinkedHashSet<String>();
			for(Parameter ownedParameter : operation.getOwnedParameters()) {
				if(ownedParameter.getDirection() == ParameterDirectionKind.RETURN_LITERAL) {
					String typeString = getParameterTypeString(ownedParameter);
					if(typeString != null)
						returnParams.add(typeString);
				}
			}
			if(returnParams.isEmpty())
				function.setReturnType(generator.getFramework().VOID);
			else if(returnParams.size() > 1)
				generator.error(operation, "Several return types are specified : %s", returnParams); //$NON-NLS-1$
		}

		// A body is built for every destructor. Other operations get one unless they are pure
		// virtual with a blank body or are set to declaration only, and in those cases the
		// function is marked as not in the body.
		if(isDestructor || !((function.isPureVirtual() && getOperationBody().body.trim().length() == 0) || accessor.generateOperation() == CppPropertyAccessor.GenerateOperationKind.DeclarationOnly))
		{
			// compute the body
			RTUtils.OperationBody opBody = getOperationBody();

			// Inline functions are placed inside the class and lose pure virtual, so an inline
			// pure virtual operation ends up with a plain inline body.
			if(accessor.isInline()) {
				function.setInlineKind(CPPInlineKind.INSIDE_CLASS);
				function.setPureVirtual(false);
			}

			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			function.setBody(block);
			// For a trigger operation of a class that generates a state machine, the body comes
			// from the state machine generator, and any user body is ignored with a warning.
			if(RTUtils.isTriggerOperation(operation) && generator.newPropertyAccessor(cls).generateStateMachine()) {
				if(opBody.body.length() != 0)
					generator.warning(operation, OperationNLS.TriggerBodyIgnored);
				PassiveStatemachineGenerator.setTriggerFunction(generator, operation, function);
			}
			else {
				CPPUserCode userCode = null;
				block.getBody().add(userCode = CppModelUtil.newUserCode(opBody.body));
				generator.sourceRef(userCode, operation, null);
			}
		}
		else
			function.setInBody(false);

		generator.sourceRef(function, operation, null);
		// Preface and ending go into both files when the function has a body, and otherwise only
		// into the header.
		CPPGenUtils.addPrefaceAndEnding(function, function.isInBody() ? Locations.InBoth : Locations.InHeader, accessor);
		generator.setDocumentation(function, true, operation);

		if(accessor.isEnabledCLinkage())
			function.setClinkage(true);
		
		// The string "dynamic exceptions" selects a dynamic exception specification, which is
		// warned about only from C++17 on. Any other expression is written as noexcept, with a
		// warning under the older code standard.
		if(accessor.isDeclareExceptions()) {
			if(noexceptExpr.equals("dynamic exceptions")) { //$NON-NLS-1$
				if(generator.getFramework().cppCodeStandard >= 17) {
					generator.warning("Dynamic exception specifications should not be used with C++ 17 or later. "
							+ "Consider using the noexcept specifier instead."); //$NON-NLS-1$
				}
			} else {
				if(!generator.isNewCPPCodeGenStd())
					generator.warning("Use of the noexcept specifier requires C++ 11 or later."); //$NON-NLS-1$
				
				function.setNoexcept(noexceptExpr);
			}
		}

		generator.setDeprecated(function, accessor);
		generator.setNoDiscard(function, accessor);

		return function;
	}
}
