package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.UMLPackage;

public class RedefInternalUtil {

	/**
	 * Body given to a language that has no body at the same index.
	 */
	public static final String EMPTY_BEHAVIOR_BODY = ""; //$NON-NLS-1$
	
	protected static final UMLPackage uml2 = UMLPackage.eINSTANCE;
	
	
	/**
	 * The features by which the eight kinds accepted in isValidRedefiningElement name what they
	 * redefine or extend.
	 */
	static final Set<EStructuralFeature> redefinitionStructuredFeatures = 
			new HashSet<EStructuralFeature>();
	static {
		EStructuralFeature[] list  = {
			uml2.getStateMachine_ExtendedStateMachine(),
			uml2.getRegion_ExtendedRegion(),
			uml2.getState_RedefinedState(),
			uml2.getTransition_RedefinedTransition(),
			uml2.getPort_RedefinedPort(),
			uml2.getConnector_RedefinedConnector(),
			uml2.getProperty_RedefinedProperty(),
			uml2.getOperation_RedefinedOperation()
			};
			redefinitionStructuredFeatures.addAll(Arrays.asList(list));
	}
	
	/**
	 * The default tester accepts every contained object; subclass it to choose among several
	 * candidates.
	 */
	public static class ContainmentTester {
		public boolean test(EObject eObj) {
			return true;
		}
	}
	public static ContainmentTester defaultContainmentTester = new ContainmentTester();

	/**
	 * A generalization inhertiance chain contains a behavior context. For a type/class
	 * element this will be a chain of type/class elements connected by Generalizations.
	 * For a state machine this will be a list of state machines connected by extension
	 * relationships. The last element in the list is the context specified and
	 * is guaranteed not to be null. Every element of the chain inherits from
	 * all preceding elements. The first element of the chain is the topmost
	 * member, i.e. one which does not inherit from anything else. If any member
	 * of the chain inherits from several elements simultaneously, a null is 
	 * returned by this method. A generalization cycle ends the class chain.
	 * @param context
	 * @return The list or null in exceptional conditions
	 */
	public static List<Classifier> getContextChain(Classifier context) {
		if (context == null) {
			return null;
		}
		if (context instanceof StateMachine) {
			return getStateMachineContextChain((StateMachine)context);
		} else {
			return getClassContextChain(context);
		}
	}


	/**
	 * Each extended machine is put in front, so the topmost comes first. Example: C extends B
	 * extends A gives [A, B, C].
	 */
	static List<Classifier> getStateMachineContextChain(StateMachine sm) {
		List<Classifier> retVal = new ArrayList<Classifier>(4);
		retVal.add(sm);
		for(;;) {
			List<StateMachine> sms = sm.getExtendedStateMachines();
			// Extending several machines leaves no single chain.
			if (sms.size() > 1) {
				return null;
			}
			if (sms.size() == 0) {
				return retVal;
			}
			sm = sms.get(0);
			retVal.add(0, sm);
		}
	}


