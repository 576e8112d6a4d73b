/*
 * Turns UML classes into C++ model types in two steps: createType makes an empty typedef or
 * composite type, and transform later finds that type again through the generator's type manager
 * and fills it in. A class gets a typedef when it has template bindings or its properties mark it
 * as a typedef; otherwise it gets a composite type with its template formals. For a typedef,
 * transform points it at either a native implementation type or a template instantiation from
 * buildInstantiation, which lines up binding substitutions with the formals kept by getFormals and
 * fills gaps from defaults. Unresolved types are reported as warnings and replaced by the
 * framework INT type or the literal "0" rather than stopping generation.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstructedType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;

/**
 * Common Class (class type) transformations.
 */
public class ClassTransformer {
	/**
	 * Add the user defined public, protected and private declarations to the containing type
	 * declarations.
	 * 
	 * @param decls
	 *            the type declarations
	 * @param props
	 *            the UML properties
	 */
	public static void addUserDeclarations(CPPGenerator generator, EList<CPPDeclaration> decls, CppPropertyAccessor props) {
		// All three declarations are placed in the header and source-referenced to the same
		// element under the "General" group, each by its own property name.
		Element element = props.getElement();
		CPPUserDeclaration publicDecl = CppModelUtil.newUserDecl(
			props.getPublicDeclarations(), CPPVisibility.PUBLIC, Locations.InHeader);
		generator.sourceRef(publicDecl, element, "General", "publicDeclarations");
		CPPUserDeclaration protectedDecl = CppModelUtil.newUserDecl(props.getProtectedDeclarations(),
			CPPVisibility.PROTECTED, Locations.InHeader);
		generator.sourceRef(protectedDecl, element, "General", "protectedDeclarations");
		CPPUserDeclaration privateDecl = CppModelUtil.newUserDecl(
			props.getPrivateDeclarations(), CPPVisibility.PRIVATE, Locations.InHeader);
		generator.sourceRef(privateDecl, element, "General", "privateDeclarations");

		// Appended in public, protected, private order.
		CPPTransformerUML.add(decls, publicDecl);
		CPPTransformerUML.add(decls, protectedDecl);
		CPPTransformerUML.add(decls, privateDecl);
	}

	/**
	 * Taken from the transformer; used for type lookup, messages, documentation and source
	 * references.
	 */
	final protected CPPGenerator generator;

	/**
	 * Its organizer receives the header include that transform adds for a typedef's underlying
	 * classifier.
	 */
	final protected CPPContext context;

	final protected CPPTransformerUML transformer;

	public ClassTransformer(CPPTransformerUML t, CPPContext context) {
		generator = t.generator;
		this.context = context;
		this.transformer = t;
	}

