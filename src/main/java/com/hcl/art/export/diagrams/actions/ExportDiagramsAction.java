/*
 * Exports diagram layout data for model elements into JSON files grouped by workspace project.
 * `run` stores the options and schedules a background job that calls `exportDiagrams`, which
 * resolves the root transform configuration and its prerequisites and gathers each project's
 * packageable source elements. It then converts those elements to ART with `ArtGenerator`,
 * extracts structure and state machine layouts into `layoutSettingsMap` and writes each entry as a
 * JSON file. When requested, it finally deletes JSON files not written in this run.
 * `destinationPath`, both flags and `exportDiagramUtils` are assigned only in `run`, so the
 * `exportDiagrams` overloads depend on `run` having set them.
 */
package com.hcl.art.export.diagrams.actions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hcl.art.export.diagrams.convertor.ExportDiagramUtils;
import com.hcl.art.export.diagrams.util.BorderPositionUtil;
import com.hcl.art.export.diagrams.util.PlatformPathResolver;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.diagrams.ArtDiagramType;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.hcl.rtistic.art.diagrams.LayoutSettingsJsonSerializer;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.hcl.xtools.transform.tcjs.TCJS;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modeler.ui.internal.ModelerPlugin;
import com.ibm.xtools.transform.core.metatype.EObjectReference;
import com.ibm.xtools.umldt.ui.dialogs.MCConsole;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.StateMachine;

public class ExportDiagramsAction {

	/**
	 * Keys are file paths relative to destinationPath, built in updateLayoutSettings; a second put
	 * with the same key replaces the earlier layout.
	 */
	private Map<String, LayoutSettings> layoutSettingsMap = new HashMap<>();
	private String destinationPath;
	/**
	 * Gets one name per configuration visited, so the same project can appear more than once;
	 * cleanUpObsoleteLayoutFiles deduplicates it.
	 */
	private List<String> projects = new ArrayList<>();
	/**
	 * Maps a project name, or the empty string when none could be found, to the packageable
	 * elements exported for it.
	 */
	private Map<String, Set<EObject>> projectSourceElementsMap = new HashMap<>();
	/**
	 * Holds every layout file path written by this instance; a concurrent set because the parallel
	 * cleanup tasks read it, and cleanUp does not clear it.
	 */
	final Set<Path> affectedFiles = new ConcurrentSkipListSet<>();
	private boolean isMapPkgStructure;
	private boolean isClearDestination;
	private long startTime;

	private ExportDiagramUtils exportDiagramUtils;

