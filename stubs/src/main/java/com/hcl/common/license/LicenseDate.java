/*
 * Stand-in for com.hcl.common.license.LicenseDate of the maker's (HCL) licensing library,
 * which can't be had: the expiry date of a license.
 */
package com.hcl.common.license;

import java.time.LocalDate;

public class LicenseDate {

	private final LocalDate date;

	public LicenseDate(LocalDate date) {
		this.date = date;
	}

	public boolean isExpired() {
		return LocalDate.now().isAfter(date);
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
