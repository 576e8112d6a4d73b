// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import com.hcl.rtistic.art.artlang.impl.ArtlangPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

public interface ArtlangPackage extends EPackage {

	String eNAME = "artlang";
	String eNS_URI = "http://www.hcl.com/rtistic/art/Artlang";
	String eNS_PREFIX = "artlang";

	ArtlangPackage eINSTANCE = ArtlangPackageImpl.init();

	interface Literals {
		EClass PROTOCOL = (EClass) eINSTANCE.getEClassifier("Protocol");
		EClass EVENT = (EClass) eINSTANCE.getEClassifier("Event");
		EClass CAPSULE = (EClass) eINSTANCE.getEClassifier("Capsule");
		EClass PORT = (EClass) eINSTANCE.getEClassifier("Port");
		EClass PART = (EClass) eINSTANCE.getEClassifier("Part");
		EClass CLASS = (EClass) eINSTANCE.getEClassifier("Class");
		EClass TRIGGER_OPERATION = (EClass) eINSTANCE.getEClassifier("TriggerOperation");
		EClass STATE = (EClass) eINSTANCE.getEClassifier("State");
		EClass TRANSITION = (EClass) eINSTANCE.getEClassifier("Transition");
	}
}
