package com.ibm.xtools.modelcompiler.models.cpp.types;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPVolatileType;

import java.util.HashMap;
import java.util.Map;

/**
 * Caches C++ type objects so that equal requests return the same instance, letting callers compare
 * types by identity.
 */
public class CPPTypeMaps {
	private static final class PrimitiveMapCreator {
		/**
		 * Modifier bit flags; combine them with | as in SHORT | UNSIGNED.
		 */
		private static final int LONG = 1;
		private static final int SHORT = 2;
		private static final int SIGNED = 4;
		private static final int UNSIGNED = 8;
		private Map<String, CPPPrimitiveType> map;

		/**
		 * Every alias in names maps to one shared instance, so "signed char" and "char signed"
		 * yield the same object.
		 */
		private void add(CPPBasicDataTypes base, int modifiers, String... names) {
			CPPPrimitiveType type = CPPFactory.eINSTANCE.createCPPPrimitiveType();
			type.setBasicDataType(base);
			type.setLong((modifiers & LONG) != 0);
			type.setShort((modifiers & SHORT) != 0);
			type.setSigned((modifiers & SIGNED) != 0);
			type.setUnsigned((modifiers & UNSIGNED) != 0);
			for (String name : names) {
				map.put(name, type);
			}
		}

		private void addInt(int modifiers, String... names) {
			add(CPPBasicDataTypes.INT, modifiers, names);
		}

