/*
 * Converts one UML Property into C++ model nodes. A constant becomes a preprocessor macro;
 * anything else becomes a variable placed in the owning class, or in a namespace or at root level,
 * and may get getter and setter functions added beside it. The static transform builds a
 * PropertyTransformer around the shared generator and context, then runs a fresh Builder.
 * Builder.build validates the property and creates the variable, then adds its initializer,
 * includes, visibility and documentation, then the getter and the setter. Every per-property
 * choice comes from the accessor that the generator creates for the property.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor.AttributeKind;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor.GetSetKind;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor.SetTypeKind;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PropertyNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

public class PropertyTransformer {

	/**
	 * Inner, non-static class, so every method reads the enclosing transformer's generator and
	 * context; it cannot be created without a PropertyTransformer.
	 */
	final class Builder {

		private final CppPropertyAccessor accessor;

		private final CPPFactory factory;

		private final CPPFramework framework;

		private final CPPDeclaration owner;

		private final Property property;

		/**
		 * Read once from the generator option; it only changes the warning text given for abstract
		 * accessors on a non-abstract owner.
		 */
		private boolean isAutoComputeAbstractPropertySet;

		/**
		 * Words that are flagged when they appear inside a property's native type string; the
		 * linked set keeps them in insertion order.
		 */
		public final Set<String> propertyModifiers = new LinkedHashSet<String>(Arrays.asList("static", "constexpr"));//$NON-NLS-1$ //$NON-NLS-2$

		public Builder(Property property) {
			factory = CPPFactory.eINSTANCE;
			framework = generator.getFramework();
			// The cast requires context.cppNode to be a CPPDeclaration, otherwise construction
			// throws ClassCastException.
			owner = (CPPDeclaration) context.cppNode;
			this.property = property;
			this.accessor = generator.newPropertyAccessor(property);
			// Unboxed to boolean, so a null option value would throw NullPointerException here.
			this.isAutoComputeAbstractPropertySet = (Boolean) generator
					.getOption(ICPPGenerator.Option.AUTO_COMPUTE_ABSTRACT_PROPERTY);
		}

		/**
		 * add the instance parameter to the function
		 */
		private void addInstanceParameter(CPPVariable variable, CPPFunction method, boolean isConst) {
			// Static variables need no object, so their friend or static accessors get no instance
			// parameter; getReference matches this by using a qualified or plain name for them
			// instead of "instance.".
			if (!variable.isStatic()) {
				CPPDataType type = CppModelUtil.getOwnerType(variable);
				// Without an owner type no parameter is added, and getReference then also leaves
				// the name unqualified.
				if (type != null) {
					CPPTypeManager types = generator.getTypeManager();
					if (isConst)
						type = types.getConst(type);
					// For owner type T, the getter passes isConst true and gets const T&, while
					// the setter passes false and gets T&.
					type = types.getReference(type);
					CPPFunctionParameter parameter = factory.createCPPFunctionParameter();
					parameter.setName("instance");//$NON-NLS-1$
					parameter.setType(type);
					method.getParameters().add(parameter);
				}
			}
		}

		/**
		 * check the use of modifiers, in the property's native type
		 */
		protected void checkUseOfModifiers(CPPDataType type) {
			// The labeled block lets each failed precondition leave early without nesting.
			inspect: {
				Object sourceElement = type.getSourceElement();
				if (sourceElement == null)
					break inspect;
				if (!(sourceElement instanceof String))
					break inspect;

				String nativeType = ((String) sourceElement).trim();
				// Trimming first avoids an empty leading token; with "static int" the split gives
				// "static" and "int", and "static" triggers the warning.
				for (String elem : nativeType.split("\\s")) {//$NON-NLS-1$
					if (propertyModifiers.contains(elem)) {
						generator.warning(property, "Property modifiers (%s) should not be used in property type string : %s", //$NON-NLS-1$
								elem, nativeType);
						// Only the first offending word is reported, because the loop leaves the
						// block right after clearing the source element.
						type.setSourceElement(null);
						break inspect;
					}
				}
			}
		}

		/**
		 * Returns null whenever no variable is produced: derived property, invalid name, constant
		 * (its macro goes into the preamble instead), unresolved type or unsupported owner.
		 */
		public CPPNode build() {
			if (property.isDerived()) {
				generator.warning(property, PropertyNLS.Derived);
				return null;
			}

			String name = RTUtils.getTrimmedName(property);

			if (!CppNames.isValidIdentifier(name)) {
				generator.warning(property, PropertyNLS.BadName);
				return null;
			}

			AttributeKind kind = accessor.getAttributeKind();

			// Constants are turned into macros before the type is resolved, so they need no
			// resolvable C++ type.
			if (kind == AttributeKind.Constant)
				return buildMacro(name);

			CPPDataType type = generator.getPropertyType(property);
			if (type == null)
				return null;

			CPPVariable variable = factory.createCPPVariable();

			generator.sourceRef(variable, property);

			String fieldSize = accessor.getFieldSize();
			if (fieldSize != null) {
				variable.setBitFieldSize(fieldSize);
			}

			if (accessor.isConstExpr())
				CppModifierExtention.setConstExpr(variable, true);

			if (accessor.isInlineModifier())
				generator.setInline(variable, accessor);

			// A global goes into the owner's namespace if there is one, otherwise it becomes a
			// root declaration of the context.
			if (kind == AttributeKind.Global) {
				CPPNamespace namespace = CppModelUtil.getOwnerNamespace(owner);
				if (namespace != null) {
					variable.setNamespace(namespace);
				}
				else
					context.addRootDeclaration(variable);
			}
			else {
				// Every non-global kind must live in a class-like type; any other owner is
				// rejected with a warning.
				if (!(owner instanceof CPPCompositeType)) {
					generator.warning(property, PropertyNLS.UnsupportedOwner);
					return null;
				}

				variable.setOwnerType((CPPCompositeType) owner);

				// Static is checked first, so a static property whose kind is MutableMember ends
				// up static but not mutable.
				if (property.isStatic()) {
					variable.setStatic(true);
				}
				else if (kind == AttributeKind.MutableMember) {
					variable.setMutable(true);
				}
			}
			// Runs before setType so that the type is stored with any flagged source element
			// already cleared.
			checkUseOfModifiers(type);
			variable.setName(name);
			variable.setType(type);

			generator.setDeprecated(variable, accessor);

			// Must follow the constexpr setting, because buildInitializer warns when a constexpr
			// variable has no default value.
			buildInitializer(variable);

			if (property.getAssociation() != null) {
				Type umlType = RTRedefUtil.getType(property, property);
				if (umlType != null) {
					Locations include = Locations.InHeader;
					// Association ends whose classifier can be forward declared and that are not
					// composite get a forward declaration in the header, and the full include
					// moves to the body; composite ends always include in the header.
					if (umlType instanceof Classifier
							&& property.getAggregation() != AggregationKind.COMPOSITE_LITERAL
							&& generator.canForwardDeclare(umlType)) {
						context.organizer.addFwClass(umlType, Locations.InHeader);
						include = Locations.InBody;
					}
					context.organizer.addInclude(umlType, include);
				}
			}

			CPPGenUtils.setVisibility(variable, property);
			CPPGenUtils.addPrefaceAndEnding(variable, Locations.InBoth, accessor);
			generator.setDocumentation(variable, true, property);

			// The accessors come after the variable is complete because they copy its name and
			// type and are placed as its peers.
			buildGetter(variable);

			buildSetter(variable);

			return variable;
		}

		/**
		 * return true if the feature's owner is abstract.
		 */
		public boolean isOwnerAbstract(Feature feature) {
			// An owner that is not a Classifier counts as not abstract, so abstract accessors on
			// it become plain virtual functions with a warning.
			Element owner = feature.getOwner();
			if (owner instanceof Classifier) {
				return generator.isAbstract((Classifier) owner);
			}
			return false;
		}

		/**
		 * build the getter method
		 */
		private void buildGetter(CPPVariable variable) {
			GetSetKind methodKind = accessor.getMethodKind();
			if (methodKind == GetSetKind.None)
				return;

			CPPFunction method;
			CppModelUtil.addAsPeerOf(method = factory.createCPPFunction(), variable);

			method.setConst(accessor.isGetMethodConst());

			String methodName = accessor.getMethodName();
			method.setName(methodName);

			method.setVisibility(accessor.getMethodVisibility());
			method.setVolatile(accessor.isGetMethodVolatile());

			// The Abstract case below overrides this with NOT_INLINED, so abstract getters are
			// never inlined inside the class.
			if (accessor.isGetMethodInline()) {
				method.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}

			switch (methodKind) {
				case Abstract :
					method.setInlineKind(CPPInlineKind.NOT_INLINED);

					// Pure virtual only when the owning classifier is abstract; otherwise the
					// getter stays virtual, keeps a body, and a warning is issued.
					if (isOwnerAbstract(property)) {
						method.setInBody(false);
						method.setPureVirtual(true);
					}
					else {
						String warningMsg = isAutoComputeAbstractPropertySet ? PropertyNLS.AbstractGetter
								+ PropertyNLS.AbstractGetter_AutoComputeAbstractProperty : PropertyNLS.AbstractGetter;
						generator.warning(property, warningMsg);
					}
					method.setVirtual(true);
					break;

				case Friend :
					// Friend and static functions are not member functions of an object, so const
					// and volatile are reset whatever the accessor asked for.
					method.setConst(false);
					method.setFriend(true);
					method.setVolatile(false);
					addInstanceParameter(variable, method, true);
					break;

				case Static :
					method.setConst(false);
					method.setStatic(true);
					method.setVolatile(false);
					addInstanceParameter(variable, method, true);
					break;

				case Virtual :
					method.setVirtual(true);
					break;
			}

			CPPDataType type = variable.getType();
			CPPTypeManager types = generator.getTypeManager();
			// Kinds not listed return by value; for an int variable, ConstReference yields const
			// int&.
			switch (accessor.getMethodReturns()) {
				case Const :
					type = types.getConst(type);
					break;

				case ConstReference :
					type = types.getConst(type);
					type = types.getReference(type);
					break;

				case Reference :
					type = types.getReference(type);
					break;
			}
			method.setReturnType(type);

			/*
			 * pure virtual getters get no body; others return the variable.
			 */
			if (!method.isPureVirtual()) {
				CPPReturn body = factory.createCPPReturn();
				// The returned expression depends on the kind, e.g. "instance.x" for a static
				// accessor of a non-static variable.
				body.setValue(getReference(methodKind, variable));
				method.setBody(CppModelUtil.newSingletonBlock(body));
			}
		}

		private void buildInitializer(CPPVariable variable) {
			ValueSpecification value = property.getDefaultValue();

			if (value == null) {
				if (CppModifierExtention.isConstExpr(variable)) {
					generator.warning(property, PropertyNLS.ConstExpreWithoutInitializer);
				}
				return;
			}

			String init = null;
			// An opaque expression's body is used verbatim, while other value specifications are
			// turned into a C++ literal; if either gives null, the variable is left without an
			// initializer.
			if (value instanceof OpaqueExpression) {
				init = RTUtils.getRawBody((OpaqueExpression) value);
			}
			else {
				init = RTUtils.getCppLiteral(value);
			}

			if (init == null)
				return;

			CPPGenUtils.setDefaultValue(variable, generator.getFramework().getExpression(init), 
					accessor.getInitializerKind());
		}

		private CPPNode buildMacro(String name) {

			if (!property.isStatic()) {
				generator.info(property, PropertyNLS.ConstantShouldBeStatic);
			}

			CPPMacro macro = factory.createCPPMacro();

			String replacement = RTUtils.getInitializer(property);

			macro.setName(name);
			macro.setReplacement(replacement);

			// Public and unlisted visibilities keep the macro in the header; private and protected
			// also stay there but produce an info message, and package moves it into the body
			// only.
			boolean inHeader = true; // default visibility is public
			switch (property.getVisibility()) {
				case PRIVATE_LITERAL :
					generator.info(property, PropertyNLS.PrivateMacro);
					break;

				case PROTECTED_LITERAL :
					generator.info(property, PropertyNLS.ProtectedMacro);
					break;

				case PACKAGE_LITERAL :
					inHeader = false;
					break;
			}

			macro.setInBody(!inHeader);
			macro.setInHeader(inHeader);
			context.addPreamble(macro);

			CPPGenUtils.addPrefaceAndEnding(macro, inHeader ? Locations.InHeader : Locations.InBody, accessor);

			// Null because the macro is already attached to the context preamble; callers get no
			// node for constants.
			return null;
		}

		/**
		 * build the setter method
		 */
		private void buildSetter(CPPVariable variable) {
			GetSetKind methodKind = accessor.setMethodKind();
			if (methodKind == GetSetKind.None)
				return;

			CPPFunction method;
			CppModelUtil.addAsPeerOf(method = factory.createCPPFunction(), variable);

			method.setConst(accessor.isSetMethodConst());

			String setMethodName = accessor.setMethodName();
			method.setName(setMethodName);

			method.setVisibility(accessor.setMethodVisibility());
			method.setVolatile(accessor.isSetMethodVolatile());
			if (accessor.isSetMethodInline()) {
				method.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}

			switch (methodKind) {
				case Abstract :
					method.setInlineKind(CPPInlineKind.NOT_INLINED);
					if (isOwnerAbstract(property)) {
						method.setInBody(false);
						method.setPureVirtual(true);
					}
					else {
						String warningMsg = isAutoComputeAbstractPropertySet ? PropertyNLS.AbstractSetter
								+ PropertyNLS.AbstractSetter_AutoComputeAbstractProperty : PropertyNLS.AbstractSetter;
						generator.warning(property, warningMsg);
					}
					method.setVirtual(true);
					break;

				case Friend :
					method.setConst(false);
					method.setFriend(true);
					method.setVolatile(false);
					addInstanceParameter(variable, method, false);
					break;

				case Static :
					method.setConst(false);
					method.setStatic(true);
					method.setVolatile(false);
					addInstanceParameter(variable, method, false);
					break;

				case Virtual :
					method.setVirtual(true);
					break;
			}

			CPPTypeManager types = generator.getTypeManager();

			// Void makes the setter return the framework's void type and suppresses the trailing
			// return statement.
			SetTypeKind returnKind = accessor.setMethodReturns();
			CPPDataType type = variable.getType();
			switch (returnKind) {
				case Const :
					type = types.getConst(type);
					break;

				case ConstReference :
					type = types.getConst(type);
					type = types.getReference(type);
					break;

				case Reference :
					type = types.getReference(type);
					break;

				case Void :
					type = framework.VOID;
					break;
			}
			method.setReturnType(type);

			// Restarts from the variable's type, since the previous switch overwrote type with the
			// return type.
			type = variable.getType();
			switch (accessor.setMethodParameter()) {
				case Const :
					type = types.getConst(type);
					break;

				case ConstReference :
					type = types.getConst(type);
					type = types.getReference(type);
					break;

				case Reference :
					type = types.getReference(type);
					break;
			}

			CPPFunctionParameter parameter = factory.createCPPFunctionParameter();
			parameter.setName("set_arg");//$NON-NLS-1$
			parameter.setType(type);
			// Inserted at index 0 so set_arg comes before any instance parameter added earlier,
			// giving e.g. a friend setter (set_arg, instance).
			method.getParameters().add(0, parameter);

			if (!method.isPureVirtual()) {
				CPPBinary assign = factory.createCPPBinary();

				CPPExpression reference = getReference(methodKind, variable);
				assign.setLeft(reference);
				assign.setOperator("=");//$NON-NLS-1$

				// The right-hand side names the parameter, so renaming set_arg above keeps the
				// body consistent.
				assign.setRight(framework.getExpression(parameter.getName()));

				CPPCompositeStatement block = factory.createCPPCompositeStatement();
				block.getBody().add(CppModelUtil.newExpressionStatement(assign));
				if (returnKind != SetTypeKind.Void) {
					CPPReturn ret = factory.createCPPReturn();
					ret.setValue(reference);
					block.getBody().add(ret);
				}

				method.setBody(block);
			}
		}

		/**
		 * For a variable x in class N::C: friend accessors use "N::C::x" when x is static and
		 * "instance.x" otherwise; static accessors use "instance.x" only for non-static x; all
		 * other kinds use plain "x" as members.
		 */
		private CPPExpression getReference(GetSetKind methodKind, CPPVariable variable) {

			String name = variable.getName();
			CPPDataType type = CppModelUtil.getOwnerType(variable);

			if (type != null) {
				switch (methodKind) {
					case Friend :
						if (variable.isStatic()) {
							name = type.getFullyQualifiedName() + "::" + name; //$NON-NLS-1$
						}
						else {
							name = "instance." + name; //$NON-NLS-1$
						}
						break;

					case Static :
						if (!variable.isStatic()) {
							name = "instance." + name; //$NON-NLS-1$
						}
						break;
				}
			}

			return framework.getExpression(name);
		}
	}

	protected final CPPGenerator generator;

	protected final CPPTransformerUML transformer;

	protected final CPPContext context;

	protected final Property property;

	/**
	 * Caches the context's generator so the Builder can reach it and the context through the
	 * enclosing instance.
	 */
	PropertyTransformer(CPPContext context, final Property property,
			CPPTransformerUML transformer) {
		super();
		this.transformer = transformer;
		this.generator = context.getGenerator();
		this.context = context;
		this.property = property;
	}

	/**
	 * Entry point; every call makes a new transformer, so no state carries over between
	 * properties.
	 */
	public static CPPNode transform(final Property property, CPPContext context,
			CPPTransformerUML transformer) {
		return new PropertyTransformer(context, property, transformer).transform();
	}

	CPPNode transform() {
		// A new Builder per call re-reads the option and creates a fresh accessor for the
		// property.
		return new Builder(property).build();
	}
}
