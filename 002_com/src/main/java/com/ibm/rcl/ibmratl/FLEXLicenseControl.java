package com.ibm.rcl.ibmratl;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wraps the license native library behind LicenseControl. Instance methods lock on the object and
 * static ones lock on the class, so a static native call can run at the same time as an instance
 * one. The native library is loaded at most once per class loader; nativeLibraryLoaded guards
 * every load path.
 */
class FLEXLicenseControl implements LicenseControl {
	/**
	 * Any OS whose name lacks "linux" gets the win64 DLL paths below, including ones that are
	 * neither Linux nor Windows.
	 */
	static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	static final boolean IS_LINUX = OS_NAME.indexOf("linux") >= 0;
	static final boolean IS_WIN = OS_NAME.indexOf("windows") >= 0;
	
	final static String NATIVE_LIB_PATH = 
	        IS_LINUX ? "/native/linux64/librcl_ibmratl.so" :       // Load Linux native
	        "/native/win64/rcl_ibmratl.dll";                       // Load Windows native
	final static String NATIVE_LIB_NAME =
	        IS_LINUX ? "librcl_ibmratl.so" :                       // Load Linux native
	        "rcl_ibmratl.dll";                                     // Load Windows native
	final static String USER_HOME = System.getProperty("user.home");
	static boolean nativeLibraryLoaded = false;
	private static final String OS_Name_Attribute = "os.name";
    private static final String OS_Windows = "Windows";	
	private LicenseHeartbeatListener hbListener = null;

	// The native library is unpacked into ~/.eclipse/.rtemc
	static MessageList messages = RCLLogger.messages;
	
	/**
	 * Extracts the bundled library into ~/.eclipse/.rtemc and returns its path. An existing file
	 * there is returned as is, without comparing it to the bundled resource, so a changed library
	 * only takes effect after the old copy is deleted. Any exception is logged and gives null, and
	 * the caller then falls back to System.loadLibrary.
	 */
	static public Path unpackNative() {
		try {
			messages.trace("Unpacking license native library %s", NATIVE_LIB_NAME);
			Path outPath;
			Path home = Paths.get(USER_HOME, ".eclipse");
			home = home.resolve(".rtemc");
			Files.createDirectories(home);
			outPath = home.resolve(NATIVE_LIB_NAME);
			if (Files.exists(outPath)) {
			    messages.trace("Found unpacked native library at %s", outPath);
			    return outPath;
			}
			messages.trace("Unpacking native library to %s", outPath);
			try (InputStream in = new BufferedInputStream(FLEXLicenseControl.class.getResourceAsStream(NATIVE_LIB_PATH))) {
                // Without REPLACE_EXISTING this throws if the file appeared after the exists
                // check, for example from another process; that path also ends in null.
                Files.copy(in, outPath);			    
			}
			
			return outPath;
		} catch (Exception e) {
			messages.add(new Message(e));
		}
		return null;
	}
	
	// synchronize to ensure only one instance is ever instantiated
	synchronized static public FLEXLicenseControl getInstance() 
	throws LicenseConfigurationException {
		// The constructor stores itself in instance as a side effect, so the new object is not
		// assigned here.
		if (instance == null) {
			try {
				// Refreshes the list so that one set through RCLLogger.setMessageList after this
				// class was initialised is used from now on.
				messages = RCLLogger.messages;
				
				new FLEXLicenseControl(null, new int[3]);
			} catch (LicenseConfigurationException e) {
				throw e;
			}
		}
		
		return instance;
	}
	
