package com.ibm.xtools.modelcompiler.core.storage;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.ibm.xtools.modelcompiler.core.cache.IDependencyCache;
import com.ibm.xtools.modelcompiler.core.cache.IPropertiesCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Contract for loading models: options, roots, pathmaps and caches are set on one loader instance,
 * and dispose releases what it holds.
 */
public interface IRTModelLoader extends IModelLoader {
	
	// Load options
	public static final String LOAD_ONLY_TCS = "loadOnlyTCs";
	/**
	 * These keys go into the map from getLoadOptions. Values are typed as Object, so nothing here
	 * enforces the type a key expects.
	 */
	public static final String IGNORE_UNRESOLVED_REFS = "ignoreUnresolvedRefs";
	public static final String EXPORT_ART = "exportArt";
	

	/**
	 * Returns true if model is loaded.
	 * @return
	 */
	public boolean isLoaded();
	
	/**
	 * Returns set of build tasks specified on command line.
	 * @return
	 */
	public List<IModelBuildTask> getBuildTasks();
	
	/**
	 * Set of various options to the model loader.
	 * Options are specified using String key.
	 * @return
	 */
	public Map<String, Object> getLoadOptions();
	
	public void setMessageList(MessageList msgs);
	
	/**
	 * Roots are passed as varargs and read back as an array through getRoots.
	 */
	public void setRoots(String...roots);
	
	public String[] getRoots();
	
	public void setRootMap(String rootMap);
	
	public String getRootMap();
	
	/**
	 * The varargs signature allows a call with no paths; what that loads is up to the
	 * implementation.
	 */
	public void load(Path ...paths) throws IOException;

	public IPropertiesCache getPropertiesCache();
	
	public IDependencyCache getRelationshipCache();
	
	/**
	 * Qualified-name lookups return a List, so one query can yield several or no objects.
	 */
	public List<EObject> findByQName(String names[]);
	
	public List<EObject> findByQName(URI parentURI, boolean ignoreFragments, String names[]);

	public List<EObject> findByQName(String nsPrefix, String name);

	public List<EObject> findByName(String name);
	
	public void clearNameCache();
	
	public void setBuildVariants(IBuildVariants buildVariants);

	public IBuildVariants getBuildVariants();

	/**
	 * Format of the path map file:
	 * EMF binary format, EMF Store format, and simple text format.
	 *
	 */
	public enum PathmapFileFormat {BINARY, TEXT, STORE};
	
	/**
	 * Load URI path maps
	 */
	public void loadPathmap(InputStream input, PathmapFileFormat format);
	
	/**
	 * Load URI path map from file
	 * @param path
	 */
	public void loadPathmap(Path path);
	
	/**
	 * Add Pathmap variable to the set of known 
	 * variables used during URI mapping and loading
	 * @param key
	 * @param value
	 */
	public void addPathmapVariable(String key, String value);

	/**
	 * Enable/disable resource tracking
	 * @param enabled
	 */
	public void setTrackResouces(boolean enabled);
	
	/**
	 * Returns true if tracking is on
	 * @return
	 */
	public boolean isTrackingResourcesEnabled();
	
	/**
	 * Return an immutable view of all loaded files
	 * @return
	 */
	public Set<Path> getAllLoadedFiles();
	
	/**
	 * Sets output target directory used to store model artifacts like package descriptions.
	 * @param out
	 */
	public void setOutputLocation(Path out);

	/**
	 * Return output location for artifacts
	 * @return
	 */
	public Path getOutputLocation();
	
	/**
	 * Cleans up resources like caches, resource sets, etc.
	 */
	public void dispose();
	
}
