/*
 * Static helpers that classify UML2 model elements by exact metaclass and by UML-RT stereotypes
 * looked up through UMLRTProfile, walk containment, generalization and redefinition chains, and
 * render names, multiplicity bounds and values as text or C++ literals. The simple predicates
 * (isCapsule, isProtocol, isCapsulePart and the like) are the building blocks for the higher-level
 * queries such as isRTClass, getOwningRTContext and getCapsulePartType. Property types and bounds
 * are resolved through the redef helpers with a context argument rather than read straight from
 * the element. Name builders recurse to the outermost container first and append on the way back,
 * so text reads outer to inner. No state is kept between calls.
 */
package com.ibm.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.utils.StringUtils;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.redef.EMFCoreUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.PortOperations;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralNull;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StringExpression;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.internal.impl.StateMachineImpl;

public class RTUtils {
    /**
     * Keyword that excludes a class from being treated as an RT class.
     */
    public static final String KEYWORD_NON_PASSIVE_CLASS = "NonPassiveClass";

    /**
     * Tuple type for returning the body and method (or null) of operation function bodies
     */
    public static final class OperationBody {
        /**
         * Either the first non-null body found on an opaque method or the caller's default, which
         * may itself be null.
         */
        public final String body;
        /**
         * Null exactly when body is the caller's default rather than text taken from a method.
         */
        public final Behavior method;

        public OperationBody(String body, Behavior method) {
            this.body = body;
            this.method = method;
        }
    }

    /**
     * Answer the name of {@code element} if it is a NamedElement, otherwise {@code null}.
     * 
     * @param element
     * @return String
     */
    public static String getName(EObject element) {
        if (element instanceof NamedElement) {
            return ((NamedElement) element).getName();
        }
        return null;
    }

    /**
     * Answer the trimmed name expression or name of {@code element} if a NamedElement, otherwise {@code null}.
     */
    public static String getTrimmedName(EObject element) {
        // Non-NamedElements, proxies included only if not NamedElement, get null; every
        // NamedElement gets a non-null string, possibly empty.
        NamedElement ne = (element instanceof NamedElement) ? (NamedElement) element : null;
        if (ne == null) {
            return null;
        }
        StringExpression nameEx = null;
        String name = null;
        // The assignments inside the condition pick the name expression's trimmed value first;
        // only when there is no expression, or it trims to empty, does the plain name get used.
        // Example: expression "  Foo " gives "Foo"; blank expression with name " Bar" gives "Bar";
        // both absent gives "".
        if (((nameEx = ne.getNameExpression()) == null) || ((name = nameEx.stringValue().trim()).length() == 0)) {
            if ((name = ne.getName()) == null) {
                name = "";
            } else {
                name = name.trim();
            }
        }
        return name;
    }

    /**
     * Walks every container up to the top and keeps overwriting pkg, so the result is the
     * outermost Package (a Model counts), not the nearest one; proxies and null give null.
     */
    public static org.eclipse.uml2.uml.Package getRootPackage(EObject element) {
        org.eclipse.uml2.uml.Package pkg = null;
        if ((element == null) || element.eIsProxy()) {
            return pkg;
        }
        while (element != null) {
            if (isPackage(element)) {
                pkg = (org.eclipse.uml2.uml.Package) element;
            }
            element = element.eContainer();
        }
        return pkg;
    }

    /**
     * Visitor for {@link #allParentsBFS(Classifier, Consumer)}.
     */
    public interface ParentVisitor extends Consumer<Classifier> {
        /**
         * Lets a lambda or anonymous class implement visit and still be passed wherever a Consumer
         * is expected, through the default accept.
         */
        void visit(Classifier classifier);

        @Override
        default void accept(Classifier classifier) {
            visit(classifier);
        }
    }

