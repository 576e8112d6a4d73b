/*
 * Turns UML types and textual C++ type names into C++ model data types and caches each result.
 * findType(EObject) picks a transformer by UML kind and stores the result in known. parseType
 * resolves text through per-namespace Scope objects, moving outward through owner classifiers
 * until it reaches the global scope. Name-part lookups walk enclosing namespaces first and then
 * fall back to the root packages of the generator's owning node. Const, pointer, reference and
 * volatile wrappers built while parsing are interned per basic type. setGenerator must be called
 * before any method that reaches the generator.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPVolatileType;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGeneratorRef;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.AliasTypeTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.ClassTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.InterfaceTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.TemplateFormalsGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.CapsuleTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ParameterNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.types.CPPTypeMaps;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Inherits the natives name map and the getPointer/getConst/getReference/getVolatile/getNative
 * helpers from CPPTypeMaps; the generator field stays null until setGenerator runs.
 */
public final class CPPTypeManager extends CPPTypeMaps implements ICPPGeneratorRef
{
	/**
	 * Chooses the branch of createTypeFrom; findType(EObject) derives it from the UML kind and
	 * tests Capsule before the plain Class case.
	 */
	enum TypeHint {
		Capsule,
		Class,
		Protocol,
		Enumeration,
		Interface,
		DataType
	}

	/**
	 * A DataType, which includes Enumeration as a UML2 subclass, always counts; any other
	 * classifier counts only if RTUtils reports it as a passive class.
	 */
	public static boolean isType(Classifier cls)
	{
		if(cls instanceof DataType)
		{
			return true;
		}
		return RTUtils.isPassiveClass(cls);
	}

	/**
	 * Finds whether or not the given type is volatile.
	 */
	public static boolean isVolatile(CPPDataType type)
	{
		// Strips array, const and reference layers but stops at a pointer, so const(volatile(int))
		// reports true while pointer(volatile(int)) reports false.
		for(;;)
		{
			if(type instanceof CPPArrayType)
			{
				type = ((CPPArrayType)type).getBasicType();
			}
			else if(type instanceof CPPConstType)
			{
				type = ((CPPConstType)type).getBasicType();
			}
			else if(type instanceof CPPReferenceType)
			{
				type = ((CPPReferenceType)type).getBasicType();
			}
			else
			{
				return type instanceof CPPVolatileType;
			}
		}
	}

	/*
	 * Narrows the candidates by resolving each further name part as a member of the previous matches.
	 */
	private static List<? extends NamedElement> qualify(List<? extends NamedElement> members, String[] names)
	{
		// The pre-increment starts at index 1 because callers have already matched names[0]. For
		// {"A","B","C"} starting from [A], round one keeps A's members named B and round two keeps
		// their members named C. Non-namespace candidates drop out, and the loop stops early once
		// nothing is left. More than one match can survive, and callers accept only exactly one.
		for(int nIndex = 0; ++nIndex < names.length && !members.isEmpty();)
		{
			String name = names[nIndex];
			List<NamedElement> selected = new ArrayList<NamedElement>(1);
			for(NamedElement n : members)
			{
				if(n instanceof Namespace)
				{
					for(NamedElement n2 : ((Namespace)n).getMembers())
					{
						String name2 = RTUtils.getTrimmedName(n2);
						if(name.equals(name2))
						{
							selected.add(n2);
						}
					}
				}
			}
			members = selected;
		}
		return members;
	}

	/**
	 * Memoizes getBaseType per typedef, null results included, because the lookup uses containsKey
	 * rather than a null check.
	 */
	private final Map<Classifier, Type> baseTypes = new HashMap<Classifier, Type>();
	/**
	 * Parse-time interning maps keyed by basic type, so repeated wrapping of one basic type yields
	 * one wrapper object; cloneParsedType overwrites entries here.
	 */
	private final Map<CPPDataType, CPPConstType> parsedConsts = new HashMap<CPPDataType, CPPConstType>();
	/**
	 * UML type to generated C++ type; filled by defineType and by the creation path of
	 * findType(EObject).
	 */
	private final Map<Type, CPPDataType> known = new HashMap<Type, CPPDataType>();
	private final Map<CPPDataType, CPPPointerType> parsedPointers = new HashMap<CPPDataType, CPPPointerType>();
	private final Map<CPPDataType, CPPReferenceType> parsedReferences = new HashMap<CPPDataType, CPPReferenceType>();
	/**
	 * Built lazily by getScopeFor; the null key holds the empty global scope created in the
	 * constructor.
	 */
	private final Map<Namespace, Scope> scopes = new HashMap<Namespace, Scope>();
	/**
	 * Namespaces whose Scope is being built right now. Building calls findType, which can parse
	 * names and ask for the same scope again.
	 */
	private final Set<Namespace> loopChecker = new HashSet<Namespace>();
	/**
	 * Filled only through defineTypeDescriptor and read only through findTypeDescriptor; a missing
	 * entry yields null.
	 */
	private final Map<Type, CPPExpression> typeDescriptors = new HashMap<Type, CPPExpression>();
	private final Map<Type, CPPDataType> typedValueTypes = new HashMap<Type, CPPDataType>();
	private final Map<CPPDataType, CPPVolatileType> parsedVolatiles = new HashMap<CPPDataType, CPPVolatileType>();
	private CPPGenerator generator;

