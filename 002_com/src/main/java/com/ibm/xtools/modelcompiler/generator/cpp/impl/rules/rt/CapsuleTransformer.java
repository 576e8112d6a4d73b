/*
 * Turns a UML capsule into a C++ actor class. When EXPORT_ART is set, transform only renames the
 * already existing target type to the trimmed capsule name, adds user declarations and registers
 * it as a root declaration. Otherwise it runs the full transform on an instance. That path finds
 * the pre-created type, applies the final, deprecated and documentation settings, and adds a
 * default actor base when the capsule has no generals. It also adds a SUPER macro and a
 * constructor and destructor when the model lacks them, and, under the new code-generation
 * standard, deleted copy operations. The static helpers name actors and inspect capsule
 * constructors.
 */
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
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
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

/**
 * Creates an actor from a UML capsule.
 */
public class CapsuleTransformer {

   /**
    * The three fields are set once by the constructor and read by createConstructor and transform.
    */
   final org.eclipse.uml2.uml.Class capsule;

   final CPPTransformerUML transformer;

   final CPPContext context;

   CapsuleTransformer(org.eclipse.uml2.uml.Class capsule, CPPContext context, CPPTransformerUML transformer) {
      this.capsule = capsule;
      this.context = context;
      this.transformer = transformer;
   }

