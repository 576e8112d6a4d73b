/*
 * Turns the capsules and protocols read from ART files into UML packages, classes, collaborations,
 * interfaces, operations and call events, one root package and resource per ART file. It also
 * keeps two-way lookup maps between each ART element and its UML counterpart. buildConverterCache
 * runs the whole pipeline. It saves the references and URI mapping left by the previous build,
 * clears that project's cache, creates the resources and root packages, converts elements in two
 * passes and attaches the roots to their resources. It then records UML-to-ART URIs and rebinds
 * the old references to the new objects. Every cache is keyed by project name and lives in one
 * shared instance. setResourceSet and setConversionHelper must be called before a build. Lookups
 * by ART URI use the suffixes written into each annotation's proxyURI to choose an interface, a
 * conjugate interface or a generalization.
 */
package com.hcl.art.integration.core.util;

import com.hcl.art.integration.core.interfaces.IConversionHelper;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.Part;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.uml.common.utils.UMLCommonUtil;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.uml.rt.common.utils.UMLRTRedefSupportUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.Vertex;

/**
 * Each map field is keyed first by project name. clearConverterCache empties one project's inner
 * maps in place, while clearAllCache drops the outer maps' entries.
 */
public class ArtUmlConverter {

	// artElement to umlElement map for each model
	private Map<String, Map<EObject, EObject>> artObjectToUMLObjectMap = new HashMap<>();

	// umlElement to artElement map for each model
	private Map<String, Map<EObject, EObject>> umlObjectToArtObjectMap = new HashMap<>();

	// uri to umlElement map for each model
	private Map<String, Map<String, EObject>> artElementURItoUMLObjectMap = new HashMap<>();

	// uri to artElement map for each model
	private Map<String, Map<String, EObject>> artElementURIToArtObjectMap = new HashMap<>();

	// UML object URI to ART element URI map for each model
	private Map<String, Map<String, String>> umlObjectURIToArtElementURIMap = new HashMap<>();

	// (UML Collaboration,UML Interface) map for each model
	private Map<String, Map<EObject, EObject>> artProtocolToInterfaceMap = new HashMap<>();

	// (UML Collaboration,UML Conjugate Interface) map for each model
	private Map<String, Map<EObject, EObject>> artProtocolToConjInterfaceMap = new HashMap<>();

	// (converted element,generalization) map for each model
	private Map<String, Map<EObject, EObject>> elementToGeneralizationMap = new HashMap<>();

	// ARTFileName to resource map for each model
	private Map<String, Map<String, Resource>> projectResourceMap = new HashMap<>();

	// (resource, model map) for each model
    private Map<String, Map<Resource, org.eclipse.uml2.uml.Package>> resourceToModelMap = new HashMap<>();

	// tcjs to Art elements map for each model
	private Map<String, Map<Path, List<EObject>>> tcjsToArtElementsMap = new HashMap<>();

	// Event to operation map for each model
	private Map<String, Map<EObject, EObject>> eventToOperationMap = new HashMap<>();

	/**
	 * Converted resources are created in this set and the UML-RT profiles are looked up in it, so
	 * it must be set before buildConverterCache runs.
	 */
	private ResourceSet resourceSet;

	// marks the last build state for each model
	private Map<String, Boolean> isArtModelComputed = new HashMap<>();

	// set when the converter cache has been rebuilt
	private boolean modelRecomputed;

	/**
	 * Supplies reference computation, reference rebinding and parameter type resolution, and is
	 * also passed to ARTModelUtil when art files are collected. It must be set before a build.
	 */
	private IConversionHelper conversionHelper;

	/**
	 * Holder class idiom: INSTANCE is created when the holder is first touched by getInstance, and
	 * JVM class initialisation makes that creation happen once.
	 */
	private static final class ARTUMLConverterCreator {
		private final static ArtUmlConverter INSTANCE = new ArtUmlConverter();
	}

	public static ArtUmlConverter getInstance() {
		return ARTUMLConverterCreator.INSTANCE;
	}

