package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.util.ExtensionHelper;
import com.ibm.xtools.modelcompiler.models.cpp.util.ICPPModelExtension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DescriptorHint {
	public static final String ID = "descriptorHint"; //$NON-NLS-1$

	public static final String ITEM_TYPE = "itemType"; //$NON-NLS-1$

	public static final String KEY_TYPE = "keyType"; //$NON-NLS-1$

	public static final String DATA_TYPE = "dataType"; //$NON-NLS-1$

	public enum STLKind {
		UNKNOWN,
		MAP,
		SET,
		VECTOR,
		LIST;
	}

	static final String KIND = "kind"; //$NON-NLS-1$

	final String text;

	final CPPGenerator generator;

	/**
	 * Stays an empty map when the text is null or empty, so lookups return null instead of
	 * failing.
	 */
	Map<String, String> values = Collections.emptyMap();

	String nativeType;

	/**
	 * Construct the descriptor hint by parsing the given text.
	 * 
	 * @param text
	 *            the hint text
	 * @param generator
	 *            the generator
	 */
	public DescriptorHint(String text, CPPGenerator generator) {
		this.text = text;
		this.generator = generator;
		parse();
	}

	public void setNativeType(String type) {
		nativeType = type;
	}

	/*
	 * Parse the text looking for properties. An example text might look like this:
	 * 
	 * <pre>
	 *         @dataType = int
	 *         @object = std::string
	 *         @itemType = T
	 *         @kind = LIST
	 * </pre>
	 * 
	 * Each line starting with '@' gives a property name followed by its value.
	 */
	void parse() {
		if (text == null || text.length() == 0) {
		    return;
		}
		// Each line is parsed separately.
		values = new HashMap<String, String>(3);
		// Lines not starting with '@', or with nothing after the name, are ignored. A repeated
		// name keeps the last value.
		for (String line : text.split("\r?\n")) { //$NON-NLS-1$
			String name = null;
			String value = null;
			line = line.trim();
			int index = 1;
			int len = line.length();
			if (line.startsWith("@")) { //$NON-NLS-1$
				while (index < len && Character.isLetterOrDigit(line.charAt(index))) {
					++index;
				}
				// Example: "@kind" alone gives a null name. "@= int" gives the empty name "".
				name = index < len ? line.substring(1, index) : null;
			}
			if (name != null) {
				// Any run of '=' and whitespace is skipped, so "@kind = LIST", "@kind LIST" and
				// "@kind==LIST" all give "LIST".
				while (index < len) {
					char c = line.charAt(index);
					if (c == '=' || Character.isWhitespace(c)) {
						++index; // skip '=' and whitespace
					} else {
						break;
					}
				}
				value = index < len ? line.substring(index) : null;
			}
			if (name != null && value != null) {
				values.put(name.trim(), value.trim());
			}
		}
	}

	/**
	 * Pick out the STL kind from the 'kind' property.
	 * 
	 * @return the STL kind, or UNKNOWN if it is not present or not known
	 */
	public STLKind getSTLKind() {
		String v = values.get(KIND);
		if (v == null) {
			return STLKind.UNKNOWN;
		}
		// The match ignores case, so "list" gives LIST.
		v = v.toUpperCase();
		for (STLKind it : STLKind.values()) {
			if (it.name().equals(v)) {
				return it;
			}
		}
		return STLKind.UNKNOWN;
	}

	/**
	 * Return the value of a custom property.
	 * 
	 * @param property
	 *            the property name
	 * @return the property's value
	 */
	public String getProperty(String property) {
		return values.get(property);
	}

	/**
	 * Return the descriptor type name for the given type, keeping its namespace qualifiers.
	 * Descriptor variables always start with &.
	 * 
	 * @param type
	 *            the qualified type name
	 * @return the descriptor name, or null if type is null
	 */
	public String getTypeDescriptor(String type) {
		// Example: "ns::Foo" gives "&ns::RTType_Foo", unless a native descriptor exists for "Foo".
		// In that case the native name is returned and the namespaces are dropped.
		if (type == null) {
			return null;
		}
		String[] segments = type.split("::"); //$NON-NLS-1$
		String lastSegment = segments[segments.length - 1];
		String nativeDescriptor = DescriptorUtil.getNativeDescriptorName(lastSegment, generator);
		if (nativeDescriptor != null) {
			return nativeDescriptor;
		}
		segments[segments.length - 1] = "RTType_" + lastSegment; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		sb.append('&');
		boolean first = true;
		for (String segment : segments) {
			if (!first) {
				sb.append("::"); //$NON-NLS-1$
			}
			first = false;
			sb.append(segment);
		}
		return sb.toString();
	}

	static class Holder implements ICPPModelExtension {
		DescriptorHint hint;

		@Override
        public String getID() {
			return ID;
		}
	}

	public static void setHint(CPPNode node, DescriptorHint hint) {
		// An existing holder is reused, so repeated calls replace the hint instead of adding more
		// extensions. An extension with this ID must be a Holder.
		Holder holder = (Holder) ExtensionHelper.getExtension(node, ID);
		if (holder != null) {
			holder.hint = hint;
		} else {
			holder = new Holder();
			holder.hint = hint;
			node.getExtension().add(holder);
		}
	}

	public static DescriptorHint getHint(CPPNode node) {
		Holder holder = node != null ? (Holder) ExtensionHelper.getExtension(node, ID) : null;
		return holder != null ? holder.hint : null;
	}
}
