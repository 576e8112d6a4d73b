/*
 * Turns a UML-RT capsule into the C++ descriptor data and follow-routing code that its generated
 * actor class carries, by adding elements to the C++ model held by the context. The transform
 * entry creates a Builder that first emits the RTActorClass peer variable (super class, name,
 * version, relays, creator) and then the protected static rtg_class RTActorInfo with its
 * getActorData getter, covering states, parts, behavior ports, local bindings and fields. Both
 * phases use one StructureAnalyzer and fill shared maps of connector-end budgets and relay ids, so
 * local bindings claim index ranges before the trace pass does. Finally connectors become directed
 * Trace objects, which are sorted and emitted as switch-based _followInV and _followOutV overrides
 * that map a port id and index to the peer end, or else defer to the super class.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.eval.IConstantEvaluator;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.PortOperations;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.FieldInfo;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PortNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Holds only nested helpers and one static entry point with no static state; every call to
 * transform works on a fresh Builder, so nothing carries over between capsules.
 */
public class CapsuleStructureTransformer {

    /**
     * Result of reserving index ranges for one connector: mult consecutive indices starting at
     * aStart on the first end and at zStart on the second. The constructor takes mult first,
     * unlike the field order, so callers must pass (mult, aStart, zStart).
     */
    static final class BindingGroup {
        public final int aStart;
        public final int mult;
        public final int zStart;

        BindingGroup(int mult, int aStart, int zStart) {
            this.aStart = aStart;
            this.mult = mult;
            this.zStart = zStart;
        }
    }

    /**
     * Counts how many instance indices of one connector end have been handed out, against a limit
     * fixed when the budget is created.
     */
    static final class Budget {
        final int limit;
        int nextIndex;

        public Budget(int limit) {
            this.limit = limit;
            this.nextIndex = 0;
        }

        /**
         * Returns the current offset and advances it without checking the limit, so callers
         * compare with available() first; with a limit of 4, allocate(3) returns 0 and leaves 1
         * available, and a following allocate(1) returns 3.
         */
        public int allocate(int mult) {
            int offset = nextIndex;
            nextIndex += mult;
            return offset;
        }

        public int available() {
            return limit - nextIndex;
        }
    }

    /**
     * Holds everything needed to transform one capsule: the target actor type from the context,
     * services from the generator, and mutable maps filled as generation proceeds. Its build steps
     * share these maps, so their order matters.
     */
    static final class Builder {
        final CPPCompositeType actor;
        final StructureAnalyzer analyzer;
        final org.eclipse.uml2.uml.Class capsule;
        final CPPContext context;
        final IConstantEvaluator evaluator;
        final CPPFactory factory;
        final CPPFramework framework;
        /**
         * Capsules whose relay ids are already registered; computeInterface uses it to analyze
         * each capsule at most once, even when it is reached through several super chains or
         * connectors.
         */
        final Set<org.eclipse.uml2.uml.Class> knownInterfaces;
        final CPPGenerator generator;
        /**
         * One Budget per connector end, created lazily by getBudget; addLocalBindings and
         * getTraces both draw from it, so ranges given to earlier connectors reduce what later
         * connectors may use.
         */
        final Map<ConnectorData.End, Budget> portBudget;
        /**
         * Maps each relay port to its index in the relay list of the capsule analyzed for it;
         * filled by computeInterface and read by computeRelayId and by TraceEnd construction.
         */
        final Map<Port, Integer> relayIds;
        final CPPTypeManager types;
        final boolean isAbstractCapsule;
        final boolean isNewCodGenStd;
        /**
         * Owning node of the capsule, consulted by roleFactory for a node-level capsule factory
         * property.
         */
        final Node node;

        /**
         * All collaborators come from the context's generator; the analyzer is created up front,
         * while relay ids, budgets and known interfaces start empty.
         */
        public Builder(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
            this.context = context;
            generator = context.getGenerator();
            // The context node must already be the composite type generated for this capsule; the
            // cast fails otherwise.
            actor = (CPPCompositeType) context.cppNode;
            this.capsule = capsule;
            analyzer = new StructureAnalyzer(capsule, generator);
            evaluator = generator.getConstantEvaluator();
            factory = CPPFactory.eINSTANCE;
            framework = generator.getFramework();
            knownInterfaces = new HashSet<org.eclipse.uml2.uml.Class>();
            portBudget = new HashMap<ConnectorData.End, Budget>();
            relayIds = new HashMap<Port, Integer>();
            types = generator.getTypeManager();
            node = generator.getOwningNode(capsule);
            isNewCodGenStd = generator.isNewCPPCodeGenStd();
            isAbstractCapsule = generator.isAbstract(capsule);
        }

        /**
         * Appends a count and an array telling which protocol classes each relay of a part is
         * connected to. Each usage entry yields one { relayId, &Protocol::rt_class } pair per
         * stored port type, so the count is the number of pairs, not relays: a relay bound to two
         * different protocol types adds two pairs. Pairs follow ascending relay id because
         * computeUsage returns a TreeMap, and the array goes into the body preamble as static
         * rtg_bindings_<part>.
         */
        void addBindings(Property part, Map<Integer, InterfaceUse> usage, List<CPPExpression> list) {
            // A part with no usage gets count 0 and a null pointer, and no array is emitted.
            if (usage.isEmpty()) {
                addEmpty(list);
                return;
            }
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            for (Map.Entry<Integer, InterfaceUse> entry : usage.entrySet()) {
                CPPExpression id = value(entry.getKey());
                InterfaceUse use = entry.getValue();
                for (CPPDataType type : use.getPortTypes()) {
                    // description-- { id, address of type's protocol class }
                    CPPCompositeExpression binding = factory.createCPPCompositeExpression();
                    List<CPPExpression> bindingBody = binding.getExpressions();
                    bindingBody.add(id);
                    bindingBody.add(protocolDescriptorAddress(type));
                    body.add(binding);
                }
            }
            // static RTBindingDescriptor rtg_bindings_X[ ] = { ... };
            CPPVariable array = factory.createCPPVariable();
            array.setInHeader(false);
            array.setInitialValue(init);
            array.setName("rtg_bindings_" + part.getName()); //$NON-NLS-1$
            array.setStatic(true);
            array.setType(framework.RTBindingDescriptorArray);
            context.addPreamble(array);
            // int count
            list.add(value(body.size()));
            // RTBindingDescriptorArray rtg_bindings_X
            list.add(framework.getExpression(array.getFullyQualifiedName()));
        }

        /**
         * Stands in for an absent count-and-array pair as 0 followed by a null pointer, so later
         * positional initializer values stay aligned.
         */
        void addEmpty(List<CPPExpression> list) {
            list.add(value(0));
            list.add(nullPointer());
        }

        /**
         * The count and array both come from the generator's described fields for this capsule; an
         * empty list gives 0 and a null pointer.
         */
        void addFields(List<CPPExpression> list) {
            List<FieldInfo> fields = generator.getDescribedFields(capsule, context.cppNode, context);
            list.add(value(fields.size()));
            list.add(fieldDescriptors(fields));
        }

