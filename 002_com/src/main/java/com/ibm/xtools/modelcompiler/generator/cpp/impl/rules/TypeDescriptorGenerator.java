/*
 * Builds runtime type descriptors for C++ types generated from UML classes. generate first asks
 * canAccept, then picks a path from the kind of C++ node. Composite types get a full descriptor
 * through CompositeDescriptor.build. Typedefs and type aliases go through buildOrDelegate, which
 * picks one of four outcomes: build directly, hand off to an STL descriptor when a hint names a
 * known STL kind, report an error, or do nothing. CompositeDescriptor supplies the default C++
 * snippets and framework functions that the inherited AbstractDescriptorGenerator logic asks for,
 * and emits a static field-descriptor array named rtg_<class>_fields.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DescriptorNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Creates type descriptors.
 */
public class TypeDescriptorGenerator {

   /**
    * Returns exactly what AbstractDescriptorGenerator.shouldBuildFor returns for the element and
    * the context's generator; the if/return form adds no further condition.
    */
   static boolean canAccept(EObject me, CPPContext context) {
      if (AbstractDescriptorGenerator.shouldBuildFor(me, context.generator)) {
         return true;
      }
      return false;
   }

   /**
    * At most one descriptor is built per call. An element that canAccept rejects, or a node that
    * is none of the three handled kinds, produces nothing and reports no error.
    */
   public static void generate(EObject me, CPPNode cppEntity, CPPContext context) {
      if (canAccept(me, context)) {
         if (cppEntity instanceof CPPCompositeType) {
            new CompositeDescriptor(me, cppEntity, context).build();
         }
         else if (cppEntity instanceof CPPTypedef) {
            new TypedefDescriptor(me, cppEntity, context).buildOrDelegate();
         }
         else if (cppEntity instanceof CPPTypeAlias) {
            new TypeAliasDescriptor(me, cppEntity, context).buildOrDelegate();
         }
      }
   }

   /**
    * Handles CPPTypeAlias nodes with the same decision logic as TypedefDescriptor, differing only
    * in the target node type and the error message. It does not override build, so the build()
    * call in the exact-count case runs the inherited build.
    */
   private static final class TypeAliasDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPTypeAlias, Object> {

      public TypeAliasDescriptor(EObject umlEntity, CPPNode cppEntity, CPPContext context) {
         super(umlEntity, cppEntity, context);
      }

      /**
       * A Manual descriptor setting wins over everything else; otherwise the typedef body override
       * count picks the path. With 0 overrides, a descriptor is made only if an STL hint exists,
       * and a missing hint produces nothing and no error. A count of exactly 5 builds directly.
       * Any other count, for example 2, tries the STL hint and otherwise reports
       * TypeAliasFunctionsAllOrNone.
       */
      public void buildOrDelegate() {
         // Look for classes that are not meant to have generated code
         if (accessor.getClassGenerateDescriptor() == CppPropertyAccessor.GenerateDescriptorKind.Manual) {
            super.build();
            return;
         }
         DescriptorHint hint = null;
         switch (accessor.countTypedefBodyOverrides()) {
         case 0:
            // This is cheap, so just always check, even if we either expect it not
            // to exist, or the user insists on generating everything.
            // If a STL descriptor hint is found and we are generated descriptors,
            // generate a standard STL descriptor.
            hint = getDescriptorHint(umlType, generator);
            if (hint != null) {
               buildOrDelegate(hint);
            }
            return;
         case 5:
            // All functions be generated
            build();
            return;
         default:
            // Some functions are user-provided
            // If a STL descriptor hint is found, generate a standard descriptor:
            hint = getDescriptorHint(umlType, generator);
            if (hint != null) {
               buildOrDelegate(hint);
               return;
            }
            // Otherwise, warn the user that their handwritten function implementations
            // must be consistent and complete.
            generator.error(umlType, DescriptorNLS.TypeAliasFunctionsAllOrNone);
            return;
         }
      }