	static List<Classifier> getClassContextChain(Classifier clazz) {
		List<Classifier> retVal = new ArrayList<Classifier>(4);
		retVal.add(clazz);
		Collection<Generalization> gens;
		int size;
		for(;;) {
			gens = clazz.getGeneralizations();
			size = gens.size();
			if (size == 0) {
				return retVal;
			}
			// Ignoring the case when a class is a specific for several
			// super-classes
			if (size != 1) {
				return null;
			}
			Generalization g = gens.iterator().next();
			clazz = g.getGeneral();
			// A generalization with no general ends the chain at the classes found so far.
			if (clazz == null) {
				return retVal;
			}
			// A class already in the chain closes a cycle; the partial chain is returned rather
			// than null.
			if (retVal.contains(clazz)) {
				// Unresolved loop
				return retVal;
			}
			retVal.add(0, clazz);
		}
	}

	
	/**
	 * Starts at the element itself. State machines are passed over, so elements inside a machine
	 * resolve to a classifier around it; null when there is none.
	 */
	static Classifier getContainingClass(EObject element) {
		EObject owner = element;
		while (owner != null) {
			if (owner instanceof Classifier && !(owner instanceof StateMachine)){
				return (Classifier)owner;
			} else {
				owner = owner.eContainer();
			}
		}
		return null;
	}

	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param el
	 * @param contextHint
	 * @param language
	 * @param containmentSlot
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return Returns the RedefinableElement defining body
	 */
	public static RedefinableElement findOwner(
			RedefinableElement el, EObject contextHint, String language,
			EReference containmentSlot, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) {
		// Both maps are filled in one scan; only the owner map is read here.
		Map<String, String> codeMap = new HashMap<String, String>(4);
		Map<String, RedefinableElement> ownerMap = 
			new HashMap<String, RedefinableElement>(4);
		createLanguageToCodeMap(
				el, contextHint,
				containmentSlot, langSlot,
				bodySlot, containmentTester,
				codeMap, ownerMap);
		// A null language means C++, in all four lookups.
		if (language == null) {
			language = "C++"; //$NON-NLS-1$
		}
		return (RedefinableElement)ownerMap.get(language);
	}
	
	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param el
	 * @param contextHint
	 * @param language
	 * @param containmentSlots
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return Returns the RedefinableElement defining body
	 */
	public static RedefinableElement findOwner(
			RedefinableElement el, EObject contextHint, String language,
			EReference[] containmentSlots, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) {
		Map<String, String> codeMap = new HashMap<String, String>(4);
		Map<String, RedefinableElement> ownerMap = 
			new HashMap<String, RedefinableElement>(4);
		createLanguageToCodeMap(
				el, contextHint,
				containmentSlots, langSlot,
				bodySlot, containmentTester,
				codeMap, ownerMap);
		if (language == null) {
			language = "C++"; //$NON-NLS-1$
		}
		return (RedefinableElement)ownerMap.get(language);
	}
	
	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param el
	 * @param contextHint
	 * @param language
	 * @param containmentSlot
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return Returns the body string
	 */
	public static String findBody(
			RedefinableElement el, EObject contextHint, String language,
			EReference containmentSlot, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) {
		Map<String, String> codeMap = new HashMap<String, String>(4);
		Map<String, RedefinableElement> ownerMap = 
			new HashMap<String, RedefinableElement>(4);
		createLanguageToCodeMap(
				el, contextHint,
				containmentSlot, langSlot,
				bodySlot, containmentTester,
				codeMap, ownerMap);
		if (language == null) {
			language = "C++"; //$NON-NLS-1$
		}
		return (String)codeMap.get(language);
	}

	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param el
	 * @param contextHint
	 * @param language
	 * @param containmentSlots
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return Returns the body string
	 */
	public static String findBody(
			RedefinableElement el, EObject contextHint, String language,
			EReference[] containmentSlots, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) {
		Map<String, String> codeMap = new HashMap<String, String>(4);
		Map<String, RedefinableElement> ownerMap = 
			new HashMap<String, RedefinableElement>(4);
		createLanguageToCodeMap(
				el, contextHint,
				containmentSlots, langSlot,
				bodySlot, containmentTester,
				codeMap, ownerMap);
		if (language == null) {
			language = "C++"; //$NON-NLS-1$
		}
		return (String)codeMap.get(language);
	}

	/**
	 * Based on a redefinable element the method scans language/body pairs
	 * for local and inherited body specifications and fills the maps specified.
	 * The first occurence of a pair is respected.
	 * @param el
	 */
	static void createLanguageToCodeMap(
			RedefinableElement el,
			EObject contextHint,
			EReference containmentSlot, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester,
			Map<String, String> codeMap, Map<String, RedefinableElement> ownerMap) {
		
		createLanguageToCodeMap(
				el, contextHint, new EReference[] {containmentSlot},
				langSlot, bodySlot, containmentTester,
				codeMap, ownerMap);
	}
		
	/**
	 * Based on a redefinable element the method scans language/body pairs
	 * for local and inherited body specifications and fills the maps specified.
	 * The first occurence of a pair is respected.
	 * @param el
	 */
	static void createLanguageToCodeMap(
			RedefinableElement el,
			EObject contextHint,
			EReference[] containmentSlots, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester,
			Map<String, String> codeMap, Map<String, RedefinableElement> ownerMap) {
		
		// The scan starts at the fragment for the hint's context, so what that context defines is
		// found before anything inherited.
		RedefinableElement temp = (RedefinableElement)
				RedefUtil.getContextualFragment(el, contextHint);
		
		createLanguageToCodeMap(
				temp, containmentSlots,
				langSlot, bodySlot, containmentTester,
				codeMap, ownerMap);
	}
		