	synchronized static public void ignoreRegistrySettings(boolean bValue)
	throws LicenseConfigurationException {
		// call in getInstance is enough, but as this method is static we
		// don't get an instance
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}
		ignoreLicenseSettingsNative(bValue);
	}
	
	synchronized static public void useNodeLocked(boolean bValue)
	throws LicenseConfigurationException {
		// call in getInstance is enough, but as this method is static we
		// don't get an instance
		if(isWindowsPlatform()){
			try {
				LoadLicenseLibrary();
			} catch (LicenseConfigurationException e) {
				// if libraries cannot be loaded, no point in going further
				throw e;
			}
			useNodeLockedNative(bValue);
		}
	}
	
	synchronized static public void addBorrowPluginLocation(String pName, String pVersion, String pPath)
    		throws LicenseException {
    	try {
    		LoadLicenseLibrary();
    	} catch (LicenseConfigurationException e) {
    		// if libraries cannot be loaded, no point in going further
    		throw e;
    	}
    	// Only 0 counts as success; every other native code becomes LicenseUnknownException.
    	int ret = addBorrowPluginLocationNative(pName, pVersion, pPath);
    	switch (ret) {
		case 0:
			return;
		default:
		    throw new LicenseUnknownException("Adding Borrow xml plugin location failed !!");
		}
    }
	
	synchronized static public void removeBorrowPluginLocation(String pName, String pVersion) 
				throws LicenseException {
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}
		int ret = removeBorrowPluginLocationNative(pName, pVersion);
		switch (ret) {
		case 0:
			return;
		default:
		    throw new LicenseUnknownException("Removing Borrow xml plugin location failed !!");
		}
	}
	
	public FLEXLicenseControl(String licenseLocation, int[] versionDate)
	throws LicenseConfigurationException {
		// keep a pointer to this object so we can communicate with it in static
		// methods.
		instance = this;
		
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}
		
		initialize(licenseLocation, versionDate);
	}	
	
	public FLEXLicenseControl(String licenseLocation)
	throws LicenseConfigurationException {
		// keep a pointer to this object so we can communicate with it in static
		// methods.
		instance = this;
		
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}
		
		initializeVersion(licenseLocation);
	}	

	public FLEXLicenseControl(String libPath, String licenseLocation)
	throws LicenseConfigurationException {
		// keep a pointer to this object so we can communicate with it in static
		// methods.
		instance = this;
		
		// loads the native library from the given path
		try {
			// Once any library is loaded, a later libPath is ignored, whatever it points to.
			if (!nativeLibraryLoaded) {
				System.load(libPath);
				nativeLibraryLoaded = true;
			}
		} catch (UnsatisfiedLinkError e) {
			throw new LicenseConfigurationException(e.toString());
		}

		initializeVersion(licenseLocation);
	}

	public FLEXLicenseControl(String libPath, String licenseLocation, int[] versionDate)
	throws LicenseConfigurationException {
		// keep a pointer to this object so we can communicate with it in static
		// methods.
		instance = this;
		
		// loads the native library from the given path
		try {
			if (!nativeLibraryLoaded) {
				System.load(libPath);
				nativeLibraryLoaded = true;
			}
		} catch (UnsatisfiedLinkError e) {
			throw new LicenseConfigurationException(e.toString());
		}

		initialize(licenseLocation, versionDate);
	}

	/**
	 * Checks out by feature array. Pair it with checkin, not checkinname.
	 */
	synchronized void checkout(License lic)
        throws LicenseException {

		int[] nativeValues = null;
        int rc = 0;              
        int[] expirationDays = null;
		
		// The native result is a pair: [0] is the return code and [1] is the expiry days.
		nativeValues = Out(lic.getFeature(), lic.getKeyString(),
							lic.getDuplicateGrouping(),
							lic.getNumberOfLicenses(), lic.getLingerTime());

		rc = nativeValues[0];
		expirationDays = lic.getExpiryDays();
        // Writes into the License's own array before the return code is checked, so it is updated
        // even when checkout fails. getExpiryDays() must return an array of at least one element.
        expirationDays[0] = nativeValues[1];

		switch (rc) {
		case TL_OK:
			synchronized (checkedoutLicenses) {
				// Only successful checkouts enter the set that heartbeat callbacks search.
				checkedoutLicenses.add(lic);
			}

			return;

		// Unlike checkoutName, this method has no case for TL_INCOMPATIBLESERVERVERSION or
		// TL_DISCONNECTEDUSE, so those codes end as LicenseUnknownException.
		case TL_NOSUCHFEATURE:
		case TL_NOSUCHVERSION:
			throw new LicenseNotFoundException(this);
		case TL_NOLICENSEAVAILABLE:
			throw new LicenseNotAvailableException(this);
		case TL_LICENSEEXPIRED:
			throw new LicenseExpiredException(this);
		case TL_LICENSESERVERUNREACHABLE:
		    throw new LicenseServerUnreachableException(this);
		default:
			throw new LicenseUnknownException(this);
		}
	}

	synchronized void checkoutName(License lic)
    throws LicenseException {
	    if (lic == null)
	        throw new LicenseInvalidInputException("License object is null");
	    if (lic.getFeatureName() == null)
	        throw new LicenseInvalidInputException("Feature name is null");
		if (lic.getKeyString() == null)
		    throw new LicenseInvalidInputException("Key is null");

		int[] nativeValues = null;
		int rc = 0;
		int[] expirationDays = null;
		
		// A non-null feature version selects the versioned native call; otherwise the version-less
		// one is used.
		if (lic.getFeatureVersion() != null)
		    nativeValues = Out_NameIbmRatl(lic.getFeatureName(), lic.getFeatureVersion(), lic.getKeyString(),
		                                    lic.getDuplicateGrouping(),
		                                    lic.getNumberOfLicenses(), lic.getLingerTime());
		else
		    nativeValues = Out_Name(lic.getFeatureName(), lic.getKeyString(),
		                             lic.getDuplicateGrouping(),
		                             lic.getNumberOfLicenses(), lic.getLingerTime());

		rc = nativeValues[0];
		expirationDays = lic.getExpiryDays();
		expirationDays[0] = nativeValues[1];
		
		switch (rc) {
		case TL_OK:
			synchronized (checkedoutLicenses) {
				checkedoutLicenses.add(lic);
			}
			return;

		case TL_NOSUCHFEATURE:
		case TL_NOSUCHVERSION:
			throw new LicenseNotFoundException(this);
		case TL_NOLICENSEAVAILABLE:
			throw new LicenseNotAvailableException(this);
		case TL_LICENSEEXPIRED:
			throw new LicenseExpiredException(this);
		case TL_INCOMPATIBLESERVERVERSION:
		    throw new LicenseBadServerVersionException(this);
		case TL_LICENSESERVERUNREACHABLE:
		    throw new LicenseServerUnreachableException(this);
		case TL_DISCONNECTEDUSE:
		    throw new LicenseDisconnectedUseException(this);
		default:
			throw new LicenseUnknownException(this);
		}
	}

	synchronized void checkin(License lic)
	throws LicenseException {
		int rc = In(lic.getFeature(), lic.getKeyString(),
					lic.getDuplicateGrouping());

		switch (rc) {
		case TL_OK:
			// The license stays in the set when check-in fails, so heartbeat callbacks can still
			// match it.
			synchronized (checkedoutLicenses) {
				checkedoutLicenses.remove(lic);
			}
			return;

		default:
			throw new LicenseUnknownException(this);
		}
	}

	synchronized void checkinname(License lic)
	throws LicenseException {
	    if (lic == null)
	        throw new LicenseInvalidInputException("License object is null");
	    if (lic.getFeatureName() == null)
	        throw new LicenseInvalidInputException("Feature name is null");
		if (lic.getKeyString() == null)
		    throw new LicenseInvalidInputException("Key is null");
		
		// Releases by feature name. Pair it with checkoutName.
		int rc = In_Name(lic.getFeatureName(), lic.getKeyString());

		switch (rc) {
		case TL_OK:
			synchronized (checkedoutLicenses) {
				checkedoutLicenses.remove(lic);
			}
			return;

		default:
			throw new LicenseUnknownException(this);
		}
	}

	
	synchronized String get_checkout_vendor_string(License lic)
	throws LicenseException {
	    if (lic.getFeatureName() == null)
	        throw new LicenseInvalidInputException("Feature name is null");
		return getCheckoutVendorStringNative(lic.getFeatureName(), lic.getKeyString());
	}

	synchronized void validate_license(License lic)
	throws LicenseException {
	    if (lic == null)
            throw new LicenseInvalidInputException("License object is null");
        if (lic.getFeatureName() == null)
	        throw new LicenseInvalidInputException("Feature name is null");
	    if (lic.getLicensePath() == null)
	        throw new LicenseInvalidInputException("License is null");
	    
		int rc = Validate_License(lic.getLicensePath(), lic.getFeatureName());
		
		// This native call reports success as 1, not TL_OK (0).
		if (rc != 1)
			throw new LicenseNotFoundException(this);
	}

	synchronized void setNoLicenseWizard() {
		SetNoLicenseWizard();
	}

	/**
	 * Prefers the unpacked full path and falls back to the platform library search path when
	 * unpacking failed. Only UnsatisfiedLinkError is converted; other errors from loading
	 * propagate unchanged.
	 */
	private static synchronized void LoadLicenseLibrary()
	throws LicenseConfigurationException {
		if (nativeLibraryLoaded) {
			return;
		}

		try {
		    Path p = unpackNative();
		    if (p != null) {
		        messages.trace("Loading native library using full path: %s", p);
		        System.load(p.toString());
		    } else {
		        messages.trace("Loading native library 'rcl_ibmratl'");
		        System.loadLibrary("rcl_ibmratl");
		    }
			nativeLibraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			throw new LicenseConfigurationException(e.toString());
		}
	}

	public synchronized static void initializeRCLLogging(String configFileLocation)
	throws LicenseConfigurationException {
		try {
			// LoadLicenseLibrary already sets the flag; any failure is rewrapped as a
			// LicenseConfigurationException built from the original's toString().
			if (!nativeLibraryLoaded) {
				LoadLicenseLibrary();
				nativeLibraryLoaded = true;
			}
			initializeRCLLoggingNative(configFileLocation);
		} catch (Exception e) {
			throw new LicenseConfigurationException(e.toString());
		}		
	}
	
	// loads the library from an explicit path	
	public synchronized static void initializeRCLLogging(String configFileLocation, String strDLLLocation)
	throws LicenseConfigurationException {
		try {
			if (!nativeLibraryLoaded) {
				// UnsatisfiedLinkError is an Error, not an Exception, so a bad path escapes this
				// catch unconverted.
				System.load(strDLLLocation);
				nativeLibraryLoaded = true;
			}
			initializeRCLLoggingNative(configFileLocation);
		} catch (Exception e) {
			throw new LicenseConfigurationException(e.toString());
		}		
	}
	
	public synchronized static boolean configureRCLLogging(String configFileLocation, String logFileLocation, String product, String version, int size, int logLevel, int traceLevel, int maxFiles, boolean enableLogging, boolean enableTracing) 
	throws LicenseConfigurationException {
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}
		
		return configureRCLLoggingNative(configFileLocation, logFileLocation, product, version, size, logLevel, traceLevel, maxFiles, enableLogging, enableTracing);
	}
	

	// ******************************************************************
	/// 
	/// Native function stubs.
	/// 
	private static native int initialize(String licenseLocation, int[] versionDate);
	
	private static native int initializeVersion(String licenseLocation);

	private static native int checkServerVersionNative(int[] feature);

	private static native int checkServerVersionNativeString(String featureName);

	private static native String getVendorStringNative(String featureName);

	private static native void setHeartbeatListenerNative(
			HeartbeatInternal hbInternal);
	
	private static native void setHeartbeatListenerIbmratlNative(
            HeartbeatInternal hbInternal);

	private static native void useManualHeartbeatsNative();
	
	/**
	 * Case-sensitive, unlike IS_WIN, which tests the lower-cased name for "windows".
	 */
	private static boolean isWindowsPlatform(){ 
		String osName = System.getProperty("os.name"); 
		return osName.contains(OS_Windows); 
	}

	private static native int doHeartbeatNative();

	private static native int[] Out(int[] feature, String key,
			int duplicateGrouping, int numberOfLicenses, int lingerTime);

	private static native int[] Out_Name(String featureName, String key,
			int duplicateGrouping, int numberOfLicenses, int lingerTime);
	
	private static native int[] Out_NameIbmRatl(String featureName, String featureVersion, String key,
            int duplicateGrouping, int numberOfLicenses, int lingerTime);

	private static native int In(int[] feature, String key,
			int duplicateGrouping);

	private static native int In_Name(String featureName, String key);

	private static native int Validate_License(String licensePath,
			String featureName);

	private static native String getErrorStringNative();

	private static native void SetNoLicenseWizard();

	private static native void ignoreLicenseSettingsNative(boolean bValue);
	
	private static native void useNodeLockedNative(boolean bValue);

	private static native void setRetryForeverNative(boolean bValue);

	private static native void checkDisconnectedUsageNative(boolean bValue);

	private static native String[] getFeatureListNative();

	private static native FeatureInfo getFeatureInfoNative(String featureName);

	private static native int setLicensePathNative(String licPath);
	
	
	private static native int configureLicenseServerPortAtHostValsNative(String licPath);

	private static native int isServerCompatibleNative(String licPath);

	private static native String getCheckoutVendorStringNative(
			String featureName, String key);
	
	private static native int addBorrowPluginLocationNative(String pName, String pVersion, String pPath);
	
	private static native int removeBorrowPluginLocationNative(String pName, String pVersion);
	
	private static native FeatureInfo[] getFeatureUserInfoNative(String featureName);

	private static native int isFeatureAvailableNative(String featureName);
	
	private static native String findDaemonForFeatureNative(String featureName);
	
	private static native void initializeRCLLoggingNative(String configFileLocation);
	
	private static native boolean configureRCLLoggingNative(String configFileLocation, String logFileLocation, String product, String version, int size, int logLevel, int traceLevel, int maxFiles, boolean enableLogging, boolean enableTracing);

	private static native String getLicenseFileSearchListNative();
	
	private static native int getLicenseAvailabilityNative(String featureName, int iLicenseCount);

	// ******************************************************************
	// The following inner class is used to contain methods to which the
	// native code can make a call in the event of a failed heartbeat.
	// If the native code is not able to re-establish a license with
	// a server, then it will call one of the following methods.
	//
	// These methods would then try to find the corresponding License
	// in those that are currently checked out. Use the java
	// LicenseHeartbeatListener to deliver notice about failed
	// heartbeat reconnect.
	//
	// Note: It is possible that there may be two checked out licenses
	// which exactly match the feature parameter above - these differ only
	// by their reference to the checked out feature. In this case, we
	// will deliver the notice to only one of them.
	
	
	class HeartbeatInternal {
		
		/**
		 * Element-wise equality; both arrays must be non-null.
		 */
		boolean sameFeature (int[] f1, int f2[]) {
			if (f1.length != f2.length)
				return false;
			
			for(int i = 0; i < f1.length; i++)
				if(f1[i] != f2[i])
					return false;
			
			return true;
		}
	
		/**
		 * Returns the first checked-out license whose key and feature array match. Two null keys
		 * count as equal. Iterating a synchronized set requires holding its lock, hence the block.
		 */
		License findLicense(int[] feature, String key) {
			synchronized (checkedoutLicenses) {
				Iterator iter = checkedoutLicenses.iterator();
				
				while (iter.hasNext()) {
					License lic = (License)iter.next();
					boolean keyEqual = false;
					if (lic.getKeyString() == null) {
						keyEqual = (key == null);
					}else { 
						keyEqual = lic.getKeyString().equals(key);
					}

					if (keyEqual) {
						if (sameFeature(lic.getFeature(), feature)) {
							return lic; // found it
						}
					}
				}
			
				return null;  // if none was found, return null
			}
		}
		
		/**
		 * Native code calls these methods by name and signature, so renaming them or changing
		 * their parameter types breaks the callbacks. A failure is dropped when no license matches
		 * or no listener is set.
		 */
		void reconnectFail(int[] feature, int numRetries, String key) {
			License lic = findLicense(feature, key);
			if (lic != null)
				if(hbListener != null)
					hbListener.lostLicense(lic, numRetries);
		}
	
		void reconnectDone(int[] feature, int numRetries, String key) {
			License lic = findLicense(feature, key);
			if (lic != null)
				if(hbListener != null)
					hbListener.gotLicense(lic, numRetries);
		}
		
		/**
		 * Same result as f1.equals(f2); f1 must be non-null.
		 */
		boolean sameFeature(String f1, String f2) {
			if(f1.length() != f2.length())
				return false;
			
			if(f1.compareTo(f2) == 0)
				return true;
			
			return false;
		}

		/**
		 * Name-based twin of the array lookup above, for licenses checked out by feature name.
		 */
		License findLicense(String feature, String key) {
			synchronized (checkedoutLicenses) {
				Iterator iter = checkedoutLicenses.iterator();
				
				while (iter.hasNext()) {
					License lic = (License)iter.next();
					boolean keyEqual = false;
					if (lic.getKeyString() == null) {
						keyEqual = (key == null);
					}else { 
						keyEqual = lic.getKeyString().equals(key);
					}
					
					if (keyEqual) {
						if (sameFeature(lic.getFeatureName(), feature)) {
							return lic; // found it
						}
					}
				}
			
				return null;  // if none was found, return null
			}
		}
		
		void reconnectFail(String feature, int numRetries, String key) {
			License lic = findLicense(feature, key);
			if (lic != null)
				if(hbListener != null)
					hbListener.lostLicense(lic, numRetries);
		}
	
		void reconnectDone(String feature, int numRetries, String key) {
			License lic = findLicense(feature, key);
			if (lic != null)
				if(hbListener != null)
					hbListener.gotLicense(lic, numRetries);
		}

	}
	

	@Override
	synchronized public void setRetryForever(boolean bValue) {
		setRetryForeverNative(bValue);
	}
	@Override
	synchronized public void checkDisconnectedUsage(boolean bValue) {
		checkDisconnectedUsageNative(bValue);
	}
	/**
	 *Gets the list of features in the license search path.
	 * 
	 * @return        String Array containing `names' of features that can be checked out.
	 */
	@Override
	synchronized public String[] getFeatureList() {
		return getFeatureListNative();
	}

	/**
	 * Get the information about a feature.

	 * This function calls the underlying feature info library to obtain basic details about a feature present in the 
	 * search path.

	 * @param	featureName	Name of feature
	 * @return        feature information structure.
	 */
	@Override
	synchronized public FeatureInfo getFeatureInfo(String featureName)
	throws LicenseException {
		FeatureInfo fi = getFeatureInfoNative(featureName);
		if(fi == null)
			throw new LicenseNotAvailableException(this);
		else
			return fi;
	}

	@Override
	synchronized public FeatureInfo[] getFeatureUserInfo(String featureName)
	throws LicenseException {
		FeatureInfo[] returnArray = getFeatureUserInfoNative(featureName);
		if(returnArray != null)
			return returnArray;
		else
			throw new LicenseUnknownException(this);
	}
	
	/**
	 * Returns the name of the daemon which serves the feature.
	 * 
	 * @param featureName      name of the feature
	 */
	@Override
	synchronized public String findDaemonForFeature(String featureName)
	throws LicenseException {
	    if(featureName == null)
	    	throw new LicenseInvalidInputException("Feature Name cannot be Null");
		
		String vendorName = findDaemonForFeatureNative(featureName);
		if (vendorName == null)
			throw new LicenseNotFoundException("A License with the featureName '" 
												+ featureName + "' is not found to be served by any of the configured license servers");
		else
			return vendorName;
	}
	
	/**
	 * Is feature available?
	 * 
	 * @param	featureName	Name of feature to query
	 * @return	true if available
	 */
	@Override
	synchronized public boolean isFeatureAvailable(String featureName)
	throws LicenseException {
		if(featureName == null)
	    	throw new LicenseInvalidInputException("Feature Name cannot be Null");
		int returnCode = isFeatureAvailableNative(featureName);
		if (returnCode == 1)
			return true;
		else
			return false;
	}

	/**
	 * Check if a feature is available on a supported server.
	 * 
	 */
	@Override
	synchronized public void checkServerVersion(License lic)
	throws LicenseException {
		int rc;

		// The feature array takes precedence; the name is used only when the array is null.
		if (lic.getFeature() != null)
			rc = checkServerVersionNative(lic.getFeature());
		else 
			rc = checkServerVersionNativeString(lic.getFeatureName());

		switch (rc) {
		case TL_OK:
			return;

		case TL_INCOMPATIBLESERVERVERSION:
			throw new LicenseBadServerVersionException(this);
		case TL_NOTINITIALIZED:
			throw new LicenseNotInitializedException(this);
		default:
			throw new LicenseUnknownException(this);
		}

	}

	/**
	 * Is server compatible with client? throws license exception if it
	 * encounteres a problem.
	 * 
	 * @param	licPath	- path to license
	 * 
	 * @throws LicenseBadServerVersionException if the server feature version is not compatible with the client version.
	 */
	synchronized public static void checkServerVersion(String licPath)
	throws LicenseException {
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}

		// Static and independent of any instance, so the message comes from the native error
		// string rather than from this object.
		int rc = isServerCompatibleNative(licPath);

		switch (rc) {
		case TL_OK:
			return;
		case TL_INCOMPATIBLESERVERVERSION:
			throw new LicenseBadServerVersionException(getErrorStringNative());
		default:
			throw new LicenseUnknownException(getErrorStringNative());
		}
	}

	/**
	 * Get vendor string that can be sent to the server
	 * 
	 * @param	lic	- license object
	 */
	@Override
	synchronized public String getVendorString(License lic) {
		String venString = null;

		// Returns null without calling native code when the license has no feature name.
		if (lic.getFeatureName() != null) {
			venString = getVendorStringNative(lic.getFeatureName());
		}

		return venString;
	}
	
	/**
	 * Sets the license path.
	 * 
	 * @param	licPath	local license path
	 */
	@Override
	synchronized public void setLicensePath(String licPath)
			throws LicenseException {
		int rc = setLicensePathNative(licPath);
		
		switch (rc) {
		case TL_OK:
			return;

		default:
			throw new LicenseUnknownException(this);
		}
	}

	synchronized static public void configureLicenseServerPortAtHostVals(
			String licpath) throws LicenseException {
		// Same platform rule as useNodeLocked: elsewhere this is a no-op and never throws.
		if(isWindowsPlatform()){
			try {
				LoadLicenseLibrary();
			} catch (LicenseConfigurationException e) {
				// if libraries cannot be loaded, no point in going further
				throw e;
			}

			int rc = configureLicenseServerPortAtHostValsNative(licpath);

			switch (rc) {
			case TL_OK:
				break;
			default:
				throw new LicenseUnknownException(
						"configureLicenseServerPortAtHostVals failed");
			}
		}
	}

	@Override
	synchronized public String getLicenseFileSearchList() 
	throws LicenseConfigurationException {
		String fileSearchList = getLicenseFileSearchListNative();
		
		return fileSearchList;
	}
	
	/**
	 * getLicenseAvailability
	 * 
	 * This function checks for the availability (multiple units) of a license feature.
	 * 
	 * @param	featureName
	 * 
	 * @param	iLicenseCount
	 * 
	 * @return        true if specified amount is available, false if not available
	 * 
	 */
	@Override
	synchronized public boolean getLicenseAvailability(String featureName, int iLicenseCount)
	throws LicenseException {
		if(featureName == null)
			throw new LicenseInvalidInputException("Feature Name cannot be Null");
		
		int returnCode;
		try {
			LoadLicenseLibrary();
		} catch (LicenseConfigurationException e) {
			// if libraries cannot be loaded, no point in going further
			throw e;
		}

		returnCode = getLicenseAvailabilityNative(featureName, iLicenseCount);
		
		// Any positive count is treated as available, unlike isFeatureAvailable, which requires
		// exactly 1.
		if (returnCode > 0)
			return true;
		else
			return false;
	}
	
	// licenses currently checked out; searched by HeartbeatInternal
	private static final int INITIAL_MAP_SIZE = 113;
	/**
	 * Guarded both by its own lock and by explicit blocks around compound use. Duplicate adds keep
	 * a single entry, so one check-in removes it.
	 */
	private Set checkedoutLicenses = 
		Collections.synchronizedSet(new HashSet(INITIAL_MAP_SIZE));	

	@Override
	synchronized public void useManualHeartbeats() {
		useManualHeartbeatsNative();
	}

	@Override
	synchronized public int doHeartbeat() {
		return doHeartbeatNative();
	}

	// The internal listener is registered with the native layer. Its events
	// are matched against our checkedoutLicenses list and then forwarded to
	// hbListener, so only licenses we've checked out are reported.

	@Override
	public void setHeartbeatListener(LicenseHeartbeatListener hb) {
		// This inner class reads hbListener from the enclosing instance when a callback runs.
		// Native registration comes first, so a callback arriving before the assignment below
		// finds the old listener or null. Each call registers a new HeartbeatInternal.
		HeartbeatInternal hbInternal = new HeartbeatInternal();
		setHeartbeatListenerNative(hbInternal);
		hbListener = hb;
	} 
	
	@Override
	public void setHeartbeatListenerIbmratl(LicenseHeartbeatListener hb) {
		HeartbeatInternal hbInternal = new HeartbeatInternal();
		setHeartbeatListenerIbmratlNative(hbInternal);
		hbListener = hb;
	}

	// ***********************************************************************
	// literals describing the native layer return codes.
	//

	static private final int TL_OK = 0;
	/**
	 * Values must match the codes returned by the native library. Errors are offsets from this
	 * base.
	 */
	static private final int TL_ERRBASE = 500;
	static private final int TL_FAILED = TL_ERRBASE + 1;
	static private final int TL_NOSUCHFEATURE = TL_ERRBASE + 2;
	static private final int TL_NOLICENSEAVAILABLE = TL_ERRBASE + 3;
	static private final int TL_MAXSTRING = TL_ERRBASE + 4;
	static private final int TL_NOSERVER = TL_ERRBASE + 5;
	static private final int TL_NOUSER = TL_ERRBASE + 6;
	static private final int TL_LICENSEEXPIRED = TL_ERRBASE + 7;
	static private final int TL_INCOMPATIBLESERVERVERSION = TL_ERRBASE + 8;
	static private final int TL_NOSUCHVERSION = TL_ERRBASE + 9;
	static private final int TL_NOTINITIALIZED = TL_ERRBASE + 10;
	static private final int TL_DISCONNECTEDUSE = TL_ERRBASE + 11;
	static private final int TL_LICENSESERVERUNREACHABLE = TL_ERRBASE + 12;
	
	@Override
	synchronized public String getErrorString() {
		return getErrorStringNative();
	}
	
	/**
	 * Set by every constructor and read by getInstance.
	 */
	protected static FLEXLicenseControl instance;

}
