package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Vertex;

public class RedefUtil extends RedefInternalUtil {
	
	private static final String EXTENDED = "extended";
	protected static RedefUtil redefUtilInstance = new RedefUtil();
	public static RedefUtil getInstance(){ return redefUtilInstance; }
	
	public static interface IRedefintionContextAccessor {   // $codepro.audit.disable constantNamingConvention
		public EObject getRedefinitionContextHint();
	}
	
	protected static final UMLPackage uml2 = UMLPackage.eINSTANCE;
    public static final String CONTEXT_HINT = "RedefinitionContextHint";  // $codepro.audit.disable constantNamingConvention, com.instantiations.assist.eclipse.analysis.visibilityProblem
    public static final String REFACTORING_ROOT_FRAGMENT_REMOVAL = "refactoringRootFragmentRemoval";// $codepro.audit.disable constantNamingConvention, com.instantiations.assist.eclipse.analysis.visibilityProblem
    public static final String EDIT_REQUEST_PARAM_SUPRESS_UI = "Supress.UI";    // $codepro.audit.disable constantNamingConvention, com.instantiations.assist.eclipse.analysis.visibilityProblem
    
	/**
	 * Values of these features live only on the root fragment of a redefinition chain; getValue
	 * and isValueLocal rely on this.
	 */
	private static final EStructuralFeature[] sharedFeatures = new EStructuralFeature[]{
											   uml2.getNamedElement_Name(),
											   uml2.getNamedElement_Visibility(),
											   uml2.getPort_IsBehavior(),
											   uml2.getPort_IsService(), 
											   uml2.getFeature_IsStatic(),
                                               uml2.getTransition_Kind(),
                                               uml2.getProperty_Aggregation()};
    
	/**
	 * Gets the SFs that should be stored only in the root of the fragments chain. 
	 * @return the array of shared SFs
	 */
	static public EStructuralFeature[] getSharedFeatures(){ return sharedFeatures; }
	
	
	/**
	 * Sets or clears the parameter that suppresses the redefinition user confirmation ui.
	 * @param params the request parameters. Must not be null.
	 * @param suppress true to suppress user confirm ui 	
	 */
	public static void setSupressUIParam(Map<Object, Object> params, boolean suppress){
		if (suppress){
			// Only the presence of the key matters, because isUISuppressed tests containsKey;
			// reading the value with get gives null either way.
			params.put(EDIT_REQUEST_PARAM_SUPRESS_UI, null);
		} else {
			params.remove(EDIT_REQUEST_PARAM_SUPRESS_UI);
		}
	}
	
	/**
	 * Checks whether the user confirmation ui is suppressed by the given parameters.
	 * @param params the edit request parameters map. Can be null.
	 * @return true if the suppress parameter is present
	 */
	public static boolean isUISuppressed(Map<Object, Object> params){
		return params != null && params.containsKey(EDIT_REQUEST_PARAM_SUPRESS_UI) ;
	}
	
	// $codepro.audit.disable com.instantiations.assist.eclipse.analysis.XDOCSupport
	/**
	 * Redefinition local context and an element
	 */
	public static class ElementWithRedefinitionContext<T extends Element> implements IAdaptable {  // $codepro.audit.disable com.instantiations.assist.eclipse.analysis.XDOCSupport
		final T element;
		final EObject contextHint;
		public ElementWithRedefinitionContext(T element, EObject contextHint){
			this.element = element;
			this.contextHint = contextHint;
		}
		public T getElement(){ return element; }
		public EObject getRedefinitionContextHint(){ return contextHint; }
		/**
		 * Asking for the accessor interface yields a wrapper; any type the element is an instance
		 * of yields the element itself; anything else yields null.
		 */
		public Object getAdapter(Class adapter) {
			if (adapter == IRedefintionContextAccessor.class) {
				return new RedefUtilElementWithRedefinitionContextClosure(this);
			} else if (adapter.isInstance(element)) {
				return element;
			}
			return null;
		}
	}
	