        /**
         * Appends one guarded branch to a follow switch case: when the incoming index is below the
         * end of the source range, the branch maps it onto the sink end and returns. The source
         * range is [source.start, source.start + multiplicity), and the sink index is the incoming
         * index shifted by sink.start - source.start. The guard tests only the upper bound, so
         * lower indices are expected to have been taken by an earlier branch of the same case.
         */
        void addFollowTrace(Trace trace, List<CPPStatement> body) {
            TraceEnd sink = trace.sink;
            int start = trace.source.start;
            int limit = start + trace.multiplicity;
            // check for multiplicity difference between source & sink ends
            start = sink.start - start;
            // Example: source.start 2 with multiplicity 3 gives limit 5 and offset 2; if the sink
            // starts at 4 but its end has only 6 instances, excess is 4 + 3 - 6 = 1, a warning is
            // issued and limit drops to 4, so only source indices 2 and 3 are followed, to sink
            // indices 4 and 5.
            int excess = sink.getMultiplicity(capsule, evaluator);
            excess = sink.start + trace.multiplicity - excess;
            if (excess > 0) {
                generator.warning(sink.port, CapsuleNLS.ConnectorMultiplicity);
                limit -= excess;
                // Only a non-positive end bound suppresses the branch completely.
                if (limit <= 0) {
                    return;
                }
            }
            String adjustedIndex = framework.Follow_index.getName();
            // Builds the sink index expression from the Follow_index parameter name, e.g. "<index>
            // + 2" for offset 2 or "<index> - 1" for offset -1; with offset 0 the bare name is
            // used.
            if (start != 0) {
                StringBuilder buffer = new StringBuilder(adjustedIndex);
                if (start > 0) {
                    buffer.append(" + ").append(start); //$NON-NLS-1$
                } else {
                    buffer.append(" - ").append(-start); //$NON-NLS-1$
                }
                adjustedIndex = buffer.toString();
            }
            RoleData sinkRole = sink.roleData;
            CPPStatement action;
            // Three sink kinds: an end on a part delegates to that part's _followIn with the sink
            // relay id; an end on a non-behavior port of this capsule's border (or one without
            // port data) delegates outward through _followOut; a behavior port of this capsule
            // ends the search by filling rtg_end with the port member and index and returning 1.
            if (sinkRole != null) {
                // _followIn( end, portId, index );
                StringBuilder buffer = new StringBuilder(64);
                buffer.append(sinkRole.getElementName());
                buffer.append("._followIn( rtg_end, "); //$NON-NLS-1$
                buffer.append(sink.relayId);
                buffer.append(", "); //$NON-NLS-1$
                buffer.append(adjustedIndex);
                buffer.append(" )"); //$NON-NLS-1$
                action = newReturn(buffer.toString());

            } else if (!sink.portIsBehavior()) {
                // _followOut( end, compId, portId, index );
                StringBuilder buffer = new StringBuilder(64);
                buffer.append("_followOut( rtg_end, "); //$NON-NLS-1$
                buffer.append(sink.relayId);
                buffer.append(", "); //$NON-NLS-1$
                buffer.append(adjustedIndex);
                buffer.append(" )"); //$NON-NLS-1$
                action = newReturn(buffer.toString());

            } else {
                //   { 
                //     rtg_end.port = &member;
                //     rtg_end.index = index;
                //     return 1;
                //   }
                CPPCompositeStatement block = factory.createCPPCompositeStatement();
                List<CPPStatement> blockBody = block.getBody();
                // rtg_end.port = &member;
                CPPBinary assign = factory.createCPPBinary();
                assign.setLeft(framework.getExpression("rtg_end.port")); //$NON-NLS-1$
                assign.setOperator("="); //$NON-NLS-1$
                // The port member is addressed by the UML port's name.
                assign.setRight(framework.getAddress(sink.port.getName()));
                blockBody.add(CppModelUtil.newExpressionStatement(assign));
                // rtg_end.index = index;
                assign = factory.createCPPBinary();
                assign.setLeft(framework.getExpression("rtg_end.index")); //$NON-NLS-1$
                assign.setOperator("="); //$NON-NLS-1$
                assign.setRight(framework.getExpression(adjustedIndex));
                blockBody.add(CppModelUtil.newExpressionStatement(assign));
                // return 1;
                blockBody.add(newReturn("1")); //$NON-NLS-1$
                action = block;
            }
            body.add(followIf(limit, action));
        }

        /**
         * One interface descriptor { relay name, bindings per part instance }; a null name becomes
         * a null pointer, which is how gap entries are written.
         */
        void addInterfaceUsage(int multiplicity, String relayName, List<CPPExpression> list) {
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            // AtomicString name
            body.add(value(relayName));
            // int bindings
            body.add(value(multiplicity));
            list.add(init);
        }

        /**
         * Appends the interface descriptor count and array for a part, positioned by relay id.
         * Each entry's multiplicity is the relay's summed connector multiplicity divided by the
         * part's upper limit, i.e. per instance: 6 bindings on a part of multiplicity 3 give 2,
         * and integer division turns 5 into 1. Entries that come out at 0 or less are skipped.
         */
        void addInterfaceUsage(Property part, Map<Integer, InterfaceUse> usage, List<CPPExpression> list) {
            int partMult;
            // The part's upper limit is evaluated only when usage is non-empty; a non-positive
            // limit yields the empty pair, which also keeps the division below from dividing by
            // zero.
            if (!usage.isEmpty() && ((partMult = IConstantEvaluator.getUpperLimit(capsule, part, evaluator)) > 0)) {
                // { 
                //   { /* interface desc 1 */ }, 
                //      ...,
                //   { /* interface desc N */ }
                // }
                CPPCompositeExpression init = factory.createCPPCompositeExpression();
                List<CPPExpression> body = init.getExpressions();
                int lastId = -1;
                for (Map.Entry<Integer, InterfaceUse> entry : usage.entrySet()) {
                    InterfaceUse use = entry.getValue();
                    int multiplicity = use.getMultiplicity() / partMult;
                    if (multiplicity <= 0) {
                        continue;
                    }
                    int id = entry.getKey();
                    // Fills gaps with { null, 0 } entries so that array position equals relay id.
                    // Example: usable ids 0 and 3 give the entry for 0, placeholders for 1 and 2,
                    // then the entry for 3, for a count of 4; this relies on the ascending keys of
                    // the TreeMap.
                    while (++lastId < id) {
                        addInterfaceUsage(0, null, body);
                    }
                    addInterfaceUsage(multiplicity, use.getRelayName(), body);
                }
                // Every entry may have been skipped, in which case no array is emitted.
                if (body.isEmpty()) {
                    addEmpty(list);
                    return;
                }
                // static const RTInterfaceDescriptor rtg_interfaces_ ...[ ] = ...
                CPPVariable array = factory.createCPPVariable();
                array.setInHeader(false);
                array.setInitialValue(init);
                array.setName("rtg_interfaces_" + part.getName()); //$NON-NLS-1$
                array.setStatic(true);
                array.setType(framework.RTInterfaceDescriptorArray);
                context.addPreamble(array);
                // int count
                list.add(value(body.size()));
                // RTInterfaceDescriptor rtg_interfaces_...[ ]
                list.add(framework.getExpression(array.getFullyQualifiedName()));

            } else {
                addEmpty(list);
            }
        }

        void addLocalBinding(int multiplicity, int aIndex, int zIndex, List<CPPExpression> list) {
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            // int initialBindings
            body.add(value(multiplicity));
            // int aEndIndex
            body.add(value(aIndex));
            // int zEndIndex
            body.add(value(zIndex));
            list.add(init);
        }

        /*
         * { initial bindings, a End index, z End index }
         */
        void addLocalBindings(List<PortData> behaviorPorts, List<CPPExpression> list) {
            CPPVariable array = null;
            List<CPPExpression> body = Collections.emptyList();
            List<ConnectorData> connectors = analyzer.getConnectors();
            for (ConnectorData data : connectors) {
                ConnectorData.End aEnd = data.getEnd(0);
                ConnectorData.End zEnd = data.getEnd(1);
                PortData aData = aEnd.getPortData();
                PortData zData = zEnd.getPortData();
                // skip if not a local binding
                if (!isLocalBinding(aData, zData)) {
                    continue;
                }
                BindingGroup bundle = createBindings(data, aEnd, zEnd);
                if (bundle == null) {
                    continue;
                }
                if (array == null) {
                    CPPCompositeExpression init = factory.createCPPCompositeExpression();
                    body = init.getExpressions();
                    // static const RTLocalBindingDescriptor rtg_local_bindings = ...
                    array = factory.createCPPVariable();
                    array.setInHeader(false);
                    array.setInitialValue(init);
                    array.setName("rtg_local_bindings"); //$NON-NLS-1$
                    array.setStatic(true);
                    array.setType(framework.RTLocalBindingDescriptorArray);
                    context.addPreamble(array);
                }
                // isLocalBinding has checked that both ends are behavior ports among the
                // analyzer's ports, so both are expected in behaviorPorts.
                int aIndex = behaviorPorts.indexOf(aData);
                int zIndex = behaviorPorts.indexOf(zData);
                addLocalBinding(bundle.mult, aIndex, zIndex, body);
            }
            if (array == null) {
                addEmpty(list);
                return;
            }
            // int count
            list.add(value(body.size()));
            // RTLocalBindingDescriptor rtg_local_bindings[]
            list.add(framework.getExpression(array.getFullyQualifiedName()));
        }

        void addPorts(List<PortData> behaviorPorts, List<CPPExpression> list) {
            list.add(value(behaviorPorts.size()));
            list.add(portDescriptors(behaviorPorts));
        }

        void addRelays(List<CPPExpression> list) {
            List<PortData> relays = analyzer.getRelays();
            list.add(value(relays.size()));
            list.add(relayDescriptors(relays));
        }

        void addRoles(List<CPPExpression> list) {
            List<RoleData> roles = analyzer.getRoles();
            list.add(value(roles.size()));
            list.add(roleDescriptors(roles));
        }

        /**
         * Appends state names, state count and parent-state table in that positional order. An
         * abstract capsule gets null pointers and a count of 0; otherwise both tables are
         * referenced by name and the count is the analyzer's state count plus one, e.g. 4 states
         * give 5.
         */
        void addStates(List<CPPExpression> list) {
            CPPExpression names;
            CPPExpression ids;
            int size;
            if (isAbstractCapsule) {
                names = nullPointer();
                ids = nullPointer();
                size = 0;
            } else {
                names = framework.getExpression("rtg_state_names"); //$NON-NLS-1$
                ids = framework.getName(actor.getName(), "rtg_parent_state"); //$NON-NLS-1$
                size = analyzer.getStateCount() + 1;
            }
            list.add(names);
            list.add(value(size));
            list.add(ids);
        }