	private static void createLanguageToCodeMap(
			RedefinableElement el,
			EReference[] containmentSlots, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester,
			Map<String, String> codeMap, Map<String, RedefinableElement> ownerMap) {

		// Walk from the element up through the redefined elements
		RedefinableElement temp = el;
		// Each pass reads the bodies of one element, then moves to the element it redefines; the
		// loop ends when there is none.
		for(;;) {
			EObject eObj = getContainedElement(
					temp,
					containmentSlots,
					containmentTester);
	
			if (eObj != null) {
				EClass uml2Class = eObj.eClass();
				// An object without the language attribute adds nothing, but the walk still goes
				// on upward.
				if (uml2Class.getEAllAttributes().contains(langSlot)) {
					List<String> langs = RedefUtil.getSFContainer(eObj, langSlot, String.class);
					List<String> bodies = RedefUtil.getSFContainer(eObj, bodySlot, String.class);
					int lsize = langs.size();
					int bsize = bodies.size();
					for (int i = 0; i < lsize; i++) {
						String lang = (String)langs.get(i);
						// Elements nearer the start are read first, so a language they define
						// hides the same language further up.
						if (!codeMap.containsKey(lang)) {
							// Bodies pair with languages by index. Example: languages [C++, Java]
							// with bodies [x] give C++ the body x and Java the empty body.
							codeMap.put(lang, i < bsize ? (String)bodies.get(i) : EMPTY_BEHAVIOR_BODY);
							ownerMap.put(lang, temp);
						}
					}
				}
			}
			RedefinableElement redefined = 
					(RedefinableElement)RedefUtil.getRedefinedElement(temp);
			if (redefined == null) {
				return;
			} else {
				temp = redefined;
			}
		}
	}


	/**
	 * Returns redefined or redefining element containment slot contents.
	 * Can be a single body or a list of bodies.
	 * The method works for both lists and targets of a composite feature.
	 * @param el
	 * @param containmentSlots
	 * @param containmentTester
	 * @return
	 */
	public static EObject getContainedElement(
			EObject el,
			EReference[] containmentSlots,
			ContainmentTester containmentTester) {
		
		// Slots are applied one after another, each to the result of the previous one.
		EObject eObj = el;
		
		// Keep an ability to analyze multiple levels of containment.
		for (int i = 0; i < containmentSlots.length ; i++) {

			// Stop descending when the current object lacks the slot
			if (eObj == null || 
				!eObj.eClass().getEAllStructuralFeatures().contains(containmentSlots[i])) 
			{
				// An object lacking the slot is returned as reached; if the element itself lacks
				// the first slot, the element is returned.
				break;
			}
			Object obj = eObj.eGet(containmentSlots[i]);
			// Body feature is a single value
			if (obj instanceof EObject) {
				EObject bodySlot = (EObject)obj;
				if (containmentTester.test(bodySlot)) {
					eObj = bodySlot;
				} else {
					// A rejected single value gives null, not the object holding it.
					eObj = null;
					return eObj;
				}
				
			} else if (obj instanceof List<?>) {
				// Body-containing feature is a collection
				// with the following assumptions: every language collection item is a composite object.
				// the method returns the first element accepted by the tester
				Iterator<?> it = ((List<?>)obj).iterator();
				// Cleared first so an empty list, or one where the tester accepts nothing, gives
				// null.
				eObj = null;
				while (it.hasNext()) {
					EObject temp = (EObject)it.next();
					if (containmentTester.test(temp)) {
						eObj = temp;
						break;
					}
				}
				if (eObj == null) {
					// Return and avoid processing other containment slots,
					// if any
					return eObj;
				}						
			} else {
				// A null value, or one that is neither an object nor a list, gives null.
				eObj = null;
				return eObj;
			}
		}
		return eObj;
	}
	
	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param e
	 * @param contextHint
	 * @param language
	 * @param containmentSlot
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return
	 */
	static boolean isBodyRedefined(
			Element e, EObject contextHint, String language,
			EReference containmentSlot, EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) {
		return isBodyRedefined(e, contextHint, language,
				new EReference[] {containmentSlot},
				langSlot, bodySlot, containmentTester);
	}

