/*
 * Builds the type descriptor for a UML interface whose C++ mapping is a composite type, once
 * shouldBuildFor accepts the element. The nested generator fills in the hooks of
 * AbstractDescriptorGenerator: structure encode and decode functions, a no-op destroy function,
 * and a base type and super descriptor taken from the interface's first general. A missing super
 * descriptor is reported as an error, and the inherited default is used.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DescriptorNLS;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;

/**
 * Type descriptor of an interface. An interface is abstract, so its descriptor can neither create
 * nor copy instances; it describes the type and its first general interface.
 */
public class InterfaceDescriptorGenerator {

	/**
	 * Element type Interface and target CPPCompositeType; the third type argument is left as
	 * Object.
	 */
	private static final class InterfaceDescriptor extends AbstractDescriptorGenerator<Interface, CPPCompositeType, Object> {

		public InterfaceDescriptor(EObject eObject, CPPNode target, CPPContext context) {
			super(eObject, target, context);
		}

		@Override
		protected CPPExpression defaultDecodeFunction() {
			return framework.RTstruct_decode;
		}

		@Override
		protected CPPExpression defaultEncodeFunction() {
			return framework.RTstruct_encode;
		}

		@Override
		protected String defaultDestroyCode() {
			return null;
		}

		@Override
		protected CPPExpression defaultDestroyFunction() {
			return framework.RTnop_destroy;
		}

		@Override
		protected CPPDataType getCppSuper() {
			List<Classifier> generals = umlType.getGenerals();
			// Only the first general becomes the C++ super type; any further generals are ignored
			// here, and an interface with no generals has none.
			return generals.isEmpty() ? null : types.findType(generals.get(0));
		}

		@Override
		protected CPPExpression getSuperDescriptor() {
			List<Classifier> generals = umlType.getGenerals();
			// The extra null test covers a generals list whose first entry is null, which then
			// goes straight to the inherited default.
			if (!generals.isEmpty() && generals.get(0) != null) {
				Classifier general = generals.get(0);
				CPPExpression descriptor = DescriptorUtil.getDescriptor(general, generator);
				if (descriptor != null) {
					return descriptor;
				}
				// The error is reported against this interface, not the general, and naming the
				// general by its trimmed name; the inherited default descriptor is still returned
				// below.
				generator.error(umlType, NLS.bind(DescriptorNLS.NoSuperDescriptor, RTUtils.getTrimmedName(general)));
			}
			return super.getSuperDescriptor();
		}
	}

	public static void generate(Interface element, CPPDataType type, CPPContext context) {
		// Non-composite mappings, such as a null type, get no descriptor.
		if (type instanceof CPPCompositeType && AbstractDescriptorGenerator.shouldBuildFor(element, context.generator)) {
			new InterfaceDescriptor(element, type, context).build();
		}
	}
}
