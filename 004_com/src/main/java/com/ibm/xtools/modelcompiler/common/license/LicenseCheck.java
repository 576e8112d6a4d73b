/*
 * Validates a license string and can later hand back a license it obtained. When no string is
 * given, validateLicense first reads a default from config.ini and from a license options file
 * found relative to the caller's jar. It then branches on the string's prefix: FLEX_PREFIX goes
 * through the shared LicenseControl and getLicense, LUM_PREFIX and INT_PREFIX go through
 * LicenseKeyChecker, and a still-empty string goes to an activation check. A license obtained on
 * the FLEX_PREFIX path is kept in currLicense so that release can call In_Name on it.
 */
package com.ibm.xtools.modelcompiler.common.license;

import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.common.license.LicenseStatus;
import com.hcl.common.license.ProductVersion;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseInvalidInputException;
import com.ibm.rcl.ibmratl.LicenseNotFoundException;
import com.ibm.rcl.ibmratl.RCLLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utility for managing License Control.
 * 
 */
public class LicenseCheck {

  /**
   * These are the feature name and version that the FLEX_PREFIX branch of validateLicense passes
   * to getLicense.
   */
  static final String FLEXID = "ibmrsart";

  static final String FLEXVERSION = "7.50";

  /**
   * validateLicense chooses its branch by which of these prefixes the string starts with, and
   * strips the prefix before using the rest.
   */
  static final String FLEX_PREFIX = "flex:";

  public static final String LUM_PREFIX = "key:";  // License key
  
  static final String INT_PREFIX = "int"+":"; // Internal keys prefixed with int"
	
  // Relative paths from the location of the calling jar to config.ini.
  static final String CONFIG_FILE_SUBPATH1 = "../../configuration/config.ini";
  static final String CONFIG_FILE_SUBPATH2 = "../../../configuration/config.ini";

  /**
   * Appended to the directory value read from config.ini to locate the license options file.
   */
  static final String LICENSE_FILE_SUBPATH = "/ibm/p2/license/licensep2.opt";

  /**
   * Created by the first successful getLicenseControl call and reused afterwards, so the path
   * given on later calls does not create a new one.
   */
  static LicenseControl licControl = null;

  static final AtomicBoolean initialized = new AtomicBoolean(false);
  
  public static final String MODEL_COMPILER_LICENSE = "RSARTE_MODEL_COMPILER_LICENSE";

  static AtomicReference<License> currLicense = new AtomicReference<License>(null);


  /**
   * All messages and traces in this class go through RCLLogger.messages.
   */
  public static void setMessageList(MessageList messages) {
    RCLLogger.setMessageList(messages);
  }

  private static void initializeLicenseControl(final String licPath) throws LicenseException {
    RCLLogger.messages.trace("Intializing license control object....");
    
    if (licPath != null && !licPath.isEmpty()) {
      licControl = LicenseControlFactory.getLicenseControl(licPath);
      RCLLogger.messages.trace("license control created with lic path="+licPath);
    }
    else {
      licControl = LicenseControlFactory.getLicenseControl(null);
      RCLLogger.messages.trace("license control created with lic path=null");
    }
    licControl.setRetryForever(true);
    licControl.useManualHeartbeats();
    initialized.set(true);
  }

	/**
	 * Asks LicenseControlFactory for a license under the current user's name. It returns null when
	 * a LicenseException is thrown, and that exception is only traced.
	 */
	static License getLicense(String feature, String version) {
	  License lic = null;
    int[] expiryDate = new int[1];

		RCLLogger.messages.trace("FlexCheck getLicense for feature: "+feature+" version: "+version);
    try {
    	lic = LicenseControlFactory.newLicense(feature, version, 4, System.getProperty("user.name"), 1, 0, expiryDate);
    	RCLLogger.messages.trace("LicenseControlFactory.newLicense for "+feature+", "+version+" called");
    } catch (LicenseException e) {
			RCLLogger.messages.trace("LicenseException caught in LicenseControlFactory.newLicense for "+feature+", "+version, e);
    }
    return lic;  
	}
	
  public static LicenseControl getLicenseControl(final String licPath) {
    try {
      if (licControl==null) {
        initializeLicenseControl(licPath);
      }
    } catch (LicenseException e) {
      RCLLogger.messages.add(new Message("License exception while getting license control", e));
      // licControl stays null in this case, so the next call tries to create it again.
      return null;
    }

    return licControl;
  }


