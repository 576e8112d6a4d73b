/*
 * Writes ART model elements to .art files in parallel and can then prune stale .art files from the
 * project folders. generate builds one Callable per ArtSourceFile, recording each output path and
 * project folder in shared sets, runs all tasks on the common ForkJoinPool, merges every non-OK
 * result into a fresh MultiStatus and then runs cleanup. Tasks share the writtenFiles counter,
 * which counts outputs whose writer ended non-empty. The affected-file set must be complete before
 * cleanup, because cleanup deletes every .art file under a project folder that is not in it,
 * except names ending dummy.art.
 */
package com.hcl.art.integration.core.art.generation;

import com.hcl.xtools.modelcompiler.common.io.CodeWriter;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.AEEnv;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class ArtWriter {
	
	/**
	 * Tasks increment this from several pool threads, hence the atomic type.
	 */
	final AtomicInteger writtenFiles = new AtomicInteger(0);
	MultiStatus multiStatus;
	/**
	 * Filled during preparation and then read concurrently by the per-folder cleanup tasks.
	 */
	private Set<Path> affectedFiles = new ConcurrentSkipListSet<Path>();
	private MessageList messageList;
	/**
	 * A set, so several files in one project yield a single cleanup task for that folder.
	 */
	private Set<String> destinationPaths = new HashSet<String>();
	private AEEnv aeEnv;
	
	
	public ArtWriter(MessageList messageList, AEEnv aeEnv) {
		this.messageList = messageList;
		this.aeEnv = aeEnv;
		
	}

	public int getWrittenFilesCount() {
		return writtenFiles.get();
	}


	public IStatus generate(List<ArtSourceFile> artSourceFiles) throws IOException, InterruptedException, ExecutionException {

		// A new status for each run; with no failures it stays OK and has no children.
		multiStatus = new MultiStatus("art.gen", 0, "", null);

		List<ArtFileGenerationTask> tasks = prepareTasks(artSourceFiles);
		executeGenerationTasks(tasks);

		return multiStatus;
	}


	private void executeGenerationTasks(List<ArtFileGenerationTask> tasks) throws InterruptedException, ExecutionException {
		// invokeAll returns only after every task is done, so each get below returns without
		// waiting.
		List<Future<IStatus>> result = ForkJoinPool.commonPool().invokeAll(tasks);
		for (int i = 0; i < result.size(); i++) {
			Future<IStatus> future = result.get(i);
			// Only non-OK results are merged, e.g. one ERROR from a failed file raises the
			// combined severity to ERROR.
			if (!future.get().isOK()) {
				addStatus(future.get());
			}
		}

		// Cleanup runs only after every write task has completed.
		cleanupProjects();
	}

	
	
	private void addStatus(IStatus status) {
		multiStatus.merge(status);
	}

	/**
	 * Task construction is declared to throw IOException; if one does, no task of this run is
	 * executed.
	 */
	private List<ArtFileGenerationTask> prepareTasks(List<ArtSourceFile> artSourceFiles) throws IOException {
		List<ArtFileGenerationTask> tasks = new ArrayList<>();

		for (ArtSourceFile artSourceFile : artSourceFiles) {
			ArtFileGenerationTask task = new ArtFileGenerationTask(artSourceFile.getPath(), artSourceFile.getElement());
			// Recorded before any task runs, so cleanup keeps every file produced in this run.
			affectedFiles.add(artSourceFile.getPath());
			destinationPaths.add(artSourceFile.getProjectPath());
			tasks.add(task);
		}
		
		return tasks;
	}
	
	
	private void cleanupProjects() {
		// Clearing is controlled by the environment flag; when it is off, nothing is deleted and
		// no info message is logged.
		if (!aeEnv.isAEClearDestinationFiles()) {
			return;
		}
		AtomicInteger counter = new AtomicInteger();	
		List<Callable<Boolean>> tasks = new ArrayList<>();
		// One task per project folder; each lists only the folder's direct entries before deciding
		// what to remove.
		destinationPaths.forEach(path -> tasks.add(() -> {
			Path destination = Path.of(path);
			final List<Path> toRemove = new ArrayList<>();
			List<Path> list;
			try (Stream<Path> entries = Files.list(destination)) {
				list = entries.toList();
			}
			for (Path item : list) {
				// Every subdirectory is queued, but only its stale .art files are deleted below,
				// not the directory itself.
				if (Files.isDirectory(item)) {
					toRemove.add(item);	
				} else if (isArtFile(item) && !affectedFiles.contains(item)) {
					toRemove.add(item);
				}
			}
			for (Path file : toRemove) {
				if (Files.isDirectory(file)) {
					// Files.walk visits the directory and all its descendants; non-.art files and
					// current outputs stay in place.
					try (Stream<Path> paths = Files.walk(file);) {
						paths.forEach(filePath -> {
							try {
								if (isArtFile(filePath)) {
									if (affectedFiles.contains(filePath)) {
										return;
									}
									// Counted before deleting, so a file already gone still adds
									// to the reported total.
									counter.incrementAndGet();
									Files.deleteIfExists(filePath);
								}
							} catch (IOException e) {
								// A failed delete only logs a warning and the walk goes on with
								// the next path.
								messageList.formatWarning("Failed to delete obsolete file or folder: " + filePath, new Object[0]);
							}
						});
						
					}
				} else {
					counter.incrementAndGet();
					// An IOException here is not caught inside the task, so it ends cleanup of
					// that folder only.
					Files.deleteIfExists(file);
				}
			}
			MCUtils.deleteEmptyFolders(destination);
			return Boolean.TRUE;
		}));
		
		try {
			// The returned futures are not read, so a failure in one folder task neither stops the
			// others nor reaches the caller.
			ForkJoinPool.commonPool().invokeAll(tasks);
		} catch (Exception e) {
			
		}
		
		// The count spans all folders, e.g. two stale files in one project and one in another
		// report 3.
		messageList.formatInfo("Detected and removed %d obsolete art file(s).", counter.get());
	}

	private boolean isArtFile(Path item) {
		// Matches names ending .art except those ending dummy.art; e.g. model.art matches,
		// mydummy.art does not.
		if (item.getFileName().toString().endsWith(".art") && !item.getFileName().toString().endsWith("dummy.art")) {
			return true;
		}
		return false;
	}

	

	
	/**
	 * Writes one model element to one file through its own CodeWriter and reports the outcome as
	 * an IStatus instead of throwing.
	 */
	protected class ArtFileGenerationTask implements Callable<IStatus> {

		final Path file;
		final EObject model;
		final CodeWriter out;
		private ArtWriterUtil writerUtil;

		public ArtFileGenerationTask(Path resource, EObject model) throws IOException {
			this.file = resource;

			this.model = model;
			Env env = new Env();
			// A null path leaves out null, so the task writes nothing and is never counted.
			out = file != null ? new CodeWriter(env, resource, IncrementalFileWriter.Mode.Incremental) : null;
			if (out != null) {
				out.setIndent("    ");
			}
			writerUtil = new ArtWriterUtil(out);

		}

		
		
		@Override
		public IStatus call() throws Exception {
			// The finally block recomputes this flag from the writer alone, so a task that failed
			// after writing content is still counted.
			boolean increment = true;
			try {
				doGenerate();
			} catch (OperationCanceledException e) {
				increment = false;
				// Cancellation gives a CANCEL status, which generate merges like any other non-OK
				// result.
				return createCancelStatus("Generation canceled by user");
			} catch (Exception e) {
				increment = false;
				return createFailedStatus(e.getLocalizedMessage(), e);
			} finally {
				if (out != null) {
					// The writer is closed on every path, including cancellation and failure.
					out.close();
					increment = !out.isEmpty();
				} else {
					increment = false;
				}

				if (increment) {
					writtenFiles.incrementAndGet();
				}
			}

			return Status.OK_STATUS;
		}

		protected void doGenerate() throws IOException {
			generateArtFile(this, model);
		}

		private void generateArtFile(ArtFileGenerationTask fileGenTask, EObject model) throws IOException {
			// A null model writes nothing to the file.
			if (model != null) {
				writerUtil.writeArtFileContent(model);
			}
		}

		boolean isModified() {
			return out.isModified();
		}

		public IStatus createFailedStatus(String msg, Throwable e) {
			return new Status(IStatus.ERROR, "art.gen", msg, e);
		}

		public IStatus createCancelStatus(String msg) {
			return new Status(IStatus.CANCEL, "art.gen", msg);
		}

		public void write(String content) throws IOException {
			// Null or empty content is skipped, so the writer is only called with real text.
			if (content != null && !content.isEmpty()) {
				out.write(content);
			}
		}

	}

}
