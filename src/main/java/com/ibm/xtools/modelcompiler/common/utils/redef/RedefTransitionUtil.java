/*
 * Static helpers that resolve a UML transition's guard, effect, source, target, triggers and kind
 * across a chain of transitions that redefine one another. Most queries first map the transition
 * to the fragment that applies in a context hint (defaulting to the element itself), then walk the
 * redefined-transition links until they find a value. Code bodies and redefinition tests are
 * delegated to inherited helpers that follow a path of EMF references down to an opaque body in a
 * given language. Triggers are merged down the chain, and a trigger is dropped when a later
 * fragment owns a false literal-boolean rule that constrains it. The nested feature singletons
 * connect source, target, effect, guard and triggers to the generic single- and multi-value
 * redefinable feature support.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.Vertex;

public class RedefTransitionUtil
    extends RedefUtil {
    
    /*============
     * Properties
     *============*/
    
    public static Constraint getLocalGuard(Transition t) {
        return t.getGuard();
    }
    
    /**
     * Returns the nearest guard along the redefinition chain, starting at the fragment chosen for
     * the context. For example, if C redefines B and B redefines A, and only A has a guard, then
     * C's guard is null, B's is null, and A's guard is returned. The result is null when no
     * fragment in the chain has a guard.
     */
    public static Constraint getGuard(Transition t, EObject contextHint) {
        if(contextHint == null) {
            contextHint = t;
        }
        Transition temp = getContextualFragment(t, contextHint);
        Constraint c = temp.getGuard();
        Transition base = temp.getRedefinedTransition();
        
        while(c == null && base != null) {
            c = base.getGuard();
            base = base.getRedefinedTransition();
        }
        
        return c;
    }
    
    /**
     * Finds the owned rule that constrains this trigger. The search starts from the trigger
     * owner's root fragment, moves to the fragment that applies in the context, and then walks
     * back through the redefined transitions, so a rule in a more derived fragment wins over a
     * base one. The cast assumes the trigger is owned by a transition.
     */
    public static Constraint getTriggerGuard(Trigger trigger, EObject contextHint) {
        if(contextHint == null) {
            contextHint = trigger;
        }
        Transition temp = (Transition)getRootFragment(trigger.getOwner());
        temp = getContextualFragment(temp, contextHint);
        while(temp != null) {
            for(Constraint constraint : temp.getOwnedRules()) {
                if(constraint.getConstrainedElements().contains(trigger)) {
                    return constraint;
                }
            }
            temp = temp.getRedefinedTransition();
        }
        return null;
    }

    public static Behavior getLocalEffect(Transition t) {
        return t.getEffect();
    }
    
    /**
     * Resolves the effect in the same way as getGuard: it takes the first non-null effect found
     * from the contextual fragment back toward the root.
     */
    public static Behavior getEffect(Transition t, EObject contextHint) {
        if(contextHint == null) {
            contextHint = t;
        }
        Transition temp = getContextualFragment(t, contextHint);
        Behavior behavior = temp.getEffect();
        Transition base = temp.getRedefinedTransition();

        while(behavior == null && base != null) {
            behavior = base.getEffect();
            base = base.getRedefinedTransition();
        }
        
        return behavior;
    }

    public static Vertex getLocalSource(Transition t) {
        return t.getSource();
    }

    /**
     * The shared Source feature resolves the inherited value from the context hint.
     */
    public static Vertex getSource(Transition t, EObject contextHint) {
        if(contextHint == null) {
            contextHint = t;
        }
        return (Vertex)Source.instance.getValue(t, contextHint);
    }

    public static Vertex getLocalTarget(Transition t) {
        return t.getTarget();
    }

    /**
     * Target is resolved through the shared Target feature, just as source is.
     */
    public static Vertex getTarget(Transition t, EObject contextHint) {
        if(contextHint == null) {
            contextHint = t;
        }
        return (Vertex)Target.instance.getValue(t, contextHint);
    }
    
    public static List<Trigger> getLocalTriggers(Transition t) {
        return t.getTriggers();
    }
    
    /**
     * Collects the effective triggers: those inherited from redefined transitions, minus any that
     * were excluded along the way, followed by the fragment's own triggers.
     */
    public static List<Trigger> getAllTriggers(Transition t, EObject contextHint) {
        if(contextHint == null) {
            contextHint = t;
        }
        t = getContextualFragment(t, contextHint);
        return getAllTriggers(t, new HashSet<Transition>(), new HashSet<Trigger>());
    }
    
    /**
     * Recursive step. visited stops a redefinition cycle from recursing forever. excluded belongs
     * to the caller: exclusions found at t are recorded there, and the caller removes them from
     * the list it inherits.
     */
    private static List<Trigger> getAllTriggers(
        Transition t,
        Set<Transition> visited,
        Set<Trigger> excluded) {
        
        visited.add(t);
        List<Trigger> all = getInheritedTriggers(t, visited);
        // A null result means there is nothing to inherit, so a fresh copy of the local triggers
        // is returned and the model list is never changed.
        if (all == null) {
            all = new ArrayList<Trigger>(t.getTriggers());
        }
        else if (!all.isEmpty()) {
            all.addAll(t.getTriggers());
            for (Iterator<Trigger> iter = all.iterator(); iter.hasNext();) {
                Trigger trigger = iter.next();
                if (isTriggerExcludedHere(trigger, t)) {
                    excluded.add(trigger);
                }
            }
        }
        else {
            all.addAll(t.getTriggers());
        }
        
        return all;
    }

    /**
     * Returns null, rather than an empty list, when there is no base or the base was already
     * visited. The caller uses this to tell "no inheritance" apart from "inherited nothing".
     * Triggers that the base's own fragment excludes are removed here, before the list is handed
     * up. For example, if A has t1 and t2, and B redefines A, adds t3 and excludes t1, then a call
     * on C (which redefines B) inherits [t2, t3].
     */
    private static List<Trigger> getInheritedTriggers(Transition t, Set<Transition> visited) {
        Transition base = t.getRedefinedTransition();
        if (base != null && !visited.contains(base)) {
            Set<Trigger> excluded = new HashSet<Trigger>();
            List<Trigger> retVal = getAllTriggers(base, visited, excluded);
            retVal.removeAll(excluded);
            return retVal;
        }
        else {
            return null;
        }
    }
    
    /*===========
     * Behaviors
     *===========*/
    
    public static boolean isGuardInherited(Transition t, EObject contextHint, String language) {
        // Finds the element in the chain that supplies the guard body for the language, following
        // the guard reference and then the constraint's specification. The guard counts as
        // inherited only when such an element exists and it is not local to the context.
        RedefinableElement el = 
            findOwner(
                t, 
                contextHint, 
                language,
                new EReference [] {
                    uml2.getTransition_Guard(), 
                    uml2.getConstraint_Specification() 
                },
                uml2.getOpaqueExpression_Language(), 
                uml2.getOpaqueExpression_Body(), 
                defaultContainmentTester);
        
        if (el == null || isLocal(el, contextHint)) {
            return false;
        }
        else {
            return true;
        }        
    } 
        
    /**
     * Uses the same guard-to-specification path as getGuardCode, so "redefined" is judged on the
     * same body lookup.
     */
    public static boolean isGuardRedefined(Transition t, EObject contextHint, String language) {
        return isBodyRedefined(
            t, 
            contextHint, 
            language, 
            new EReference [] { 
                uml2.getTransition_Guard(), 
                uml2.getConstraint_Specification() 
            },
            uml2.getOpaqueExpression_Language(), 
            uml2.getOpaqueExpression_Body(),
            defaultContainmentTester
        );
    }
    
    public static boolean isEffectRedefined(Transition t, EObject contextHint, String language) {
        return isBodyRedefined(
            t, 
            contextHint, 
            language, 
            new EReference [] { 
                uml2.getTransition_Effect() 
            },
            uml2.getOpaqueBehavior_Language(), 
            uml2.getOpaqueBehavior_Body(),
            defaultContainmentTester
        );
    }
    
    /**
     * False when no rule constrains the trigger, or when the rule found is local to the context.
     */
    public static boolean isTriggerGuardInherited(Trigger trigger, EObject contextHint) {
        Constraint constraint = getTriggerGuard(trigger, contextHint);
        if(constraint == null || isLocal(constraint, contextHint)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the trigger's rule is local to the context, its specification is an opaque
     * expression, and that expression lists the requested language. Any other specification, such
     * as a literal boolean exclusion, gives false.
     */
    public static boolean isTriggerGuardLocal(Trigger trigger, EObject contextHint, String language) {
        Constraint constraint = getTriggerGuard(trigger, contextHint);
        if(constraint == null) {
            return false;
        }
        if(!isLocal(constraint, contextHint)) {
            return false;
        }
        ValueSpecification vs = constraint.getSpecification();
        if(!(vs instanceof OpaqueExpression)) {
            return false;
        }
        return (((OpaqueExpression)vs).getLanguages().contains(language));
    }

    /**
     * The tester limits the owned-rule search to constraints on this trigger and to opaque
     * expressions below them. Triggers whose owner is not a transition are never reported as
     * redefined.
     */
    public static boolean isTriggerGuardRedefined(Trigger trigger, EObject contextHint, String language) {
        Element owner = trigger.getOwner();
        if(owner instanceof Transition) {
            RedefInternalUtil.ContainmentTester triggerGuard =
                new RedefInternalUtil.ContainmentTester() {
                    public boolean test(EObject eObj) {
                        if(eObj instanceof Constraint) {
                            return ((Constraint)eObj).getConstrainedElements().contains(trigger);
                        }
                        return eObj instanceof OpaqueExpression;
                    }
            };
            return isBodyRedefined(owner, contextHint, language, 
                new EReference [] {
                    uml2.getNamespace_OwnedRule(), 
                    uml2.getConstraint_Specification()
                },
                uml2.getOpaqueExpression_Language(), 
                uml2.getOpaqueExpression_Body(),
                triggerGuard
            );
        }
        return false;
    }  
    
    /**
     * Returns the guard body for one language, found by following the guard and then its
     * specification across the redefinition chain.
     */
    public static String getGuardCode(Transition t, EObject contextHint, String language) {
        return findBody(
            t, 
            contextHint, 
            language, 
            new EReference [] {
                uml2.getTransition_Guard(), 
                uml2.getConstraint_Specification()
            },
            uml2.getOpaqueExpression_Language(), 
            uml2.getOpaqueExpression_Body(),
            defaultContainmentTester
        );
    }
    
    /**
     * Fills a map from language to guard body, gathered across the chain. The matching map of
     * owning elements is filled as a side effect but is not returned.
     */
    public static Map<String,String> getGuardCode(Transition t, EObject contextHint) {
        Map<String, String> codeMap = new HashMap<String, String>(4);
        Map<String, RedefinableElement> ownerMap = new HashMap<String, RedefinableElement>(4);
        createLanguageToCodeMap(
            t, 
            contextHint, 
            new EReference [] {
                uml2.getTransition_Guard(), 
                uml2.getConstraint_Specification()
            },
            uml2.getOpaqueExpression_Language(), 
            uml2.getOpaqueExpression_Body(),
            defaultContainmentTester,
            codeMap, 
            ownerMap
        );
        return codeMap;
    }
    
    /**
     * The languages come from the keys of a HashMap, so their order is not defined.
     */
    public static List<String> getGuardLanguages(Transition t, EObject contextHint) {
        List<String> langs = new ArrayList<String> ();
        langs.addAll(getGuardCode(t, contextHint).keySet());
        return langs;
    }
    
    /**
     * Unlike the tester in isTriggerGuardRedefined, this one accepts every non-constraint object.
     * Among constraints it keeps only those that constrain the trigger. The cast assumes the
     * trigger is owned by a transition.
     */
    public static String getTriggerGuardCode(final Trigger trigger, EObject contextHint, String language) {
        RedefInternalUtil.ContainmentTester containmentTester =
            new RedefInternalUtil.ContainmentTester() {
                public boolean test(EObject obj) {
                    if(obj instanceof Constraint) {
                        Constraint constraint = (Constraint)obj;
                        return constraint.getConstrainedElements().contains(trigger);
                    }
                    return true;
                }
            };

        return findBody(
            (Transition)trigger.getOwner(),
            contextHint, 
            language, 
            new EReference [] {
                uml2.getNamespace_OwnedRule(),
                uml2.getConstraint_Specification()
            },
            uml2.getOpaqueExpression_Language(), 
            uml2.getOpaqueExpression_Body(),
            containmentTester
        );
    }
    
    /**
     * Same test as isGuardInherited, but it follows only the effect reference down to the opaque
     * behavior's language and body.
     */
    public static boolean isEffectInherited(Transition t, EObject contextHint, String language) {
        RedefinableElement el = 
            findOwner(
                t, 
                contextHint, 
                language,
                uml2.getTransition_Effect(),
                uml2.getOpaqueBehavior_Language(), 
                uml2.getOpaqueBehavior_Body(), 
                defaultContainmentTester);
        
        if (el == null || isLocal(el, contextHint)) {
            return false;
        }
        else {
            return true;
        }
    } 
    
    /*===========
     * Relations
     *===========*/
    
    public static void setSource(Transition t, Vertex v) {
        // The vertex is normalised to its root fragment, so the identity test against the base's
        // source, resolved in the base's own context, compares like with like. If they match, the
        // local source is cleared, so that the value is inherited rather than duplicated. Any
        // other vertex becomes a local override.
        v = getRootFragment(v);
        Transition base = t.getRedefinedTransition();
        if(base != null && 
            v == getSource(base, base)) {
            
            t.setSource(null);
        } else {
            t.setSource(v);
        }
    }
    
    public static void setTarget(Transition t, Vertex v) {
        // Mirrors setSource: a target equal to the inherited one is stored as null, so that the
        // base value applies.
        v = getRootFragment(v);
        Transition base = t.getRedefinedTransition();
        if(base != null && 
            v == getTarget(base, base)) {
            
            t.setTarget(null);
        } else {
            t.setTarget(v);
        }
    }

    /*============
     * Behaviors
     *============*/

    public static String getEffectCode(Transition t, EObject contextHint, String language) {
        // Returns the effect body for one language, found by following the effect reference to the
        // opaque behavior's body.
        return findBody(
            t, 
            contextHint, 
            language, 
            uml2.getTransition_Effect(),
            uml2.getOpaqueBehavior_Language(), 
            uml2.getOpaqueBehavior_Body(),
            defaultContainmentTester
        );
    }

    /*=======
     * Other
     *=======*/
    
    public static TransitionKind getKind(Transition t) {
        // The kind is always read from the root fragment, so a kind set on a redefining transition
        // is not used here.
        return getRootFragment(t).getKind();
    }
    
    /**
     * Returns true if the trigger is excluded in the given transition or in any
     * transition it redefines, up to (but not including) the trigger's owner.
     * A trigger is excluded by an owned rule whose specification is a false
     * literal boolean and which constrains the trigger.
     *  
     * @param trigger the trigger to test
     * @param trans the transition to start from when no context hint is given
     * @param contextHint the context used to find the starting fragment, or null
     * @return true if the trigger is excluded
     */
    public static boolean isExcluded(Trigger trigger, Transition trans, EObject contextHint) {
        // The contextual fragment is looked up from the trigger's owner, not from trans. trans is
        // used only when no context hint is given.
        Transition t = contextHint != null ?
                (Transition)getContextualFragment(trigger.getOwner(), contextHint) : trans;
        return isTriggerExcluded(trigger, t);
    }
    
    /**
     * Walks from t toward the base. It stops with false on reaching the trigger's owner, so a rule
     * in the owner itself never excludes its own trigger. It also stops with false when the chain
     * ends without reaching the owner.
     */
    private static boolean isTriggerExcluded(Trigger trigger, Transition t) {
        if(t == trigger.getOwner()) {
            return false;
        }
        
        if(isTriggerExcludedHere(trigger, t)) {
            return true;
        }
        
        Transition baseTransition = t.getRedefinedTransition();
        if(baseTransition == null) {
            return false;
        }
        
        return isTriggerExcluded(trigger, baseTransition);
    }
    
    private static boolean isTriggerExcludedHere(Trigger trigger, Transition t) {
        // A null transition has no rules, so it cannot exclude anything.
        if(t == null) {
            return false;
        }
        
        if(getExclusion(trigger, t) != null) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the first owned rule whose specification is a false literal boolean and which
     * constrains the trigger. A true literal, or an opaque guard expression, does not count as an
     * exclusion.
     */
    private static Constraint getExclusion(Trigger trigger, Transition t) {
        for(Constraint c : t.getOwnedRules()) {
            ValueSpecification v = c.getSpecification();   
            if(v instanceof LiteralBoolean && 
               !((LiteralBoolean)v).isValue() &&
               c.getConstrainedElements().contains(trigger)) {
                
                return c;
            }
       }
       return null;
    }
    
    /*==============================
     * Single value property support
     *==============================*/
    
    static class Source extends SingleValueRedefinableStructuralFeature {
        
        /**
         * A single shared instance is bound to the transition source feature. getSource uses it to
         * resolve inherited values.
         */
        Source() { super(uml2.getTransition_Source()); }
        
        static Source instance = new Source();
    };

    static class Target extends SingleValueRedefinableStructuralFeature {
        
        /**
         * Bound to the transition target feature. getTarget uses it.
         */
        Target() { super(uml2.getTransition_Target()); }
        
        static Target instance = new Target();
    };
    
    static class Effect extends SingleValueRedefinableStructuralFeature {
        
        /**
         * Bound to the transition effect feature, with an empty onExclude body.
         */
        Effect() { super(uml2.getTransition_Effect()); }

		@SuppressWarnings("unused")
		public void onExclude(RedefinableElement el) {
    	}
        
        static Effect instance = new Effect();
    }

    static class Guard extends SingleValueRedefinableStructuralFeature {
        
        Guard() { super(uml2.getTransition_Guard()); }

        @SuppressWarnings("unused")
        public void onExclude(RedefinableElement el) {
    	}
        
        /**
         * Before a redefining transition takes on a guard, its existing guard is removed from the
         * list that contains it, found through the guard's containing feature. A transition with
         * no guard is left unchanged.
         */
        public void onRedefine(Element redefined, Element redefining) {
            Transition transition = (Transition) redefining;
            // remove the existing guard
            Constraint guard = transition.getGuard();
            if (guard == null) {
                return;
            }
            List<RedefinableElement> ownedList =
                (List<RedefinableElement>) redefining.eGet(guard.eContainingFeature());
            ownedList.remove(guard);
        }

        /**
         * Stores a copy of the given constraint, made with EcoreUtil.copy, so the original stays
         * with its own owner. A null value clears the guard.
         */
        public void setValue(Element element, Object value) {
            Transition transition = (Transition) element;
            transition.setGuard(value == null ? null : (Constraint) EcoreUtil.copy((EObject) value));
        }
        
        static Guard instance = new Guard();
    }
    
    static class Triggers extends MultiValueRedefinableStructuralFeature {
        
        Triggers() { super(uml2.getTransition_Trigger()); }
        
        @SuppressWarnings("unchecked")
        @Override
        public List<Trigger> getValue(Element element, EObject contextHint) {
            // Routes the multi-value feature through getAllTriggers, so callers of the generic
            // feature see inherited triggers with exclusions applied, followed by the local
            // triggers.
            return RedefTransitionUtil.getAllTriggers((Transition)element, contextHint);
        }
        
        static Triggers instance = new Triggers();
    }

}