	/**
	 * A new array is built on every call. getValue uses the first entry whose basic feature
	 * matches, so each basic feature should appear only once.
	 */
	public RedefinableStructuralFeature[] getRedefinableFeatures(){
		return new RedefinableStructuralFeature[]{
				StereotypeRedefinableStructuralFeature.instance,
				RedefPropertyUtil.PropertyType.instance,
			    RedefPropertyUtil.PropertyUpperValue.instance, 
			    RedefPropertyUtil.PropertyLowerValue.instance,
			    
			    RedefClassifierUtil.Connectors.instance,
			    RedefClassifierUtil.Attributes.instance,
			    RedefClassifierUtil.Ports.instance,
			    RedefClassifierUtil.Operations.instance,
			    
			    RedefRegionUtil.Transitions.instance,
			    RedefRegionUtil.Subvertices.instance,
			    
			    RedefStateUtil.Regions.instance,
			    RedefStateUtil.ConnectionPoints.instance,
			    RedefStateUtil.DoActivity.instance,
			    RedefStateUtil.Entry.instance,
			    RedefStateUtil.Exit.instance,
			    
			    RedefStateMachineUtil.ConnectionPoints.instance,
			    RedefStateMachineUtil.Regions.instance,
			    
			    RedefTransitionUtil.Triggers.instance,
			    RedefTransitionUtil.Effect.instance,
			    RedefTransitionUtil.Guard.instance,
			    RedefTransitionUtil.Source.instance,
			    RedefTransitionUtil.Target.instance,
			    
			    RedefConnectorUtil.Ends.instance};
	}

        
        /**
         * Checks whether the element is located in this context (and not inherited from another context). 
         * @param element to check. May be null.
         * @param contextHint the context where element is located. Its the responsibility of 
         * 	the caller (and not this method) to make sure this context is relevant. May be null.
         * @return false if element is located in a different context than the hint's; true otherwise,
         *  including when a parameter is null
         */
        public static boolean isLocal(Element element, EObject contextHint){
        	// Rules: identical objects, a null argument, a non-inheritable element or an orphan
        	// with no classifier all count as local. Only two different known contexts make the
        	// element inherited.
        	if ( element == contextHint ) return true;
        	if ( element == null || contextHint == null ) return true;
        	if (! isInheritable(element, contextHint)) return true;
        	
        	Classifier contextContext = RedefUtil.getLocalContextFromHint( element, contextHint );
        	Classifier elementContext = RedefUtil.getLocalContextIfExists( element );
        	if (contextContext == null || elementContext == null) return true;  //orphan elements are treated as local
        	if (contextContext != elementContext){
        		return false;
        	}
        	// both contexts are the same
        	return true;
        }
        
        
        
        /**
         * Gets the first element in the redefinition hierarchy of this element. 
         * @param <T> the fragments type
         * @param element an element in redefinition hierarchy. May be null
         * @return the first element in the redefinition hierarchy (by following redefined elements,
         *  or generals for classes).
         *  If element is null it is returned as is.
         *  if element is not in a redefinition hierarchy the same element is returned
         */
        public static <T extends Element> T getRootFragment(T element){
            // Non-redefinable elements, including null, are returned unchanged.
            if (!(element instanceof RedefinableElement)) return element;
            
            RedefinableElement retVal = (RedefinableElement)element; 
            Set<RedefinableElement> visited = new HashSet<RedefinableElement>();
            List<? extends RedefinableElement> list;
            // Only the first general or redefined element is followed. With C redefining B and B
            // redefining A, C gives A. If the chain loops back, the input element is returned
            // instead of a root.
            while (!visited.contains(retVal)){
            	visited.add(retVal);
                // A class climbs its generals, but a state machine climbs its redefined elements
                // like other redefinable elements.
                if (retVal instanceof org.eclipse.uml2.uml.Class && !(retVal instanceof StateMachine)){  //state machine redefinition is different
                    org.eclipse.uml2.uml.Class clazz = (org.eclipse.uml2.uml.Class)retVal;
                    list = clazz.getGenerals();
                } else {
                    list = retVal.getRedefinedElements();
                }
                
                if (list.size() == 0){
                    return (T)retVal;
                } else {
                    retVal = list.get(0);
                }
            }
            //a loop occurred
            return element; 
        }
	
        