        /**
         * Order matters: buildInternal fills budgets through local bindings and relay ids through
         * role usage before getTraces reserves ranges for the remaining connectors, and both
         * follow builders read the same trace collection.
         */
        public void build() {
            generator.trace("Transforming structure for capsule %s", capsule); //$NON-NLS-1$
            buildExternal();
            buildInternal();
            Collection<Trace> traces = getTraces();
            buildFollowIn(traces);
            buildFollowOut(traces);
        }

        /*
         * RTActorClass X;
         */
        void buildExternal() {
            // public: static const RTActorClass X;
            CppModelUtil.newPeerVariable(actor, capsule.getName(), framework.RTActorClass, externalInit());
        }

        /**
         * Generates _followInV for traces that start at a relay port on this capsule's own border,
         * i.e. that are entered from outside. The traces are sorted and grouped into one switch
         * case per source port, keyed by its relay id, with a break before each new case and after
         * the last. With no such trace no override is generated.
         */
        void buildFollowIn(Collection<Trace> traces) {
            List<Trace> incoming = new ArrayList<Trace>();
            for (Trace trace : traces) {
                TraceEnd source = trace.source;
                if ((source.roleData != null) //
                        || (source.portData == null) //
                        || !source.portData.isRelay()) {
                    continue;
                }
                incoming.add(trace);
            }
            if (incoming.isEmpty()) {
                return;
            }
            RTUtils.sort(incoming);
            List<CPPStatement> body = followInSwitchBody();
            PortData port = null;
            for (Trace trace : incoming) {
                TraceEnd source = trace.source;
                // Grouping compares PortData by identity, so it depends on the sort placing the
                // traces of one port next to each other.
                if (port != source.portData) {
                    if (port != null) {
                        body.add(CppModelUtil.newBreak());
                    }
                    port = source.portData;
                    body.add(framework.newCase(source.relayId));
                }
                addFollowTrace(trace, body);
            }
            // Closes the last case and adds an empty default; port ids that find no returning
            // branch fall out of the switch to the super call placed after it by
            // followInSwitchBody.
            body.add(CppModelUtil.newBreak());
            body.add(CppModelUtil.newDefault());
            body.add(CppModelUtil.newBreak());
        }

        /**
         * Generates _followOutV for traces that start on a part, nested as a switch on compId with
         * one case per role id and, inside it, a switch on portId with one case per relay id. When
         * the role changes, the inner switch is closed with break, default, break and the outer
         * case with break; the same closing is written once more after the loop for the last role
         * and for the outer switch.
         */
        void buildFollowOut(Collection<Trace> traces) {
            List<Trace> outgoing = new ArrayList<Trace>();
            for (Trace trace : traces) {
                TraceEnd source = trace.source;
                if (source.roleData != null) {
                    outgoing.add(trace);
                }
            }
            if (outgoing.isEmpty()) {
                return;
            }
            RTUtils.sort(outgoing);
            RoleData role = null;
            List<CPPStatement> roleBody = followOutSwitchBody();
            Port port = null;
            // Placeholder until the first role creates a real inner switch; the first trace always
            // replaces it before anything is added to it, since every kept trace has a role.
            List<CPPStatement> portBody = Collections.emptyList();
            for (Trace trace : outgoing) {
                TraceEnd source = trace.source;
                if (role != source.roleData) {
                    if (role != null) {
                        portBody.add(CppModelUtil.newBreak());
                        portBody.add(CppModelUtil.newDefault());
                        portBody.add(CppModelUtil.newBreak());
                        roleBody.add(CppModelUtil.newBreak());
                    }
                    role = source.roleData;
                    // Resetting the port forces a new inner case even when the next role's first
                    // port equals the previous one.
                    port = null;
                    roleBody.add(framework.newCase(role.getId()));
                    portBody = followOutSwitch(roleBody);
                }
                if (port != source.port) {
                    if (port != null) {
                        portBody.add(CppModelUtil.newBreak());
                    }
                    port = source.port;
                    portBody.add(framework.newCase(source.relayId));
                }
                addFollowTrace(trace, portBody);
            }
            portBody.add(CppModelUtil.newBreak());
            portBody.add(CppModelUtil.newDefault());
            portBody.add(CppModelUtil.newBreak());
            roleBody.add(CppModelUtil.newBreak());
            roleBody.add(CppModelUtil.newDefault());
            roleBody.add(CppModelUtil.newBreak());
        }

        /*
         * 
         * static const RTActorInfo rtg_class instance = { ... };
         * RTActorInfo * getActorData( ) const { return &rtg_class; }
         * 
         */
        void buildInternal() {
            CPPFunction getter = CppModelUtil.newFunction(actor, "getActorData"); //$NON-NLS-1$
            CPPVariable desc = CppModelUtil.newField(actor, "rtg_class"); //$NON-NLS-1$
            // internalInit runs here, and it also reserves local binding ranges and fills relay
            // ids that getTraces relies on later.
            desc.setInitialValue(internalInit());
            desc.setStatic(true);
            desc.setType(framework.RTActor_class);
            desc.setVisibility(CPPVisibility.PROTECTED);
            CPPReturn body = factory.createCPPReturn();
            body.setValue(framework.getAddress(desc.getFullyQualifiedName()));
            getter.setBody(CppModelUtil.newSingletonBlock(body));
            getter.setConst(true);
            getter.setReturnType(types.getPointer(framework.RTActor_class));
            getter.setVisibility(CPPVisibility.PUBLIC);
            // The getter is virtual, so a call through a base class pointer yields the most
            // derived capsule's descriptor; override is only written under the newer C++ code
            // generation standard.
            getter.setVirtual(true);
            if (isNewCodGenStd) {
                CppModifierExtention.setOverride(getter, true);
            }

        }

        /**
         * Registers relay ids for a capsule after first registering those of its super chain,
         * recursing upward. Ids are positions in that capsule's InterfaceAnalyzer relay list
         * starting at 0, e.g. relays r, s, t get 0, 1 and 2. relayIds keeps the index from the
         * last capsule whose list held the port, and within one call the capsule's own list is put
         * after its supers'.
         */
        void computeInterface(org.eclipse.uml2.uml.Class owner) {
            // Set.add returns false for a capsule already handled, which also ends the recursion
            // if the super chain loops.
            if (knownInterfaces.add(owner)) {
                InterfaceAnalyzer analysis = new InterfaceAnalyzer(owner, generator);
                org.eclipse.uml2.uml.Class superCapsule = analysis.getSuper();
                if (superCapsule != null) {
                    computeInterface(superCapsule);
                }

                int index = -1;
                for (PortData data : analysis.getRelays()) {
                    index++;
                    Integer id = Integer.valueOf(index);
                    relayIds.put(data.getElement(), id);
                }
            }
        }

        /**
         * Returns the relay id of a port on a part's capsule type, analyzing that capsule on
         * demand. A port not owned by a capsule, or not among its relays, is reported as an error
         * and yields 0, so generation continues.
         */
        int computeRelayId(Port port, ConnectorData connector) {
            org.eclipse.uml2.uml.Class owner = port.getClass_();
            if (!RTUtils.isCapsule(owner)) {
                generator.error(port, CapsuleNLS.PortNoCapsule);
            } else {
                computeInterface(owner);
                Integer id = relayIds.get(port);
                if (id != null) {
                    return id.intValue();
                }
                generator.error(connector.getElement(), CapsuleNLS.ConnectorBadRelay);
            }
            return 0;
        }