	public synchronized void buildConverterCache(Path[] tcjsPaths, String projectName) {
		// Nothing in this class resets the flag to false; only setModelRecomputed can.
		setModelRecomputed(true);
		// Collects references to the previous build's UML objects before clearConverterCache
		// deletes them. On a project's first build the element list passed here is null.
		Map<EObject, Collection<EStructuralFeature.Setting>> referenceToArtElements = conversionHelper
				.computeReferencesToArtElements(projectName, getAllConvertedUMLElements(projectName));
		Map<String, String> umlObjectURItoArtURIMap = umlObjectURIToArtElementURIMap.get(projectName);
		// A copy is needed because clearConverterCache clears the inner map object in place.
		// Keeping only umlObjectURItoArtURIMap would leave an empty map for the rebinding step.
		Map<String, String> umlObjectURIToArtElementURI = new HashMap<>();
		if (umlObjectURItoArtURIMap != null) {
			umlObjectURIToArtElementURI.putAll(umlObjectURItoArtURIMap);
		}
		// Deletes the old converted resources and empties every per-project lookup map, so the
		// conversion below starts from nothing.
		clearConverterCache(projectName);


		// Yields a set of art file URIs per tcjs path. The loop below flattens all sets, because
		// resources are per art file and not per path.
		Map<Path, Set<URI>> allArtFilesFromPrerequisiteArtTcjsMap = ARTModelUtil
				.getAllArtFilesFromPrerequisiteArtTcjs(Arrays.asList(tcjsPaths), conversionHelper);

		// Resources are keyed by the name getArtFileName returns. URIs that give the same name
		// therefore share one resource and one root package.
		for (URI uri : allArtFilesFromPrerequisiteArtTcjsMap.values().stream().flatMap(Collection::stream).toArray(URI[]::new)) {
			if (uri != null) {
			    Map<String, Resource> projResourceMap = projectResourceMap.computeIfAbsent(projectName, k -> new HashMap<>());
				String artFileName = ARTModelUtil.getArtFileName(uri);
				Resource resource = projResourceMap.get(artFileName);
				if (resource == null) {
					// For project "P" and art file name "Top" the resource URI becomes
					// "P/Top_ArtConverted.emx".
					resource = resourceSet.createResource(URI.createURI(projectName + "/" + artFileName + "_ArtConverted.emx"));
					projResourceMap.put(artFileName, resource);
					projectResourceMap.put(projectName, projResourceMap);

					org.eclipse.uml2.uml.Package modelRoot = UMLFactory.eINSTANCE.createPackage();
					EAnnotation convertedModelAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
					convertedModelAnnotation.setSource("ArtEAnnotationSource");
					modelRoot.getEAnnotations().add(convertedModelAnnotation);
					modelRoot.setName(artFileName + ".art");
					applyProfiles(modelRoot);

					// getUMLObject later finds the root package for an ART element through this
					// resource-to-package map.
					Map<Resource, org.eclipse.uml2.uml.Package> resourcToModel = resourceToModelMap.computeIfAbsent(projectName, k -> new HashMap<>());
					resourcToModel.put(resource, modelRoot);
				}
			}
		}

		// Update ART element map to contain the UML eobjects
		updateArtElementsMap(projectName, allArtFilesFromPrerequisiteArtTcjsMap);
		// Roots are attached to their resources only after every element has been converted into
		// them.
		updateResourceToModelMap(projectName);

		// Keys are the converted collaborations, capsule classes and call events. Each one carries
		// the ART element URI in its annotation, and this mapping becomes the old mapping for the
		// next build.
		Map<EObject, EObject> umlObjToArtObjMap = umlObjectToArtObjectMap.get(projectName);
		if (null != umlObjToArtObjMap && !umlObjToArtObjMap.isEmpty()) {
			for (EObject element : umlObjToArtObjMap.keySet()) {
				// Each key is cast to EModelElement because all converted objects are UML elements
				// annotated by updateConvertedModelAnnotation.
				EAnnotation eAnnotation = ((EModelElement) element).getEAnnotation("ArtEAnnotationSource");
				if (eAnnotation != null) {
					// "ARTElement" holds the ART element URI written by
					// updateConvertedModelAnnotation.
					String artElementURI = eAnnotation.getDetails().get("ARTElement");
					Map<String, String> umlObjectURIToArtElementMap = umlObjectURIToArtElementURIMap.computeIfAbsent(projectName, k -> new HashMap<>());
					umlObjectURIToArtElementMap.put(ARTModelUtil.getElementURI(element), artElementURI);
				}
			}
		}
		// The project is marked computed before rebinding, so callers see it as computed even if
		// rebinding changes nothing.
		setArtModelComputed(projectName, true);
		// Rebind old reference to the new UML eobjects
		if (null != umlObjectURIToArtElementURI && !umlObjectURIToArtElementURI.isEmpty() && null != referenceToArtElements && !referenceToArtElements.isEmpty()) {
			// A project's first build has no saved URI mapping, so this step is skipped. Later
			// builds pass the saved old mapping together with the new URI-to-UML map.
			conversionHelper.bindToNewReferences(resourceSet, referenceToArtElements, umlObjectURIToArtElementURI, artElementURItoUMLObjectMap.get(projectName));
		}
	}

	/**
	 * Works per tcjs path in two passes. The first pass converts each top-level capsule and
	 * protocol. The second then resolves part types, port types and base elements through
	 * artObjectToUMLObjectMap, so within one path the order of elements does not matter.
	 */
	private void updateArtElementsMap(String projectName, Map<Path, Set<URI>> allArtFilesFromPrerequisiteArtTcjsMap) {
		Map<Path, List<EObject>> artElements = getArtElements(allArtFilesFromPrerequisiteArtTcjsMap);
		Map<Path, List<EObject>> artElementsMap = tcjsToArtElementsMap.computeIfAbsent(projectName, k -> new HashMap<>());
		for (Map.Entry<Path, List<EObject>> entry : artElements.entrySet()) {
			// This list stays in tcjsToArtElementsMap and returns from getArtElements(projectName,
			// path). Data types created for event parameters are added to it as well.
			List<EObject> convertedElements = artElementsMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
			for (EObject namedElement : entry.getValue()) {
				// Returns the cached object for an element converted earlier, for example an art
				// file listed under two tcjs paths. That object is then also added to this path's
				// list.
				EObject umlModelObject = getUMLObject(namedElement, projectName, convertedElements);
				if (umlModelObject != null) {
					convertedElements.add(umlModelObject);
				}
			}
			// Second pass: every capsule and protocol of this path now has its UML object, so
			// cross references can be resolved.
			for (EObject namedElement : entry.getValue()) {
				if (namedElement instanceof Capsule) {
					EObject convertedUMLElement = getConvertedUMLElement(projectName, namedElement);
					if (convertedUMLElement instanceof org.eclipse.uml2.uml.Class) {
						createParts((Capsule) namedElement, (org.eclipse.uml2.uml.Class) convertedUMLElement, projectName);
						createPorts((Capsule) namedElement, (org.eclipse.uml2.uml.Class) convertedUMLElement, projectName);
						// A capsule without a base gives null here, the map lookup returns null
						// and no generalization is created.
						Capsule baseCap = ((Capsule) namedElement).getBase();
						EObject baseCapsule = getConvertedUMLElement(projectName, baseCap);
						if (baseCapsule != null) {
							updateBaseCapsuleDetails(baseCapsule, namedElement, convertedUMLElement, projectName);
						}
					}

				} else if (namedElement instanceof Protocol) {
					EObject convertedUMLElement = getConvertedUMLElement(projectName, namedElement);
					if (convertedUMLElement instanceof Collaboration) {
						Protocol baseProtocol = ((Protocol) namedElement).getBase();
						EObject baseCollaboration = getConvertedUMLElement(projectName, baseProtocol);
						// Both checks are needed: the base may be absent, or it may not have been
						// converted in this project.
						boolean isProtocolBaseAvailable = (baseProtocol != null && baseCollaboration != null);
						if (isProtocolBaseAvailable) {
							updateBaseProtocolDetails(baseCollaboration, namedElement, convertedUMLElement, projectName);
						}
						// Called twice: the base interface receives IN events and the conjugate
						// interface receives OUT events. The package is the protocol container
						// that holds the collaboration.
						updateEventDetails((Protocol) namedElement, projectName, (Interface) artProtocolToInterfaceMap.get(projectName).get(convertedUMLElement), (org.eclipse.uml2.uml.Package) convertedUMLElement.eContainer(), convertedElements, false);
						updateEventDetails((Protocol) namedElement, projectName, (Interface) artProtocolToConjInterfaceMap.get(projectName).get(convertedUMLElement), (org.eclipse.uml2.uml.Package) convertedUMLElement.eContainer(), convertedElements, true);
					}
				}
			}
			// Scans every event-to-operation entry of the project, not only this path's, so
			// operations from earlier paths are visited again.
			updateEventRedefinitionDetails(projectName, convertedElements);
		}
	}

