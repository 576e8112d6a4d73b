/*
 * Finds the transitions that leave or enter a state-machine vertex, taking redefinition contexts
 * into account. getAllOutgoings and getAllIncomings fill in a missing context hint with the vertex
 * itself. They differ only in the Transition reference (source or target) they pass to
 * getAllTransitions, which collects the referencers of the vertex's root fragment and filters them
 * by context. getAllInternalTransitions narrows the outgoing result to internal transitions, while
 * the getLocal methods return the vertex's own lists without any filtering.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Vertex;

public class RedefVertexUtil
	extends RedefUtil
{

	public static List<Transition> getLocalOutgoings(Vertex vertex)
	{
		return vertex.getOutgoings();
	}

	public static List<Transition> getAllOutgoings(Vertex v, EObject contextHint)
	{
		if (contextHint == null)
		{
			contextHint = v;
		}
		return getAllTransitions(v, contextHint, UMLPackage.eINSTANCE.getTransition_Source());
	}
	
	public static List<Transition> getLocalIncomings(Vertex vertex)
	{
		return vertex.getIncomings();
	}
	
	public static List<Transition> getAllIncomings(Vertex v, EObject contextHint)
	{
		if (contextHint == null)
		{
			contextHint = v;
		}
		return getAllTransitions(v, contextHint, UMLPackage.eINSTANCE.getTransition_Target());
	}

	/**
	 * The LinkedHashSet drops a root transition reached through several fragments and keeps
	 * first-seen order. With no context chain, a transition is kept only when its local context is
	 * the same object as the vertex's.
	 */
	protected static List<Transition> getAllTransitions(Vertex v, EObject contextHint, EReference ref)
	{
		Set<Transition> retVal = new LinkedHashSet<Transition>();
		Vertex root = getRootFragment(v);
		List<Classifier> contextChain = getContextChain(getLocalContextFromHint(contextHint));
		StateMachine context = (StateMachine)getLocalContext(v);

		for (Iterator<?> iter = EMFCoreUtil.getReferencers(root, ref).iterator(); iter.hasNext();)
		{
			Transition t = (Transition) iter.next();
			// Referencers that no longer sit in a resource are skipped.
			if(t.eResource()==null)
				continue;
			if (contextChain != null)
			{
				int index = contextChain.indexOf(getLocalContext(t));
				if (index < 0)
				{
					continue;
				}
				// The transition is judged by its fragment for the hint, so a redefined source or
				// target decides whether it still attaches to root.
				Transition temp = getContextualFragment(t, contextHint);
				// uml2 is compared by identity with ref to choose between the source and the
				// target lookup.
				Vertex redefinedRefTarget = ref==uml2.getTransition_Source()
					? RedefTransitionUtil.getSource(temp, temp)
					: RedefTransitionUtil.getTarget(temp, temp);
				assert redefinedRefTarget != null;
				if( root !=redefinedRefTarget )
					continue;
				if (isExcluded(temp)){
					index = contextChain.indexOf(getLocalContext(temp));
					// Example: with a chain of three classifiers, an excluded fragment counts only
					// if its context is at index 2.
					if( index != contextChain.size()-1 ) { //only accept excludes that are local
						continue;
					}
				}
				retVal.add( getRootFragment(t));
			}
			else if (context == getLocalContext(t))
			{
				retVal.add( getRootFragment(t));
			}
		}
		return new ArrayList<Transition>(retVal);
	}
	
	/**
	 * Keeps outgoing transitions of kind INTERNAL, in the order getAllOutgoings returned them.
	 */
	public static List<Transition> getAllInternalTransitions( Vertex v, EObject contextHint)
	{
		List<Transition> children = new ArrayList<Transition>();
		Iterator<Transition> iter = getAllOutgoings(v,contextHint).iterator();

		while (iter.hasNext())
		{
			Transition tt = iter.next();
			if( TransitionKind.INTERNAL_LITERAL == tt.getKind() )
				children.add( tt );
		}
		return children;
	}
	
}
