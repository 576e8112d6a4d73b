/*
 * Holds the outcome of a license check in a mutable object whose setters return this, so a caller
 * can chain setOK or setLicenseError with setType, setVersion and setExpiry. The getters then
 * derive validity, permanence, expiry and a readable summary from those fields.
 */
package com.hcl.common.license;

public class LicenseStatus {
	private boolean isOK = false;
	private String message = null;
	private String type = null;
	ProductVersion version = null;
	LicenseDate expiry = null;

	public LicenseStatus() {
	}

	public LicenseStatus setOK(String message) {
		isOK = true;
		this.message = message;
		return this;
	}

	public LicenseStatus setLicenseError(String message) {
		isOK = false;
		this.message = message;
		return this;
	}

	public LicenseStatus setType(String licenseType) {
		type = licenseType;
		return this;
	}

	public LicenseStatus setVersion(ProductVersion version) {
		this.version = version;
		return this;
	}

	public LicenseStatus setExpiry(LicenseDate expiry) {
		this.expiry = expiry;
		return this;
	}

	public boolean isOK() {
		return isOK;
	}

	/**
	 * Permanent only when the check passed and no expiry was set, so a failed license without an
	 * expiry is not permanent.
	 */
	public boolean isPermanent() {
		if (isOK && expiry == null) {
			return true;
		}
		return false;
	}

	public boolean isExpired() {
		// a license without expiry date never expires
		return expiry != null && expiry.isExpired();
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getExpiry() {
		if (expiry == null) {
			return "N/A";
		}
		return expiry.toString();
	}

	/**
	 * A missing type makes the summary "Invalid license" whatever isOK says; otherwise type "Node"
	 * with version 11.2 and an expiry reads "Node license for 11.2 until " followed by the expiry
	 * text.
	 */
	public String getInfo() {
		if (type == null) {
			return "Invalid license";
		}
		String info = type;
		if (version != null) {
			info += " license for " + version;
		}
		if (expiry != null) {
			info += " until " + expiry;
		}
		return info;
	}
}