	/**
	 * Returns the framework INT type with an UnknownTemplate warning when the signature is missing
	 * or its template is not a classifier with a known C++ type; otherwise builds an instantiation
	 * whose actuals follow the order of getFormals.
	 */
	public CPPDataType buildInstantiation(TemplateBinding binding) {
		TemplateSignature signature = binding.getSignature();
		// Fallback for every template or type actual that cannot be resolved.
		CPPDataType standard = generator.getFramework().INT;
		CPPTypeManager types = generator.getTypeManager();
		CPPDataType template = null;
		if (signature != null) {
			TemplateableElement e = signature.getTemplate();
			if (e instanceof Classifier) {
				template = types.findType(e);
			}
		}
		if (template == null) {
			generator.warning(binding, TemplateNLS.UnknownTemplate);
			return standard;
		}
		CPPFactory factory = CPPFactory.eINSTANCE;
		// Only formals accepted by getFormals are indexed, so a substitution for any other formal
		// is reported as UnknownFormal and skipped.
		List<TemplateParameter> formals = getFormals(signature);
		// Highest formal position that has a substitution; actuals are emitted only up to it.
		// Example: formals [A, B, C] with a substitution only for B gives max = 1, so A is filled
		// from its default, B from the substitution, and C gets no actual.
		int max = -1;
		// Indexed by formal position; a second substitution for the same formal overwrites the
		// first.
		TemplateParameterSubstitution[] subs = new TemplateParameterSubstitution[formals.size()];
		for (TemplateParameterSubstitution substitution : binding.getParameterSubstitutions()) {
			int index = formals.indexOf(substitution.getFormal());
			if (index == -1) {
				generator.warning(substitution, TemplateNLS.UnknownFormal);
				continue;
			}
			subs[index] = substitution;
			max = Math.max(max, index);
		}
		CPPTemplateInstantiation e = factory.createCPPTemplateInstantiation();
		e.setBasicType(template);
		List<CPPTemplateParameterBinding> cppActuals = e.getTemplateActuals();
		// With no usable substitution at all, max stays -1 and the instantiation has no actuals.
		for (int index = 0; index <= max; ++index) {
			CPPTemplateParameterBinding cppActual = factory.createCPPTemplateParameterBinding();
			cppActuals.add(cppActual);
			TemplateParameterSubstitution substitution = subs[index];
			// A gap below max is filled from the formal's default.
			if (substitution == null) {
				TemplateParameter formal = formals.get(index);
				ParameterableElement param = formal.getParameteredElement();
				// Type formal: its default classifier is used, or INT with a warning when there is
				// no classifier default or it has no C++ type.
				if (param instanceof Classifier) {
					ParameterableElement element = formal.getDefault();
					CPPDataType cppType;
					if (element instanceof Classifier) {
						cppType = types.findType(element);
						if (cppType == null) {
							generator.warning(param, TemplateNLS.UnknownDefault);
							cppType = standard;
						}
					} else {
						generator.warning(binding, NLS.bind(TemplateNLS.ActualRequired,
							((Classifier) param).getName()));
						cppType = standard;
					}
					cppActual.setType(cppType);
				} else if (param instanceof Property) {
					String defValue = RTUtils.getInitializer((Property) param);
					if (defValue == null) {
						generator.warning(binding, NLS.bind(TemplateNLS.ActualRequired,
							((Property) param).getName()));
						defValue = "0"; //$NON-NLS-1$
					}
					cppActual.setValueLiteral(defValue);
				}
			} else {
				// The formal here is always in the kept list, so its parametered element is a
				// Classifier or a Property and one of the two branches below always sets the
				// actual.
				ParameterableElement actual = substitution.getActual();
				TemplateParameter formal = substitution.getFormal();
				ParameterableElement param = formal.getParameteredElement();
				if (param instanceof Classifier) {
					CPPDataType cppType;
					if (actual instanceof Classifier) {
						cppType = types.findType(actual);
						if (cppType == null) {
							generator.warning(substitution, TemplateNLS.UnknownActual);
							cppType = standard;
						}
					} else {
						generator.warning(substitution, TemplateNLS.UnknownActual);
						cppType = standard;
					}
					cppActual.setType(cppType);
				} else if (param instanceof Property) {
					String defValue;
					// A value actual must be a property; its initializer text becomes the literal,
					// falling back to "0" when missing.
					if (actual instanceof Property) {
						defValue = RTUtils.getInitializer((Property) actual);
						if (defValue == null) {
							generator.warning(binding, NLS.bind(TemplateNLS.ActualRequired,
								((Property) param).getName()));
							defValue = "0"; //$NON-NLS-1$
						}
					} else {
						generator.warning(substitution, TemplateNLS.UnknownActual);
						defValue = "0"; //$NON-NLS-1$
					}
					cppActual.setValueLiteral(defValue);
				}
			}
		}
		return e;
	}

