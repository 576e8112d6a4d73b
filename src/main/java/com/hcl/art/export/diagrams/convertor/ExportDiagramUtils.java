package com.hcl.art.export.diagrams.convertor;

import com.hcl.art.export.diagrams.util.RedefinitionTreeCache;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.ibm.xtools.umldt.ui.dialogs.MCConsole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gmf.runtime.diagram.core.listener.DiagramEventBroker;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.IDiagramPreferenceSupport;
import org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramCommandStack;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramEditDomain;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramGraphicalViewer;
import org.eclipse.gmf.runtime.diagram.ui.render.clipboard.DiagramGenerator;
import org.eclipse.gmf.runtime.diagram.ui.render.clipboard.DiagramSVGGenerator;
import org.eclipse.gmf.runtime.diagram.ui.services.editpart.EditPartService;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Helper class for exporting diagrams from a project or model files.
 */
public class ExportDiagramUtils {

	// Shared offscreen infrastructure, reused across all diagram renders.
	private Shell sharedOffscreenShell;
	private DiagramGraphicalViewer sharedViewer;
	private DiagramEditDomain sharedEditDomain;
	private final Set<IPreferenceStore> hookedPrefStores = new HashSet<>();
	private final Set<TransactionalEditingDomain> listeningDomains = new HashSet<>();

	private Map<Diagram, List<PartPositionInfo>> diagramPartPositionMap = new HashMap<>();
	private RedefinitionTreeCache redefinitionTreeCache = new RedefinitionTreeCache();

	/**
	 * This method is responsible for populating diagramInfo with the positional and
	 * size attribute for all the
	 * shapes/edges in a diagram.
	 */
	public List<PartPositionInfo> extractDiagramData(List<Diagram> ownedDiagrams) {
		// Null and empty input both yield a fresh empty list without touching the display or
		// creating the shared shell.
		if (ownedDiagrams == null || ownedDiagrams.isEmpty()) {
			return new ArrayList<>();
		}
		List<PartPositionInfo> diagramInfo = new ArrayList<>();
		// Capture the display once so that the runnable itself does not call
		// Display.getCurrent()/getDefault() on every invocation.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		final Display finalDisplay = display;
		// Runs inline when already on the display thread. Otherwise syncExec blocks this caller
		// until the UI thread finishes, so diagramInfo is fully populated before the return below.
		if (Display.getCurrent() == finalDisplay) {
			generateDiagramInfo(ownedDiagrams, finalDisplay, diagramInfo);
		} else {
			finalDisplay.syncExec(() -> generateDiagramInfo(ownedDiagrams, finalDisplay, diagramInfo));
		}
		return diagramInfo;
	}

	/**
	 * Runs the provided runnable on the UI (SWT) thread. This is a generic helper
	 * available to any consuming flow that needs to perform SWT/UI-dependent
	 * work. This utility method will run the provided runnable synchronously if it
	 * is already on the UI thread; otherwise it will marshal it to the UI thread
	 * using {@code Display.syncExec}.
	 *
	 * @param runnable the work to be executed on the UI thread
	 */
	public void runOnUIThread(Runnable runnable) {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		final Display finalDisplay = display;
		// Same dispatch rule as extractDiagramData: run inline on the display thread, otherwise
		// block until the UI thread has run it.
		if (Display.getCurrent() == finalDisplay) {
			runnable.run();
		} else {
			finalDisplay.syncExec(runnable);
		}
	}

	// Lazily creates (and caches) a single hidden Shell that is used as the
	// parent for the shared offscreen viewer. Reused across all renders instead
	// of being created/destroyed per diagram.
	private Shell getSharedOffscreenShell(Display display) {
		if (sharedOffscreenShell == null || sharedOffscreenShell.isDisposed()) {
			sharedOffscreenShell = new Shell(display);
		}
		return sharedOffscreenShell;
	}

	// Lazily creates (and caches) a single DiagramGraphicalViewer on the given
	// Shell, together with its DiagramEditDomain. The viewer is reused across all
	// renders instead of being created/destroyed per diagram. Hooking the
	// workspace preference store and starting the event broker listening are
	// handled per distinct preference store / editing domain in
	// generateDiagramInfo().
	private DiagramGraphicalViewer getSharedViewer(Shell shell) {
		if (sharedViewer == null) {
			sharedViewer = new DiagramGraphicalViewer();
			sharedViewer.createControl(shell);
			sharedEditDomain = new DiagramEditDomain(null);
			sharedEditDomain.setCommandStack(new DiagramCommandStack(sharedEditDomain));
			sharedViewer.setEditDomain(sharedEditDomain);
			sharedViewer.setEditPartFactory(EditPartService.getInstance());
		}
		return sharedViewer;
	}

	/**
	 * This method is responsible to clean up the resources.
	 */
	public void cleanUp() {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		final Display finalDisplay = display;
		Runnable runnable = () -> {
			// Tear down our shared viewer/shell, stop listening on the editing
			// domains and drop the hooked preference stores.
			sharedViewer = null;
			sharedEditDomain = null;
			hookedPrefStores.clear();
			// Every domain started in generateDiagramInfo is stopped here. Clearing the set
			// afterwards lets a later export start listening again.
			for (TransactionalEditingDomain domain : listeningDomains) {
				DiagramEventBroker.stopListening(domain);
			}
			listeningDomains.clear();
			// The viewer control was created on this shell, so disposing the shell also disposes
			// that control.
			if (sharedOffscreenShell != null && !sharedOffscreenShell.isDisposed()) {
				sharedOffscreenShell.dispose();
			}
			sharedOffscreenShell = null;
		};
		// Viewer, listeners and shell are SWT/GMF state, so they are torn down on the UI thread.
		// The caches below are cleared only after syncExec has returned.
		if (Display.getCurrent() == finalDisplay) {
			runnable.run();
		} else {
			finalDisplay.syncExec(runnable);
		}
		diagramPartPositionMap.clear();
		redefinitionTreeCache.clear();
	}