	/**
	 * Makes the derived capsule class generalize the base class. The generalization is annotated
	 * with the derived capsule plus "<Generalization>" and indexed by the derived class, which
	 * lets getUMLObject(projectName, uri, "<Generalization>") find it.
	 */
	private void updateBaseCapsuleDetails(EObject baseCapsule, EObject nameElement, EObject convertedUMLElement, String projectName) {
		if (baseCapsule instanceof org.eclipse.uml2.uml.Class && convertedUMLElement instanceof org.eclipse.uml2.uml.Class) {
			org.eclipse.uml2.uml.Class baseCaps = ((org.eclipse.uml2.uml.Class) baseCapsule);
			org.eclipse.uml2.uml.Class convertedCaps = ((org.eclipse.uml2.uml.Class) convertedUMLElement);
			Generalization generalization = convertedCaps.createGeneralization(baseCaps);
			updateConvertedModelAnnotation(generalization, nameElement, projectName, "<Generalization>");
			Map<EObject, EObject> elementToGenMap = elementToGeneralizationMap.computeIfAbsent(projectName, k -> new HashMap<>());
			elementToGenMap.put(convertedUMLElement, generalization);
		}
	}

	/**
	 * Adds each root package to the contents of its resource and clears the modified flag. This
	 * runs after conversion, so the packages are filled before they are attached.
	 */
	private void updateResourceToModelMap(String projectName) {
		Map<Resource, org.eclipse.uml2.uml.Package> resToModelMap = resourceToModelMap.get(projectName);
		if (resToModelMap == null || resToModelMap.isEmpty()) {
			return;
		}
		for (Map.Entry<Resource, org.eclipse.uml2.uml.Package> resourceEntry : resToModelMap.entrySet()) {
			Resource resource = resourceEntry.getKey();
			if (resource != null && resource.getContents() != null) {
				org.eclipse.uml2.uml.Package model = resToModelMap.get(resource);
				if (model != null) {
					resource.getContents().add(model);
					resource.setModified(false);
					loadResource(resource, false);
				}
			}
		}
	}

	/**
	 * Returns a copy of the converted objects, or null when the project has never been built.
	 */
	private List<EObject> getAllConvertedUMLElements(String projectName) {
		Map<EObject, EObject> map = artObjectToUMLObjectMap.get(projectName);
		if (null != map) {
			return new ArrayList<>(map.values());
		}
		return null;
	}

	/**
	 * Maps each tcjs path to the top-level ART elements of all its art files.
	 */
	private Map<Path, List<EObject>> getArtElements(Map<Path, Set<URI>> allArtFilesFromPrerequisiteArtTcjs) {
		Map<Path, List<EObject>> elements = new HashMap<>();
		for (Map.Entry<Path, Set<URI>> entrySet : allArtFilesFromPrerequisiteArtTcjs.entrySet()) {
			elements.put(entrySet.getKey(), getArtElementsFromFile(entrySet.getValue()));
		}
		return elements;
	}

	/**
	 * Only direct children of top-level ART Package roots are collected; getUMLObject later skips
	 * anything that is not a capsule or protocol.
	 */
	private List<EObject> getArtElementsFromFile(Set<URI> artFiles) {
		List<EObject> elements = new ArrayList<>();
		for (URI artFile : artFiles) {
			ResourceSet resSet = ARTModelResourceHelper.getInstance().getResourceSet();
			// getResource with true loads the file if needed. The unload and reload that follow
			// force a fresh read of the file's current content.
			Resource resource = resSet.getResource(artFile, true);
			loadResource(resource, true);
			EList<EObject> allContents = resource.getContents();
			for (EObject content : allContents) {
				if (content instanceof com.hcl.rtistic.art.artlang.Package) {
					elements.addAll(content.eContents());
				}
			}
		}
		return elements;
	}

	/**
	 * An IOException is logged and swallowed, so callers go on with whatever content the resource
	 * holds.
	 */
	private void loadResource(Resource resource, boolean unload) {
		try {
			if (unload) {
				resource.unload();
			}
			resource.load(null);
		} catch (IOException e) {
			ARTModelUtil.logException(e);
		}
	}

