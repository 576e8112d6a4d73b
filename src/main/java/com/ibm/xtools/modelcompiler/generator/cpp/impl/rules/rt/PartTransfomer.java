/*
 * Adds a protected field to the C++ class being generated for each capsule role a capsule owns.
 * The static transform builds an instance that holds the context, the capsule and the context's
 * generator, and generate then walks the capsule's owned attributes. Each capsule role is handed
 * to createTarget, and its result, including any null, is ignored.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PropertyNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class PartTransfomer {

	public static void transform(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
		new PartTransfomer(capsule, context).generate();
	}

	public PartTransfomer(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
		this.context = context;
		this.capsule = capsule;
		this.generator = context.getGenerator();
	}

	final CPPContext context;

	final org.eclipse.uml2.uml.Class capsule;

	final CPPGenerator generator;

	void generate() {
		capsule.getOwnedAttributes().forEach(attr -> {
			if (RTUtils.isCapsuleRole(attr)) {
				generator.trace("Transforming part %s for capsule %s", attr, capsule);
				createTarget(attr);
			}
		});
	}

	/**
	 * Adds new field to hold part.
	 */
	CPPVariable createTarget(Property property) {

		// Derived parts get no field: a warning is reported and null returned.
		if (property.isDerived()) {
			generator.warning(property, PropertyNLS.Derived);
			return null;
		}

		String name = RTUtils.getTrimmedName(property);
		// A trimmed name that is not a valid C++ identifier is an error, and no field is made.
		if (!CppNames.isValidIdentifier(name)) {
			generator.error(property, PropertyNLS.BadName);
			return null;
		}

		// skip if inherited
		if (RTUtils.getRedefinedProperty(property) != null) {
			return null;
		}

		// Only a class-typed part adds a forward declaration, placed in the body. The field never
		// uses this type.
		Type type = RedefPropertyUtil.getType(property, property);
		if (type instanceof org.eclipse.uml2.uml.Class) {
			context.organizer.addFwCapsule(type, Locations.InBody);
		}

		// context.cppNode must be a CPPCompositeType, or the cast throws ClassCastException. Every
		// part field gets the framework's RTActorRef type, whatever the part's own type is.
		CPPVariable field = CppModelUtil.newField((CPPCompositeType) context.cppNode, name);
		field.setType(generator.getFramework().RTActorRef);
		field.setVisibility(CPPVisibility.PROTECTED);
		generator.sourceRef(field, property);

		return field;
	}
}