   /**
    * Builds a public constructor with an empty body that takes the framework's rts and ref
    * parameters, in that order.
    */
   void createConstructor(CPPCompositeType actor, String superName) {
      CPPGenerator generator = context.getGenerator();
      CPPFactory factory = CPPFactory.eINSTANCE;
      CPPFramework framework = context.getGenerator().getFramework();

      CPPConstructor ctor = CppModelUtil.newConstructor(actor);
      ctor.setBody(factory.createCPPCompositeStatement());
      ctor.setVisibility(CPPVisibility.PUBLIC);

      List<CPPFunctionParameter> formals = ctor.getParameters();
      formals.add(framework.Capsule_ctor_rts);
      formals.add(framework.Capsule_ctor_ref);

      List<CPPPartInitializer> initializers = ctor.getPartInitializers();
      List<org.eclipse.uml2.uml.Class> superClasses = capsule.getSuperClasses();
      // && binds tighter than ||. The base initializer is added when the capsule has superclasses
      // and no user-set constructor initializer, or whenever the super name is RTActor. In a
      // non-test build, a capsule with no generals gets RTActor and so always takes the second
      // case.
      if (!superClasses.isEmpty() && generator.newPropertyAccessor(capsule).getConstructorInitializer() == null
         || getSuperName(capsule, generator).equals("RTActor")) { //$NON-NLS-1$
         // Passes the expressions rtg_rts and rtg_ref on to the base named by superName, for
         // example Base_Actor(rtg_rts, rtg_ref).
         initializers.add(CppModelUtil.newPartInitializer(superName,
            framework.getExpression("rtg_rts"), framework.getExpression("rtg_ref"))); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // Redefined-port initializers are appended after any base initializer and before the field
      // initializers added next.
      PortTransformer.initializeRedefinedPorts(capsule, initializers, context);

      // create part initializers
      List<FieldInfo> fields = generator.getNonStaticFields(capsule);
      SpecialOperationsGenerator.initializeFields(fields, ctor, context, transformer);
   }

   /**
    * Marked virtual, so deleting an actor through a base-class pointer in C++ runs the derived
    * destructor.
    */
   static void createDestructor(CPPContext context, CPPCompositeType actor, org.eclipse.uml2.uml.Class capsule) {
      CPPFunction dtor = SpecialOperationsGenerator.buildDestructor(context, capsule, actor);
      dtor.setVirtual(true);
      dtor.setVisibility(CPPVisibility.PUBLIC);
   }

   /**
    * Declares a public, deleted copy constructor of the form Name_Actor(const Name_Actor&) with an
    * unnamed parameter, using the untrimmed capsule name plus ACTOR.
    */
   static void createCopyConstructor(CPPContext context, CPPCompositeType actor, org.eclipse.uml2.uml.Class capsule) {
      CPPFactory factory = CPPFactory.eINSTANCE;
      CPPConstructor ctor = factory.createCPPConstructor();
      ctor.setName(capsule.getName() +  CapsuleTransformer.ACTOR);
      ctor.setOwnerType(actor);
      ctor.setVisibility(CPPVisibility.PUBLIC);
      CPPTypeManager types = context.getGenerator().getTypeManager();
      CPPDataType parmType = types.getReference(types.getConst(actor));
      CppModelUtil.newParameter(ctor, null, parmType);
      CppModifierExtention.Modifiers.Deleted.setValue(ctor, true);
   }

   /**
    * For a templated actor the return type is the actor instantiated with each formal bound to its
    * own name. For example, formals T and U give Foo_Actor<T, U>&. The parameter is a plain
    * reference to the actor, and the operator is marked deleted.
    */
   static void createAssignment(CPPContext context, CPPCompositeType actor, org.eclipse.uml2.uml.Class capsule) {
      CPPFactory factory = CPPFactory.eINSTANCE;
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
      CPPDataType parmType = types.getReference(actor);
      CppModelUtil.newParameter(method, null, parmType);
      CppModifierExtention.Modifiers.Deleted.setValue(method, true);
   }

   /**
    * Inside the actor, SUPER expands to the superclass actor name, for example Base_Actor or
    * RTActor.
    */
   static void createSuperMacro(CPPCompositeType actor, String superName) {
      CPPMacro macro = CPPFactory.eINSTANCE.createCPPMacro();
      macro.setName("SUPER"); //$NON-NLS-1$
      macro.setReplacement(superName);
      actor.getLocalMacros().add(macro);
   }



   /**
    * Suffix appended to trimmed capsule names, so a capsule Pinger becomes the actor Pinger_Actor.
    */
   public static final String ACTOR = "_Actor"; //$NON-NLS-1$



   /**
    * Creates an empty composite named after the capsule and records the capsule as its source.
    * Because base and generator are null, only the RTActor and trimmed-name cases of getName can
    * apply.
    */
   public static CPPDataType createType(CPPGenerator generator, org.eclipse.uml2.uml.Class capsule) {
      CPPCompositeType actor = CPPFactory.eINSTANCE.createCPPCompositeType();
      actor.setName(getName(capsule, null, null));
      generator.sourceRef(actor, capsule);
      return actor;
   }

   /**
    * Public inheritance from whatever default actor base the framework gives for the element.
    */
   static CPPInheritance defaultBase(EObject element, CPPFramework framework) {
      CPPInheritance inheritance = CPPFactory.eINSTANCE.createCPPInheritance();
      inheritance.setBase(framework.defaultActorBase(element));
      inheritance.setVisibility(CPPVisibility.PUBLIC);
      return inheritance;
   }

   /**
    * Three cases. A null capsule with a non-null base and generator in a test executable gets the
    * framework's default actor base name for that base. Any other null capsule gets RTActor. A
    * non-null capsule gets its trimmed name plus ACTOR.
    */
   public static String getName(org.eclipse.uml2.uml.Classifier capsule, org.eclipse.uml2.uml.Classifier base, CPPGenerator generator) {

      if (capsule == null && (base != null && generator != null && generator.isTestExecutable())) {
         //produce a default actor base name for an element that does not exist (it's only used for test executables)
         return generator.getFramework().defaultActorBase(base).getName();
      }

      if (capsule == null) {
         return "RTActor"; //$NON-NLS-1$
      }
      else {
         return RTUtils.getTrimmedName(capsule).concat(ACTOR);
      }
   }

   /**
    * Only the first general counts. The capsule itself is passed as base, so a test executable
    * with no generals can still name a default base.
    */
   public static String getSuperName(org.eclipse.uml2.uml.Class capsule, CPPGenerator generator) {
      List<org.eclipse.uml2.uml.Classifier> supers = capsule.getGenerals();
      return getName(supers.isEmpty() ? null : supers.get(0), capsule, generator);
   }

   /**
    * Returns null after a BadName error when the trimmed name is not a valid C++ identifier; both
    * transform paths then return null and generate nothing.
    */
   static CPPCompositeType findTarget(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
      CPPGenerator generator = context.getGenerator();
      String name = RTUtils.getTrimmedName(capsule);

      if (!CppNames.isValidIdentifier(name)) {
         generator.error(capsule, CapsuleNLS.BadName);
         return null;
      }
      else {
         return (CPPCompositeType) generator.getTypeManager().findType(capsule);
      }
   }

   public static CPPCompositeType transform(org.eclipse.uml2.uml.Class capsule, CPPContext context, CPPTransformerUML transformer) {
      // In this mode the actor keeps the plain trimmed name without the ACTOR suffix and gets no
      // constructor, destructor, base or SUPER macro.
      if (context.getGenerator().getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false)) {
         CPPGenerator generator = context.getGenerator();
         CppPropertyAccessor accessor = generator.newPropertyAccessor(capsule);
         // Look up the target type.  It should already exist.
         CPPCompositeType actor = findTarget(capsule, context);
         if (actor == null) {
            return null;
         }

         actor.setName(RTUtils.getTrimmedName(capsule));
         ClassTransformer.addUserDeclarations(generator, actor.getTypeMembers(), accessor);
         context.addRootDeclaration(actor);
         return actor;
      }
      return new CapsuleTransformer(capsule, context, transformer).transform();
   }