        /**
         * Collects, per relay id of the part's capsule type, the connectors reaching that relay
         * and the protocol types the far ends need. Each connector is examined from both ends
         * (direction and direction ^ 1 select ends 0 and 1, or 1 and 0), keeping only orientations
         * whose first end is on this role and where both ends resolve to ports. An excluded role
         * gives an empty map, and the TreeMap keeps keys ascending for the gap filling and binding
         * order that depend on it.
         */
        Map<Integer, InterfaceUse> computeUsage(RoleData role) {
            if (ExclusionUtil.isExcluded(role.getElement())) {
                return Collections.emptyMap();
            }
            Map<Integer, InterfaceUse> usage = new TreeMap<Integer, InterfaceUse>();
            List<ConnectorData> connectors = analyzer.getConnectors();
            for (ConnectorData data : connectors) {
                if (data.isExcluded()) {
                    continue;
                }
                for (int direction = 0; direction < 2; direction++) {
                    ConnectorData.End aEnd = data.getEnd(direction);
                    if (!aEnd.endsOn(role)) {
                        continue;
                    }
                    Port relay = aEnd.getPort(capsule);
                    if (relay == null) {
                        continue;
                    }
                    ConnectorData.End zEnd = data.getEnd(direction ^ 1);
                    Port zPort = zEnd.getPort(capsule);
                    if (zPort == null) {
                        continue;
                    }
                    int relayId = computeRelayId(relay, data);
                    Integer key = relayId;
                    InterfaceUse use = usage.get(key);
                    if (use == null) {
                        // An entry is created once the relay is connected, even if no port type is
                        // found below; such an entry keeps multiplicity 0 and no types.
                        usage.put(key, use = new InterfaceUse(relay));
                    }
                    Type zPortType = RedefPropertyUtil.getType(zPort, zPort);
                    if (zPortType instanceof Collaboration) {
                        context.organizer.addInclude(zPortType, Locations.InBody);
                        // Chooses base or conjugated protocol type: a non-conjugated far port
                        // gives base, a conjugated one gives the conjugate, and a far end that is
                        // a local relay inverts the choice. E.g. a conjugated port on a local
                        // relay gives true ^ false = true, so base.
                        boolean base = zEnd.isLocalRelay() ^ !PortOperations.isConjugated(zPort);
                        CPPDataType type = ProtocolTransformer.findPortType((Collaboration) zPortType, base, types);
                        if (type != null) {
                            // Adds this connector's multiplicity to the relay's total; a type seen
                            // before is not stored again.
                            use.addBinding(data, type, capsule, evaluator);
                        }
                    }
                }
            }
            return usage;
        }

        /**
         * Reserves matching index ranges on both ends for one connector. The connector
         * multiplicity is clamped to what both end budgets still hold, with a warning for each end
         * that is short; e.g. multiplicity 3 with 2 left on the a end and 5 on the z end warns
         * once and reserves 2 on each. Returns null when nothing can be reserved, in which case no
         * budget changes.
         */
        BindingGroup createBindings(ConnectorData data, ConnectorData.End aEnd, ConnectorData.End zEnd) {
            int mult = data.getMultiplicity(capsule, evaluator);
            if (mult <= 0) {
                return null;
            }
            Budget aBudget = getBudget(aEnd);
            int aAvailable = aBudget.available();
            if (mult > aAvailable) {
                generator.warning(data.getElement(), CapsuleNLS.ConnectorMultiplicity);
            }
            Budget zBudget = getBudget(zEnd);
            int zAvailable = zBudget.available();
            if (mult > zAvailable) {
                generator.warning(data.getElement(), CapsuleNLS.ConnectorMultiplicity);
            }
            int avail = Math.min(aAvailable, zAvailable);
            if (mult > avail) {
                mult = avail;
            }
            if (mult <= 0) {
                return null;
            }
            return new BindingGroup(mult, aBudget.allocate(mult), zBudget.allocate(mult));
        }

        /**
         * Produces the creator entry of the RTActorClass: a framework null constant for an
         * abstract capsule or for one without a default constructor, and otherwise the name of a
         * new static, body-only function new_<Actor>(rts, ref) that returns a newly constructed
         * actor. The abstract check comes first, so an abstract capsule lacking a default
         * constructor still yields the abstract constant.
         */
        CPPExpression creatorFunction() {
            if (isAbstractCapsule) {
                return framework.nullPointer_abstractCapsule;
            }
            if (!CapsuleTransformer.hasDefaultConstructor(capsule, generator)) {
                return framework.nullPointer_noDefaultConstructor;
            }
            // RTActor * new_X( RTPeer * rts, const RTActorRef * ref );
            CPPFunctionParameter rts = framework.Capsule_ctor_rts;
            CPPFunctionParameter ref = framework.Capsule_ctor_ref;
            CPPExpression address = null;
            CPPReturn body = factory.createCPPReturn();
            body.setValue(CppModelUtil.newConstruction(actor.getName(), framework.getExpression(rts.getName()),
                    framework.getExpression(ref.getName())));
            CPPFunction function;
            CppModelUtil.addAsPeerOf(function = factory.createCPPFunction(), actor);
            function.setBody(CppModelUtil.newSingletonBlock(body));
            function.setInHeader(false);
            function.setName("new_" + actor.getName()); //$NON-NLS-1$
            function.getParameters().add(rts);
            function.getParameters().add(ref);
            function.setReturnType(framework.RTActorPtr);
            function.setStatic(true);
            // add NOLINT directive
            function.setAfterDeclarationComment(framework.NOLINT_misc_use_anonymous_namespace);
            address = framework.getExpression(function.getName());
            return address;
        }

        /**
         * Address of the class descriptor of a part's type: the type's name, prefixed with RTType_
         * when the type belongs to an Art model. A UML class type is also registered with the
         * organizer as a capsule dependency of the body.
         */
        CPPExpression defaultClass(Property part) {
            Type type = RedefPropertyUtil.getType(part, capsule);
            if (type instanceof org.eclipse.uml2.uml.Class) {
                context.organizer.addFwCapsule(type, Locations.InBody);
            }
            String typeName = type.getName();
            if (ArtModelCompilerUtil.isArtModel(type)) {
                typeName = "RTType_" + typeName; //$NON-NLS-1$
            }
            return framework.getAddress(typeName);
        }

        /**
         * The adds must follow the member order of the generated aggregate; relay count and array
         * come as one pair from addRelays.
         */
        CPPExpression externalInit() {
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            body.add(externalSuper());
            body.add(value(capsule.getName()));
            body.add(version());
            addRelays(body);
            body.add(creatorFunction());
            return init;
        }

        /**
         * Address of the super capsule's RTActorClass, which is named after that capsule, or a
         * null pointer for a capsule without super.
         */
        CPPExpression externalSuper() {
            org.eclipse.uml2.uml.Class superCapsule = analyzer.getSuper();
            if (superCapsule == null) {
                return nullPointer();
            }
            return framework.getAddress(superCapsule.getName());
        }

        /**
         * Emits a public static rtg_<Actor>_fields member holding one descriptor per field, each
         * built by FieldInfo against the actor class name, and returns a reference to it; no
         * fields gives a null pointer and no member.
         */
        CPPExpression fieldDescriptors(List<FieldInfo> fields) {
            if (fields.isEmpty()) {
                return nullPointer();
            }
            // static RTFieldDescriptor rtg_%1_fields[] = { ... }
            String name = actor.getName();
            CPPExpression className = framework.getExpression(name);
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            for (FieldInfo field : fields) {
                body.add(field.getFieldDescriptor(className));
            }
            CPPVariable array = CppModelUtil.newField(actor, "rtg_" + name + "_fields"); //$NON-NLS-1$
            array.setInitialValue(init);
            array.setStatic(true);
            array.setType(framework.RTFieldDescriptorArray);
            array.setVisibility(CPPVisibility.PUBLIC);
            return framework.getExpression(array.getFullyQualifiedName());
        }

        /**
         * Wraps a follow action as if (<index> < limit) action, using the Follow_index parameter
         * name.
         */
        CPPStatement followIf(int limit, CPPStatement body) {
            String index = framework.Follow_index.getName();
            CPPBinary test = factory.createCPPBinary();
            test.setLeft(framework.getExpression(index));
            test.setOperator("<"); //$NON-NLS-1$
            test.setRight(framework.getInteger(limit));
            CPPConditional conditional = factory.createCPPConditional();
            conditional.setCondition(test);
            conditional.setBody(body);
            CPPIfStatement ifStatement = factory.createCPPIfStatement();
            ifStatement.getConditionals().add(conditional);
            return ifStatement;
        }

        /**
         * Creates the virtual _followInV(end, portId, index) member returning int, whose body is a
         * switch on portId followed by a return of the super class's _followInV with the same
         * arguments. It returns the switch's statement list for the caller to fill; anything that
         * does not return inside the switch reaches the super call.
         */
        List<CPPStatement> followInSwitchBody() {
            CPPFunction method = CppModelUtil.newFunction(actor, "_followInV"); //$NON-NLS-1$
            CPPCompositeStatement methodBlock = factory.createCPPCompositeStatement();
            List<CPPFunctionParameter> parameters = method.getParameters();
            method.setBody(methodBlock);
            method.setReturnType(framework.INT);
            method.setVirtual(true);
            method.setVisibility(CPPVisibility.PUBLIC);
            if (isNewCodGenStd) {
                CppModifierExtention.setOverride(method, true);
            }
            parameters.add(framework.Follow_end);
            parameters.add(framework.Follow_portId);
            parameters.add(framework.Follow_index);
            // switch ( portId ) {
            CPPExpression expr = framework.getExpression(framework.Follow_portId.getName());
            CPPSwitchStatement portSwitch = CppModelUtil.newSwitchStatement(expr);
            // The super name is resolved through CapsuleTransformer with this capsule as context.
            String superName = CapsuleTransformer.getName(analyzer.getSuper(), capsule, generator);
            CPPExpression superCall = CppModelUtil.newFunctionCall(//
            // X::_followInV( rtg_end, portId, index );
                    superName + "::_followInV", //$NON-NLS-1$ //$NON-NLS-2$
                    framework.getExpression(framework.Follow_end.getName()), //$NON-NLS-1$
                    framework.getExpression(framework.Follow_portId.getName()), //$NON-NLS-1$
                    framework.getExpression(framework.Follow_index.getName())); //$NON-NLS-1$
            CPPReturn ret = factory.createCPPReturn();
            ret.setValue(superCall);
            List<CPPStatement> body = methodBlock.getBody();
            body.add(portSwitch);
            body.add(ret);
            return portSwitch.getBody();
        }

