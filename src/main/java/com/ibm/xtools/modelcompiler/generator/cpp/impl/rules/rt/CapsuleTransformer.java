package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPTransformerUML;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.ClassTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.FieldInfo;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.SpecialOperationsGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.TemplateFormalsGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;

/**
 * Generates a C++ class that represents a capsule.
 */
public class CapsuleTransformer {

	/**
	 * Name used for the base class of capsules that have no generalization; getSuperName falls
	 * back to it, and createConstructor checks for it.
	 */
	public final static String RTActor = "RTActor";

	final org.eclipse.uml2.uml.Class capsule;
	final CPPContext context;

	final CPPTransformerUML transformer;

	CapsuleTransformer(org.eclipse.uml2.uml.Class capsule, CPPContext context, CPPTransformerUML transformer) {
		this.capsule = capsule;
		this.context = context;
		this.transformer = transformer;
	}

	/**
	 * Creates the constructor for the given capsule class.
	 * 
	 * @param actorName	The class name for the actor class.
	 * @param superName	The class name of the immediate superclass.
	 * @return			The new constructor function.
	 */
	CPPConstructor createConstructor(String actorName, String superName) {
		// Builds the generated constructor: the framework's two standard parameters, a base-class
		// initializer when one is needed, then initializers for redefined ports and non-static
		// fields, in that order.
		CPPGenerator generator = context.getGenerator();
		CPPFactory factory = CPPFactory.eINSTANCE;
		CPPFramework framework = context.getGenerator().getFramework();
		CPPConstructor ctor = factory.createCPPConstructor();
		ctor.setName(actorName);
		ctor.setBody(factory.createCPPCompositeStatement());
		ctor.setVisibility(CPPVisibility.PUBLIC);

		List<CPPFunctionParameter> formals = ctor.getParameters();
		// Parameter order matters: the base initializer below forwards rtg_rts and rtg_ref in this
		// same order.
		formals.add(framework.Capsule_ctor_rts);
		formals.add(framework.Capsule_ctor_ref);

		List<CPPPartInitializer> initializers = ctor.getPartInitializers();
		List<org.eclipse.uml2.uml.Class> superClasses = capsule.getSuperClasses();
		// && binds tighter than ||. The base constructor is called either when there is a
		// superclass and no user-given constructor initializer, or whenever the super name is
		// RTActor. A capsule with no generals gets RTActor from getSuperName, unless it is in a
		// test executable.
		if (!superClasses.isEmpty() && generator.newPropertyAccessor(capsule).getConstructorInitializer() == null
			|| getSuperName(capsule, generator).equals(RTActor))
		{
			// call our superclass constructor
			initializers.add(CppModelUtil.newPartInitializer(superName, framework.getExpression("rtg_rts"), //$NON-NLS-1$
				framework.getExpression("rtg_ref"))); //$NON-NLS-1$
		}

		// Initialize any redefined ports.
		PortTransformer.initializeRedefinedPorts(capsule, initializers, context);

		// Initialize all fields.
		List<FieldInfo> fields = generator.getNonStaticFields(capsule);
		SpecialOperationsGenerator.initializeFields(fields, ctor, context, transformer);
		return ctor;
	}

	/**
	 * Creates the destructor for the model element represented by the given actor class.
	 */
	static void createDestructor(CPPContext context, CPPCompositeType actor, org.eclipse.uml2.uml.Class capsule) {
		// The destructor is made virtual so that deleting an actor through a base pointer runs the
		// derived destructor.
		CPPFunction dtor = SpecialOperationsGenerator.buildDestructor(context, capsule, actor);
		dtor.setVirtual(true);
		dtor.setVisibility(CPPVisibility.PUBLIC);
	}

	/**
	 *  Create copy constructor and mark it deleted.
	 */
	static void createCopyConstructor(CPPContext context, CPPCompositeType actor) {
		// Declares "Actor(const Actor&)" as deleted, so actors cannot be copied.
		CPPFactory factory = CPPFactory.eINSTANCE;
		CPPConstructor ctor = factory.createCPPConstructor();
		ctor.setName(actor.getName());
		ctor.setOwnerType(actor);
		ctor.setVisibility(CPPVisibility.PUBLIC);
		CPPTypeManager types = context.getGenerator().getTypeManager();
		CPPDataType parmType = types.getReference(types.getConst(actor));
		CppModelUtil.newParameter(ctor, null, parmType);
		CppModifierExtention.Modifiers.Deleted.setValue(ctor, true);
	}

