/*
 * Turns a protocol collaboration into incoming and outgoing signal lists. The constructor takes
 * the first implemented interface as the base role and the first used interface as the conjugate
 * role. It collects each role's operations, including those from a single-generalization chain,
 * into Signals through one SignalCollector. It then looks for a super protocol and sets symmetric
 * and bidirectional flags by comparing the two lists in both directions. SignalCache works apart
 * from the analyzer: per interface it maps redefined operations to their redefinitions, so that
 * call events resolve to the most specific operation.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ProtocolNLS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;

public class ProtocolAnalyzer {
	public static final String CONJUGATE_SUFFIX = "~";
	
	public static final class Signal {
		
		/**
		 * Bit flags ORed into flags: F_INHERITED is set by the constructor, F_EXCLUDED by exclude,
		 * F_REDEFINED by redefine, and F_BIDIRECTIONAL and F_SYMMETRIC by computeSymmetric.
		 */
		static final int
			F_BIDIRECTIONAL = 1, F_EXCLUDED = 2, F_INHERITED = 4, F_REDEFINED = 8, F_SYMMETRIC = 16;
		
		/**
		 * The signal's payload types: size 0 for VOID and 1 for every SingleType.
		 */
		public static interface Signature {
			Type getType(int index);
			int size();
			String getNativeType();
		}
		
		/**
		 * equals and hashCode compare only the type and ignore nativeType, so two null-typed
		 * signatures with different native types are equal.
		 */
		static final class SingleType implements Signature {
			public final Type type;
			public String nativeType;
			
			SingleType(Type type) {
				this.type = type;
			}
			
			@Override
			public boolean equals(Object obj) {
				if(obj == this)
					return true;
				if(obj instanceof SingleType) {
					SingleType t = (SingleType) obj;
					if(type != null)
						return type.equals(t.type);
					return t.type == null;
				}
				return false;
			}
			
			@Override
			public Type getType(int index) {
				assert index == 0;
				return type;
			}
			
			@Override
			public int hashCode() {
				return type == null ? 0 : type.hashCode();
			}
			
			@Override
			public int size() {
				return 1;
			}
			
			public void setNativeType(String nativeType) {
				this.nativeType = nativeType;
			}
			
			@Override
			public String getNativeType() {
				return nativeType;
			}
			
		}
		
		/**
		 * VOID carries no data, and getType throws for any index. WILD is an untyped single
		 * parameter. computeSymmetric tests both by identity, so an equal but different
		 * SingleType(null) does not count as WILD.
		 */
		public static final Signature 
			VOID = new Signature() {
				
					@Override
					public Type getType(int index) {
						throw new IllegalArgumentException();
					}
	
					@Override
					public String getNativeType() {
						return null;
					}

					@Override
					public int size() {
						return 0;
					}
				},
	
			WILD = new SingleType(null);
		
		public final String name;

		int flags;

		Operation operation;
		Signature signature;

		
		/**
		 * Marks non-excluded receivers with a VOID or WILD signature as bidirectional when a
		 * non-excluded sender has the same name. It also marks as symmetric every sender, excluded
		 * or not, that shares a name with such a receiver. Example: sender "ping" and a VOID
		 * receiver "ping" make the receiver bidirectional and the sender symmetric.
		 */
		static void computeSymmetric(Collection<Signal> senders, Collection<Signal> receivers) {
			if(senders.isEmpty() || receivers.isEmpty()) return;
			
			Set<String> sigs = new HashSet<String>();
			
			for(Signal signal : senders) {
				if(signal.isExcluded()) continue;
				sigs.add(signal.name);
			}
			
			Set<String> void_sigs = null;
			
			for(Signal signal : receivers) {
				if(signal.isExcluded()) continue;
				Signature sig = signal.signature;
				// Typed signatures, including native-type ones, take no part in either marking.
				if(sig != VOID && sig != WILD)
					continue;
				
				if(sigs.contains(signal.name))
					signal.flags |= F_BIDIRECTIONAL;
				
				if(void_sigs == null)
					void_sigs = new HashSet<String>();
				
				void_sigs.add(signal.name);
				
			}
			
			if(void_sigs != null) {
				for(Signal signal : senders) {
					if(void_sigs.contains(signal.name))
						signal.flags |= F_SYMMETRIC;
				}
			}
		}
		
		/**
		 * Uses the first non-exception IN parameter. The result is VOID for a null operation, a
		 * missing parameter or a primitive named "void". An untyped parameter gives WILD, unless
		 * its native type contains "<", in which case it gets its own null-typed SingleType
		 * carrying that native type. Any other type gives a SingleType.
		 */
		public static Signature extractSignature(Operation operation) {
			if(operation == null) return VOID;
			
			Parameter inParam = null;
			for(Parameter param : operation.getOwnedParameters()) {
				if(param.isException()) continue;
				
				if(param.getDirection() != ParameterDirectionKind.IN_LITERAL)
					continue;
					
				// A second IN parameter ends the loop, keeping the first one.
				if(inParam != null)
					break;
				
				inParam = param;
			}
			if(inParam == null)
				return VOID;
			
			Type type = inParam.getType();
			if(type == null) {
				String nativeType = getNativeType(inParam);
				if(nativeType != null && nativeType.contains("<")) {
					SingleType sigType = new SingleType(null);
					sigType.setNativeType(nativeType);
					return sigType;
				}
				return WILD;
			}
			
			if(type instanceof PrimitiveType && "void".equals(type.getName()))
				return VOID;
			
			return new SingleType( type );
		}
		
		/**
		 * Reads the nativeType attribute of any applied stereotype named
		 * GeneralParameterProperties; the last non-empty value found wins, and the result is null
		 * for non-parameters or when no value is found.
		 */
		private static String getNativeType(TypedElement t) {
			if (!(t instanceof Parameter))
				return null;
			EList<Stereotype> applied = t.getAppliedStereotypes();
			String value = null;
			String generalParameter = "GeneralParameterProperties";
			String nativeType = "nativeType";
			for (Stereotype stereo : applied) {
				if (generalParameter.equals(stereo.getName())) {
					Property prop = stereo.getOwnedAttribute(nativeType, null);
					if (prop != null) {
						String tmp = (String) t.getValue(stereo, nativeType);
						if (tmp != null && tmp.length() > 0) {
							value = tmp;
						}
					}
				}
			}
			return value;
		}
	
		/**
		 * The name is fixed here from the first operation seen; redefine later replaces the
		 * operation and signature but never the name.
		 */
		Signal(Operation operation, boolean inherited) {
			flags = inherited ? F_INHERITED : 0;
			
			name = operation.getName();
			this.operation = operation;
			this.signature = extractSignature( operation );
		}
		
		void exclude() {
			flags |= F_EXCLUDED;
		}

		public Operation getOperation() {
			return operation;
		}

		public Signature getSignature() {
			return signature;
		}

		public boolean isBidirectional() {
			return (flags & F_BIDIRECTIONAL) != 0;
		}
		
		public boolean isExcluded() {
			return (flags & F_EXCLUDED) != 0;
		}
		
		public boolean isInherited() {
			return (flags & F_INHERITED) != 0;
		}
		
		public boolean isRedefined() {
			return (flags & F_REDEFINED) != 0;
		}
		
		public boolean isSymmetric() {
			return (flags & F_SYMMETRIC) != 0;
		}

		void redefine(Operation update) {
			flags |= F_REDEFINED;
			signature = extractSignature( update );
			operation = update;
		}
	}
	
	/**
	 * Gathers an interface's signals, base interfaces first, so that a subinterface redefinition
	 * updates the signal created for its root operation. done stops revisits, originals caches
	 * each operation's root, and signals keeps insertion order. collect clears all three, so one
	 * collector can serve both roles.
	 */
	static final class SignalCollector {
		final Set<Interface> done;
		final CPPGenerator generator;
		final Map<Operation, Operation> originals;
		final Map<Operation, Signal> signals;
		
		/**
		 * True only when more than one non-exception IN parameter exists; a null operation counts
		 * as valid.
		 */
		static boolean invalidParameters(Operation operation)
		{
			if ( operation == null )
				return false;

			int count = 0;
			for ( Parameter parameter : operation.getOwnedParameters() )
			{
				if ( parameter.isException() )
					continue;

				if ( parameter.getDirection() != ParameterDirectionKind.IN_LITERAL )
					continue;

				if ( ++count > 1 )
				{
					return true;
				}
			}
			return false;
		}
		
		public SignalCollector(CPPGenerator generator) {
			done = new HashSet<Interface>();
			this.generator = generator;
			
			originals = new HashMap<Operation, Operation>();
			signals = new LinkedHashMap<Operation, Signal>();
		}
		
		public List<Signal> collect(Interface intf) {
			internalCollect(intf, false);
			// The values are copied before the maps are cleared, so the returned list survives the
			// reset.
			List<Signal> list = new ArrayList<Signal>(signals.values());
			
			done.clear();
			originals.clear();
			signals.clear();
			
			return list;
		}		
		
		/**
		 * An operation that redefines nothing is its own root. With a redefinition, the root comes
		 * from the cache, which holds only operations already visited; this works because base
		 * interfaces are processed first. More than one redefined operation, or an unvisited one,
		 * reports BadRedefine: the first case still uses the first entry, the second falls back to
		 * the operation itself. The result is cached either way.
		 */
		Operation getOriginal(Operation operation) {
			Operation orig = originals.get(operation);
			if(orig == null) {
				List<Operation> orig_ops = operation.getRedefinedOperations();
				
				int count = orig_ops.size();
				if(count == 0) {
					orig = operation;
				} else {
					if(count != 1)
						generator.error(operation, ProtocolNLS.BadRedefine);
					
					orig = originals.get( orig_ops.get(0) );
					
					if(orig == null) {
						generator.error(operation, ProtocolNLS.BadRedefine);
						orig = operation;
					}
				}
				
				originals.put(operation, orig);
			}
			
			return orig;
		}
		
		void internalCollect(Interface intf, boolean inherited) {
			// done.add returns false for an interface already visited, which stops repeated or
			// cyclic traversal.
			if(intf == null || !done.add(intf))
				return;			

			Interface general = getSuperInterface(intf);
			// Recursing first, with inherited set, makes base signals exist before this
			// interface's operations are matched against them.
			internalCollect(general, true);
			
			for(Operation operation : intf.getOwnedOperations())
			{
				// Operations with several IN parameters are reported and get no signal.
				if ( invalidParameters( operation ) )
				{
					String errPrefix = NLS.bind( ProtocolNLS.MultipleParametersNotSupported_Prefix,
							generator.getTargetLanguage() );
					String errMsg = NLS.bind( ProtocolNLS.MultipleParametersNotSupported, intf.getName(), operation.getName() );
					generator.error( operation, errPrefix + " " + errMsg ); //$NON-NLS-1$
					continue;
				}

				Operation root = getOriginal( operation );

				// Example: base operation "a" and sub operation "b" redefining it. Root of "b" is
				// "a", whose signal exists, so "b" replaces its operation and signature unless "b"
				// is excluded. Exclusion is checked only when the signal already exists.
				Signal signal = signals.get( root );
				if ( null == signal )
				{
					signal = new Signal( operation, inherited );
					signals.put( operation, signal );
					continue;
				}

				if ( ExclusionUtil.isExcluded( operation ) )
				{
					signal.exclude();
				}
				else
				{
					signal.redefine( operation );
				}
			}
		}
	}
	
	public static class SignalCache {
		
		/**
		 * Recurses through redefined operations down to leaves that redefine nothing and maps each
		 * leaf to source; intermediate operations are not mapped. Example: C redefines B, which
		 * redefines A, giving only A→C. dups stops cycles, and a source that redefines nothing
		 * maps nothing.
		 */
		static void putRedefinitions(Map<Operation, Operation> map, Operation operation, Operation source, Set<Operation> dups) {
			if(!dups.add(operation))
				return;
			
			List<Operation> redefs = operation.getRedefinedOperations();			
			if(!redefs.isEmpty()) {
				for(Operation op : redefs)
					putRedefinitions(map, op, source, dups);
			} else {
				if(operation == source)
					return;
				
				map.put(operation, source);
			}
		}
		
		final Map<Interface, Map<Operation, Operation>>
			typeMap;

		public SignalCache() {
			typeMap = new HashMap<Interface, Map<Operation,Operation>>();
		}
		
		/**
		 * The map is stored before recursing, so a cyclic generalization returns the partly built
		 * map instead of looping. The superinterface entries are copied first, so this interface's
		 * own redefinitions overwrite them. Empty results are replaced by the shared immutable
		 * empty map.
		 */
		Map<Operation, Operation> add(Interface intf) {
			Map<Operation, Operation> map = typeMap.get(intf);
			if(map == null) {
				
				map = new HashMap<Operation, Operation>();
				typeMap.put(intf, map);
				
				Interface superIntf;
				if( (superIntf = getSuperInterface(intf)) != null )
					map.putAll( add(superIntf) );

				for(Operation op : intf.getOwnedOperations())
					putRedefinitions(map, op, op, new HashSet<Operation>());

				if( map.isEmpty() )
					typeMap.put(intf, map = Collections.emptyMap());
				
				return map;
			}
			
			return map;
		}
		
		/**
		 * When source is not an interface, the call's operation owner is used; with no owner, or
		 * no mapped redefinition, the call's own operation is returned.
		 */
		public Operation getOperation(CallEvent call, Type source) {
			Operation maxOp = call.getOperation();
			
			if( !(source instanceof Interface) ) {
				source = maxOp.getInterface();
				if( source == null )
					return maxOp;
			}
			
			Map<Operation, Operation> map = add( (Interface) source );
			Operation minOp = map.get(maxOp);
			
			if(minOp != null)
				return minOp;
			
			return maxOp;
		}
		
	}
	
	/**
	 * True only when the name is exactly interfaceName followed by "~", for example "P~" for "P";
	 * unnamed interfaces fail.
	 */
	public static boolean checkConjugateName(Interface potentialConjugate,
			String interfaceName) {
		String conjName = potentialConjugate.getName();

		if(conjName == null) { // is unnamed
			return false;
		}

		if (!conjName.startsWith(interfaceName))
			return false;

		String conjSuffix = conjName.substring(interfaceName.length());
		return conjSuffix.equals(CONJUGATE_SUFFIX);
	}
	
	/**
	 * Needs both roles to have one interface parent, both parents owned by the same protocol
	 * container, and a named container. The base parent must carry the container's name and the
	 * conjugate parent that name plus "~". The container's collaboration is then returned as found
	 * by RTUtils.
	 */
	static final Collaboration computeSuper(CPPGenerator generator, Interface basicIntf, Interface confIntf) {
		if(basicIntf == null || confIntf == null)
			return null;
		
		Interface superBasic = getSuperInterface(basicIntf);
		Interface superConf = getSuperInterface(confIntf);

		//cheap tests
		if(superBasic == null && superConf == null)
			return null;

		if(superBasic == null)
			return null;
		if(superConf == null)
			return null;

		//owner has to be a protocol container shared by both super roles
		Element owner = superBasic.getOwner();
		if(!RTUtils.isProtocolContainer(owner))
			return null;
		if(superConf.getOwner() != owner)
			return null;
		org.eclipse.uml2.uml.Package protocolContainer = (org.eclipse.uml2.uml.Package)owner;
		
		//check for collaboration
		Collaboration superProtocol = RTUtils.getProtocolCollaboration(protocolContainer);

		//following mere protocol specification => name must match
		String name = protocolContainer.getName();
		if(name == null)
			return null;

		//super base role name must match the container name
		if(!name.equals( superBasic.getName() ))
			return null;
	
		//conjugate test
		if(!checkConjugateName( superConf, name ))
			return null;

		return superProtocol;
	}
	
	/**
	 * Returns the first implemented interface for the base role and the first used interface for
	 * the conjugate role, or null when the list is empty.
	 */
	static Interface getRole(CPPGenerator generator, Collaboration protocol, boolean first) {
		List<Interface> roles = first ?
			protocol.getImplementedInterfaces() :
				protocol.getUsedInterfaces();
		if(roles != null && !roles.isEmpty())
			return roles.get(0);
		
		return null;
	}
	
	static Interface getSuperInterface(Interface intf) {
		List<Classifier> list = intf.getGenerals();

		switch( list.size() )
		{
		// Only a single interface generalization is used; anything else yields null.
		case 1:
			Classifier gen = list.get( 0 );
			return gen instanceof Interface ? (Interface) gen : null;
		default:
			return null;

		}
	}
	
	/**
	 * inSignals come from the base role and outSignals from the conjugate role.
	 */
	final Collection<Signal> inSignals, outSignals;
	final Collaboration superProtocol;
	
	public ProtocolAnalyzer(CPPGenerator generator, Collaboration collab) {
		SignalCollector collector = new SignalCollector(generator);
		
		Interface basicIntf = getRole(generator, collab, true);
		Interface confIntf = getRole(generator, collab, false);

		inSignals = collector.collect(basicIntf);
		outSignals = collector.collect(confIntf);
		
		superProtocol = computeSuper(generator, basicIntf, confIntf);
		
		// Run both ways so that each list's receivers are checked against the other list's
		// senders.
		Signal.computeSymmetric( inSignals,  outSignals);
		Signal.computeSymmetric( outSignals, inSignals );
	}
	
	public final Collection<Signal> getInSignals() {
		return inSignals;
	}
	
	public final Collection<Signal> getOutSignals() {
		return outSignals;
	}
	
	public final Collaboration getSuperProtocol() {
		return superProtocol;
	}
}
