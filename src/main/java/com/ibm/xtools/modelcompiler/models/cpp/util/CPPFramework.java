/*
 * Builds one set of C++ types, expressions and parameters for a code generator, for one C++
 * standard and one clang-tidy setting. Types come from a CPPTypeMaps as native, const, pointer,
 * reference and array forms. Runtime names and generated-code variables are held as raw
 * expressions, and fixed parameters are built once. The constructor fills the remaining final
 * fields in a fixed order, because later fields are derived from earlier ones and from the two
 * caches. Raw expressions and string literals are interned by text in two separate maps. Factory
 * methods wrap the cached expressions into statements, case labels and switch statements, and
 * small helpers adapt attributes and cast style to the chosen standard.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.modelcompiler.models.cpp.types.CPPTypeMaps;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class CPPFramework
	{
		/**
		 * Builds a parameter through CppModelUtil with null as its first argument. Only the
		 * constructor calls it, for the fixed parameters.
		 */
		private static CPPFunctionParameter newParm(String name,
				CPPDataType type)
			{
				return CppModelUtil.newParameter(null, name, type);
			}

		//
		// C++ 11+ Attributes
		//
		// @formatter:off
		public final String deprecated = "deprecated"; //$NON-NLS-1$
		public final String nodiscard = "nodiscard"; //$NON-NLS-1$
		/**
		 * Added by setMaybeUnused only when clang-tidy compliance is on and the standard is 17 or
		 * later.
		 */
		public final String maybe_unused = "maybe_unused"; //$NON-NLS-1$
		public final String noexcept = "noexcept"; //$NON-NLS-1$
		
		// RTS FUNCTIONS
		public final CPPExpression RTEnumerated_decode;
		public final CPPExpression RTEnumerated_encode;
		public final CPPExpression RTNumberConstant;
		public final CPPExpression RTabstract_copy;
		public final CPPExpression RTabstract_move;
		public final CPPExpression RTabstract_init;
		public final CPPExpression RTenum_decode;
		public final CPPExpression RTenum_encode;
		public final CPPExpression RTnop_destroy;
		public final CPPExpression RTstruct_decode;
		public final CPPExpression RTstruct_encode;

		public final String type_parameter_name;

		// RTGEN FUNCTIONS
		private final CPPExpression processHistory;
		private final CPPExpression rtgTransitionBegin;
		private final CPPExpression rtgTransitionEnd;
		private final CPPExpression unexpectedMessage;
		private final CPPExpression unexpectedState;
		private final CPPExpression exitState;

		// RTGEN VALUES
		public final CPPExpression Behavior_forInit;
		public final CPPExpression Behavior_msg_data;
		public final CPPExpression Behavior_msg_sap;
		public final CPPExpression Behavior_msg_sap__NOLINT;
		public final CPPExpression stateIndex;
		public final CPPExpression Behavior_forIncr;
		public final CPPExpression Behavior_portIndex;
		public final CPPExpression Behavior_rtg_parent_state;
		public final CPPExpression signalIndex;
		public final CPPExpression Behavior_getCurrentState;
		
		public final String rtport_parameter_name;
		// RTGEN PARAMETERS
		public final CPPFunctionParameter Behavior_portIndexParm;
		public final CPPFunctionParameter Behavior_signalIndexParm;
		public final CPPFunctionParameter Capsule_ctor_ref;
		public final CPPFunctionParameter Capsule_ctor_rts;
		
		public final String index_parameter_name;
		
		public final CPPFunctionParameter Follow_compId;
		public final CPPFunctionParameter Follow_end;
		public final CPPFunctionParameter Follow_index;
		public final CPPFunctionParameter Follow_portId;

		// LITERALS
		public final CPPExpression nullPointer;
		public final CPPExpression nullPointer_abstractCapsule;
		public final CPPExpression nullPointer_noDefaultConstructor;

		// TYPES
		public final CPPDataType CHAR;
		public final CPPDataType CharConst;
		public final CPPDataType INT;
		public final CPPDataType PCVOID;
		public final CPPDataType PVOID;
		public final CPPDataType VOID;
		public final CPPDataType BOOL;

		public final CPPDataType RTDefaultActorFactory;
		public final CPPDataType RTDefaultActorFactory_NoCreate;
		public final CPPDataType RTActor;
		public final CPPDataType RTActor_class;
		public final CPPDataType RTActorClass;
		public final CPPDataType RTActorCreator;
		public final CPPDataType RTActorRef;
		public final CPPDataType RTBindingEnd;
		public final CPPDataType RTBindingDescriptor;
		public final CPPDataType RTComponentDescriptor;
		public final CPPDataType RTController;
		public final CPPDataType RTCopyFunction;
		public final CPPDataType RTMoveFunction;
		public final CPPDataType RTDebugger;
		public final CPPDataType RTDecodeFunction;
		public final CPPDataType RTDestroyFunction;
		public final CPPDataType RTEncodeFunction;
		public final CPPDataType RTFieldDescriptor;
		public final CPPDataType RTFieldOffset;
		public final CPPDataType RTInSignal;
		public final CPPDataType RTInterfaceDescriptor;
		public final CPPDataType RTInitFunction;
		public final CPPDataType RTLocalBindingDescriptor;
		public final CPPDataType RTNumberFunction;
		public final CPPDataType RTObject_class;
		public final CPPDataType RTOutSignal;
		public final CPPDataType RTPortDescriptor;
		public final CPPDataType RTProtocol;
		public final CPPDataType RTProtocolDescriptor;
		public final CPPDataType RTRelayDescriptor;
		public final CPPDataType RTRootProtocol;
		public final CPPDataType RTSignalDescriptor;
		public final CPPDataType RTStateId;
		public final CPPDataType RTSuperAccessFunction;
		public final CPPDataType RTSymmetricSignal;
		public final CPPDataType RTSystemDescriptor;
		public final CPPDataType RTThread;
		public final CPPDataType RTTypeInstaller;
		public final CPPDataType RTTypeModifier;
		public final CPPDataType RTVersionId;

		public final String modifier_parameter_name;


		// ARRAYS
		public final CPPDataType RTBindingDescriptorArray;
		public final CPPDataType RTComponentDescriptorArray;
		public final CPPDataType RTFieldDescriptorArray;
		public final CPPDataType RTInterfaceDescriptorArray;
		public final CPPDataType RTLocalBindingDescriptorArray;
		public final CPPDataType RTPortDescriptorArray;
		public final CPPDataType RTRelayDescriptorArray;
		public final CPPDataType RTSignalDescriptorArray;
		public final CPPDataType RTStateIdArray;
		public final CPPDataType StringArray;

		// PTRS-REFS
		public final CPPDataType RTActorPtr;
		public final CPPDataType RTActorRefPtr;
		public final CPPDataType RTControllerPtr;
		public final CPPDataType RTDebuggerPtr;
		public final CPPDataType RTDecodingPtr;
		public final CPPDataType RTEncodingPtr;
		public final CPPDataType RTObject_classPtr;
		public final CPPDataType RTProtocolPtr;
		public final CPPDataType RTStateIdConst;
		public final CPPDataType RTThreadPtr;
		public final CPPDataType StringConst;
		
		// REFERENCES
		public final CPPDataType istreamRef;
		public final CPPDataType ostreamRef;
		public final CPPDataType RTBindingEndRef;

		// @formatter:on

		public final boolean isNewCPP;
		/**
		 * Effective standard after -1 is replaced by 17; setMaybeUnused and castStyle read it.
		 */
		public final int cppCodeStandard;
		public final boolean codeComplianceClangTidy;

		/**
		 * Suffixes for generated code lines. They are empty strings when compliance is off, so
		 * appending them then adds nothing.
		 */
		public final String NOLINT_bugprone_sizeof_expression;
		public final String NOLINT_google_explicit_constructor;
		public final String NOLINT_misc_use_anonymous_namespace;

		/**
		 * Interns raw expressions by their exact source text; only getExpression fills it.
		 */
		private final Map<String, CPPExpression> literals;
		/**
		 * Kept apart from literals, so the raw text abc and the quoted literal "abc" never share
		 * an entry.
		 */
		private final Map<String, CPPExpression> strings;

		protected final CPPTypeMaps typeMaps;

		public CPPFramework(CPPTypeMaps tm, int cppCodeStandard, boolean codeComplianceClangTidy) 
		{
			// Delegates with a target runtime version of 9999, which is at least 7109, so
			// unhandledMessage becomes the generated call for unexpected messages.
			this(tm, cppCodeStandard, codeComplianceClangTidy, 9999);
		}

		public CPPFramework(CPPTypeMaps tm, int cppCodeStd, boolean codeComplianceClangTidy, int targetRTSVersion)
			{
				// Must be set before the first constType(String) call below, since that call goes
				// through getCPPType and typeMaps.
				typeMaps = tm;
				// -1 selects the default standard 17, and any other value is kept as given; e.g.
				// 14 stays 14 and makes isNewCPP true.
				this.cppCodeStandard = (cppCodeStd == -1) ? 17 : cppCodeStd;
				isNewCPP = cppCodeStandard >= 11;
				this.codeComplianceClangTidy = codeComplianceClangTidy;

				// Both caches must exist before the first getExpression or getString call further
				// down.
				literals = new HashMap<String, CPPExpression>();
				strings = new HashMap<String, CPPExpression>();

				// Basic types come first, because CharConst, PVOID, PCVOID and the string types
				// are built from them.
				CHAR = tm.getNative("char"); //$NON-NLS-1$
				CharConst = tm.getConst(CHAR);
				INT = tm.getNative("int"); //$NON-NLS-1$
				VOID = tm.getNative("void"); //$NON-NLS-1$
				PVOID = tm.getPointer(VOID);
				PCVOID = tm.getPointer(tm.getConst(VOID));
				BOOL = tm.getNative("bool"); //$NON-NLS-1$

				// RTGEN
				processHistory = CppModelUtil.newFunctionCall("processHistory"); //$NON-NLS-1$
				rtgTransitionBegin = CppModelUtil
					.newFunctionCall("rtgTransitionBegin"); //$NON-NLS-1$
				rtgTransitionEnd = CppModelUtil.newFunctionCall("rtgTransitionEnd"); //$NON-NLS-1$
				// Example: a target of 7108 generates unexpectedMessage, while 7109 or the default
				// 9999 generates unhandledMessage.
				unexpectedMessage = CppModelUtil.newFunctionCall(
					targetRTSVersion >= 7109 ? "unhandledMessage" : "unexpectedMessage"); //$NON-NLS-1$
				unexpectedState = CppModelUtil.newFunctionCall("unexpectedState"); //$NON-NLS-1$

				// RTS
				RTDefaultActorFactory = tm.getNative("RTDefaultActorFactory"); //$NON-NLS-1$
				RTDefaultActorFactory_NoCreate = tm
					.getNative("RTDefaultActorFactory_NoCreate"); //$NON-NLS-1$
				RTActor = tm.getNative("RTActor"); //$NON-NLS-1$
				// Descriptor-like types are const versions of the native type obtained through
				// constType(String); the others are plain native types.
				RTActor_class = constType("RTActor_class"); //$NON-NLS-1$
				RTActorClass = constType("RTActorClass"); //$NON-NLS-1$
				RTActorCreator = tm.getNative("RTActorCreator"); //$NON-NLS-1$
				RTActorRef = tm.getNative("RTActorRef"); //$NON-NLS-1$
				RTBindingEnd = tm.getNative("RTBindingEnd"); //$NON-NLS-1$
				RTBindingDescriptor = constType("RTBindingDescriptor"); //$NON-NLS-1$
				RTComponentDescriptor = constType("RTComponentDescriptor"); //$NON-NLS-1$
				RTController = tm.getNative("RTController"); //$NON-NLS-1$
				RTCopyFunction = tm.getNative("RTCopyFunction"); //$NON-NLS-1$
				RTMoveFunction = tm.getNative("RTMoveFunction"); //$NON-NLS-1$
				RTDebugger = tm.getNative("RTDebugger"); //$NON-NLS-1$
				RTDecodeFunction = tm.getNative("RTDecodeFunction"); //$NON-NLS-1$
				RTDestroyFunction = tm.getNative("RTDestroyFunction"); //$NON-NLS-1$
				RTEncodeFunction = tm.getNative("RTEncodeFunction"); //$NON-NLS-1$
				RTFieldDescriptor = constType("RTFieldDescriptor"); //$NON-NLS-1$
				RTFieldOffset = tm.getNative("RTFieldOffset"); //$NON-NLS-1$
				RTInSignal = tm.getNative("RTInSignal"); //$NON-NLS-1$
				RTInterfaceDescriptor = constType("RTInterfaceDescriptor"); //$NON-NLS-1$
				RTInitFunction = tm.getNative("RTInitFunction"); //$NON-NLS-1$
				RTLocalBindingDescriptor = constType("RTLocalBindingDescriptor"); //$NON-NLS-1$
				RTNumberFunction = tm.getNative("RTNumberFunction"); //$NON-NLS-1$
				RTObject_class = constType("RTObject_class"); //$NON-NLS-1$
				RTOutSignal = tm.getNative("RTOutSignal"); //$NON-NLS-1$
				RTPortDescriptor = constType("RTPortDescriptor"); //$NON-NLS-1$
				RTProtocol = tm.getNative("RTProtocol"); //$NON-NLS-1$
				RTProtocolDescriptor = constType("RTProtocolDescriptor"); //$NON-NLS-1$
				RTRelayDescriptor = constType("RTRelayDescriptor"); //$NON-NLS-1$
				RTRootProtocol = tm.getNative("RTRootProtocol"); //$NON-NLS-1$
				RTSignalDescriptor = constType("RTSignalDescriptor"); //$NON-NLS-1$
				RTStateId = tm.getNative("RTStateId"); //$NON-NLS-1$
				RTSuperAccessFunction = tm.getNative("RTSuperAccessFunction"); //$NON-NLS-1$
				RTSymmetricSignal = tm.getNative("RTSymmetricSignal"); //$NON-NLS-1$
				RTSystemDescriptor = constType("RTSystemDescriptor"); //$NON-NLS-1$
				RTThread = tm.getNative("RTThread"); //$NON-NLS-1$
				RTTypeInstaller = tm.getNative("RTTypeInstaller"); //$NON-NLS-1$
				RTTypeModifier = constType("RTTypeModifier"); //$NON-NLS-1$
				RTVersionId = tm.getNative("RTVersionId"); //$NON-NLS-1$

				// RTS ARRAYS
				RTBindingDescriptorArray = CppModelUtil.newArrayType(
					RTBindingDescriptor, null);
				// Like the line before, each array's element is the already-const descriptor type
				// assigned above, so these assignments must stay after those.
				RTComponentDescriptorArray = CppModelUtil.newArrayType(
					RTComponentDescriptor, null);
				RTFieldDescriptorArray = CppModelUtil.newArrayType(
					RTFieldDescriptor, null);
				RTInterfaceDescriptorArray = CppModelUtil.newArrayType(
					RTInterfaceDescriptor, null);
				RTLocalBindingDescriptorArray = CppModelUtil.newArrayType(
					RTLocalBindingDescriptor, null);
				RTPortDescriptorArray = CppModelUtil.newArrayType(
					RTPortDescriptor, null);
				RTRelayDescriptorArray = CppModelUtil.newArrayType(
					RTRelayDescriptor, null);
				RTSignalDescriptorArray = CppModelUtil.newArrayType(
					RTSignalDescriptor, null);
				// State ids and char pointers are plain types, so const is added here. StringArray
				// elements are const pointers to const char.
				RTStateIdArray = CppModelUtil.newArrayType(
					tm.getConst(RTStateId), null);
				StringArray = CppModelUtil.newArrayType(
					tm.getConst(tm.getPointer(CharConst)), null);

				// RTS POINTERS
				RTActorPtr = tm.getPointer(RTActor);
				RTActorRefPtr = tm.getPointer(RTActorRef);
				RTControllerPtr = tm.getPointer(RTController);
				RTDebuggerPtr = tm.getPointer(RTDebugger);
				RTDecodingPtr = tm.getPointer(tm.getNative("RTDecoding")); //$NON-NLS-1$
				RTEncodingPtr = tm.getPointer(tm.getNative("RTEncoding")); //$NON-NLS-1$
				RTObject_classPtr = tm.getPointer(RTObject_class);
				RTProtocolPtr = tm.getPointer(RTProtocol);
				RTStateIdConst= tm.getConst(RTStateId);
				RTThreadPtr = tm.getPointer(RTThread);

				// A const pointer to const char, the same shape as a StringArray element.
				StringConst = tm.getConst(tm.getPointer(CharConst));

				// REFERENCES
				istreamRef = tm.getReference(tm.getNative("istream")); //$NON-NLS-1$
				ostreamRef = tm.getReference(tm.getNative("ostream")); //$NON-NLS-1$
				RTBindingEndRef = tm.getReference(RTBindingEnd);

				// RTGEN
				Behavior_rtg_parent_state = getExpression("rtg_parent_state"); //$NON-NLS-1$
				exitState = CppModelUtil.newFunctionCall("exitState", //$NON-NLS-1$
					Behavior_rtg_parent_state);
				// Together with Behavior_forInit, these give the init and step parts of a loop.
				// The loop starts at getCurrentState() and moves stateIndex through
				// rtg_parent_state, read at one below the current value.
				Behavior_forIncr = getExpression("stateIndex = rtg_parent_state[ stateIndex - 1 ]"); //$NON-NLS-1$
				Behavior_forInit = getExpression("int stateIndex = getCurrentState()"); //$NON-NLS-1$
				Behavior_getCurrentState = getExpression("getCurrentState()"); //$NON-NLS-1$
				Behavior_msg_data = getExpression("msg->data"); //$NON-NLS-1$
				Behavior_msg_sap = getExpression("msg->sap()"); //$NON-NLS-1$
				if ( codeComplianceClangTidy ) {
					Behavior_msg_sap__NOLINT = getExpression("msg->sap() /* NOLINT(cppcoreguidelines-pro-type-static-cast-downcast) */"); //$NON-NLS-1$
					if ( this.cppCodeStandard < 17 ) {
						type_parameter_name = "type /* NOLINT(misc-unused-parameters) */"; //$NON-NLS-1$
						rtport_parameter_name = "rtport /* NOLINT(misc-unused-parameters) */"; //$NON-NLS-1$
						modifier_parameter_name = "modifier /* NOLINT(misc-unused-parameters) */"; //$NON-NLS-1$
						index_parameter_name = "index /* NOLINT(misc-unused-parameters) */"; //$NON-NLS-1$
					} else {
						type_parameter_name = "type"; //$NON-NLS-1$
						rtport_parameter_name = "rtport"; //$NON-NLS-1$
						modifier_parameter_name = "modifier"; //$NON-NLS-1$
						index_parameter_name = "index"; //$NON-NLS-1$
					}
					NOLINT_bugprone_sizeof_expression = " // NOLINT(bugprone-sizeof-expression)"; //$NON-NLS-1$
					NOLINT_google_explicit_constructor = " /* NOLINT(google-explicit-constructor) */"; //$NON-NLS-1$
					NOLINT_misc_use_anonymous_namespace = " /* NOLINT(misc-use-anonymous-namespace) */"; //$NON-NLS-1$
				} else {
					Behavior_msg_sap__NOLINT = Behavior_msg_sap;
					type_parameter_name = "type"; //$NON-NLS-1$
					rtport_parameter_name = "rtport"; //$NON-NLS-1$
					modifier_parameter_name = "modifier"; //$NON-NLS-1$
					index_parameter_name = "index"; //$NON-NLS-1$
					NOLINT_bugprone_sizeof_expression = ""; //$NON-NLS-1$
					NOLINT_google_explicit_constructor = ""; //$NON-NLS-1$
					NOLINT_misc_use_anonymous_namespace = ""; //$NON-NLS-1$
				}
				
				Behavior_portIndex = getExpression("portIndex"); //$NON-NLS-1$
				signalIndex = getExpression("signalIndex"); //$NON-NLS-1$
				stateIndex = getExpression("stateIndex"); //$NON-NLS-1$

				// Example: standard 11 or the default 17 gives nullptr, and an explicit 3 gives 0.
				// The commented variants are cache entries separate from the plain one.
				if ( isNewCPP ) {
					nullPointer = getExpression("nullptr"); //$NON-NLS-1$
					nullPointer_abstractCapsule = getExpression("nullptr /*abstract capsule*/"); //$NON-NLS-1$
					nullPointer_noDefaultConstructor = getExpression("nullptr /*no default capsule constructor*/"); //$NON-NLS-1$
				} else {
					nullPointer = getExpression("0"); //$NON-NLS-1$
					nullPointer_abstractCapsule = getExpression("0 /*abstract capsule*/"); //$NON-NLS-1$
					nullPointer_noDefaultConstructor = getExpression("0 /*no default capsule constructor*/"); //$NON-NLS-1$
				}

				// Runtime helper names are held as bare name expressions rather than as function
				// calls.
				RTEnumerated_decode = getExpression("RTEnumerated_decode"); //$NON-NLS-1$
				RTEnumerated_encode = getExpression("RTEnumerated_encode"); //$NON-NLS-1$
				RTNumberConstant = getExpression("RTNumberConstant"); //$NON-NLS-1$
				RTabstract_copy = getExpression("RTabstract_copy"); //$NON-NLS-1$
				RTabstract_move = getExpression("RTabstract_move"); //$NON-NLS-1$
				RTabstract_init = getExpression("RTabstract_init"); //$NON-NLS-1$
				RTenum_decode = getExpression("RTenum_decode"); //$NON-NLS-1$
				RTenum_encode = getExpression("RTenum_encode"); //$NON-NLS-1$
				RTnop_destroy = getExpression("RTnop_destroy"); //$NON-NLS-1$
				RTstruct_decode = getExpression("RTstruct_decode"); //$NON-NLS-1$
				RTstruct_encode = getExpression("RTstruct_encode"); //$NON-NLS-1$

				// Parameters are built last because they need INT, RTActorRefPtr, RTControllerPtr
				// and RTBindingEndRef from above.
				Behavior_portIndexParm = newParm("portIndex", INT); //$NON-NLS-1$
				Behavior_signalIndexParm = newParm("signalIndex", INT); //$NON-NLS-1$

				Capsule_ctor_ref = newParm("rtg_ref", RTActorRefPtr); //$NON-NLS-1$
				Capsule_ctor_rts = newParm("rtg_rts", RTControllerPtr); //$NON-NLS-1$

				Follow_compId = newParm("rtg_compId", INT); //$NON-NLS-1$
				Follow_end = newParm("rtg_end", RTBindingEndRef); //$NON-NLS-1$
				Follow_portId = newParm("rtg_portId", INT); //$NON-NLS-1$
				Follow_index = newParm("rtg_repIndex", INT); //$NON-NLS-1$
			}

		/**
		 * Goes through the same cache as getInteger, so newCase(3) and getInteger(3) share the
		 * expression for 3. Each call still creates a new label.
		 */
		public CPPCaseLabel newCase(int value)
			{
				return newCase(Integer.toString(value));
			}

		/**
		 * The name is used as raw text, so qualified names or whole expressions pass through
		 * unchanged.
		 */
		public CPPCaseLabel newCase(String name)
			{
				final CPPCaseLabel c = CPPFactory.eINSTANCE.createCPPCaseLabel();
				c.setExpression(getExpression(name));
				return c;
			}

		/**
		 * Each call wraps the stored exitState(rtg_parent_state) call in a new expression
		 * statement. processHistory, rtgTransitionBegin, rtgTransitionEnd, unexpectedMessage and
		 * unexpectedState below work the same way.
		 */
		public CPPStatement exitState()
			{
				return CppModelUtil.newExpressionStatement(exitState);
			}

		public CPPExpression getAddress(String name)
			{
				return getExpression("&".concat(name)); //$NON-NLS-1$
			}

		/**
		 * The & is put once, in front of the whole qualified name: getAddress("Cap", "rtg_init")
		 * gives &Cap::rtg_init. With no qualifiers it returns the same cached expression as
		 * getAddress(name).
		 */
		public CPPExpression getAddress(String name, String... qualifiers)
			{
				StringBuilder sb = new StringBuilder();
				sb.append('&').append(name);
				for ( String q : qualifiers ) {
					sb.append("::").append(q); //$NON-NLS-1$
				}
				return getExpression(sb.toString());
			}

		/**
		 * Returns the cached expression for the exact text if one is present; otherwise it creates
		 * a raw expression and stores it. Texts that differ only in spacing get separate entries.
		 */
		public CPPExpression getExpression(String s)
			{
				CPPExpression lit = literals.get(s);
				if ( lit == null ) {
					lit = CppModelUtil.newRawExpr(s);
					literals.put(s, lit);
				}
				return lit;
			}

		/**
		 * Produces the raw text true or false, cached like any other expression.
		 */
		public CPPExpression getBoolean(boolean v)
			{
				return getExpression(Boolean.toString(v));
			}

		public CPPExpression getInteger(int v)
			{
				return getExpression(Integer.toString(v));
			}

		/**
		 * Joins the parts with :: in argument order; e.g. getName("A", "B", "C") gives A::B::C.
		 */
		public CPPExpression getName(String name, String... qualifiers)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(name);
				for ( String q : qualifiers ) {
					sb.append("::").append(q); //$NON-NLS-1$
				}
				return getExpression(sb.toString());
			}

		/**
		 * null is treated as the empty string, so null and "" map to one cached literal.
		 */
		public CPPExpression getString(String str)
			{
				if ( str == null ) {
					str = ""; //$NON-NLS-1$
				}
				CPPExpression lit = strings.get(str);
				if ( lit == null ) {
					lit = CppModelUtil.newStringLiteral(str);
					strings.put(str, lit);
				}
				return lit;
			}

		public CPPStatement processHistory()
			{
				return CppModelUtil.newExpressionStatement(processHistory);
			}

		public CPPStatement rtgTransitionBegin()
			{
				return CppModelUtil.newExpressionStatement(rtgTransitionBegin);
			}

		public CPPStatement rtgTransitionEnd()
			{
				return CppModelUtil.newExpressionStatement(rtgTransitionEnd);
			}

		/**
		 * Both switches use the stored signalIndex or stateIndex expression from the constructor
		 * as their condition.
		 */
		public CPPSwitchStatement signalSwitch()
			{
				return CppModelUtil.newSwitchStatement(signalIndex);
			}

		public CPPSwitchStatement stateSwitch()
			{
				return CppModelUtil.newSwitchStatement(stateIndex);
			}

		public CPPStatement unexpectedMessage()
			{
				return CppModelUtil.newExpressionStatement(unexpectedMessage);
			}

		public CPPStatement unexpectedState()
			{
				return CppModelUtil.newExpressionStatement(unexpectedState);
			}

		/**
		 * The capsule argument is not read, so every capsule gets RTActor here. The two factory
		 * methods below likewise return fixed types.
		 */
		public CPPDataType defaultActorBase(EObject capsule)
			{
				return RTActor;
			}

		public CPPDataType defaultRTActorFactory(EObject capsule)
			{
				return RTDefaultActorFactory;
			}

		public CPPDataType defaultRTActorFactory_NoCreate(EObject capsule)
			{
				return RTDefaultActorFactory_NoCreate;
			}

		/**
		 * Looks the name up through typeMaps, the same CPPTypeMaps the constructor used for its
		 * native types.
		 */
		public CPPDataType getCPPType(String nativeTypeName)
			{
				return typeMaps.getNative(nativeTypeName);
			}

		public CPPDataType refType(CPPDataType type)
			{
				return typeMaps.getReference(type);
			}

		public CPPDataType pointerType(CPPDataType type)
			{
				return typeMaps.getPointer(type);
			}

		public CPPDataType constType(CPPDataType type)
			{
				return typeMaps.getConst(type);
			}

		/**
		 * The constructor uses this for the const descriptor types, so typeMaps must already be
		 * set.
		 */
		public CPPDataType constType(String nativeTypeName)
			{
				final CPPDataType cppType = getCPPType(nativeTypeName);
				return typeMaps.getConst(cppType);
			}

		/**
		 * Applies const first and then the reference, so T becomes a reference to const T.
		 */
		public CPPDataType constRefType(CPPDataType type)
			{
				return typeMaps.getReference(typeMaps.getConst(type));
			}

		public void setMaybeUnused(CPPNamedNode namedNode)
			{
				if ( codeComplianceClangTidy && cppCodeStandard >= 17 ) {
					namedNode.getAttributes().add(maybe_unused);
				}
			}

		
		/**
		 * Below standard 10, any requested style is replaced by LEGACY. For example, a standard of
		 * 3 gives LEGACY, while 11 or the default 17 returns cs as passed.
		 */
		public CPPCastStyle castStyle(CPPCastStyle cs)
			{
				if ( cppCodeStandard < 10 ) {
					return CPPCastStyle.LEGACY;
				} else {
					return cs;
				}
			}
	}