	/**
	 * Supports the RedefinableElement's redefinitionPolicy settings.
	 * @param e
	 * @param contextHint
	 * @param language
	 * @param containmentSlots
	 * @param langSlot
	 * @param bodySlot
	 * @param containmentTester
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static boolean isBodyRedefined(
			Element e, EObject contextHint, String language,
			EReference[] containmentSlots,
			EAttribute langSlot,
			EAttribute bodySlot, ContainmentTester containmentTester) 
	{
		Element element = RedefUtil.getLocalFragment(e, contextHint);
		Element parent =
				(element != null) ? RedefUtil.getRedefinedElement(element) : null;
		// Only a local fragment that redefines some other element can redefine a body.
		if (!(element instanceof RedefinableElement) ||
			!(parent instanceof RedefinableElement) ||
			element == parent) {
			return false;
		}
		EObject containedElement = getContainedElement(
				element, containmentSlots, containmentTester);
		
		// The body/language lists are taken verbatim from the element.
		// Those are the contained elements's list that must be inspected,
		// not the the hierarchy of the inherited ones.
		// The body is redefined by the element if and only if there is
		// a language/code pair that is owned by the element and is
		// inherited from the parent.
		if (containedElement != null &&
			containedElement.eClass().getEAllAttributes().contains(langSlot) &&
			containedElement.eClass().getEAllAttributes().contains(bodySlot)) {
			List<String> langs = RedefUtil.getSFContainer(containedElement, langSlot, String.class);
			List<String> bodies = RedefUtil.getSFContainer(containedElement, bodySlot, String.class);
					int index = langs.indexOf(language);
					if (index >= 0 && index < bodies.size() &&
						bodies.get(index) != null) {
						// The parent is its own context hint, so its body may come from further up
						// its own chain. True only when this fragment and some element above both
						// give a body for the language.
						if (findBody((RedefinableElement)parent, parent, language,
							containmentSlots, langSlot, bodySlot, containmentTester) != null)
						{
							return true;
						}
					}
		}
		return false;
	}
	
	/**
	 * Appends all elements redefining the element specified to the list,
	 * each followed by its own redefinitions (depth first).
	 * @param element
	 * @param retVal
	 */
	@SuppressWarnings("unchecked")
	static <T extends Element> void addRedefining(T element, List<T> retVal) {
		// Example: A redefined by B and C, and B by D, gives [B, D, C] when the redefinitions come
		// back in that order.
		Collection<T> redefs = RedefUtil.getRedefinitions(element);
		for (Iterator<T> it = redefs.iterator(); it.hasNext(); ) {
			T el = it.next();
			retVal.add(el);
			addRedefining(el, retVal);
		}
	}
	
