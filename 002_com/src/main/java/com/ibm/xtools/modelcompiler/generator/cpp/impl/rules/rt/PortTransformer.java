/*
 * Turns a capsule's behavior ports into protected C++ fields, and builds part initializers for
 * ports that redefine an inherited port with a new type. transform(Class) runs transform(Port)
 * over every owned port. Each port is checked for a valid name, an interface type and readonly,
 * static or visibility warnings. It is then skipped if it is not a behavior port, is excluded, or
 * redefines a port whose type is inherited. A redefining port becomes a reference field, and
 * initializeRedefinedPorts supplies its initializer, a cast of the inherited port located through
 * qualifiedName.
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
	 * Uses the same behavior, exclusion and redefinition filter as transform(Port), so each
	 * reference field made there gets one initializer here; a port whose type cannot be found is
	 * skipped.
	 */
	public static void initializeRedefinedPorts(org.eclipse.uml2.uml.Class umlCapsule, List<CPPPartInitializer> initializers, CPPContext ctx) {
		CPPGenerator generator = ctx.getGenerator();
		CPPTypeManager typeMgr = generator.getTypeManager();
		for(Port port : umlCapsule.getOwnedPorts()) {
			if(!port.isBehavior()) continue;
			
			if(ExclusionUtil.isExcluded(port)) continue;
			
			Port redef = RTUtils.getRedefinedPort(port);
			if(redef == null || RTUtils.typeInherited(port, redef))
				continue;
			
			CPPDataType partType = ProtocolTransformer.findPortType(port, port, typeMgr);
			if(partType == null) continue;

			// cast the inherited port to the redefined port type
			StringBuilder initExpr = new StringBuilder();
			// Builds a C-style reference cast such as "(T &)Base::p", where T is the port type's
			// fully qualified name.
			initExpr.append('(');
			initExpr.append(partType.getFullyQualifiedName());
			initExpr.append(" &)");
			initExpr.append(qualifiedName(port));

			CPPExpression expr = generator.getFramework().getExpression( initExpr.toString() );
			CPPPartInitializer partInit = CppModelUtil.newPartInitializer(port.getName(), expr );
			initializers.add( partInit );
		}
	}
	
	/**
	 * Returns the plain name when the port is its own original; otherwise returns the capsule path
	 * that CapsuleTransformer.getName gives for the original's class, plus "::" and the original
	 * port's name.
	 */
	public static String qualifiedName(Port port) {
		
		Port orig = RTUtils.originalPort(port);
		
		if( port == orig)
			return port.getName();
		
		String path = CapsuleTransformer.getName(orig.getClass_(), null,null);
		return path +"::"+orig.getName();
	}
	
	public static CPPVariable transform(Port umlPort, CPPContext ctx) {
	    CPPGenerator generator = ctx.getGenerator();
    	
    	// The name is checked and used in its trimmed form from the original port, so a redefining
    	// port gets the same field name as the port it redefines.
    	Port orig = RTUtils.originalPort(umlPort);
		String name = RTUtils.getTrimmedName(orig);
    	
    	generator.trace("Transfomring port %s", umlPort);
    	
		// Errors return null before any field exists, while warnings let the transformation
		// continue.
		if(!CppNames.isValidIdentifier(name)) {
			generator.error(umlPort, PortNLS.BadName);
			return null;
		}

	    Interface umlInterface = RTUtils.getPortInterfaceType(umlPort, umlPort);
	    if(umlInterface == null) {
	    	generator.error(umlPort, PortNLS.BadType);
	    	return null;
	    }
	    
	    if(umlPort.isReadOnly())
	    	generator.warning(umlPort, PortNLS.ReadOnly);

	    if(umlPort.isStatic())
	    	generator.warning(umlPort, PortNLS.Static);
	    
	    switch(umlPort.getVisibility()) {
	    case PUBLIC_LITERAL :
	    case PROTECTED_LITERAL :
	    	break;
	    default :
	    	generator.warning(umlPort, PortNLS.AssumeProtected);
	    }
	    
	    // Validation and warnings run before this filter, so non-behavior, excluded or
	    // type-inheriting ports are still diagnosed but get no field.
	    if(!umlPort.isBehavior()) {
	    	return null;
	    }
	    
		if(ExclusionUtil.isExcluded(umlPort)) {			
			return null;
		}
		
		Port redefined = RTUtils.getRedefinedPort(umlPort);
		// A redefinition that keeps the inherited type reuses the base capsule's field, so no
		// field is created.
		if(redefined != null && RTUtils.typeInherited(umlPort, redefined)) {
			return null;
		}

		CPPCompositeType cppCapsule = (CPPCompositeType)ctx.cppNode;
		
		CPPVariable cppPort = CppModelUtil.newField(cppCapsule, name);		

		CPPTypeManager typeFact = generator.getTypeManager();

		CPPDataType dataType = ProtocolTransformer.findPortType(umlPort, umlPort, typeFact);
	    
		generator.setDocumentation(cppPort, true, umlPort);

		// A redefining port is held by reference and bound to the inherited port by the
		// initializer from initializeRedefinedPorts.
		if(redefined != null)
			dataType = typeFact.getReference(dataType);
		
		cppPort.setType( dataType );
		// The field is protected even for a public port; any visibility other than public or
		// protected was already warned about as assumed protected.
		cppPort.setVisibility(CPPVisibility.PROTECTED);
		    
		generator.sourceRef(cppPort, umlPort);
	    
	    // The interface goes in the header include list because the field's declared type refers
	    // to it.
	    ctx.organizer.addInclude(umlInterface, Locations.InHeader);
		
	    return cppPort;
	}

	public static void transform(org.eclipse.uml2.uml.Class umlCapsule, CPPContext ctx) {
		for(Port port : umlCapsule.getOwnedPorts())
			transform(port, ctx);
	}

}
