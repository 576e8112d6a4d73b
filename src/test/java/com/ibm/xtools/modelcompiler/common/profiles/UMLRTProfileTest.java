/*
 * Loads a small real-time model once for the class and checks the UMLRTProfile and
 * UMLRTProfileCommon queries against it. The checks cover stereotype tests on capsules, protocols,
 * parts and comments, port properties that pass down through redefinition, connector and part
 * properties, and the contents of the RT classes library reached through the same resource set.
 * The static loadModel is also called by RedefClassifierUtilTest to get the same model, so the
 * model and its resource set are state shared by every test here.
 */
package com.ibm.xtools.modelcompiler.common.profiles;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test model (profile/RTModel.emx): protocol Ping; capsule Pinger with ports p (conjugated, notification),
 * q, log (unwired, published, locked registration) and part child : Child connected by c; SubPinger inherits
 * Pinger, redefines p (notification off) and excludes q; SubSubPinger inherits SubPinger.
 */
public class UMLRTProfileTest {

	/**
	 * Set once in load; getEObject with loading on demand can add the RT classes library to this
	 * set.
	 */
	static ResourceSet resourceSet;
	static Model model;

	/** Loads the test model as the program does, through the TC rt.tcjs of the project profile (copied into {@code root}). */
	public static Model loadModel(Path root) throws Exception {
		LoggingMessageList messages = new LoggingMessageList();
		McTestSupport.copyResources("profile", root.resolve("profile"));
		// Passing root twice makes the copied folder both the workspace root and the output
		// location.
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("profile/rt.tcjs"));
		assertFalse(messages.wereErrors(), "errors while loading");
		// With the "::" separator, the single segment RTModel matches the model itself, and get(0)
		// throws if nothing matched.
		return (Model) loader.findByQName("RTModel", "::").get(0);
	}

	@BeforeAll
	static void load(@TempDir Path dir) throws Exception {
		model = loadModel(dir);
		resourceSet = model.eResource().getResourceSet();
	}

	/**
	 * The null type argument matches a port of any type, and the cast assumes the name denotes a
	 * Class.
	 */
	static Port port(String capsule, String name) {
		return ((Class) model.getOwnedType(capsule)).getOwnedPort(name, null);
	}

	@Test
	void stereotypesOfCapsulesProtocolsAndParts() {
		Class pinger = (Class) model.getOwnedType("Pinger");
		Package container = model.getNestedPackage("Ping");
		assertTrue(UMLRTProfile.hasAppliedStereotype(pinger, "UMLRealTime::Capsule"));
		assertTrue(UMLRTProfileCommon.isCapsulePart(pinger.getOwnedAttribute("child", null)));
		assertTrue(UMLRTProfileCommon.isProtocolContainer(container));
		assertTrue(UMLRTProfileCommon.isProtocol(container.getOwnedType("Ping", false, UMLPackage.Literals.COLLABORATION, false)));
		assertFalse(UMLRTProfileCommon.isCapsule(container));
		assertTrue(UMLRTProfile.hasAppliedStereotype(model.getOwnedComments().get(0), "Default::Documentation"));
		// the redefining port has no RTPort of its own and shows the one of the port it redefines
		assertTrue(UMLRTProfile.hasAppliedStereotype(port("SubPinger", "q"), UMLRTProfile.RT_PORT));
		// RTPort is asked of a class here, which yields null rather than an exception.
		assertNull(UMLRTProfile.getAppliedStereotype(pinger, UMLRTProfile.RT_PORT));
	}

	@Test
	void portPropertiesFollowRedefinition() {
		Port p = port("Pinger", "p"), subP = port("SubPinger", "p"), log = port("Pinger", "log");
		assertTrue(UMLRTProfile.isConjugated(p));
		assertFalse(UMLRTProfile.isConjugated(port("Pinger", "q")));
		assertTrue(UMLRTProfile.isConjugated(subP), "conjugation is inherited");
		assertTrue(UMLRTProfile.isNotification(p, p));
		assertFalse(UMLRTProfile.isNotification(subP, subP), "a redefinition overrides the value with the default");
		assertTrue(UMLRTProfile.isWired(p));
		assertFalse(UMLRTProfile.isWired(log));
		assertTrue(UMLRTProfile.isPublish(log));
		assertEquals("Automatic (locked)", UMLRTProfile.getRegistration(log, log));
		assertEquals("Automatic", UMLRTProfile.getRegistration(p, p));
		assertEquals("pingService", UMLRTProfile.getRegistrationOverride(log, log));
	}

	@Test
	void connectorAndPartProperties() {
		Class pinger = (Class) model.getOwnedType("Pinger");
		Connector c = pinger.getOwnedConnector("c");
		// Stereotype properties come back as strings; asking for an RTConnector property on an
		// element without that stereotype gives null.
		assertEquals("2", UMLRTProfile.getProperty(c, "UMLRealTime::RTConnector", "multiplicity"));
		assertNull(UMLRTProfile.getProperty(pinger, "UMLRealTime::RTConnector", "multiplicity"));
		assertTrue(UMLRTProfile.isSubstitutable(pinger.getOwnedAttribute("child", null)));
	}

	@Test
	void rtClassesHoldsTheSystemProtocols() {
		// The URI combines the RT_CLASSES location with a fragment; loading on demand puts that
		// resource into the model's resource set.
		EObject rtClasses = resourceSet.getEObject(URI.createURI(RTEProfilesLocator.RT_CLASSES + "#_1MnNgJwwEdu4wYUZIlQWkw"), true);
		Package timing = ((Package) rtClasses).getNestedPackage("Timing");
		Collaboration protocol = (Collaboration) timing.getOwnedType("Timing", false, UMLPackage.Literals.COLLABORATION, false);
		assertEquals("RTClasses", ((Package) rtClasses).getName());
		assertTrue(UMLRTProfile.hasAppliedStereotype(protocol, "SystemElements::SystemProtocol"));
		// The event check reaches the operation through the collaboration's first implemented
		// interface.
		assertEquals("timeout", protocol.getImplementedInterfaces().get(0).getOwnedOperations().get(0).getName());
	}
}