        /**
         * Gets the element's fragment in the given context, following the redefinitions
         * from the root fragment down to the most specific fragment whose context is in the
         * hint's context chain.
         * 
         * @param element queried element. May be null (then null is returned).
         * @param contextHint defines the local context where the redefinition is relevant. May be null.
         * @return the contextual fragment. If element is null, a proxy, not redefinable or a non state machine
         * 	classifier, or the contextHint is not in a relevant hierarchy, then element itself is returned 
         */
        public static <T extends Element> T getContextualFragment(T element, EObject contextHint){
            if (element == null || element.eIsProxy() || !(element instanceof RedefinableElement)) return element;
            // Classifiers other than state machines are never resolved to another fragment.
            if (element instanceof Classifier && !(element instanceof StateMachine)) return element; //ATTENTION stateMach supp.
            
            if (element == contextHint) return element;
            
            T root = getRootFragment(element);
            Classifier context = getLocalContextFromHint(element, contextHint);
            
            // The chain holds the hint's context and the classifiers it inherits from; the root
            // must lie in it for a fragment to be chosen.
            List<Classifier> contextChain = getContextChain(context); 
            if (contextChain == null) return element;
            
            Classifier c = RedefUtil.getLocalContextIfExists(root);
            if (c == null){
            	return element;
            }
            
            if ( ! contextChain.contains(c) ){
            	return element;
            }
            
            // A single-entry chain can only be the root's own context, so no descent is needed.
            if (contextChain.size() == 1) return root;  // We're in the root fragment's context.
            
            element = root;
            
            // Descends from the root, each round taking the first redefinition whose context is in
            // the chain. With root A in class P, B in Q extends P and C in R extends Q, a hint in
            // R yields C and a hint in Q yields B.
            boolean found;
            do {
                 found = false;
                 for (T redefiningElement : RedefUtil.getRedefinitions(element)){
                	 c = RedefUtil.getLocalContextIfExists(redefiningElement);
                	 if (contextChain.contains(c)){
                		 element = redefiningElement;
                		 found = true;
                		 break;
                     } 
                 }
            } while (found);
            
            return element;
        }

        public static <T extends Element> T getContextualFragment(ElementWithRedefinitionContext<T> elementWithContext){
        	return getContextualFragment(elementWithContext.getElement(), elementWithContext.getRedefinitionContextHint());
        }
        
    /**
     * Returns null when the fragment resolved for the hint belongs to another context, meaning the
     * element is only inherited there.
     */
    public static <T extends Element> T getLocalFragment(T element, EObject contextHint){
        T fragment = getContextualFragment(getRootFragment(element), contextHint);
        return isLocal(fragment, contextHint)? fragment: null;
    }
    
    /**
     * Checks if this element cannot be seen in this context because it has been redefined 
     * therefore its inherited from a parent element.
     */
    public static boolean isInherited(Element element, EObject contextHint){
    	return !isLocal(getRootFragment(element), contextHint);
    }
    
    /**
     * The object must be nested in a state machine; the climb has no stop at the top of the
     * containment tree.
     */
    public static StateMachine getContainingStateMachine(EObject eObject) {
    	EObject sm = eObject.eContainer();
    	while (! (sm instanceof StateMachine) ){
    		sm = sm.eContainer();
    	}
    	return (StateMachine) sm;
    }
	
    /**
     * For a given fragment returns all the elements that are redefining it.
     * @param <T> The fragment's type
     * @param redefElement fragment
     * @return the list of fragments that redefine the given fragment
     */
    public static <T extends Element> Collection<T> getRedefinitions(T redefElement){
    	// Finds elements that point at this one through a redefinition reference, i.e. its direct
    	// redefinitions only.
    	Collection<T> redefinitions =
    		(Collection<T>) EMFCoreUtil.getReferencers(redefElement, redefinitionStructuredFeatures);
    	return redefinitions;
    }
    
    /**
     * Retrieves the element redefined by a given element.
     * Multi-redefinition is not supported and causes a RedefinitionSupportException.
     * 
     * @param element The redefining element
     * @return the redefined element or null
     */
    public static <T extends Element> T getRedefinedElement(T element){
    	if ( !(element instanceof RedefinableElement) ) return null;
    	
    	List<RedefinableElement> redef = ((RedefinableElement)element).getRedefinedElements();
    	if (redef.size()==0) return null;
    	// Callers can get RedefinitionSupportException here, not only null or one element.
    	if (redef.size()>1) throw new RedefinitionSupportException("multi-redefinition is not supported.");
    	
    	T retVal = (T)redef.iterator().next();
    	return retVal;
    }
    