	/**
	 * Converts a capsule or protocol on first request and caches the result in both directions.
	 * Later calls return the cached object. The element must lie in a resource whose art file name
	 * already has a converted resource.
	 */
	public EObject getUMLObject(EObject artElement, String projectName, List<EObject> convertedElements) {
		// Get or create the map for the current project
		Map<EObject, EObject> artObjToUmlObjMap = artObjectToUMLObjectMap.computeIfAbsent(projectName, k -> new HashMap<>());
		Map<EObject, EObject> umlObjToArtObjMap = umlObjectToArtObjectMap.computeIfAbsent(projectName, k -> new HashMap<>());
		EObject umlObject = artObjToUmlObjMap.get(artElement);
		Map<String, Resource> projResourceMap = projectResourceMap.computeIfAbsent(projectName, k -> new HashMap<>());
		// The element's art file name selects the target resource created in buildConverterCache.
		String artFileName = ARTModelUtil.getArtFileName(artElement.eResource().getURI());
		Resource resource = projResourceMap.get(artFileName);
		// Only unmapped capsules and protocols are converted. Any other element returns the value
		// already in the map, usually null.
		if (isSupportedArtElement(artElement) && umlObject == null) {
			if (artElement instanceof Protocol) {
				Protocol protocol = (Protocol) artElement;
				if (resource != null) {
					umlObject = convertToUMLProtocol(resourceToModelMap.get(projectName).get(resource), protocol, projectName, convertedElements);
				}
			} else if (artElement instanceof Capsule) {
				Capsule capsule = (Capsule) artElement;
				if (resource != null) {
					umlObject = convertToUMLCapsule(resourceToModelMap.get(projectName).get(resource), capsule, projectName);
				}
			}
			// The result is recorded in both maps, and getConvertedUMLElement reads it back in the
			// second pass.
			artObjToUmlObjMap.put(artElement, umlObject);
			umlObjToArtObjMap.put(umlObject, artElement);
		}
		return umlObject;
	}

	/**
	 * Creates a nested package named after the capsule, with the capsule class inside it. Both get
	 * the capsule's annotation, but the URI map points to the class.
	 */
	private EObject convertToUMLCapsule(EObject modelRoot, Capsule capsule, String projectName) {
		if (modelRoot instanceof org.eclipse.uml2.uml.Package) {
			org.eclipse.uml2.uml.Package pkg = ((org.eclipse.uml2.uml.Package) modelRoot)
					.createNestedPackage(capsule.getName());
			updateConvertedModelAnnotation(pkg, capsule, projectName);
			org.eclipse.uml2.uml.Class umlCapsule = createCapsule(capsule, pkg, projectName);
			updateURIElementMap(projectName, capsule, umlCapsule);
			return umlCapsule;
		}
		return null;
	}

	/**
	 * Builds a class with the Capsule stereotype and a minimal state machine: an initial
	 * pseudostate linked by a transition named "Initial" to "State1".
	 */
	private org.eclipse.uml2.uml.Class createCapsule(Capsule capsule, org.eclipse.uml2.uml.Package pkg, String projectName) {
		org.eclipse.uml2.uml.Class umlCapsule = UMLFactory.eINSTANCE.createClass();
		umlCapsule.setPackage(pkg);
		updateConvertedModelAnnotation(umlCapsule, capsule, projectName);
		umlCapsule.setName(capsule.getName());
		UMLRTProfileCommon.applyStereotype(umlCapsule, "UMLRealTime::Capsule");
		// create region and initial state objects
		StateMachine stateMachine = UMLFactory.eINSTANCE.createStateMachine();
		stateMachine.setName("State Machine");
		Region region = stateMachine.createRegion("Region1");
		// The initial pseudostate is created with a null name.
		Pseudostate initial = (Pseudostate) region.createSubvertex(null, UMLPackage.Literals.PSEUDOSTATE);
		initial.setKind(PseudostateKind.INITIAL_LITERAL);
		// create state and transition objects
		Vertex state = region.createSubvertex("State1", UMLPackage.Literals.STATE);
		Transition trans = region.createTransition(null);
		trans.setSource(initial);
		trans.setTarget(state);
		trans.setName("Initial");
		umlCapsule.getOwnedBehaviors().add(stateMachine);
		pkg.getPackagedElements().add(umlCapsule);
		return umlCapsule;
	}

	/**
	 * Only service ports are converted. Each becomes a UML port with the RTPort stereotype, its
	 * flags copied into stereotype values, its protocol type and its capacity.
	 */
	private void createPorts(Capsule capsule, org.eclipse.uml2.uml.Class umlCapsule, String projectName) {
		// Adding Ports
		List<Port> allPorts = getPorts(capsule);
		for (Port port : allPorts) {
			if (port == null) {
				continue;
			}
			if (port.isService()) {
				org.eclipse.uml2.uml.Port umlPort = UMLFactory.eINSTANCE.createPort();
				umlPort.setName(port.getName());
				updateConvertedModelAnnotation(umlPort, port, projectName);
				umlPort.setIsService(true);
				umlCapsule.getOwnedPorts().add(umlPort);
				// The port is added to the capsule class first, so it sits under the root package
				// with the profiles applied when the stereotype is applied.
				UMLRTProfileCommon.applyStereotype(umlPort, "UMLRealTime::RTPort");
				umlPort.setIsBehavior(port.isBehavior());
				// Set the RT port properties
				UMLCommonUtil.setValue(umlPort, "UMLRealTime::RTPort", "isConjugate", port.isConjugated());
				UMLCommonUtil.setValue(umlPort, "UMLRealTime::RTPort", "isWired", port.isWired());
				UMLCommonUtil.setValue(umlPort, "UMLRealTime::RTPort", "isPublish", port.isPublish());
				UMLCommonUtil.setValue(umlPort, "UMLRealTime::RTPort", "isNotification", port.isNotify());

				Protocol type = port.getType();
				// Proxy or missing protocols leave the port untyped. A protocol converted in the
				// first pass resolves through the map.
				if (type != null && !type.eIsProxy()) {
					EObject umlType = getConvertedUMLElement(projectName, type);
					umlPort.setType((org.eclipse.uml2.uml.Type) umlType);
				}
				// The port's upper multiplicity is the capacity AllRTModelUtils reports.
				umlPort.setUpper(AllRTModelUtils._Port.getCapacity(port));
				updateURIElementMap(projectName, port, umlPort);
			}
		}

	}

