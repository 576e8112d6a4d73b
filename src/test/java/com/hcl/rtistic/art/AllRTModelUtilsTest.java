package com.hcl.rtistic.art;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.State;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.Transition;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.junit.jupiter.api.Test;

public class AllRTModelUtilsTest {

	@Test
	public void inheritedStateMachineIsFlattenedAndTriggersAfterPseudoStatesAreFound() {
		ResourceSet resourceSet = new AllRTStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(ResourceSet.class);
		Resource resource = resourceSet.getResource(URI.createURI(AllRTModelUtilsTest.class.getResource("/art/Derived.art").toString()), true);
		assertEquals(List.of(), resource.getErrors());
		List<?> elements = resource.getContents().get(0).eContents();
		TopStateMachine base = ((Capsule) elements.get(1)).getStateMachine();
		TopStateMachine derived = ((Capsule) elements.get(2)).getStateMachine();
		State baseB = (State) base.getSubvertex().get(1);
		Transition baseT1 = base.getTransition().get(1);
		Transition fromE = baseB.getStateMachine().getTransition().get(0);
		Transition derivedT2 = derived.getTransition().get(0);

		// redefinitions and inherited vertices are linked through the base capsule
		assertSame(baseB, ((State) derived.getSubvertex().get(0)).getBaseState());
		assertSame(base.getTransition().get(2), derivedT2.getBaseTransition());
		assertSame(base.getSubvertex().get(3), derivedT2.getSource(), "the inherited choice c");
		assertSame(baseB.getStateMachine().getSubvertex().get(0), derivedT2.getTarget(), "B.e of the base state");

		AllRTModelUtils._StateMachine.CapsuleSMInfo info = AllRTModelUtils._StateMachine.computeInformation(derived);
		TopStateMachine flat = info.getSMFlat();
		assertEquals(List.of("A", "B", "c"), names(flat.getSubvertex()), "D is excluded");
		assertEquals(List.of("e", "X", "Y"), names(((State) flat.getSubvertex().get(1)).getStateMachine().getSubvertex()));
		assertEquals(List.of("Initial", "t1", "t2"), names(flat.getTransition()));
		assertSame(derivedT2, info.getOriginalElement(flat.getTransition().get(2)));

		assertTrue(AllRTModelUtils._Transition.hasUnexpectedTriggers(derivedT2, info), "triggers after a choice");
		assertTrue(AllRTModelUtils._Transition.hasUnexpectedTriggers(fromE, info), "triggers after an entered entry point");
		assertFalse(AllRTModelUtils._Transition.hasUnexpectedTriggers(baseT1, info), "triggers after a state");
	}

	private static List<String> names(List<? extends NamedElement> elements) {
		return elements.stream().map(NamedElement::getName).collect(Collectors.toList());
	}
}