	/**
	 * Returns the roots of the redefinition trees of the candidates specified,
	 * in the order of the candidates.
	 * @param candidates
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static <T extends Element> List<T> getRefTargets(Collection<T> candidates) {
		// Duplicates are kept: two candidates from one redefinition tree give its root twice.
		List<T> retVal = new ArrayList<T>(candidates.size());
		for (Iterator<T> it = candidates.iterator(); it.hasNext(); ) {
			T element = it.next();
			retVal.add((T)RedefUtil.getRootFragment(element));
		}
		return retVal;
	}

	
	// Static logic
	static Behavior getBehavior(State state, EReference eReference) {
		// The nearest state up the redefinition chain that holds a behavior in the slot supplies
		// it; null when none does.
		Behavior act = (Behavior)state.eGet(eReference);
		State extended = state.getRedefinedState();
		while (act == null && extended != null) {
			act = (Behavior)extended.eGet(eReference);
			extended = extended.getRedefinedState();
		}
		return act;
	}
	
	/**
	 * Unlike the getContextChain() the method builds only partial context
	 * chain - between the General and Specific hints.
	 * An error condition results in a null return value.
	 * @param beginHint
	 * @param endHint
	 * @return
	 */
	static ArrayList<Classifier> buildGeneralizationChain(EObject beginHint, EObject endHint) {
		ArrayList<Classifier> genChain = new ArrayList<Classifier>(4);		
		Classifier chainEnd = getContainingClass(endHint);
		if (chainEnd == null) {
			return null;
		}
		genChain.add(chainEnd);
		Classifier chainBegining = getContainingClass(beginHint);
		if (chainBegining == null) {
			return null;
		}	
		if (chainBegining == chainEnd) {
			return genChain;
		}
		// Walks up from the end hint's class; a class with no general or several generals before
		// the begin class is reached gives null.
		Classifier clazz = chainEnd;
		while(clazz != chainBegining) {
			Collection<Generalization> gens = clazz.getGeneralizations();
			int size = gens.size();
			if (size == 0) {
				return null;
			}
			// Ignoring the case when a class is a specific for several
			// super-classes
			if (size != 1) {
				return null;
			}
			Generalization g = gens.iterator().next();
			clazz = g.getGeneral();
			// Put in front, so the begin class ends up first, as in getContextChain.
			genChain.add(0, clazz);
		}
		return genChain;
	}

	
	
	/**
	 * Returns true if the element specified is contained by a feature
	 * that is redefinable, false otherwise.
	 * 
	 * @param el 
	 * @return
	 */
	static private Set<EStructuralFeature> redefinableSFs;
	static boolean isValidRedefiningFeature(Element el) {
		// Built on first call and kept; redefinable features with no basic feature are left out.
		if (redefinableSFs == null) {
			redefinableSFs = new HashSet<EStructuralFeature>();
			RedefinableStructuralFeature[] features =
				RedefUtil.getInstance().getRedefinableFeatures();
			for (int i = 0; i < features.length; i++) {
				if (features[i].getBasicFeature() != null) {
					redefinableSFs.add(features[i].getBasicFeature());
				}
			}
		}
		// A root object has no containing feature and so gives false here.
		return redefinableSFs.contains(el.eContainingFeature());
	}

	static boolean isInheritable(Element el, EObject contextHint) {
		// Simply applies to everything treated by RedefElement
		if (el instanceof Constraint) {
			// Handle constraints separatelly
			if (!RedefUtil.isRedefinitionContextValid(RedefUtil.getLocalContextIfExists(el),
				RedefUtil.getLocalContextFromHint(el, contextHint))) {
				return false;
			}
			// Handle a case when transition is the only owner
			if (!(el.getOwner() instanceof Transition)) {
				return false;
			}
			Iterator it = ((Constraint)el).getConstrainedElements().iterator();
			while (it.hasNext()) {
				Element e = (Element)it.next();
				if (e instanceof Trigger) {
					return true;
				}
			}
			return false;			
		}
		if (!RedefUtil.isRedefinitionContextValid(RedefUtil.getLocalContextIfExists(el),
				RedefUtil.getLocalContextFromHint(el, contextHint))) {
				return false;
			}
		// Conditionally restrict the "redefininables" -
		// elements and features
		if (!(isValidRedefiningElement(el) || isValidRedefiningFeature(el))) {
			return false;
		}
		return true;
	}


	static void findSubclasses(
			Classifier clazz, Set<Classifier> subclasses, Set<Classifier> visited) {
		
		// visited stops the recursion on generalization cycles and on classes reached by two
		// paths.
		if (visited.contains(clazz)) {
			return;
		}
		visited.add(clazz);
		if (subclasses.contains(clazz)) {
			return;
		}
		Collection<Generalization> list =
			EMFCoreUtil.getReferencers(clazz, uml2.getGeneralization_General());
		for (Iterator<Generalization> it = list.iterator(); it.hasNext();
			/*no incrementor*/) {
			
			Generalization gen = it.next();
			Classifier subclass = gen.getSpecific();
			if (subclass != null) {
				// Recurses before adding, so a subclass's own subclasses are collected first.
				findSubclasses(subclass, subclasses, visited);
				subclasses.add(subclass);
			}
			
		}
	}
	