	/**
	 * Each port declaration of the capsule can hold several ports, and this flattens them into one
	 * list.
	 */
	private List<Port> getPorts(Capsule capsule) {
		List<Port> allPorts = new ArrayList<>();
		capsule.getPorts().forEach(port -> allPorts.addAll(port.getPort()));
		return allPorts;
	}

	/**
	 * Each part with a type becomes a property with the CapsulePart stereotype. Parts without a
	 * type are skipped entirely.
	 */
	private void createParts(Capsule capsule, org.eclipse.uml2.uml.Class umlCapsule, String projectName) {
		// Adding parts
		List<Part> allParts = AllRTModelUtils._Capsule.getAllParts(capsule);
		for (Part part : allParts) {
			if (part.getType() == null) {
				continue;
			}
			Property umlPart = UMLFactory.eINSTANCE.createProperty();
			umlPart.setName(part.getName());
			updateConvertedModelAnnotation(umlPart, part, projectName);
			umlCapsule.getOwnedAttributes().add(umlPart);
			UMLRTProfileCommon.applyStereotype(umlPart, "UMLRealTime::CapsulePart");
			// A proxy type leaves the property untyped. Otherwise the type resolves through the
			// converted-element map.
			if (!part.getType().eIsProxy()) {
				EObject umlType = getConvertedUMLElement(projectName, part.getType());
				umlPart.setType((org.eclipse.uml2.uml.Type) umlType);
			}
			// The property's upper multiplicity is the capacity AllRTModelUtils reports.
			umlPart.setUpper(AllRTModelUtils._Part.getCapacity(part));
			updateURIElementMap(projectName, part, umlPart);
		}

	}

	/**
	 * Reads the ART-to-UML map only and converts nothing. It returns null for an unknown project
	 * or element, including a null element.
	 */
	private EObject getConvertedUMLElement(String projectName, EObject artElement) {
		Map<EObject, EObject> map = artObjectToUMLObjectMap.get(projectName);
		if (null != map) {
			return map.get(artElement);
		}
		return null;
	}

	/**
	 * Only capsules and protocols are converted into UML objects; other top-level elements are
	 * skipped.
	 */
	private boolean isSupportedArtElement(EObject artElement) {
		return (artElement instanceof Protocol || artElement instanceof Capsule) ? true : false;
	}

	/**
	 * Builds a nested package with the ProtocolContainer stereotype that holds a collaboration, an
	 * interface named after the protocol and a conjugate interface with a "~" suffix. The
	 * collaboration realizes the base interface and uses the conjugate interface.
	 */
	private EObject convertToUMLProtocol(EObject modelRoot, Protocol protocol, String projectName, List<EObject> elementsMap) {
		String name = protocol.getName();
		if (modelRoot instanceof org.eclipse.uml2.uml.Package) {
			// Detach adapter from the modelRoot
			List<Adapter> adapters = new ArrayList<>(modelRoot.eAdapters());
			modelRoot.eAdapters().clear();
			org.eclipse.uml2.uml.Package pkg = ((org.eclipse.uml2.uml.Package) modelRoot)
					.createNestedPackage(protocol.getName());
			// Annotate the package and apply the protocol container stereotype
			updateConvertedModelAnnotation(pkg, protocol, projectName);
			UMLRTProfileCommon.applyStereotype(pkg, "UMLRealTime::ProtocolContainer");
			// Create Collaboration
			Collaboration collaboration = createCollaboration(protocol, pkg, projectName);
			UMLRTProfileCommon.applyStereotype(collaboration, "UMLRealTime::Protocol");
			updateURIElementMap(projectName, protocol, collaboration);

			// create an Interface object for the base interface of Protocol
			Interface base = createInterface(elementsMap, protocol, name, pkg, projectName, false);
			// The "<Interface>" suffix in the proxy URI is what getUMLObject(projectName, uri,
			// suffix) matches to return this interface.
			updateConvertedModelAnnotation(base, protocol, projectName, "<Interface>");

			// create another Interface object for the Protocol's conjugated interface
			Interface conjugate = createInterface(elementsMap, protocol, name + "~", pkg, projectName, true);
			updateConvertedModelAnnotation(conjugate, protocol, projectName, "<InterfaceConjugate>");
			// create the realize relationship from Protocol to its base interface
			collaboration.createInterfaceRealization("", base);
			// The usage links the collaboration (client) to the conjugate interface (supplier) and
			// is packaged next to them.
			Usage usage = UMLFactory.eINSTANCE.createUsage();
			updateConvertedModelAnnotation(usage, protocol, projectName);
			usage.getClients().add(collaboration);
			usage.getSuppliers().add(conjugate);
			pkg.getPackagedElements().add(usage);
			collaboration.getClientDependencies().add(usage);
			((org.eclipse.uml2.uml.Package) modelRoot).getPackagedElements().add(pkg);
			// attach all adapters
			modelRoot.eAdapters().addAll(adapters);
			// Both maps are keyed by the collaboration. They are read by updateEventDetails,
			// updateBaseProtocolDetails, the suffix lookups and getInterface.
			artProtocolToInterfaceMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(collaboration, base);
			artProtocolToConjInterfaceMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(collaboration, conjugate);
			return collaboration;
		}
		return null;
	}

