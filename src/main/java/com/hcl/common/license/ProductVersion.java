/*
 * Parses a dotted version string into up to three integer components plus an optional trailing
 * build stamp, and supports printing and ordering. nComponents counts the parsed numbers and also
 * serves as the validity flag: zero means the input was not read as a version, and toString then
 * returns the raw text kept in timestamp.
 */
package com.hcl.common.license;

public class ProductVersion implements Comparable<ProductVersion> {

	private String productName = "Model RealTime";
	private int v[] = new int[3];
	private String timestamp = null;
	private int nComponents = 0;

	//----------------------------------------------------------------------------------------
	//
	// Constructors
	//
	//----------------------------------------------------------------------------------------
	public ProductVersion(String version) {

		if (version == null) {
			return;
		}

		// This marker yields three components that all stay 0, so toString gives "0.0.0".
		if (version.startsWith("__MODEL_COMPILER")) {
			// there's no date in this case but the timestamp member needs a non-null value,
			// so set it to something that is not a date.
			timestamp = "dev_env";
			nComponents = 3;
			return;
		}

		String[] versionNumbers = version.split("\\.");
		// Example: "11.2.1.b7" splits into four parts; 11, 2 and 1 fill v, nComponents reaches 3,
		// and the fourth part becomes the timestamp.
		if (versionNumbers.length != 0 && versionNumbers.length <= 4) {
			for (int i = 0; i < versionNumbers.length; i++) {

				if (i == 3) { // optional X.X.X.build_date
					timestamp = versionNumbers[i];
					break;
				} // else

				try {
					// allow only X.X.X format
					v[i] = Integer.parseInt(versionNumbers[i]);
					nComponents++;
				} catch (NumberFormatException e) {
					// A non-numeric part resets the count to 0, so "11.x" is invalid and keeps "x"
					// as its timestamp.
					timestamp = versionNumbers[i];
					nComponents = 0;
				}
			}
			return;
		}
		// no components or more than four: keep the whole string as timestamp
		timestamp = version;
	}

	public ProductVersion(String productName, int major, int minor) {
		this.productName = productName;
		v[0] = major;
		v[1] = minor;
		nComponents = 2;
	}

	public boolean isValid() {
		return nComponents != 0;
	}

	//----------------------------------------------------------------------------------------
	//
	// Accessors
	//
	//----------------------------------------------------------------------------------------
	public int size() {
		return nComponents;
	}

	public String getProductName() {
		return productName;
	}

	public int getMajor() {
		return v[0];
	}

	public int getMinor() {
		return v[1];
	}

	public int getMicro() {
		return v[2];
	}

	//----------------------------------------------------------------------------------------
	//
	// Methods
	//
	//----------------------------------------------------------------------------------------
	@Override
	public String toString() {
		// Two components come only from the (name, major, minor) constructor, so micro is left out
		// there.
		if (nComponents == 0) {
			return timestamp;
		}
		if (nComponents == 2) {
			return v[0] + "." + v[1];
		}
		return v[0] + "." + v[1] + "." + v[2];
	}

	@Override
	public int compareTo(ProductVersion other) {
		if (this.getMajor() == other.getMajor()) {
			return this.getMinor() - other.getMinor();
		}
		return this.getMajor() - other.getMajor();
	}
}
