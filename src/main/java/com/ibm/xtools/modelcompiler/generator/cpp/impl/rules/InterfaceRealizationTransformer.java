/*
 * Turns a UML interface realization into a C++ base-class entry of the implementing classifier's
 * composite type. It checks that both ends exist and that the implementing classifier is not a
 * typedef, warning and stopping otherwise. It then looks up the C++ types of both ends and adds a
 * header include for the contract. It creates an inheritance whose virtual flag and visibility
 * come from the realization's own properties. Each successful call appends one base, so
 * transforming the same realization twice adds it twice.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;

/**
 * This class transforms interface realizations: the realized interface becomes a base class of the
 * implementing class, public unless the realization says otherwise.
 */
public class InterfaceRealizationTransformer
{
    public void transform(InterfaceRealization realization, CPPContext context)
    {
        CPPGenerator generator = context.generator;
        Interface contract = realization.getContract();
        BehavioredClassifier implementing = realization.getImplementingClassifier();
        // A realization missing either its contract or its implementing classifier yields only the
        // MissingGeneral warning.
        if (contract == null || implementing == null)
        {
            generator.warning(realization, TransformNLS.MissingGeneral);
            return;
        }
        // A typedef has no class body to add bases to, so the realization is dropped with a
        // warning.
        if (generator.newPropertyAccessor(implementing).isTypedef())
        {
            generator.warning(realization, ClassNLS.IgnoredGeneral);
            return;
        }
        CPPDataType target = generator.getTypeManager().findType(implementing);
        CPPDataType base = generator.getTypeManager().findType(contract);
        // No warning here: an unmapped contract or a non-composite implementing type just produces
        // nothing.
        if (base == null || !(target instanceof CPPCompositeType))
        {
            return;
        }
        // The include goes in the header because a base class must be complete where the derived
        // class is declared.
        context.organizer.addInclude(contract, Locations.InHeader);
        CppPropertyAccessor accessor = generator.newPropertyAccessor(realization);
        CPPInheritance inh = CPPFactory.eINSTANCE.createCPPInheritance();
        generator.sourceRef(inh, contract);
        inh.setBase(base);
        inh.setVirtual(accessor.isVirtual());
        CPPVisibility visibility = accessor.getVisibility();
        // Example: UNSPECIFIED becomes PUBLIC, while an explicit PROTECTED or PRIVATE is kept as
        // is.
        inh.setVisibility(visibility == CPPVisibility.UNSPECIFIED ? CPPVisibility.PUBLIC : visibility);
        generator.setDocumentation(inh, realization);
        ((CPPCompositeType) target).getBases().add(inh);
    }
}