    /***
     * Redefinition targets for references/association ends
     */
    public static <T extends Element> T getReferenceTarget(T candidate, EObject contextHint){
    	// References always target the root fragment; the hint does not change the result.
    	return getRootFragment(candidate);
    }
    
    public static <T extends Element> List<T> getReferencesTargets(Collection<T> candidates, EObject contextHint){
    	List<T> retVal = new ArrayList<T>(candidates.size());
    	for (T element : candidates){
    		retVal.add(getReferenceTarget(element, contextHint));
    	}
    	return retVal;
    }
    
    /**
     * Gets the nearest owning classifier of an element.
     * @param element Not null
     * @return the element's context; throws RedefinitionSupportException if none is found
     */
    public static Classifier getLocalContext(EObject element){
        // Starts at the container, so a classifier passed in is never its own context.
        EObject owner = element.eContainer();
        while (owner != null){
            if (owner instanceof Classifier) return (Classifier)owner; 
            owner = owner.eContainer();
        }
        throw new RedefinitionSupportException("owning Class is not found");
    }
    
    /**
     * Gets the nearest owning classifier of an element.
     * @param element may be null
     * @return the element's context or null
     */
    public static Classifier getLocalContextIfExists(EObject element){
    	if (element == null){
    		return null;
    	}
    	// Starts at the container, so a classifier is never its own context here either.
    	return doGetLocalContextFromHint(element.eContainer());
    }
    
    /**
     * Gets the hint itself or its nearest containing classifier, or null.
     */
    static Classifier doGetLocalContextFromHint(EObject contextHint){
        // Unlike getLocalContextIfExists, the hint itself is returned if it is a classifier.
        EObject owner = contextHint;
        while (owner != null){
            if (owner instanceof Classifier) return (Classifier)owner; 
            owner = owner.eContainer();
        }
        return null;
    }
    
    public static Classifier getLocalContextFromHint(EObject contextHint){
        EObject owner = contextHint;
        while (owner != null){
            if (owner instanceof Classifier) return (Classifier)owner; 
            owner = getContainer(owner);
        }
        return null;
    }
    
	/**
	 * Gets the local context for an element from the context hint. For Ports the hint is normalized first.
	 * @param element the element whose context is looked up
	 * @param contextHint the context hint
	 * @return the context classifier or null
	 */
    public static Classifier getLocalContextFromHint(Element element, EObject contextHint){
    	if (element instanceof Port){
    		contextHint = normalizeContextHint(element, contextHint);
    	}
    	Classifier context = doGetLocalContextFromHint(contextHint);
    	//StateMachine is a special case: its context is the classifier containing the hint's state machine
    	if (element instanceof StateMachine && context instanceof StateMachine){
    		context = doGetLocalContextFromHint(context.eContainer());
    	}
    	return context;
    }
    
    /**
     * Gets the all descendants of this element in the redefinition hierarchy, 
     * including itself.
     * @param element the element to start from (usually redefined element)
     * @return all consecutive redefining elements, including the input element itself
     */
    public static <T extends Element> Collection<T> getRedefinitionTree(T element){
    	// The input element always comes first, followed by its redefining elements.
    	List<T> retVal = new LinkedList<T>();
    	retVal.add(element);
		addRedefining(element, retVal);
    	return retVal;
    }