	/**
	 * A class with template bindings always becomes a typedef, without consulting its properties,
	 * so transform can later point it at an instantiation.
	 */
	public static CPPDataType createType(CPPGenerator generator, org.eclipse.uml2.uml.Class u) {
		CPPFactory factory = CPPFactory.eINSTANCE;
		CPPDataType t;
		if (!u.getTemplateBindings().isEmpty()) {
			t = factory.createCPPTypedef();
		} else {
			CppPropertyAccessor props = generator.newPropertyAccessor(u);
			if (props.isTypedef()) {
				t = factory.createCPPTypedef();
			} else {
				CPPCompositeType e = factory.createCPPCompositeType();
				e.setKind(props.getClassKind());
				// Template formals are only added to composite types, never to typedefs.
				TemplateFormalsGenerator.addTemplateFormals(generator, e, u);
				t = e;
			}
		}
		// Name and source reference are set for both kinds of type.
		CPPGenUtils.setName(t, u);
		generator.sourceRef(t, u, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
		return t;
	}

	/**
	 * Follows constructed types through getBasicType to the first non-constructed type and returns
	 * the UML classifier it was generated from. A pointer anywhere along the chain, a null type or
	 * a non-classifier source gives null.
	 */
	public static Classifier getBasicClassifier(CPPDataType type) {
		while ((type != null) && !(type instanceof CPPPointerType)) {
			if (!(type instanceof CPPConstructedType)) {
				Object e = type.getSourceElement();
				// The source may be stored as a SourceElement wrapper, which is resolved to its
				// UML object first.
				if (e instanceof SourceElement) {
					e = SourceElement.getSourceEObject(type);
				}
				if (e instanceof Classifier) {
					return (Classifier) e;
				}
				return null;
			}
			type = ((CPPConstructedType) type).getBasicType();
		}
		return null;
	}

	/**
	 * Keeps classifier parameters and property parameters that have a type, either from
	 * RTRedefUtil or a native type property; untyped value parameters are dropped, which shifts
	 * the positions buildInstantiation uses.
	 */
	List<TemplateParameter> getFormals(TemplateSignature signature) {
		List<TemplateParameter> formals = new ArrayList<TemplateParameter>();
		for (TemplateParameter param : signature.getOwnedParameters()) {
			ParameterableElement elem = param.getParameteredElement();
			if (elem instanceof Classifier) {
				formals.add(param);
			} else if (elem instanceof Property) {
				Property property = (Property)elem;
				if (RTRedefUtil.getType(property, property) != null) {
					formals.add(param);
				} else {
					CppPropertyAccessor propA = generator.newPropertyAccessor(property);
					if (propA.getNativeType() != null) {
						formals.add(param);
					}
				}
			}
		}
		return formals;
	}

	/**
	 * Expects createType's result to be registered already; if the type manager cannot find it, an
	 * error is reported and null returned.
	 */
	protected CPPDataType transform(org.eclipse.uml2.uml.Class u) {
		CppPropertyAccessor props = generator.newPropertyAccessor(u);
		CPPTypeManager typeMgr = generator.getTypeManager();
		CPPDataType type = typeMgr.findType(u);

		if (type == null) {
			// TODO add msg key
			generator.error(u, "Cannot translate/find class '%s'", u);
			return null;
		}

		// Preface and ending are skipped for classes that isArtExportForClassWithSM accepts.
		if(!transformer.isArtExportForClassWithSM(u)) {
			// TODO - do we need to add preface/ending for sittings?
			// it looks like hard to detect which of used classes is event sitting
			transformer.addPrefaceAndEnding(props, context);
		}
		if (type instanceof CPPTypedef) {
			CPPTypedef t = (CPPTypedef) type;
			// When class generation is off the typedef is kept out of the header and its target
			// type is never set.
			if (!props.generateClass()) {
				t.setInHeader(false);
			} else {
				// Setup the reference to the (native) C++ type.
				List<TemplateBinding> bindings = u.getTemplateBindings();
				int count = bindings.size();
				CPPDataType implType;
				// An unbound typedef needs the implementation type property, resolved as a native
				// type; without it an error is reported and null returned.
				if (count == 0) {
					String impl = props.getImplementationType();
					if (impl == null) {
						generator.error(u, ClassNLS.NoImpl);
						return null;
					}
					implType = typeMgr.findNative(impl, u);
				} else {
					// Only the first binding is used; any further bindings just produce a warning.
					if (count > 1) {
						generator.warning(u, TemplateNLS.Bindings);
					}
					implType = buildInstantiation(bindings.get(0));
				}
				t.setType(implType);
			}
			transformer.setContainer(t, u, context);
			generator.setDocumentation(t, true, u);
			// A typedef is never given a body definition.
			t.setInBody(false); // Assume no definition required.

			// The header includes whatever classifier the typedef resolves to, unless a pointer
			// sits in between or no target was set.
			Classifier basicClassifier = getBasicClassifier(t.getType());
			if (basicClassifier != null) {
				context.organizer.addInclude(basicClassifier, Locations.InHeader);
			}
			generator.setDeprecated(t, props);
			generator.setNoDiscard(t, props);
		} else if (type instanceof CPPCompositeType) {
			CPPCompositeType t = (CPPCompositeType) type;
			if(!transformer.isArtExportForClassWithSM(u)) {
				// TODO - do we need to transform generalizations for sittings?
				// it looks like hard to detect which of used classes is event sitting
				transformer.transformGeneralizations(u, context);
			}
			// Generalizations are transformed before the container and flags are set, and are
			// skipped for the same classes as the preface.
			transformer.setContainer(t, u, context);
			generator.setDocumentation(t, true, u);
			// Body and header emission are both tied to generateClass, so the composite appears in
			// both or in neither.
			t.setInBody(props.generateClass());
			t.setInHeader(t.isInBody());
			t.setFinal(props.isFinalModifier());
			generator.setDeprecated(t, props);
			generator.setNoDiscard(t, props);
			addUserDeclarations(generator, t.getTypeMembers(), props);
		}
		return type;
	}
}