      /**
       * A hint whose kind is UNKNOWN is dropped without a descriptor and without an error, even in
       * the partial-override case where a missing hint would have reported one.
       */
      private void buildOrDelegate(DescriptorHint hint) {
         DescriptorHint.STLKind kind = hint.getSTLKind();
         if (kind != DescriptorHint.STLKind.UNKNOWN) {
            new BaseSTLTypeDescriptor<>(umlType, cppType, context, kind, hint).build();
         }
      }
   }

   /**
    * Handles CPPTypedef nodes; the decisions match TypeAliasDescriptor step for step, with
    * TypedefFunctionsAllOrNone as the error for a partial override count.
    */
   private static final class TypedefDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPTypedef, Object> {

      public TypedefDescriptor(EObject umlEntity, CPPNode cppEntity, CPPContext context) {
         super(umlEntity, cppEntity, context);
      }

      /**
       * Same ordering as the alias version: a Manual setting is checked before the override count,
       * so a manually described typedef never reaches the STL hint lookup.
       */
      public void buildOrDelegate() {
         // Look for classes that are not meant to have generated code
         if (accessor.getClassGenerateDescriptor() == CppPropertyAccessor.GenerateDescriptorKind.Manual) {
            super.build();
            return;
         }
         DescriptorHint hint = null;
         switch (accessor.countTypedefBodyOverrides()) {
         case 0:
            // This is cheap, so just always check, even if we either expect it not
            // to exist, or the user insists on generating everything.
            // If a STL descriptor hint is found and we are generated descriptors,
            // generate a standard STL descriptor.
            hint = getDescriptorHint(umlType, generator);
            if (hint != null) {
               buildOrDelegate(hint);
            }
            return;
         case 5:
            // All functions be generated
            super.build();
            return;
         default:
            // Some functions are user-provided
            // If a STL descriptor hint is found, generate a standard descriptor:
            hint = getDescriptorHint(umlType, generator);
            if (hint != null) {
               buildOrDelegate(hint);
               return;
            }
            // Otherwise, warn the user that their handwritten function implementations
            // must be consistent and complete.
            generator.error(umlType, DescriptorNLS.TypedefFunctionsAllOrNone);
            return;
         }
      }

      /**
       * An UNKNOWN STL kind yields no descriptor and no error, matching the alias handling.
       */
      private void buildOrDelegate(DescriptorHint hint) {
         DescriptorHint.STLKind kind = hint.getSTLKind();
         if (kind != DescriptorHint.STLKind.UNKNOWN) {
            new BaseSTLTypeDescriptor<>(umlType, cppType, context, kind, hint).build();
         }
      }
   }

   /**
    * Supplies the defaults for composite types. Init, copy and move use placement-new snippets,
    * and destroy uses an explicit destructor call. RTnop_destroy is the destroy function. Encode
    * and decode use the RTEnumerated functions when the class has a supertype named RTEnumerated,
    * and the RTstruct functions otherwise.
    */
   private static final class CompositeDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPCompositeType, FieldInfo> {

      public CompositeDescriptor(EObject umlEntity, CPPNode cppEntity, CPPContext context) {
         super(umlEntity, cppEntity, context);
      }

      @Override
      protected String defaultCopyCode() {
         // The snippet is still returned after the error, so generation goes on and the problem
         // surfaces as a reported error. For a class Point the result is "(void)new( target )
         // Point( *source )".
         if (!hasPublicCopyConstructor()) {
            generator.error(umlType, DescriptorNLS.NoPublicCopyConstructor);
         }
         return "(void)new( target ) " + cppType.getName() + "( *source )"; //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      protected String defaultMoveCode() {
         // Unlike copy and init, the move snippet is not checked against any constructor
         // visibility; for Point it is "(void)new( target ) Point( std::move(*source) )".
         return "(void)new( target ) " + cppType.getName() + "( std::move(*source) )"; //$NON-NLS-1$ //$NON-NLS-2$
      }

      /**
       * Java runs the superclass constructor before field initializers, so umlType is already set
       * here. The result is computed once per descriptor, which keeps the encode and decode
       * choices paired.
       */
      private final boolean isRTEnumerated = RTUtils.hasSuperNamed(umlType, "RTEnumerated"); //$NON-NLS-1$

