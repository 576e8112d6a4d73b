/*
 * Immutable value record of a dependency from a model URI to a named file in given locations.
 * Equality covers all three fields, and the hash is computed once in the constructor.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser;

import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;

public final class TCDependency {
	
	public final URI uri;
	public final String fileName;
	public final Locations locations;
	private final int hashCode;
	
	public TCDependency(URI uri, String fileName, Locations locations) {
		this.uri = uri;
		this.fileName = fileName;
		this.locations = locations;
		this.hashCode = Arrays.hashCode(new Object[] {uri, fileName, locations});		
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o2) {
		if (o2 == this)
			return true;
		if (getClass() != TCDependency.class || getClass() != o2.getClass())
			return false;
		TCDependency d1 = this;
		TCDependency d2 = (TCDependency) o2;
		// Equality dereferences all three fields of this object, so instances need non-null
		// values; addTCDependency checks for this before building one.
		return d1.uri.equals(d2.uri) && d1.fileName.equals(d2.fileName) && d1.locations.equals(d2.locations);
	}

	@Override
	public String toString() {
		return String.format("Node dependency %s -%s-> %s", uri, locations.name(), fileName);
	}

}
