package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.NamePolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.NamedElement;

/**
 * Base class for capsule-specific data.
 * 
 * @param <E>	The class of the UML element represented by this object.
 */
public abstract class ElementData<E extends NamedElement>
		implements
		Comparable<ElementData<E>> {

	/**
	 * These are bit masks and must stay distinct powers of two. LAST_F_ELEMENT_DATA is the highest
	 * one defined here.
	 */
	static final int F_EXCLUDED = 1;
	static final int F_INHERITED = 2;
	static final int F_REDEFINED = 4;
	static final int LAST_F_ELEMENT_DATA = F_REDEFINED;

	public E element;
	int flags;
	int id;
	/**
	 * Stays fixed after construction, while element changes on redefinition. Names come from this
	 * one.
	 */
	final E rootElement;

	/**
	 * Sets the context in which the given model elements are processed.
	 * 
	 * @param context	The capsule class that contains the model elements.
	 * @param elements	Data objects for the model elements.
	 */
	static final void setContext(org.eclipse.uml2.uml.Class context, final Collection<? extends ElementData<?>> elements) {
		for (ElementData<?> element : elements) {
			element.setContext(context);
		}
	}

	/**
	 * Retrieves the values stored in the given map, and optionally sorts them.
	 */
	static final <D extends ElementData<?>> List<D> sortValues(Map<?, D> map) {
		// The empty and one-element results are immutable lists. Only larger maps are copied and
		// sorted, by ID through compareTo.
		final Collection<D> values = map.values();
		return values.size() == 0
			? Collections.emptyList()
			: values.size() == 1 ? Collections.singletonList(values.iterator().next()) : RTUtils.sort(new ArrayList<D>(
				values));
	}

	/**
	 * Stores the given element data and gives it the next available ID.
	 */
	static final <K extends NamedElement, V extends ElementData<K>> V storeAndId(V data, Map<? super K, ? super V> map) {
		// Keyed by the current element. The ID is the map size after insertion, so the first entry
		// gets 1. A key already present does not grow the map and repeats the last ID.
		map.put(data.element, data);
		data.setId(map.size());
		return data;
	}

	/**
	 * Stores the given element data and gives it the specified ID.
	 */
	static final <K extends NamedElement, V extends ElementData<K>> V storeAndId(V data, Map map, int id) {
		map.put(data.element, data);
		data.setId(id);
		return data;
	}

	/**
	 * Stores the given element data.
	 */
	static final <K extends NamedElement, V extends ElementData<K>> V storeIn(V data, Map map) {
		map.put(data.element, data);
		return data;
	}

	/**
	 * Creates an element data object with no context.
	 * 
	 * @param element	Model element.
	 */
	ElementData(E element) {
		this.element = element;
		this.flags = 0;
		this.id = 0;
		rootElement = element;
	}

	/** Clears the specified flag(s). */
	final void clearFlag(int mask) {
		// Clears every bit of the mask; other bits are kept.
		flags &= ~mask;
	}

	/**
	 * Orders element data by ID.
	 */
	@Override
	public final int compareTo(ElementData<E> data) {
		// The order depends on IDs only, so entries with equal IDs compare as 0.
		int dataId = data.id;
		if (id < dataId) {
			return -1;
		}
		if (id > dataId) {
			return 1;
		}
		return 0;
	}

	/** Excludes the represented element from code generation. */
	void exclude() {
		setFlag(F_EXCLUDED);
	}

	/** @return the model element. */
	public final E getElement() {
		return element;
	}

	/** @return the name of the {@link #rootElement}. */
	public final String getElementName() {
		return rootElement.getName();
	}

	/**
	 * @return the element's ID.
	 */
	public final int getId() {
		return id;
	}

	/**
	 * @return the root content model element.
	 */
	public final E getRootElement() {
		return rootElement;
	}

	/**
	 * Tests whether the represented element is excluded from code generation.
	 */
	public final boolean isExcluded() {
		return testFlag(F_EXCLUDED);
	}

	/**
	 * Tests whether the represented element is inherited from a base class.
	 */
	public final boolean isInherited() {
		return testFlag(F_INHERITED);
	}

	/**
	 * Tests whether the represented element is redefined.
	 */
	public final boolean isRedefined() {
		return testFlag(F_REDEFINED);
	}

	/**
	 * Creates a name starting with the given prefix and uses it to generate C identifiers.
	 * 
	 * @param prefix	The prefix to use.
	 * @param policy	The name policy to use.
	 * 
	 * @return			A name based on the prefix and UML element name.
	 */
	public final String makeName(String prefix, NamePolicy policy) {
		return makeNameBuffer(prefix, policy).toString();
	}

	/**
	 * Creates a name buffer starting with the given prefix and uses it to generate C identifiers.
	 * 
	 * @param prefix	The prefix to use.
	 * @param policy	The name policy to use.
	 * 
	 * @return			A name buffer based on the prefix and UML element name.
	 */
	public final StringBuilder makeNameBuffer(String prefix, NamePolicy policy) {
		// Legal characters are copied. Each run of illegal characters before legal ones becomes
		// one '_', and trailing illegal ones are dropped. Example: if letters are legal and spaces
		// are not, prefix "rtg_", ID 3 and name "my  port" give "rtg_3_my_port". A null name gives
		// "rtg_3".
		StringBuilder buffer = new StringBuilder(prefix);
		buffer.append(id);
		String suffix = rootElement.getName();
		if (suffix != null) {
			boolean space = true;
			for (int i = 0, n = suffix.length(); i < n; ++i) {
				char ch = suffix.charAt(i);
				if (policy.isLegalIdentifierPart(ch)) {
					if (space) {
						buffer.append('_');
						space = false;
					}
					buffer.append(ch);
				} else {
					space = true;
				}
			}
		}
		return buffer;
	}

	/**
	 * Redefines the represented element.
	 * 
	 * @param redefiningElement		The redefining low-level content model element.
	 */
	void redefinedBy(final E redefiningElement) {
		// Redefinition replaces the element but keeps rootElement, so generated names do not
		// change. An element that is redefined is no longer inherited.
		element = redefiningElement;
		clearFlag(F_INHERITED);
		setFlag(F_REDEFINED);
	}

	/**
	 * Sets the context in which the model element should be processed.
	 * 
	 * @param context	The capsule class that contains the model element.
	 */
	void setContext(org.eclipse.uml2.uml.Class context) {
		// Default implementation. Do nothing.
	}

	/** Sets the specified flag(s). */
	final void setFlag(int mask) {
		flags |= mask;
	}

	/** Sets or clears the specified flag(s). */
	final void setFlag(int mask, boolean set) {
		if (set) {
			setFlag(mask);
		} else {
			clearFlag(mask);
		}
	}

	/**
	 * Sets the ID of the element.
	 * @param id	The new ID.
	 */
	public final void setId(int id) {
		this.id = id;
	}

	/** Indicates that the represented element is inherited from a base class. */
	final void setInherited() {
		setFlag(F_INHERITED);
	}

	/** Tests flag(s). */
	final boolean testFlag(int mask) {
		// True if any bit of the mask is set, not all of them.
		if ((flags & mask) != 0) {
			return true;
		}
		return false;
	}
}