	static Object getLocalOrInheritedValue(Element element, EStructuralFeature feature) {
		if (element == null) {
			return null;
		}
		// eIsSet decides, not a null check, so a local value EMF reports as unset defers to the
		// redefined element.
		if (element.eIsSet(feature)) {
			return element.eGet(feature);
		}
		Element redefined = RedefUtil.getRedefinedElement(element);
		return redefined == null ? null : getLocalOrInheritedValue(redefined, feature);
	}
	
	/**
	 * Same walk as getLocalOrInheritedValue, but returns the element that holds the value.
	 */
	static Element getLocalOrInheritedValueHolder(Element element, EStructuralFeature feature) {
		if (element == null) {
			return null;
		}
		if (element.eIsSet(feature)) {
			return element;
		}
		Element redefined = RedefUtil.getRedefinedElement(element);
		return redefined == null ? null : getLocalOrInheritedValueHolder(redefined, feature);
	}
	
	static void retarget(EObject referencer, EStructuralFeature feature,
			Element oldTarget, Element newTarget) {
		List<Element> list;
		int index;
		// Every occurrence is replaced at its own position, so list order is kept.
		if (feature.isMany()) {
			list = RedefUtil.getSFContainer(referencer, feature, Element.class);
			for (;;) {
				index = list.indexOf(oldTarget);
				if (-1 == index) {
					break; 
				}
				list.remove(index);
				list.add(index, newTarget);
			}
		} else {
			// A single-valued feature is set to newTarget whatever it held before.
			referencer.eSet(feature, newTarget);
		}
	}

