package com.ibm.xtools.modelcompiler.core.task;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * A source expander.
 * It expands packaged sources recursively.
 * <p>
 */
public interface ISourceExpander {

	/**
	 * A nested-expand-rule.
	 */
	public interface IExpandRule {

		/**
		 * Returns the expanded sources, without packages.
		 *
		 * @return The sources
		 */
		Set<EObject> getSources();

		/**
		 * Returns the sources of the model-build-task, including the packages.
		 *
		 * @return a java.util.Set of {@link EObject}.
		 */
		Set<EObject> getSourcesWithPackages();
	}

	/**
	 * Expand all referenced packages and return an expanded-rule.
	 *
	 * @param messages The message list
	 * @param loader The model loader
	 * @param task The current model-build-task
	 * @return The packaged-and-unpackaged-source
	 */
	IExpandRule expand(MessageList messages, IRTModelLoader loader, IModelBuildTask task);

	/**
	 * Resolve the top-elements of a model-build-task
	 */
	Set<EObject> expandTopElements(MessageList messages, IRTModelLoader loader, IModelBuildTask task);

	/**
	 * Return all packaged sources of a package.
	 *
	 * @param pack Usually a package but can be any
	 * @return The packaged sources
	 */
	Set<EObject> getPackagedSources(EObject pack);
}