	/**
	 *  Create assignment operator and mark it deleted.
	 */
	static void createAssignment(CPPContext context, CPPCompositeType actor, org.eclipse.uml2.uml.Class capsule) {
		CPPFactory factory = CPPFactory.eINSTANCE;
		// Declares operator= as deleted. For a template actor the return type is spelled with its
		// own formals, e.g. formals T and N give "Actor<T, N>&".
		CPPFunction method = CppModelUtil.newFunction(actor, "operator="); //$NON-NLS-1$
		CPPDataType selfType = actor;
		List<CPPTemplateParameter> formals = actor.getTemplateFormals();
		if (!formals.isEmpty()) {
			CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
			instantiation.setBasicType(actor);
			List<CPPTemplateParameterBinding> bindings = instantiation.getTemplateActuals();
			for (CPPTemplateParameter formal : formals) {
				CPPTemplateParameterBinding binding = factory.createCPPTemplateParameterBinding();
				binding.setValueLiteral(formal.getName());
				bindings.add(binding);
			}
			selfType = instantiation;
		}
		method.setReturnType(context.getGenerator().getTypeManager().getReference(selfType));
		method.setVisibility(CPPVisibility.PUBLIC);
		CPPTypeManager types = context.getGenerator().getTypeManager();
		// The parameter is a non-const reference to the plain actor type, and no template
		// instantiation is built for it.
		CPPDataType parmType = types.getReference(actor);
		CppModelUtil.newParameter(method, null, parmType);
		CppModifierExtention.Modifiers.Deleted.setValue(method, true);
	}

	/**
	 * Creates the SUPER macro definition for the given actor class.
	 */
	static void createSuperMacro(CPPCompositeType actor, String superName) {
		CPPMacro macro = CPPFactory.eINSTANCE.createCPPMacro();
		// Inside the generated class, SUPER expands to the superclass name, e.g. "RTActor" for a
		// capsule with no generals.
		macro.setName("SUPER"); //$NON-NLS-1$
		macro.setReplacement(superName);
		actor.getLocalMacros().add(macro);
	}

	/**
	 * Creates only the named, unpopulated class and links it to its model source; transform fills
	 * it in later.
	 */
	public static CPPDataType createType(CPPGenerator generator, org.eclipse.uml2.uml.Class capsule) {
		CPPCompositeType actor = CPPFactory.eINSTANCE.createCPPCompositeType();
		// A null base means the test-executable branch in getName is never taken here.
		actor.setName(getName(capsule, null, generator));
		generator.sourceRef(actor, capsule);
		return actor;
	}

	/**
	 * Creates a public inheritance from the framework's default actor base class.
	 */
	static CPPInheritance defaultBase(EObject element, CPPFramework framework) {
		CPPInheritance inheritance = CPPFactory.eINSTANCE.createCPPInheritance();
		inheritance.setBase(framework.defaultActorBase(element));
		inheritance.setVisibility(CPPVisibility.PUBLIC);
		return inheritance;
	}

	/**
	 * Gets the simple name for the actor class that represents the given capsule class or
	 * capsule base class.
	 * 
	 * @param capsule	A capsule class.
	 */
	public static String getName(Classifier capsule, Classifier base, CPPGenerator generator) {
		// Test executables use the name of the framework's default actor base.
		if (capsule == null && base != null && generator != null && generator.isTestExecutable()) {
			return generator.getFramework().defaultActorBase(base).getName();
		}
		if (capsule == null) {
			return RTActor;
		}
		// The generator must be non-null here. Example: trimmed name "Pinger" with postfix
		// "_Actor" gives "Pinger_Actor".
		return RTUtils.getTrimmedName(capsule).concat(generator.getCapsulePostfix());
	}

	/**
	 * Gets the name of the C++ class that represents the superclass of the given capsule
	 * class.
	 * 
	 * @param capsule	The UML capsule class.
	 */
	public static String getSuperName(org.eclipse.uml2.uml.Class capsule, CPPGenerator generator) {
		List<Classifier> generals = capsule.getGenerals();
		// Only the first generalization is used. With none, the result is RTActor, or the default
		// base name in test executables.
		return getName(generals.isEmpty() ? null : generals.get(0), capsule, generator);
	}

	/**
	 * Finds the type for the actor class that implements the given capsule class, or returns
	 * <code>null</code> if it does not exist.
	 * 
	 * @param capsule	The UML capsule class.
	 * @return			The type object, or <code>null</code> if not found.
	 */
	static CPPCompositeType findTarget(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
		CPPGenerator generator = context.getGenerator();
		String name = RTUtils.getTrimmedName(capsule);
		// An unusable name is reported as an error, and transform then returns null without
		// generating anything.
		if (!CppNames.isValidIdentifier(name)) {
			generator.error(capsule, CapsuleNLS.BadName);
			return null;
		}
		return (CPPCompositeType) generator.getTypeManager().findType(capsule);
	}

	/**
	 * Transforms the given UML capsule class. Creates the corresponding C++ class in the current
	 * namespace if it does not already exist.
	 * 
	 * @param capsule	The UML capsule class to transform.
	 * 
	 * @return			The C++ class for the capsule class.
	 */
	public static CPPCompositeType transform(org.eclipse.uml2.uml.Class capsule, CPPContext context,
			CPPTransformerUML transformer) {
		return new CapsuleTransformer(capsule, context, transformer).transform();
	}