	/**
	 * Creates matching generalizations for the collaboration, its interface and its conjugate
	 * interface toward the base's. Only the collaboration's generalization is annotated and
	 * indexed.
	 */
	private void updateBaseProtocolDetails(EObject baseCollaboration, EObject namedElement, EObject collaboration, String projectName) {
		if (baseCollaboration instanceof Collaboration && collaboration instanceof Collaboration) {
			Collaboration baseCollab = ((Collaboration) baseCollaboration);
			Collaboration collab = (Collaboration) collaboration;
			Generalization generalization = collab.createGeneralization(baseCollab);
			updateConvertedModelAnnotation(generalization, namedElement, projectName, "<Generalization>");
			Map<EObject, EObject> elementToGenMap = elementToGeneralizationMap.computeIfAbsent(projectName, k -> new HashMap<>());
			elementToGenMap.put(collaboration, generalization);

			// The base's interfaces are looked up by the base collaboration, so the base must have
			// been converted in this project.
			Interface baseInterface = (Interface) artProtocolToInterfaceMap.get(projectName).get(baseCollaboration);
			Interface baseConjInterface = (Interface) artProtocolToConjInterfaceMap.get(projectName).get(baseCollaboration);
			Interface interfaceObj = (Interface) artProtocolToInterfaceMap.get(projectName).get(collab);
			Interface conjInterfaceObj = (Interface) artProtocolToConjInterfaceMap.get(projectName).get(collab);
			interfaceObj.createGeneralization(baseInterface);
			conjInterfaceObj.createGeneralization(baseConjInterface);
		}
	}

	/**
	 * Both URI maps share the ART element's URI as key, one mapping it to the UML object and one
	 * to the ART element.
	 */
	private void updateURIElementMap(String projectName, EObject artElement, EObject umlObject) {
		String elementURI = ARTModelUtil.getElementURI(artElement);
		artElementURItoUMLObjectMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(elementURI, umlObject);
		artElementURIToArtObjectMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(elementURI, artElement);
	}

	/**
	 * A profile not found in the resource set is skipped, and the package stays without it.
	 */
	private void applyProfiles(org.eclipse.uml2.uml.Package pkg) {
		Profile umlRealtimeProfile = UMLRTProfileCommon.getProfileFromResourceSet(resourceSet,
				UMLRTProfileCommon.PROFILE_ID);
		if (umlRealtimeProfile != null) {
			pkg.applyProfile(umlRealtimeProfile);
		}
		Profile cppPropertySetprofile = UMLRTProfileCommon.getProfileFromResourceSet(resourceSet,
				UMLRTProfileCommon.CPP_PROPERTY_SET_ID);
		if (cppPropertySetprofile != null) {
			pkg.applyProfile(cppPropertySetprofile);
		}
	}

	// for an ARTLang protocol element, create either a base interface or its
	// conjugated
	protected Interface createInterface(List<EObject> convertedElements, Protocol protocol, String name,
			org.eclipse.uml2.uml.Package pkg, String projectName, boolean isConjugate) {
		// Creates an interface with the given name in the container package and marks it with a
		// UML-source annotation carrying an empty "ProtocolRole" detail.
		Interface interfaceObj = UMLFactory.eINSTANCE.createInterface();
		interfaceObj.setName(name);
		pkg.getPackagedElements().add(interfaceObj);
		// Mark the interface with a protocol role annotation
		EAnnotation eAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
		eAnnotation.setSource("http://www.eclipse.org/uml2/2.0.0/UML");
		interfaceObj.getEAnnotations().add(eAnnotation);
		eAnnotation.getDetails().put("ProtocolRole", "");
		return interfaceObj;
	}

	private void updateEventDetails(Protocol protocol, String projectName, Interface interfaceObj,
			org.eclipse.uml2.uml.Package pkg, List<EObject> convertedElements, boolean isConjugate) {
		// Protocol "P" with IN event "ping" and OUT event "pong" gives operation "ping" on "P" and
		// "pong" on "P~". Any other direction value matches neither branch.
		protocol.getProtocolEvents().forEach(event -> event.getEvent().forEach(e -> {
			// The rtBound and rtUnbound events never become operations or call events.
			if (!isRtBoundEvents(e)) {
				if ((event.getDirection().equals(EventDirection.IN) && !isConjugate)
						|| (event.getDirection().equals(EventDirection.OUT) && isConjugate)) {
					// isInEvent is true exactly on the non-conjugate side, so base-side call
					// events get the InEvent stereotype.
					createOperations(e, projectName, interfaceObj, pkg,  convertedElements, (event.getDirection().equals(EventDirection.IN)));
				}
			}
		}));
	}

	/**
	 * Matches the two names exactly and case-sensitively.
	 */
	private boolean isRtBoundEvents(Event inEvent) {
		if (inEvent.getName().equals("rtBound") || inEvent.getName().equals("rtUnbound")) {
			return true;
		}
		return false;
	}

	private void createOperations(Event event, String projectName, Interface interfaceObj, org.eclipse.uml2.uml.Package pkg,
			List<EObject> convertedElements, boolean isInEvent) {
			// Each event gets an operation on the given interface. Non-redefining events also get
			// a CallEvent in the protocol container, which becomes the event's UML object in the
			// lookup maps.
			Operation operation = UMLFactory.eINSTANCE.createOperation();
			updateConvertedModelAnnotation(operation, event, projectName);
			operation.setName(event.getName());
			interfaceObj.getOwnedOperations().add(operation);
			updateOperationParameters(event, projectName, convertedElements, operation);
			// The event is recorded before the redefinition check, so
			// updateEventRedefinitionDetails also sees operations of redefining events.
			eventToOperationMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(event, operation);
			// No CallEvent is created for a redefined event; otherwise add one to the package of the interface
			if (event.getRedefinedElement() instanceof Event) {
				return;
			}

			CallEvent callEvent = UMLFactory.eINSTANCE.createCallEvent();
			callEvent.setName(event.getName());
			updateConvertedModelAnnotation(callEvent, event, projectName);
			callEvent.setOperation(operation);
			pkg.getPackagedElements().add(callEvent);
			if (isInEvent) {
				UMLRTProfileCommon.applyStereotype(callEvent, "UMLRealTime::InEvent");
			} else {
				UMLRTProfileCommon.applyStereotype(callEvent, "UMLRealTime::OutEvent");
			}
			// A redefining event returns before this point, so it has no entry in the ART-to-UML
			// or URI maps.
			artObjectToUMLObjectMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(event, callEvent);
			umlObjectToArtObjectMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(callEvent, event);
			updateURIElementMap(projectName, event, callEvent);
	}