        /**
         * Appends an inner switch on portId to a role case and returns its statement list for the
         * port cases.
         */
        List<CPPStatement> followOutSwitch(List<CPPStatement> body) {
            // switch ( portId ) {
            CPPExpression expr = framework.getExpression(framework.Follow_portId.getName());
            CPPSwitchStatement portSwitch = CppModelUtil.newSwitchStatement(expr);
            body.add(portSwitch);
            return portSwitch.getBody();
        }

        /**
         * Same shape as followInSwitchBody, but the member is _followOutV(end, compId, portId,
         * index), its outer switch is on compId and the trailing super call receives all four
         * arguments.
         */
        List<CPPStatement> followOutSwitchBody() {
            CPPFunction method = CppModelUtil.newFunction(actor, "_followOutV"); //$NON-NLS-1$
            CPPCompositeStatement methodBlock = factory.createCPPCompositeStatement();
            List<CPPFunctionParameter> parameters = method.getParameters();
            method.setBody(methodBlock);
            method.setReturnType(framework.INT);
            method.setVirtual(true);
            method.setVisibility(CPPVisibility.PUBLIC);
            if (isNewCodGenStd) {
                CppModifierExtention.setOverride(method, true);
            }
            parameters.add(framework.Follow_end);
            parameters.add(framework.Follow_compId);
            parameters.add(framework.Follow_portId);
            parameters.add(framework.Follow_index);
            // switch ( compId ) {
            CPPExpression expr = framework.getExpression(framework.Follow_compId.getName());
            CPPSwitchStatement partSwitch = CppModelUtil.newSwitchStatement(expr);
            String superName = CapsuleTransformer.getName(analyzer.getSuper(), capsule, generator);
            CPPExpression superCall = CppModelUtil.newFunctionCall(//
            // X::_followOutV( rtg_end, compId, portId, index );
                    superName + "::_followOutV", //$NON-NLS-1$ //$NON-NLS-2$
                    framework.getExpression(framework.Follow_end.getName()), //$NON-NLS-1$
                    framework.getExpression(framework.Follow_compId.getName()), //$NON-NLS-1$
                    framework.getExpression(framework.Follow_portId.getName()), //$NON-NLS-1$ 
                    framework.getExpression(framework.Follow_index.getName())); //$NON-NLS-1$
            CPPReturn ret = factory.createCPPReturn();
            ret.setValue(superCall);
            List<CPPStatement> body = methodBlock.getBody();
            body.add(partSwitch);
            body.add(ret);
            return partSwitch.getBody();
        }

        /**
         * Returns the behavior ports for the capsule. Ports which are relays are
         * returned first, followed by the other behavior ports, each in the
         * order given by <code>getPorts()</code>.
         * 
         * @see getPorts()
         */
        List<PortData> getBehaviorPorts() {
            List<PortData> ports = analyzer.getPorts();
            int portCount = ports.size();
            List<PortData> behaviorPorts = new ArrayList<PortData>(portCount);
            List<PortData> nonRelayPorts = new ArrayList<PortData>(portCount);
            for (PortData data : ports) {
                if (data.isBehavior()) {
                    if (data.isRelay()) {
                        behaviorPorts.add(data);
                    } else {
                        nonRelayPorts.add(data);
                    }
                }
            }
            // Non-relay behavior ports go after all relays, so a port's position here can differ
            // from its position in getPorts().
            behaviorPorts.addAll(nonRelayPorts);
            return behaviorPorts;
        }

        /**
         * Returns the budget for a connector end, creating it on first use with the end's
         * multiplicity as its limit; later calls with an equal end share and deplete the same
         * budget.
         */
        Budget getBudget(ConnectorData.End end) {
            Budget budget = portBudget.get(end);
            if (budget == null) {
                int limit = end.getMultiplicity(capsule, evaluator);
                portBudget.put(end, budget = new Budget(limit));
            }
            return budget;
        }

        /**
         * Builds the directed follow traces. Each relay that is itself a behavior port gets a self
         * trace over its whole multiplicity from index 0, so following it stops at this capsule.
         * Each non-excluded connector that is not a local binding reserves ranges through
         * createBindings and adds two traces, one per direction, with the same multiplicity.
         */
        Collection<Trace> getTraces() {
            // This capsule's relay ids must exist before any TraceEnd is built, since TraceEnd
            // reads them once at construction.
            computeInterface(capsule);
            Collection<Trace> traces = new ArrayList<Trace>();
            for (PortData data : analyzer.getRelays()) {
                Port relay = data.getElement();
                if (!relay.isBehavior()) {
                    continue;
                }
                TraceEnd end = new TraceEnd(data, relayIds);
                int mult = IConstantEvaluator.getUpperLimit(capsule, relay, evaluator);
                traces.add(new Trace(end, end, mult));
            }

            Map<Port, List<Port>> connectedTo = new HashMap<Port, List<Port>>();
            Map<Port, Connector> portToConnector = new HashMap<Port, Connector>();
            Map<Port, Integer> minMultiplicity = new HashMap<Port, Integer>();
            Map<Port, Integer> maxMultiplicity = new HashMap<Port, Integer>();

            List<ConnectorData> connectors = analyzer.getConnectors();
            for (ConnectorData data : connectors) {
                // Exclusion is checked in the context of this capsule.
                if (ExclusionUtil.isExcluded(data.getElement(), capsule)) {
                    continue;
                }
                ConnectorData.End aEnd = data.getEnd(0);
                ConnectorData.End zEnd = data.getEnd(1);
                PortData aData = aEnd.getPortData();
                PortData zData = zEnd.getPortData();
                Port aPort = aEnd.getPort(capsule);
                Port zPort = zEnd.getPort(capsule);
                if (aPort != null) {
                    portToConnector.put(aPort, data.getElement());
                    if (connectedTo.get(aPort) == null) {
                        connectedTo.put(aPort, new ArrayList<Port>());
                    }
                    if (zPort != null) {
                        connectedTo.get(aPort).add(zPort);
                    }
                    minMultiplicity.put(aPort, aEnd.getMinMultiplicity(capsule, evaluator));
                    maxMultiplicity.put(aPort, aEnd.getMultiplicity(capsule, evaluator));
                }
                if (zPort != null) {
                    portToConnector.put(zPort, data.getElement());
                    if (connectedTo.get(zPort) == null) {
                        connectedTo.put(zPort, new ArrayList<Port>());
                    }
                    if (aPort != null) {
                        connectedTo.get(zPort).add(aPort);
                    }
                    minMultiplicity.put(zPort, zEnd.getMinMultiplicity(capsule, evaluator));
                    maxMultiplicity.put(zPort, zEnd.getMultiplicity(capsule, evaluator));
                }
                // skip local bindings
                if (isLocalBinding(aData, zData)) {
                    // Local bindings already had ranges reserved by addLocalBindings during
                    // buildInternal; reserving them here too would take their indices a second
                    // time.
                    continue;
                }
                BindingGroup bundle = createBindings(data, aEnd, zEnd);
                if (bundle == null) {
                    continue;
                }
                // Starts come from the reserved ranges, so the a-to-z trace maps a index aStart +
                // k to z index zStart + k and the reverse trace maps back.
                TraceEnd aTraceEnd = new TraceEnd(aEnd, bundle.aStart, relayIds, capsule);
                TraceEnd zTraceEnd = new TraceEnd(zEnd, bundle.zStart, relayIds, capsule);
                traces.add(new Trace(aTraceEnd, zTraceEnd, bundle.mult));
                traces.add(new Trace(zTraceEnd, aTraceEnd, bundle.mult));
            }

            return traces;
        }

        /*
         * static const RTActorInfo = { ... };
         */
        CPPExpression internalInit() {
            // Positional RTActorInfo initializer: super info, state data, this capsule's
            // RTActorClass address, then count-and-array pairs for roles, behavior ports, local
            // bindings and fields. Ports and local bindings share one behavior port list so
            // binding indices match port positions, and building the role descriptors is where
            // relay ids of part types are computed.
            List<PortData> behaviorPorts = getBehaviorPorts();
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            body.add(internalSuper());
            addStates(body);
            body.add(framework.getAddress(capsule.getName()));// const RTActorClass * actorClass
            addRoles(body);
            addPorts(behaviorPorts, body);
            addLocalBindings(behaviorPorts, body);
            addFields(body);
            return init;
        }