    /**
     * Checks if this redefining element can be reinherited from root element. 
     * Some elements cannot be reinherited if some of their references have been excluded.
     * @param element
     * @param contextHint
     * @return true if the element can be reinherited
     */
    public static boolean canReinherit(Element element, EObject contextHint){
    	// Works on the fragment seen in the hint's context rather than on the element passed in.
    	element = getContextualFragment(element, normalizeContextHint(element, contextHint));

    	Element rootFragment = getRedefinedElement(element);
    	// A root fragment redefines nothing, so there is nothing to reinherit from.
    	if (rootFragment == null) return false;
    	if (!isLocal(element, contextHint)) return false;
    	
    	// A transition cannot be reinherited when its source or target is excluded in this
    	// context.
    	if (element instanceof Transition){
    		Transition transition = (Transition)element;
    		Vertex source = RedefTransitionUtil.getSource(transition, contextHint);
    		if (isExcluded(source, contextHint)) return false;
    		Vertex target = RedefTransitionUtil.getTarget(transition, contextHint);
    		if (isExcluded(target, contextHint)) return false;
    		
    	} else if (element instanceof Connector){
    		
    		Connector connector = (Connector) element;
    		for (ConnectorEnd connectorEnd : RedefConnectorUtil.getEnds(connector, contextHint)){
    			ConnectableElement role = connectorEnd.getRole();
    			// For connectors, excluded roles are checked in the connector's owner, and a role
    			// reached through a part is also checked in the part's type.
    			if (role instanceof RedefinableElement){  //port? property..
    				if (isExcluded(role, connector.eContainer()))	return false;
    			}
    			Property partWithPort = connectorEnd.getPartWithPort();
    			if (partWithPort != null){
    				if (isExcluded(partWithPort, connector.eContainer())) return false;
    				if (isExcluded(role, RedefPropertyUtil.getType(partWithPort, connector))) return false;
    			} 
    		}
    	}
    	return true;
    }

    

    public static boolean isRedefinitionStructuredFeature(Object sf){
        if (sf == null) return false;
        return redefinitionStructuredFeatures.contains(sf);
    }
    
    public static boolean isExtensionStructuredFeature(Object sf){
    	if (!isRedefinitionStructuredFeature(sf)) return false;
    	// Relies on every redefinition feature being an EReference; "extended" matches names such
    	// as the extended state machine and extended region references.
    	return ((EReference)sf).getName().startsWith(EXTENDED);
    }

	public static EObject getContextHint(Map<?, ?> parameters){
        if (parameters == null) return null;
        // The stored value must be an EObject or a ClassCastException follows.
        return (EObject) parameters.get(CONTEXT_HINT);
	}
	
	public static Map<Object, Object> getContextHintMap(EObject hint){
		// Returns a new mutable map, so callers may add further request parameters.
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put(CONTEXT_HINT, hint);
		return map;
	}
	
    public static Collection<Classifier> getSubclasses(Classifier clazz){
        Set<Classifier> retVal = new HashSet<Classifier>();
        Set<Classifier> visited = new HashSet<Classifier>();
        findSubclasses(clazz, retVal, visited);
        return retVal;
    }
    
    
	public static void copySharedContent(Element source, Element target) {	  
	  // Shared values are read from the source's root fragment, and only features the root's class
	  // has are copied; the target must support the same features.
	  Element root = getRootFragment(source);
	  EClass eClass = root.eClass();
	  final EStructuralFeature[] sharedFeatures = getSharedFeatures();
	  for (int i = 0; i < sharedFeatures.length; i++) {
		  final EStructuralFeature feature = sharedFeatures[i];
          if ( eClass.getEAllStructuralFeatures().contains(feature) ) {
              Object value = root.eGet(feature);
              target.eSet(feature, value);
          } 
	  }
	}
	
	/**
	 * Gets the element redefined by the passed in fragment.
	 * For structured classifiers (other than state machines) the single general is returned,
	 * otherwise getRedefinedElement() is used.
	 * 
	 * @param fragment
	 * @return the redefined element or super class, or null
	 */
	public static Element getRedefinedElementOrSuperClass(Element fragment){
		Element redefinedElement;
		if(fragment instanceof StructuredClassifier && !(fragment instanceof StateMachine)){
			List<Classifier> generals = ((StructuredClassifier)fragment).getGenerals();
			// Null is returned both for no general and for more than one general.
			redefinedElement= generals.size()==1?generals.get(0):null;
		}
		else{ 
			redefinedElement = getRedefinedElement(fragment);
		}
		return redefinedElement;
	}
	

