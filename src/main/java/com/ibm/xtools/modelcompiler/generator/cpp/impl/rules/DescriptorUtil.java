/*
 * Works out which C++ type-descriptor expression to use for a UML type during code generation. The
 * TypeInfo constructor follows typedef and alias chains from the given type to the classifier
 * whose descriptor applies, and records the C++ native name it finds on the way. getDescriptor
 * then prefers a built-in descriptor for that native name. Failing that, it uses one the type
 * manager already knows, or builds a qualified "&RTType_" address and registers it so later
 * lookups reuse it. A static table maps native type spellings, in every word order, to built-in
 * descriptor addresses.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Type;

public class DescriptorUtil {

	public static final class TypeInfo {

		/*--------------*
		 | Constructors |
		 *--------------*/

		public TypeInfo(Type type, CPPGenerator generator) {
			this.generator = generator;
			nativeType = null;
			// The hint is read from the type as passed in, not from the typedef target that init
			// may resolve to.
			descHint = generator.newPropertyAccessor(type).getTypeDescriptorHint();

			// init assigns nativeType as a side effect, so its result together with nativeType
			// decides which branch getDescriptor takes.
			typeWithDesc = init(type);
		}

		/*-------*
		 | Class |
		 *-------*/

		private final CPPGenerator generator;

		/*----------------*
		 | Public Methods |
		 *----------------*/

		public CPPExpression getDescriptor() {
			// Null whenever init rejected the type, for example a non-classifier, a template, a
			// non-TargetRTS owner, a Utility stereotype, descriptor generation set to False, or a
			// typedef cycle.
			if (typeWithDesc == null) {
				return null;
			}
			CPPTypeManager types = generator.getTypeManager();
			CPPExpression descriptor;
			if (nativeType != null) {
				// <nativeType> may not be the same as <typeWithDesc.name>!
				// For instance, if <nativeType> is bool, then regardless of what <typeWithDesc> is,
				// we want to use the 'builtin' bool descriptor
				descriptor = getNativeDescriptor(nativeType, generator);
				// With no built-in entry for the native name, a primitive falls back to the type
				// manager's descriptor, and anything else is tried through the hint; if neither
				// applies, the result stays null and nothing is registered.
				if (descriptor == null && typeWithDesc instanceof PrimitiveType) {
					descriptor = types.findTypeDescriptor(typeWithDesc);
				} else if (descriptor == null && descHint != null) {
					descriptor = makeDescriptorFromHint();
				}

			} else {
				// For a type Point owned by a capsule Robot, assuming trimmed names equal the
				// plain names, this builds "&Robot_Actor::RTType_Point".
				descriptor = types.findTypeDescriptor(typeWithDesc);
				if (descriptor == null) {
					StringBuilder buffer = new StringBuilder();
					buffer.append('&');
					writeQualifiers(buffer, typeWithDesc);
					buffer.append("RTType_").append(RTUtils.getTrimmedName(typeWithDesc)); //$NON-NLS-1$
					descriptor = generator.getFramework().getExpression(buffer.toString());
					// Registering the expression means the next call for the same type returns it
					// from findTypeDescriptor instead of rebuilding it.
					types.defineTypeDescriptor(typeWithDesc, descriptor);
				}
			}

			return descriptor;
		}

		private CPPExpression makeDescriptorFromHint() {
			CPPExpression descriptor = null;

			DescriptorHint hint = new DescriptorHint(descHint, generator);

			// Only the four container kinds yield a descriptor, and UNKNOWN returns null; the hint
			// and native name are attached only when a descriptor was produced.
			switch (hint.getSTLKind()) {
			case UNKNOWN:
				break;
			case MAP:
			case SET:
			case LIST:
			case VECTOR:
				descriptor = generateDescriptor();
				if (descriptor != null) {
					DescriptorHint.setHint(descriptor, hint);
					hint.setNativeType(nativeType);
				}
				break;
			}
			return descriptor;
		}

		/**
		 * Uses the same lookup-or-build-and-register steps as the non-native branch of
		 * getDescriptor.
		 */
		private CPPExpression generateDescriptor() {

			CPPExpression descriptor = null;
			CPPTypeManager types = generator.getTypeManager();
			descriptor = types.findTypeDescriptor(typeWithDesc);
			if (descriptor == null) {
				StringBuilder buffer = new StringBuilder();
				buffer.append('&');
				writeQualifiers(buffer, typeWithDesc);
				buffer.append("RTType_").append(RTUtils.getTrimmedName(typeWithDesc)); //$NON-NLS-1$
				descriptor = generator.getFramework().getExpression(buffer.toString());
				types.defineTypeDescriptor(typeWithDesc, descriptor);
			}
			return descriptor;
		}

		public Type getDescriptorType() {
			return typeWithDesc;
		}

		/**
		 * Returns the classifier whose descriptor is used, or <code>null</code> if the type
		 * maps to a native type with a built-in descriptor, is a primitive type, or is not a
		 * classifier.
		 */
		public Classifier getNonPrimitiveDescriptorType() {
			// A built-in native descriptor takes priority, so even a classifier found by init is
			// not reported in that case.
			if (nativeType != null && getNativeDescriptorName(nativeType, generator) != null) {
				return null;
			}
			if (typeWithDesc != null && !(typeWithDesc instanceof PrimitiveType)) {
				if (typeWithDesc instanceof Classifier) {
					return (Classifier) typeWithDesc;
				}
			}
			return null;
		}

		/**
		 * nativeType is non-null only when init ended on a primitive, or on a typedef or alias
		 * whose base the type manager could not resolve, so true here also implies typeWithDesc is
		 * non-null.
		 */
		public boolean isNativeType() {
			if (nativeType != null) {
				return true;
			}
			return false;
		}

		/*------------*
		 | Attributes |
		 *------------*/

		private final String descHint;

		// The native (C++) name of the type, if it is a primitive, typedef or alias type.
		//
		private String nativeType;

		// The type whose descriptor we will use, as determined by init(); null if none.
		//
		private final Type typeWithDesc;

		/*----------------------*
		 | Initialization Logic |
		 *----------------------*/

		private Classifier init(Type type) {

			// The cycle-guard set is created lazily, only once a typedef chain is actually
			// followed.
			Set<Type> active = null;
			while (true) {
				// Reset on every pass, so any rejection or plain-class result leaves nativeType
				// null.
				nativeType = null;
				if (!(type instanceof Classifier)) {
					return null;
				}

				Classifier cls = (Classifier) type;

				CppPropertyAccessor accessor = generator.newPropertyAccessor(cls);

				if (TemplateFormalsGenerator.checkTemplateFormalsForClassifierAndOwners(cls)
						&& !accessor.isAliasType()) {
					return null;
				}

				if (cls instanceof PrimitiveType) {
					nativeType = cls.getName();
					return cls;
				}
				
				Node node = generator.getOwningNode(cls);
				if (node != null && !node.isEnvironment(CppEnvironment.TargetRTS)) {
					return null;
				}
				
				if (UMLRTProfile.hasAppliedStereotype(cls, "Standard::Utility")) {
					return null;
				}

				// False rejects and Manual accepts the classifier as is; any other value falls
				// through to the typedef checks.
				switch (accessor.getClassGenerateDescriptor()) {
				case False:
					return null;
				case Manual:
					return cls;
				}

				if (!accessor.isTypedef() && !accessor.isAliasType()) {
					return cls;
				}

				// A count of 0 keeps following the chain and a count of 5 keeps cls; any other
				// count continues only when a descriptor hint exists, otherwise there is no
				// descriptor.
				switch (accessor.countTypedefBodyOverrides()) {
				case 0:
					break;
				case 5:
					return cls;
				default:
					if (accessor.getTypeDescriptorHint() != null) {
						break;
					}
					return null;
				}

				if (active == null) {
					active = new HashSet<Type>();
				}
				// guard against cyclic typedef chains
				if (!active.add(cls)) {
					return null;
				}

				// The alias name takes precedence over the implementation type.
				if (accessor.isAliasType()) {
					nativeType = accessor.getAliasType();
				} else {
					nativeType = accessor.getImplementationType();
				}

				// For typedef A of class B, the first pass sets nativeType from A and loops on B;
				// an unresolved base keeps A along with its native name.
				Type base = generator.getTypeManager().getBaseType(cls, nativeType);
				if (base == null) {
					return cls;
				}
				type = base;
			}
		}

	}

	/*---------*
	 | Statics |
	 *---------*/

	// Maps native type names (in every word order) to their built-in descriptor addresses.
	private static final Map<String, String> primDesc = new HashMap<String, String>();

	static {
		// Multi-word entries expand to every word order, so "unsigned long int" registers six
		// spellings.
		add("&RTType_bool", "bool");
		add("&RTType_char", "char");
		add("&RTType_RTpchar", "char *");
		add("&RTType_double", "double");
		add("&RTType_float", "float");
		add("&RTType_int", "int");
		add("&RTType_int", "int", "signed");
		add("&RTType_long", "long");
		add("&RTType_long", "long", "int");
		add("&RTType_longdouble", "long", "double");
		add("&RTType_longlong", "long", "long");
		add("&RTType_longlong", "long", "long", "int");
		add("&RTType_unsignedlonglong", "unsigned", "long", "long");
		add("&RTType_unsignedlonglong", "unsigned", "long", "long", "int");
		add("&RTType_short", "short");
		add("&RTType_short", "short", "int");
		add("&RTType_unsigned", "unsigned");
		add("&RTType_unsigned", "unsigned", "int");
		add("&RTType_RTuchar", "unsigned", "char");
		add("&RTType_RTulong", "unsigned", "long");
		add("&RTType_RTulong", "unsigned", "long", "int");
		add("&RTType_RTushort", "unsigned", "short");
		add("&RTType_RTushort", "unsigned", "short", "int");
		add("&RTType_void", "void");
		add("&RTType_RTpvoid", "void *");
		add("&RTType_wchar_t", "wchar_t");
	}

	private static void add(String address, String name) {
		primDesc.put(name, address);
	}

	private static void add(String address, String... names) {
		int count = names.length;
		// The index array and BitSet are sized to the word count and shared by the whole
		// recursion.
		add(address, names, new int[count], 0, new BitSet(count));
	}

	// Registers every permutation of the given words under the same address.
	private static void add(String address, String[] names, int[] indices, int depth,
			BitSet used) {
		// Depth-first permutation: each depth picks an unused word index, and at full depth the
		// chosen words are joined with single spaces. Repeated words such as "long long int" give
		// six orders but only three distinct keys, each put with the same address.
		int length = names.length;
		if (depth < length) {
			for (int index = 0; index < length; index++) {
				if (used.get(index)) {
					continue;
				}
				indices[depth] = index;
				used.set(index);
				add(address, names, indices, depth + 1, used);
				// Clearing the bit lets sibling branches reuse this word at the current depth.
				used.clear(index);
			}
			return;
		}
		StringBuilder name = new StringBuilder();
		for (int index = 0; index < length; index++) {
			if (index != 0) {
				name.append(' ');
			}
			name.append(names[indices[index]]);
		}
		add(address, name.toString());
	}

	// Normalizes whitespace and puts a space before each '*'.
	private static String clean(String type) {
		int length = type.length();
		// Each input character writes at most two slots, a space plus the '*', so twice the length
		// always fits.
		char[] buffer = new char[length * 2];
		int offset = -1;
		for (int index = 0; index < length; index++) {
			char ch = type.charAt(index);
			if (ch == '*') {
				offset++;
				buffer[offset] = ' ';
			} else if (Character.isWhitespace(ch)) {
				ch = ' ';
			}
			offset++;
			buffer[offset] = ch;
		}
		// The second pass collapses runs of spaces; last starts as a space, so leading spaces are
		// dropped. For example "char*" becomes "char *" and "unsigned\t\tint" becomes "unsigned
		// int".
		char last = ' ';
		length = offset + 1;
		offset = -1;
		for (int index = 0; index < length; index++) {
			char ch = buffer[index];
			if (ch != ' ' || last != ' ') {
				offset++;
				buffer[offset] = ch;
				last = ch;
			}
		}
		return new String(buffer, 0, offset + 1);
	}

	public static CPPExpression getDescriptor(Type type, CPPGenerator generator) {
		return new TypeInfo(type, generator).getDescriptor();
	}

	public static CPPExpression getNativeDescriptor(String nativeType, CPPGenerator generator) {
		String address = getNativeDescriptorName(nativeType, generator);
		return address != null ? generator.getFramework().getExpression(address) : null;
	}

	public static String getNativeDescriptorName(String nativeType, CPPGenerator generator) {
		// The exact trimmed spelling is tried first, and only on a miss is the normalized spelling
		// looked up.
		nativeType = nativeType.trim();
		String address = primDesc.get(nativeType);
		if (address == null) {
			nativeType = clean(nativeType);
			address = primDesc.get(nativeType);
		}
		if (address == null) {
			return null;
		}
		return address;
	}

	/**
	 * Because this builds a full TypeInfo, it can define and cache a new descriptor as a side
	 * effect.
	 */
	public static boolean hasDescriptor(Type type, CPPGenerator generator) {
		if (getDescriptor(type, generator) != null) {
			return true;
		}
		return false;
	}

	public static void writeQualifiers(StringBuilder buffer, Type type) {
		// Recursion writes the outermost classifier first, and capsules get "_Actor"; it stops at
		// the first owner that is not a classifier, so packages add no qualifier.
		Element owner = type.getOwner();
		if (owner instanceof Classifier) {
			Classifier cls = (Classifier) owner;
			writeQualifiers(buffer, cls);
			String name = RTUtils.getTrimmedName(cls);
			if (RTUtils.isCapsule(cls)) {
				name += "_Actor";
			}
			buffer.append(name);
			buffer.append("::"); //$NON-NLS-1$
		}
	}
}
