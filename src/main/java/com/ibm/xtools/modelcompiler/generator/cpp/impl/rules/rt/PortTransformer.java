/*
 * Turns a capsule's ports into protected fields of the generated C++ class and builds part
 * initializers for redefined ports. The class-level transform visits each owned port. The per-port
 * transform checks the name and protocol, reports warnings, and makes a field only for
 * non-excluded behavior ports that redefine nothing or redefine with a type that is not inherited.
 * initializeRedefinedPorts covers that redefined case by casting the member named by qualifiedName
 * to the port's new type.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PortNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.List;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Port;

public class PortTransformer {

	/**
	 * Initializes redefined ports on a capsule.
	 */
	public static void initializeRedefinedPorts(org.eclipse.uml2.uml.Class capsule,
			List<CPPPartInitializer> initializers, CPPContext context) {

		/**
		 * Check for redefined ports and assign here. Redefined ports whose type is inherited are
		 * skipped.
		 */
		CPPGenerator generator = context.getGenerator();
		CPPTypeManager types = generator.getTypeManager();
		capsule.getOwnedPorts().forEach(port -> {
			if (port.isBehavior() && !ExclusionUtil.isExcluded(port)) {
				Port redefinedPort = RTUtils.getRedefinedPort(port);
				// Only redefinitions whose type is not inherited get an initializer, the same case
				// in which transform gives the field a reference type.
				if (redefinedPort != null && !RTUtils.typeInherited(port, redefinedPort)) {
					CPPDataType type = ProtocolTransformer.findPortType(port, port, types);
					// A port whose type cannot be found gets no initializer, and nothing is
					// reported.
					if (type != null) {
						// For port p of type T redefining a port owned by class Base, the text is
						// "(T &)Base::p", with T fully qualified and Base the name
						// CapsuleTransformer gives that class.
						StringBuilder init = new StringBuilder();
						init.append('(');
						init.append(type.getFullyQualifiedName());
						init.append(" &)");
						init.append(qualifiedName(port, generator));
						CPPExpression expr = generator.getFramework().getExpression(init.toString());
						initializers.add(CppModelUtil.newPartInitializer(port.getName(), expr));
					}
				}
			}
		});
	}

	public static String qualifiedName(Port port, CPPGenerator generator) {
		Port original = RTUtils.originalPort(port);
		// When the original port is a different object, the name is qualified with the generated
		// name of the class that owns the original. Otherwise the plain name is used.
		if (port != original) {
			return CapsuleTransformer.getName(original.getClass_(), null, generator) + "::" + original.getName();
		}
		return port.getName();

	}

	/**
	 * Adds attribute for port data.
	 */
	public static CPPVariable transform(Port port, CPPContext context) {
		CPPGenerator generator = context.getGenerator();
		Port originalPort = RTUtils.originalPort(port);
		// The field takes the original port's trimmed name, so a redefining port keeps the name it
		// redefines.
		String name = RTUtils.getTrimmedName(originalPort);
		generator.trace("Transfomring port %s", port);

		// A bad name or a missing protocol is an error that stops before any warning is reported.
		if (!CppNames.isValidIdentifier(name)) {
			generator.error(port, PortNLS.BadName);
			return null;
		}

		Interface protocol = RTUtils.getPortInterfaceType(port, port);
		if (protocol == null) {
			generator.error(port, PortNLS.BadType);
			return null;
		}

		// A read-only or static port only draws a warning, and the field is still made.
		if (port.isReadOnly()) {
			generator.warning(port, PortNLS.ReadOnly);
		}
		if (port.isStatic()) {
			generator.warning(port, PortNLS.Static);
		}

		// Any visibility but public or protected draws a warning. Every field created is protected
		// anyway.
		switch (port.getVisibility()) {
		case PUBLIC_LITERAL:
		case PROTECTED_LITERAL:
			break;

		default:
			generator.warning(port, PortNLS.AssumeProtected);
		}

		// Non-behavior and excluded ports still go through the checks and warnings above but get
		// no field.
		if (!port.isBehavior()) {
			return null;
		}

		if (ExclusionUtil.isExcluded(port)) {
			return null;
		}

		// if inherited port, ignore the redefinition, since
		// the inherited will be added
		Port redefinedPort = RTUtils.getRedefinedPort(port);
		if (redefinedPort != null && RTUtils.typeInherited(port, redefinedPort)) {
			return null;
		}

		CPPCompositeType target = (CPPCompositeType) context.cppNode;
		CPPVariable field = CppModelUtil.newField(target, name);
		CPPTypeManager typeManager = generator.getTypeManager();
		CPPDataType type = ProtocolTransformer.findPortType(port, port, typeManager);
		generator.setDocumentation(field, true, port);
		// A redefining port at this point has a type that is not inherited. Its field becomes a
		// reference to the found type, which initializeRedefinedPorts casts to.
		if (redefinedPort != null) {
			type = typeManager.getReference(type);
		}
		field.setType(type);
		field.setVisibility(CPPVisibility.PROTECTED);
		generator.sourceRef(field, port);

		// The protocol's header is included only when a field is actually created.
		context.organizer.addInclude(protocol, Locations.InHeader);
		return field;
	}

	public static void transform(org.eclipse.uml2.uml.Class element, CPPContext capsuleContext) {
		// Results are discarded. Failures have already been reported through the generator.
		element.getOwnedPorts().forEach(cappedPort -> transform(cappedPort, capsuleContext));
	}
}
