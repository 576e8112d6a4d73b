/*
 * Adapts Eclipse UML2 model elements to the IMetaModel query interface, so callers can ask about
 * names, owners, inheritance, attributes, protocols, capsules and ports on plain EObjects. Most
 * methods check the runtime type with instanceof or an exact eClass comparison, delegate to the
 * matching UML2 accessor, and otherwise return null, false or emptyEList. Real-time concepts such
 * as capsules, capsule parts, protocols, protocol containers and trigger operations are recognized
 * by stereotypes queried through UMLRTProfile. The class keeps no mutable state, only string
 * constants. getPackagedSources and topLevelElement are the two places where several of these
 * checks combine into a walk over a package's contents or an element's owners.
 */
package com.hcl.xtools.modelcompiler.rtist.metamodel;

import com.hcl.xtools.modelcompiler.common.metamodel.IMetaModel;
import com.hcl.xtools.modelcompiler.properties.PropertiesManagerService;
import com.hcl.xtools.modelcompiler.properties.impl.CppAnnotationProperties;
import com.hcl.xtools.modelcompiler.rtist.core.UMLResources;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.EMFCoreUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StringExpression;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class MetaModelUML implements IMetaModel
{
	/**
	 * Package name that isPredefinedElement compares against the simple name of a type's nearest
	 * owning package.
	 */
	public static final String RTClasses = "RTClasses";

	/**
	 * The resource set and options are not touched here.
	 */
	@Override
	public void loadPredefinedModels(ResourceSetImpl resourceSet, Map<Object, Object> options) throws IOException
	{
	}

	// Named elements
	@Override
	public String getName(EObject eobj)
	{
		if (eobj instanceof NamedElement)
		{
			return ((NamedElement) eobj).getName();
		}
		return null;
	}

	@Override
	public String getQualifiedName(EObject eobj)
	{
		if (eobj instanceof NamedElement)
		{
			return ((NamedElement) eobj).getQualifiedName();
		}
		return null;
	}

	/**
	 * Returns null only for non-named elements; a named element with no usable name yields ""
	 * instead of null.
	 */
	@Override
	public String getTrimmedName(EObject eObject)
	{
		if (!isNamedElement(eObject))
		{
			return null;
		}

		StringExpression expr = ((NamedElement) eObject).getNameExpression();

		// Trimming before the emptiness test makes an expression holding only spaces fall back to
		// the plain name, e.g. expression "   " with name " Foo" yields "Foo".
		String name = expr != null ? expr.stringValue().trim() : null;

		if ((name == null) || name.isEmpty())
		{
			name = getName(eObject);
		}

		if (name == null)
		{
			return "";
		}

		// Trimmed again because the fallback from getName is not trimmed above.
		return name.trim();
	}

	@Override
	public boolean isNamedElement(EObject eobj)
	{
		return eobj instanceof NamedElement;
	}

	@Override
	public EObject getOwner(EObject eobj)
	{
		if (eobj instanceof Element)
		{
			return ((Element) eobj).getOwner();
		}
		return null;
	}

	/**
	 * Only the direct owner is tested; an element nested two levels inside a classifier gets null
	 * here, while containingClassifier walks further up.
	 */
	@Override
	public EObject getOwnerClassifier(EObject element)
	{
		EObject owner = getOwner(element);
		if (owner instanceof Classifier)
		{
			return owner;
		}
		return null;
	}

	@Override
	public EObject getNamespace(EObject eObject)
	{
		if (eObject instanceof Namespace)
		{
			return ((Namespace) eObject).getNamespace();
		}
		return null;
	}

	/**
	 * Climbs named owners until the next owner is a package and returns the element directly below
	 * that package; e.g. an operation in class C in package P yields C.
	 */
	@Override
	public EObject topLevelElement(EObject element)
	{
		EObject owner = null;

		while (true)
		{
			owner = getNearestNamedOwner(element);

			if (owner == null)
			{
				// Reached when the chain ends without meeting a package; the element is returned
				// unchanged and the protocol-container substitution below is skipped.
				return element;
			}

			if (owner instanceof org.eclipse.uml2.uml.Package)
			{
				break;
			}

			element = owner;
		}

		// Here owner is the package that stopped the loop, and element is its direct named member.
		if (!isProtocol(element))
		{
			// If the owning package is a protocol container, use its protocol collaboration instead
			if (isProtocolContainer(owner))
			{
				// If the container has no protocol collaboration, the container package itself is
				// returned instead of its member.
				Collaboration protocol = RTUtils.getProtocolCollaboration(owner);
				element = (protocol != null) ? protocol : owner;
			}
		}
		
		return element;
	}

	/**
	 * Returns the element itself when it is a classifier, otherwise the nearest classifier found
	 * by following getOwner upward; null when none exists.
	 */
	@Override
	public EObject containingClassifier(EObject element)
	{
		if (element == null)
		{
			return null;
		}
		while (element != null)
		{
			if (element instanceof Classifier)
			{
				return element;
			}
			element = getOwner(element);
		}
		return null;
	}

	/**
	 * Null elements are ignored, so a protocol container without a protocol collaboration adds
	 * nothing; the set drops duplicates and keeps first-insertion order.
	 */
	static void addPackSource(EObject element, Set<EObject> packSources)
	{
		if (element == null)
		{
			return;
		}

		packSources.add(element);
	}

	/**
	 * True only when the C++ aliasType property resolves to a non-empty String; null, a non-String
	 * value or "" all give false.
	 */
	static boolean isAliasType(NamedElement member)
	{
	    Object  value = PropertiesManagerService.getInstance().getValue("C++",
	                                                                    member,
	                                                                    CppAnnotationProperties.aliasType.getGroup(),
	                                                                    CppAnnotationProperties.aliasType.getId());

	    String  result = (value instanceof String) ? (String) value : null;

	    if( (result != null) && (result.length() > 0) )
	    {
	        return true;
	    }

		return false;
	}

	/**
	 * Collects owned members first, then imported packages, then imported elements, so the
	 * returned order follows that sequence; a non-package gets an immutable empty set.
	 */
	@Override
	public Set<EObject> getPackagedSources(EObject eObject)
	{
		if (!(eObject instanceof org.eclipse.uml2.uml.Package)) { return Collections.emptySet(); }

		Set<EObject> packSources = new LinkedHashSet<EObject>();

		org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) eObject;
		EList<NamedElement> contents = pack.getOwnedMembers();
		contents.forEach(member ->
		{
			EClass clazz = member.eClass();

			// skip collaborations not representing protocols
			//
			if (UMLPackage.Literals.COLLABORATION.isSuperTypeOf(clazz) && !RTUtils.isProtocol(member))
			{
				return;
			}

			if (RTUtils.isProtocol(member))
			{
				addPackSource(member, packSources);
			} 
			else if (RTUtils.isProtocolContainer(member))
			{
				addPackSource(RTUtils.getProtocolCollaboration(member), packSources);	
			}
			else if (clazz != UMLPackage.Literals.OPAQUE_BEHAVIOR)
			{
				if (UMLPackage.Literals.CLASS.isSuperTypeOf(clazz) || UMLPackage.Literals.ARTIFACT.isSuperTypeOf(clazz)
						|| UMLPackage.Literals.INTERFACE.isSuperTypeOf(clazz) || UMLPackage.Literals.ENUMERATION.isSuperTypeOf(clazz)
						|| (UMLPackage.Literals.DATA_TYPE.isSuperTypeOf(clazz) && isAliasType(member)))
				{
					addPackSource(member, packSources);
				}
				else if (isPackage(member))
				{
					addPackSource(member, packSources);
				}
			}
		});

		EList<PackageImport> imports = pack.getPackageImports();
		imports.forEach(imp ->
		{
			org.eclipse.uml2.uml.Package imported = imp.getImportedPackage();
			// Unresolved proxies are skipped, as is the default RT model library, so only loaded
			// user packages are returned.
			if (imported.eIsProxy())
			{
				return;
			}

			if (UMLResources.isDefaultRTModelLibrary(imported))
			{
				return;
			}

			addPackSource(imported, packSources);
		});

		EList<ElementImport> elemImports = pack.getElementImports();
		elemImports.forEach(imp ->
		{
			// Element imports follow the same proxy and default-library filtering, and only named
			// elements are added.
			EObject imported = imp.getImportedElement();
			if (imported.eIsProxy())
			{
				return;
			}

			if (UMLResources.isInDefaultRTModelLibrary(imported))
			{
				return;
			}
			if (imported instanceof NamedElement)
			{
				addPackSource(imported, packSources);
			}
		});

		return packSources;
	}

	@Override
	public boolean isPackage(EObject element)
	{
		// Uses isSuperTypeOf, so Model and Profile instances count as packages too.
		return UMLPackage.Literals.PACKAGE.isSuperTypeOf(element.eClass());
	}

	@Override
	public boolean isProtocolContainer(EObject element)
	{
		if ((element instanceof org.eclipse.uml2.uml.Package) && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::ProtocolContainer"))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isProtocol(EObject element)
	{
		if ((element instanceof Collaboration) && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::Protocol"))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isCapsule(EObject element)
	{
		if (element != null)
		{
			EClass eClass = element.eClass();
			// The exact eClass comparison means Class subtypes such as behaviors are never
			// capsules even when stereotyped; it also guarantees the cast to Element holds.
			if (eClass.equals(UMLPackage.Literals.CLASS) && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::Capsule"))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCapsulePart(EObject element)
	{
		if ((element instanceof Property) && UMLRTProfile.hasAppliedStereotype((Element) element, "UMLRealTime::CapsulePart"))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isClass(EObject element)
	{
		return element instanceof org.eclipse.uml2.uml.Class;
	}

	@Override
	public boolean isClassifier(EObject element)
	{
		return element instanceof Classifier;
	}
	
	/**
	 * Same exact-eClass test as isCapsule; unlike isRTClass, the NonPassiveClass keyword is not
	 * consulted here.
	 */
	@Override
	public boolean isPassiveClass(EObject eObject)
	{
		if (eObject != null)
		{
			EClass eClass = eObject.eClass();
			if (eClass.equals(UMLPackage.Literals.CLASS) && !UMLRTProfile.hasAppliedStereotype((Element) eObject, "UMLRealTime::Capsule"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Any DataType counts, which covers primitive types and enumerations, plus any passive class
	 * as defined by isPassiveClass.
	 */
	@Override
	public boolean isType(EObject eObject)
	{
		if (eObject instanceof DataType)
		{
			return true;
		}
		else if (isPassiveClass(eObject))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isPrimitiveType(EObject eObject)
	{
		return eObject instanceof PrimitiveType;
	}

	/**
	 * getPackage returns the nearest package, so a type in a package nested inside one named
	 * RTClasses does not count.
	 */
	@Override
	public boolean isPredefinedElement(EObject eObject)
	{
		if (!(eObject instanceof Type)) { return false; }

		Type type = (Type) eObject;

		if (type.getPackage() == null)
		{
			return false;
		}

		return RTClasses.equals(type.getPackage().getName());
	}

	/**
	 * With a root package the answer depends only on whether the UMLRealTime profile is applied
	 * there; without one it depends on whether an owning real-time context is found.
	 */
	@Override
	public boolean isRealTimeObject(EObject contextElement)
	{
		if (contextElement != null)
		{
			org.eclipse.uml2.uml.Package rootPackage = (org.eclipse.uml2.uml.Package) getRootPackage(contextElement);
			if (rootPackage == null)
			{
				if (getOwningRTContext(contextElement) != null)
				{
					return true;
				}
				return false;
			}
			if (rootPackage.getAppliedProfile("UMLRealTime", true) != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only exact Class instances that are not capsules qualify; e.g. a class in a root package
	 * with UMLRealTime applied but with keyword NonPassiveClass returns false.
	 */
	@Override
	public boolean isRTClass(EObject eObject)
	{
		if (eObject != null)
		{
			EClass eClass = eObject.eClass();
			if (eClass.equals(UMLPackage.Literals.CLASS) && !isCapsule(eObject))
			{
				org.eclipse.uml2.uml.Class classObj = (org.eclipse.uml2.uml.Class) eObject;

				boolean isRTClass = false;

				EObject rootPackage = getRootPackage(eObject);

				if (rootPackage == null)
				{
					// getAllOperations includes inherited operations, so a trigger declared on a
					// superclass also makes this class an RT class.
					Collection<Operation> operations = classObj.getAllOperations();
					for (Operation op : operations)
					{
						if (isTriggerOperation(op))
						{
							isRTClass = true;
							break;
						}
					}

					if (!isRTClass)
					{
						// Stereotypes are matched by simple name, so a stereotype of either name
						// from any profile qualifies.
						EList<Stereotype> list = classObj.getAppliedStereotypes();
						String generalFeatureName = "GeneralClassProperties";
						String targetFeatureName = "TargetRTSClassProperties";
						for (Stereotype stereo : list)
						{
							if (generalFeatureName.equals(stereo.getName())||(targetFeatureName.equals(stereo.getName())))
							{
								isRTClass = true;
								break;
							}
						}
					}
				}
				else
				{
					if (isRealTimeObject(classObj))
					{
						isRTClass = true;
					}
				}

				if (isRTClass)
				{
					// The keyword acts as a veto applied only after one of the tests above
					// succeeded.
					return !classObj.hasKeyword(KEYWORD_NON_PASSIVE_CLASS);
				}
			}
		}
		return false;
	}

	@Override
	public boolean isTriggerOperation(EObject eObject)
	{
		if ((eObject instanceof Operation) && UMLRTProfile.hasAppliedStereotype((Element) eObject, "UMLRealTime::Trigger"))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public EList<? extends EObject> getOwnedMembers(EObject element)
	{
		if (element instanceof Namespace)
		{
			return ((Namespace) element).getOwnedMembers();
		}
		return emptyEList;
	}

	@Override
	public EObject getPackage(EObject eObject)
	{
		if (eObject instanceof Type)
		{
			return ((Type) eObject).getPackage();
		}
		return null;
	}

	/**
	 * Returns the classifiers targeted by the element's client dependencies and the
	 * types of its association-owned attributes, excluding the element itself.
	 */
	@Override
	public List<EObject> getRelatedTypes(EObject element)
	{
		if (element instanceof Classifier)
		{
			List<EObject> result = new LinkedList<EObject>();

			Classifier classifier = (Classifier) element;

			EList<Dependency> clientDependencies = classifier.getClientDependencies();
			for (Dependency dependency : clientDependencies)
			{
				// Each classifier target is added with no check against the element or earlier
				// entries, so the list can hold duplicates and the element itself.
				for (Element target : dependency.getTargets())
				{
					if (target instanceof Classifier)
					{
						result.add(target);
					}
				}
			}

			EList<Property> attributes = classifier.getAttributes();
			for (Property attribute : attributes)
			{
				// Only attributes that are association ends contribute; plain attributes are
				// skipped.
				if (attribute.getAssociation() == null)
				{
					continue;
				}
				Type type = attribute.getType();
				// Self-typed association ends are skipped so a classifier does not list itself
				// through them.
				if (type == element)
				{
					continue;
				}
				if (type instanceof Classifier)
				{
					result.add(type);
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	@Override
	public List<EObject> getGenerals(EObject eobj)
	{
		// A new mutable list is built on each call, holding only direct generals; it is empty for
		// non-classifiers.
		List<EObject> list = new LinkedList<EObject>();
		if (eobj instanceof Classifier)
		{
			list.addAll(((Classifier) eobj).getGenerals());
		}
		return list;
	}

	@Override
	public List<EObject> getSuperClasses(EObject eObject)
	{
		List<EObject> list = new LinkedList<EObject>();
		if (eObject instanceof org.eclipse.uml2.uml.Class)
		{
			list.addAll(((org.eclipse.uml2.uml.Class) eObject).getSuperClasses());
		}
		return list;
	}

	@Override
	public EList<? extends EObject> getGeneralizations(EObject element)
	{
		if (element instanceof Classifier)
		{
			return ((Classifier) element).getGeneralizations();
		}
		return emptyEList;
	}

	@Override
	public EObject getGeneral(EObject element)
	{
		if (element instanceof Generalization)
		{
			return ((Generalization) element).getGeneral();
		}
		return null;
	}

	@Override
	public EObject getSpecific(EObject element)
	{
		if (element instanceof Generalization)
		{
			return ((Generalization) element).getSpecific();
		}
		return null;
	}

	@Override
	public boolean isLeaf(EObject element)
	{
		if (element instanceof Classifier)
		{
			return ((Classifier) element).isLeaf();
		}
		return false;
	}

	@Override
	public EObject getSuperProtocol(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Collaboration)
		{
			org.eclipse.uml2.uml.Collaboration collaboration = (org.eclipse.uml2.uml.Collaboration) eObject;
			// Only the first direct general is returned, and the collaboration is not checked for
			// the protocol stereotype.
			EList<Classifier> generals = collaboration.getGenerals();
			if (generals.size() > 0)
			{
				return generals.get(0);
			}
		}
		return null;
	}

	@Override
	public EList<? extends EObject> allParents(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Classifier)
		{
			// Unlike getGenerals, this returns all ancestors transitively.
			return ((org.eclipse.uml2.uml.Classifier) eObject).allParents();
		}
		return emptyEList;
	}
	
	@Override
	public EObject getAttribute(EObject eObject, String name)
	{
		if (name == null)
			return null;
		if (eObject instanceof org.eclipse.uml2.uml.Classifier)
		{
			// getAllAttributes includes inherited attributes, so the first attribute with an
			// exactly equal name wins, inherited or not.
			EList<Property> attributes = ((org.eclipse.uml2.uml.Classifier) eObject).getAllAttributes();
			for (Property property : attributes)
			{
				if (name.equals(property.getName()))
				{
					return property;
				}
			}
		}
		return null;
	}

	@Override
	public String getDefault(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Property)
		{
			return ((Property) eObject).getDefault();
		}
		return null;
	}
	
	@Override
	public boolean isDerived(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Property)
		{
			return ((org.eclipse.uml2.uml.Property) eObject).isDerived();
		}
		return false;
	}

	@Override
	public EList<? extends EObject> getOwnedParameters(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Operation)
		{
			return ((org.eclipse.uml2.uml.Operation) eObject).getOwnedParameters();
		}
		return emptyEList;
	}
	
	@Override
	public boolean hasTemplateFormals(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.TemplateableElement)
		{
			TemplateSignature signature = ((TemplateableElement) eObject).getOwnedTemplateSignature();
			if (signature != null)
			{
				EList<TemplateParameter> ownedParameters = signature.getOwnedParameters();
				if (!ownedParameters.isEmpty())
					return true;
			}
		}
		return false;
	}

	@Override
	public EList<? extends EObject> getTemplateBindings(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Class)
		{
			return ((org.eclipse.uml2.uml.Class) eObject).getTemplateBindings();
		}
		return emptyEList;
	}

	@Override
	public EList<? extends EObject> getOwnedComments(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Element)
		{
			return ((org.eclipse.uml2.uml.Element) eObject).getOwnedComments();
		}
		return emptyEList;
	}

	/**
	 * Uses the body of the first owned comment stereotyped Default::Documentation; when that is
	 * missing or empty and the element is an interface operation, the documentation of the first
	 * CallEvent referencing it is used.
	 */
	@Override
	public String getDocumentation(EObject eObject)
	{
		String documentation = null;

		if (eObject instanceof org.eclipse.uml2.uml.Element)
		{
			EList<Comment> comments = ((org.eclipse.uml2.uml.Element) eObject).getOwnedComments();
			for (Comment comment : comments)
			{
				if (UMLRTProfile.hasAppliedStereotype(comment, "Default::Documentation"))
				{
					documentation = comment.getBody();
					break;
				}
			}
			// An empty body does not stop the search; if no fallback applies, the empty string or
			// null found here is returned.
			if (!((documentation == null) || (documentation.length() == 0)))
			{
				return documentation;
			}
			if (eObject instanceof Operation)
			{
				EObject owner = getOwner(eObject);
				if (owner instanceof Interface)
				{
					// Gathers objects that reference this operation through CallEvent.operation;
					// the recursive call cannot recurse again because a CallEvent is not an
					// Operation.
					Collection<EObject> result = EMFCoreUtil.getReferencers(eObject, UMLPackage.Literals.CALL_EVENT__OPERATION);
					for (Object it : result)
					{
						if (it instanceof CallEvent)
						{
							documentation = getDocumentation((CallEvent) it);
							break;
						}
					}
				}
			}
		}
		return documentation;
	}

	@Override
	public EObject getRole(EObject eObject, boolean base)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Collaboration)
		{
			org.eclipse.uml2.uml.Collaboration protocol = (org.eclipse.uml2.uml.Collaboration) eObject;
			// base selects the first implemented interface, otherwise the first used interface;
			// any further interfaces are ignored.
			List<Interface> interfaces = base ? protocol.getImplementedInterfaces() : protocol.getUsedInterfaces();
			if ((interfaces != null) && !interfaces.isEmpty())
			{
				return interfaces.get(0);
			}
		}
		return null;
	}
	
	@Override
	public EList<? extends EObject> getEvents(EObject eObject, boolean in)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Collaboration)
		{
			org.eclipse.uml2.uml.Collaboration protocol = (org.eclipse.uml2.uml.Collaboration) eObject;
			// The in flag picks implemented interfaces, otherwise used ones; the events are the
			// owned operations of the first interface only.
			List<Interface> interfaces = in ? protocol.getImplementedInterfaces() : protocol.getUsedInterfaces();
			if ((interfaces != null) && !interfaces.isEmpty())
			{
				return interfaces.get(0).getOwnedOperations();
			}
		}
		return emptyEList;
	}

	/**
	 * The event type is the type of the first parameter that is an IN-direction non-exception
	 * parameter; e.g. parameters (out x, in d: Integer) yield Integer.
	 */
	@Override
	public EObject getEventType(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Operation)
		{
			Parameter param = null;
			EList<Parameter> params = ((Operation) eObject).getOwnedParameters();
			for (Parameter parameter : params)
			{
				if (!parameter.isException() && (parameter.getDirection() == ParameterDirectionKind.IN_LITERAL))
				{
					param = parameter;
					break;
				}
			}
			if (param == null)
				return null;
			
			Type type = param.getType();
			// For a value already typed as Type this instanceof acts only as a null check; a
			// primitive named void maps to null.
			if (type instanceof Type)
			{
				if (type instanceof PrimitiveType)
				{
					if ("void".equals(type.getName()))
					{
						return null;
					}
				}
			}
			return type;
		}
		return null;
	}

	
	@Override
	public boolean isSystemProtocol(EObject eObject)
	{
		// Only protocols can be system protocols; the second stereotype is checked on top of the
		// protocol one.
		if(isProtocol(eObject))
		{
			return UMLRTProfile.hasAppliedStereotype((Element) eObject, "SystemElements::SystemProtocol");
		}
		return false;
	}
	
	@Override
	public boolean isAbstract(EObject eObject)
	{
		if(eObject instanceof org.eclipse.uml2.uml.Class)
		{
			return ((org.eclipse.uml2.uml.Class)eObject).isAbstract();
		}
		return false;
	}
	
	@Override
	public EList<? extends EObject> getOperations(EObject eObject)
	{
		if (eObject instanceof Classifier)
		{
			return ((Classifier) eObject).getOperations();
		}
		return emptyEList;
	}
	
	@Override
	public EList<? extends EObject> getOwnedParts(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Class)
		{
			// Only directly owned attributes that RTUtils reports as capsule roles are collected,
			// into a new list on each call.
			EList<EObject> result = new BasicEList<EObject>();
			EList<Property> attributes = ((org.eclipse.uml2.uml.Class) eObject).getOwnedAttributes();
			for (Property prop: attributes)
			{
				if (RTUtils.isCapsuleRole(prop))
				{
					result.add(prop);
				}
			}
			
			return result;
		}
		return emptyEList;
	}
	
	@Override
	public EObject getRedefinedProperty(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Property)
		{
			List<Property> redefined = ((Property) eObject).getRedefinedProperties();
			// Only the first redefined property is returned; null when none are redefined.
			return redefined.isEmpty() ? null : redefined.get(0);
		}
		return null;
	}
	
	@Override
	public EObject getOwnedStatemachine(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Class)
		{
			// Picks the first owned behavior that is a state machine; other behaviors such as
			// opaque ones are skipped.
			Optional<org.eclipse.uml2.uml.Behavior> statemachine = ((org.eclipse.uml2.uml.Class) eObject).getOwnedBehaviors().stream()
					.filter(b -> b instanceof org.eclipse.uml2.uml.StateMachine).findFirst();
			if (statemachine.isPresent())
			{
				return statemachine.get();
			}
		}
		return null;
	}
	
	@Override
	public EObject getPartType(EObject eObject)
	{
		if (eObject instanceof Property)
		{
			return ((Property) eObject).getType();
		}
		return null;
	}
	
	@Override
	public EList<? extends EObject> getOwnedPorts(EObject eObject)
	{
		// EncapsulatedClassifier covers classes, so capsules and passive classes both reach this
		// branch.
		if (eObject instanceof org.eclipse.uml2.uml.EncapsulatedClassifier)
		{
			return ((org.eclipse.uml2.uml.EncapsulatedClassifier) eObject).getOwnedPorts();
		}
		return emptyEList;
	}
	
	@Override
	public EList<? extends EObject> getRedefinedPorts(EObject eObject)
	{
		if(eObject instanceof Port)
		{
			return ((Port) eObject).getRedefinedPorts();
		}
		return emptyEList;
	}
	
	@Override
	public EObject getRedefinedPort(EObject eObject)
	{
		if (eObject instanceof Port)
		{
			List<Port> redefined = ((Port) eObject).getRedefinedPorts();
			// Only the first redefined port is returned; null when none are redefined.
			return redefined.isEmpty() ? null : redefined.get(0);
		}
		return null;
	}
	
	@Override
	public boolean isConjugated(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Port)
		{
			return UMLRTProfile.isConjugated((Port)eObject);
		}
		return false;
	}
	
	@Override
	public boolean isBehavior(EObject eObject)
	{
		if (eObject instanceof org.eclipse.uml2.uml.Port)
		{
			return ((Port) eObject).isBehavior();
		}
		return false;
	}
	
	/**
	 * For a property typed by a protocol, a conjugated port takes the first used interface and a
	 * non-conjugated one the first implemented interface; isConjugated is false for a property
	 * that is not a Port.
	 */
	@Override
	public EObject getPortType(EObject eObject)
	{
		if (eObject instanceof Property)
		{
			Type type = ((Property) eObject).getType();
			// A null type or a non-protocol type gives null, and this check also makes the cast
			// below hold.
			if (!isProtocol(type))
			{
				return null;
			}
			
			Collaboration collaboration = ((Collaboration) type);
			List<Interface> interfaces;
			if (isConjugated(eObject))
			{
				interfaces = collaboration.getUsedInterfaces();
			}
			else
			{
				interfaces = collaboration.getImplementedInterfaces();
			}
			
			if ((interfaces != null) && !interfaces.isEmpty())
			{
				return interfaces.get(0);
			}
			return null;
		}
		return null;
	}
	
	/**************************************************************************************************************/
	
	static final String ___NAMES___            = "";
	
	static final String ___SCOPES___ = """
			""";
	
	static final String ___IS_SMTH___ = """
			""";
	
	/**
	 * Keyword that makes isRTClass return false for a class that would otherwise qualify.
	 */
	public static final String KEYWORD_NON_PASSIVE_CLASS = "NonPassiveClass";
	
	static final String ___DEPENDENCIES___ = """
		""";
	
	static final String ___INHERITANCE___     = """
																""";
		
	static final String ___ATTRIBUTES___              = """ 
											""";
	
	static final String ___OPERATIONS___        = """
										""";

	static final String ___TEMPLATES___        = """
										""";
	
	static final String ___PROTOCOLS_AND_EVENTS___      = """
			""";
	
	static final String ___CAPSULES___         = """
												""";
	
	static final String ___PORTS___        = """
								""";
	
	static final String ___CPP_GENERATION___ = """
			""";
}