	/**
	 * A single entry point to get the container.
	 * A container - the composing entry - and cannot be attempted for a
	 * decomposing root - an entry without its composite part.
	 * The method accommodates the properties of dynamic profiles imported into
	 * the models to avoid dealing with the stereotype applications.
	 */
	static EObject getContainer(EObject eObj) {
		if (eObj == null) {
			return null;
		}
		EObject container = eObj.eContainer();
		if (container != null) {
			return container;
		}
		// No direct container may indicate that a model with the dynamic profiles
		// applied. In this case only existing base containers are recognized.
		if (eObj instanceof DynamicEObjectImpl) {
			EStructuralFeature metaClassFeature = null;
			for (Iterator<EStructuralFeature> it =
				eObj.eClass().getEStructuralFeatures().iterator();
				it.hasNext(); ) {
				EStructuralFeature f = (EStructuralFeature)it.next();
				if (f.getName().startsWith("base_")) { //$NON-NLS-1$
					metaClassFeature = f;
					break;
				}
			}
			if (metaClassFeature != null) {
				// Dangerous dynamic profile feature - find value by the unique ID
				int featureID = ((BasicEObjectImpl)eObj).eDerivedStructuralFeatureID(
						metaClassFeature);
				return (EObject)((DynamicEObjectImpl)eObj).dynamicGet(featureID);	
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Depth first: each direct subclass is followed by its own subclasses; a class reached by two
	 * paths appears twice.
	 */
	protected static void findSubclasses(
		Classifier clazz, Collection<Classifier> retVal) {
		
		Collection<Classifier> subclasses = findSubclasses(clazz);
		for (Iterator<Classifier> it = subclasses.iterator(); it.hasNext(); /*no incr*/) {
			Classifier c = (Classifier)it.next();
			retVal.add(c);
			findSubclasses(c, retVal);
		}
	}
	
	/**
	 * Direct subclasses only; generalizations with no specific are skipped.
	 */
	protected static Collection<Classifier> findSubclasses(Classifier clazz) {
		Collection<Classifier> retVal = new ArrayList<Classifier>(4);
		Collection<?> list = 
			EMFCoreUtil.getReferencers(clazz, uml2.getGeneralization_General());
		for (Iterator<?> it = list.iterator(); it.hasNext(); /*no incr*/) {
			Generalization generalization = (Generalization)it.next();
			Classifier subclass = generalization.getSpecific();
			if (subclass != null) {
				retVal.add(subclass);
			}
		}
		return retVal;
	}
	/**
	 * Keeps members held in exactly this containment slot; the cast to R is unchecked.
	 */
	protected static <R, T extends EObject> List<R> filterBySF(
		EList<T> inheritedMembers, EReference slot) {
		List<R> retVal = new ArrayList<R>(4);
		for (Iterator<T> it = inheritedMembers.iterator(); it.hasNext(); ) {
			T eObj = it.next();
			if (eObj.eContainingFeature() == slot) {
				retVal.add((R)eObj);
			}
		}
		return retVal;
	}

	
	/**
	 * Returns the distance in the context chain between the local contexts
	 * of the two context hints specified; 0 for identical hints.
	 * @param contextHint1
	 * @param contextHint2
	 * @return
	 */
	static int getContextDistance(Element contextHint1, Element contextHint2) {
		// Identical hints give 0 without resolving their contexts.
		if (contextHint1 == contextHint2) {
			return 0;
		}
		Classifier context1 = RedefUtil.getLocalContextFromHint(contextHint1, contextHint1);
		Classifier context2 = RedefUtil.getLocalContextFromHint(contextHint2, contextHint2);
		return getContextDistance(context1, context2);
	}

	static int getContextDistance(Element contextHint, Classifier context) {
		Classifier contextFromHint = RedefUtil.getLocalContextFromHint(contextHint, contextHint);
		return getContextDistance(contextFromHint, context);
	}	


	/**
	 * Returns the distance in the context chain between two context
	 * elements.
	 * @param context1
	 * @param context2
	 * @return
	 */
	static int getContextDistance(Classifier context1, Classifier context2) {
		// A null chain, as for a null context1, gives -1.
		List<Classifier> chain = getContextChain(context1);
		if (chain == null) {
			return -1;
		}
		// The chain is ordered top-bottom; reverse it so that
		// context1 is at index 0.
		Collections.reverse(chain);
		// Example: for context1 C with chain [A, B, C], reversed to [C, B, A], context2 A gives 2
		// and an unrelated class gives -1.
		return chain.indexOf(context2);
	}
	
	/**
	 * Goes over shared domain-independent features, that are intended to be
	 * exclusively shared between the redefinitions and redefined elements.
	 * The content of each such feature is copied from the source to the
	 * target when the two differ.
	 * @param source
	 * @param target
	 */
	static void copySharedContentToNewRoot(Element source, Element target) {
		EClass eClass = source.eClass();
		EStructuralFeature[] sharedFeatures = RedefUtil.getSharedFeatures();
		for (int i = 0; i < sharedFeatures.length; i++) {
			EStructuralFeature feature = sharedFeatures[i];
			// The target must carry every shared feature the source carries; eGet on a missing one
			// fails.
			if (eClass.getEAllStructuralFeatures().contains(feature)) {
				Object content = source.eGet(feature);
				Object targetContent = target.eGet(feature);
				// Equal content is left alone, so no eSet and no change notification happen for
				// it.
				if (!isEqual(content, targetContent)) {
					target.eSet(feature, content);
				}				
			}			
		}
	}
	
	/**
	 * Two nulls are equal; null and non-null are not.
	 */
	private static boolean isEqual(Object obj1, Object obj2) {
		if (obj1 == obj2) {
			return true;
		}
		if (obj1 == null) {
			return false;
		}
		return obj1.equals(obj2);
	}
	
	static <T> Collection<T> filter(Collection<?> input, Class<T> clazz) {
		Collection<T> ret = new ArrayList<T>(input.size());
		for (Iterator<?> it = input.iterator(); it.hasNext();) {
			Object object = it.next();
			// isInstance is false for null, so nulls are dropped; input order is kept.
			if (clazz.isInstance(object)) {
				ret.add((T)object);
			}
		}
		return ret;
	}

	
	/**
	 * @see RedefUtil
	 * @param el
	 * @return
	 */
	public static boolean isValidRedefiningElement(Element el) {
		// Conditionally restrict the "redefininables" -
		// elements and features
		// State machine; Region; Port; Connector; Property; Operation;
		// State; Transition
		if (!(el instanceof StateMachine ||
			el instanceof Region ||
			el instanceof State ||
			el instanceof Transition ||
			el instanceof Connector ||
			el instanceof Port ||
			el instanceof Property ||
			el instanceof Operation))
		{
			return false;
		}
		return true;
	}

}