  public static void validateLicense(String licPath, Class<?> mc) throws LicenseException {
        
    RCLLogger.messages.trace("Validating license type");

		// The config.ini lookup runs only when the path is missing or blank and a caller class is
		// known; a null mc goes straight to the activation check.
		if((licPath == null || licPath.isBlank()) && mc != null) {

			RCLLogger.messages.add(new Message("License option is not defined, trying to get default from config.ini"));
			try {

				String lic_code = null;
				
				// mc_path is where the caller class was loaded from. config.ini is looked up two
				// levels above its parent directory, and then three levels above if the first file
				// does not exist.
				Path mc_path = Paths.get(mc.getProtectionDomain().getCodeSource().getLocation().toURI());
				Path config_path = mc_path.getParent().resolve(CONFIG_FILE_SUBPATH1);
				if(!Files.exists(config_path))
					config_path = mc_path.getParent().resolve(CONFIG_FILE_SUBPATH2);
								
				List<String> lines = Files.readAllLines(config_path);
				for(String line: lines) {
					// The loop does not stop at a match, so when several lines contain the key,
					// the last one wins.
					if(line.contains("com.ibm.cic.licensing.p2.home.dir")) {
						lic_code = LicenseCheck.FLEX_PREFIX + line.substring(line.indexOf("=")+1) + LICENSE_FILE_SUBPATH;
						// config.ini escapes colons as \:, so a value such as C\:/x becomes C:/x
						// before the file is read.
						lic_code = lic_code.replace("\\:", ":"); //remove escape for colon
						List<String> license_lines = Files.readAllLines(Paths.get(lic_code.substring(LicenseCheck.FLEX_PREFIX.length())));
						// The whole file, joined by List.toString, is searched. If it contains
						// flex enabled="true", lic_code keeps the FLEX_PREFIX path; otherwise the
						// first license key line replaces it.
						if(!license_lines.toString().contains("flex enabled=\"true\"")) {
							for(String license_line: license_lines) {
								if(license_line.contains("license key=")) {
									// For a line like <license key="ABC">, cutting after the first
									// = plus the quote gives ABC">, and the replace then leaves
									// key:ABC.
									lic_code = LicenseCheck.LUM_PREFIX + license_line.substring(license_line.indexOf("=")+2);
									lic_code = lic_code.replace("\">", "");
									break;
								}
							}
						}
					}
				}
				licPath = lic_code;
			}
			catch (Exception e) {
				licPath = null;
			}
			
			if(licPath == null || licPath.isBlank())
				RCLLogger.messages.add(new Message("Default license not found"));
        
		}
		
    LicenseStatus trialLicense;
    
    ProductVersion productVersion = new ProductVersion("12.1.5.v20251219_1221");

		// With still no path, the activation check decides: success returns at once, and failure
		// throws LicenseNotFoundException.
		if (licPath == null || licPath.isBlank()) {
			trialLicense = LicenseKeyChecker.checkLicenseActivation(productVersion);
      RCLLogger.messages.add(new Message(trialLicense.getInfo()));
      if (!trialLicense.isOK()) {
    	RCLLogger.messages.add(new Message(trialLicense.getMessage()));
        throw new LicenseNotFoundException("Invalid license");
      }
      return;
		}    

		if (licPath.startsWith(FLEX_PREFIX)) {
    
      RCLLogger.messages.trace("Getting license control");
			String licKey = licPath.substring(FLEX_PREFIX.length());
			// If this returns null, or getLicense returns null, the next call inside the try
			// throws, and that is reported as LicenseInvalidInputException.
			LicenseControl licControl = getLicenseControl(licKey);
      
		try {
			// Set on every call, so a control created earlier with another path still gets the
			// current one.
			licControl.setLicensePath(licKey);
			RCLLogger.messages.trace("Requesting license");
			License lic = getLicense(FLEXID,FLEXVERSION);
			lic.Out_Name();
			RCLLogger.messages.trace("Successfully requested license");
			currLicense.set(lic);
		}  
		catch (Exception e) {
			RCLLogger.messages.add(
              new Message("Unable to get license: ", e));
			throw new LicenseInvalidInputException("Invalid license");
		}

		} else  if (licPath.startsWith(LUM_PREFIX)) {
      // The key after LUM_PREFIX is checked against the same productVersion that the activation
      // check uses.
      LicenseStatus authUserLicense = LicenseKeyChecker.checkLicenseKey(licPath.substring(LicenseCheck.LUM_PREFIX.length()), productVersion);
      RCLLogger.messages.add(new Message(authUserLicense.getInfo()));
      if (!authUserLicense.isOK()) {
    	 RCLLogger.messages.add(new Message(authUserLicense.getMessage()));
         throw new LicenseInvalidInputException("Invalid license");
      }
     } else if (licPath.startsWith(INT_PREFIX)) {
		 LicenseStatus internalLicense = LicenseKeyChecker.checkInternalKey(licPath.substring(INT_PREFIX.length()));
      RCLLogger.messages.add(new Message(internalLicense.getInfo()));
      if (!internalLicense.isOK()) { 
    	  RCLLogger.messages.add(new Message(internalLicense.getMessage()));
		  throw new LicenseInvalidInputException("Invalid internal license");
      }
	} else {
      // Any non-blank string that starts with none of the three prefixes is rejected here.
      RCLLogger.messages.add(new Message("Invalid license type"));
        throw new LicenseInvalidInputException("Invalid license type");
    }
  }

	/**
	 * Does nothing when no license was stored. Failures are logged rather than thrown, and
	 * currLicense is not cleared.
	 */
	public static void release() {
    try {
      License lic = currLicense.get();
      if (lic!=null) {
        lic.In_Name();
      }
    } catch (Exception e) {
      RCLLogger.messages.add(
            new Message("Unable to release license: ", e));
    }
	}

}