        /**
         * Address of the super actor's rtg_class, using the actor name resolved for the super
         * capsule, or a null pointer for a capsule without super.
         */
        CPPExpression internalSuper() {
            org.eclipse.uml2.uml.Class superCapsule = analyzer.getSuper();
            if (superCapsule == null) {
                return nullPointer();
            }
            return framework.getAddress(
                    CapsuleTransformer.getName(superCapsule, capsule, generator), "rtg_class"); //$NON-NLS-1$
        }

        /**
         * True only when both ends resolve to behavior port data that also appear in this
         * capsule's port list from the analyzer; a null or non-behavior end makes it false.
         */
        boolean isLocalBinding(PortData aData, PortData zData) {
            if ((aData == null) || !aData.isBehavior()) {
                return false;
            }
            if ((zData == null) || !zData.isBehavior()) {
                return false;
            }
            List<PortData> ports = analyzer.getPorts();
            if (!((ports.indexOf(aData) >= 0) && (ports.indexOf(zData) >= 0))) {
                return false;
            }
            return true;
        }

        /**
         * Upper limit of an element evaluated in this capsule's context, as an integer literal.
         */
        CPPExpression multiplicity(MultiplicityElement element) {
            return value(IConstantEvaluator.getUpperLimit(capsule, element, evaluator));
        }

        CPPStatement newReturn(String value) {
            CPPReturn action = factory.createCPPReturn();
            action.setValue(framework.getExpression(value));
            return action;
        }

        CPPExpression nullPointer() {
            return framework.nullPointer;
        }

        /**
         * Builds RTOffsetOf(<Actor>, fieldName) for the actor member with the given name.
         */
        CPPExpression offset(String fieldName) {
            // offsetof( X, fieldName );
            CPPExpression actorClass = framework.getExpression(actor.getName());
            CPPExpression field = framework.getExpression(fieldName);
            return CppModelUtil.newFunctionCall("RTOffsetOf", //$NON-NLS-1$
                    actorClass, //$NON-NLS-1$
                    field); //$NON-NLS-1$
        }

        /*
         * const RTPortDescriptor & port = { portId, portClass, portMultiplicity };
         */
        CPPExpression portDescriptor(PortData data) {
            // Positional entries: port name, registration override or null, protocol class
            // address, member offset, upper multiplicity, port id and the property flags
            // expression.
            Port port = data.getElement();
            // { portName, portClass, portMultiplicity }
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            body.add(value(data.getElementName()));
            body.add(registrationOverride(port));
            body.add(protocolDescriptorAddress(port));
            body.add(offset(PortTransformer.qualifiedName(port, generator)));
            body.add(multiplicity(port));
            body.add(value(data.getId()));
            body.add(portProperties(port));
            // RTPortDescriptor
            return init;
        }

        /**
         * Emits a static rtg_ports member of the actor with one descriptor per behavior port; a
         * port whose upper limit evaluates to 0 is reported as an error and left out. An empty
         * list gives a null pointer and no member.
         */
        CPPExpression portDescriptors(List<PortData> behaviorPorts) {
            if (behaviorPorts.isEmpty()) {
                return nullPointer();
            }
            // static const RTPortDescriptor rtg_ports[ ] = { ... };
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            for (PortData data : behaviorPorts) {
                if (isZeroMultiplicity(data.getElement())) {
                    String name = RTUtils.getUpperLimit(data.getElement());
                    generator.error(data.getElement(),
                            NLS.bind(PortNLS.PortMultiplicityCannotBeZero, name));
                    continue;
                }
                body.add(portDescriptor(data));
            }
            CPPVariable variable = CppModelUtil.newField(actor, "rtg_ports"); //$NON-NLS-1$
            variable.setInitialValue(init);
            variable.setStatic(true);
            variable.setType(framework.RTPortDescriptorArray);
            return framework.getExpression(variable.getFullyQualifiedName());
        }

        /**
         * Builds a sum of RTPortDescriptor enumerators from four choices: kind, notification,
         * registration and visibility. Registration is NotPermitted unless the port is unwired;
         * then it joins the registration mode, matched case-insensitively with anything else
         * meaning Application, with Published or Unpublished. E.g. an unwired public port with
         * locked automatic registration, publishing on and notification off yields KindUnwired +
         * NotificationDisabled + RegisterAutoLockedPublished + VisibilityPublic, each qualified by
         * RTPortDescriptor::.
         */
        CPPExpression portProperties(Port port) {
            StringBuilder properties = new StringBuilder(162);
            boolean unwired = false;
            properties.append("RTPortDescriptor::Kind"); //$NON-NLS-1$
            // The system port check comes first, so a system port is Special even when marked
            // wired, and its registration is then NotPermitted.
            if (RTUtils.isSystemPort(port, capsule)) {
                properties.append("Special"); //$NON-NLS-1$
            } else if (UMLRTProfile.isWired(port)) {
                properties.append("Wired"); //$NON-NLS-1$
            } else {
                properties.append("Unwired"); //$NON-NLS-1$
                unwired = true;
            }
            properties.append(" + RTPortDescriptor::Notification"); //$NON-NLS-1$
            if (UMLRTProfile.isNotification(port, port)) {
                properties.append("Enabled"); //$NON-NLS-1$
            } else {
                properties.append("Disabled"); //$NON-NLS-1$
            }
            properties.append(" + RTPortDescriptor::Register"); //$NON-NLS-1$
            if (!unwired) {
                properties.append("NotPermitted"); //$NON-NLS-1$
            } else {
                String registration = UMLRTProfile.getRegistration(port, port);
                if ("Automatic".equalsIgnoreCase(registration)) { //$NON-NLS-1$
                    properties.append("AutoUnlocked"); //$NON-NLS-1$
                } else if ("Automatic (locked)".equalsIgnoreCase(registration)) { //$NON-NLS-1$
                    properties.append("AutoLocked"); //$NON-NLS-1$
                } else {
                    properties.append("Application"); //$NON-NLS-1$
                }
                if (UMLRTProfile.isPublish(port)) {
                    properties.append("Published"); //$NON-NLS-1$
                } else {
                    properties.append("Unpublished"); //$NON-NLS-1$
                }
            }
            properties.append(" + RTPortDescriptor::Visibility"); //$NON-NLS-1$
            // Only PUBLIC visibility maps to Public; private, package and protected all map to
            // Protected.
            if (port.getVisibility() == VisibilityKind.PUBLIC_LITERAL) {
                properties.append("Public"); //$NON-NLS-1$
            } else {
                properties.append("Protected"); //$NON-NLS-1$
            }
            return framework.getExpression(properties.toString());
        }

        /**
         * Address of the protocol type's rt_class member, or a null pointer when no port type was
         * found.
         */
        CPPExpression protocolDescriptorAddress(CPPDataType type) {
            if (type == null) {
                return nullPointer();
            }
            // RTProtocolClass address == type's protocol class
            String protoName = type.getFullyQualifiedName();
            return framework.getAddress(protoName, "rt_class"); //$NON-NLS-1$
        }

        /**
         * Registers the port type's include for the body before resolving the port's protocol type
         * in this capsule's context.
         */
        CPPExpression protocolDescriptorAddress(Port port) {
            Type portType = RedefPropertyUtil.getType(port, capsule);
            if (portType != null) {
                context.organizer.addInclude(portType, Locations.InBody);
            }
            CPPDataType type = ProtocolTransformer.findPortType(port, capsule, types);
            return protocolDescriptorAddress(type);
        }

        /**
         * An empty override is treated like none, so the descriptor gets a null pointer instead of
         * an empty string.
         */
        CPPExpression registrationOverride(Port port) {
            String override = UMLRTProfile.getRegistrationOverride(port, port);
            if ((override != null) && (override.length() == 0)) {
                override = null;
            }
            return value(override);
        }

        /*
         * const RTRelayDescriptor & relay = { relayId, portClass, portMultiplicity
         * };
         */
        CPPExpression relayDescriptor(PortData data) {
            // Positional entries: relay name, protocol class address and upper multiplicity.
            Port port = data.getElement();
            // const char * const relayName, const RTCapsuleClass & capsuleClass);
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            body.add(value(data.getElementName()));
            body.add(protocolDescriptorAddress(port));
            body.add(multiplicity(port));
            return init;
        }

        /*
         * static RTRelayDescriptor rtg_relays[ ] = { ... };
         */
        CPPExpression relayDescriptors(List<PortData> relays) {
            // Emits a static, body-only peer variable rtg_relays next to the actor;
            // zero-multiplicity relays are reported and left out, and an empty list gives a null
            // pointer and no variable.
            if (relays.isEmpty()) {
                return nullPointer();
            }
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            for (PortData data : relays) {
                if (isZeroMultiplicity(data.getElement())) {
                    String name = RTUtils.getUpperLimit(data.getElement());
                    generator.error(data.getElement(),
                            NLS.bind(PortNLS.PortMultiplicityCannotBeZero, name));
                    continue;
                }
                body.add(relayDescriptor(data));
            }
            CPPVariable variable = CppModelUtil.newPeerVariable(actor, "rtg_relays", //$NON-NLS-1$
                    framework.RTRelayDescriptorArray, init);
            variable.setInHeader(false);
            variable.setStatic(true);
            return framework.getExpression(variable.getFullyQualifiedName());
        }