    public static EReference getRedefinitionStructuralFeature(RedefinableElement el){
        // Port must be tested before Property, because a UML Port is also a Property and would
        // otherwise get the property feature.
        if (el instanceof StateMachine) 
            return UMLPackage.Literals.STATE_MACHINE__EXTENDED_STATE_MACHINE;
        else if (el instanceof Region) 
                return UMLPackage.Literals.REGION__EXTENDED_REGION;
        else if (el instanceof State) 
                    return UMLPackage.Literals.STATE__REDEFINED_STATE;
        else if (el instanceof Transition) 
                        return UMLPackage.Literals.TRANSITION__REDEFINED_TRANSITION;
        else if (el instanceof Port) 
                        return UMLPackage.Literals.PORT__REDEFINED_PORT;
        else if (el instanceof Connector) 
                        return UMLPackage.Literals.CONNECTOR__REDEFINED_CONNECTOR;
        else if (el instanceof Property) 
                        return UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY;
        else if (el instanceof Operation) 
                        return UMLPackage.Literals.OPERATION__REDEFINED_OPERATION;
        else return null;
    }
	
    
	/**
	 * Normalizes the context hint; currently the hint is returned unchanged.
	 * @param semanticElement the element the hint is used for
	 * @param contextHint the context hint
	 * @return the normalized context hint
	 */
	public static EObject normalizeContextHint(Element semanticElement, EObject contextHint) {
		return contextHint;
	}
	
	public static Object getStereotypeValue(Element element, EObject contextHint, String stereotypeName, String valueName){
         return StereotypeRedefinableStructuralFeature.instance.
         getValue(element, contextHint, stereotypeName, valueName);
	}
	
	public static boolean isStereotypeValueInherited(Element element, EObject contextHint, 
                                                     String stereotypeName, String valueName){ 
	     return StereotypeRedefinableStructuralFeature.instance.
	     isValueInherited(element, contextHint, stereotypeName, valueName);
	}
	
	/**
	 * Retrieves the property to define if it is redefinable or not (aka isLeaf)
	 * 
	 * @param stereotype The stereotype where the property is defined
	 * @param propertyName The property's name (for instance: redefine)
	 * 
	 * @return It tells whether the stereotype attribute can be redefined or not
	 */
	public static boolean isStereotypePropertyRedefinable(Stereotype stereotype,String propertyName){
		
		// Missing arguments are treated as redefinable; a missing attribute or a leaf attribute is
		// not.
		if(stereotype == null || propertyName == null)
			return true;
		
		Property attribute = stereotype.getAttribute(propertyName, null);
		
	    if(attribute!=null && !attribute.isLeaf())
	    	return true;
	    
	    return false;
	}

	/**
     * Returns an ordered collection of the clazz and its subClasses(specials)
     * @param clazz
     * @return ordered collection of clazz and its subClasses(specials)
     */
    public static Collection<Classifier> getInheritanceTree(Classifier clazz) {
    	// The linked set keeps the classifier first and drops duplicates reached through several
    	// inheritance paths.
    	Collection<Classifier> retVal = new LinkedHashSet<Classifier>();
    	retVal.add(clazz);
        findSubclasses(clazz, retVal);
        return retVal;
    }
	
    /**
     * Checks whether the given reference is one of the supported UML redefinition references.
     */
	public static boolean isUMLRedefinitionStructuralFeature(EReference sf) {
		// Generalization general is included so plain class inheritance counts as a redefinition
		// link.
		if ( 	   sf == UMLPackage.Literals.STATE_MACHINE__EXTENDED_STATE_MACHINE
				|| sf == UMLPackage.Literals.STATE__REDEFINED_STATE
				|| sf == UMLPackage.Literals.TRANSITION__REDEFINED_TRANSITION
				|| sf == UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY
				|| sf == UMLPackage.Literals.GENERALIZATION__GENERAL) return true;
		return false;
	}

	/**
	 * Returns the inherited value of a given SF on a given element.
	 */
	public static <T>T getValue(EStructuralFeature feature, Element element, EObject contextHint) {
		// Shared features come from the root, registered redefinable features compute their own
		// value, and anything else is read from the contextual fragment.
		if (Arrays.asList(getSharedFeatures()).contains(feature)) {
			return (T) getRootFragment(element).eGet(feature);
		} else {
			RedefinableStructuralFeature[] features = getInstance().getRedefinableFeatures();
			for (int i = 0; i < features.length; i++) {
				if (features[i].getBasicFeature() == feature) return (T) features[i].getValue(element, contextHint);
			}
		}
		return (T) getContextualFragment(element, contextHint).eGet(feature);
	}
	
