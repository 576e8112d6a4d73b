/*
 * Turns the dependencies of one element into #include statements and forward declarations in the
 * context's organizer. build walks each valid dependency and each classifier supplier, then
 * handles the header and the body separately, reading kindInHeader and kindInImplementation from
 * the dependency: "none" adds nothing, "forward reference" tries a forward declaration, and any
 * other value, or a forward declaration that cannot be made, adds an #include. Per-dependency
 * state (properties, doc, topLevel, currentDependency) is written into fields by build() before
 * the per-supplier methods read it, so those methods only work inside that loop. Primitive and
 * unresolved suppliers are reported and skipped.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.DependencyNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;

public class DependencyTransformer {

    final EObject element;

    final Set<Dependency> deps;

    final CPPContext context;

    /**
     * Outermost element enclosing the current supplier; a forward declaration is only made when
     * the supplier is that element itself.
     */
    NamedElement topLevel;

    /**
     * Accessor for the current dependency's properties, replaced for each dependency.
     */
    CppPropertyAccessor properties;

    /**
     * Formatted documentation of the current dependency, attached only to header includes.
     */
    String doc;

    /**
     * Used as the target of fallback-include warnings; cleared once build() ends, even on an
     * exception.
     */
    Dependency currentDependency;

    String sourceName;

    public DependencyTransformer(EObject element, Set<Dependency> deps, CPPContext context) {
        this.element = element;
        this.context = context;
        this.deps = deps;
        // Named elements contribute their qualified name; others get their EClass name in angle
        // brackets, for example "<Comment>".
        this.sourceName = element instanceof NamedElement ? ((NamedElement) element).getQualifiedName() : "<" + element.eClass().getName() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void build() {
        try {
            for (Dependency dep : deps) {
                currentDependency = dep;
                // Invalid dependencies are skipped before any per-dependency field is updated.
                if (!isValidDependency(dep)) {
                    continue;
                }
                properties = context.generator.newPropertyAccessor(dep);
                doc = context.generator.formatDocumentation(dep);
                for (NamedElement e : dep.getSuppliers()) {
                    // The warning names only the first client of the dependency.
                    if (RTUtils.isPrimitiveType(e)) {
                        // Dependencies on primitive types are ignored.
                        String clientName = RTUtils.getEProxyName((EObject) dep.getClients().get(0));
                        String supplierName = RTUtils.getEProxyName(e);
                        context.generator.warning("Dependency from '%s' to primitive type '%s' is ignored", clientName, supplierName); //$NON-NLS-1$
                        continue;
                    }
                    if (e instanceof Classifier) {
                        Classifier supplier = (Classifier) e;
                        // An unresolved proxy supplier triggers a resolver error and a dependency
                        // error, and that supplier alone is skipped.
                        if (supplier.eIsProxy()) {
                            InternalEObject iobj = (InternalEObject) supplier;
                            context.generator.getModelLoader().getPlatformURIResolver().reportResolverError(iobj.eProxyURI(), context.generator.getMessageList(), null);
                            String clientName = RTUtils.getEProxyName((EObject) dep.getClients().get(0));
                            String supplierName = RTUtils.getEProxyName(supplier);
                            context.generator.error(dep, "Unable to resolve Dependency from '%s' to '%s'", clientName, supplierName); //$NON-NLS-1$
                            continue;
                        }
                        // Set before build(supplier) so buildForwardDeclaration can compare
                        // against it.
                        topLevel = CPPGenUtils.topLevelElement(supplier);
                        traceDep(dep);
                        build(supplier);
                    }
                }
            }
        } finally {
            currentDependency = null;
        }
    }

    /**
     * Rejects proxies, any dependency with a package supplier, and, when a client is a protocol,
     * any interface supplier whose name ends in '~'.
     */
    boolean isValidDependency(Dependency dep) {
        if (dep.eIsProxy()) {
            return false;
        }
        /*
         * Dependencies from a protocol to its conjugate interface (name ending in '~') are skipped.
         */
        boolean isProtocolDep = false;
        // A single protocol client is enough to treat the whole dependency as a protocol
        // dependency.
        for (NamedElement client : dep.getClients()) {
            if (RTUtils.isProtocol(client)) {
                isProtocolDep = true;
                break;
            }
        }
        for (NamedElement e : dep.getSuppliers()) {
            if (e instanceof Package) {
                /*
                 * Ignore package dependencies; element to element dependencies are still picked up.
                 */
                return false;
            }
            if (isProtocolDep && e instanceof Interface && (e.getName().endsWith("~"))) {
                return false;
            }
        }
        return true;
    }
    
    void traceDep(Dependency dep) {
        // Checked first so the dependency URI is only computed when tracing is on.
        if (!context.generator.getMessageList().isTraceEnabled()) {
            return;
        }
        URI depURI = EcoreUtil.getURI(dep);
        context.generator.trace("Processing dependency %s", depURI); //$NON-NLS-1$
    }

    void traceBuild(Locations loc, String msg, Classifier supplier) {
        if (!context.generator.getMessageList().isTraceEnabled()) {
            return;
        }
        context.generator.trace("Adding %s to %s in %s", msg, supplier.getName(), loc.name()); //$NON-NLS-1$
    }

    /**
     * Header first, then body; each location reads its own property, so a dependency can be
     * forwarded in the header and included in the body.
     */
    void build(final Classifier supplier) {
        build(supplier, Locations.InHeader, "kindInHeader"); //$NON-NLS-1$
        build(supplier, Locations.InBody, "kindInImplementation"); //$NON-NLS-1$
    }

    void build(final Classifier supplier, Locations location, String property) {
        // Any strength other than "none" or "forward reference" goes straight to the #include.
        String strength = properties.getGeneralString(property);
        context.generator.trace("C++ dependency kind is '%s' in '%s'", strength, property); //$NON-NLS-1$
        if ("none".equals(strength)) { //$NON-NLS-1$
            traceBuild(location, "<no include or forward>", supplier); //$NON-NLS-1$
            return;
        }
        if ("forward reference".equals(strength)) { //$NON-NLS-1$
            /*
             * A forward declaration is generated for a top-level supplier when
             * it can be forward declared (not a typedef and the generate class
             * attribute is not turned off).
             */
            if (buildForwardDeclaration(supplier, location)) {
                traceBuild(location, "<forward>", supplier); //$NON-NLS-1$
                return;
            }
            context.generator.trace("Cannot generate forward reference to %s in %s", supplier.getName(), location.name()); //$NON-NLS-1$
            /*
             * Otherwise fall back to an #include, warning about it unless the
             * supplier is an enumeration.
             */
            if (!(supplier instanceof Enumeration)) {
                // The fallback warning names the dependency, this element and the supplier;
                // enumerations fall back silently.
                if (location == Locations.InHeader) {
                    context.generator.warning(currentDependency, DependencyNLS.WillIncludeInHeader,
                        RTUtils.getSimpleQualifiedName(currentDependency), sourceName, supplier.getName());
                }
                if (location == Locations.InBody) {
                    context.generator.warning(currentDependency, DependencyNLS.WillIncludeInImplementation,
                        RTUtils.getSimpleQualifiedName(currentDependency), sourceName, supplier.getName());
                }
            }
        }
        /*
         * We add an #include. If we are adding it to the body, we do not add
         * documentation to that statement
         */
        traceBuild(location, "<include>", supplier); //$NON-NLS-1$
        context.organizer.addInclude(supplier, location, location.equals(Locations.InHeader) ? doc : null);
    }

    boolean buildForwardDeclaration(Classifier supplier, Locations location) {
        // Compared by identity, so a nested type is never forward declared.
        if (supplier != topLevel) {
            context.generator.trace("Cannot generate forward reference to non-toplevel type %s", supplier.getName()); //$NON-NLS-1$
            return false;
        }
        /*
         * Capsules get a capsule forward declaration. Protocols and types that
         * cannot be forward declared (typedefs or 'generate class' disabled)
         * get none.
         */

        if (RTUtils.isCapsule(supplier)) {
            // Capsules get a dedicated capsule forward declaration instead of a class one.
            context.organizer.addFwCapsule((org.eclipse.uml2.uml.Class) supplier, location);
        } else if (RTUtils.isProtocol(supplier)) {
            context.generator.trace("Cannot generate forward reference to protocol %s", supplier.getName()); //$NON-NLS-1$      
            return false;	
        } else if (!context.generator.canForwardDeclare(supplier)) {
            context.generator.trace("Type %s is typedef or 'generate class' attribute is disabled", supplier.getName()); //$NON-NLS-1$
            return false;
        } else {
            context.organizer.addFwClass(supplier, location);
        }
        return true;
    }
}
