package com.hcl.art.export.diagrams.example;

import com.hcl.art.export.diagrams.actions.ExportDiagramsAction;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.ibm.xtools.modelcompiler.common.profiles.RTEProfilesLocator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.swt.widgets.Display;

/**
 * Does the IDE's part of a diagram layout export, and no more: with the workspace and the modeler's editing
 * domain set up, it hands ExportDiagramsAction a TC file and the result of the organize-sources task, and runs
 * the UI event loop until the export job is done.
 * <p>
 * Usage: ExportDiagramsExample &lt;workspace folder&gt; &lt;TC file&gt; &lt;destination folder&gt; [missing source URI...]
 * <br>
 * The missing source URIs stand for the sources the organize-sources task reported as missing.
 */
public class ExportDiagramsExample {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("Usage: ExportDiagramsExample <workspace folder> <TC file> <destination folder> [missing source URI...]"); //$NON-NLS-1$
			// Exit code 2 signals wrong usage.
			System.exit(2);
		}
		List<String> missingSources = new ArrayList<>();
		for (int i = 3; i < args.length; i++) {
			missingSources.add(args[i]);
		}
		exportDiagrams(Paths.get(args[0]), Paths.get(args[1]), Paths.get(args[2]), missingSources);
	}

	/**
	 * The workspace location and profile pathmaps must be set before the workspace is accessed.
	 * Fails if the TC file is not inside the workspace. Every extra URI becomes a MISSING source
	 * result.
	 */
	public static void exportDiagrams(Path workspace, Path tcFile, Path destination, List<String> missingSources) {
		// the workspace and the pathmaps of the shipped profiles, as the IDE has them
		System.setProperty("osgi.instance.area", workspace.toAbsolutePath().toString()); //$NON-NLS-1$
		MEditingDomain.getInstance().getResourceSet().getURIConverter().getURIMap()
				.putAll(RTEProfilesLocator.getURIMappings());
		IFile file = ResourcesPlugin.getWorkspace().getRoot()
				.getFileForLocation(IPath.fromPath(tcFile.toAbsolutePath()));
		if (file == null) {
			throw new IllegalArgumentException(tcFile + " is not in the workspace " + workspace); //$NON-NLS-1$
		}
		List<ModelCompilerCall.IResultDetails> result = new ArrayList<>();
		for (String uri : missingSources) {
			result.add(new ModelCompilerCall.SourceDetails(uri, ModelCompilerCall.Reason.MISSING, "", "", true)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		Display display = Display.getDefault();
		AtomicBoolean done = new AtomicBoolean();
		Thread caller = Thread.currentThread();
		// Only jobs scheduled from the calling thread are awaited.
		Set<Job> pending = ConcurrentHashMap.newKeySet();
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (Thread.currentThread() == caller) {
					pending.add(event.getJob());
				}
			}

			@Override
			public void done(IJobChangeEvent event) {
				// remove returns false for jobs that were not tracked, so those never end the
				// wait.
				if (pending.remove(event.getJob()) && pending.isEmpty()) {
					done.set(true);
					// Wakes display.sleep so the loop sees the flag.
					display.wake();
				}
			}
		};
		// Registered before run so that no scheduling event is missed.
		Job.getJobManager().addJobChangeListener(listener);
		try {
			new ExportDiagramsAction().run(file, destination.toAbsolutePath().toString(), result, false, true);
			// Dispatches UI events on this thread, sleeping when none are queued, until the
			// tracked jobs are done.
			while (!done.get()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			// The listener is removed even if the export throws.
			Job.getJobManager().removeJobChangeListener(listener);
		}
	}
}
