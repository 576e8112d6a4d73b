/*
 * Checks the redefinition helpers on the three-level capsule hierarchy Pinger, SubPinger and
 * SubSubPinger from the shared test model: which ports each class sees, when a port counts as
 * excluded, and what a redefining port takes from the one it redefines. The model is loaded once
 * through UMLRTProfileTest.loadModel, and the three classes stay in static fields for all tests.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfileTest;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Inherited, redefined and excluded elements of the capsules in profile/RTModel.emx (see UMLRTProfileTest). */
public class RedefClassifierUtilTest {

	static Class pinger, sub, subSub;

	@BeforeAll
	static void load(@TempDir Path dir) throws Exception {
		Model model = UMLRTProfileTest.loadModel(dir);
		pinger = (Class) model.getOwnedType("Pinger");
		sub = (Class) model.getOwnedType("SubPinger");
		subSub = (Class) model.getOwnedType("SubSubPinger");
	}

	@Test
	void visiblePortsReplaceRedefinedAndDropExcluded() {
		Port p = pinger.getOwnedPort("p", null), q = pinger.getOwnedPort("q", null), log = pinger.getOwnedPort("log", null);
		Port subP = sub.getOwnedPort("p", null), subQ = sub.getOwnedPort("q", null);
		// Comparing as sets ignores the order getAllPorts returns; SubPinger sees its own p in
		// place of Pinger's, loses q and keeps log, and SubSubPinger, which redefines nothing,
		// sees the same.
		assertEquals(Set.of(p, q, log), new HashSet<>(RedefClassifierUtil.getAllPorts(pinger)));
		assertEquals(Set.of(subP, log), new HashSet<>(RedefClassifierUtil.getAllPorts(sub)));
		assertEquals(Set.of(subP, log), new HashSet<>(RedefClassifierUtil.getAllPorts(subSub)));

		Set<Port> excluded = new HashSet<>();
		// In the three-argument form, SubPinger's own excluding q is part of the result and is
		// also added to the caller's excluded set.
		assertEquals(Set.of(subP, subQ, log), RedefClassifierUtil.getAllPorts(sub, new HashSet<>(), excluded));
		assertEquals(Set.of(subQ), excluded);
	}

	@Test
	void exclusionDependsOnTheContext() {
		Port q = pinger.getOwnedPort("q", null);
		assertFalse(ExclusionUtil.isExcluded(q, pinger));
		assertTrue(ExclusionUtil.isExcluded(q, sub));
		assertTrue(ExclusionUtil.isExcluded(q, subSub), "stays excluded below the excluding class");
		assertTrue(ExclusionUtil.isExcluded(sub.getOwnedPort("q", null)));
		assertFalse(ExclusionUtil.isExcluded(pinger.getOwnedPort("p", null), sub));
	}

	@Test
	void inheritedValuesAndReferencers() {
		Port p = pinger.getOwnedPort("p", null), subP = sub.getOwnedPort("p", null);
		assertSame(p.getType(), RTRedefUtil.getType(subP, subP), "the redefining port has the type of the redefined one");
		// getReferencers finds the elements that point at p through the redefinedPort feature, and
		// only subP does.
		assertEquals(List.of(subP), List.copyOf(EMFCoreUtil.getReferencers(p, UMLPackage.Literals.PORT__REDEFINED_PORT)));
		assertEquals("p", RTRedefUtil.getName(subP));
		assertTrue(RTRedefUtil.isLocal(subP, sub));
		assertFalse(RTRedefUtil.isLocal(pinger.getOwnedPort("log", null), sub));
		// Seen from SubSubPinger, Pinger's p resolves to SubPinger's p.
		assertSame(subP, RedefUtil.getContextualFragment(p, subSub));
		assertEquals(2, RedefConnectorUtil.getEnds(pinger.getOwnedConnector("c"), subSub).size());
		assertEquals(List.of(pinger.getOwnedConnector("c")), RedefClassifierUtil.Connectors.instance.getValue(subSub, subSub));
	}
}