		public Map<String, CPPPrimitiveType> create() {
			// A fresh map on each call, so each creator result is independent.
			map = new HashMap<String, CPPPrimitiveType>();
			add(CPPBasicDataTypes.BOOL, 0, "bool"); //$NON-NLS-1$
			// Plain "char" carries no signed flag and is a different instance from "signed char".
			add(CPPBasicDataTypes.CHAR, 0, "char"); //$NON-NLS-1$
			add(CPPBasicDataTypes.CHAR, SIGNED, "signed char", "char signed"); //$NON-NLS-1$ //$NON-NLS-2$
			add(CPPBasicDataTypes.CHAR, UNSIGNED, "unsigned char", "char unsigned"); //$NON-NLS-1$ //$NON-NLS-2$
			add(CPPBasicDataTypes.DOUBLE, 0, "double"); //$NON-NLS-1$
			add(CPPBasicDataTypes.DOUBLE, LONG, "long double"); //$NON-NLS-1$
			add(CPPBasicDataTypes.FLOAT, 0, "float"); //$NON-NLS-1$
			add(CPPBasicDataTypes.FLOAT, LONG, "long float"); //$NON-NLS-1$
			addInt(0, "int"); //$NON-NLS-1$
			// A bare "signed" or "unsigned" means int.
			addInt(SIGNED, "signed", "signed int", "int signed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addInt(UNSIGNED, "unsigned", "unsigned int", "int unsigned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addInt(SHORT, "short", "short int", "int short"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addInt(SHORT | SIGNED, "signed short", "short signed"); //$NON-NLS-1$ //$NON-NLS-2$
			addInt(SHORT | UNSIGNED, "unsigned short", "short unsigned"); //$NON-NLS-1$ //$NON-NLS-2$
			addInt(LONG, "long", "long int", "int long"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addInt(LONG | SIGNED, "signed long", "long signed"); //$NON-NLS-1$ //$NON-NLS-2$
			addInt(LONG | UNSIGNED, "unsigned long", "long unsigned"); //$NON-NLS-1$ //$NON-NLS-2$
			add(CPPBasicDataTypes.VOID, 0, "void"); //$NON-NLS-1$
			add(CPPBasicDataTypes.WCHAR_T, 0, "wchar_t"); //$NON-NLS-1$
			return map;
		}
	}

	protected final Map<String, CPPPrimitiveType> primitives = new PrimitiveMapCreator().create();
	protected final Map<String, CPPPrimitiveType> natives = new HashMap<String, CPPPrimitiveType>();
	protected final Map<CPPDataType, CPPConstType> consts = new HashMap<CPPDataType, CPPConstType>();
	protected final Map<CPPDataType, CPPPointerType> pointers = new HashMap<CPPDataType, CPPPointerType>();
	protected final Map<CPPDataType, CPPReferenceType> references = new HashMap<CPPDataType, CPPReferenceType>();

	/**
	 * Gets existing primitive type or defined native type
	 * 
	 * @param expression Expression for match
	 * @return Found type or null
	 */
	protected CPPPrimitiveType getPrimitiveOrNative(String expression) {
		CPPPrimitiveType type = null;
		if (expression != null) {
			// Built-in primitives win over natives, so a native name can never shadow a primitive
			// spelling.
			if ((type = this.primitives.get(expression)) == null) {
				type = this.natives.get(expression);
			}
		}
		return type;
	}

	/**
	 * Adds or return defined the native type
	 * 
	 * @param nativeType Native typename
	 * @return Instance of primitive type
	 */
	public CPPDataType getNative(String nativeType) {
		// Passing a primitive spelling such as "int" returns the built-in instance and adds
		// nothing to natives.
		CPPPrimitiveType type = getPrimitiveOrNative(nativeType);
		if (type == null) {
			type = CPPFactory.eINSTANCE.createCPPPrimitiveType();
			// Native types get only a name; the basic data type and modifiers stay unset.
			type.setName(nativeType);
			this.natives.put(nativeType, type);
		}
		return type;
	}

	/**
	 * Determines if CPPDataType is constant
	 * 
	 * @param type
	 *            CPPDataType to check
	 * @return <b>True</b> if type is constant
	 */
	public static boolean isConst(CPPDataType type) {
		// Strips arrays, references and volatile until something else is reached. Pointers are not
		// stripped, because a pointer to const is not itself const. Null yields false.
		while (true) {
			if (type instanceof CPPArrayType) {
				type = ((CPPArrayType) type).getBasicType();
			} else if (type instanceof CPPReferenceType) {
				type = ((CPPReferenceType) type).getBasicType();
			} else if (type instanceof CPPVolatileType) {
				type = ((CPPVolatileType) type).getBasicType();
			} else {
				return type instanceof CPPConstType;
			}
		}
	}

	/**
	 * Creates CPPDataType constant from instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @return Type with const modifier
	 */

	public CPPDataType getConst(CPPDataType type) {
		return getConst(type, this.consts);
	}

	/**
	 * Creates CPPDataType with const modifier from instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @param consts
	 *            Map of const types
	 * @return Type with const modifier
	 */
	public CPPDataType getConst(CPPDataType type, Map<CPPDataType, CPPConstType> consts) {
		CPPDataType result;
		// Types that already count as const, such as a reference to const, are returned unchanged
		// rather than wrapped twice.
		if (isConst(type)) {
			result = type;
		} else {
			// Keyed by the type object, so repeated calls for one type return the same const
			// wrapper. The map argument lets a caller keep its own cache.
			CPPConstType constType = consts.get(type);
			if (constType == null) {
				constType = CPPFactory.eINSTANCE.createCPPConstType();
				constType.setBasicType(type);
				consts.put(type, constType);
			}
			result = constType;
		}
		return result;
	}

	/**
	 * Creates CPPDataType pointer to instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @return Type pointer
	 */

	public CPPDataType getPointer(CPPDataType type) {
		return getPointer(type, this.pointers);
	}

	/**
	 * Creates CPPDataType pointer to instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @param pointers
	 *            Map of pointers
	 * @return Type pointer
	 */
	public CPPDataType getPointer(CPPDataType type, Map<CPPDataType, CPPPointerType> pointers) {
		// There is no const check here, so a pointer to a const type is cached separately from a
		// pointer to its base type.
		CPPPointerType pointer = pointers.get(type);
		if (pointer == null) {
			pointer = CPPFactory.eINSTANCE.createCPPPointerType();
			pointer.setBasicType(type);
			pointers.put(type, pointer);
		}
		return pointer;
	}

	/**
	 * Creates CPPDataType reference to instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @return Type reference
	 */

	public CPPDataType getReference(CPPDataType type) {
		return getReference(type, this.references);
	}

	/**
	 * Creates CPPDataType reference to instance
	 * 
	 * @param type
	 *            CPPDataType instance
	 * @param references
	 *            Map of references
	 * @return Type reference
	 */
	public CPPDataType getReference(CPPDataType type, Map<CPPDataType, CPPReferenceType> references) {
		CPPReferenceType reference = references.get(type);
		if (reference == null) {
			reference = CPPFactory.eINSTANCE.createCPPReferenceType();
			reference.setBasicType(type);
			references.put(type, reference);
		}
		return reference;
	}
}
