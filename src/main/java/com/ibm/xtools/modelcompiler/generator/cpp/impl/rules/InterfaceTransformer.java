package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.TemplateBinding;

/**
 * We transform interfaces to C++ as follows:
 * <ul>
 * <li>If the interface has template bindings or the typedef property is set,
 * we create a typedef; otherwise we create a composite type.</li>
 * <li>Template formals of the interface are added to the composite type.</li>
 * <li>Generate a public virtual destructor if requested and the interface has
 * no destructor operation of its own.</li>
 * </ul>
 */
public class InterfaceTransformer {
    protected final CPPGenerator generator;
    protected final CPPContext context;
    protected final CPPTransformerUML transformer;

    /**
     * Basic constructor
     * 
     * @param transformer the containing transformer
     * @param context transformation context
     */
    public InterfaceTransformer(CPPTransformerUML transformer, CPPContext context) {
        this.generator = transformer.generator;
        this.context = context;
        this.transformer = transformer;
    }

    /**
     * Creates a C++ type for the given interface.
     * 
     * @param generator
     * @param iFace An uml Interface
     * @return A CPP data type for the target interface
     */
    public static CPPDataType createType(CPPGenerator generator, Interface iFace) {
        final CPPFactory cFactory = CPPFactory.eINSTANCE;
        final CPPDataType result;
        // Template bindings force a typedef even when the typedef property is unset; the property
        // is only consulted for unbound interfaces.
        if (!iFace.getTemplateBindings().isEmpty()) {
			result = cFactory.createCPPTypedef();
        } else {
        	
        	CppPropertyAccessor helper = generator.newPropertyAccessor(iFace);

        	if (helper.isTypedef())
        	{
        		CPPTypedef cppTypedef = cFactory.createCPPTypedef();
        		result = cppTypedef;
        	}
        	else
        	{
    			CPPCompositeType comp = cFactory.createCPPCompositeType();
    			comp.setKind(helper.getClassKind());

    			TemplateFormalsGenerator.addTemplateFormals(generator, comp, iFace);

    			result = comp;
        	}
        }

        CPPGenUtils.setName(result, iFace);

        CppPropertyAccessor helper2 = generator.newPropertyAccessor(iFace);
        // Only composite types get a destructor; typedefs never do.
        if (result instanceof CPPCompositeType && helper2.generateDestructor()) {
			addDestructor((CPPCompositeType) result, iFace);
		}

        generator.sourceRef(result, iFace);

        return result;
    }

    /**
     * Add a public virtual destructor unless the interface already declares one
     * 
     * @param type target C++ classifier
     * @param iFace source interface
     */
    static void addDestructor(CPPCompositeType type, Interface iFace) {
    	if ((iFace != null) && (type != null)) {

    		for (Operation oldOper : iFace.getOwnedOperations()) {
    			final String nm = oldOper.getName();
    			// Any owned operation whose name starts with '~' and has at least one more
    			// character counts as a user destructor, so none is added; a bare "~" does not
    			// count.
    			if ((nm != null) && (nm.length() > 1) && (nm.charAt(0) == '~'))
    				return;
    		}

    		CPPFunction func = CppModelUtil.newDestructor(type);
    		// (just like an empty constructor)
    		func.setBody(CPPFactory.eINSTANCE.createCPPCompositeStatement());
    		func.setInHeader(true);
    		func.setInlineKind(CPPInlineKind.INSIDE_CLASS);
    		// Virtual so that deleting an implementing object through an interface pointer runs
    		// the derived destructor.
    		func.setVirtual(true);
    		func.setVisibility(CPPVisibility.PUBLIC);

    		type.getTypeMembers().add(func);
    	}
    }

	/**
	 * Appeal to the type manager to find/create a context-specific type object.
	 * 
	 * @param type The current Interface
	 * @return A corresponding CPP data type
	 */
    CPPDataType findTarget(Interface type) {
    	String name = RTUtils.getTrimmedName(type);

		// Invalid names are reported and yield null, so the type manager is never asked for them.
		if (!CppNames.isValidIdentifier(name))
		{
			generator.error(type, CppTransformNLS.BadName);
			return null;
		}

		return generator.getTypeManager().findType(type);

    }

	/**
	 * The baseline work of building the shape of the target of this
	 * interface.
	 * @param iFace
	 * @param result
	 */
	void updateTarget(Interface iFace, CPPDataType result) {
		
        final CPPTypeManager typeMgr = context.generator.getTypeManager();

    	// inline? privacy? in a body? documented, deprecated etc. etc.

		CppPropertyAccessor helper = generator.newPropertyAccessor(iFace);

		transformer.addPrefaceAndEnding(helper, context);

		if (result instanceof CPPCompositeType)
		// only the interfaces without any templatebindings will be transformed to CPPCompositeType
		{
			processCompositeType((CPPCompositeType) result, iFace, helper);
		}
		else if (context.cppNode instanceof CPPTypedef)
		// interfaces with templatebindings or the typedef property are transformed to CPPTypedef
		{
			processTypedef(result, iFace, helper, typeMgr);
		}

	}

	void processTypedef(CPPNode result, Interface iFace, CppPropertyAccessor helper, final CPPTypeManager typeMgr) {

		CPPTypedef type = (CPPTypedef) result;

		ClassTransformer helper2 = new ClassTransformer(transformer, context);

		// When no class is to be generated, the typedef stays out of the header and its target
		// type is not set.
		if (!helper.generateClass()) {
			type.setInHeader(false);
		} else {

			CPPDataType target = null;
			List<TemplateBinding> bindings = iFace.getTemplateBindings();
			int numBindings = bindings.size();
			// Without bindings the typedef came from the property, so the implementation type name
			// must be given.
			if (numBindings == 0) {
				String implName = helper.getImplementationType();
				if (implName == null) {
					// Returning here skips setting the container, documentation and includes, so
					// the typedef is left without them.
					context.generator.error(iFace, ClassNLS.NoImpl);
					return;
				}
				target = typeMgr.findNative(implName, iFace);
			} else {
				// Only the first binding is instantiated; any further bindings are reported and
				// ignored.
				if (numBindings > 1) {
					context.generator.warning(iFace, TemplateNLS.Bindings);
				}

				target = helper2.buildInstantiation(bindings.get(0));
				
			}
			type.setType(target);
		}

		transformer.setContainer(type, iFace, context);

		generator.setDocumentation(type, true, iFace);
		type.setInBody(false);
		Classifier basicClass = ClassTransformer.getBasicClassifier(type.getType());
		// The classifier behind the typedef target is included in the header so the typedef can
		// name it.
		if (null != basicClass)
			context.organizer.addInclude(basicClass, Locations.InHeader);
	}

	void processCompositeType(CPPCompositeType type, Interface iFace, CppPropertyAccessor helper) {

        type.setInBody(helper.generateClass());

        // Header placement follows the body flag, so a composite that is not generated is in
        // neither.
        type.setInHeader(type.isInBody());

        context.generator.setDeprecated(type, helper);

        transformer.setContainer(type, iFace, context);

        context.generator.setDocumentation(type, true, iFace);

 		// segments and properties
		ClassTransformer.addUserDeclarations(context.generator, type.getTypeMembers(), helper);
	}

    /**
     * Primary class transformation method.
     * 
     * @param iFace A UML interface
     * @return An annotated CPP tree corresponding to the given interface
     */
    public CPPDataType transform(Interface iFace) {
        CPPDataType result = findTarget(iFace);
        // A null target means the name was rejected; callers must handle the null result.
        if (result != null)
            updateTarget(iFace, result);

        return result;
    }
}