	private void updateOperationParameters(Event event, String projectName, List<EObject> convertedElements,
			Operation operation) {
		// An event with a null or empty data type gets no parameter.
		if (event.getDatatype() != null && !event.getDatatype().isEmpty()) {
			Parameter parameter = UMLFactory.eINSTANCE.createParameter();
			parameter.setName("data");
			operation.getOwnedParameters().add(parameter);
			String datatype = event.getDatatype().replace("`", "").trim(); // an Art data type is C++ code in backticks
			// When the helper cannot resolve the type, the parameter's type stays null and the
			// branch below creates a named DataType.
			conversionHelper.setParameterType(parameter, datatype);
			Type type = parameter.getType();
			if (type == null) {
				// The new data type is not added to any package here. It is mapped to itself and
				// added to convertedElements, so getAllConvertedUMLElements includes it on the
				// next build.
				type = UMLFactory.eINSTANCE.createDataType();
				type.setName(datatype);
				parameter.setType(type);
				artObjectToUMLObjectMap.computeIfAbsent(projectName, k -> new HashMap<>()).put(type, type);
				convertedElements.add(type);
			}
		}
	}

	/**
	 * Links each operation whose event redefines another mapped event to that event's operation
	 * and sets its root element reference.
	 */
	private void updateEventRedefinitionDetails(String projectName, List<EObject> convertedElements) {
		Map<EObject, EObject> eventsToOpMap = eventToOperationMap.get(projectName);
		if (eventsToOpMap != null) {
			for (Map.Entry<EObject, EObject> entry : eventsToOpMap.entrySet()) {
				if (entry.getKey() instanceof Event) {
					Event event = (Event) entry.getKey();
					Operation operation = (entry.getValue() instanceof Operation) ? (Operation) entry.getValue() : null;
					if (operation == null) {
						continue;
					}
					Operation redefinedOperation = getRedefinedOperation(projectName, event);
					if (redefinedOperation != null) {
						// An operation that has parameters gets them removed and rebuilt from the
						// event's data type. An operation without parameters keeps none.
						if (!operation.getOwnedParameters().isEmpty()) {
							operation.getOwnedParameters().clear();
							updateOperationParameters(event, projectName, convertedElements, operation);
						}
						operation.getRedefinedOperations().add(redefinedOperation);
						UMLRTRedefSupportUtil.setRootElementRef(operation, redefinedOperation);
					}
				}
			}
		}
	}

	/**
	 * Scans the project's events linearly and returns the first one, in hash order, that the given
	 * event redefines.
	 */
	private Operation getRedefinedOperation(String projectName, Event event) {
		Map<EObject, EObject> map = eventToOperationMap.get(projectName);
		if (null == map) {
			return null;
		}
		for (Map.Entry<EObject, EObject> entry : map.entrySet()) {
			if (entry.getKey() instanceof Event) {
				Event e = (Event) entry.getKey();
				// Matching by URI as well as by equals also catches a redefined element held as a
				// different object with the same URI. An event with no redefined element never
				// matches.
				if (event.getRedefinedElement() != null && (event.getRedefinedElement().equals(e) || EcoreUtil.getURI(e).equals(EcoreUtil.getURI(event.getRedefinedElement())))) {
					return (entry.getValue() instanceof Operation) ? (Operation) entry.getValue() : null;
				}
			}
		}
		return null;
	}

	/**
	 * The collaboration takes the protocol's name and is contained by the protocol container
	 * package.
	 */
	private Collaboration createCollaboration(Protocol protocol, org.eclipse.uml2.uml.Package pkg, String projectName) {
		Collaboration collaboration = UMLFactory.eINSTANCE.createCollaboration();
		collaboration.setName(protocol.getName());
		collaboration.setPackage(pkg);
		updateConvertedModelAnnotation(collaboration, protocol, projectName);
		pkg.getPackagedElements().add(collaboration);
		return collaboration;
	}

	/**
	 * Passing an empty suffix leaves the proxy URI as createProxyURI returns it.
	 */
	private void updateConvertedModelAnnotation(EModelElement modelElement, NamedElement artElement, String projectName) {
		updateConvertedModelAnnotation(modelElement, artElement, projectName, "");
	}

	/**
	 * Records the ART element URI, its resource URI, the project name and a proxy URI in an
	 * ArtEAnnotationSource annotation. The ART element must be inside a resource.
	 */
	private void updateConvertedModelAnnotation(EModelElement modelElement, EObject artElement, String projectName, String elementSuffix) {
		EAnnotation convertedModelAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
		convertedModelAnnotation.setSource("ArtEAnnotationSource");
		// Update the detail map to save the ARTElement reference
		String elementURI = ARTModelUtil.getElementURI(artElement);
		convertedModelAnnotation.getDetails().put("ARTElement", elementURI);
		convertedModelAnnotation.getDetails().put("ARTELEMENT_RESOURCE_URI", artElement.eResource().getURI().toString());
		convertedModelAnnotation.getDetails().put("projectName", projectName);
		String proxyURI = ARTModelUtil.createProxyURI(projectName, artElement).toString();
		// A non-empty suffix such as "<Interface>" is appended to the proxy URI, which lets one
		// ART element stand for several UML objects.
		if (elementSuffix != null && !elementSuffix.isEmpty()) {
			proxyURI = proxyURI + elementSuffix;
		}
		convertedModelAnnotation.getDetails().put("proxyURI", proxyURI);

		modelElement.getEAnnotations().add(convertedModelAnnotation);
	}