	/**
	 * Returns at once; the export runs later in a background job of long priority that is neither
	 * a system nor a user job.
	 */
	public void run(IFile file, String destinationPath, List<ModelCompilerCall.IResultDetails> result, boolean isMapPkgStructure, boolean isClearDestination) {
		this.destinationPath = destinationPath;
		this.isMapPkgStructure = isMapPkgStructure;
		this.isClearDestination = isClearDestination;
		exportDiagramUtils = new ExportDiagramUtils();
		startTime = System.currentTimeMillis();
		
		Job job = new Job("Exporting diagram layouts...") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return exportDiagrams(file, result, monitor);
			}
		};
		job.setSystem(false);
		job.setUser(false);
		job.setPriority(Job.LONG);
		job.schedule(); // start work immediately
	}

	
	/**
	 * Same export without progress reporting or cancellation from outside.
	 */
	public IStatus exportDiagrams(IFile file, List<ModelCompilerCall.IResultDetails> result) {
		return exportDiagrams(file, result, new NullProgressMonitor());
	}
	
	/**
	 * Progress is split 10/20/50/10/10 over configuration resolution, ART conversion, layout
	 * extraction, writing and cleanup, adding up to 100. Returns CANCEL_STATUS on a configuration
	 * without sources, a write failure or cancellation, and OK_STATUS otherwise.
	 */
	public IStatus exportDiagrams(IFile file, List<ModelCompilerCall.IResultDetails> result, IProgressMonitor monitor) {
		
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Exporting diagram layouts...", 100);
		// The broken-reference warning is switched off while models load, and cleanUp restores the
		// saved value before each return.
		boolean brokenRefDialogPref = ModelerPlugin.getInstance().getPreferenceStore().getBoolean("warn_broken_references");
		ModelerPlugin.getInstance().getPreferenceStore().setValue("warn_broken_references", false);
		MCConsole.log(timePrefix() + ": Exporting diagram layouts...");
		try {
			// resolve configurations and create a list of "sources":
			SubMonitor tcMonitor = subMonitor.split(10);
			tcMonitor.setTaskName("Resolving transform configurations...");
			IJSTransformConfiguration tc = TCJS.evaluateFast(file.getLocation().toPath(), null, null);
			List<IJSTransformConfiguration> allTcs = new ArrayList<>();
			allTcs.add(tc);
			Set<Path> visited = new HashSet<>();
			Map<Path, IJSTransformConfiguration> tcjsCache = new HashMap<>();
			// visited and tcjsCache stop the recursive collection from evaluating or revisiting a
			// configuration path twice.
			collectPrerequisteTCs(allTcs, tc, new PlatformPathResolver(), visited, tcjsCache);
			tcMonitor.setWorkRemaining(allTcs.size());
			for (IJSTransformConfiguration config : allTcs) {
				checkCancelled(subMonitor);
				Object sourcesObj = config.get("sources");
				// A configuration whose "sources" is not a map aborts the whole export,
				// prerequisites included.
				Map<?, ?> sourcesMap = sourcesObj instanceof Map ? (Map<?,?>)sourcesObj : null;
				if (sourcesMap == null) {
					cleanUp(brokenRefDialogPref);
					return Status.CANCEL_STATUS;
				}
				Collection<?> sources = sourcesMap.values();
				
				Path tcjsPath = TCJS.getTCJSPath(config);
				// Stays empty when the configuration path is not a file in the workspace, so those
				// elements are written straight under destinationPath.
				String projectName = ""; //$NON-NLS-1$
				if(tcjsPath!= null) {
					org.eclipse.core.runtime.Path eclipsePath = new org.eclipse.core.runtime.Path(tcjsPath.toString());
					IFile tcjsFile= ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(eclipsePath);
					if(tcjsFile != null && tcjsFile.getProject() != null)
						projectName = tcjsFile.getProject().getName();
				}
				projects.add(projectName);
				// computeIfAbsent lets several configurations of one project merge into one set,
				// which also drops duplicate elements.
				Set<EObject> sourceElements = projectSourceElementsMap.computeIfAbsent(projectName, k->new HashSet<>());
				for(Object source: sources) {
					if (source instanceof String) {
						URI uri = URI.createURI((String) source);
						// Each string source is taken as an EMF URI and resolved through the
						// shared resource set, loading its resource on demand.
						EObject element = MEditingDomain.getInstance().getResourceSet().getEObject(uri, true);
						if(element!= null) {
							updateSourceElements(element, sourceElements);
						}
					}
				}
				if (config == tc) // close list only when looking at the original root configuration
					addMissingDependencies(sourceElements, result);
				tcMonitor.split(1);
			}
			
			// convert elements into art:
			SubMonitor artMonitor = subMonitor.split(20).setWorkRemaining(Math.max(1, projectSourceElementsMap.size()));
			artMonitor.setTaskName("Converting elements to ART model...");
			for (Map.Entry<String, Set<EObject>> entry : projectSourceElementsMap.entrySet()) {
				checkCancelled(subMonitor);
				artMonitor.subTask(entry.getKey());
				convertToArt(entry.getValue(), destinationPath + File.separator + entry.getKey());
				artMonitor.split(1);
			}

			// extract layout information for structure diagrams and state machines
			SubMonitor extractMonitor = subMonitor.split(50).setWorkRemaining(Math.max(1, projectSourceElementsMap.size()));
			extractMonitor.setTaskName("Extracting diagram layout data...");
			for (Map.Entry<String, Set<EObject>> entry : projectSourceElementsMap.entrySet()) {
				checkCancelled(subMonitor);
				extractMonitor.subTask(entry.getKey());
				Set<EObject> value = entry.getValue();
				// Empty sets skip extraction but still use up their progress tick.
				if (value != null && !value.isEmpty())
					extractDiagramData(entry.getKey(), value, extractMonitor.split(1));
				else
					extractMonitor.split(1);
			}

			// Computed before writing so the log line reports whether any layout was collected at
			// all.
			boolean layoutsExported = false;
			if (!layoutSettingsMap.isEmpty()) 
				layoutsExported = true;
			
			SubMonitor writeMonitor = subMonitor.split(10);
			writeMonitor.setTaskName("Writing layout settings files...");
			// write settings
			try {
				createLayoutSettingsFiles();
			} catch (IOException e) {
				MCConsole.log(timePrefix() + ": Diagram layout export failed.");
				cleanUp(brokenRefDialogPref);
				return Status.CANCEL_STATUS;
			}
			
			if (layoutsExported) {
				Duration duration = Duration.ofMillis(System.currentTimeMillis() - startTime);
				// Turns the ISO-8601 duration into readable text, for example "PT1M5.2S" becomes
				// "1 min 5.2 s".
				String durationValue = duration.toString().replace("PT", "").replace("H", " h ").replace("M", " min ").replace("S", " s");
				MCConsole.log(timePrefix() + ": Diagram layout export completed successfully. Elapsed time %s seconds.", durationValue);
			} else {
				MCConsole.log(timePrefix() + ": No diagram layouts found to export.");
			}
			
			// Cleared only after extraction, because extractToJson looks up ART elements in the
			// generator's cache.
			ArtGenerator.getInstance().clearCache();
			
			SubMonitor cleanupMonitor = subMonitor.split(10);
			cleanupMonitor.setTaskName("Cleaning up obsolete layout files...");

			// Runs after the files are written so that affectedFiles already lists every path to
			// keep.
			cleanUpObsoleteLayoutFiles();
			
			cleanUp(brokenRefDialogPref);
			return Status.OK_STATUS;
			

		} catch (OperationCanceledException e) {
			MCConsole.log(timePrefix() + ": Diagram layout export was cancelled.");
			cleanUp(brokenRefDialogPref);
			return Status.CANCEL_STATUS;
		} finally {
			subMonitor.done();
		}
	}

	/**
	 * Resets the per-run state and restores the user's broken-reference preference.
	 */
	private void cleanUp(boolean brokenRefDialogPref) {
		ModelerPlugin.getInstance().getPreferenceStore().setValue("warn_broken_references", brokenRefDialogPref);
		exportDiagramUtils.cleanUp();
		layoutSettingsMap.clear();
		projectSourceElementsMap.clear();
		projects.clear();
		BorderPositionUtil.clearFontCache();
	}
	
	private void checkCancelled(IProgressMonitor monitor) {
		if (monitor.isCanceled())
			throw new OperationCanceledException();
	}
	
	/**
	 * Depth-first and pre-order: each prerequisite is added before its own prerequisites. A
	 * configuration that cannot be resolved, cannot be evaluated or has already been seen is
	 * skipped, which also keeps cyclic references from recursing forever.
	 */
	private void collectPrerequisteTCs(List<IJSTransformConfiguration> prerequisiteTCs, IJSTransformConfiguration transformConfiguration, PlatformPathResolver pathResolver, Set<Path> visited, Map<Path, IJSTransformConfiguration> tcjsCache) {
		final String KEY_PREREQUISITES = "prerequisites";
		Set<String> prerequisites = new HashSet<>();
		transformConfiguration.getRefs(transformConfiguration.get(KEY_PREREQUISITES), prerequisites);
		if (prerequisites.isEmpty())
			return;
		for (String prerequisite : prerequisites) {
			Path path = pathResolver.resolvePlatformURI(prerequisite);
			// Set.add returns false for a path already handled, which makes it a cheap visited
			// test.
			if (path == null || !visited.add(path)) // unresolvable or already processed before
				continue;
			IJSTransformConfiguration config =tcjsCache.computeIfAbsent(path, p -> TCJS.evaluateFast(p, null, null));
			// The contains check also skips a configuration object reached through a different
			// path.
			if (config == null || prerequisiteTCs.contains(config)) // null means we can't evaluate it
				continue;
			prerequisiteTCs.add(config);
			// recursively collect prerequisites:
			collectPrerequisteTCs(prerequisiteTCs, config, pathResolver, visited, tcjsCache);
		}
	}
	
	/**
	 * Adds only the result entries flagged as missing, treating every entry as SourceDetails. Each
	 * resolved Element is flattened by updateSourceElements like any other source.
	 */
	private void addMissingDependencies(Set<EObject> sourceElements, List<ModelCompilerCall.IResultDetails> result) {
		if (result == null || result.isEmpty())
			return;
		// add elements missing from "sourceElements" (the ones contributed from TC), but that are reported as missing sources:
		result.stream()
		.map(s->(ModelCompilerCall.SourceDetails)(Object)s)
		.filter(s->s.isMissing)
		.forEach(s->{
			EObject element = EObjectReference.resolveExclusively(s.elementURI, true);
			if (element instanceof Element)
				updateSourceElements((Element)element, sourceElements);
		});

	}
	
	private String timePrefix() {
		Date date = new Date(System.currentTimeMillis());
		return TextHelper.TIME_FORMAT.format(date);
	}

	/**
	 * Wraps each element with its project output folder and generates ART for all of them in one
	 * call; the MessageList passed in is not read afterwards.
	 */
	private void convertToArt(Set<EObject> sourceElements, String destinationPath) {
		List<IElementCPPPropertyModel> elements = new ArrayList<>();
		for (EObject sourceElement : sourceElements)
			elements.add(new CustomElementPropertyModel(sourceElement, destinationPath));
		ArtGenerator.getInstance().generateArt(elements, new MessageList(), false);
	}

	private void createLayoutSettingsFiles() throws IOException {
		for (Map.Entry<String, LayoutSettings> entry : layoutSettingsMap.entrySet()) {
			String fileName = entry.getKey();
			LayoutSettings layoutSettings = entry.getValue();
			writeLayoutSettingsToFile(fileName, layoutSettings);
		}
	}

	
	/**
	 * The path is recorded in affectedFiles before anything is written, so cleanup keeps it even
	 * if the write fails later. If the file cannot be created, nothing is written. The file holds
	 * a JSON array with one LayoutSettings, and LayoutSettingsJsonSerializer handles every
	 * Collection type inside it.
	 */
	private void writeLayoutSettingsToFile(String fileName, LayoutSettings layoutSettings) throws IOException {
		Path layoutSettingsFile = Paths.get(destinationPath + File.separator + fileName);
		affectedFiles.add(layoutSettingsFile);
		Files.createDirectories(layoutSettingsFile.getParent());
		File file = new File(layoutSettingsFile.toString());
		boolean settingsFileAvailable = true;
		if (!file.exists()) {
			settingsFileAvailable = file.createNewFile();
		}
		if (!settingsFileAvailable) {
			return;
		}
		List<LayoutSettings> layoutSettingsList = new ArrayList<>();
		layoutSettingsList.add(layoutSettings);
		Gson gson = new GsonBuilder().setPrettyPrinting().registerTypeHierarchyAdapter(Collection.class, new LayoutSettingsJsonSerializer())
				.create();
		Type listType = new TypeToken<ArrayList<LayoutSettings>>() {}.getType();		
		String strJson = gson.toJson(layoutSettingsList, listType);
		// PrintWriter truncates an existing file, so earlier content is replaced rather than
		// appended.
		PrintWriter out = new PrintWriter(layoutSettingsFile.toString());
		out.write(strJson);
		out.flush();
		out.close();
	}

	/**
	 * Progress is split 10/45/45 over classification, structure export and state chart export. An
	 * element can land in both lists: any UML Class goes to the structure list, and a passive
	 * class or capsule that has a state machine also goes to the state chart list.
	 */
	private void extractDiagramData(String projectName, Set<EObject> sourceElements, IProgressMonitor monitor) {
		
		SubMonitor overallMonitor = SubMonitor.convert(monitor, 100);
		
		// before potentially long analysis, first collect a list of actual items for structure diagram and state machines
		SubMonitor classifyMonitor = overallMonitor.split(10).setWorkRemaining(Math.max(1, sourceElements.size()));
		List<EObject> elementsForStructureDiagramExport = new ArrayList<>();
		List<EObject> elementsForStateChartExport = new ArrayList<>();
		for (EObject sourceElement : sourceElements) {
			checkCancelled(classifyMonitor);
			String elementName = null;
			if (sourceElement instanceof NamedElement) {
				elementName = ((NamedElement) sourceElement).getName();
				classifyMonitor.subTask(elementName);
			}
			if (sourceElement instanceof org.eclipse.uml2.uml.Class) {
				elementsForStructureDiagramExport.add(sourceElement);
			}
			if (RTUtils.isPassiveClass(sourceElement) || RTUtils.isCapsule(sourceElement)) {
				// The cast relies on the passive-class and capsule tests only matching UML
				// classes.
				StateMachine stateMachine = RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) sourceElement);
				if (stateMachine != null)
					elementsForStateChartExport.add(sourceElement);
			}
			classifyMonitor.split(1);
		}
		
		SubMonitor structureMonitor = overallMonitor.split(45).setWorkRemaining(Math.max(1, elementsForStructureDiagramExport.size()));
		if (!elementsForStructureDiagramExport.isEmpty()) {	
			for (EObject sourceElement : elementsForStructureDiagramExport) {
				checkCancelled(structureMonitor);
				exportStructureDiagramToJSON(projectName, sourceElement);
				structureMonitor.split(1);
			}
		}

		SubMonitor stateChartMonitor = overallMonitor.split(45).setWorkRemaining(Math.max(1, elementsForStateChartExport.size()));
		if (!elementsForStateChartExport.isEmpty()) {
			for (EObject sourceElement : elementsForStateChartExport) {
				checkCancelled(stateChartMonitor);
				exportStateChartToJSON(projectName, sourceElement);
				stateChartMonitor.split(1);
			}
		}
	}

	private void exportStructureDiagramToJSON(String projectName, EObject sourceElement) {
		extractToJson(projectName, sourceElement, ArtDiagramType.STRUCTURE_DIAGRAM.getShortDiagramName());
	}

	private void exportStateChartToJSON(String projectName, EObject sourceElement) {
		extractToJson(projectName, sourceElement, ArtDiagramType.STATE_DIAGRAM.getShortDiagramName());
	}

	/**
	 * Needs the ART element produced earlier by convertToArt, so it must run before the generator
	 * cache is cleared. A new exporter is made for each element and its cache is emptied
	 * afterwards.
	 */
	private void extractToJson(String projectName, EObject sourceElement, String diagramType) {

		// we need the ART element as reference for name etc., to construct the GUI
		// layout file.
		EObject artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(sourceElement);
		
		LayoutSettings layoutSettings = null;
		
		// The short diagram name decides which exporter runs; any value other than the state
		// diagram name gets the structure exporter.
		if (ArtDiagramType.STATE_DIAGRAM.getShortDiagramName().equals(diagramType)) {
			ExportStateMachineDiagramInfo exportStateMachineData = new ExportStateMachineDiagramInfo(exportDiagramUtils);
			layoutSettings = exportStateMachineData.getLayoutSettings(sourceElement, artElement);
			exportStateMachineData.clearCache();
		} else {
			ExportStructureDiagramInfo exportStructureDiagramData = new ExportStructureDiagramInfo(exportDiagramUtils);
			layoutSettings = exportStructureDiagramData.getLayoutSettings(sourceElement, artElement);
			exportStructureDiagramData.clearCache();
		}
				
		// add retrieved info to the hashmap to be saved at the end as JSON file
		updateLayoutSettings(projectName, sourceElement, artElement, layoutSettings, diagramType);

	}

	/**
	 * Skips elements without a usable name or with no layouts. The key has the form
	 * project/[package path/]layouts/Name-Name-type.json: project "P", package path "a/b" and name
	 * "C" give "P/a/b/layouts/C-C-" followed by the short diagram name and ".json". Two elements
	 * with the same name and folder share a key, and the later one wins.
	 */
	private void updateLayoutSettings(String projectName, EObject sourceElement, EObject artElement,LayoutSettings layoutSettings, String diagramType) {
		
		String name = getElementName(artElement);
		if (name == null || name.isEmpty() || layoutSettings == null || layoutSettings.layouts.isEmpty()) {
			return;
		}

		StringBuilder fileNameBuilder = new StringBuilder();
		fileNameBuilder.append(projectName).append(File.separator);
		if(isMapPkgStructure) {
			String packagePath = ArtGenerator.getInstance().getPackagePath(sourceElement, destinationPath + File.separator + projectName);
			if (packagePath != null && !packagePath.isEmpty()) {
				fileNameBuilder.append(packagePath).append(File.separator);
			}
		}
		fileNameBuilder.append("layouts").append(File.separator);
		fileNameBuilder.append(name).append("-").append(name).append("-").append(diagramType)
				.append(".json");
		layoutSettingsMap.put(fileNameBuilder.toString(), layoutSettings);
	}

	/**
	 * Non-NamedElement ART objects fall back to RTUtils.getName.
	 */
	private String getElementName(EObject artElement) {
		if (artElement instanceof NamedElement)
			return ((NamedElement) artElement).getName();
		else
			return RTUtils.getName(artElement);
	}

	/**
	 * Recurses through nested packages and collects only their non-package packageable members;
	 * the packages themselves and any non-packageable element are not added.
	 */
	private void updateSourceElements(EObject element, Set<EObject> sourceElements) {
		if (element instanceof org.eclipse.uml2.uml.Package) {
			EList<PackageableElement> packagedElements = ((org.eclipse.uml2.uml.Package) element).getPackagedElements();
			for (EObject eObject : packagedElements)
				updateSourceElements(eObject, sourceElements);
		} else if (element instanceof PackageableElement)
			sourceElements.add(element);
	}

	/**
	 * Does nothing unless clearing was requested. It builds one task per distinct project and
	 * blocks in invokeAll until all tasks finish on the common pool; an exception from invokeAll
	 * itself is only logged.
	 */
	private void cleanUpObsoleteLayoutFiles() {
		if (!isClearDestination)
			return;
		List<Callable<Boolean>> tasks = new ArrayList<>();
		projects.stream()
			.distinct()
			.forEach(projectName -> tasks.add(() -> {
				return cleanUpProjectLayoutFiles(projectName);
			}));
		try {
			// this is an I/O heavy task, so the projects are processed in parallel:
			ForkJoinPool.commonPool().<Boolean>invokeAll(tasks);
		} catch (Exception e) {
			reportFailureOfCleanUp();
		}
	}

	/**
	 * Only top-level directories and JSON files of the project folder are queued. Directories are
	 * walked recursively and each JSON file not written this run is deleted, while files of other
	 * types are kept.
	 */
	private Boolean cleanUpProjectLayoutFiles(String projectName) throws IOException {

		Path path = Paths.get(destinationPath).resolve(projectName);

		List<Path> toRemove = new ArrayList<>();

		if (Files.exists(path) && Files.isDirectory(path)) {
			try (Stream<Path> files = Files.list(path)) {
				files.filter(item -> Files.isDirectory(item) || isJsonFile(item)).forEach(file -> {
					if (Files.isDirectory(file) || (isJsonFile(file) && !affectedFiles.contains(file))) {
						toRemove.add(file);
					}
				});
				for (Path file : toRemove) {
					if (Files.isDirectory(file)) {
						Files.walk(file).forEach(f -> {
							try {
								if (isJsonFile(f) && !affectedFiles.contains(f)) {
									Files.deleteIfExists(f);
								}
							} catch (IOException e) {
								reportFailureOfCleanUp();
							}
						});
					} else {
						Files.deleteIfExists(file);
					}
				}
			} catch (IOException e) {
				reportFailureOfCleanUp();
			}
			// Runs even after an I/O failure above, removing folders left empty by the deletions.
			MCUtils.deleteEmptyFolders(path);
		}

		// Always true; failures are only logged.
		return true;
	}

	private void reportFailureOfCleanUp() {
		MCConsole.log(timePrefix() + ": Failure during deletion of obsolete layout JSON files");
	}

	private boolean isJsonFile(Path item) {
		// A path with no file name, such as a root, counts as not JSON.
		if (item != null && item.getFileName() != null)
			return item.getFileName().toString().endsWith(".json");
		else
			return false;
	}
}
