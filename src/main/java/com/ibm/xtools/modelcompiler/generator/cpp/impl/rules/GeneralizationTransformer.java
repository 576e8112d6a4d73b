package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DependencyNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.EnumerationNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ProtocolNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;

/**
 * This class transforms generalization elements.
 */
public class GeneralizationTransformer
{
    /**
     * Generator providing the corresponding services.
     */
    final CPPGenerator generator;

    /**
     * The context.
     */
    final CPPContext context;

    /**
     * The parent in the Generalization.
     */
    final Classifier general;

    /**
     * The Generalization relationship.
     */
    final Generalization generalization;

    /**
     * The child in the Generalization.
     */
    final Classifier specific;

    /**
     * Type manager providing lookup and creation services for C++ types
     */
    final CPPTypeManager types;

    /**
     * Constructor.
     * 
     * @param gen generalization to transform.
     * @param ctx context.
     */
    public GeneralizationTransformer(Generalization gen, CPPContext ctx)
    {
        // The context's generator supplies all services, including the type manager.
        context = ctx;
        generator = context.generator;
        generalization = gen;
        general = gen.getGeneral();
        specific = gen.getSpecific();
        types = context.generator.getTypeManager();
    }

    /**
     * Build the C++ class generalization.
     */
    public void build()
    {
        // A missing general only warns, while a leaf general is an error. Either way nothing is
        // generated.
        if (general == null)
        {
            generator.warning(generalization, TransformNLS.MissingGeneral);
            return;
        }
        if (general.isLeaf())
        {
            generator.error(generalization, TransformNLS.ExtendLeaf);
            return;
        }
        // Capsule and protocol checks come before the Class/Interface test, so those kinds take
        // their own path even if they are also Class instances.
        if (RTUtils.isCapsule(specific))
        {
            capsuleGeneralization();
        }
        else if (RTUtils.isProtocol(specific))
        {
            protocolGeneralization();
        }
        else if ((specific instanceof org.eclipse.uml2.uml.Class) || (specific instanceof Interface))
        {
            classGeneralization();
        }
        else if (specific instanceof Enumeration)
        {
            generator.warning(generalization, EnumerationNLS.Generalization);
        }
        else
        {
            generator.warning(generalization, ClassNLS.IgnoredGeneral);
        }
    }

    /**
     * Build generalizations between capsules.
     */
    void capsuleGeneralization()
    {
        if (!RTUtils.isCapsule(general))
        {
            generator.error(generalization, CapsuleNLS.BadGeneral);
        }
        else
        {
            inherit();
        }
    }

    /**
     * Build generalizations for Class and Interface.
     */
    void classGeneralization()
    {
        CppPropertyAccessor accessor = generator.newPropertyAccessor(specific);
        // A classifier generated as a typedef cannot take a base class, so the generalization is
        // dropped with a warning.
        if (accessor.isTypedef())
        {
            generator.warning(generalization, ClassNLS.IgnoredGeneral);
        }
        else
        {
            inherit();
        }
    }

    /**
     * Make sure the generalization includes its general class.
     */
    void include()
    {
        // The general is included in the header because the base class must be complete where the
        // derived class is declared.
        context.organizer.addInclude(general, Locations.InHeader);
    }

    /**
     * Make the general an inheritance base of the specific type.
     */
    void inherit()
    {
        include();
        // If either type is not found, or the target is not a composite, the three-argument
        // inherit adds nothing.
        CPPDataType target = types.findType(specific);
        CPPDataType base = types.findType(general);
        inherit(target, base, false);
    }

    /**
     * Add one of the basic protocol inheritance combinations. A protocol inherites either in as
     * base as both base and dependency.
     * 
     * @param target specific protocol.
     * @param source general protocol.
     * @param base indication to generate base.
     */
    void inherit(Collaboration target, Collaboration source, boolean base)
    {
        // Both protocols resolve to the same variant, base or not. Protocol inheritance always
        // passes true, so it is never virtual.
        CPPDataType type1 = ProtocolTransformer.findPortType(target, base, types);
        CPPDataType type2 = ProtocolTransformer.findPortType(source, base, types);
        inherit(type1, type2, true);
    }

    /**
     * Add inheritance to a specified base.
     * 
     * @param target the class being derived.
     * @param base the base class.
     * @param protocol flag indicating we base to a the _Base part of a protocol.
     */
    void inherit(CPPDataType target, CPPDataType base, boolean protocol)
    {
        // A missing base or non-composite target is skipped without a diagnostic.
        if (base != null && (target instanceof CPPCompositeType))
        {
            CPPCompositeType cl = (CPPCompositeType) target;
            CPPFactory factory = CPPFactory.eINSTANCE;
            CppPropertyAccessor accessor = generator.newPropertyAccessor(generalization);
            CPPInheritance inh = factory.createCPPInheritance();
            // Instance arguments make the base a template instantiation. The whole string is one
            // literal binding, e.g. "int, 4" gives Base<int, 4>.
            String params = accessor.getInstanceArguments();
            // The source reference points at the general classifier, not the generalization.
            generator.sourceRef(inh, general);
            if (params == null)
            {
                inh.setBase(base);
            }
            else
            {
                CPPTemplateParameterBinding tpa = factory.createCPPTemplateParameterBinding();
                tpa.setValueLiteral(params);
                CPPTemplateInstantiation ti = factory.createCPPTemplateInstantiation();
                ti.setBasicType(base);
                ti.getTemplateActuals().add(tpa);
                inh.setBase(ti);
            }
            if (accessor.isVirtual())
            {
                // Virtual inheritance is refused for protocol bases, with a warning instead.
                if (protocol)
                {
                    generator.warning(generalization, DependencyNLS.VirtualBase);
                }
                else
                {
                    inh.setVirtual(true);
                }
            }
            // Visibility and the virtual flag both come from the generalization's own properties.
            inh.setVisibility(accessor.getVisibility());
            generator.setDocumentation(inh, generalization);
            cl.getBases().add(inh);
        }
    }

    /**
     * Build generalizations between protocols which include inheritance as a base class and service
     * dependency including the definition of the relevant _Base protocols..
     */
    void protocolGeneralization()
    {
        if (!RTUtils.isProtocol(general))
        {
            generator.error(generalization, ProtocolNLS.BadGeneral);
        }
        else
        {
            // One protocol generalization yields two inheritance edges, base and non-base, built
            // from the same generalization properties.
            include();
            Collaboration specific = (Collaboration) this.specific;
            Collaboration general = (Collaboration) this.general;
            inherit(specific, general, true);
            inherit(specific, general, false);
        }
    }
}