	/**
	 * Determines whether a given element has this value locally.
	 * @param feature the value's feature
	 * @param element the object to check the value's locality with.
	 * @param contextHint context in which the value is seen
	 * @return true if value is locally related with context, false if inherited.
	 */
	public static boolean isValueLocal(EStructuralFeature feature, Element element, EObject contextHint){
		Element cf = RedefUtil.getContextualFragment(element, contextHint);
		
		if (! isLocal(cf, contextHint)) return false;
		
		// A shared value is local only on the root fragment; other values are local when set on
		// the contextual fragment.
		if (Arrays.asList(getSharedFeatures()).contains(feature)) {
			if (RedefUtil.getRootFragment(cf) == cf){
				return true;
			} else {
				return false;
			}
		} else {
			return cf.eIsSet(feature);
		}
	}
	
    static public boolean isInheritable(Element el, EObject contextHint){
    	return RedefInternalUtil.isInheritable(el, contextHint);
    }
    
    public static boolean isRedefinitionContextValid(Classifier elementContext, Classifier contextHintContext){
    	// Without a hint context nothing is valid, even if the element context is also null.
    	if (contextHintContext == null) return false;
    	
    	List<Classifier> contextChain = getContextChain(contextHintContext);
    	
    	if (contextChain == null || !contextChain.contains(elementContext)) {
    		return false;
		}
    	
    	return true;
    }
    
    public static <T>List<T> getInheritedContent(EObject element, EReference slot, Class<T> clazz) {
		// The casts assume the element matches the slot's owner type; an unsupported slot yields
		// an empty list.
		if (slot == UMLPackage.Literals.CLASS__OWNED_OPERATION){
			return filterBySF(((org.eclipse.uml2.uml.Class)element).getInheritedMembers(), slot);
		} else 	if (slot == UMLPackage.Literals.INTERFACE__OWNED_OPERATION){
			return filterBySF(((Interface)element).getInheritedMembers(), slot);
		} 
		if (slot == UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_ATTRIBUTE){
			return filterBySF(((StructuredClassifier)element).getInheritedMembers(), slot);
		} else if (slot == UMLPackage.Literals.INTERFACE__OWNED_ATTRIBUTE){
			return filterBySF(((Interface)element).getInheritedMembers(), slot);
		}

		return new ArrayList<T>(1);
	}

	public static boolean isExcluded(Element contextualFragment) {
		return ExclusionUtil.isExcluded( contextualFragment ); 
	}
	
	public static boolean isExcluded(Element rootFragment, EObject redefinitionContextHint){
		return ExclusionUtil.isExcluded(rootFragment, redefinitionContextHint);
	}
	
	public static <T> EList<T> getSFContainer(EObject element, EStructuralFeature sf, Class<T> contentType){
		if (!element.eClass().getEAllStructuralFeatures().contains(sf)){
			// A feature the element lacks gives a new empty list, so additions to it do not reach
			// the element.
			return (EList<T>)new BasicEList<Object>();
		}
		return (EList<T>)element.eGet(sf);
	}
	
	
    public static <T> List<T> getLocalContent(EObject element, EStructuralFeature sf, Class<T> contentType) {
    	// An unset feature gives an immutable empty list; otherwise a copy, so edits by the caller
    	// leave the model alone.
    	if (!element.eIsSet(sf)) return Collections.emptyList();
    	return new ArrayList<T>(RedefUtil.<T>getSFContainer(element, sf, contentType));
    }

	private static  boolean isOwned( EObject eObject, EObject container ) {
		// Tests strict ancestry; an object is not owned by itself.
		while(true){
			eObject = eObject.eContainer();
			if ( eObject == null) return false;
			if ( eObject == container ) return true;
		}
		
	}
	    