	public CPPTypeManager()
	{
		// Lets lookups with a null context, such as the last step of parseType, hit an empty scope
		// without running MapBuilder.
		scopes.put(null, new Scope());
	}

	/**
	 * Primitive types are also registered by trimmed name in natives, so textual parsing can find
	 * them; a primitive with an empty name is only stored in known.
	 */
	public void defineType(Type t, CPPDataType type)
	{
		if(type instanceof CPPPrimitiveType)
		{
			String s = RTUtils.getTrimmedName(t);
			if(s.length() != 0)
			{
				natives.put(s, (CPPPrimitiveType)type);
			}
		}
		known.put(t, type);
	}

	public void defineTypeDescriptor(Type t, CPPExpression expr)
	{
		typeDescriptors.put(t, expr);
	}

	public void defineTypedValueType(Type t, CPPDataType type)
	{
		typedValueTypes.put(t, type);
	}

	/**
	 * Walks from context out through each enclosing namespace and looks up the first name part
	 * there. Extra parts are resolved with qualify, and anything other than exactly one match
	 * moves on to the next outer scope. A match that is not a type classifier also lets the walk
	 * continue. If nothing fits, the fully qualified root-package lookup is tried.
	 */
	public Classifier findClassifier(String[] nameParts, Classifier context)
	{
		String shortestName = nameParts[0];
		int nDepth = nameParts.length;
		for(Namespace top = context; top != null; top = top.getNamespace())
		{
			Scope scope = getScopeFor(top);
			NamedElement n;
			if((n = scope.findMember(shortestName)) != null)
			{
				if(nDepth > 1)
				{
					List<? extends NamedElement> uq = Collections.singletonList(n);
					uq = qualify(uq, nameParts);
					if(uq.size() != 1)
					{
						continue;
					}
					n = uq.get(0);
				}
				if(n instanceof Classifier)
				{
					Classifier c = (Classifier)n;
					if(isType(c))
					{
						return c;
					}
				}
			}
		}
		NamedElement e = findFullyQualified(nameParts, context);
		if(e instanceof Classifier)
		{
			Classifier c = (Classifier)e;
			if(isType(c))
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * Same outward walk as findClassifier, but it accepts any kind of element and returns the
	 * first unique match in the nearest scope.
	 */
	public NamedElement findElement(String[] nameParts, Namespace context)
	{
		String shortestName = nameParts[0];
		int nDepth = nameParts.length;
		for(Namespace top = context; top != null; top = top.getNamespace())
		{
			Scope scope = getScopeFor(top);
			NamedElement n;
			if((n = scope.findMember(shortestName)) != null)
			{
				if(nDepth > 1)
				{
					List<? extends NamedElement> uq = Collections.singletonList(n);
					uq = qualify(uq, nameParts);
					if(uq.size() != 1)
					{
						continue;
					}
					n = uq.get(0);
				}
				return n;
			}
		}
		return findFullyQualified(nameParts, context);
	}

	/**
	 * Single-part names are never resolved here; only the scope walk handles them. The first part
	 * must name root packages of the context's owning node, and the full path must resolve to
	 * exactly one element. A context without an owning node yields null.
	 */
	private NamedElement findFullyQualified(String[] nameParts, Namespace context)
	{
		if(nameParts.length < 2)
		{
			return null;
		}
		Node n = generator.getOwningNode(context);
		if(n == null)
		{
			return null;
		}
		List<? extends NamedElement> uq = n.getAllRootPackages(nameParts[0]);
		uq = qualify(uq, nameParts);
		if(uq.size() == 1)
		{
			return uq.get(0);
		}
		return null;
	}

	/**
	 * The context classifier may be null, in which case parsing uses the global scope. The int
	 * fallback gets the unresolved text as its source element, and the fallback assumes parsing
	 * "int" never fails.
	 */
	public CPPDataType findNative(String n, NamedElement context)
	{
		// First, try to find or generate the type in the containing model.  
		// Failing that, use an int.
		Classifier cl = RTUtils.containingClassifier(context);
		CPPDataType result = parseType(n, cl);
		if(result == null)
		{
			result = parseType("int", cl);
			result.setSourceElement(n);
		}
		return result;
	}

	/**
	 * Native type text takes precedence over the UML type and is trimmed before parsing; when both
	 * are null the result is null.
	 */
	public CPPDataType findType(NamedElement context, String nativeType, Type umlType)
	{
		if(nativeType != null)
		{
			nativeType = nativeType.trim();
			return findNative(nativeType, context);
		}
		else if(umlType != null)
		{
			return findType(umlType);
		}
		else
		{
			return null;
		}
	}

	/**
	 * With isGlobal set, a first-part match that is a classifier nested in another classifier is
	 * skipped, so only top-level classifiers start the path. A match whose findType is null lets
	 * the walk continue outward.
	 */
	CPPDataType findType(String[] nameParts, boolean isGlobal, Classifier from)
	{
		String shortestName = nameParts[0];
		int nDepth = nameParts.length;
		for(Namespace top = from; top != null; top = top.getNamespace())
		{
			Scope scope = getScopeFor(top);
			NamedElement n;
			if((n = scope.findMember(shortestName)) != null && (!isGlobal || !(n instanceof Classifier) || RTUtils.getOwnerClassifier((Classifier)n) == null))
			{
				if(nDepth > 1)
				{
					List<? extends NamedElement> uq = Collections.singletonList(n);
					uq = qualify(uq, nameParts);
					if(uq.size() != 1)
					{
						continue;
					}
					n = uq.get(0);
				}
				if(n instanceof Classifier)
				{
					CPPDataType type = findType(n);
					if(type != null)
					{
						return type;
					}
				}
			}
		}
		NamedElement e = findFullyQualified(nameParts, from);
		if(e instanceof Classifier)
		{
			return findType(e);
		}
		return null;
	}

	/**
	 * Non-Type objects return null. A kind that matches no branch also returns null and is not
	 * cached, so it is retried on every call.
	 */
	public CPPDataType findType(EObject t)
	{
		if(!(t instanceof Type))
		{
			return null;
		}
		Type type = (Type)t;
		CPPDataType result = known.get(type);
		if(result == null)
		{
			// Order matters: Enumeration must be tested before DataType because it is a DataType
			// subclass, and the RTUtils protocol test comes before the plain Interface check.
			if(type instanceof org.eclipse.uml2.uml.Class)
			{
				if(RTUtils.isCapsule(type))
				{
					result = createTypeFrom(type, TypeHint.Capsule);
				}
				else
				{
					result = createTypeFrom(type, TypeHint.Class);
				}
			}
			else if(type instanceof Enumeration)
			{
				result = createTypeFrom(type, TypeHint.Enumeration);
			}
			else if(type instanceof DataType)
			{
				result = createTypeFrom(type, TypeHint.DataType);
			}
			else if(RTUtils.isProtocol(type))
			{
				result = createTypeFrom(type, TypeHint.Protocol);
			}
			else if(type instanceof Interface)
			{
				result = createTypeFrom(type, TypeHint.Interface);
			}

			if(result != null)
			{
				// Caching comes before the owner lookup, so a recursive findType that reaches this
				// type again gets the cached object instead of creating a second one.
				known.put(type, result);

				Element e = type.getOwner();
				if(result instanceof CPPDeclaration && e instanceof org.eclipse.uml2.uml.Class)
				{
					// If it's a member type, set its owner.  This has to be done after the type is
					// created in order to avoid having special references added to the above
					// if block.
					Node n = generator.getOwningNode(type);
					if(!generator.isGenerating(n))
					{
						CPPDataType owner = findType(e);
						// The owner is attached only when the enclosing class maps to a composite
						// type; any other owner result leaves the declaration without an owner.
						if(owner instanceof CPPCompositeType)
						{
							((CPPDeclaration)result).setOwnerType((CPPCompositeType)owner);
						}
					}
				}
			}
		}
		return result;
	}

	public CPPExpression findTypeDescriptor(Type type)
	{
		return typeDescriptors.get(type);
	}

	public CPPDataType findTypedValueType(Type type)
	{
		return typedValueTypes.get(type);
	}

	/**
	 * Parses baseName in the typedef's own scope. The parsed type's source element may be a
	 * SourceElement wrapper, which is unwrapped to its EObject, or plain text, which leaves the
	 * base type null.
	 */
	public Type getBaseType(Classifier typedef, String baseName)
	{
		if(baseTypes.containsKey(typedef))
		{
			return baseTypes.get(typedef);
		}
		CPPDataType b = parseType(baseName, typedef);
		Type baseType = null;
		if(b != null)
		{
			Object baseRef = b.getSourceElement();
			if(baseRef instanceof SourceElement)
			{
				baseRef = SourceElement.getSourceEObject(b);
			}
			if(baseRef instanceof Type)
			{
				baseType = (Type)baseRef;
			}
		}
		baseTypes.put(typedef, baseType);
		return baseType;
	}

	public CPPDataType getParsedConst(CPPDataType basicType)
	{
		// Uses this manager's parse-time map rather than the single-argument inherited helpers, so
		// parsed wrappers share one interning table with cloneParsedType.
		return getConst(basicType, parsedConsts);
	}

	public CPPDataType getParsedPointer(CPPDataType basicType)
	{
		return getPointer(basicType, parsedPointers);
	}

	public CPPDataType getParsedReference(CPPDataType basicType)
	{
		return getReference(basicType, parsedReferences);
	}

	/**
	 * Builds a Scope on first request and caches it. If construction recursively asks for the same
	 * namespace, INVALID_SCOPE is returned and not cached, so that inner lookup finds nothing
	 * while the outer build finishes. The finally block clears the marker even when construction
	 * throws, so a failed build is tried again later.
	 */
	private Scope getScopeFor(Namespace ns)
	{
		Scope result = scopes.get(ns);
		if(result == null)
		{
			if(loopChecker.contains(ns))
			{
				return Scope.INVALID_SCOPE;
			}
			try
			{
				loopChecker.add(ns);
				scopes.put(ns, result = new Scope(this, ns));
			}
			finally
			{
				loopChecker.remove(ns);
			}
		}
		return result;
	}

	public CPPDataType getParsedVolatile(CPPDataType basicType)
	{
		return getVolatile(basicType, parsedVolatiles);
	}

	/**
	 * A type already volatile beneath arrays, const and references is returned unchanged, so no
	 * second volatile layer is added; otherwise the wrapper is interned in the given map.
	 */
	public CPPDataType getVolatile(CPPDataType basicType, Map<CPPDataType, CPPVolatileType> uniquenessMap)
	{
		if(isVolatile(basicType))
		{
			return basicType;
		}
		CPPVolatileType volPtr = uniquenessMap.get(basicType);
		if(volPtr == null)
		{
			volPtr = CPPFactory.eINSTANCE.createCPPVolatileType();
			volPtr.setBasicType(basicType);
			uniquenessMap.put(basicType, volPtr);
		}
		return volPtr;
	}

	/**
	 * Tries the context's scope, then its owner classifier's scope, and so on, ending with the
	 * null global scope. For Inner nested in Outer the order is Inner, Outer, then global. The
	 * loop exits after the null-context attempt even when that attempt fails.
	 */
	public CPPDataType parseType(String name, Classifier context)
	{
		if(name == null)
		{
			return null;
		}
		for(;;)
		{
			Scope scope = getScopeFor(context);
			CPPDataType result = scope.parse(name, this, context);
			if(result != null || context == null)
			{
				return result;
			}
			context = RTUtils.getOwnerClassifier(context);
		}
	}

	/**
	 * The cast means any implementation other than CPPGenerator throws ClassCastException here.
	 */
	public void setGenerator(ICPPGenerator generator)
	{
		this.generator = (CPPGenerator)generator;
	}

	public ICPPGenerator getGenerator()
	{
		return generator;
	}

	/**
	 * The hint must agree with the runtime class of o, or the cast in the chosen branch throws
	 * ClassCastException.
	 */
	protected CPPDataType createTypeFrom(EObject o, TypeHint hint)
	{
		if(o == null || hint == null)
		{
			return null;
		}
		switch(hint)
		{
		case Class:
			return createPassiveTypeFrom((org.eclipse.uml2.uml.Class)o);
		case Enumeration:
		{
			// Only the named enum shell and its source reference are made here; no literals are
			// added in this branch.
			CPPEnum result = CPPFactory.eINSTANCE.createCPPEnum();
			CPPGenUtils.setName(result, o);
			generator.sourceRef(result, o, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
			return result;
		}
		case Interface:
			return InterfaceTransformer.createType(generator, (Interface)o);
		case Capsule:
			return CapsuleTransformer.createType(generator, (org.eclipse.uml2.uml.Class)o);
		case Protocol:
			return ProtocolTransformer.createType(generator, (Collaboration)o);
		case DataType:
			return AliasTypeTransformer.createType(generator, (org.eclipse.uml2.uml.DataType)o);
		default:
			return null;
		}
	}

	/**
	 * Builds a public nested composite type named typeName and links it into owner; nothing is
	 * returned, so the owner is the only handle to it.
	 */
	static void createRole(CPPCompositeType owner, String typeName)
	{
		CPPFactory factory = CPPFactory.eINSTANCE;
		CPPCompositeType type = factory.createCPPCompositeType();
		type.setName(typeName);
		type.setOwnerType(owner);
		type.setVisibility(CPPVisibility.PUBLIC);
	}

	/**
	 * A template binding or the typedef property yields a typedef. Otherwise the result is a
	 * composite with the configured class kind and template formals. Only the composite case asks
	 * the accessor to generate a destructor.
	 */
	public CPPDataType createInterfaceTypeFrom(Interface umlInterface)
	{
		CPPFactory factory = CPPFactory.eINSTANCE;

		CppPropertyAccessor a = generator.newPropertyAccessor(umlInterface);
		CPPDataType result;
		if(!umlInterface.getTemplateBindings().isEmpty())
		{
			// This is a template instance, and we don't want to generate a new type for it.
			result = factory.createCPPTypedef();
		}
		else if(a.isTypedef())
		{
			result = factory.createCPPTypedef();
		}
		else
		{
			CPPCompositeType type = factory.createCPPCompositeType();
			type.setKind(a.getClassKind());
			TemplateFormalsGenerator.addTemplateFormals(generator, type, umlInterface);
			result = type;
		}
		CPPGenUtils.setName(result, umlInterface);
		if(result instanceof CPPCompositeType)
		{
			a.generateDestructor();
		}
		generator.sourceRef(result, umlInterface, SourceElement.RegionKind.TYPE_NAME_DECLARATION);
		return result;
	}

	public CPPDataType createPassiveTypeFrom(org.eclipse.uml2.uml.Class umlType)
	{
		return ClassTransformer.createType(generator, umlType);
	}

	/**
	 * Gets the type associated with {@code property}.
	 */
	public CPPDataType getPropertyType(Property property, String nativeType, Type umlType)
	{
		CppPropertyAccessor a = generator.newPropertyAccessor(property);
		CPPDataType result = findType(property, nativeType, umlType);
		if(result == null)
		{
			generator.warning(property, "Property with unspecified type not generated.");
		}
		else
		{
			AggregationKind ak = property.getAggregation();
			String m = RTUtils.getUpperLimit(property);
			if(m != null)
			{
				m = adjustUmlReference(m, property);
			}
			if(property.getAssociation() == null)
			{
				// part
				if(ak == AggregationKind.SHARED_LITERAL)
				{
					result = getPointer(result);
				}
				if(m != null)
				{
					result = CppModelUtil.newArrayType(result, m);
				}
			}
			else
			{
				// Ref
				if(ak != AggregationKind.COMPOSITE_LITERAL)
				{
					result = getPointer(result);
				}
				if(m == null || m.equals("1"))
				{
					// not a fancy array, done
				}
				else if(m.length() != 0)
				{
					// finite length array
					result = CppModelUtil.newArrayType(result, m);
				}
				else
				{
					// Empty upper limit: fall back to a pointer.
					result = getPointer(result);
				}
			}
			// Only a result that is still a direct pointer, not an array of pointers, gets its
			// pointee made const, turning T* into const T*.
			if(result instanceof CPPPointerType && a.isReferenceConstant())
			{
				CPPPointerType pt = (CPPPointerType)result;
				CPPDataType basicType = pt.getBasicType();
				result = getPointer(getConst(basicType));
			}
			// Applied last, so it wraps the whole derived type; for a pointer the pointer itself
			// becomes const.
			if(property.isReadOnly())
			{
				result = getConst(result);
			}
		}
		return result;
	}

	/**
	 * Adjusts a reference from the UML scheme to the scheme appropriate to the
	 * generator.  References in UML use "::" but enumeration literals should
	 * only be checked against the enumeration name.
	 * 
	 * @param reference The reference from the property.
	 * @param element The element that is using the reference.
	 * @return The adjusted reference.
	 */
	public String adjustUmlReference(String reference, NamedElement element)
	{
		// Splits on "::" and looks up the parts from the element's namespace. For "Color::RED"
		// resolving to an enumeration literal, the prefix index is 0 and the result is "RED". For
		// "P::Color::RED" the enum name is dropped, giving "P::RED". A constant or global property
		// gives just its last name. Text without "::" returns unchanged with no lookup.
		int scopeSeparatorLength = "::".length();
		List<String> nameParts = null;
		// 1-length arrays will never work because the first element has to be stripped
		// 0-length arrays will never work because they will either be null or have a length >= 2.
		for(int scopeLocation = 0;;)
		{
			int scopeEnd = reference.indexOf("::", scopeLocation);
			if(scopeEnd < 0)
			{
				if(nameParts == null)
				{
					// Just a simple, undecorated name.
					return reference;
				}
				// The last element of the string is part of the reference but not part of the lookup.
				nameParts.add(reference.substring(scopeLocation).trim());
				break;
			}
			if(nameParts == null)
			{
				nameParts = new ArrayList<String>();
			}
			String name = reference.substring(scopeLocation, scopeEnd).trim();
			nameParts.add(name);
			scopeLocation = scopeEnd + scopeSeparatorLength;
		}
		String[] nameList;
		nameList = new String[nameParts.size()];
		nameParts.toArray(nameList);
		// Holds whenever the loop breaks, because at least one separator was found: one part
		// precedes it and the trailing text adds another.
		assert nameList.length >= 2;
		Namespace ctx = element.getNamespace();
		NamedElement e = findElement(nameList, ctx);
		String lastName = nameList[nameList.length - 1];
		if(e instanceof Property)
		{
			// The property might actually be a singleton or a global.  
			// Just use the property name.  The only issue is that there
			// might be a local shadowing variable, but that's not likely
			// within the constraints of the other rules.
			CppPropertyAccessor accessor = generator.newPropertyAccessor(e);
			switch(accessor.getAttributeKind())
			{
			case Constant:
			case Global:
				return lastName;
			default:
				break;
			}
		}
		else if(e instanceof EnumerationLiteral)
		{
			int prefixIndex = nameList.length - 2;
			if(prefixIndex == 0)
			{
				return lastName;
			}
			StringBuilder adjustedName = new StringBuilder(reference.length());
			for(int i = 0; i < prefixIndex; ++i)
			{
				adjustedName.append(nameList[i]).append("::");
			}
			adjustedName.append(lastName);
			return adjustedName.toString();
		}
		return reference;
	}


	/**
	 * Public interface to the parameter type query.  This method adds array types where necessary.
	 * 
	 * @param parameter The parameter to query.
	 * @return The parameter type.
	 */
	public CPPDataType getParameterType(Parameter parameter)
	{
		// The accessor's native text is trimmed before use, and it takes precedence over the UML
		// type in findType.
		String nativeType = generator.newPropertyAccessor(parameter).getNativeType();
		Type umlType = parameter.getType();
		CPPDataType type = null;
		if(nativeType != null)
		{
			nativeType = nativeType.trim();
		}
		// Only ordinary in, out or inout parameters take the "..." branch; return and exception
		// parameters always go through findType.
		if(!parameter.isException() && parameter.getDirection() != ParameterDirectionKind.RETURN_LITERAL)
		{
			if(nativeType != null && nativeType.contains("..."))
			{
				// Goes straight to the inherited native map and bypasses scope parsing for the
				// vararg text.
				type = getNative(nativeType); //Parameter is a C-style vararg pack. 
			}
			else
			{
				type = findType(parameter, nativeType, umlType);
			}	
		}
		else
		{
			type = findType(parameter, nativeType, umlType);
		}

		if(type == null)
		{
			generator.warning(parameter, ParameterNLS.Untyped);
		}
		else
		{
			// If the parameter has an upper limit, make it an array type.
			String m = RTUtils.getUpperLimit(parameter);
			// The upper limit is adjusted like a property's, and the array is built around
			// whatever type was found, including a vararg native.
			if(m != null)
			{
				m = adjustUmlReference(m, parameter);
				type = CppModelUtil.newArrayType(type, m);
			}
		}
		return type;
	}

	/**
	 * Creates a fresh wrapper over the same basic type and overwrites the interning entry, so
	 * later getParsed calls for that basic type return the clone. A primitive is recreated by name
	 * and replaces its natives entry. Composite and other kinds are returned as they are, without
	 * copying.
	 */
	public CPPDataType cloneParsedType(CPPDataType type)
	{
		if(type instanceof CPPReferenceType)
		{
			CPPReferenceType ref = CPPFactory.eINSTANCE.createCPPReferenceType();
			ref.setBasicType(((CPPReferenceType)type).getBasicType());
			parsedReferences.put(((CPPReferenceType)type).getBasicType(), ref);
			return ref;
		}
		else if(type instanceof CPPPointerType)
		{
			CPPPointerType ptr = CPPFactory.eINSTANCE.createCPPPointerType();
			ptr.setBasicType(((CPPPointerType)type).getBasicType());
			parsedPointers.put(((CPPPointerType)type).getBasicType(), ptr);
			return ptr;
		}
		else if(type instanceof CPPPrimitiveType)
		{
			CPPPrimitiveType pt = CPPFactory.eINSTANCE.createCPPPrimitiveType();
			pt.setName(type.getName());
			natives.put(type.getName(), pt);
			return pt;
		}
		else if(type instanceof CPPConstType)
		{
			CPPConstType ptr = CPPFactory.eINSTANCE.createCPPConstType();
			ptr.setBasicType(((CPPConstType)type).getBasicType());
			parsedConsts.put(((CPPConstType)type).getBasicType(), ptr);
			return ptr;
		}
		else if(type instanceof CPPVolatileType)
		{
			CPPVolatileType ptr = CPPFactory.eINSTANCE.createCPPVolatileType();
			ptr.setBasicType(((CPPVolatileType)type).getBasicType());
			parsedVolatiles.put(((CPPVolatileType)type).getBasicType(), ptr);
			return ptr;
		}
		return type;
	}

	/*
	 * Names visible in a namespace, together with the types parsed there.
	 */
	private static class Scope
	{
		/**
		 * Returned only while a scope is under construction; it matches and parses nothing, so the
		 * caller's lookup falls through to outer scopes.
		 */
		static final Scope INVALID_SCOPE = new Scope() {
			@Override
			public NamedElement findMember(String name)
			{
				return null;
			}

			@Override
			public CPPDataType parse(String name, CPPTypeManager typeManager, Classifier scope)
			{
				return null;
			}
		};
		private final Map<String, NamedElement> members;
		private final Map<String, CPPDataType> parsed = new HashMap<String, CPPDataType>();

		/**
		 * Empty scope, used for the global null namespace entry.
		 */
		public Scope()
		{
			this(new HashMap<String, NamedElement>());
		}

		private Scope(Map<String, NamedElement> map)
		{
			members = map;
		}

		public Scope(CPPTypeManager typeManager, Namespace ns)
		{
			this(MapBuilder.buildFor(typeManager, ns));
		}

		public NamedElement findMember(String name)
		{
			return members.get(name);
		}

		/**
		 * Results are cached by exact text, and a failed parse is not cached, so it is retried on
		 * every call. If the parser returns an object already labelled with a different string, it
		 * is cloned so that object's label stays intact. An unlabelled result gets this text as
		 * its source element.
		 */
		public CPPDataType parse(String name, CPPTypeManager typeManager, Classifier context)
		{
			CPPDataType type;
			if((type = parsed.get(name)) == null)
			{
				type = CPPTypeParser.parseType(name, typeManager, context);
				if(type != null)
				{
					Object o = type.getSourceElement();
					if(o != null && o instanceof String && !((String)o).equals(name))
					{
						type = typeManager.cloneParsedType(type);
						o = type.getSourceElement();
					}

					// we have to record this expression, as the parse result
					// may differ depending on the original scope used.
					parsed.put(name, type);
					if(o == null)
					{
						type.setSourceElement(name);
					}
				}
			}
			return type;
		}
	}

	/**
	 * Builds the name-to-element map for one namespace; the first element registered under a name
	 * wins, and visited stops any classifier from being processed twice.
	 */
	private static final class MapBuilder
	{
		public static Map<String, NamedElement> buildFor(CPPTypeManager typeManager, Namespace sc)
		{
			return new MapBuilder(typeManager).buildFor(sc);
		}

		private final CPPTypeManager manager;
		private final Map<String, NamedElement> members;
		private final Set<NamedElement> visited;

		private MapBuilder(CPPTypeManager typeManager)
		{
			manager = typeManager;
			members = new HashMap<String, NamedElement>();
			visited = new HashSet<NamedElement>();
		}

		/*
		 * Adds this type to the member map, then recurses to find
		 * all of the relatives of the type so that the containing
		 * scope can resolve it.
		 */
		private boolean addType(Classifier cls, boolean recurse)
		{
			if(!visited.add(cls))
			{
				return false;
			}
			String name = RTUtils.getTrimmedName(cls);
			if(name.length() != 0 && !members.containsKey(name) && CPPTypeManager.isType(cls) && manager.findType(cls) != null)
			{
				members.put(name, cls);
			}
			if(recurse)
			{
				for(Dependency compositionUsage : cls.getClientDependencies())
				{
					for(Element target : compositionUsage.getTargets())
					{
						if(target instanceof Classifier)
						{
							addType((Classifier)target, false);
						}
					}
				}
				// Include aggregates and compositions that are not this type.
				for(Property a : cls.getAttributes())
				{
					if(a.getAssociation() == null)
					{
						continue;
					}
					Type t = a.getType();
					// Skips attributes typed by the classifier itself, because it was already
					// visited above.
					if(t != cls && t instanceof Classifier)
					{
						addType((Classifier)t, false);
					}
				}
			}
			return true;
		}

		/**
		 * For a classifier, it visits the classifiers that RTUtils.allParentsBFS supplies in
		 * breadth-first order, so names found earlier take priority. For a package, classifiers go
		 * through addType and other members are added by trimmed name. Any other namespace yields
		 * an empty map.
		 */
		private Map<String, NamedElement> buildFor(Namespace sc)
		{
			if(sc instanceof Classifier)
			{
				RTUtils.allParentsBFS((Classifier)sc, new RTUtils.ParentVisitor() {
					public void visit(Classifier cls)
					{
						// A classifier already visited had its nested types and imports handled
						// then, or was only registered as a relative, so it is not expanded again.
						if(!addType(cls, true))
						{
							return;
						}
						for(Element child : cls.getOwnedElements())
						{
							if(child instanceof Classifier)
							{
								addType((Classifier)child, false);
							}
						}
						for(ElementImport importRef : cls.getElementImports())
						{
							String name = importRef.getName();
							if(name == null)
							{
								// Skip imports without a name.
								continue;
							}
							name = name.trim();
							// The import's own trimmed name is the key, and only imported
							// classifiers are registered under it; an earlier entry with the same
							// name stays.
							if(name.length() != 0 && !members.containsKey(name))
							{
								PackageableElement el = importRef.getImportedElement();
								if(el instanceof Classifier)
								{
									members.put(name, el);
								}
							}
						}
					}
				});
			}
			else if(sc instanceof org.eclipse.uml2.uml.Package)
			{
				for(NamedElement e : sc.getMembers())
				{
					if(e instanceof Classifier)
					{
						addType((Classifier)e, false);
					}
					else
					{
						String name = RTUtils.getTrimmedName(e);
						if(name.length() != 0 && !members.containsKey(name))
						{
							members.put(name, e);
						}
					}
				}
			}
			return members;
		}
	}

	/**
	 * Forwarding-reference parameter forms.
	 */
	public enum ParameterType
	{
		Type("T&&"), ConstType("const T&&"), VolatileType("volatile T&&"), ConstVolatileType("const volatile T&&");

		String name;

		ParameterType(String name)
		{
			this.name = name;
		}

		public String value()
		{
			return name;
		}

		/**
		 * Overloads equals for a String rather than overriding Object.equals; it compares the
		 * spelling exactly, so ConstType.equals("const T&&") is true and a null argument gives
		 * false.
		 */
		public boolean equals(String name)
		{
			if(this.name != null && this.name.equals(name))
				return true;
			else
				return false;
		}
	}
}