	// Upper bound on how many queued events we are willing to drain per pump;
	// capping the drain prevents the export from blocking the UI thread
	// indefinitely.
	private static final int DRAIN_ITERATION_LIMIT = 10000;

	/*
	 * Process the UI thread event queue that is already on the SWT display
	 * queue WITHOUT blocking. When the drain iteration limit is reached the
	 * method logs a warning to the MCConsole and returns immediately so that the
	 * export operation continues even if new events keep being posted.
	 */
	private void drainPendingEvents(Display display) {
		int iterations = 0;
		while (display.readAndDispatch()) {
			// The pre-increment stops the pump after at most DRAIN_ITERATION_LIMIT dispatched
			// events. readAndDispatch returning false ends the loop as soon as the queue is empty.
			if (++iterations >= DRAIN_ITERATION_LIMIT) {
				MCConsole.log(TextHelper.TIME_FORMAT.format(new Date()) + ": draining of pending UI events exceeded "
						+ DRAIN_ITERATION_LIMIT
						+ " iterations while pumping the SWT event queue - aborting early. "
						+ "This may indicate deferred layout or repaint continuously posting new events; "
						+ "as a result, the layout information may not be exported properly.");
				break;
			}
		}
	}

	private void generateDiagramInfo(List<Diagram> ownedDiagrams, Display display, List<PartPositionInfo> diagramInfo) {
		Shell shell = getSharedOffscreenShell(display);
		DiagramGraphicalViewer viewer = getSharedViewer(shell);
				
		// For every diagram, this method will query its position and size attributes.
		for (Diagram diagram : ownedDiagrams) {
			if (diagram == null) {
				continue;
			}
			// Results are cached per Diagram until cleanUp, so a diagram listed twice or exported
			// again reuses its earlier list instead of being rendered again.
			if (diagramPartPositionMap.containsKey(diagram)) {
				diagramInfo.addAll(diagramPartPositionMap.get(diagram));
				continue;
			}
			// generate root edit part for this diagram
			RootEditPart rootEP = EditPartService.getInstance().createRootEditPart(diagram);

			// Hook the diagram's workspace preference store on the viewer, once per
			// distinct store since several diagrams may reference the same store.
			if (rootEP instanceof IDiagramPreferenceSupport) {
				IPreferenceStore prefStore = (IPreferenceStore) ((IDiagramPreferenceSupport) rootEP)
						.getPreferencesHint().getPreferenceStore();
				// Set.add returns false for a store already hooked, so each store is hooked on the
				// viewer only once.
				if (hookedPrefStores.add(prefStore)) {
					viewer.hookWorkspacePreferenceStore(prefStore);
				}
			}

			// Swap the root edit part for this diagram.
			RootEditPart previousRootEP = viewer.getRootEditPart();
			// The root edit part left from the previous diagram is deactivated before being
			// replaced.
			if (previousRootEP != null) {
				previousRootEP.deactivate();
			}
			viewer.setRootEditPart(rootEP);

			TransactionalEditingDomain editingDomain = TransactionUtil.getEditingDomain(diagram);
			// Listening starts once per editing domain and is stopped in cleanUp.
			if (listeningDomains.add(editingDomain)) {
				DiagramEventBroker.startListening(editingDomain);
			}
			
			// set contents
			viewer.setContents(diagram);

			viewer.flush();

			// Queued events are pumped before the contents are read, so work posted by
			// setContents/flush has run.
			drainPendingEvents(display);
			Assert.isTrue(viewer.getContents() instanceof DiagramEditPart);
			DiagramEditPart diagramEditPart = (DiagramEditPart) viewer.getContents();
			// evaluate preferred diagram size
			diagramEditPart.getFigure().getUpdateManager().performUpdate();
			drainPendingEvents(display);
			Dimension preferredSize = diagramEditPart.getFigure().getPreferredSize();
			
			// Clamp to at least 1 so the control never gets a zero size. For example, a preferred
			// size of 0x0 becomes 1x1.
			int width = Math.max(1, preferredSize.width);
			int height = Math.max(1, preferredSize.height);
			viewer.getControl().setSize(width, height);
			shell.setSize(width, height);
			
			
			// Pump and update again after resizing so the layout reflects the new control size
			// before the image is generated.
			drainPendingEvents(display);
			diagramEditPart.getFigure().getUpdateManager().performUpdate();
			drainPendingEvents(display);
			DiagramGenerator generator = new DiagramSVGGenerator(diagramEditPart);
			generator.createAWTImageForDiagram();
			// The same list instance is added to the result and stored in the cache.
			List diagramPartInfo = generator.getDiagramPartInfo();
			diagramInfo.addAll(diagramPartInfo);
			diagramPartPositionMap.put(diagram, diagramPartInfo);
		}
		
		// Detach the current diagram from the shared viewer so that we do not
		// keep a reference alive beyond this cycle; the actual viewer is
		// released in cleanUp().
		try {
			// Any exception while detaching is ignored, so it never discards the positions already
			// collected.
			viewer.setContents(null);
		} catch (Exception ignore) {
			// no op
		}
	}

	public RedefinitionTreeCache getRedefinitionTreeCache() {
		return redefinitionTreeCache;
	}

}