      @Override
      protected CPPExpression defaultDecodeFunction() {
         if (isRTEnumerated) {
            return framework.RTEnumerated_decode;
         }
         return framework.RTstruct_decode;
      }

      @Override
      protected String defaultDestroyCode() {
         // With a public destructor, Point yields "target->~Point()". Otherwise null is returned,
         // and the error is reported only for non-abstract types, so an abstract type gets null
         // silently.
         if (hasPublicDestructor()) {
            return "target->~" + cppType.getName() + "()"; //$NON-NLS-1$ //$NON-NLS-2$
         }
         if (!isAbstractType) {
            generator.error(umlType, DescriptorNLS.NoPublicDestructor);
         }
         return null;
      }

      @Override
      protected CPPExpression defaultDestroyFunction() {
         return framework.RTnop_destroy;
      }

      @Override
      protected CPPExpression defaultEncodeFunction() {
         if (isRTEnumerated) {
            return framework.RTEnumerated_encode;
         }
         return framework.RTstruct_encode;
      }

      @Override
      protected String defaultInitCode() {
         // Default construction through placement new; for Point the snippet is "(void)new( target
         // ) Point". As with copy, the error does not stop the snippet from being returned.
         if (!hasPublicDefaultConstructor()) {
            generator.error(umlType, DescriptorNLS.NoPublicDefaultConstructor);
         }
         return "(void)new( target ) " + cppType.getName(); //$NON-NLS-1$
      }

      @Override
      protected CPPExpression fieldDescriptors(List<FieldInfo> fields) {
         // Each FieldInfo adds one entry to a composite initializer, in list order, and every
         // entry refers back to the class through myRef.
         String className = cppType.getName();
         CPPExpression myRef = framework.getExpression(className);
         CPPCompositeExpression init = factory.createCPPCompositeExpression();
         List<CPPExpression> values = init.getExpressions();
         boolean allFieldsArePublic = true;
         for (FieldInfo fld : fields) {
            // The &= keeps a single false for good; an empty field list leaves the flag true and
            // so places the array outside the class.
            allFieldsArePublic &= fld.isPublic();
            values.add(fld.getFieldDescriptor(myRef));
         }

         CPPVariable out = CppModelUtil.newField(cppType, "rtg_" + className + "_fields"); //$NON-NLS-1$ //$NON-NLS-2$
         // The array starts as a static member of the class. When every field is public it is
         // re-homed as a peer of the type, and it moves out of the header when it then has no
         // owning type. With any non-public field it stays a class member, whose initializer C++
         // lets reach private and protected members.
         if (allFieldsArePublic) {
            CppModelUtil.addAsPeerOf(out, cppType);
            // if the type is not declared in this declaration, define the array of fields
            // in the body
            if (CppModelUtil.getOwnerType(out) == null) {
               out.setInHeader(false);
            }
         }

         out.setInitialValue(init);
         out.setStatic(true);
         out.setType(framework.RTFieldDescriptorArray);
         out.setVisibility(CPPVisibility.PUBLIC);
         // The fully qualified name differs between the member and peer placements, so callers get
         // an expression that matches wherever the array ended up.
         return framework.getExpression(out.getFullyQualifiedName());
      }

      @Override
      protected CPPDataType getCppSuper() {
         // Only the first UML general is used; later generals are ignored. The cast expects the
         // type manager to map that classifier to a CPPDataType.
         List<org.eclipse.uml2.uml.Classifier> supers = umlType.getGenerals();
         if (!supers.isEmpty()) {
            return (CPPDataType)types.findType(supers.get(0)); //UML supertype in Cpp namespace
         }
         return null;
      }

      @Override
      protected List<FieldInfo> getFields() {
         return generator.getDescribedFields(umlType, cppType, context);
      }

