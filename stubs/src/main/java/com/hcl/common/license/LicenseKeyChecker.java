/*
 * Stand-in for com.hcl.common.license.LicenseKeyChecker of the maker's (HCL) licensing library,
 * which can't be had. It knows no key algorithm, so it accepts no key: every check fails.
 */
package com.hcl.common.license;

public final class LicenseKeyChecker {

	static final String CANNOT_VERIFY = "The license key cannot be verified: the licensing library is not part of this build";

	private LicenseKeyChecker() {
	}

	public static LicenseStatus checkLicenseKey(String key, ProductVersion version) {
		return new LicenseStatus().setLicenseError(CANNOT_VERIFY);
	}

	/**
	 * @return no key (empty, as generated makefiles write it after "--license=int:")
	 */
	public static String getInternalKey() {
		return "";
	}
}