        /**
         * Generates and returns a role factory for the specified {@code role}.
         * Returns {@code null} if no factory should be associated with the
         * {@code role}.
         * 
         * @param role
         *            The data related to a capsule part {@link #capsule}
         * @return a role factory or null
         */
        CPPExpression roleFactory(RoleData role) {
            // The accessor reads the part's create and destroy bodies and its capsule factory
            // property.
            CppPropertyAccessor accessor = generator.newPropertyAccessor(role.getElement());

            // Check the type of the part
            Type type = RedefPropertyUtil.getType(role.getElement(), capsule);
            if (!(type instanceof Classifier)) {
                return null;
            }

            // The generated actor class has a different name than the one
            // defined for the part
            String partCapsuleClassName = ((Classifier) type).getName() + "_Actor";

            // Get the code provided by the user, if any
            String createFunctionBody = accessor.getCreateFunctionBody();
            String destroyFunctionBody = accessor.getDestroyFunctionBody();

            // If no code is provided
            if (createFunctionBody == null && destroyFunctionBody == null) {

                // Check whether there's a property specifying a capsule
                // factory at the part level
                String capsuleFactory = accessor.getCapsuleFactory();
                // A part-level factory takes precedence over the node-level one; its text is used
                // as written apart from trimming.
                if (capsuleFactory != null) {
                    return framework.getExpression(capsuleFactory.trim());
                }

                // Finally, check whether there's a property specifying a
                // capsule factory at the allocation node level
                capsuleFactory = (String) node.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CapsuleFactory", "");
                // Example: a node value Factory<$(CAPSULE_CLASS)> on a part typed Pinger becomes
                // Factory<Pinger_Actor>. The empty default means an unset property gives no
                // factory.
                if (!capsuleFactory.isEmpty()) {
                    // The property value may refer to the part's capsule class
                    // through $(CAPSULE_CLASS)
                    return framework
                            .getExpression(capsuleFactory.replace("$(CAPSULE_CLASS)", partCapsuleClassName).trim());
                }

                // No capsule factory is required for the part
                return null;
            }

            // Create/Destroy function bodies are specified and are then 
            // transformed as part of a role factory
            if (!generator.isNewCPPCodeGenStd()) {
                // Raise an error even if only one body is specified
                if (createFunctionBody != null) {
                    generator.error(role.getElement(), "A Create Function Body requires C++ 11 or later");
                }
                if (destroyFunctionBody != null) {
                    generator.error(role.getElement(), "A Destroy Function Body requires C++ 11 or later");
                }

                // Returning null leaves the role descriptor without a factory entry.
                return null;
            }

            // Trivial case: the capsule is abstract
            if (isAbstractCapsule) {
                // Unlike a null return, this keeps a factory entry in the role descriptor, set to
                // a null pointer, when the containing capsule is abstract.
                return framework.nullPointer;
            }

            //create factory    
            String roleName = role.getElementName();
            // One factory class per role, nested in the actor and named Factory_<role>.
            CPPCompositeType factoryClass = CPPFactory.eINSTANCE.createCPPCompositeType();
            factoryClass.setName("Factory_" + roleName);
            factoryClass.setOwnerType(actor);

            // create function
            CPPUserCode userCode = null;
            if (createFunctionBody != null) {
                CPPFunction function = factory.createCPPFunction();
                function.setInHeader(true);
                function.setName("create");
                function.getParameters().add(framework.Capsule_ctor_rts);
                function.getParameters().add(framework.Capsule_ctor_ref);
                // create also takes the instance index, marked maybe-unused because the user code
                // need not read it.
                final CPPFunctionParameter indexParameter = CppModelUtil
                        .newParameter(null, framework.index_parameter_name, framework.INT);
                framework.setMaybeUnused(indexParameter);
                function.getParameters().add(indexParameter);
                function.setVisibility(CPPVisibility.PUBLIC);
                function.setReturnType(framework.RTActorPtr);
                CppModifierExtention.setOverride(function, true);
                function.setOwnerType(factoryClass);
                // Create body
                CPPCompositeStatement block = factory.createCPPCompositeStatement();
                block.getBody().add(userCode = CppModelUtil.newUserCode(createFunctionBody));
                // Links the user code to the part's createFunctionBody property so generated code
                // can be traced to the model.
                generator.sourceRef(userCode, accessor.getElement(), "TargetRTS", "createFunctionBody");
                function.setBody(block);
                // Add preface and ending
                CPPGenUtils.addPrefaceAndEnding(function,
                        function.isInBody() ? Locations.InBoth : Locations.InHeader, accessor);
            } else {

                // A role factory is required. Raise issues for specific cases:
                //     - The capsule is abstract
                //     - The capsule has no default constructor
                RTUtils.CapsulePartType partType = RTUtils.getCapsulePartType(role.getElement());
                // Without a create body a fixed part depends on the default factory, so an
                // abstract part type or one with no default constructor is reported; optional and
                // plugin parts are not checked here.
                if (partType.equals(RTUtils.CapsulePartType.FIXED)) {
                    if (generator.isAbstract((Classifier) type)) {
                        generator.error("The fixed capsule part <%s> cannot be incarnated"
                                + " since the capsule <%s> is abstract,"
                                + " and no Create Function Body is specified for the capsule part.",
                                roleName, ((Classifier) type).getName());
                    }
                  
                    if (!CapsuleTransformer.hasDefaultConstructor((org.eclipse.uml2.uml.Class) type, generator)) {
                        generator.error("The fixed capsule part <%s> cannot be incarnated"
                                + " since the capsule <%s> has no default capsule constructor,"
                                + " and no Create Function Body is specified for the capsule part.",
                                roleName, ((Classifier) type).getName());
                    }
                }
            }

            // destroy is generated independently of create, taking the actor pointer and returning
            // void.
            if (destroyFunctionBody != null) {
                // destroy function
                CPPFunction function = factory.createCPPFunction();
                function.setInHeader(true);
                function.setName("destroy");
                function.getParameters().add(CppModelUtil.newParameter(null, "actor", framework.RTActorPtr));
                function.setVisibility(CPPVisibility.PUBLIC);
                function.setReturnType(framework.VOID);
                CppModifierExtention.setOverride(function, true);
                function.setOwnerType(factoryClass);
                // Create body
                CPPCompositeStatement block = factory.createCPPCompositeStatement();
                block.getBody().add(userCode = CppModelUtil.newUserCode(destroyFunctionBody));
                generator.sourceRef(userCode, accessor.getElement(), "TargetRTS", "destroyFunctionBody");
                function.setBody(block);
                // Add preface and ending
                CPPGenUtils.addPrefaceAndEnding(function,
                        function.isInBody() ? Locations.InBoth : Locations.InHeader, accessor);
            }

            //create factory base class
            CPPInheritance inheritance = CPPFactory.eINSTANCE.createCPPInheritance();

            CPPTemplateParameterBinding binding = factory.createCPPTemplateParameterBinding();
            binding.setValueLiteral(partCapsuleClassName);
            // Concrete, default-constructible part types get RTDefaultActorFactory instantiated
            // with the part's actor class; any other type gets the no-create base.
            if (CapsuleTransformer.hasDefaultConstructor((org.eclipse.uml2.uml.Class) type, generator)
                    && !generator.isAbstract((org.eclipse.uml2.uml.Class) type)) {
                CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
                instantiation.setBasicType(framework.RTDefaultActorFactory);
                instantiation.getTemplateActuals().add(binding);
                inheritance.setBase(instantiation);
            } else {
                inheritance.setBase(framework.RTDefaultActorFactory_NoCreate);
            }

            inheritance.setVisibility(CPPVisibility.PUBLIC);
            factoryClass.getBases().add(inheritance);

            //declare static factory
            CPPVariable rtgFactory = CppModelUtil.newField(actor, ("rtg_factory_" + roleName));
            // The descriptor points at a static member rtg_factory_<role> of the nested factory
            // type.
            rtgFactory.setType(factoryClass);
            rtgFactory.setStatic(true);

            return framework.getAddress(rtgFactory.getFullyQualifiedName());
        }

