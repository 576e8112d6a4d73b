/*
 * Validates a license string chosen by its prefix, and derives a default from the installation's
 * configuration when none is given. A flex-prefixed value goes through one shared LicenseControl
 * kept in a static field, and the license checked out through it is stored so release can return
 * it later. Key and internal prefixes go to a key checker, and a missing value falls back to a
 * trial activation check. Outcomes are logged through RCLLogger, whose message list setMessageList
 * replaces, and failures are raised as license exceptions.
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

public class LicenseCheck {
	
	static final String FLEXID = "ibmrsart";
	static final String FLEXVERSION = "7.50";
	/**
	 * Prefixes pick the checking path in validateLicense; each is stripped before the rest of the
	 * string is used.
	 */
	static final String FLEX_PREFIX = "flex:";
	public  static final String LUM_PREFIX = "key:";
	static final String INT_PREFIX = "int:";
	/**
	 * Resolved against the directory holding the class's code source: the two-level path is tried
	 * first, and the three-level one is used if the first does not exist.
	 */
	static final String CONFIG_FILE_SUBPATH1 = "../../configuration/config.ini";
	static final String CONFIG_FILE_SUBPATH2 = "../../../configuration/config.ini";
	/**
	 * Appended to the directory read from config.ini to reach the license option file.
	 */
	static final String LICENSE_FILE_SUBPATH = "/ibm/p2/license/licensep2.opt";
	
	public static void setMessageList(MessageList messages){
		RCLLogger.setMessageList(messages);
	}
	
	/**
	 * Shared by all callers; built on the first getLicenseControl call and not reset in this
	 * class.
	 */
	static LicenseControl licControl = null;
	final static AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * An empty licPath is passed to the factory as null; initialized is set only after the control
	 * has been configured.
	 */
	private static void initializeLicenseControl(String licPath) throws LicenseException {
		RCLLogger.messages.trace("Intializing license control object....");

		if (!licPath.isEmpty()) {
			licControl = LicenseControlFactory.getLicenseControl(licPath);
			RCLLogger.messages.trace("license control created with lic path=" + licPath);
		} else {
			licControl = LicenseControlFactory.getLicenseControl(null);
			RCLLogger.messages.trace("license control created with lic path=null");
		}
		licControl.setRetryForever(true);
		licControl.useManualHeartbeats();
		initialized.set(true);
	}
	
	/**
	 * Requests a license for the current user name; a LicenseException is only traced, so the
	 * result is null on failure and callers must cope with that.
	 */
	static License getLicense(String feature, String version) {
		License lic = null;
		// A one-element array is passed for the expiry date; its contents are not read here.
		int[] expiryDate = new int[1];

		RCLLogger.messages.trace("FlexCheck getLicense for feature: " + feature + " version: " + version);
		try {
			lic = LicenseControlFactory.newLicense(feature, version, 4, System.getProperty("user.name"),
					1, 0, expiryDate);
			RCLLogger.messages.trace("LicenseControlFactory.newLicense for "+feature+", "+version+ " called");
		} catch (LicenseException e) {
			RCLLogger.messages.trace("LicenseException caught in LicenseControlFactory.newLicense for "+feature+", "+version, e);
		}
		return lic;
	}

	/* Allocates a LicenseControl object for a license path. Initializes it if needed.
	 * 
	 * @param licPath
	 *            the license path
	 * @return the initialized LicenseControl object
	 */
	public static LicenseControl getLicenseControl(String licPath) {
		// Only the first call builds the control, so a later call with another path gets the
		// control made for the first path; validateLicense therefore sets the path explicitly
		// afterwards.
		try {
			if (licControl == null)
				initializeLicenseControl(licPath);
		} catch (LicenseException e) {
			RCLLogger.messages.add(new Message("License exception while getting license control", e));
			return null;
		}
		return licControl;
	}

	static final public String MODEL_COMPILER_LICENSE = "RSARTE_MODEL_COMPILER_LICENSE";

	/**
	 * Holds the license checked out by the last successful flex validation so release can return
	 * it.
	 */
	static AtomicReference<License> currLicense = new AtomicReference<License>(null);
	
	public static void validateLicense(String licPath, Class<?> mc) throws LicenseException {

		RCLLogger.messages.trace ("Validating license type");
		
		//Try to determine default license value from installation
		if ((licPath == null || licPath.isBlank()) && mc != null) {
			RCLLogger.messages.add(new Message("License option is not defined, trying to get default from config.ini"));
			try {
				 //Get jar path
				 Path mc_path = Paths.get(mc.getProtectionDomain().getCodeSource().getLocation().toURI());

				 //Navigate ../../configuration/config.ini or ../../../configuration/config.ini
				 Path config_path= mc_path.getParent().resolve(CONFIG_FILE_SUBPATH1);if(!Files.exists(config_path))
				 config_path = mc_path.getParent().resolve(CONFIG_FILE_SUBPATH2);

				 
				 //parse config file for licensep2.opt path
				List<String> lines = Files.readAllLines(config_path);
				for (String line : lines) {
					// Every matching line overwrites licPath, so the last one wins; the value
					// after the first '=' is the directory, and escaped colons are unescaped, e.g.
					// "dir=C\:/x" gives "flex:C:/x/ibm/p2/license/licensep2.opt".
					if (line.contains("com.ibm.cic.licensing.p2.home.dir")) {
						
						licPath = FLEX_PREFIX+line.substring(line.indexOf("=") + 1) + LICENSE_FILE_SUBPATH;//Default value if all else fails
						licPath = licPath.replace("\\:", ":");

						List<String> licenseFileLines = Files.readAllLines(Paths.get(licPath.substring(FLEX_PREFIX.length())));
						// Unless the option file enables flex, its first "license key=" line
						// becomes a key license: text from two characters after '=' with the
						// closing quote and bracket removed, so a line with key="ABC"> yields
						// "key:ABC".
						if (!licenseFileLines.toString().contains("flex enabled=\"true\"")) {
							for(String line2 : licenseFileLines) {
								if (line2.contains("license key=")) {
									licPath = LUM_PREFIX+line2.substring(line2.indexOf("=") + 2);
									licPath = licPath.replace("\">","");
									break;
								}
							}
						}
					}
				}
			  } catch (Exception e) {
					// Any failure drops even a partly built path, so the code falls through to the
					// trial check.
					licPath = null;
			  }
			  if (licPath == null || licPath.isBlank())
					RCLLogger.messages.add(new Message("Default license not found"));
		}		
		
		ProductVersion productVersion = new ProductVersion("12.1.3.v20250616_1015");
		// With no license given or found, only the trial activation status decides.
		if (licPath == null || licPath.isBlank()) {
			LicenseStatus trialLicense = LicenseKeyChecker.checkLicenseActivation(productVersion);
			RCLLogger.messages.add(new Message(trialLicense.getInfo()));
			if (!trialLicense.isOK()) {
				RCLLogger.messages.add(new Message(trialLicense.getMessage()));
				throw new LicenseNotFoundException("Invalid license");
			}
		} else if (licPath.startsWith(FLEX_PREFIX)) {
			RCLLogger.messages.trace ("Getting license control");
			String licKey = licPath.substring(FLEX_PREFIX.length());
			// A null control from a failed creation makes setLicensePath throw, which the catch
			// below turns into LicenseInvalidInputException.
			LicenseControl licControl = getLicenseControl(licKey);
			try {
				licControl.setLicensePath(licKey);
				RCLLogger.messages.trace ("Requesting license");
				License lic = getLicense(FLEXID, FLEXVERSION);;
				// A null license from getLicense also ends up in the catch here, as does a failed
				// checkout.
				lic.Out_Name();
				RCLLogger.messages.trace ("Successfully requested license");
				// Stored only after a successful checkout, so release never returns a failed
				// request.
				currLicense.set(lic);
			} catch (Exception e) {
				RCLLogger.messages.add(new Message("Unable to get license: ", e));
				throw new LicenseInvalidInputException("Invalid license");
			}
		} else if (licPath.startsWith(LUM_PREFIX)) {
			LicenseStatus authUserLicense = LicenseKeyChecker.checkLicenseKey(licPath.substring(LUM_PREFIX.length()),
					productVersion);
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
			RCLLogger.messages.add(new Message("Invalid license type"));
			throw new LicenseInvalidInputException("Invalid license type");
		}
	}
	
	/**
	 * Returns the stored license if one was checked out; errors are logged, not thrown.
	 */
	public static void release() {
		try {
			License lic = currLicense.get();
			if (lic!= null)
				lic.In_Name();
		}
		catch (Exception e) {
			RCLLogger.messages.add(new Message("Unable to release license: ", e));
		}
	}

}