    /**
     * Visit {@code classifier} and its generalizations breadth-first, executing {@code consumer} on each.
     * Ensures that no classifier is processed more than once.
     */
    public static void allParentsBFS(Classifier classifier, Consumer<Classifier> consumer) {
        if (classifier == null || consumer == null) {
            return;
        }
        // FIFO order: poll takes from the head while addAll appends at the tail, so all direct
        // generals are visited before any of their own generals.
        Deque<Classifier> toDo = new ArrayDeque<>();
        Set<org.eclipse.emf.ecore.EObject> done = new HashSet<>();

        toDo.add(classifier);
        while (toDo.isEmpty() == false) {
            Classifier current = toDo.poll();

            // The duplicate check happens on removal, not on insertion, so a diamond (D extends B
            // and C, both extend A) queues A twice but visits it once, and a cyclic generalization
            // still terminates.
            if (!done.add(current)) {
                continue;
            }

            consumer.accept(current);
            toDo.addAll(current.getGenerals());
        }
    }

    /**
     * Answers the first top-level object of the resource, or null for a null or empty resource.
     */
    public static EObject getFirstRoot(Resource r) {
        return ((r != null) && !r.getContents().isEmpty()) ? r.getContents().get(0) : null;
    }

    public static boolean isPassiveClass(EObject element) {
        // Exact EClass equality, so subtypes of Class such as StateMachine never count; only plain
        // classes without the Capsule stereotype do.
        if (((element != null) && UMLPackage.Literals.CLASS.equals(element.eClass()))
                && !UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::Capsule")) {

            return true;
        }
        return false;
    }

    public static boolean isEnumeration(EObject element) {
        if (((element != null) && UMLPackage.Literals.ENUMERATION.equals(element.eClass()))) {

            return true;
        }
        return false;
    }

    public static boolean isAliasType(EObject element) {
        // Exact DATA_TYPE match excludes its subtypes Enumeration and PrimitiveType, leaving only
        // plain data types.
        if (((element != null) && UMLPackage.Literals.DATA_TYPE.equals(element.eClass()))) {

            return true;
        }
        return false;
    }

    public static boolean isAttribute(EObject element) {
        // Exact PROPERTY match excludes subtypes, so a Port is not an attribute here.
        if (((element != null) && UMLPackage.Literals.PROPERTY.equals(element.eClass()))) {

            return true;
        }
        return false;
    }

    public static boolean isOperation(EObject element) {
        if (((element != null) && UMLPackage.Literals.OPERATION.equals(element.eClass()))) {
            return true;
        }
        return false;
    }

    public static boolean isCapsule(EObject element) {
        // Same exact-Class test as isPassiveClass but with the stereotype required, so the two
        // predicates never both answer true.
        if (((element != null) && element.eClass().equals(UMLPackage.Literals.CLASS))
                && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::Capsule")) {

            return true;
        }
        return false;
    }

    public static boolean isCapsuleRole(EObject element) {
        if ((element instanceof Property) == false) {
            return false;
        }
        Property p = (Property) element;
        if (!isCapsulePart(p)) {
            return false;
        }
        // The type is resolved through the redefinition helper with the property as its own
        // context.
        Type t = RedefPropertyUtil.getType(p, element);
        // An unresolved proxy type cannot be inspected, so a capsule part typed by a proxy is
        // accepted as a role rather than rejected.
        if ((t != null) && t.eIsProxy()) {
            return true;
        }
        return isCapsule(t);
    }

    public static boolean isCapsulePart(Element element) {
        if ((element instanceof Property)
                && UMLRTProfile.hasAppliedStereotype(element, "UMLRealTime::CapsulePart")) {
            return true;
        }
        return false;
    }

    public static boolean isProtocol(EObject element) {
        if ((element instanceof Collaboration)
                && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::Protocol")) {
            return true;
        }
        return false;
    }

    public static boolean isProtocolContainer(EObject element) {
        if ((element instanceof org.eclipse.uml2.uml.Package) && UMLRTProfile.hasAppliedStereotype((Element) element,
                "UMLRealTime::ProtocolContainer")) {
            return true;
        }
        return false;
    }

