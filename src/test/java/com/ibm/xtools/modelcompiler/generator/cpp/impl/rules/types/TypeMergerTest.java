/*
 * Checks how TypeMerger folds interfaces into one common type. Merging related interfaces yields
 * their nearest shared general, while unrelated ones or null yield null, which stands for any
 * type. The fields build the hierarchy anew for each test instance: Base specialized by Left and
 * Right, and Other outside it.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class TypeMergerTest {

	/**
	 * Fields are initialized in declaration order, so pkg must come first because special and
	 * every createOwnedInterface call use it, and base must exist before left and right name it as
	 * their general.
	 */
	final Package pkg = UMLFactory.eINSTANCE.createPackage();
	final Interface base = pkg.createOwnedInterface("Base");
	final Interface left = special("Left", base);
	final Interface right = special("Right", base);
	final Interface other = pkg.createOwnedInterface("Other");

	Interface special(String name, Interface general) {
		Interface i = pkg.createOwnedInterface(name);
		i.createGeneralization(general);
		return i;
	}

	@Test
	public void mergesToTheNearestCommonGeneral() {
		TypeMerger merger = new TypeMerger();
		assertTrue(merger.isEmpty());
		assertTrue(merger.merge(left));
		// The tests expect merge to report whether the merged type changed; merging Left a second
		// time leaves it as is.
		assertFalse(merger.merge(left));
		assertTrue(merger.merge(right));
		assertSame(base, merger.getType());
		assertFalse(merger.merge(left));
		assertSame(base, TypeMerger.merge(new LinkedHashSet<>(List.of(left, right))));
	}

	@Test
	public void unrelatedTypesAndNullMergeToAnyType() {
		TypeMerger merger = new TypeMerger();
		merger.merge(left);
		assertTrue(merger.merge(other));
		assertNull(merger.getType());
		assertFalse(merger.isEmpty());
		// Once the result is null every type conforms to it, so no later merge changes it.
		assertFalse(merger.merge(right));

		TypeMerger pair = new TypeMerger();
		assertFalse(pair.merge(new TypeMerger()));
		assertTrue(pair.merge(merger));
		assertNull(pair.getType());
	}

	@Test
	public void nullConformsToNothingButEverythingConformsToNull() {
		assertTrue(TypeMerger.conformsTo(left, base));
		assertFalse(TypeMerger.conformsTo(base, left));
		assertTrue(TypeMerger.conformsTo(left, null));
		assertTrue(TypeMerger.conformsTo(null, null));
		assertFalse(TypeMerger.conformsTo(null, base));
	}
}
