/*
 * Builds the type descriptor for a UML enumeration mapped to a CPPEnum. generate creates an
 * EnumDescriptor only when shouldBuildFor allows it, then calls build. EnumDescriptor fills in the
 * hooks declared by AbstractDescriptorGenerator: enum encode, decode and no-op destroy functions,
 * zero-init and assignment-copy code, and the literal list. fieldDescriptors emits a static array
 * of per-literal field descriptors placed beside the enum and returns an expression naming that
 * array. Each Literal contributes one initializer holding its name, its value cast to
 * RTFieldOffset, and two null pointers.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.TypeDescriptorSourceElementKind;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;

public class EnumDescriptorGenerator {

	/*---------------*
	 | Static Method |
	 *---------------*/

	public static void generate(EObject eObject, CPPNode target, CPPContext context) {
		if (AbstractDescriptorGenerator.shouldBuildFor(eObject, context.generator)) {
			new EnumDescriptor(eObject, target, context).build();
		}
	}

	/*--------------*
	 | EnumLit Desc |
	 *--------------*/

	static final class EnumDescriptor extends
			AbstractDescriptorGenerator<Enumeration, CPPEnum, Literal> {

		public EnumDescriptor(EObject eObject, CPPNode target, CPPContext context) {
			super(eObject, target, context);
			// The target must be a CPPEnum; any other node makes this cast throw.
			this.cppEnum = (CPPEnum) target;
		}

		private final CPPEnum cppEnum;

		@Override
		protected CPPExpression defaultDecodeFunction() {
			return framework.RTenum_decode;
		}

		@Override
		protected CPPExpression defaultEncodeFunction() {
			return framework.RTenum_encode;
		}

		@Override
		protected CPPExpression defaultDestroyFunction() {
			return framework.RTnop_destroy;
		}

		@Override
		protected String defaultInitCode() {
			// Below code standard 10 a C-style cast is emitted; otherwise an enum Color gives
			// "*target = static_cast<Color>(0)".
			if (framework.cppCodeStandard < 10) {
				return "*target = (" + cppEnum.getName() + ")0";
			}
			return "*target = static_cast<" + cppEnum.getName() + ">(0)";
		}

		@Override
		protected String defaultDestroyCode() {
			return null;
		}

		@Override
		protected String defaultCopyCode() {
			// Enum values are copied by plain assignment.
			return "*target = *source";
		}

		@Override
		protected List<Literal> getFields() {
			List<EnumerationLiteral> umlLiterals = umlType.getOwnedLiterals();
			List<Literal> literals = new ArrayList<Literal>(umlLiterals.size());
			for (EnumerationLiteral literal : umlLiterals) {
				String name;
				// Literals with an empty trimmed name, or with descriptor generation turned off,
				// are skipped; the rest keep model order.
				if ((name = RTUtils.getTrimmedName(literal)).length() == 0) {
					continue;
				}
				CppPropertyAccessor literalAccessor = generator.newPropertyAccessor(literal);
				if (!literalAccessor.getAttributeGenerateDescriptor()) {
					continue;
				}
				literals.add(new Literal(name));
			}
			return literals;
		}

		@Override
		protected CPPExpression fieldDescriptors(List<Literal> fields) {
			String name = cppEnum.getName();
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			List<CPPExpression> values = init.getExpressions();
			for (Literal field : fields) {
				values.add(field.descriptor(framework, context.generator));
			}
			CPPVariable array;
			// The array becomes a peer of the enum in the C++ model; it goes in the header only
			// when that peer has an owning type, as with an enum nested in a class.
			CppModelUtil.addAsPeerOf(array = factory.createCPPVariable(), cppEnum);
			array.setInHeader(CppModelUtil.getOwnerType(array) != null);
			array.setInitialValue(init);
			// For enum Color the array is "rtg_Color_literals", and the returned expression uses
			// its fully qualified name.
			array.setName("rtg_" + name + "_literals");
			array.setStatic(true);
			array.setType(framework.RTFieldDescriptorArray);
			return framework.getExpression(array.getFullyQualifiedName());
		}

		@Override
		protected void setSourceElement(CPPDeclaration decl, TypeDescriptorSourceElementKind kind) {
			// An existing source element is kept; otherwise the declaration points back to the
			// enumeration's definition region.
			if (decl != null && decl.getSourceElement() == null) {
				Enumeration umlEnum = umlType;
				generator.sourceRef(decl, umlEnum, SourceElement.RegionKind.DEFINITION);
			}
		}

	}

	/*---------*
	 | Literal |
	 *---------*/

	private static final class Literal {
		private final String name;

		public Literal(String name) {
			this.name = name;
		}

		/**
		 * For literal RED this yields a four-part initializer: the name as a string, RED cast to
		 * RTFieldOffset, and two null pointers.
		 */
		public CPPExpression descriptor(CPPFramework framework, CPPGenerator generator) {
			CPPFactory factory = CPPFactory.eINSTANCE;
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			List<CPPExpression> values = init.getExpressions();
			values.add(framework.getString(name));
			values.add(offset(framework));
			values.add(framework.nullPointer);
			values.add(framework.nullPointer);
			return init;
		}

		private CPPExpression offset(CPPFramework framework) {
			// The literal's own name is what gets cast, so the offset slot carries the enumerator
			// value.
			return CppModelUtil.newCast(framework.getExpression(name), framework.RTFieldOffset,
					framework.castStyle(CPPCastStyle.STATIC));
		}
	}

}