	/**
	 * Deletes the project's converted resources, then clears every inner map in place, leaving
	 * empty maps behind. isArtModelComputed and modelRecomputed are not changed.
	 */
	public void clearConverterCache(String projectName) {
		Map<String, Resource> resourcesMap = projectResourceMap.get(projectName);
		if (resourcesMap != null) {
			Collection<Resource> values = resourcesMap.values();
			if (values != null && !values.isEmpty()) {
				for (Resource resource : values) {
					if (resource != null) {
						removeOldResource(resource);
					}
				}
			}
		}
		clearMap(tcjsToArtElementsMap.get(projectName));
		clearMap(projectResourceMap.get(projectName));
		clearMap(artObjectToUMLObjectMap.get(projectName));
		clearMap(umlObjectToArtObjectMap.get(projectName));
		clearMap(umlObjectURIToArtElementURIMap.get(projectName));
		clearMap(artElementURItoUMLObjectMap.get(projectName));
		clearMap(artElementURIToArtObjectMap.get(projectName));
		clearMap(artProtocolToInterfaceMap.get(projectName));
		clearMap(artProtocolToConjInterfaceMap.get(projectName));
		clearMap(elementToGeneralizationMap.get(projectName));
		clearMap(eventToOperationMap.get(projectName));
		clearMap(resourceToModelMap.get(projectName));
	}

	/**
	 * Adapters are detached during delete and restored afterwards, so they receive no
	 * notifications from the deletion. An IOException is logged and clearing continues.
	 */
	private void removeOldResource(Resource resource) {
		try {
			if (resource != null) {
				List<Adapter> eAdapters = new ArrayList<>();
				eAdapters.addAll(resource.eAdapters());
				resource.eAdapters().clear();
				resource.delete(null);
				resource.eAdapters().addAll(eAdapters);
			}
		} catch (IOException e) {
			ARTModelUtil.logException(e);
		}
	}

	/**
	 * Accepts null, so callers can pass a missing inner map directly.
	 */
	public void clearMap(Map<?, ?> map) {
		if (map != null) {
			map.clear();
		}
	}

	/**
	 * @param umlElement
	 * @return the ART object corresponding to UML Object, returns null if not found
	 */
	public EObject getArtObject(String projectName, EObject umlElement) {
		// Only capsule classes, collaborations and call events are keys in this map.
		Map<EObject, EObject> map = umlObjectToArtObjectMap.get(projectName);
		if (null != map) {
			return map.get(umlElement);
		}
		return null;
	}

	/**
	 * With suffix "<InterfaceConjugate>" and the URI of protocol "Ping", the collaboration is
	 * found first and "Ping~" is returned. "<Generalization>" expects the derived capsule or
	 * protocol URI, and any other suffix returns the mapped object itself.
	 */
	public EObject getUMLObject(String projectName, String artElementURI, String elementSuffix) {
		Map<String, EObject> map = artElementURItoUMLObjectMap.get(projectName);
		if (null != map) {
			EObject eObject = map.get(artElementURI);
			if ("<Interface>".equals(elementSuffix)) {
				return artProtocolToInterfaceMap.get(projectName).get(eObject);
			} else if ("<InterfaceConjugate>".equals(elementSuffix)) {
				return artProtocolToConjInterfaceMap.get(projectName).get(eObject);
			} else if ("<Generalization>".equals(elementSuffix)) {
				return elementToGeneralizationMap.get(projectName).get(eObject);
			} else {
				return eObject;
			}
		}
		return null;
	}

	public void setResourceSet(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
	}

	/**
	 * Returns the live map itself, so changes by callers affect this cache.
	 */
	public Map<String, Map<String, Resource>> getProjectResourceMap() {
		return projectResourceMap;
	}

	/**
	 * Returns the live list for that path, which also holds the data types created for event
	 * parameters.
	 */
	public List<EObject> getArtElements(String projectName, Path file) {
		Map<Path, List<EObject>> map = tcjsToArtElementsMap.get(projectName);
		if (null != map) {
			return map.get(file);
		}
		return null;
	}

	public boolean isArtModelComputed(String projectName) {
		Boolean isModelComputed = isArtModelComputed.get(projectName);
		// A project that has never been marked counts as not computed.
		return (isModelComputed != null) ? isModelComputed : false;
	}

	public void setArtModelComputed(String projectName, boolean isArtModelComputed) {
		this.isArtModelComputed.put(projectName, isArtModelComputed);
	}

	/**
	 * Unlike clearConverterCache this deletes no resources, and modelRecomputed keeps its value.
	 */
	public void clearAllCache() {
		projectResourceMap.clear();
		artObjectToUMLObjectMap.clear();
		umlObjectToArtObjectMap.clear();
		artElementURItoUMLObjectMap.clear();
		artElementURIToArtObjectMap.clear();
		artProtocolToInterfaceMap.clear();
		artProtocolToConjInterfaceMap.clear();
		elementToGeneralizationMap.clear();
		resourceToModelMap.clear();
		tcjsToArtElementsMap.clear();
		elementToGeneralizationMap.clear();
		eventToOperationMap.clear();
		isArtModelComputed.clear();
	}

	public void setModelRecomputed(boolean modelRecomputed) {
		this.modelRecomputed = modelRecomputed;
	}

	public boolean isModelRecomputed() {
		return modelRecomputed;
	}

	public void setConversionHelper(IConversionHelper conversionHelper) {
		this.conversionHelper = conversionHelper;
	}

	/**
	 * Looks up the fixed project key "ModelCompilerProject" with the collaboration as key. A role
	 * named like "Ping~" selects the conjugate map; any other name selects the base interface map.
	 */
	public EObject getInterface(Classifier general, Interface role) {
		if (general == null || role == null) {
			return null;
		}
		if (role.getName().endsWith("~")) {
			return artProtocolToConjInterfaceMap.get("ModelCompilerProject").get(general);
		}
		return artProtocolToInterfaceMap.get("ModelCompilerProject").get(general);
	}
}
