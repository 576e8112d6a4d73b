/*
 * Immutable record of one dependency from a source model object to a target. It is either an
 * include or a forward declaration, and carries the locations (header, body or both) where it
 * applies. Value equality and a precomputed hash let collectors remove duplicates by keeping it in
 * sets.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser;

import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Arrays;

import org.eclipse.emf.ecore.EObject;

public final class SourceDependency {

	public final Locations locations;
	public final EObject source;
	public final EObject target;
	public final boolean isForward;

	private final int hashCode;

	public SourceDependency(boolean isForard, EObject source, EObject target, Locations locations) {
		super();
		this.isForward = isForard;
		this.source = source;
		this.target = target;
		// A null locations means the dependency applies in both header and body, so the hash below
		// and equals never see a null locations.
		this.locations = locations == null ? Locations.InBoth : locations;
		if(source == null || target == null)
			throw new IllegalArgumentException("Source dependency require source and target");
		// All four fields are final, so the hash is computed once here from the same fields that
		// equals compares.
		this.hashCode = Arrays.hashCode(new Object[] { isForard, source, target, this.locations });
	}
	
	/**
	 * A forward declaration never asks for an include, whatever its locations; otherwise the
	 * header flag of the locations decides, and isIncludeInBody works the same way for the body.
	 */
	public boolean isIncludeInHeader() {
		if(isForward)
			return false;
		return locations.isInHeader();
	}
	
	public boolean isIncludeInBody() {
		if(isForward)
			return false;
		return locations.isInBody();
	}
	
	public SourceDependency(EObject source, EObject target, Locations locations) {
		this(false, source, target, locations);
	}

	@Override
	public String toString() {
		if (isForward)
			return String.format("Forward declaration %s -%s-> %s",
					MCUtils.getQualifiedName(source), locations.name(),
					MCUtils.getQualifiedName(target));
		return String.format("Source dependency %s -%s-> %s", MCUtils.getQualifiedName(source), locations.name(),
				MCUtils.getQualifiedName(target));
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object o2) {
		if (o2 == this)
			return true;
		if (getClass() != o2.getClass() || getClass() != SourceDependency.class)
			return false;
		SourceDependency d1 = this;
		SourceDependency d2 = (SourceDependency) o2;
		return d1.locations.equals(d2.locations) && d1.source.equals(d2.source) && d1.target.equals(d2.target) && d1.isForward == d2.isForward;
	}
}
