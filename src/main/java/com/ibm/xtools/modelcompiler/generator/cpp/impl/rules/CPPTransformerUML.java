/*
 * Turns UML model elements into nodes of a C++ model. `transform` sends each element to the first
 * `transform*` method whose kind test matches. That method builds a C++ node with a helper
 * transformer, wraps it in a child context through `newContext`, and calls `transform` again on
 * the owned members so they land inside that node. The `exportArt` flag is read once at
 * construction and narrows what capsules and passive classes with state machines produce.
 * `setContainer`, `insert` and `add` attach finished declarations to the node of the current
 * context.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPContext;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPTransformer;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.cache.IDependencyCache;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.CapsuleStatemachineTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.CapsuleStructureTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.CapsuleTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.PartTransfomer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.PassiveStatemachineGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.PortTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.ValueSpecification;

public class CPPTransformerUML implements ICPPTransformer {

    /** Owner generator */
    protected final CPPGenerator generator;

    /**
     * Whether transformation is being done for ART export. This will control what gets generated and what gets
     * ignored.
     */
    public final boolean exportArt;

    /** @param generator owner generator */
    public CPPTransformerUML(ICPPGenerator generator) {
        // The cast means this transformer needs a `CPPGenerator`; any other `ICPPGenerator`
        // implementation fails here with a `ClassCastException`.
        this.generator = (CPPGenerator) generator;
        // When the option is not set, `exportArt` is false and the normal, non-export output is
        // produced.
        this.exportArt = this.generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false);
    }

    @Override
    public void transform(EObject element, ICPPContext cppContext) {
        // Every `transform*` method reads `CPPContext` fields, so a context of any other
        // implementation produces nothing.
        if(!(cppContext instanceof CPPContext)) {
            return;
        }

        CPPContext context = (CPPContext) cppContext;
        // External elements are dropped before any kind test, so none of their members or
        // dependencies is visited.
        if(generator.isExternal(element)) {
            generator.trace("Element '%s' was excluded. Ignoring...", element);
            return;
        } else if(RTUtils.isPassiveClass(element)) {
            transformPassiveClass((Class) element, context);
        } else if(RTUtils.isCapsule(element)) {
            transformCapsule((Class) element, context);
        } else if(RTUtils.isEnumeration(element)) {
            transformEnumeration((Enumeration) element, context);
        } else if(RTUtils.isAttribute(element)) {
            transformAttribute((Property) element, context);
        } else if(RTUtils.isAliasType(element)) {
            transformAliasType((DataType) element, context);
        } else if(RTUtils.isOperation(element)) {
            transformOperation((Operation) element, context);
        } else if(element instanceof Parameter) {
            transformParameter((Parameter) element, context);
        } else if(element instanceof Artifact) {
            transformArtifact((Artifact) element, context);
        } else if(RTUtils.isProtocol(element)) {
            transformProtocol((Collaboration) element, context);
        } else if(element instanceof Interface) {
            transformInterface((Interface) element, context);
        }
    }

    protected void transformArtifact(Artifact element, CPPContext context) {
        generator.trace("Transforming artifact %s in context %s", element, context);

        // `createFileArtifact` may return null, and only a non-null artifact is added to the
        // file's extensions.
        IFileArtifact artifact = CPPFileArtifactTransformer.createFileArtifact(context.node, element, generator);

        if(artifact != null) {
            context.file.getExtension().add(artifact);
        }

    }

    protected void transformOperation(Operation element, CPPContext context) {
        generator.trace("Transforming operation %s in context %s", element, context);

        OperationTransformer transformer = new OperationTransformer(element, generator, context);

        // If no function is built, the operation's parameters are not visited at all.
        CPPFunction function = transformer.transform();

        if(function != null) {
            // Each parameter goes back through `transform`, reaches the `Parameter` branch, and
            // runs in a context whose node is the new function, so it is attached to that
            // function.
            element.getOwnedParameters().forEach(param -> transform(param, newContext(context, function)));
        }
    }

    protected void transformParameter(Parameter element, CPPContext context) {
        new ParameterTransfomer(this, context).transform(element);
    }

    protected void transformOwnedMembers(Namespace element, CPPContext context) {
        CPPGenUtils.OwnedMembers members = CPPGenUtils.getOwnedMembers(element);
        // Members are visited in the order given by `translationOrder`, and each one gets the same
        // context, so all of them attach to the node of that context.
        members.translationOrder().forEach(n -> transform(n, context));
    }

	protected void transformPassiveOwnedMembers(Class element, CPPContext context) {

		CPPGenUtils.OwnedMembers members = CPPGenUtils.getOwnedMembers(element);
		// The flag makes the special operations come out at most once: just before the first
		// operation, or after every member if the class has no operation.
		AtomicBoolean specialOps = new AtomicBoolean(false);
		members.translationOrder().forEach(n -> {
			if (n instanceof Operation) {
				// `compareAndSet` flips the flag even when no implementation is wanted, so the
				// call after the loop then fails as well. Example: for members attribute a,
				// operation f and operation g, generation happens just before f, and g skips it.
				if (specialOps.compareAndSet(false, true) && generator.generateImplementation()) {
					SpecialOperationsGenerator.generate((CPPDataType) context.cppNode, element, context, this);
				}

				// This `return` leaves only the lambda for this member. In ART export of a class
				// with a state machine, trigger operations are skipped and the loop goes on.
				if (isArtExportForClassWithSM(element) && RTUtils.isTriggerOperation((Operation) n)) {
					return;
				}
			}
			transform(n, context);
		});

		// This is true only when the loop met no operation, because the flag is still false.
		if (specialOps.compareAndSet(false, true) && generator.generateImplementation()) {
			SpecialOperationsGenerator.generate((CPPDataType) context.cppNode, element, context, this);
		}
	}

    protected void transformCapsule(Class element, CPPContext context) {
        generator.trace("Transforming capsule %s in context %s", element, context);

        // A capsule owned by another capsule only gets a warning, and nothing is generated for it.
        if(RTUtils.isCapsule(element.getOwner())) {
            generator.warning(element,
                    "Nested capsules are not supported and will be ignored while generating source code.",
                    element.getQualifiedName());
            return;
        }

        CPPCompositeType result = CapsuleTransformer.transform(element, context, this);

        if(result != null) {

            CPPContext capsuleContext = newContext(context, result);

			// ART export keeps only the owned members: parts, ports, the state machine, the
			// structure, dependencies and generalizations are all skipped.
			if (exportArt) {
				transformOwnedMembers(element, capsuleContext);
				return;
			}

			// Parts and ports are added to the capsule context before the operations and
			// attributes, and the state machine and structure come after them.
			PartTransfomer.transform(element, capsuleContext);

			PortTransformer.transform(element, capsuleContext);
			// Transform operation and attributes
			transformOwnedMembers(element, capsuleContext);

			// Transform state machine
			if (generator.generateImplementation()) {
				CapsuleStatemachineTransformer.transform(element, capsuleContext);
			}

			// Generate capsule structure
			CapsuleStructureTransformer.transform(element, capsuleContext);

			// Unlike the passive-class path, dependencies and generalizations here use the
			// capsule's own context.
			transformDependencies(element, capsuleContext);
			transformGeneralizations(element, capsuleContext);
		}
    }
       
    protected void transformPassiveClass(Class element, CPPContext context) {
        generator.trace("Transforming class %s in context %s", element, context);

        CPPDataType type = new ClassTransformer(this, context).transform(element);

        if(type != null) {

            CPPContext typeContext = newContext(context, type);
            // In ART export, a class with a state machine gets its members and state machine even
            // when no implementation is wanted. Dependencies and the type descriptor are skipped.
            if (isArtExportForClassWithSM(element)) {
				transformPassiveOwnedMembers(element, typeContext);
				PassiveStatemachineGenerator.generate(RTUtils.getStateMachine(element), typeContext);
				return;
			}
            
            // Dependencies and the type descriptor go into the outer context, while members and
            // the state machine go into the type's own context.
            transformDependencies(element, context);
            TypeDescriptorGenerator.generate(element, type, context);

            transformPassiveOwnedMembers(element, typeContext);
            
            if(generator.generateImplementation()) {
                PassiveStatemachineGenerator.generate(RTUtils.getStateMachine(element), typeContext);
            }
        } else {
            generator.trace("Unable to translate translate class %s", element);
        }
    }

	/**
	 * All three conditions must hold: ART export is on, the class has a state machine, and its
	 * class kind is neither union nor typedef.
	 */
	public boolean isArtExportForClassWithSM(Class element) {
		if (exportArt 
				&& ArtExportUtil.isClassWithStatemachine(element)
				&& !isTypedefOrUnionKind(element)) {
			return true;
		}
		return false;
	}

	private boolean isTypedefOrUnionKind(Class element) {
		
		CppPropertyAccessor propertyAccessor = generator.newPropertyAccessor(element);

		// The class kind and the typedef flag both come from the element's C++ properties.
		if (CPPCompositeTypeKind.UNION.equals(propertyAccessor.getClassKind())
				|| (propertyAccessor.isTypedef() == true)) {
			return true;
		}
		return false;
	}

    protected void transformAliasType(DataType element, CPPContext context) {
        generator.trace("Transforming datatype %s in context %s", element, context);

        CPPDataType type = new AliasTypeTransformer(this, context).transform(element);

        if(type != null) {
            // An alias type gets a descriptor and its dependencies but has no owned members to
            // visit.
            TypeDescriptorGenerator.generate(element, type, context);
            transformDependencies(element, context);
        } else {
            generator.trace("Unable to translate alias type %s", element);
        }
    }

    protected void transformInterface(Interface element, CPPContext context) {
        generator.trace("Transforming interface %s in context %s", element, context);

        CPPDataType type = new InterfaceTransformer(this, context).transform(element);

        if(type != null) {
            CPPContext typeContext = newContext(context, type);
            transformDependencies(element, context);
            // Generalizations and members go into the interface's own context, while dependencies
            // and the descriptor use the outer one.
            transformGeneralizations(element, typeContext);

            InterfaceDescriptorGenerator.generate(element, type, context);
            transformOwnedMembers(element, typeContext);
        } else {
            generator.trace("Unable to translate translate interface %s", element);
        }
    }

    protected void transformEnumeration(Enumeration element, CPPContext context) {
        generator.trace("Transforming enumeration %s in context %s", element, context);

        CPPEnum cppEnum = new EnumTransformer(this, context).transform(element);

        if(cppEnum != null) {
            CppPropertyAccessor accessor = generator.newPropertyAccessor(element);
            // The scoped flag and the underlying type are set from properties before the
            // descriptor is generated, so the descriptor sees them.
            cppEnum.setScoped(accessor.isEnumScoped());
            cppEnum.setType(accessor.getEnumType());
            EnumDescriptorGenerator.generate(element, cppEnum, context);
        }

        // Dependencies are transformed even when the enum could not be built, unlike the other
        // kinds.
        transformDependencies(element, context);

        if(cppEnum != null) {
            // In the enum's own context, `insert` puts each `CPPEnumLiteral` into the enum's
            // literal list.
            transformOwnedMembers(element, newContext(context, cppEnum));
        }
    }

    protected void transformAttribute(Property element, CPPContext context) {
        generator.trace("Transforming attribute %s in context %s", element, context);

        // Capsule parts are skipped here; `PartTransfomer` handles them inside `transformCapsule`.
        if(!RTUtils.isCapsulePart(element)) {
            PropertyTransformer.transform(element, context, this);
        }
    }



    protected void transformGeneralizations(Classifier element, CPPContext context) {
        generator.trace("Transforming generalizations of %s", element);
        // Interface realizations are handled only for behaviored classifiers that are not
        // collaborations, so protocols get their generalizations alone.
        element.getGeneralizations().forEach(gen -> new GeneralizationTransformer(gen, context).build());

        if(element instanceof BehavioredClassifier) {
            if(!(element instanceof Collaboration)) {
                ((BehavioredClassifier) element).getInterfaceRealizations()
                    .forEach(rel -> new InterfaceRealizationTransformer().transform(rel, context));
            }
        }
    }

    protected void transformDependencies(EObject element, CPPContext context) {
        IDependencyCache cache = generator.getModelLoader().getRelationshipCache();
        // With an empty set nothing is built and nothing is traced.
        Set<Dependency> deps = cache.getDependencies(element);
        if(!deps.isEmpty()) {
            generator.trace("Transforming [%d] dependencies of %s", deps.size(), element);
            new DependencyTransformer(element, deps, context).build();
        }
    }

    protected void transformProtocol(Collaboration element, CPPContext context) {
        generator.trace("Transforming protocol %s in context %s", element, context);
        ProtocolTransformer.transform(element, context, this);
        transformGeneralizations(element, context);
        transformDependencies(element, context);
    }

    protected void transformDefaultValue(CPPFunctionParameter parameter, Parameter element, CPPContext context) {
        if(parameter == null || element == null) {
            return;
        }

        if(element.getDefaultValue() == null) {
            return;
        }

        ValueSpecification value = element.getDefaultValue();
        if(value == null) {
            return;
        }

        String init = null;
        // An opaque expression gives its raw body text, and any other value specification is
        // turned into a C++ literal. If the result is null, the parameter keeps no default.
        if(value instanceof OpaqueExpression) {
            init = RTUtils.getRawBody((OpaqueExpression) value);
        } else {
            init = RTUtils.getCppLiteral(value);
        }

        if(init != null) {
            parameter.setDefaultValue(init);
        }
    }

    protected CPPContext newContext(CPPContext context, CPPNode node) {
        // Every child context in this class is made through this method, so a subclass can change
        // how contexts nest in one place.
        return CPPContext.create(context, node);
    }

    /**
     * Add header and implementation preface and ending regions to the context
     * 
     * @param accessor
     * @param context
     */
    public void addPrefaceAndEnding(CppPropertyAccessor accessor, CPPContext context) {
        CPPUserDeclaration decl = null;
        // Each of the four regions is added to the context, and the declaration it returns is
        // linked back to its source element under the "General" group and its property key.
        decl = context.addHeaderOrEnding(accessor.getHeaderPreface(), SourceElement.RegionKind.HEADER_PREFACE);
        generator.sourceRef(decl, accessor.getElement(), "General", "headerPreface");
        decl = context.addHeaderOrEnding(accessor.getHeaderEnding(), SourceElement.RegionKind.HEADER_ENDING);
        generator.sourceRef(decl, accessor.getElement(), "General", "headerEnding");
        decl = context.addHeaderOrEnding(accessor.getImplementationPreface(),
                SourceElement.RegionKind.IMPLEMENTATION_PREFACE);
        generator.sourceRef(decl, accessor.getElement(), "General", "implementationPreface");
        decl = context.addHeaderOrEnding(accessor.getImplementationEnding(),
                SourceElement.RegionKind.IMPLEMENTATION_ENDING);
        generator.sourceRef(decl, accessor.getElement(), "General", "implementationEnding");

    }

    /**
     * Set declaration container.
     * 
     * @param declaration
     * @param source
     * @param context
     */
    public void setContainer(CPPDeclaration declaration, Classifier source, CPPContext context) {
        CPPNode container = context.cppNode;
        // Inside a composite type the declaration becomes a member, with visibility taken from the
        // source's properties. Inside a namespace it joins that namespace. Anywhere else it
        // becomes a root declaration.
        if(container instanceof CPPCompositeType) {
            declaration.setOwnerType((CPPCompositeType) container);
            declaration.setVisibility(generator.translateVisibility(generator.newPropertyAccessor(source)));
        } else if(container instanceof CPPNamespace) {
            declaration.setNamespace((CPPNamespace) container);
        } else {
            context.addRootDeclaration(declaration);
        }
    }

    protected <T extends CPPNode> T insert(T node, CPPContext context) {
        // Enum literals are checked first, then root contexts, then composite types. A node that
        // fits none of these is returned without being attached anywhere.
        if(node instanceof CPPEnumLiteral && context.cppNode instanceof CPPEnum) {
            ((CPPEnum) context.cppNode).getLiterals().add((CPPEnumLiteral) node);
        } else if(context.isRoot() && node instanceof CPPDeclaration) {
            context.addRootDeclaration((CPPDeclaration) node);
        } else if(context.cppNode instanceof CPPCompositeType && node instanceof CPPDeclaration) {
            ((CPPCompositeType) context.cppNode).getTypeMembers().add((CPPDeclaration) node);
        }
        return node;
    }

    /** Add the specified object if both parameters are non-null */
    public static <T extends CPPNode> T add(EList<T> list, CPPNode object) {
        // The cast is unchecked, so the caller must pass an object of the list's element type. The
        // object is returned even when it was not added.
        if(list != null && object != null) {
            list.add((T) object);
        }

        return (T) object;
    }

}