   CPPCompositeType transform() {
      CPPGenerator generator = context.getGenerator();
      CPPFramework framework = generator.getFramework();
      String superName = getSuperName(capsule, generator);

      CppPropertyAccessor accessor = generator.newPropertyAccessor(capsule);
      // Look up the target type.  It should already exist.
      CPPCompositeType actor = findTarget(capsule, context);
      // The final flag is set only when true, so an existing final setting on the type is never
      // cleared here.
      boolean isFinal = accessor.isFinalModifier();
      if (actor == null) {
         return null;
      }
      if (isFinal) {
         actor.setFinal(isFinal);
      }
      generator.setDeprecated(actor, accessor);
      // Template formals on a capsule only produce a warning; the transform goes on.
      if (TemplateFormalsGenerator.hasTemplateFormals(capsule)) {
         generator.warning(capsule, TemplateNLS.Capsule);
      }

      transformer.addPrefaceAndEnding(accessor, context);
      transformer.setContainer(actor, capsule, context);
      generator.setDocumentation(actor, true, capsule);

      List<org.eclipse.uml2.uml.Classifier> generals = capsule.getGenerals();

      // Only a capsule with no generals gets the framework default base added here.
      if (generals.isEmpty()) {
         actor.getBases().add(defaultBase(capsule, framework));
      }

      ClassTransformer.addUserDeclarations(generator, actor.getTypeMembers(), accessor);

      // add SUPER macro
      createSuperMacro(actor, superName);

      boolean hasCustomConstructor = false;
      // Any operation named like the capsule counts, whatever its parameters, and suppresses the
      // generated constructor. This differs from the static hasCustomConstructor, which requires
      // more than two parameters.
      for (org.eclipse.uml2.uml.Operation operation : capsule.getOperations()) {
         if (operation.getName().equals(capsule.getName())) {
            hasCustomConstructor = true;
            break;
         }
      }
      if (!hasCustomConstructor) {
         // create constructor
         createConstructor(actor, superName);
      }

      if (!SpecialOperationsGenerator.hasDestructor(context, capsule)) {
         createDestructor(context, actor, capsule);
      }
      // The deleted copy constructor and assignment are added only under the new code-generation
      // standard.
      if (generator.isNewCPPCodeGenStd()) {
         createCopyConstructor(context, actor, capsule);
         createAssignment(context, actor, capsule);
      }
      return actor;
   }

   /**
    * Only constructor-named operations with more than two parameters count, so a capsule whose
    * constructor takes exactly two parameters returns false.
    */
   public static boolean hasCustomConstructor(org.eclipse.uml2.uml.Class capsule) {
      boolean hasCustomConstructor = false;
      for (org.eclipse.uml2.uml.Operation operation : capsule.getOperations()) {
         if (operation.getName().equals(capsule.getName()) && (operation.getOwnedParameters().size() > 2)) { // controller
                                                                                                            // and
                                                                                                            // ref pointers
                                                                                                            // not to be
                                                                                                            // counted
            hasCustomConstructor = true;
            break;
         }
      }
      return hasCustomConstructor;
   }

   /**
    * Returns true when no constructor-named operation exists. It also returns true when some
    * two-parameter constructor has parameter types whose source text is exactly "RTController *"
    * and "RTActorRef *". The match is exact text, so "RTController*" without the space would not
    * match, and constructors that exist but never match give false.
    */
   public static boolean hasDefaultConstructor(org.eclipse.uml2.uml.Class capsule, CPPGenerator generator) {
      boolean hasConstructor = false;
      for (org.eclipse.uml2.uml.Operation operation : capsule.getOperations()) {
         if (operation.getName().equals(capsule.getName())) {
            hasConstructor = true;
            if (operation.getOwnedParameters().size() == 2) {
               if (generator.getParameterType(operation.getOwnedParameters().get(0)).getSourceElement().equals("RTController *")
                  && generator.getParameterType(operation.getOwnedParameters().get(1)).getSourceElement().equals("RTActorRef *")) {
                  return true;
               }
            }
         }
      }
      return !hasConstructor;
   }

}