      @Override
      protected CPPExpression getSuperDescriptor() {
         // Also reads only the first general. If it has no descriptor, NoSuperDescriptor is
         // reported with its trimmed name, and the inherited default is returned, the same result
         // as when there are no generals.
         List<org.eclipse.uml2.uml.Classifier> supers = umlType.getGenerals();
         if (!supers.isEmpty()) {
            org.eclipse.uml2.uml.Classifier superUml = supers.get(0);
            if (superUml != null) {
               CPPExpression superDescr = DescriptorUtil.getDescriptor(superUml, generator);
               if (superDescr != null) {
                  return superDescr;
               }
               generator.error(umlType, NLS.bind(DescriptorNLS.NoSuperDescriptor, RTUtils.getTrimmedName(superUml)));
            }
         }
         return super.getSuperDescriptor();
      }

      /**
       * A copy constructor present in the model decides by its UML visibility. Without one, the
       * answer is false only when the accessor will generate a copy constructor with non-public
       * visibility; in every other case the class counts as publicly copyable.
       */
      private boolean hasPublicCopyConstructor() {
         org.eclipse.uml2.uml.Operation op = SpecialOperationsGenerator.getCopyConstructor(context, umlType);
         if(op != null) {
            if (op.getVisibility() != VisibilityKind.PUBLIC_LITERAL){
               return false;
            }
         } else {
            if(accessor.generateCopyConstructor() && accessor.getCopyConstructorVisibility() != CPPVisibility.PUBLIC) {
               return false;
            }
         }
         return true;
      }

      /**
       * Same rule as the copy check, applied to the default constructor and its generation
       * settings.
       */
      private boolean hasPublicDefaultConstructor() {
         org.eclipse.uml2.uml.Operation op = SpecialOperationsGenerator.getDefaultConstructor(context, umlType);
         if(op != null) {
            if (op.getVisibility() != VisibilityKind.PUBLIC_LITERAL){
               return false;
            }
         } else {
            if(accessor.generateDefaultConstructor() && accessor.getDefaultConstructorVisibility() != CPPVisibility.PUBLIC) {
               return false;
            }
         }
         return true;
      }

      /**
       * Same rule again for the destructor; defaultDestroyCode relies on it to choose between an
       * explicit destructor call and null.
       */
      private boolean hasPublicDestructor() {
         org.eclipse.uml2.uml.Operation op = SpecialOperationsGenerator.getDestructor(context, umlType);
         if(op != null) {
            if (op.getVisibility() != VisibilityKind.PUBLIC_LITERAL){
               return false;
            }
         } else {
            if(accessor.generateDestructor() && accessor.getDestructorVisibility() != CPPVisibility.PUBLIC) {
               return false;
            }
         }
         return true;
      }

      @Override
      protected void exportAutoDescriptor() {
         // The scan stops at the first non-public non-static field. Only then does it declare the
         // static rtg_<class>_fields member on the class, keeping it out of the body, and add an
         // RTFieldDescriptor forward declaration to the context preamble so the header can name
         // the array's type. This is the case in which fieldDescriptors keeps the array as a class
         // member.
         boolean allFieldsArePublic = true;
         for (Iterator<FieldInfo> i = generator.getNonStaticFields(umlType).iterator(); i.hasNext();) {
            FieldInfo fld = i.next();
            if (!fld.isPublic()) {
               allFieldsArePublic = false;
               break;
            }
         }
         if (!allFieldsArePublic) {
            // is an array of RTFieldDescriptors
            CPPVariable out = CppModelUtil.newField(cppType, "rtg_" + cppType.getName() + "_fields"); //$NON-NLS-1$ //$NON-NLS-2$
            out.setStatic(true);
            out.setType(framework.RTFieldDescriptorArray);
            out.setVisibility(CPPVisibility.PUBLIC);
            out.setInBody(false);

            // add forward declaration of the array
            CPPForwardDeclaration forwardDeclaration = CPPFactory.eINSTANCE.createCPPForwardDeclaration();
            forwardDeclaration.setInBody(false);
            // A fresh composite type is created here only to carry the forward-declared name
            // RTFieldDescriptor for the preamble entry.
            CPPUserDefinedType fieldDescriptorType = CPPFactory.eINSTANCE.createCPPCompositeType();
            fieldDescriptorType.setName("RTFieldDescriptor"); //$NON-NLS-1$
            forwardDeclaration.setType(fieldDescriptorType);
            context.addPreamble(forwardDeclaration);
         }
      }
   }
}