	public static void retargetReferences(Element oldTarget, Element newTarget, 
			boolean copyRedefReferences){
		Classifier newTargetContext = getLocalContextFromHint(newTarget);
		if (newTargetContext == null) return;
		Collection<EStructuralFeature.Setting> settings = CacheAdapter.getInstance().getInverseReferences(oldTarget);
		for (EStructuralFeature.Setting setting : settings){
			EObject referencer = setting.getEObject();
			// Skips references the new target makes itself, plus anything inside the old target,
			// so the old target's own content keeps pointing at it.
			if (newTarget == referencer) continue; // newTarget may be referencing oldTarget

			if (isOwned(referencer, oldTarget)) continue;

			EStructuralFeature sf = setting.getEStructuralFeature();
			// Containment links are structure, not references, and are never moved.
			if (sf instanceof EReference && (((EReference)sf).isContainment()||((EReference)sf).isContainer())){
				continue;
			}
			// Redefinition links stay on the old target unless asked for, so the redefinition
			// chain is kept.
			if (isRedefinitionStructuredFeature(sf) && !copyRedefReferences){
				continue;
			}
			Classifier referencerContext = getLocalContextFromHint(referencer);
			if (referencerContext == null) continue;
			// can be that the referencer has been redefined in a different context than newTarget's
			List<Classifier> contextChain = getContextChain(referencerContext);
			if (contextChain == null || ! contextChain.contains(newTargetContext)) continue;
			retarget(referencer, sf, oldTarget, newTarget);
		}
	}

	public static void redefine(RedefinableElement redefining, RedefinableElement redefined){
		// For list-valued redefinition features the list is cleared first, so at most one element
		// is redefined; null removes the redefinition.
		if (redefining instanceof StateMachine){
			List<RedefinableElement> redefinitions = 
					RedefUtil.<RedefinableElement>getSFContainer(redefining, 
							UMLPackage.Literals.STATE_MACHINE__EXTENDED_STATE_MACHINE, RedefinableElement.class);
			redefinitions.clear();
			if (redefined != null){
				redefinitions.add(redefined);
			} 
		} else if (redefining instanceof Region)
		    ((Region)redefining).setExtendedRegion((Region)redefined); 
		else if (redefining instanceof State)
		    ((State)redefining).setRedefinedState((State)redefined);
		else if (redefining instanceof Transition){
			Transition redefinedTransition = (Transition) redefined; 
			Transition redefiningTransition =  (Transition) redefining;
			redefiningTransition.setRedefinedTransition(redefinedTransition);
		} else if (redefining instanceof Connector) {
			Connector redefinedConnector = (Connector) redefined;
			List<RedefinableElement> redefinitions = 
				RedefUtil.<RedefinableElement>getSFContainer(redefining, 
						UMLPackage.Literals.CONNECTOR__REDEFINED_CONNECTOR, RedefinableElement.class);
			redefinitions.clear();
			if (redefined != null) redefinitions.add(redefinedConnector);
		} else if (redefining instanceof Port) {
		   	List<RedefinableElement> redefinitions = 
    					   RedefUtil.<RedefinableElement>getSFContainer(redefining, 
    					              UMLPackage.Literals.PORT__REDEFINED_PORT, RedefinableElement.class);
    		redefinitions.clear();
    		if (redefined != null) redefinitions.add(redefined);

        } else if (redefining instanceof Property){
           	List<RedefinableElement> redefinitions = 
    				   RedefUtil.<RedefinableElement>getSFContainer(redefining, 
    				  UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY, RedefinableElement.class);
    		redefinitions.clear();
    		if (redefined != null) redefinitions.add(redefined);
        
        } else if (redefining instanceof Operation){
         	List<RedefinableElement> redefinitions = 
  				   RedefUtil.<RedefinableElement>getSFContainer(redefining, 
  				  UMLPackage.Literals.OPERATION__REDEFINED_OPERATION, RedefinableElement.class);
  		    redefinitions.clear();
  		    if (redefined != null) redefinitions.add(redefined);
        } else {
        	// Any other redefinable kind is rejected with RedefinitionSupportException.
        	throw new RedefinitionSupportException("I don't know how to redefine " + redefining.getClass().getName());
        }
	}

public static void setRedefinition(Element redefining, Element redefined) {
	// Elements that are not both redefinable are left untouched.
	if ( redefining instanceof RedefinableElement  && redefined instanceof RedefinableElement ){
		redefine((RedefinableElement)redefining, (RedefinableElement)redefined);
		
		// Checked after linking: a redefined element that redefines nothing else becomes the root
		// and must hold the shared values.
		if (RedefUtil.getRedefinedElement(redefined) == null){
			  // the redefined element is a root: copy the shared content to it
			  copySharedContentToNewRoot(redefining, redefined);
		}

		// References to the redefining element move to the root, except redefinition links, which
		// must keep pointing at the redefining element.
		retargetReferences(redefining, RedefUtil.getRootFragment(redefined), false);
	} 
}
}