	/**
	 * Transforms the UML capsule class represented by this <code>CapsuleTransformer</code>
	 * object. Creates the corresponding C++ class in the current namespace if it does not exist
	 * already.
	 * 
	 * @return		The new C++ class.
	 */
	CPPCompositeType transform() {
		CPPGenerator generator = context.getGenerator();
		CPPFramework framework = generator.getFramework();
		String superName = getSuperName(capsule, generator);
		CppPropertyAccessor accessor = generator.newPropertyAccessor(capsule);
		CPPCompositeType actor = findTarget(capsule, context);
		if (actor == null) {
			return null;
		}
		// Everything in this block is skipped when exporting.
		if (!transformer.exportArt) {
			boolean isFinal = accessor.isFinalModifier();
			if (isFinal) {
				actor.setFinal(isFinal);
			}
			generator.setDeprecated(actor, accessor);

			if (TemplateFormalsGenerator.hasTemplateFormals(capsule)) {
				generator.warning(capsule, TemplateNLS.Capsule);
			}
			transformer.addPrefaceAndEnding(accessor, context);
			generator.setDocumentation(actor, true, capsule);
			// A base is added only for root capsules; for derived capsules the bases are left to
			// other code.
			if (capsule.getGenerals().isEmpty()) {
				actor.getBases().add(defaultBase(capsule, framework));
			}
			createSuperMacro(actor, superName);
		}
		transformer.setContainer(actor, capsule, context);
		ClassTransformer.addUserDeclarations(generator, actor.getTypeMembers(), accessor);
		// Any operation named like the capsule, whatever its parameters, suppresses the generated
		// constructor.
		if (!hasAnyCustomConstructor()) {
			CPPConstructor constructor = createConstructor(actor.getName(), superName);
			if (transformer.exportArt) {
				// When exporting, the constructor is only added if it has more than one initializer.
				if (constructor.getPartInitializers().size() > 1) {
					constructor.setOwnerType(actor);
				}
				// Exporting stops here, so the destructor and copy operations are not added.
				// Without a user constructor, the generated one is kept only if it has at least
				// two initializers.
				return actor;
			}
			constructor.setOwnerType(actor);
		}

		if (!SpecialOperationsGenerator.hasDestructor(context, capsule)) {
			CapsuleTransformer.createDestructor(context, actor, capsule);
		}
		// Copy construction and assignment are deleted only under the newer C++ generation
		// standard.
		if (generator.isNewCPPCodeGenStd()) {
			CapsuleTransformer.createCopyConstructor(context, actor);
			CapsuleTransformer.createAssignment(context, actor, capsule);
		}
		return actor;
	}

	protected boolean hasAnyCustomConstructor() {
		for (Operation operation : capsule.getOperations()) {
			if (operation.getName().equals(capsule.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates whether the given capsule class has an explicit constructor with additional
	 * parameters.
	 */
	public static boolean hasCustomConstructor(org.eclipse.uml2.uml.Class capsule) {
		// Parameters beyond two mean more than the controller and actor-reference parameters the
		// generated constructor has.
		boolean hasCustomConstructor = false;
		for (Operation operation : capsule.getOperations()) {
			if (operation.getName().equals(capsule.getName()) && operation.getOwnedParameters().size() > 2) //more than capsule controller, actor ref
			{
				hasCustomConstructor = true;
				break;
			}
		}
		return hasCustomConstructor;
	}

	/**
	 * Indicates whether the given capsule is able to have the default constructor defined. The
	 * default constructor is defined unless there is any constructor defined. The user can define
	 * an explicit default constructor leading to a constructor with the same signature as the
	 * generated constructor. This method works as follows: if a default constructor is found, it
	 * returns true, otherwise the method goes through, as long as a constructor with the name of
	 * the class is found, different than the default one.
	 * 
	 * @param capsule
	 *            The capsule
	 */
	public static boolean hasDefaultConstructor(org.eclipse.uml2.uml.Class capsule, CPPGenerator generator) {
		// Returns true when no constructor is modelled, or when one takes exactly (RTController *,
		// RTActorRef *) as given by their source type text. Returns false when constructors exist
		// but none has that signature.
		boolean hasConstructor = false;
		for (Operation operation : capsule.getOperations()) {
			if (operation.getName().equals(capsule.getName())) {
				hasConstructor = true;
				if (operation.getOwnedParameters().size() == 2
					&& generator.getParameterType(operation.getOwnedParameters().get(0)).getSourceElement().equals(
						"RTController *") //$NON-NLS-1$
					&& generator.getParameterType(operation.getOwnedParameters().get(1)).getSourceElement().equals(
						"RTActorRef *")) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return !hasConstructor;
	}
}