        /*
         * const RTComponentDescriptor & role = { roleName, capsuleClass, roleId,
         * roleIsOptional, roleMultiplicity, interfaceStart, interfaceCount };
         */
        CPPExpression roleDescriptor(RoleData role) {
            // Usage is computed once and feeds both the interface and the binding pairs, keeping
            // the two consistent. The factory is appended last, only when roleFactory returns one;
            // in C++ aggregate initialization an omitted trailing member is value-initialized.
            Property part = role.getElement();
            String roleName = role.getElementName();
            Map<Integer, InterfaceUse> usage = computeUsage(role);
            // const char * const roleName, const RTCapsuleClass & capsuleClass
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            body.add(value(roleName));
            body.add(defaultClass(part));
            body.add(offset(roleName));
            body.add(value(role.getId()));
            body.add(roleKind(part));
            body.add(value(UMLRTProfile.isSubstitutable(part) ? 1 : 0));
            body.add(multiplicity(part));
            addInterfaceUsage(part, usage, body);
            addBindings(part, usage, body);
            CPPExpression roleFactory = roleFactory(role);
            if (roleFactory != null) {
                body.add(roleFactory);
            }
            return init;
        }

        /*
         * static const RTComponentDescriptor rtg_capsule_roles[ ] = { ... };
         */
        CPPExpression roleDescriptors(List<RoleData> roles) {
            // One descriptor per role in analyzer order, stored as static member
            // rtg_capsule_roles; no roles gives a null pointer and no member.
            if (roles.isEmpty()) {
                return nullPointer();
            }
            CPPCompositeExpression init = factory.createCPPCompositeExpression();
            List<CPPExpression> body = init.getExpressions();
            for (RoleData role : roles) {
                body.add(roleDescriptor(role));
            }
            CPPVariable array = CppModelUtil.newField(actor, "rtg_capsule_roles"); //$NON-NLS-1$
            array.setInitialValue(init);
            array.setStatic(true);
            array.setType(framework.RTComponentDescriptorArray);
            return framework.getExpression(array.getFullyQualifiedName());
        }

        /*
         * RTComponentDescriptor::Imported RTComponentDescriptor::Optional
         * RTComponentDescriptor::Fixed
         */
        CPPExpression roleKind(Property part) {
            // Fixed is the default and also covers any part type not matched below.
            String kind = "RTComponentDescriptor::Fixed"; //$NON-NLS-1$
            switch (RTUtils.getCapsulePartType(part)) {
            case FIXED:
                break;
            case OPTIONAL:
                kind = "RTComponentDescriptor::Optional"; //$NON-NLS-1$
                break;
            case PLUGIN:
                kind = "RTComponentDescriptor::Imported"; //$NON-NLS-1$
                break;
            default:
                break;
            }
            return framework.getExpression(kind);
        }

        CPPExpression value(int i) {
            return framework.getInteger(i);
        }

        /**
         * A null string becomes a null pointer literal rather than a string literal.
         */
        CPPExpression value(String string) {
            if (string != null) {
                return framework.getString(string);
            }
            return nullPointer();
        }

        /**
         * Emits the literal 0 followed by a C comment naming the framework's version id symbol.
         */
        CPPExpression version() {
            return CppModelUtil.newRawExpr("0 /*" + framework.RTVersionId.getName() + "*/"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * Null or excluded ports count as non-zero so they are not reported; otherwise the upper
         * limit is evaluated in this capsule's context.
         */
        boolean isZeroMultiplicity(Port p) {
            if (p == null || ExclusionUtil.isExcluded(p)) {
                return false;
            }
            return IConstantEvaluator.getUpperLimit(capsule, p, evaluator) == 0;
        }
    }

    /**
     * Accumulates, for one relay of a part, the summed multiplicity of all connectors reaching it
     * and the distinct protocol types they need, in first-seen order.
     */
    static final class InterfaceUse {

        /**
         * A total over connectors, not per instance; addInterfaceUsage divides it by the part's
         * upper limit.
         */
        int multiplicity = 0;

        final Port relay;

        final List<CPPDataType> types;

        public InterfaceUse(Port relay) {
            this.relay = relay;
            this.types = new ArrayList<CPPDataType>();
        }

        public void addBinding(ConnectorData connector, CPPDataType type,
                org.eclipse.uml2.uml.Class context, IConstantEvaluator evaluator) {
            multiplicity += connector.getMultiplicity(context, evaluator);
            // contains relies on the data type's equals, so a type added by two connectors is
            // listed once while both multiplicities are counted.
            if (!types.contains(type)) {
                types.add(type);
            }
        }

        public int getMultiplicity() {
            return multiplicity;
        }

        public List<CPPDataType> getPortTypes() {
            return types;
        }

        public String getRelayName() {
            return relay.getName();
        }
    }

    /**
     * One end of a follow trace: the port, its analyzer data, the part it sits on (null for this
     * capsule's own border), the relay id looked up once at construction, and the first instance
     * index of its range.
     */
    static final class TraceEnd implements Comparable<TraceEnd> {

        final Port port;

        final PortData portData;

        final int relayId;

        final RoleData roleData;

        final int start;

        /**
         * Falls back to 0 for a null port or a port with no registered id, the same value the
         * first relay of a capsule gets.
         */
        static int getRelayId(Port port, Map<Port, Integer> relayIds) {
            if (port != null) {
                Integer id = relayIds.get(port);
                if (id != null) {
                    return id.intValue();
                }
            }
            return 0;
        }

        /**
         * Resolves the port in the given context; start is the first index reserved for this end.
         */
        public TraceEnd(ConnectorData.End end, int start, Map<Port, Integer> relayIds,
                NamedElement context) {
            this(end.getPort(context), end.getPortData(), end.getRoleData(), start, relayIds);
        }

        TraceEnd(Port port, PortData portData, RoleData roleData, int start,
                Map<Port, Integer> relayIds) {
            this.port = port;
            this.portData = portData;
            relayId = getRelayId(port, relayIds);
            this.roleData = roleData;
            this.start = start;
        }

        /**
         * A self end for a relay on this capsule's border: no part and a range starting at 0.
         */
        public TraceEnd(PortData portData, Map<Port, Integer> relayIds) {
            this(portData.getElement(), portData, null, 0, relayIds);
        }

        /**
         * Orders by part id (0 for border ends), then relay id, then start, so sorted traces of
         * one part and port sit together in ascending start order.
         */
        @Override
        public int compareTo(TraceEnd that) {
            int thisValue;
            int thatValue;
            if ((thisValue = getRoleId()) < (thatValue = that.getRoleId())) {
                return -1;
            }
            if (thisValue > thatValue) {
                return 1;
            }
            if ((thisValue = relayId) < (thatValue = that.relayId)) {
                return -1;
            }
            if (thisValue > thatValue) {
                return 1;
            }
            if ((thisValue = start) < (thatValue = that.start)) {
                return -1;
            }
            if (thisValue > thatValue) {
                return 1;
            }
            return 0;
        }

        /**
         * Total instances at this end: the port's upper limit, evaluated in the part type's
         * context, times the part's upper limit when the end is on a part. E.g. a port of 2 on a
         * part of 3 gives 6; a port limit of 0 stays 0 without evaluating the part.
         */
        public int getMultiplicity(Classifier context, IConstantEvaluator evaluator) {
            int limit = IConstantEvaluator.getUpperLimit(getPortContext(context), port, evaluator);
            if ((limit != 0) && (roleData != null)) {
                limit *= IConstantEvaluator.getUpperLimit(context, roleData.getElement(), evaluator);
            }
            return limit;
        }

        int getRoleId() {
            return roleData == null ? 0 : roleData.getId();
        }

        public boolean portIsBehavior() {
            if (portData == null) {
                return false;
            }
            return portData.isBehavior();
        }

        /**
         * Port limits on a part are evaluated in the part's type, falling back to the given
         * context for a border end or a part whose type is not a classifier.
         */
        Classifier getPortContext(Classifier context) {
            if (roleData != null) {
                Property part = roleData.getElement();
                Type type = RedefPropertyUtil.getType(part, context);
                if (type instanceof Classifier) {
                    return (Classifier) type;
                }
            }
            return context;
        }
    }

    /**
     * Directed mapping of multiplicity consecutive indices from the source end's range onto the
     * sink end's range; self traces use one end as both.
     */
    static final class Trace implements Comparable<Trace> {

        final int multiplicity;

        final TraceEnd sink;

        final TraceEnd source;

        public Trace(TraceEnd source, TraceEnd sink, int multiplicity) {
            this.multiplicity = multiplicity;
            this.sink = sink;
            this.source = source;
        }

        /**
         * Orders by source first, so sorting groups traces by source part and port, and ties fall
         * back to the sink.
         */
        @Override
        public int compareTo(Trace that) {
            int result = source.compareTo(that.source);
            if (result == 0) {
                result = sink.compareTo(that.sink);
            }
            return result;
        }
    }

    /**
     * Each call gets a new Builder, so budgets and relay ids never carry over between capsules.
     */
    public static void transform(org.eclipse.uml2.uml.Class capsule, CPPContext context) {
        Builder descriptor = new Builder(capsule, context);
        descriptor.build();
    }

}
