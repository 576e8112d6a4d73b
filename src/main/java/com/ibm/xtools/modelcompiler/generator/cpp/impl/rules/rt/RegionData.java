/*
 * Holds the transformation data for one state machine region: its owning state data and a list of
 * initial pseudostate data created on the first addInitial. getInitials merges the outgoing
 * transitions of every initial into one list sorted by RTUtils.sort.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.StateMachine;

public final class RegionData<TD extends TransitionData<?>>
		extends ElementData<Region>
{
	private final StateData<TD> container;
	private List<InitialData<TD>> initials;
	
	RegionData(StateData<TD> container, Region region)
	{
		super(region);
		this.container = container;
		initials = null;
	}
	
	void addInitial(InitialData<TD> initial)
	{
		if (initials == null)
		{
			initials = new ArrayList<InitialData<TD>>(1);
		}
		initials.add(initial);
	}

	StateData<TD> getContainer()
	{
		return container;
	}

	List<TD> getInitials()
	{
		if (initials == null)
		{
			return Collections.<TD>emptyList();
		}

		List<TD> allInitials = new ArrayList<TD>();
		for (InitialData<TD> initial : initials)
		{
			List<TD> outgoing = initial.getOutgoing();
			if (outgoing != null)
			{
				allInitials.addAll(outgoing);
			}
		}
		
		RTUtils.sort(allInitials);			
		return allInitials;
	}
	
	@Override
	void setContext(org.eclipse.uml2.uml.Class context)
	{
		Region r = getElement();
		StateMachine machine = r.containingStateMachine();
		// A region is marked inherited when it has no containing state machine or when that
		// machine's context is not the class being generated.
		if (machine == null || context != machine.getContext())
			setInherited();
	}
	
	void setHasSubstates()
	{
		// A region without a containing state has nothing to mark.
		if (container == null)
			return;
		
		container.setHasSubstates();
	}
}
