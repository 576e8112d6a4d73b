/*
 * Keeps two independent TypeMerger accumulators, one for data types and one for port types, which
 * are cleared, merged and queried together.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import org.eclipse.uml2.uml.Type;

public class TypePair {
	private final TypeMerger data = new TypeMerger();
	private final TypeMerger port = new TypeMerger();

	public void clear() {
		data.clear();
		port.clear();
	}

	public Type getData() {
		return data.getType();
	}

	public Type getPort() {
		return port.getType();
	}

	/**
	 * The non-short-circuit | makes the port merge run even when the data merge returns true; the
	 * result is true if either merge returned true.
	 */
	public boolean merge(TypePair pair) {
		return data.merge(pair.data) | port.merge(pair.port);
	}

	public boolean mergeData(Type dataType) {
		return data.merge(dataType);
	}

	public boolean mergePort(Type portType) {
		return port.merge(portType);
	}

	public boolean isEmpty() {
		if(data.isEmpty() && port.isEmpty()) return true;
		return false;
	}
}
