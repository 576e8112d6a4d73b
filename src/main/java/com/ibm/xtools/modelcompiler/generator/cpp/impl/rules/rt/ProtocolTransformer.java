/*
 * Turns a UML protocol collaboration into a C++ struct holding two nested role classes, Base and
 * Conjugate, each with signal code enums, one accessor method per signal and static protocol and
 * signal descriptors. transform finds the struct registered for the protocol, builds two Role
 * objects from one ProtocolAnalyzer, cross-links them with connect and then calls create on each.
 * connect has to come before create, because outSignal and createDescriptor read the other role's
 * name through the conjugate field. Base takes the analyzer's in signals as its inputs and
 * Conjugate swaps in and out. Header includes are then added for the non-primitive data types of
 * the signals.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.PortOperations;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPTransformerUML;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.DescriptorUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.IncludeOrganizer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.TemplateFormalsGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolAnalyzer.Signal;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt.ProtocolAnalyzer.Signal.Signature;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ProtocolNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.TemplateNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Type;

public class ProtocolTransformer
{
	/**
	 * Implements a signal list built from a given protocol.
	 */

	static final class SignalOrganizer
	{
		final String conjRole;
		final String protocol;
		/**
		 * Keyed by signal name in a TreeMap, so the descriptor array comes out sorted by name
		 * rather than in insertion order, and adding the same name twice keeps only the later
		 * entry.
		 */
		final Map<String, CPPExpression> signals;
		final String superClass;
		final String thisRole;
	
		/**
		 * Constructs an empty signal organizer for the given protocol and role.
		 */
	
		public SignalOrganizer(String superClass, String protocol, String thisRole, String conjRole)
		{
			this.conjRole = conjRole;
			this.protocol = protocol;
			signals = new TreeMap<String, CPPExpression>();
			this.superClass = superClass;
			this.thisRole = thisRole;
		}
	
		/**
		 * Adds a signal to the signal list
		 */
	
		public void addSignal(Signal signal, CPPGenerator generator)
		{
			// The type entry is derived from the first signature type only (see getRTTypeAddress).
			CPPExpression typeAddress = Role.getRTTypeAddress(signal.getSignature(), generator);
			addSignal(signal.name, typeAddress, generator.getFramework());
		}
	
		/**
		 * Adds a signal to the signal list
		 */
	
		public void addSignal(String name, CPPExpression type, CPPFramework framework)
		{
			// Each signal entry is a composite initializer of the signal name string, its type
			// descriptor expression and the name built from protocol, this role and the "rti_"
			// code.
			CPPCompositeExpression desc = CPPFactory.eINSTANCE.createCPPCompositeExpression();
			Collection<CPPExpression> values = desc.getExpressions();
			values.add(framework.getString(name));
			values.add(type);
			values.add(framework.getName(protocol, thisRole, inSignal(name)));
			signals.put(name, desc);
		}
	
		/**
		 * Creates the protocol descriptor.
		 */
	
		public void createDescriptor(CPPCompositeType roleClass, int version, CPPFramework framework)
		{
			CPPFactory factory = CPPFactory.eINSTANCE;
			String name = "rt_class";
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			Collection<CPPExpression> values = init.getExpressions();
			// Initializer order: the superclass's rt_class address, the conjugate role's rt_class
			// address, the protocol name, the version, the signal count and the rt_signals array
			// name. The count is read here, so every addSignal call must come before this method.
			values.add(framework.getAddress(superClass, name));
			values.add(framework.getAddress(protocol, conjRole, name));
			values.add(framework.getString(protocol));
			values.add(framework.getInteger(version));
			values.add(framework.getInteger(signals.size()));
			values.add(framework.getName(protocol, thisRole, "rt_signals"));
			CPPVariable desc = CppModelUtil.newField(roleClass, name);
			desc.setInitialValue(init);
			desc.setStatic(true);
			desc.setType(framework.RTProtocolDescriptor);
			desc.setVisibility(CPPVisibility.PUBLIC);
	
			// A second static field, rt_signals, holds the signal entries in the map's name order
			// and is private to the role class.
			init = factory.createCPPCompositeExpression();
			init.getExpressions().addAll(signals.values());
			desc = CppModelUtil.newField(roleClass, "rt_signals");
			desc.setInitialValue(init);
			desc.setStatic(true);
			desc.setType(framework.RTSignalDescriptorArray);
			desc.setVisibility(CPPVisibility.PRIVATE);
		}	
	}
	
	
	/**
	 * Signals that are inherited and not redefined are skipped, since their types were handled
	 * with the parent protocol. Null types and primitive types get no include, and every other
	 * parameter type of the signature is included in the header.
	 */
	static void createIncludes(CPPGenerator generator, IncludeOrganizer organizer, Collection<Signal> signals)
	{
		for (Signal signal : signals)
		{
			if (signal.isInherited() && !signal.isRedefined())
				continue;
			Signature signature = signal.getSignature();
			for (int i = 0, n = signature.size(); i < n; i++)
			{
				Type t = signature.getType(i);
				if (t == null || t instanceof PrimitiveType)
					continue;
				organizer.addInclude(t, Locations.InHeader);
			}
		}
	}

	/**
	 * Transformation state data.
	 */

	static final class Role
	{
		/**
		 * Set by connect. It stays null until then, and outSignal and createDescriptor dereference
		 * it.
		 */
		Role conjugate;
		final CPPCompositeType container;
		final CPPFactory factory;
		/**
		 * For the Base role these are the analyzer's in signals and for the Conjugate role its out
		 * signals, and outSignals is swapped the same way.
		 */
		final Collection<Signal> inSignals;
		final CPPGenerator generator;
		final Collection<Signal> outSignals;
		final CPPCompositeType role;
		final String roleName;
		final String superClass;
		final String superName;
		
		/**
		 * Only the first signature type is used. No parameters gives the void RT type; a type that
		 * DescriptorUtil finds a descriptor for gives that descriptor; a null type or a type
		 * without a descriptor gives the framework null pointer.
		 */
		public static CPPExpression getRTTypeAddress(Signature signature, CPPGenerator generator)
		{
			if(signature.size() == 0)
				return CppModelUtil.voidRTType;

			Type type = signature.getType(0);
	
			if(type != null)
			{
				CPPExpression descriptor = DescriptorUtil.getDescriptor(type,generator);
				if(descriptor != null)
				{
					return descriptor;
				}
			}
	
			return generator.getFramework().nullPointer;
		}
		
		public Role(CPPGenerator generator, CPPCompositeType container, ProtocolAnalyzer analyzer, boolean base)
		{
			this.generator = generator;
			this.container = container;
			factory = CPPFactory.eINSTANCE;
			if (base)
			{
				roleName = "Base";
				inSignals = analyzer.getInSignals();
				outSignals = analyzer.getOutSignals();
			}
			else
			{
				roleName = "Conjugate";
				inSignals = analyzer.getOutSignals();
				outSignals = analyzer.getInSignals();
			}

			// The nested role class must already exist in the container, as createType creates
			// both roles.
			role = CppModelUtil.findRole(container, base);

			CPPDataType super_ = null;
			String superName = null;
			Collaboration parentProtocol = analyzer.getSuperProtocol();
			
			// A parent protocol counts only if its C++ type is a composite whose matching role can
			// be found; otherwise super_ is reset to null and the root protocol is used below.
			if (parentProtocol != null)
			{
				superName = RTUtils.getTrimmedName(parentProtocol);
				super_ = generator.getTypeManager().findType(parentProtocol);
				if (super_ instanceof CPPCompositeType)
				{
					CPPCompositeType compositeType = (CPPCompositeType)super_;
					super_ = CppModelUtil.findRole(compositeType, base);
				}
				else
					super_ = null;
			}

			if (super_ != null && superName != null)
			{
				// Example: a parent named "P0" seen from the Base role gives superName "P0" and
				// superClass "P0::Base". No inheritance is added on this path.
				this.superName = superName;
				superClass = superName + "::" + roleName;
			}
			else
			{
				// Without a usable parent, the role inherits publicly from the framework's root
				// protocol class, and that class name serves as both superName and superClass.
				super_ = generator.getFramework().RTRootProtocol;
				this.superName = super_.getName();
				superClass = this.superName;
				CPPInheritance inheritance = factory.createCPPInheritance();
				inheritance.setBase(super_);
				inheritance.setVisibility(CPPVisibility.PUBLIC);
				role.getBases().add(inheritance);
			}
					
		}

		/**
		 * Cross-links two subordinate role instances.
		 */

		public void connect(Role conj)
		{
			// Both links are set, so one call connects the pair.
			conjugate = conj;
			conj.conjugate = this;
		}

		/**
		 * Creates all the role elements
		 */

		public void create(int version)
		{
			// Constructor
			CPPConstructor ctor = CppModelUtil.newConstructor(role);
			ctor.setBody(factory.createCPPCompositeStatement());
			// The constructor only forwards to the superclass part, initialized by the superClass
			// name.
			ctor.getPartInitializers().add(CppModelUtil.newPartInitializer(superClass));
			ctor.setInlineKind(CPPInlineKind.OUTSIDE_CLASS);
			ctor.setVisibility(CPPVisibility.PUBLIC);

			// Destructor
			CPPFunction dtor = CppModelUtil.newDestructor(role);
			dtor.setBody(factory.createCPPCompositeStatement());		
			dtor.setInlineKind(CPPInlineKind.OUTSIDE_CLASS);
			dtor.setVisibility(CPPVisibility.PUBLIC);

			// Constants come first, then the in-signal methods, the out-signal methods and the
			// descriptor last.
			createSignalConstants();
			createInSignalMethods();
			createOutSignalMethods();
			createDescriptor(version);
		}

		/**
		 * Creates an API method that is common to both creating send and reply
		 * functions.
		 */

		CPPFunction createAPIMethod(String name)
		{
			CPPFunction method = CppModelUtil.newFunction(role, name);
			method.setInlineKind(CPPInlineKind.OUTSIDE_CLASS);
			method.setVisibility(CPPVisibility.PUBLIC);
			return method;
		}

		void createDescriptor(int version)
		{
			CPPFramework framework = generator.getFramework();
			// The container name is the protocol name, and the conjugate role name is the role the
			// descriptor points to as its partner.
			SignalOrganizer organizer = new SignalOrganizer(superClass, container.getName(), roleName, conjugate.roleName);
			// rtBound and rtUnbound are added with a null type for every role and are counted in
			// the descriptor's signal count. All in signals follow, inherited ones included,
			// unlike method creation, which skips inherited signals that are not redefined.
			organizer.addSignal("rtBound", framework.nullPointer, framework);
			organizer.addSignal("rtUnbound", framework.nullPointer, framework);
			for (Signal signal : inSignals)
				organizer.addSignal(signal, generator);
			organizer.createDescriptor(role, version, framework);
		}

		/**
		 * Creates in signal methods.
		 */

		void createInSignalMethods()
		{
			CPPFramework framework = generator.getFramework();

			for (Signal signal : inSignals)
			{
				if (signal.isInherited() && !signal.isRedefined())
					continue;
				
				String name = signal.name;
				Operation operation = signal.getOperation();
				
				// Signals whose names are not valid C++ identifiers are reported as errors and get
				// no method, though the loop goes on.
				if (!CppNames.isValidIdentifier(name))
				{
					generator.error(operation, ProtocolNLS.BadSignalName);
					continue;
				}
				
				CPPFunctionCall call = factory.createCPPFunctionCall();
				Collection<CPPExpression> actuals = call.getActuals();
				actuals.add(CppModelUtil.thisExpr);
				actuals.add(framework.getExpression(inSignal(name)));
				
				CPPDataType type = framework.RTInSignal;
				// A symmetric signal returns RTSymmetricSignal and also passes the conjugate's
				// code, for example "Conjugate::rti_ping" from the Base role; any other signal
				// returns RTInSignal(this, rti_ping).
				if(signal.isSymmetric())
				{
					type = framework.RTSymmetricSignal;
					actuals.add(framework.getExpression(outSignal(name)));
				}
				
				call.setName(type.getName());
	
				CPPReturn body = factory.createCPPReturn();
				body.setValue(call);
	
				CPPFunction method = createAPIMethod(name);
				generator.setDocumentation(method, true, operation);
				generator.sourceRef(method, operation);
				
				method.setBody(CppModelUtil.newSingletonBlock(body));
				method.setReturnType(type);
			}
		}
		
		static boolean fromRTClassesPackage(Type type)
		{
			// A type without a package is treated as outside RTClasses.
			if(type.getPackage() == null)
			{
				return false;
			}
			
			return "RTClasses".equals(type.getPackage().getName());
		}

		/**
		 * Creates one out signal method.
		 */

		void createOutSignalMethod(String name, Signature signature, Operation operation)
		{
			CPPFramework framework = generator.getFramework();
			CPPTypeManager types = generator.getTypeManager();

			// Picks the data and type arguments by case. No parameter gives a null pointer and the
			// void type with no data parameter. A null code type uses data.data and data.type,
			// with a parameter of type RTTypedValue or RTTypedValue_<native>. A type without a
			// descriptor passes &data with a null type. A native type passes &data with its
			// descriptor. Any other type uses its typed value class.
			CPPDataType returnType = framework.RTOutSignal;
			CPPFunction method = createAPIMethod(name);

			generator.setDocumentation(method, true, operation);
			generator.sourceRef(method, operation);

			CPPExpression dataActual;
			CPPExpression typeActual;
			boolean genRValueRefActual = false;
			
			if (signature.size() == 0)
			{
				dataActual = framework.nullPointer;
				typeActual = CppModelUtil.voidRTType;
			}
			else
			{
				Type codeType = signature.getType(0);
				CPPDataType dataType;

				if (codeType == null)
				{
					dataActual = CppModelUtil.data_data;
					typeActual = CppModelUtil.data_type;
					String nativeType = signature.getNativeType();
					if(nativeType != null)
					{
						dataType = getType("RTTypedValue_" + nativeType);
						// With a native type name given, the rvalue reference argument is added
						// only when the framework targets new C++.
						genRValueRefActual = framework.isNewCPP;
					}
					else
					{
						dataType = getType("RTTypedValue");
					}
				}
				else
				{
					DescriptorUtil.TypeInfo info = new DescriptorUtil.TypeInfo(codeType, generator);
					Type descType = info.getDescriptorType();
					// A descriptor type, when TypeInfo gives one, replaces the code type for the
					// lookups below.
					if(descType != null)
					{
						codeType = descType;
					}
					typeActual = info.getDescriptor();
					if (typeActual == null)
					{
						dataActual = CppModelUtil.amp_data;
						typeActual = framework.nullPointer;
						dataType = types.findType(codeType);
					}
					else if (info.isNativeType())
					{
						dataActual = CppModelUtil.amp_data;
						dataType = getType(codeType.getName());
					}
					else
					{
						dataActual = CppModelUtil.data_data;
						typeActual = CppModelUtil.data_type;						
						// The extra rvalue reference argument needs new C++ and a type either
						// outside the RTClasses package or named RTString.
						genRValueRefActual  = framework.isNewCPP && (!fromRTClassesPackage(codeType) || (codeType.getName().equals("RTString"))); 
						dataType = typedValueType(codeType);
					}
				}

				if (dataType != null)
				{
					// The data parameter is passed as a const reference to the chosen type.
					dataType = types.getConst(dataType);
					dataType = types.getReference(dataType);
					CppModelUtil.newParameter(method, "data", dataType);
				}
			}
			
			CPPFunctionCall call = factory.createCPPFunctionCall();
			call.setName(returnType.getName());
			Collection<CPPExpression> actuals = call.getActuals();
			actuals.add(CppModelUtil.thisExpr);
			actuals.add(framework.getExpression(outSignal(name)));
			actuals.add(dataActual);
			actuals.add(typeActual);
			// The rvalue reference is an optional fifth argument after this, the conjugate's
			// signal code, data and type.
			if(genRValueRefActual)
			{
				 actuals.add(CppModelUtil.data_rValueRef);
			}

			CPPReturn body = factory.createCPPReturn();
			body.setValue(call);

			method.setBody(CppModelUtil.newSingletonBlock(body));
			method.setReturnType(returnType);
		}

		/**
		 * Creates out signal methods.
		 */

		void createOutSignalMethods()
		{
			for (Signal signal : outSignals)
			{
				if (signal.isInherited() && !signal.isRedefined())
					continue;
				
				String name = signal.name;
				Operation operation = signal.getOperation();
				
				if (!CppNames.isValidIdentifier(name))
				{
					generator.error(operation, ProtocolNLS.BadSignalName);
					continue;
				}
				
				Signature signature = signal.getSignature();
				
				// Case by case: a wild signal that is not bidirectional gets a void overload and
				// then, through the call below, a wild one; a wild bidirectional signal gets only
				// the wild method; other bidirectional signals get none; all remaining signals get
				// one method.
				if (signature == Signal.WILD)
				{
					if(!signal.isBidirectional())
					{
						createOutSignalMethod(name, Signal.VOID, operation);
					}					
				}
				else if(signal.isBidirectional())
				{
					continue;
				}

				createOutSignalMethod(name, signature, operation);
			}
		}

		/**
		 * Creates signal constants.
		 */

		void createSignalConstants()
		{
			Collection<CPPEnumLiteral> literals = null;

			String name = null;

			// Inherited signals are skipped here even when redefined, because their codes already
			// come from the parent's enum.
			for (Signal signal : inSignals)
			{
				if (signal.isInherited() || !CppNames.isValidIdentifier(signal.name))
					continue;

				CPPEnumLiteral literal = factory.createCPPEnumLiteral();
				// The enum is made only when the first literal is found, so a role with no new
				// signals gets no RTInEvents or RTOutEvents enum. Base names it RTInEvents and
				// Conjugate RTOutEvents.
				if(literals == null)
				{
					CPPEnum codes = factory.createCPPEnum();
					if(roleName.equals("Base"))
					{						
						codes.setName("RTInEvents");
					}
					if(roleName.equals("Conjugate"))
					{						
						codes.setName("RTOutEvents");
					}					
					codes.setInBody(false);
					codes.setOwnerType(role);
					codes.setVisibility(CPPVisibility.PUBLIC);
					literals = codes.getLiterals();
					// Only the first literal gets an explicit value; later ones follow it one by
					// one in C++. Example: parent "P0" with new signals a and b gives rti_a =
					// rtiLast_P0 + 1, then rti_b.
					literal.setValue("rtiLast_" + superName + " + 1");
				}
				
				name = inSignal(signal.name);
				literal.setName(name);
				literals.add(literal);
			}
			
			// The protected rtiLast_<protocol> marker equals the last new code, or the parent's
			// marker when nothing was added, so a derived protocol can continue numbering after
			// it. With the example above, rtiLast_P1 = rti_b.
			CPPEnumLiteral literal = factory.createCPPEnumLiteral();
			literal.setName("rtiLast_" + container.getName());
			if(name != null)
			{
				literal.setValue(name);
			}
			else
			{
				literal.setValue("rtiLast_" + superName);
			}
			CPPEnum codes = factory.createCPPEnum();
			codes.setInBody(false);
			codes.setOwnerType(role);
			codes.getLiterals().add(literal);
			codes.setVisibility(CPPVisibility.PROTECTED);
		}

		CPPDataType getType(String name)
		{
			return generator.getTypeManager().getNative(name);
		}

		String outSignal(String name)
		{
			// Example: in the Base role, outSignal("ping") gives "Conjugate::rti_ping".
			return conjugate.roleName + "::" + inSignal(name);
		}
		
		/**
		 * Returns a type, defining it if necessary, based on the given type.
		 */

		CPPDataType typedValueType(Type type)
		{
			// Typed value types are cached per UML type in the type manager, so each type's native
			// name is built once and later calls get the same object.
			CPPTypeManager types = generator.getTypeManager();
			CPPDataType typedValueType = types.findTypedValueType(type);
			if (typedValueType == null)
			{
				StringBuilder buffer = new StringBuilder();
				// Non-primitive types get their qualifiers written before the name, while
				// primitive types get just RTTypedValue_<name>.
				if(!(type instanceof PrimitiveType))
				{
					DescriptorUtil.writeQualifiers(buffer, type);
				}
				buffer.append("RTTypedValue_").append(type.getName());
				typedValueType = types.getNative(buffer.toString());
				types.defineTypedValueType(type, typedValueType);
			}
			return typedValueType;
		}
	}

	/**
	 * Creates an empty role class nested in the given container.
	 */

	static void createRole(CPPCompositeType container, String roleName)
	{
		// An empty public class nested in the container, filled in later by Role.create.
		CPPCompositeType role = CPPFactory.eINSTANCE.createCPPCompositeType();
		role.setName(roleName);
		role.setOwnerType(container);
		role.setVisibility(CPPVisibility.PUBLIC);
	}

	/**
	 * Creates an empty port interface type for the given collaboration.
	 */

	public static CPPDataType createType(CPPGenerator generator, Collaboration protocol)
	{
		CPPFactory factory = CPPFactory.eINSTANCE;

		// Only the outer type and its two roles are made here; transform later sets the kind to
		// struct and adds members.
		CPPCompositeType type = factory.createCPPCompositeType();
		type.setName(RTUtils.getTrimmedName(protocol));

		generator.sourceRef(type, protocol);

		createRole(type, "Base");
		createRole(type, "Conjugate");		
		
		return type;
	}

	/**
	 * Finds the port class for the given interface given a particular level of
	 * conjugation.
	 */

	public static CPPDataType findPortType(Collaboration protocol, boolean base, CPPTypeManager types)
	{
		// Returns null when the protocol has no composite C++ type.
		CPPDataType dataType = types.findType(protocol);
		if (dataType instanceof CPPCompositeType)
		{
			CPPCompositeType container = (CPPCompositeType) dataType;
			return CppModelUtil.findRole(container, base);
		}
		return null;
	}

	/**
	 * Finds the port class for the given interface based on the conjugation level
	 * of the interface.
	 */

	public static CPPDataType findPortType(Interface portType, CPPTypeManager types)
	{
		Element owner = portType.getOwner();
		
		// Returns null for an interface whose owner is not a protocol container or has no protocol
		// collaboration.
		if (!RTUtils.isProtocolContainer(owner))
			return null;
		
		Collaboration protocol = RTUtils.getProtocolCollaboration(owner);
		
		if (protocol == null)
			return null;
		
		// The interface whose name equals the protocol name, compared null-safely, maps to Base;
		// any other maps to Conjugate.
		boolean base = UML2Util.safeEquals(portType.getName(), protocol.getName());
		return findPortType(protocol, base, types);
	}

	/**
	 * Finds the port class for the given port based on the type of the port
	 * as seen from the named element context and the conjugation of the port.
	 */
	
	public static CPPDataType findPortType(Port port, NamedElement context, CPPTypeManager typeManager)
	{
		// The port type is taken as redefined in the given context, and a port that is not
		// conjugated maps to the Base role.
		Type portType = RedefPropertyUtil.getType(port, context);
		CPPDataType cppType = typeManager.findType(portType);
		
		if (cppType instanceof CPPCompositeType)
		{
			CPPCompositeType container = (CPPCompositeType) cppType;
			return CppModelUtil.findRole(container, ! PortOperations.isConjugated(port));
		}
		
		return null;
	}
	
	/**
	 * Returns a mangled name for the given signal event and port type.
	 */

	public static String getSignalName(Port port, String eventName)
	{
		// Example: a conjugated port typed by "P" and event "e" gives "P::Conjugate::rti_e". An
		// untyped port gives a name starting with "::".
		StringBuilder name = new StringBuilder();
		Type type = port.getType();
		if (type != null)
			name.append(RTUtils.getTrimmedName(type));
		name.append("::");
		name.append(PortOperations.isConjugated(port) ? "Conjugate" : "Base");
		name.append("::");
		name.append(inSignal(eventName));
		return name.toString();
	}

	/**
	 * Prefix shared by the enum literals, descriptor names and signal method arguments.
	 */
	static String inSignal(String name)
	{
		return "rti_".concat(name);
	}

	CPPCompositeType findType(CPPGenerator generator, Collaboration protocol)
	{
		String name = RTUtils.getTrimmedName(protocol);
		// An invalid protocol name is reported and stops the transform; the cast expects
		// createType's composite type.
		if (!CppNames.isValidIdentifier(name))
		{
			generator.error(protocol, ProtocolNLS.BadName);
			return null;
		}
		return (CPPCompositeType) generator.getTypeManager().findType(protocol);
	}

	/**
	 * Transforms the protocol.
	 */

	public static void transform(Collaboration protocol, CPPContext context, CPPTransformerUML transformer)
	{
		new ProtocolTransformer(protocol, context, transformer).transform();
	}

	/**
	 * The transformer that created this transformer.
	 */

	final CPPTransformerUML transformer;

	/**
	 * The generator processing the model.
	 */
	final CPPGenerator generator;

	/**
	 * The protocol being transformed.
	 */
	final Collaboration protocol;

	/**
	 * Supplies the generator and the include organizer used by transform.
	 */
	final CPPContext context;

	/**
	 * Constructs a new transformer.
	 */

	ProtocolTransformer(Collaboration protocol, CPPContext context, CPPTransformerUML transformer)
	{
		this.transformer = transformer;
		this.generator = context.getGenerator();
		this.protocol = protocol;
		this.context = context;
	}

	/**
	 * Transforms the protocol.
	 */

	void transform()
	{
		CPPCompositeType type = findType(generator, protocol);
		// Nothing is generated when the protocol name is invalid.
		if (type == null)
			return;

		CppPropertyAccessor accessor = generator.newPropertyAccessor(protocol);
		ProtocolAnalyzer analyzer = new ProtocolAnalyzer(generator, protocol);

		// Template formals only cause a warning; the protocol is still generated without them.
		if (TemplateFormalsGenerator.hasTemplateFormals(protocol))
			generator.warning(protocol, TemplateNLS.Protocol);

		// The container is set before members are added to the type.
		transformer.setContainer(type, protocol, context);
		
		generator.setDocumentation(type, true, protocol);
		type.setKind(CPPCompositeTypeKind.STRUCT);

		Role base = new Role(generator, type, analyzer, true);
		Role conj = new Role(generator, type, analyzer, false);
		base.connect(conj);

		int version = accessor.getVersion();
		base.create(version);
		conj.create(version);

		IncludeOrganizer organizer = context.organizer;
		// Includes come from both the in and out signal lists, since each role uses both.
		createIncludes(generator, organizer, analyzer.getInSignals());
		createIncludes(generator, organizer, analyzer.getOutSignals());

		transformer.addPrefaceAndEnding(accessor, context);
	}
}