    public static boolean isPackage(EObject element) {
        // Covers Package and every subtype (Model, Profile); element must be non-null because
        // eClass() is called directly.
        return UMLPackage.Literals.PACKAGE.isSuperTypeOf(element.eClass());
    }

    public static Collaboration getProtocolCollaboration(EObject protocolContainer) {
        if (protocolContainer instanceof org.eclipse.uml2.uml.Package == false) {
            return null;
        }
        org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) protocolContainer;
        // Answers the first owned type carrying the Protocol stereotype, in owned-type order;
        // non-packages and packages without one give null.
        for (Type type : pkg.getOwnedTypes()) {
            if (isProtocol(type)) {
                return (Collaboration) type;
            }
        }
        return null;
    }

    public static boolean isRTHistoryState(Element element) {
        if ((element instanceof Pseudostate) && UMLRTProfile.hasAppliedStereotype(element,
                "UMLRealTime::RTHistorystate")) {
            return true;
        }
        return false;
    }

    public static boolean isConnectionPointDeepHistory(final Pseudostate state) {
        if (RTUtils.isRTHistoryState(state)) {
            Stereotype non = UMLRTProfile.getAppliedStereotype(state, "UMLRealTime::RTHistorystate");
            // historyKind is read as an enumeration literal from the stereotype application; a
            // missing value means not deep.
            EnumerationLiteral value = (EnumerationLiteral) state.getValue(non, "historyKind");
            if (value != null) {
                return "Deep".equals(value.getName());
            }
        }
        return false;
    }

    public static boolean isTemplateInstantiation(Type type) {
        if (type instanceof TemplateableElement) {
            // A type counts as an instantiation as soon as it has at least one template binding.
            return !((TemplateableElement) type).getTemplateBindings().isEmpty();
        }
        return false;

    }

    /**
     * Gets the {@link Classifier} directly owning the classifier, if any.
     * 
     * @param classifier
     * @return {@link Classifier}
     */
    public static Classifier getOwnerClassifier(Classifier classifier) {
        // classifier must be non-null; an owner that is a package or other non-classifier gives
        // null.
        Element parent = classifier.getOwner();
        return ((parent instanceof Classifier) == false) ? null : (Classifier) parent;
    }

    /**
     * Answer the nearest {@link Classifier} in the owner chain of {@code element}, including itself, or {@code null}.
     */
    public static Classifier containingClassifier(Element element) {
        if (element == null) {
            return null;
        }
        // Starts with element itself, so a Classifier argument is its own answer.
        while (element != null) {
            if (element instanceof Classifier) {
                return (Classifier) element;
            }
            element = element.getOwner();
        }
        return null;
    }

    /**
     * Answer the user defined {@code propertySpec} upper limit, where an empty string stands as <code>*</code>, or null.
     * 
     * @param propertySpec
     * @return String
     */
    public static String getUpperLimit(MultiplicityElement propertySpec) {
        if ((propertySpec == null) || ExclusionUtil.isExcluded(propertySpec)) {
            // Null and excluded elements report a bound of "0", distinct from the null returned
            // when no bound is set.
            return "0";
        }
        ValueSpecification upperVS = null;
        if (propertySpec instanceof Property) {
            // Properties read their bound through the redefinition helper, with the property as
            // context; other multiplicity elements read it directly.
            upperVS = RTRedefUtil.getUpperValue(((Property) propertySpec), propertySpec);
        } else {
            upperVS = propertySpec.getUpperValue();
        }
        if (upperVS == null) {
            return null;
        }
        String upperStr = upperVS.stringValue();
        // The assignment inside the condition trims the text, so " 5 " becomes "5"; null text, "*"
        // and "-1" all collapse to "" as the unlimited marker.
        if ((upperStr == null) || ((upperStr = upperStr.trim()).equals("*")) || (upperStr.equals("-1"))) {
            upperStr = "";
        }
        return upperStr;
    }

    /**
     * Answer the user defined {@code propertySpec} lower limit or {@code null}.
     * 
     * @param propertySpec
     * @return String
     */
    public static String getLowerLimit(MultiplicityElement propertySpec) {
        if ((propertySpec == null) || ExclusionUtil.isExcluded(propertySpec)) {
            return "0";
        }
        ValueSpecification lowerVS = null;
        if (propertySpec instanceof Property) {
            lowerVS = RTRedefUtil.getLowerValue(((Property) propertySpec), propertySpec);
        } else {
            lowerVS = propertySpec.getLowerValue();
        }
        if (lowerVS == null) {
            return null;
        }
        String lowerStr = lowerVS.stringValue();
        // Unlike the upper bound the text is not trimmed, so only an exact "-1" or "*" becomes "".
        if ((lowerStr == null) || (lowerStr.equals("-1")) || (lowerStr.equals("*"))) {
            lowerStr = "";
        }
        return lowerStr;
    }

    public static boolean isInterfaceOperation(final Operation op) {
        // Only an Interface owner counts; operations owned by classes or by nothing give false.
        if ((op != null) && op.getOwner() instanceof Interface) {
            return true;
        }
        return false;
    }

    /**
     * Answers whether the operation has more than one in-parameter; signals carry at most one.
     */
    public static boolean invalidParameters(Operation operation) {
        if (operation == null) {
            return false;
        }
        int count = 0;
        for (Parameter parameter : operation.getOwnedParameters()) {
            // Only parameters with direction IN are counted; inout, out, return and exception
            // parameters are ignored, and ++count runs only for those that qualify. Example: (in
            // a, inout b, in c) returns true on c.
            if (!parameter.isException() && parameter.getDirection() == ParameterDirectionKind.IN_LITERAL
                    && ++count > 1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTriggerOperation(final Operation op) {
        if ((op != null) && UMLRTProfile.hasAppliedStereotype(op, "UMLRealTime::Trigger")) {
            return true;
        }
        return false;
    }

    public static OperationBody getOperationBody(Operation op, String defV) {
        if (op == null) {
            return null;
        }
        // The first non-null body of the first opaque method wins, even an empty string; if none
        // exists the default is wrapped with a null method. A null operation gives null rather
        // than a wrapper.
        for (Behavior method : op.getMethods()) {
            if (method instanceof OpaqueBehavior) {
                for (String body : ((OpaqueBehavior) method).getBodies()) {
                    if (body != null) {
                        return new OperationBody(body, method);
                    }
                }
            }
        }
        return new OperationBody(defV, null);
    }

    public static CallEvent getCallEvent(final Operation operation) {
        if (operation == null) {
            return null;
        }
        // Scans objects that reference the operation through a CallEvent's operation feature and
        // answers the first that is a CallEvent.
        for (Object user : EMFCoreUtil.getReferencers(operation, UMLPackage.Literals.CALL_EVENT__OPERATION)) {
            // Expect single reference by CallEvent
            if (user instanceof CallEvent) {
                return ((CallEvent) user);
            }
        }
        return null;
    }

    /**
     * Answer whether {@code child} or any of its generalizations has the trimmed name {@code name}.
     */
    public static boolean hasSuperNamed(Classifier child, final String name) {
        // Same breadth-first walk with a visited set as allParentsBFS, but returns as soon as a
        // trimmed name matches; child and name must both be non-null.
        Queue<Classifier> toDo = new ArrayDeque<>();
        Set<Classifier> done = new HashSet<>();
        while (true) {
            // child itself is tested before any general, so a classifier named name matches
            // itself; trimming means a general named " Base" matches "Base".
            if (done.add(child)) {
                if (name.equals(getTrimmedName(child))) {
                    return true;
                }
                toDo.addAll(child.getGenerals());
            }
            if (toDo.isEmpty()) {
                return false;
            }
            child = toDo.remove();
        }

    }

    /**
     * Direct {@link PrimitiveType} as such for fast answer.
     */
    public static boolean isPrimitiveType(EObject element) {
        return (element instanceof PrimitiveType);
    }

    /**
     * Sort a list in natural order, executed only if the list length is > 1.
     * 
     * @param list
     * @return the same list
     */
    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        // The list is sorted in place and must be modifiable when it has two or more elements;
        // smaller lists, including unmodifiable ones, pass through untouched.
        if (list.size() > 1) {
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Sort a list using {@code comp}, executed only if the list length is > 1.
     * 
     * @param list
     * @return the same list
     */
    public static <T> List<T> sort(List<T> list, Comparator<T> comp) {
        // Same in-place rule as the natural-order overload, with ordering taken from comp.
        if (list.size() > 1) {
            Collections.sort(list, comp);
        }
        return list;
    }

    /**
     * Answer an {@link Classifier} {@link Property} by name, or {@code null} if no such property.
     */
    public static Property getAttribute(Classifier classifier, String name) {
        if ((classifier == null) || (name == null)) {
            return null;
        }
        // getAllAttributes includes inherited members, so the first match in that order is
        // answered, which may come from a general.
        for (Property attr : classifier.getAllAttributes()) {
            if (name.equals(attr.getName())) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Answer an {@link Enumeration} literal by name, or {@code null} if no such literal.
     */
    public static EnumerationLiteral getLiteral(Enumeration classifier, String name) {
        if ((classifier == null) || (name == null)) {
            return null;
        }
        // Only literals owned directly by this enumeration are searched.
        for (EnumerationLiteral literal : classifier.getOwnedLiterals()) {
            if (name.equals(literal.getName())) {
                return literal;
            }
        }
        return null;
    }

    public static Interface getPortInterfaceType(Port port, EObject contextHint) {
        Type portType = RedefPropertyUtil.getType(port, contextHint);
        // Anything not typed by a protocol, including an unresolved or null type, has no
        // interface.
        if (!isProtocol(portType)) {
            return null;
        }

        Collaboration protocol = (Collaboration) portType;
        List<Interface> ports;
        // A conjugated port takes the protocol's used interfaces, a normal port its implemented
        // ones; only the first is answered.
        if (PortOperations.isConjugated(port)) {
            ports = protocol.getUsedInterfaces();
        } else {
            ports = protocol.getImplementedInterfaces();
        }
        return (ports == null || ports.isEmpty()) ? null : ports.get(0);
    }

    /**
     * Answer whether {@code port} is typed by a system protocol.
     */
    public static boolean isSystemPort(final Port port, EObject contextHint) {
        if (port == null) {
            return false;
        }
        // The hint is normalized against the port before the type is resolved.
        Type ptype = RedefPropertyUtil.getType(port, RedefUtil.normalizeContextHint(port, contextHint));
        return isSystemProtocol(ptype);
    }

    /**
     * Answer whether {@code protocol} is a protocol with the {@code SystemProtocol} stereotype applied.
     */
    public static boolean isSystemProtocol(Element protocol) {
        if (isProtocol(protocol)) {
            return UMLRTProfile.hasAppliedStereotype(protocol, "SystemElements::SystemProtocol");
        }
        return false;
    }

    public static boolean isRealTimeObject(EObject contextElement) {
        if (contextElement != null) {
            // With a root package the UMLRealTime profile must be applied; without one the element
            // only counts if some container is a capsule, RT class or protocol. This cannot loop
            // with isRTClass: elements without a root package keep that property up their
            // containers, so isRTClass never calls back here from that branch.
            org.eclipse.uml2.uml.Package pkg = getRootPackage(contextElement);
            if (pkg == null) {
                if (getOwningRTContext(contextElement) != null) {
                    return true;
                }
            } else if (pkg.getAppliedProfile("UMLRealTime", true) != null) {
                return true;
            }
        }

        return false;
    }

    public static boolean isRTClass(EObject element) {
        if (((element != null) && UMLPackage.Literals.CLASS.equals(element.eClass()) && !isCapsule(element))) {
            org.eclipse.uml2.uml.Class classObj = (org.eclipse.uml2.uml.Class) element;
            boolean isRTClass = false;
            org.eclipse.uml2.uml.Package pkg = getRootPackage(element);
            // A class outside any package qualifies if any operation, inherited ones included, is
            // a trigger, or if a stereotype with one of the two names below is applied.
            if (pkg == null) {
                Collection<Operation> operations = classObj.getAllOperations();
                for (Operation op : operations) {
                    if (isTriggerOperation(op)) {
                        isRTClass = true;
                        break;
                    }
                }
                if (!isRTClass) {
                    EList<Stereotype> list = classObj.getAppliedStereotypes();
                    String generalFeatureName = "GeneralClassProperties";
                    String targetFeatureName = "TargetRTSClassProperties";
                    for (Stereotype stereo : list) {
                        if (generalFeatureName.equals(stereo.getName())
                                || targetFeatureName.equals(stereo.getName())) {
                            isRTClass = true;
                            break;
                        }
                    }
                }
            } else {
                // Inside a package the profile check alone decides, so every plain non-capsule
                // class in a UML-RT model qualifies.
                if (isRealTimeObject(classObj)) {
                    isRTClass = true;
                }
            }
            if (isRTClass) {
                // The NonPassiveClass keyword vetoes the result in either branch.
                boolean nonPassiveClass = classObj.hasKeyword(KEYWORD_NON_PASSIVE_CLASS);
                return !nonPassiveClass;
            }

        }
        return false;
    }

    /**
     * Gets the RT context of the given element. This method searches up the containment hierarchy, starting with the
     * element itself, for the first capsule, RT class or protocol.
     * 
     * @param element
     * @return the RT context, or {@code null}
     */
    public static BehavioredClassifier getOwningRTContext(EObject element) {
        // Starts with element itself; the cast holds because capsules and RT classes are Classes
        // and protocols are Collaborations, both BehavioredClassifiers.
        EObject parent = element;
        while (parent != null) {
            if (RTUtils.isCapsule(parent) || RTUtils.isRTClass(parent) || RTUtils.isProtocol(parent)) {
                return (BehavioredClassifier) parent;
            }
            parent = parent.eContainer();
        }
        return null;
    }

    /**
     * Gets the capsule of the given element, if its RT context is a capsule.
     * 
     * @param element
     * @return the capsule, or {@code null}
     */
    public static org.eclipse.uml2.uml.Class getOwningCapsule(EObject element) {
        // Only the nearest RT context is considered, so an element inside an RT class or protocol
        // gives null even if a capsule lies further out.
        EObject parent = getOwningRTContext(element);
        if (RTUtils.isCapsule(parent)) {
            return (org.eclipse.uml2.uml.Class) parent;
        }
        return null;
    }

    public static Property getRedefinedProperty(final Property property) {
        // Only the first redefined property is followed; others are ignored.
        List<Property> rProps = property.getRedefinedProperties();
        return rProps.isEmpty() ? null : rProps.get(0);

    }

    public static Port getRedefinedPort(final Port port) {
        List<Port> rPorts = port.getRedefinedPorts();
        return rPorts.isEmpty() ? null : rPorts.get(0);
    }

    public static boolean typeInherited(final Port port, final Port rPort) {
        // Each port's type is resolved in its own context and compared by identity, not by name.
        Type tRedef = RedefPropertyUtil.getType(rPort, rPort);
        Type ptype = RedefPropertyUtil.getType(port, port);
        return (tRedef == ptype);
    }

    /**
     * Answer the {@code port} most distant redefined port, or {@code port} itself.
     */
    public static Port originalPort(Port port) {
        if (port != null) {
            // Follows the first-redefinition chain to its end; the loop relies on that chain
            // having no cycle.
            for (Port redef; ((redef = getRedefinedPort(port)) != null);) {
                port = redef;
            }
        }
        return port;
    }

    /**
     * Answer the {@code property} most distant redefined property, or {@code property} itself.
     */
    public static Property originalProperty(Property property) {
        if (property != null) {
            for (Property redef; ((redef = getRedefinedProperty(property)) != null);) {
                property = redef;
            }
        }
        return property;
    }

    public static State originalState(State state) {
        if (state != null) {
            // Same walk as originalPort, following getRedefinedState until a state redefines
            // nothing.
            for (State redef; ((redef = state.getRedefinedState()) != null);) {
                state = redef;
            }
        }
        return state;
    }

    public static String getStringValue(ValueSpecification vs) {
        // A missing bound or an explicit null literal is read as "1", the UML default
        // multiplicity.
        if ((vs == null) || (vs instanceof LiteralNull)) {
            return "1";
        }
        return vs.stringValue();
    }

    public static enum CapsulePartType {
        FIXED, OPTIONAL, PLUGIN, INVALID
    }

    public static CapsulePartType getCapsulePartType(final Property property) {
        if (property != null) {
            // Aggregation is read from the root fragment, while the bounds below come from the
            // property itself in its local context.
            Property cp = RedefUtil.getRootFragment(property);
            switch (cp.getAggregation()) {
            case SHARED_LITERAL:
                return CapsulePartType.PLUGIN;
            case COMPOSITE_LITERAL:
                Classifier ctx = RedefUtil.getLocalContextFromHint(property, property);
                String lower = getStringValue(RedefPropertyUtil.getLowerValue(property, ctx));
                String upper = getStringValue(RedefPropertyUtil.getUpperValue(property, ctx));
                // Equal bounds other than zero mean a fixed part. Examples: 1..1 or missing bounds
                // (both "1") give FIXED; 0..1, 0..0 and 2..* give OPTIONAL.
                if (lower.equals(upper) && !lower.equals("0")) {
                    return CapsulePartType.FIXED;
                } else {
                    return CapsulePartType.OPTIONAL;
                }
            // Aggregation none, like a null property, yields INVALID.
            default:
                break;
            }
        }
        return CapsulePartType.INVALID;
    }

    public static StateMachine getStateMachine(org.eclipse.uml2.uml.Class element) {
        if (element == null)
            return null;

        // Answers the first owned behavior that is a state machine; other behaviors are skipped.
        Optional<Behavior> sm = element.getOwnedBehaviors().stream()
                .filter(b -> b instanceof StateMachine)
                .findFirst();

        return (sm.isPresent()) ? (StateMachine)sm.get() : null;
    }
    
    /*
     * For a proxy, the part of the proxy URI after "?" is answered with "/" replaced by "::"; otherwise the
     * qualified name or the URI.
     */
    public static String getEProxyName(EObject eObject) {
        if (eObject == null) {
            return null;
        }
        if (eObject.eIsProxy() == false) {
            if (eObject instanceof NamedElement) {
                return ((NamedElement) eObject).getQualifiedName();
            }
            return EcoreUtil.getURI(eObject).toString();
        }
        URI uri = ((InternalEObject) eObject).eProxyURI();
        String text = uri.toString();
        // Everything after the first "?" is kept, "/" becomes "::" and any further "?" is dropped.
        // Example: "x.uml?A/B" gives "A::B"; a URI with no "?" is answered whole.
        int sep = text.indexOf("?");
        text = (sep >= 0) ? text.substring(sep + 1) : null;
        if (text != null) {
            return text.replace("/", "::").replace("?", "");
        }
        return uri.toString();
    }

    public static String getUMLElementKind(EObject element) {
        if (element == null) {
            return "";
        }

        // The capsule test must precede the plain Class test, since capsules are exact Class
        // instances too.
        if (isCapsule(element)) {
            return "Capsule";
        }

        if (element.eClass().equals(UMLPackage.Literals.CLASS)) {
            return "Class";
        }

        if (isProtocol(element)) {
            return "Protocol";
        }

        if (isEnumeration(element)) {
            return "Enumeration";
        }

        // Exact match again, so a Port falls through to its metaclass name "Port".
        if (UMLPackage.Literals.PROPERTY.equals(element.eClass())) {
            return "Attribute";
        }

        return element.eClass().getName();
    }

    public static String getSimpleQualifiedName(EObject eObject) {
        StringBuilder sb = new StringBuilder(100);
        getSimpleQualifiedName(eObject, sb);
        return sb.toString();
    }

    static void getSimpleQualifiedName(EObject eObject, StringBuilder sb) {
        if (eObject == null) {
            return;
        }
        // Recursion reaches the outermost container before anything is appended, so names read
        // outer to inner, e.g. "M::P::<Comment>".
        getSimpleQualifiedName(eObject.eContainer(), sb);
        if (sb.length() > 0) {
            sb.append("::");
        }
        String name = RTUtils.getName(eObject);
        // Elements that are not NamedElements, or whose name is null, are shown as their metaclass
        // name in angle brackets.
        if (name == null) {
            sb.append('<').append(eObject.eClass().getName()).append('>');
        } else {
            sb.append(name);
        }
    }

    public static void getQualifiedStateName(final Element element, final StringBuilder buffer,
            boolean includeStateMachineName) {
        if (element == null) {
            return;
        }

        // The walk stops at the enclosing state machine; the instanceof test on the implementation
        // class also matches its subclasses. Without any state machine ancestor it continues to
        // the root.
        if (element instanceof StateMachineImpl) {
            if (includeStateMachineName) {
                buffer.append(((StateMachineImpl) element).getName());
            }
            return;
        }
        getQualifiedStateName(element.getOwner(), buffer, includeStateMachineName);
        // Only states add a segment; regions and other owners are skipped. Example: machine SM,
        // region, state A, region, state B gives "A::B", or "SM::A::B" when the machine name is
        // included.
        if (element instanceof State) {
            if (buffer.length() != 0) {
                buffer.append("::");
            }
            buffer.append(((State) element).getName());
        }
    }

    /**
     * Answer a non-operative debugging qualified name for {@code element}.
     */
    public static String getQualifiedStateName(final Element element) {
        StringBuilder buffer = new StringBuilder();
        getQualifiedStateName(element, buffer, false);
        return buffer.toString();
    }

    /**
     * Answer a non-operative debugging qualified comment for {@code element}.
     */
    public static String getQualifiedStateComment(final State element) {
        if (element != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(" /* ");
            buffer.append(element.getName());
            buffer.append(" (");
            getQualifiedStateName(element, buffer, true);
            buffer.append(") */");
            return buffer.toString();
        }
        return " /* Final state */";
    }

    /**
     * Answer the C++ string literal version of {@code literal}.
     */
    public static String toCppStringLiteral(final String literal) {
        int length = literal.length();
        // Capacity allows the two quotes plus about a quarter extra for escape sequences; literal
        // must be non-null.
        StringBuilder buffer = new StringBuilder(length + (length >>> 2) + 2);
        buffer.append('"');
        StringUtils.appendEscaped(buffer, literal, 0, length);
        buffer.append('"');
        return buffer.toString();
    }

    public static String getInitializer(final Property property) {
        // property must be non-null; a property with no default value gives null.
        return RTUtils.getCppLiteral(property.getDefaultValue());
    }

    public static String getCppLiteral(final ValueSpecification value) {
        String string;
        if (value == null) {
            string = null;
        } else if (value.isNull()) {
            string = "null";
        } else {
            string = value.stringValue();
            if (value instanceof LiteralString) {
                string = RTUtils.toCppStringLiteral(string);
            }
        }
        return string;
    }

    public static String getRawBody(final OpaqueExpression expr) {
        if ((expr != null) && !expr.getBodies().isEmpty()) {
            // Answers the first body that is neither null nor empty, in order; otherwise null.
            for (String body : expr.getBodies()) {
                if ((body != null) && (body.length() > 0)) {
                    return body;
                }
            }
        }
        return null;
    }
}
