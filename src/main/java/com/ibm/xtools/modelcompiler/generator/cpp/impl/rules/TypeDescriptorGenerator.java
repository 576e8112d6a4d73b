/*
 * Builds type descriptors for a UML class according to the kind of C++ node it was generated as: a
 * composite type, a typedef, or a type alias. The composite variant supplies default C++ snippets
 * for init, copy, move and destroy, plus encode/decode functions and a static field descriptor
 * array. The typedef and alias variants either build directly, register an auto descriptor during
 * export, or hand off to an STL descriptor chosen from a hint. The build sequence itself is
 * inherited from AbstractDescriptorGenerator. generate first checks shouldBuildFor and then
 * dispatches on the target's type.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DescriptorNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.VisibilityKind;

public class TypeDescriptorGenerator {

	private static final class CompositeDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPCompositeType, FieldInfo> {
		/**
		 * Computed once from the supertypes and used to pick the RTEnumerated rather than the
		 * RTstruct encode and decode functions.
		 */
		private final boolean isRTEnumerated;

		public CompositeDescriptor(EObject eObject, CPPNode target, CPPContext context) {
			super(eObject, target, context);
			this.isRTEnumerated = RTUtils.hasSuperNamed(umlType, "RTEnumerated"); //$NON-NLS-1$
		}

		@Override
		protected String defaultCopyCode() {
			// The missing public copy constructor is reported, but the placement-new copy code is
			// still returned.
			if (!hasPublicCopyConstructor()) {
				generator.error(umlType, DescriptorNLS.NoPublicCopyConstructor);
			}
			return "(void)new( target ) " + cppType.getName() + "( *source )"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected String defaultMoveCode() {
			return "(void)new( target ) " + cppType.getName() + "( std::move(*source) )"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected CPPExpression defaultDecodeFunction() {
			if (isRTEnumerated) {
				return framework.RTEnumerated_decode;
			} else {
				return framework.RTstruct_decode;
			}
		}

		@Override
		protected String defaultDestroyCode() {
			// Returns an explicit destructor call on target only when it is public. Otherwise it
			// returns null, and abstract types are exempt from the error.
			if (hasPublicDestructor()) {
				return "target" + "->" + "~" + cppType.getName() + "()"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (!isAbstractType) {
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
			} else {
				return framework.RTstruct_encode;
			}
		}

		@Override
		protected String defaultInitCode() {
			// Like the copy case, the error does not stop the default-constructing placement new
			// from being returned.
			if (!hasPublicDefaultConstructor()) {
				generator.error(umlType, DescriptorNLS.NoPublicDefaultConstructor);
			}
			return "(void)new( target ) " + cppType.getName(); //$NON-NLS-1$
		}

		@Override
		protected CPPExpression fieldDescriptors(List<FieldInfo> fields) {
			String name = cppType.getName();
			CPPExpression className = framework.getExpression(name);
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			List<CPPExpression> values = init.getExpressions();
			boolean allPublic = true;
			for (FieldInfo field : fields) {
				// With no fields allPublic stays true.
				allPublic &= field.isPublic();
				values.add(field.getFieldDescriptor(className));
			}
			CPPVariable array = CppModelUtil.newField(cppType, "rtg_" + name + "_fields"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Only when every field is public is the array moved out to sit beside the type.
			// Otherwise it stays a static member of the class itself.
			if (allPublic) {
				CppModelUtil.addAsPeerOf(array, cppType);
				// If owned by a namespace, force it into the Source File
				if (CppModelUtil.getOwnerType(array) == null) {
					array.setInHeader(false);
				}
			}
			array.setInitialValue(init);
			array.setStatic(true);
			array.setType(framework.RTFieldDescriptorArray);
			array.setVisibility(CPPVisibility.PUBLIC);
			return framework.getExpression(array.getFullyQualifiedName());
		}

		@Override
		protected CPPDataType getCppSuper() {
			// Only the first general is used as the C++ base.
			List<Classifier> generals = umlType.getGenerals();
			if (!generals.isEmpty()) {
				return types.findType(generals.get(0));
			}
			return null;
		}

		@Override
		protected List<FieldInfo> getFields() {
			return generator.getDescribedFields(umlType, cppType, context);
		}

		@Override
		protected CPPExpression getSuperDescriptor() {
			List<Classifier> generals = umlType.getGenerals();
			if (!generals.isEmpty()) {
				Classifier general = generals.get(0);
				if (general != null) {
					CPPExpression descriptor = DescriptorUtil.getDescriptor(general, generator);
					if (descriptor != null) {
						return descriptor;
					}
					// A general with no descriptor is reported, and the code falls through to the
					// inherited default.
					generator.error(umlType, NLS.bind(DescriptorNLS.NoSuperDescriptor, RTUtils.getTrimmedName(general)));
				}
			}
			return super.getSuperDescriptor();
		}

		/**
		 * An explicit copy constructor decides by its visibility. Without one, a generated
		 * constructor decides by its configured visibility. If neither exists the result is true.
		 */
		private boolean hasPublicCopyConstructor() {
			Operation ctor = SpecialOperationsGenerator.getCopyConstructor(context, umlType);
			if (ctor != null) {
				if (ctor.getVisibility() != VisibilityKind.PUBLIC_LITERAL) {
					return false;
				}
			} else {
				// TODO check super
				if (accessor.generateCopyConstructor()) {
					if (accessor.getCopyConstructorVisibility() != CPPVisibility.PUBLIC) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Same decision order as the copy-constructor check, applied to the default constructor.
		 */
		private boolean hasPublicDefaultConstructor() {
			Operation ctor = SpecialOperationsGenerator.getDefaultConstructor(context, umlType);
			if (ctor != null) {
				if (ctor.getVisibility() != VisibilityKind.PUBLIC_LITERAL) {
					return false;
				}
			} else {
				// TODO check super
				if (accessor.generateDefaultConstructor()) {
					if (accessor.getDefaultConstructorVisibility() != CPPVisibility.PUBLIC) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Same decision order applied to the destructor. Its result selects between destructor
		 * code and null in defaultDestroyCode.
		 */
		private boolean hasPublicDestructor() {
			Operation dtor = SpecialOperationsGenerator.getDestructor(context, umlType);
			if (dtor != null) {
				if (dtor.getVisibility() != VisibilityKind.PUBLIC_LITERAL) {
					return false;
				}
			} else {
				// TODO check super
				if (accessor.generateDestructor()) {
					if (accessor.getDestructorVisibility() != CPPVisibility.PUBLIC) {
						return false;
					}
				}
			}
			return true;
		}

		@Override
		protected void exportAutoDescriptor() {
			boolean allPublic = true;
			List<FieldInfo> fields = generator.getNonStaticFields(umlType);
			for (FieldInfo field : fields) {
				if (!field.isPublic()) {
					allPublic = false;
					break;
				}
			}
			if (!allPublic) {
				CPPVariable array = CppModelUtil.newField(cppType, "rtg_" + cppType.getName() + "_fields"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				array.setStatic(true);
				array.setType(framework.RTFieldDescriptorArray);
				array.setVisibility(CPPVisibility.PUBLIC);
				array.setInBody(false);
				addForward(RTFieldDescriptor);
			}
		}

	}

	private static final class TypedefDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPTypedef, Object> {

		public TypedefDescriptor(EObject eObject, CPPNode target, CPPContext context) {
			super(eObject, target, context);
		}

		/**
		 * Manual mode always builds. During export only an auto descriptor is registered.
		 * Otherwise the override count decides: 0 uses a hint if one exists and is silently
		 * skipped if not, 5 builds from the overrides, and any other count needs a hint or is
		 * reported as an error.
		 */
		public void buildOrDelegate() {
			if (accessor.getClassGenerateDescriptor() == CppPropertyAccessor.GenerateDescriptorKind.Manual) {
				super.build();
			} else {
				if (exportArt) {
					addAutoDescriptorDuringArtExport(accessor.getClassGenerateDescriptor());
				} else {
					DescriptorHint hint = null;
					switch (accessor.countTypedefBodyOverrides()) {
					case 0:
						hint = getDescriptorHint(umlType, generator);
						if (hint != null) {
							buildOrDelegate(hint);
						}
						break;
					case 5:
						super.build();
						break;
					default:
						hint = getDescriptorHint(umlType, generator);
						if (hint != null) {
							buildOrDelegate(hint);
						} else {
							generator.error(umlType, DescriptorNLS.TypedefFunctionsAllOrNone);
						}
						break;
					}
				}
			}
		}

		/**
		 * A hint whose STL kind is UNKNOWN produces no descriptor and no error.
		 */
		private void buildOrDelegate(DescriptorHint hint) {
			DescriptorHint.STLKind stlKind = hint.getSTLKind();
			if (stlKind != DescriptorHint.STLKind.UNKNOWN) {
				new BaseSTLTypeDescriptor<>(umlType, cppType, context, stlKind, hint).build();
			}
		}

	}

	private static final class TypeAliasDescriptor extends AbstractDescriptorGenerator<org.eclipse.uml2.uml.Class, CPPTypeAlias, Object> {

		public TypeAliasDescriptor(EObject eObject, CPPNode target, CPPContext context) {
			super(eObject, target, context);
		}

		/**
		 * Follows the same decision sequence as the typedef variant, with its own all-or-none
		 * error message.
		 */
		public void buildOrDelegate() {
			if (accessor.getClassGenerateDescriptor() == CppPropertyAccessor.GenerateDescriptorKind.Manual) {
				super.build();
			} else {
				if (exportArt) {
					addAutoDescriptorDuringArtExport(accessor.getClassGenerateDescriptor());
				} else {
					DescriptorHint hint = null;
					switch (accessor.countTypedefBodyOverrides()) {
					case 0:
						hint = getDescriptorHint(umlType, generator);
						if (hint != null) {
							buildOrDelegate(hint);
						}
						break;
					case 5:
						build();
						break;
					default:
						hint = getDescriptorHint(umlType, generator);
						if (hint != null) {
							buildOrDelegate(hint);
						} else {
							generator.error(umlType, DescriptorNLS.TypeAliasFunctionsAllOrNone);
						}
						break;
					}
				}
			}
		}

		/**
		 * As in the typedef variant, only a known STL kind leads to a delegated build.
		 */
		private void buildOrDelegate(DescriptorHint hint) {
			DescriptorHint.STLKind stlKind = hint.getSTLKind();
			if (stlKind != DescriptorHint.STLKind.UNKNOWN) {
				new BaseSTLTypeDescriptor<>(umlType, cppType, context, stlKind, hint).build();
			}
		}

	}

	static boolean canAccept(EObject eObject, CPPContext context) {
		return AbstractDescriptorGenerator.shouldBuildFor(eObject, context.generator);
	}

	/**
	 * Targets that are none of the three node kinds are silently ignored.
	 */
	public static void generate(EObject eObject, CPPNode target, CPPContext context) {
		if (!canAccept(eObject, context)) {
			return;
		}
		if (target instanceof CPPCompositeType) {
			new CompositeDescriptor(eObject, target, context).build();
		} else if (target instanceof CPPTypedef) {
			new TypedefDescriptor(eObject, target, context).buildOrDelegate();
		} else if (target instanceof CPPTypeAlias) {
			new TypeAliasDescriptor(eObject, target, context).buildOrDelegate();
		}
	}

}
