package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Type;

/**
 * Merges types into their nearest common general type. A merged <code>null</code> stands for
 * any type, the most general one.
 */
public class TypeMerger {
	/**
	 * Kept apart from type because a merged null means "any type", so type == null alone cannot
	 * tell "nothing merged yet" from "merged to the most general type".
	 */
	private boolean empty = true;
	private Type type;

	public void clear() {
		empty = true;
		type = null;
	}

	public Type getType() {
		return type;
	}

	public boolean isEmpty() {
		return empty;
	}

	/**
	 * Merges a type; answers whether the merged type changed.
	 */
	public boolean merge(Type other) {
		if (empty) {
			empty = false;
			type = other;
			return true;
		}
		// No change when other already conforms to the current type; a null current type accepts
		// everything, so once any type is reached further merges return false.
		if (conformsTo(other, type)) {
			return false;
		}
		type = commonGeneral(type, other);
		return true;
	}

	/**
	 * An empty merger adds nothing and reports no change.
	 */
	public boolean merge(TypeMerger other) {
		return !other.empty && merge(other.type);
	}

	/**
	 * Answers the nearest common general type of the interfaces, or <code>null</code>.
	 */
	public static Type merge(Set<Interface> interfaces) {
		TypeMerger merger = new TypeMerger();
		// A null or empty set leaves the merger empty, so the result is null, the same as "any
		// type".
		if (interfaces != null) {
			for (Interface i : interfaces) {
				merger.merge(i);
			}
		}
		return merger.getType();
	}

	/**
	 * Answers whether a value of type <code>type</code> can be used where <code>general</code> is
	 * expected; <code>null</code> stands for any type.
	 */
	public static boolean conformsTo(Type type, Type general) {
		return general == null || (type != null && (type == general || type.conformsTo(general)));
	}

	/**
	 * Null inputs or a non-classifier current type give null, the most general type.
	 */
	static Type commonGeneral(Type type, Type other) {
		if (type == null || other == null || !(type instanceof Classifier)) {
			return null;
		}
		// Holder array so the lambda can record its result; only the first parent in breadth-first
		// order that other conforms to is kept, so the nearest common general wins. If none is
		// found the result stays null.
		Type[] found = new Type[1];
		RTUtils.allParentsBFS((Classifier) type, parent -> {
			if (found[0] == null && conformsTo(other, parent)) {
				found[0] = parent;
			}
		});
		return found[0];
	}
}
