package com.ibm.xtools.modelcompiler.core.task;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.ibm.xtools.modelcompiler.core.storage.impl.FragmentHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;

/**
 * A helper class for the task processing
 */
public class TaskHelper {
	/**
	 * @param resolver - Platform URI resolver instance
	 * @param visitPerequisites - Follow pre-requisites also
	 * @param loadOnlyTCs - Skip the source and top-element references
	 * @param task - The entry-point task
	 * @param messages - The message list
	 * @return All referenced paths
	 */
	public static Set<Path> getReferencedPaths(IPlatformURIResolver resolver, boolean visitPerequisites, boolean loadOnlyTCs, IModelBuildTask task, MessageList messages) {
		// Breadth-first walk; the visited set keeps shared or cyclic prerequisites from being
		// processed twice.
		final Set<IModelBuildTask> visited = new HashSet<>();
		final Queue<IModelBuildTask> queue = new ArrayDeque<>();
		// Insertion order keeps paths in first-reference order.
		final Set<Path> result = new LinkedHashSet<>();

		queue.add(task);
		while (!queue.isEmpty()) {
			IModelBuildTask curr = queue.poll();

			if (visited.add(curr)) {
				// ART tasks contribute no paths and their prerequisites are never followed.
				if (!curr.isArtTC()) {
					if (!loadOnlyTCs) {
						Stream.concat(curr.getSources().stream(), curr.getTopElements().stream()).forEach(ref -> {
							final URI uri = ref.getURI();

							// Null and non-platform URIs are skipped silently.
							if (uri != null && uri.isPlatformResource()) {
								final URI fileUri = resolver.resolveAsURI(uri);

								if (fileUri == null) {
									resolver.reportResolverError(uri, messages, null);
								} else {
									final Path path = FragmentHelper.toPath(fileUri);

									// add() runs first, so a missing file is reported once, naming
									// only the first task that references it.
									if (result.add(path) && !Files.exists(path)) {
										messages.formatError("Resource file '%s' does not exist, referenced from '%s' sources", path.toString(), curr.getLabel());
									}
								}
							}
						});
					}
					if (visitPerequisites) {
						queue.addAll(curr.getPrerequisites());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Dump helper
	 * @param task the model-build-task
	 * @return the trace text
	 */
	public static String dump(final IModelBuildTask task) {
		final StringBuilder sb = new StringBuilder();

		dump(sb, task, new HashSet<>(), 0);
		return sb.toString();
	}

	/**
	 * Dump helper
	 * @param sb the text builder
	 * @param task the model-build-task
	 * @param visited the already dumped tasks
	 * @param level nesting level
	 */
	static void dump(final StringBuilder sb, final IModelBuildTask task, final Set<IModelBuildTask> visited, int level) {
		// The visited set is shared by all recursive calls, so a task reached by several paths is
		// dumped once, at the first level it is reached.
		if (!visited.add(task)) {
			return;
		}
		final StringBuilder indent = new StringBuilder();

		for (int i = 0; i < level; i++) {
			indent.append(' ');
		}
		sb
		.append(indent)
		.append("TC:" + task.getId())
		.append("\n");

		// Properties are written without indentation.
		task.localProperties().forEach((prop, value) -> {
			sb.append(prop).append(" = ").append(value);
			sb.append("\n");
		});
		if (!task.getParents().isEmpty()) {
			sb.append(indent).append("parents:").append("\n");
			task.getParents().forEach(t -> {
				sb.append(indent).append(t.getId()).append("\n");
			});
		}
		if (!task.getPrerequisites().isEmpty()) {
			sb.append(indent).append("prereqs:").append("\n");
			task.getPrerequisites().forEach(t -> {
				sb.append(indent).append(t.getId()).append("\n");
			});
		}
		// Parents are dumped depth-first before prerequisites.
		task.getParents().forEach(t -> {
			dump(sb, t, visited, level + 1);
		});
		task.getPrerequisites().forEach(t -> {
			dump(sb, t, visited, level + 1);
		});
	}
}
