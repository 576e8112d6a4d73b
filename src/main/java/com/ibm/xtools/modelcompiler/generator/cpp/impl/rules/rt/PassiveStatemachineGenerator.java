package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.SpecialOperationsGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.FinalState;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Vertex;

public class PassiveStatemachineGenerator {

	/**
	 * Returns <code>true</code> if the given machine's context is a passive
	 * class that is generated as a C++ class or struct with a state machine.
	 */
	static boolean canAccept(StateMachine stateMachine, CPPContext context) {
		if (stateMachine == null) {
			return false;
		}

		org.eclipse.uml2.uml.Class umlClass = (org.eclipse.uml2.uml.Class) stateMachine.getContext();
		if (!RTUtils.isPassiveClass(umlClass)) {
			return false;
		}

		CppPropertyAccessor accessor = context.getGenerator().newPropertyAccessor(umlClass);
		// Typedef classes and classes that do not ask for a state machine are skipped, as are
		// class kinds other than class and struct.
		if (!accessor.isTypedef() && accessor.generateStateMachine()) {
			switch (accessor.getClassKind()) {
			case CLASS:
			case STRUCT:
				return true;
			}
		}
		return false;
	}

	/**
	 * Entry point for class code generation. Builds the state machine
	 * implementation of the passive class if the machine is accepted.
	 */
	public static void generate(StateMachine stateMachine, CPPContext context) {
		if (canAccept(stateMachine, context)) {
			new Builder(stateMachine, context).build();
		}
	}

	/**
	 * Returns the CPPFunction associated with the trigger operation.
	 */
	public static CPPFunction getTriggerFunction(CPPGenerator generator, Operation operation) {
		// Returns null when no function was recorded for the operation.
		return (CPPFunction) generator.getModel2ModelCache().get(operation);
	}

	/**
	 * Associates the operation with the corresponding CPP function. An
	 * existing association is kept.
	 */
	public static void setTriggerFunction(CPPGenerator generator, Operation operation,
			CPPFunction function) {
		// The first function recorded for an operation is kept; later ones are ignored.
		generator.getModel2ModelCache().putIfAbsent(operation, function);
	}

	/**
	 * Information passed down and up the region hierarchy during the machine
	 * analysis.
	 */
	static final class AnalysisInfo {

		boolean deepHistory = false;

		boolean hasExitCode = false;

		int exitDepth = 0;

		public AnalysisInfo() {
		}

		/**
		 * hasExitCode is not copied down: each sub-analysis starts with false, so after copyUp it
		 * tells whether this vertex or something nested in it has exit code.
		 */
		public AnalysisInfo copyDown() {
			AnalysisInfo result = new AnalysisInfo();
			result.deepHistory = deepHistory;
			result.exitDepth = exitDepth;
			return result;
		}

		/**
		 * Only the exit-code flag goes up. Deep history goes only down, so every region below a
		 * deep history vertex records history.
		 */
		public void copyUp(AnalysisInfo lower) {
			hasExitCode |= lower.hasExitCode;
		}

		public boolean hasDeepHistory() {
			return deepHistory;
		}

		public boolean hasExitCode() {
			return hasExitCode;
		}

		public int incrementExitDepth() {
			hasExitCode = true;
			return ++exitDepth;
		}

		public void setDeepHistory() {
			deepHistory = true;
		}
	}

	static final class ActionGroup {

		final List<CPPStatement> actions = new ArrayList<CPPStatement>();

		final List<RTState> states = new ArrayList<RTState>(1);

		ActionGroup(RTState first) {
			states.add(first);
		}

		/**
		 * The group's id is that of the state it was created for; other states only share its
		 * case.
		 */
		public int getId() {
			return states.get(0).getId();
		}
	}

	/**
	 * Builds state-dependent behavior(s) for this passive class.
	 */
	static final class Builder {

		/**
		 * Data associated with every operation that has been declared as a
		 * trigger.
		 */
		static class OperationInfo {

			boolean needList = false;
		}

		/** The segment is the first one of the transition chain. */
		static final int CF_FIRST = 0x1;

		/** The segment is the last one of the transition chain. */
		static final int CF_LAST = 0x2;

		/** A return statement is added at the end of the transition chain. */
		static final int CF_RETURN_AT_END = 0x4;

		/** The state variable still has to be set. */
		static final int CF_SET_STATE = 0x8;

		static final String SWITCH_VAR = "rtg_state"; //$NON-NLS-1$

		static final String RTG_STATE_ENTRY = "rtgStateEntry"; //$NON-NLS-1$

		final String bookKeepingClassVar;

		final String bookKeepingStateRef;

		boolean callsHistory = false;

		final boolean codeSyncEnabled;

		final CPPContext context;

		final CPPCompositeType cppClass;

		final CPPFactory factory;

		final CPPFramework framework;

		boolean hasDeepHistory = false;

		boolean hasShallowHistory = false;

		boolean hasClassScopedStateEntry = false;

		CPPDataType listCountType;

		final StateMachine machine;

		int maxExitDepth;

		final CPPGenerator generator;

		CPPDataType stateListType;

		List<RTState> states;

		final CPPTypeManager types;

		final org.eclipse.uml2.uml.Class umlClass;

		Stack<OperationInfo> operationStack = new Stack<OperationInfo>();

		Set<Object> loopChecker;

		public Builder(StateMachine stateMachine, CPPContext context) {
			super();
			this.context = context;
			cppClass = (CPPCompositeType) context.cppNode;
			// For a class named Foo, the member is rtg_state_Foo, the state is rtg_state_Foo.state
			// and history3 of it holds the history of state 3.
			bookKeepingClassVar = "rtg_state_" + cppClass.getName(); //$NON-NLS-1$
			bookKeepingStateRef = bookKeepingClassVar + ".state"; //$NON-NLS-1$

			factory = CPPFactory.eINSTANCE;

			hasDeepHistory = false;
			hasShallowHistory = false;
			hasClassScopedStateEntry = false;

			machine = stateMachine;
			generator = context.getGenerator();
			framework = generator.getFramework();
			types = generator.getTypeManager();
			umlClass = (org.eclipse.uml2.uml.Class) machine.getContext();
			loopChecker = new HashSet<Object>();

			// Code sync is off without an owning node, and on by default when the node does not
			// set the property.
			Node node = generator.getOwningNode(umlClass);
			if (node == null) {
				codeSyncEnabled = false;
			} else {
				codeSyncEnabled = node.getBooleanProperty(
						"com.ibm.xtools.umldt.rt.transform.CodeSyncEnabled", //$NON-NLS-1$
						true);
			}
		}

		/**
		 * Adds a call to the history function if history is indeed recorded at
		 * this state.
		 */
		void addCallHistory(RTState state, boolean isDeep, List<CPPStatement> body) {
			// Nothing is called when the state has no sub-states and no initial or history
			// transitions, since there is nothing to restore.
			if (state.hasStates() || state.hasInitialOrHistory(isDeep)) {
				CPPFunctionCall call = factory.createCPPFunctionCall();
				List<CPPExpression> actuals = call.getActuals();

				call.setName("rtg_history"); //$NON-NLS-1$
				actuals.add(framework.getAddress(historyRef(state)));
				// The extra argument exists only when the machine uses both history kinds,
				// matching the rtg_deep parameter of buildHistorySignature.
				if (hasDeepHistory & hasShallowHistory) {
					actuals.add(framework.getInteger(isDeep ? 1 : 0));
				}
				callsHistory = true;

				body.add(CppModelUtil.newExpressionStatement(call));
			}
		}

		/**
		 * If a state is to be exited, adds the call to the corresponding
		 * function.
		 */
		void addExitState(RTState state, List<CPPStatement> body) {
			// Maybe add the exit action...
			if (state.hasExitCode()) {
				CPPFunctionCall call = factory.createCPPFunctionCall();
				call.setName(state.getExitName());
				body.add(CppModelUtil.newExpressionStatement(call));
			}
		}

		/**
		 * Adds the call to rtg_exit(rtg_list, rtg_count), which exits the
		 * states recorded in the exit list.
		 */
		void addExitToChainState(List<CPPStatement> body) {
			CPPFunctionCall call = factory.createCPPFunctionCall();
			call.setName("rtg_exit"); //$NON-NLS-1$

			List<CPPExpression> actuals = call.getActuals();
			actuals.add(framework.getExpression("rtg_list")); //$NON-NLS-1$
			actuals.add(framework.getExpression("rtg_count")); //$NON-NLS-1$

			body.add(CppModelUtil.newExpressionStatement(call));
			setNeedList(true);
		}

		/** Adds the initialization vars to the body passed in */
		void addInitializers(boolean uses_rtg_list, List<CPPStatement> body) {
			CPPVariable var = newLocalVar(SWITCH_VAR, stateListType, bookKeepingStateRef);
			body.add(var);

			// rtg_list holds at most one entry per nested level with exit code. For example, A
			// with exit code containing B with exit code containing C with exit code gives
			// maxExitDepth 3 and rtg_list[3].
			if (maxExitDepth > 0 && uses_rtg_list) {
				body.add(newLocalVar("rtg_count", listCountType, "0U")); //$NON-NLS-1$ //$NON-NLS-2$

				var = newLocalVar("ATTR_UNUSED rtg_list[" + maxExitDepth + "]", //$NON-NLS-1$ //$NON-NLS-2$
						stateListType, null);
				body.add(var);
			}
		}

		/**
		 * Adds code pointing rtg_memory to the history variable of the given
		 * state.
		 */
		void addressHistory(RTState state, List<CPPStatement> body) {
			CPPBinary assignment = factory.createCPPBinary();
			assignment.setLeft(framework.getExpression("rtg_memory")); //$NON-NLS-1$
			assignment.setOperator("="); //$NON-NLS-1$
			assignment.setRight(framework.getAddress(historyRef(state)));

			body.add(CppModelUtil.newExpressionStatement(assignment));
		}

		/**
		 * Adds the code of a single transition segment and returns the updated
		 * flags.
		 */
		int addSegment(RTTransition segment, List<CPPStatement> body, int flags) {
			TransitionKind kind = segment.getElement().getKind();

			// Internal transitions only run their effect.
			if (kind == TransitionKind.INTERNAL_LITERAL) {
				segment.addEffect(codeSyncEnabled, body, context);
				// An internal transition neither exits nor enters, so all flags except the return
				// request are dropped.
				return flags & CF_RETURN_AT_END;
			}

			// First, exit the nested states of the source and the source
			// state itself.
			RTVertex segmentSource = segment.getSource();
			// Only the first segment of a chain exits the nested states of its source. Their ids
			// are in rtg_list, and afterwards the state variable no longer matches and has to be
			// set.
			if ((flags & CF_FIRST) != 0) {
				// The bit is known to be set, so XOR clears it.
				flags ^= CF_FIRST;
				if (segmentSource.hasStates() && segmentSource.containsExitCode()) {
					addExitToChainState(body);
					flags |= CF_SET_STATE;
				}
			}

			if (segment.isExiting()) {
				addExitState(segment.getSourceState(), body);
				flags |= CF_SET_STATE;
			}

			// Second, add the effect of the segment.
			segment.addEffect(codeSyncEnabled, body, context);

			// Third, add the entering of state blocks
			RTVertex segmentTarget = segment.getTarget();
			RTState targetState;

			if (segmentTarget instanceof RTState) {
				targetState = (RTState) segmentTarget;
			} else {
				// A pseudostate target is resolved to the state that contains it.
				targetState = segmentTarget.getContainer();
			}

			// A final state sets its container state and resets its history
			if (segmentTarget instanceof RTFinalState) {
				addSetState(targetState, body);
				resetHistoryVars(targetState, body);

				return flags & CF_RETURN_AT_END;
			}

			if (segment.isEntering()) {
				// Entering the target state sets the state here
				flags &= ~CF_SET_STATE;

				// The enter function sets the state and history itself.
				if (targetState.hasEntryCode()) {
					CPPFunctionCall call = factory.createCPPFunctionCall();
					call.setName(targetState.getEnterName());
					body.add(CppModelUtil.newExpressionStatement(call));
				} else {
					// On the last segment the state and history are set now. Otherwise only the
					// history is recorded, and the state stays pending for a following segment.
					if ((flags & CF_LAST) != 0) {
						addSetStateAndHistory(targetState, true, body);
					} else {
						addSetStateAndHistory(targetState, false, body);

						// The state variable is set by a following segment.
						flags |= CF_SET_STATE;
					}
				}
			}

			// Fourth, complete the last segment depending on its target
			if ((flags & CF_LAST) != 0) {
				flags ^= CF_LAST;

				if (segmentTarget instanceof RTConnectionPoint
						|| segmentTarget instanceof RTState) {
					// After entering the last target, its init function descends into its
					// sub-states.
					if (segment.isEntering()) {
						if (targetState.hasInitial()) {
							body.add(CppModelUtil.newCallStatement(targetState.getInitName()));
						}
					} else {
						// The target was not entered, but exits left the state variable stale, so
						// it is set to the target.
						if ((flags & CF_SET_STATE) != 0) {
							flags ^= CF_SET_STATE;
							addSetState(targetState, body);
						}
					}
				} else if (segmentTarget instanceof RTDeepHistory) {
					if ((flags & CF_SET_STATE) != 0) {
						flags ^= CF_SET_STATE;
						addSetState(targetState, body);
					}

					addCallHistory(targetState, true, body);
				} else if (segmentTarget instanceof RTShallowHistory) {
					if ((flags & CF_SET_STATE) != 0) {
						flags ^= CF_SET_STATE;
						addSetState(targetState, body);
					}

					addCallHistory(targetState, false, body);
				}
			}

			return flags;
		}

		/**
		 * Assigns the history variable of the state, if it has one.
		 */
		void addSetHistory(RTState state, int value, List<CPPStatement> body) {
			if (state.hasHistoryVar()) {
				body.add(newAssignment(historyRef(state), value));
			}
		}

		void addSetState(RTState state, List<CPPStatement> body) {
			// The generated value is the state id with a U suffix followed by a comment naming the
			// state.
			body.add(newAssignment(bookKeepingStateRef,
					Integer.toString(state.getId()) + "U" + RTUtils.getQualifiedStateComment(state.element))); //$NON-NLS-1$

			// When the class declares an operation named rtgStateEntry, it is called after every
			// state change.
			if (hasClassScopedStateEntry) {
				addClassScopedStateEntry(body);
			}
		}

		/**
		 * Optionally sets the state. If its container has a history variable,
		 * sets it to the id of the state.
		 */
		void addSetStateAndHistory(RTState state, boolean setState, List<CPPStatement> body) {
			RTState container = state.getContainer();
			int id = state.getId();

			if (setState) {
				addSetState(state, body);
			}
			if (container != null) {
				addSetHistory(container, id, body);
			}
		}

		void addClassScopedStateEntry(List<CPPStatement> body) {
			CPPFunctionCall call = factory.createCPPFunctionCall();
			call.setName(RTG_STATE_ENTRY);
			body.add(CppModelUtil.newExpressionStatement(call));
		}

		/**
		 * Adds the code of a transition and the segments following it. Returns
		 * <code>false</code> if a loop through a choice point was detected or
		 * no unguarded continuation was found.
		 */
		boolean addTransition(RTTransition transition, List<RTTransition> previous,
				List<CPPStatement> body, int flags) {
			RTVertex target = transition.getTarget();
			List<RTTransition> outgoing = target.getOutgoing();

			// Choice branches diverge, so the segments collected so far are written once before
			// the branches instead of being repeated in each one.
			if (target instanceof RTChoicePoint) {
				// Add a choice point...
				if (!loopChecker.add(target)) {
					generator.warning(transition.getElement().getOwner(),
							CppTransformNLS.DetectedInfiniteLoopWithTransition);
					return false;
				}

				// The previous segments are added before the choice.
				for (RTTransition prev : previous) {
					flags = addSegment(prev, body, flags);
				}

				// A choice without outgoing transitions ends the chain at this segment.
				if (outgoing.isEmpty()) {
					flags |= CF_LAST;
				}

				flags = addSegment(transition, body, flags);
				// If no unguarded branch follows the choice, the state is
				// set if needed and a return is added.
				if (!addTransitions(outgoing, body, flags | CF_RETURN_AT_END)) {
					if ((flags & CF_SET_STATE) != 0) {
						RTState state = target.getContainer();
						addSetState(state, body);
					}
					body.add(CppModelUtil.newReturn());
				}

				loopChecker.remove(target);
				return true;
			} else if (outgoing.isEmpty()) {
				for (RTTransition prev : previous) {
					flags = addSegment(prev, body, flags);
				}

				flags = addSegment(transition, body, flags | CF_LAST);
				if ((flags & CF_RETURN_AT_END) != 0) {
					body.add(CppModelUtil.newReturn());
				}
				return true;
			}

			// For a junction with outgoing transitions, the segment is only collected, and each
			// branch repeats all collected segments. The element is removed afterwards so sibling
			// branches see the same prefix.
			previous.add(transition);
			boolean result = addTransitions(outgoing, previous, body, flags);
			previous.remove(previous.size() - 1);
			return result;
		}

		/**
		 * Adds the code for a list of transitions. Returns <code>false</code>
		 * if no unguarded transition was added.
		 */
		boolean addTransitions(List<RTTransition> transitions, List<CPPStatement> body, int flags) {
			List<RTTransition> previous = new ArrayList<RTTransition>();
			return addTransitions(transitions, previous, body, flags);
		}

		/**
		 * Adds the code for a list of transitions. Returns <code>false</code>
		 * if no unguarded transition was added.
		 */
		boolean addTransitions(List<RTTransition> transitions, List<RTTransition> previous,
				List<CPPStatement> body, int flags) {
			RTTransition defAction = null;

			// Guarded transitions are written in list order as separate if statements; only the
			// first unguarded one is kept as the default and it is written last.
			for (RTTransition transition : transitions) {
				// If there is a guard on this transition
				String guardText = transition.getGuard();
				if (guardText != null) {
					// Generate a single transition corresponding
					// to the transition tied to the guard
					CPPCompositeStatement guardBody = factory.createCPPCompositeStatement();
					List<CPPStatement> subBody = guardBody.getBody();
					// Each guarded branch returns, so a taken guard never falls through to the
					// following transitions.
					addTransition(transition, previous, subBody, flags | CF_RETURN_AT_END);

					Constraint guard = transition.getElement().getGuard();
					CPPExpression guardExpression = newGuard(guard, guardText);

					CPPConditional conditional = factory.createCPPConditional();
					conditional.setCondition(guardExpression);

					// A single statement becomes the body directly, without braces.
					if (subBody.size() == 1) {
						conditional.setBody(subBody.get(0));
					} else {
						conditional.setBody(guardBody);
					}

					CPPIfStatement ifStatement = factory.createCPPIfStatement();
					ifStatement.getConditionals().add(conditional);
					body.add(ifStatement);
				} else {
					// A single transition without a guard
					if (defAction == null) {
						defAction = transition;
					} else {
						// Further unguarded transitions are unreachable
						if (generator.isValidationRuleEnabled(ICPPGenerator.Option.CHECK_MISSING_OUTGOING_TRANSITION)) {
							generator.getMessageList().report(2,
									transition.getElement(),
									CapsuleNLS.TransitionUnreachable);
						}
					}
				}
			}

			// The unguarded transition is added after the guarded ones
			if (defAction != null) {
				return addTransition(defAction, previous, body, flags);
			}
			return false;
		}

		/**
		 * Adds the segment corresponding to a trigger.
		 */
		boolean addTriggers(List<RTTrigger> triggers, List<CPPStatement> body, int flags) {
			// Triggers whose own constraints form a guard get an if statement each; the others are
			// handed on as one list, where the guard of the transition itself still applies.
			List<RTTransition> noGuards = new ArrayList<RTTransition>(triggers.size());

			for (RTTrigger trigger : triggers) {
				CPPExpression guardExpression = getGuardExpression(trigger);
				RTTransition seqTransition = trigger.getTransition();

				if (guardExpression == null) {
					noGuards.add(seqTransition);
				} else {
					CPPCompositeStatement trueBody = factory.createCPPCompositeStatement();

					CPPConditional conditional = factory.createCPPConditional();
					conditional.setBody(trueBody);
					conditional.setCondition(guardExpression);

					// Generate the if statement
					CPPIfStatement ifStatement = factory.createCPPIfStatement();
					ifStatement.getConditionals().add(conditional);

					// Add the single transition corresponding to
					// the guarded transition
					body.add(ifStatement);
					addTransitions(Collections.singletonList(seqTransition), trueBody.getBody(),
							flags | CF_RETURN_AT_END);
				}
			}

			return addTransitions(noGuards, body, flags);
		}

		boolean findClassScopedStateEntry() {
			for (Operation operation : umlClass.getAllOperations()) {
				if (operation.getName().equals(RTG_STATE_ENTRY)) {
					return true;
				}
			}
			return false;
		}

		boolean analyze() {
			MachineAnalyzer analyzer = new MachineAnalyzer(machine, generator);

			hasDeepHistory = analyzer.hasDeepHistory();
			hasShallowHistory = analyzer.hasShallowHistory();
			hasClassScopedStateEntry = findClassScopedStateEntry();

			maxExitDepth = analyzer.getMaxExitDepth();
			listCountType = unsignedType(maxExitDepth);

			states = analyzer.getStates();
			stateListType = unsignedType(states.size());
			return !analyzer.hasErrors();
		}

		/**
		 * Builds the state-dependent behavior corresponding to this passive
		 * class. Nothing is built if the class owns another state machine or
		 * the machine analysis reports errors.
		 */
		public void build() {
			// Validation...
			for (Behavior behavior : umlClass.getOwnedBehaviors()) {
				if (behavior != machine
						&& behavior instanceof org.eclipse.uml2.uml.StateMachine) {
					generator.error(umlClass, ClassNLS.ClassOneMachine);
					return;
				}
			}

			// Nothing is generated when the analysis reported errors.
			if (!analyze()) {
				return;
			}

			buildEnterExit();

			// Add the state management within the class
			buildNestedClassForCurrentState();

			// Check the initial transitions of the top state
			checkInitialization();

			for (Operation operation : umlClass.getOperations()) {
				if (!RTUtils.isTriggerOperation(operation)) {
					continue;
				}

				// The stack is popped even on failure, so setNeedList and isListNeeded only see
				// the operation being generated.
				try {
					operationStack.push(new OperationInfo());
					buildBehaviour(operation);
				} finally {
					operationStack.pop();
				}
			}
			for (RTState state : states) {
				buildInit(state);
			}
			// callsHistory is set only while behaviors and init functions are generated, so the
			// history function must be built after them.
			if (callsHistory) {
				buildHistory();
			}
		}

		void setNeedList(boolean status) {
			// Outside of an operation, such as during buildEnterExit, the need for the list is not
			// recorded.
			if (operationStack.isEmpty()) {
				return;
			}

			OperationInfo info = operationStack.peek();

			info.needList = status;
		}

		boolean isListNeeded() {
			if (operationStack.isEmpty()) {
				return false;
			}

			OperationInfo info = operationStack.peek();
			if (info.needList) {
				return true;
			}

			return false;
		}

		/**
		 * Builds the state-dependent behavior corresponding to the given
		 * trigger. Nothing is built if the trigger has no associated function.
		 */
		void buildBehaviour(Operation operation) {
			CPPFunction behaviorFunction = getTriggerFunction(generator, operation);
			if (behaviorFunction == null) {
				return;
			}

			boolean needLoop = false;
			CPPExpression listExit = framework
					.getExpression("rtg_list[ rtg_count++ ] = rtg_state"); //$NON-NLS-1$

			// Action groups indexed by state id
			ActionGroup[] stateSwitchMap = new ActionGroup[states.size() + 1];
			// States come in increasing id order, and a container always has a smaller id than its
			// sub-states, so a container's group is already settled when its sub-states look it
			// up.
			for (RTState state : states) {
				// Triggers list for this operation:
				List<RTTrigger> triggers;

				// Choice loop detection works per state, so the set is emptied before each state's
				// triggers are processed.
				loopChecker.clear();

				int containerId = state.getContainerId();

				// Do we have any declared body ?
				triggers = state.getTriggers(operation);

				// We need to generate the body if there are any triggers for
				// the following state, or if the containing state has an
				// action group: otherwise, there is no need to do anything.
				if (triggers.isEmpty()) {
					if (stateSwitchMap[containerId] == null) {
						continue;
					}
				}

				ActionGroup complete = new ActionGroup(state);
				stateSwitchMap[state.getId()] = complete;
				List<CPPStatement> stateSwitchBody = complete.actions;

				// Code generation for current state
				if (!triggers.isEmpty()
						&& addTriggers(triggers, stateSwitchBody,
								CF_FIRST | CF_RETURN_AT_END | CF_SET_STATE)) {
					// An unguarded transition chain always ends in a return, so this state's case
					// never continues with its container.
					continue;
				}

				// Record the state in the exit list if it has exit code
				if (state.hasExitCode()) {
					// Records the current state in the exit list before control moves up to the
					// container, so rtg_exit later runs the exit code innermost first.
					stateSwitchBody.add(CppModelUtil.newExpressionStatement(listExit));
					setNeedList(true);
				}

				if (!stateSwitchBody.isEmpty()) {
					// Id 1 is the top state, which has no container to go on with, so the case
					// ends here.
					if (containerId == 1) {
						// The container is the top state: nothing more to do
						stateSwitchBody.add(CppModelUtil.newReturn());
					} else {
						// Continue with the container state in the next loop
						// iteration
						stateSwitchBody.add(newAssignment(SWITCH_VAR, containerId));
						stateSwitchBody.add(CppModelUtil.newBreak());

						needLoop = true;
					}
				} else {
					// No actions: the state shares the case of the nearest
					// containing group with actions.
					while ((complete = stateSwitchMap[containerId]) != null) {
						if (!complete.actions.isEmpty()) {
							complete.states.add(state);
							break;
						}

						// Walks one level up, from the group's first state to its container.
						containerId = complete.states.get(0).getContainerId();
					}
				}
			}

			CPPSwitchStatement generatedBehavior = CppModelUtil
					.newSwitchStatement(framework.getExpression(SWITCH_VAR));

			List<CPPStatement> stateSwitchBody = generatedBehavior.getBody();
			for (ActionGroup actionGroup : stateSwitchMap) {
				if (actionGroup == null || actionGroup.actions.isEmpty()) {
					continue;
				}

				for (RTState state : actionGroup.states) {
					stateSwitchBody.add(newCase(state));
				}

				// Several states share this case, so rtg_state is reset to the group's own state
				// id; the actions, such as the exit list entry, were built for that state.
				if (actionGroup.states.size() > 1) {
					stateSwitchBody.add(newAssignment(SWITCH_VAR, actionGroup.getId()));
				}

				stateSwitchBody.addAll(actionGroup.actions);
			}

			// If no case was generated, the function body stays empty.
			if (stateSwitchBody.isEmpty()) {
				behaviorFunction.setBody(factory.createCPPCompositeStatement());
			} else {
				// We must surround the current declarations by a for loop if
				// and only if it is necessary.
				stateSwitchBody.add(CppModelUtil.newDefault());
				stateSwitchBody.add(CppModelUtil.newReturn());

				CPPStatement statement = generatedBehavior;

				// A loop is needed if some case continues with its container
				if (needLoop) {
					// No condition is set; the cases leave the loop only through a return, and the
					// default case returns too.
					CPPForLoop loop = factory.createCPPForLoop();
					loop.setBody(CppModelUtil.newSingletonBlock(statement));
					statement = loop;
				}

				CPPCompositeStatement bodyBlock = factory.createCPPCompositeStatement();
				List<CPPStatement> body = bodyBlock.getBody();

				// The rtg_state variable is necessary in any case if we
				// generate the switch statement
				addInitializers(isListNeeded(), body);
				body.add(statement);

				behaviorFunction.setBody(bodyBlock);
			}
		}

		/**
		 * Builds the entering functions of states with a non-empty enter code.
		 */
		void buildEnter(RTState allState) {
			String enterCode = allState.getEnterCode();
			if (enterCode == null) {
				return;
			}

			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
			Behavior enterBehavior = allState.getElement().getEntry();

			// The enter function sets the state and the container's history before running the
			// user code.
			addSetStateAndHistory(allState, true, body);

			// The user code gets its own block scope.
			CPPCompositeStatement subBlock = factory.createCPPCompositeStatement();
			body.add(subBlock);

			CPPUserCode userCode = CppModelUtil.newUserCode(enterCode);
			generator.sourceRef(userCode, enterBehavior);
			subBlock.getBody().add(userCode);

			CPPFunction enterProc = newPrivateMethod(allState.getEnterName(), block);
			generator.sourceRef(enterProc, enterBehavior);
		}

		/**
		 * Builds the enter and exit functions of the states, as well as the
		 * rtg_exit function if any state has exit code.
		 */
		void buildEnterExit() {
			// Each state with exit code adds a case, a call and a break; two more slots hold the
			// default case and its break.
			List<CPPStatement> stateSwitchBody = new ArrayList<CPPStatement>(3 * states.size() + 2);

			for (RTState allState : states) {
				buildEnter(allState);

				CPPFunction exitProc = buildExit(allState);
				if (exitProc == null) {
					continue;
				}

				stateSwitchBody.add(newCase(allState));
				stateSwitchBody.add(CppModelUtil.newCallStatement(exitProc.getName()));
				stateSwitchBody.add(CppModelUtil.newBreak());
			}

			// rtg_exit is generated only when some state has exit code.
			if (stateSwitchBody.isEmpty()) {
				return;
			}

			stateSwitchBody.add(CppModelUtil.newDefault());
			stateSwitchBody.add(CppModelUtil.newBreak());

			CPPSwitchStatement stateSwitch = CppModelUtil.newSwitchStatement(framework
					.getExpression("*rtg_list")); //$NON-NLS-1$
			stateSwitch.getBody().addAll(stateSwitchBody);

			CPPStatement statementLoop = stateSwitch;

			// The rtg_exit function:
			// for (; rtg_count != 0U; --rtg_count, ++rtg_list) {
			// switch (*rtg_list) {
			// case 1U:
			// rtg_exit1();
			// break;
			// default:
			// break;
			// }
			// }

			CPPForLoop statement = factory.createCPPForLoop();
			statement.setCondition(framework.getExpression("rtg_count != 0U")); //$NON-NLS-1$
			statement.setIncrement(framework.getExpression("--rtg_count, ++rtg_list")); //$NON-NLS-1$
			statement.setBody(CppModelUtil.newSingletonBlock(statementLoop));

			CPPFunction exitFunction = newPrivateMethod("rtg_exit", //$NON-NLS-1$
					CppModelUtil.newSingletonBlock(statement));

			CppModelUtil.newParameter(exitFunction, "rtg_list", //$NON-NLS-1$
					types.getPointer(types.getConst(stateListType)));

			CppModelUtil.newParameter(exitFunction, "rtg_count", listCountType); //$NON-NLS-1$

			setNeedList(true);
		}

		/**
		 * Builds the exit function for the given state if it is required, i.e.,
		 * if the state has its own local exit code.
		 */
		CPPFunction buildExit(RTState allState) {
			CPPFunction deleteFunction = null;
			String stateExitCode = allState.getExitCode();
			if (stateExitCode != null) {
				deleteFunction = newUserMethod(allState.getExitName(), stateExitCode, allState
						.getElement().getExit());
			}
			return deleteFunction;
		}

		/** Builds the local history function. */
		void buildHistory() {
			CPPExpression rtg_memoryRef = framework.getExpression("*rtg_memory"); //$NON-NLS-1$
			CPPIfStatement switcher = factory.createCPPIfStatement();
			List<CPPConditional> switchBody = switcher.getConditionals();
			CPPConditional conditional;
			CPPBinary binary;
			CPPCompositeStatement subBlock;

			// *rtg_memory == 0U
			binary = factory.createCPPBinary();
			binary.setLeft(rtg_memoryRef);
			binary.setOperator("=="); //$NON-NLS-1$
			binary.setRight(framework.getExpression("0U")); //$NON-NLS-1$

			subBlock = factory.createCPPCompositeStatement();
			buildHistoryDefault(rtg_memoryRef, subBlock.getBody());

			conditional = factory.createCPPConditional();
			conditional.setBody(subBlock);
			conditional.setCondition(binary);
			switchBody.add(conditional);

			// *rtg_memory != state
			binary = factory.createCPPBinary();
			binary.setLeft(rtg_memoryRef);
			binary.setOperator("!="); //$NON-NLS-1$
			binary.setRight(framework.getExpression(bookKeepingStateRef));

			subBlock = factory.createCPPCompositeStatement();
			buildHistoryMemory(rtg_memoryRef, subBlock.getBody());

			conditional = factory.createCPPConditional();
			conditional.setBody(subBlock);
			conditional.setCondition(binary);
			switchBody.add(conditional);

			CPPStatement statement = switcher;
			// With deep history, each pass restores one level and points rtg_memory at the next
			// nested history variable; the else branch and the trailing breaks leave the loop.
			if (hasDeepHistory) {
				// Deep history is restored level by level within a loop
				switcher.setElse(CppModelUtil.newSingletonBlock(CppModelUtil.newBreak()));

				CPPForLoop forLoop = factory.createCPPForLoop();
				forLoop.setBody(CppModelUtil.newSingletonBlock(switcher));
				statement = forLoop;
			}

			CPPFunction historyFunction = buildHistorySignature();

			// Now set the body of the functions
			historyFunction.setBody(CppModelUtil.newSingletonBlock(statement));
		}

		/**
		 * Builds the part of the rtg_history function used when no history has
		 * been saved yet.
		 */
		void buildHistoryDefault(CPPExpression rtg_memoryRef, List<CPPStatement> body) {
			CPPExpression rtg_stateRef = framework.getExpression(bookKeepingStateRef);
			CPPBinary binary;
			CPPStatement statement;

			// *rtg_memory = state
			binary = factory.createCPPBinary();
			binary.setLeft(rtg_memoryRef);
			binary.setOperator("="); //$NON-NLS-1$
			binary.setRight(rtg_stateRef);
			body.add(CppModelUtil.newExpressionStatement(binary));

			// switch (state) ...
			CPPSwitchStatement switchStatement = CppModelUtil.newSwitchStatement(rtg_stateRef);

			// Add switch statement
			List<CPPStatement> new_body = switchStatement.getBody();

			for (RTState state : states) {
				List<RTTransition> deepTransitions = state.getDeepHistory();
				List<RTTransition> shallowTransitions = state.getShallowHistory();
				boolean shallowAdded = false;

				// States without initial or history transitions need no case
				if (!state.hasInitial() && deepTransitions.isEmpty() && shallowTransitions.isEmpty()) {
					continue;
				}

				new_body.add(newCase(state));

				if (!deepTransitions.isEmpty()) {
					// Without shallow history the function has no rtg_deep parameter, so deep
					// default transitions are added without a condition.
					if (!hasShallowHistory) {
						shallowAdded = addTransitions(deepTransitions, new_body, 0);
					} else {
						// The deep history transitions are only taken when
						// rtg_deep != 0
						CPPCompositeStatement new_block = factory.createCPPCompositeStatement();

						binary = factory.createCPPBinary();
						binary.setLeft(framework.getExpression("rtg_deep")); //$NON-NLS-1$
						binary.setOperator("!="); //$NON-NLS-1$
						binary.setRight(framework.getExpression("0")); //$NON-NLS-1$

						CPPConditional condition = factory.createCPPConditional();
						condition.setBody(new_block);
						condition.setCondition(binary);

						CPPIfStatement new_if = factory.createCPPIfStatement();
						new_if.getConditionals().add(condition);
						new_body.add(new_if);
						List<CPPStatement> ifBody = new_block.getBody();

						// When no unguarded deep default was added, the break ends this case.
						if (!addTransitions(deepTransitions, ifBody, 0)) {
							statement = CppModelUtil.newBreak();
							ifBody.add(statement);
						}
					}
				}
				if (!shallowTransitions.isEmpty()) {
					shallowAdded |= addTransitions(shallowTransitions, new_body, 0);
				}
				// When no unguarded default history transition was added, the state's init
				// function runs instead.
				if (!shallowAdded) {
					new_body.add(CppModelUtil.newCallStatement(state.getInitName()));
				}

				statement = CppModelUtil.newBreak();
				new_body.add(statement);
			}

			if (!new_body.isEmpty()) {
				new_body.add(CppModelUtil.newDefault());

				statement = CppModelUtil.newBreak();
				new_body.add(statement);

				statement = switchStatement;
				body.add(statement);
			}

			// Leave the enclosing loop:
			if (hasDeepHistory) {
				statement = CppModelUtil.newBreak();
				body.add(statement);
			}
		}

		/**
		 * Builds the rtg_history function when there is a memory recorded.
		 */
		void buildHistoryMemory(CPPExpression rtg_memoryRef, List<CPPStatement> body) {
			CPPExpression rtg_stateRef = framework.getExpression(bookKeepingStateRef);
			CPPStatement statement;
			CPPBinary binary;

			// state = *rtg_memory
			binary = factory.createCPPBinary();
			binary.setLeft(rtg_stateRef);
			binary.setOperator("="); //$NON-NLS-1$
			binary.setRight(rtg_memoryRef);
			body.add(CppModelUtil.newExpressionStatement(binary));

			// switch (*rtg_memory)...
			CPPSwitchStatement stateSwitch = CppModelUtil.newSwitchStatement(rtg_memoryRef);

			List<CPPStatement> stateSwitchBody = stateSwitch.getBody();
			boolean codeWasGenerated;

			for (RTState state : states) {
				codeWasGenerated = state.hasEntryCode();

				// We write the memory restoring code if there is a memory
				// variable for this state, associated with the deep history.
				codeWasGenerated |= hasDeepHistory && state.hasHistoryVar();

				if (!codeWasGenerated) {
					continue;
				}

				stateSwitchBody.add(newCase(state));

				if (state.hasEntryCode()) {
					statement = CppModelUtil.newCallStatement(state.getEnterName());
					stateSwitchBody.add(statement);
				}
				if (hasDeepHistory && state.hasHistoryVar()) {
					addressHistory(state, stateSwitchBody);
				}

				statement = CppModelUtil.newBreak();
				stateSwitchBody.add(statement);
			}

			// So let's add the switch statement if there is something inside...
			if (!stateSwitchBody.isEmpty()) {
				stateSwitchBody.add(CppModelUtil.newDefault());

				statement = CppModelUtil.newBreak();
				stateSwitchBody.add(statement);

				statement = stateSwitch;
				body.add(statement);
			}

			// When both kinds exist, a shallow call stops after one level.
			if (hasDeepHistory & hasShallowHistory) {
				// if (rtg_deep == 0) break;
				binary = factory.createCPPBinary();
				binary.setLeft(framework.getExpression("rtg_deep")); //$NON-NLS-1$
				binary.setOperator("=="); //$NON-NLS-1$
				binary.setRight(framework.getExpression("0")); //$NON-NLS-1$

				CPPConditional cppConditional = factory.createCPPConditional();
				cppConditional.setBody(CppModelUtil.newBreak());
				cppConditional.setCondition(binary);

				CPPIfStatement cppIf = factory.createCPPIfStatement();
				cppIf.getConditionals().add(cppConditional);

				statement = cppIf;
				body.add(statement);
			}
		}

		/**
		 * Builds the signature of the rtg_history() function with an empty
		 * body.
		 */
		CPPFunction buildHistorySignature() {
			CPPFunction function;
			function = CppModelUtil.newFunction(cppClass, "rtg_history"); //$NON-NLS-1$
			function.setBody(factory.createCPPCompositeStatement());
			function.setReturnType(framework.VOID);
			function.setVisibility(CPPVisibility.PRIVATE);

			// rtg_memory type depends on the number of states
			CppModelUtil.newParameter(function, "rtg_memory", //$NON-NLS-1$
					types.getPointer(stateListType));

			if (hasDeepHistory & hasShallowHistory) {
				CppModelUtil.newParameter(function, "rtg_deep", framework.INT); //$NON-NLS-1$
			}

			return function;
		}

		/**
		 * Generates the behavior corresponding to the initial transitions from
		 * the given state. Nothing is generated for a state other than the top
		 * state without initial transitions.
		 */
		void buildInit(RTState source) {
			List<RTTransition> initials = source.getInitials();
			if (initials.isEmpty()) {
				// The top state always gets an init function.
				if (source.getId() != 1) {
					return;
				}
			}

			CPPCompositeStatement typedef = factory.createCPPCompositeStatement();
			addTransitions(initials, typedef.getBody(), 0);

			CPPFunction getType = newPrivateMethod(source.getInitName(), typedef);

			// The top state's init function is called from the default
			// constructor, if there is one
			if (source.getId() == 1) {
				CPPConstructor cons = SpecialOperationsGenerator.DefaultConstructorExt
						.get(context.cppNode);
				// Without a default constructor, nothing calls the top state's init function
				// automatically.
				if (cons != null) {
					typedef = cons.getBody();
					typedef.getBody().add(CppModelUtil.newCallStatement(getType.getName()));
				}
			}
		}

		/**
		 * Generates the nested struct holding the current state and the
		 * history variables, and the member of that type.
		 */
		void buildNestedClassForCurrentState() {

			CPPCompositeType stateType = factory.createCPPCompositeType();
			stateType.setKind(CPPCompositeTypeKind.STRUCT);
			stateType.setName("RTState_" + cppClass.getName()); //$NON-NLS-1$
			stateType.setOwnerType(cppClass);

			// Now we will add a default constructor and a default destructor
			CPPConstructor constructor = CppModelUtil.newConstructor(stateType);
			constructor.setBody(factory.createCPPCompositeStatement());
			constructor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			constructor.setVisibility(CPPVisibility.PUBLIC);

			CPPFunction destructor = CppModelUtil.newDestructor(stateType);
			destructor.setBody(factory.createCPPCompositeStatement());
			destructor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			destructor.setVisibility(CPPVisibility.PUBLIC);

			// Add a single variable:
			CPPVariable state = factory.createCPPVariable();
			state.setName("state"); //$NON-NLS-1$
			state.setOwnerType(stateType);
			state.setType(stateListType);
			state.setVisibility(CPPVisibility.PUBLIC);

			// Add fields for the history variables of the states
			List<CPPPartInitializer> initializers = constructor.getPartInitializers();
			// The state member starts at a statically known id when possible, otherwise at 1, the
			// top state, whose init function then sets it.
			initializers.add(CppModelUtil.newPartInitializer("state", //$NON-NLS-1$
					framework.getExpression(getInitialStateId() + "U"))); //$NON-NLS-1$

			CPPVariable memory;
			CPPExpression zero = framework.getExpression("0U"); //$NON-NLS-1$
			for (RTState current : states) {
				if (current.hasHistoryVar()) {
					memory = factory.createCPPVariable();
					memory.setName("history" + current.getId()); //$NON-NLS-1$
					// 0 means no history recorded yet.
					memory.setInitialValue(zero);
					memory.setOwnerType(stateType);
					memory.setType(stateListType);
					memory.setVisibility(CPPVisibility.PUBLIC);

					initializers.add(CppModelUtil.newPartInitializer(memory.getName(), zero));
				}
			}

			// Create a member for storing the state. Name depends on the
			// class name
			CPPVariable stateVar = factory.createCPPVariable();
			stateVar.setName(bookKeepingClassVar);
			stateVar.setOwnerType(cppClass);
			stateVar.setType(stateType);
		}

		/**
		 * Checks that the top state has an unguarded initial transition, if
		 * it has initial transitions or sub-states.
		 */
		void checkInitialization() {
			// The top state is always first in the states list.
			RTState topState = states.get(0);
			List<RTTransition> initians = topState.getInitials();
			if (!initians.isEmpty()) {
				// When initial pseudo-state exists, it must define
				// at least one unguarded transition...
				for (RTTransition init : initians) {
					if (init.getGuard() == null) {
						return;
					}
				}

				generator.error(machine, CapsuleNLS.MachineConditionalInit);
				return;
			}

			// Only the top state exists, so no initial transition is needed.
			if (states.size() < 2) {
				// Without sub-states no initial transition is required
				return;
			}

			generator.error(machine, CapsuleNLS.MachineConditionalInit);
		}

		/**
		 * Returns the conjunction of the guard constraints of the given
		 * trigger, or <code>null</code> if there is none.
		 */
		CPPExpression getGuardExpression(RTTrigger trigger) {
			// Guards of all constraints are joined with &&. For example, constraints "a" and "b"
			// give "a && b"; constraints with no body or an "else" body are skipped.
			CPPExpression result = null;
			for (Constraint constraint : trigger.getConstraints()) {
				String guardText = CPPGenCommonUtils.getBody(constraint);
				CPPExpression expression = newGuard(constraint, guardText);
				if (expression == null) {
					continue;
				}

				if (result == null) {
					result = expression;
					continue;
				}
				CPPBinary binary = CPPFactory.eINSTANCE.createCPPBinary();
				binary.setLeft(result);
				binary.setOperator("&&"); //$NON-NLS-1$
				binary.setRight(expression);

				result = binary;
			}

			return result;
		}

		/**
		 * Returns the id of the state directly entered by the single initial
		 * transition of the machine, or 1 if it cannot be determined statically.
		 */
		int getInitialStateId() {
			// The initial state is known at compile time only for a single unguarded transition
			// without effect that targets a state without entry code and without initial
			// transitions of its own; anything else needs the init function to run.
			List<RTTransition> initialPoints = states.get(0).getInitials();

			if (initialPoints.size() == 1) {
				RTTransition transition = initialPoints.get(0);
				if (transition.getGuard() == null && !transition.hasEffect()) {
					RTVertex targetVertex = transition.getTarget();
					if (targetVertex instanceof RTState) {
						RTState targetState = (RTState) targetVertex;
						if (!targetState.hasEntryCode() && targetState.getInitials().isEmpty()) {
							return targetState.getId();
						}
					}
				}
			}

			return 1;
		}

		String historyRef(RTState state) {
			return bookKeepingClassVar + ".history" + state.getId(); //$NON-NLS-1$
		}

		/** Returns a statement assigning a value to a variable. */
		CPPStatement newAssignment(String variable, String value) {
			CPPBinary binary = factory.createCPPBinary();

			binary.setLeft(framework.getExpression(variable));
			binary.setOperator("="); //$NON-NLS-1$
			binary.setRight(framework.getExpression(value));

			return CppModelUtil.newExpressionStatement(binary);
		}

		/** Returns a statement associating a variable with an integer. */
		CPPStatement newAssignment(String variable, int value) {
			CPPBinary binary = factory.createCPPBinary();
			binary.setLeft(framework.getExpression(variable));
			binary.setOperator("="); //$NON-NLS-1$
			binary.setRight(framework.getExpression(value + "U")); //$NON-NLS-1$

			return CppModelUtil.newExpressionStatement(binary);
		}

		/** Returns a case statement. Adds a comment to the resulting case */
		CPPCaseLabel newCase(RTState statePtr) {
			return framework.newCase(statePtr.getId() + "U" //$NON-NLS-1$
					+ RTUtils.getQualifiedStateComment(statePtr.element));
		}

		CPPExpression newGuard(Constraint constraint, String guard) {
			CPPExpression guardExpression = null;
			if (guard != null) {
				guard = guard.trim();
				// An "else" guard means no condition: null is returned and the transition counts
				// as unguarded.
				if (!"else".equals(guard)) { //$NON-NLS-1$
					CPPConditional conditional = factory.createCPPConditional();

					CPPUserExpression userCode = CPPFactory.eINSTANCE.createCPPUserExpression();
					userCode.setText(guard);
					generator.sourceRef(userCode, constraint);

					conditional.setCondition(userCode);
					guardExpression = conditional.getCondition();
				}
			}
			return guardExpression;
		}

		/**
		 * Returns a new local variable with the given name and type and with an
		 * initial value given by the expression text, if not null.
		 */
		CPPVariable newLocalVar(String name, CPPDataType type, String ptrphrase) {
			CPPVariable localVar = factory.createCPPVariable();
			localVar.setName(name);
			localVar.setType(type);
			if (ptrphrase != null) {
				localVar.setInitialValue(framework.getExpression(ptrphrase));
			}
			return localVar;
		}

		/**
		 * Creates a private void method of the class with the given body.
		 */
		CPPFunction newPrivateMethod(String name, CPPCompositeStatement body) {
			CPPFunction function = CppModelUtil.newFunction(cppClass, name);
			function.setBody(body);
			function.setReturnType(framework.VOID);
			function.setVisibility(CPPVisibility.PRIVATE);
			return function;
		}

		CPPFunction newUserMethod(String name, String code, Behavior def) {
			CPPCompositeStatement newBody = factory.createCPPCompositeStatement();
			CPPUserCode userCode = CppModelUtil.newUserCode(code);
			generator.sourceRef(userCode, def);
			newBody.getBody().add(userCode);

			CPPFunction function = newPrivateMethod(name, newBody);
			generator.sourceRef(function, newBody);
			return function;
		}

		/**
		 * Adds code to reset the history variables of the given state and all
		 * its sub-states.
		 */
		void resetHistoryVars(RTState vertex, List<CPPStatement> body) {
			addSetHistory(vertex, 0, body);

			for (RTState state : vertex.getStates()) {
				resetHistoryVars(state, body);
			}
		}

		/**
		 * Returns the data type to hold the given number of values.
		 */
		CPPDataType unsignedType(int number) {
			// Picks the smallest type that holds the value. For example, 200 states fit in
			// unsigned char, 300 need unsigned short, and 70000 need unsigned.
			if (number < 256) {
				return types.getNative("unsigned char"); //$NON-NLS-1$
			} else if (number < 65536) {
				return types.getNative("unsigned short"); //$NON-NLS-1$
			}
			return types.getNative("unsigned"); //$NON-NLS-1$
		}
	}

	/** A trigger for a transition. */
	static class RTTrigger implements Comparable<RTTrigger> {

		final List<Constraint> constraints = new ArrayList<Constraint>();

		final RTTransition transition;

		public RTTrigger(Trigger trigger, RTTransition transition) {
			super();
			this.transition = transition;
			for (Constraint constraint : transition.getElement().getOwnedRules()) {
				if (!constraint.getConstrainedElements().contains(trigger)) {
					continue;
				}

				String body = CPPGenCommonUtils.getBody(constraint);
				if (body == null) {
					continue;
				}

				// The constraint has a body and applies to this trigger.
				constraints.add(constraint);
			}
		}

		/** Sorts triggers */
		public int compareTo(RTTrigger other) {
			return transition.compareTo(other.transition);
		}

		/** Returns the list of constraints for the given trigger. */
		public List<Constraint> getConstraints() {
			return constraints;
		}

		/** Returns the transition associated with the trigger. */
		public RTTransition getTransition() {
			return transition;
		}
	}

	/**
	 * An outgoing transition of a vertex. The set of such transitions define
	 * the vertex behavior.
	 */
	static final class RTTransition implements Comparable<RTTransition> {

		/** The defining effect code. <code>null</code> if there is none. */
		final String effect;

		/** Indicates whether the action enters a composite state. */
		boolean entering;

		/** Indicates whether the action exits a composite state. */
		boolean exiting;

		/** The guard code. <code>null</code> for a missing or else guard. */
		final String guard;

		/** The index of this transition */
		final int id;

		/** The source vertex. */
		final RTVertex source;

		/** The target vertex. */
		final RTVertex target;

		/** The defining UML transition. */
		final Transition transition;

		public RTTransition(Transition transition, int id, RTVertex source, RTVertex target) {
			String guard = CPPGenCommonUtils.getBody(transition.getGuard());
			// An "else" guard is stored as null, so addTransitions treats the transition as the
			// default branch after the guarded ones.
			if ((guard != null) && "else".equals(guard.trim())) { //$NON-NLS-1$
				guard = null;
			}

			this.effect = CPPGenCommonUtils.getBody(transition.getEffect(), null);
			this.entering = false;
			this.exiting = false;
			this.guard = guard;
			this.id = id;
			this.source = source;
			this.target = target;
			this.transition = transition;
		}

		/**
		 * Adds the code of the transition into the given list of statements.
		 */
		public void addEffect(boolean codeSync, List<CPPStatement> body, CPPContext context) {
			String code = effect;
			// With code sync enabled, a transition without effect still gets an empty user-code
			// block so the code can be mapped back to the transition.
			if (code == null) {
				if (!codeSync) {
					return;
				}

				code = ""; //$NON-NLS-1$
			}

			CPPCompositeStatement cppEffect = CPPFactory.eINSTANCE.createCPPCompositeStatement();

			// Use the behavior directly to get correct source mapping later on
			Behavior behavior = transition.getEffect();
			CPPUserCode userCode = CppModelUtil.newUserCode(code);
			// Without an effect behavior, the code is mapped to the transition itself.
			context.getGenerator().sourceRef(userCode, behavior == null ? transition : behavior);
			cppEffect.getBody().add(userCode);

			body.add(cppEffect);
		}

		/** Sorts transition according to their id. */
		@Override
		public int compareTo(RTTransition other) {
			int id2 = other.id;
			if (id < id2) {
				return -1;
			}
			if (id > id2) {
				return 1;
			}

			return 0;
		}

		/** Returns the defining transition. */
		public Transition getElement() {
			return transition;
		}

		/** Returns the guard of the transition. */
		public String getGuard() {
			return guard;
		}

		/** Returns the source vertex. */
		public RTVertex getSource() {
			return source;
		}

		/**
		 * @return the source state, or the state containing the source vertex.
		 */
		public RTState getSourceState() {
			if (source instanceof RTState) {
				return (RTState) source;
			}

			return source.getContainer();
		}

		/** Returns the target vertex. */
		public RTVertex getTarget() {
			return target;
		}

		/** Indicates the presence of effect code. */
		public boolean hasEffect() {
			if (effect != null) {
				return true;
			}

			return false;
		}

		/** Indicates whether the action enters a composite state. */
		public boolean isEntering() {
			return entering;
		}

		/** Indicates whether the action exits a composite state. */
		public boolean isExiting() {
			return exiting;
		}

		/** Indicates that the transition enters a composite state. */
		public void setEntering() {
			entering = true;
		}

		/** Indicates that the transition exits a composite state. */
		public void setExiting() {
			exiting = true;
		}
	}

	/**
	 * A state vertex, i.e., a UML state or the synthetic top state.
	 */
	static final class RTState extends RTVertex {

		/**
		 * The state or one of its nested states has exit code.
		 */
		boolean containsExitCode = false;

		/** Default transitions of a deep history vertex. */
		List<RTTransition> deepHistory = null;

		/** The defining state element. */
		final State element;

		/** The optional entering code. */
		String enterCode;

		/** The entering procedure name if the element defines an entry action. */
		final String enterName;

		/** The optional exiting code. */
		String exitCode;

		/** The exiting procedure name if the element defines an exit action. */
		final String exitName;

		/** If true, the state requires the definition of history transitions */
		boolean hasHistory;

		/**
		 * The ordinal number of this state, a class-wise unique number
		 * starting at 1 for the top state.
		 */
		final int id;

		/** Initial transitions to some sub-vertex of the element. */
		List<RTTransition> initials;

		/** The initialization procedure name. */
		final String initName;

		/** Default transitions of a shallow history vertex. */
		List<RTTransition> shallowHistory;

		/**
		 * List of sub-states, in increasing order of id. <code>null</code>
		 * for a leaf state.
		 */
		List<RTState> states;

		/** The list of triggers associated with this state. */
		Map<Operation, List<RTTrigger>> triggerMap;

		/**
		 * Sorts the given list in place by transition id; a null list becomes an empty one.
		 */
		static List<RTTransition> sorted(List<RTTransition> list) {
			if (list == null) {
				list = Collections.emptyList();
			} else {
				RTUtils.sort(list);
			}
			return list;
		}

		/**
		 * Creates the synthetic top level state.
		 */
		public RTState() {
			// The top state has no UML element and no container; its id is 1.
			super(null);
			this.element = null;
			this.enterCode = null;
			this.exitCode = null;
			this.hasHistory = false;
			// The id must be set before makeName, which appends it. For example, state 3 gets
			// rtg_enter3, rtg_exit3 and rtg_init3.
			this.id = 1;
			this.initials = null;
			this.shallowHistory = null;
			this.triggerMap = null;
			this.enterName = makeName("rtg_enter"); //$NON-NLS-1$
			this.exitName = makeName("rtg_exit"); //$NON-NLS-1$
			this.initName = makeName("rtg_init"); //$NON-NLS-1$
		}

		public RTState(State element, RTState parent, int id) {
			super(parent);
			this.element = element;
			this.enterCode = CPPGenCommonUtils.getBody(element.getEntry(), null);
			this.exitCode = CPPGenCommonUtils.getBody(element.getExit(), null);
			this.hasHistory = false;
			this.id = id;
			this.initials = null;
			this.shallowHistory = null;
			this.triggerMap = null;
			this.enterName = makeName("rtg_enter"); //$NON-NLS-1$
			this.exitName = makeName("rtg_exit"); //$NON-NLS-1$
			this.initName = makeName("rtg_init"); //$NON-NLS-1$
		}

		public void addDeepDefault(RTTransition transition) {
			if (deepHistory == null) {
				deepHistory = new ArrayList<RTTransition>(1);
			}

			deepHistory.add(transition);
		}

		public void addInitial(RTTransition transition) {
			if (initials == null) {
				initials = new ArrayList<RTTransition>(1);
			}

			initials.add(transition);
		}

		/**
		 * A state does not keep outgoing transitions; its transitions are reached only through the
		 * triggers registered in addTrigger.
		 */
		@Override
		public void addOutgoing(RTTransition element) {
		}

		public void addShallowDefault(RTTransition transition) {
			if (shallowHistory == null) {
				shallowHistory = new ArrayList<RTTransition>(1);
			}

			shallowHistory.add(transition);
		}

		public void addState(RTState newState) {
			if (states == null) {
				states = new ArrayList<RTState>();
			}
			states.add(newState);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
			if (triggerMap == null) {
				triggerMap = new HashMap<Operation, List<RTTrigger>>();
			}

			List<RTTrigger> triggers = triggerMap.get(operation);
			if (triggers == null) {
				triggers = new ArrayList<RTTrigger>();
				triggerMap.put(operation, triggers);
			}

			triggers.add(trigger);
		}

		@Override
		public boolean containsExitCode() {
			return containsExitCode;
		}

		public List<RTTransition> getDeepHistory() {
			return sorted(deepHistory);
		}

		/** Returns the UML state. */
		public State getElement() {
			return element;
		}

		/** Return the optional entering code. */
		public String getEnterCode() {
			return enterCode;
		}

		/** Return the enter name. */
		public String getEnterName() {
			return enterName;
		}

		/** Return the optional exiting code. */
		public String getExitCode() {
			return exitCode;
		}

		/** Return the exit name. */
		public String getExitName() {
			return exitName;
		}

		/** Returns the index of this state. */
		public int getId() {
			return id;
		}

		/** Returns the outgoing initial transitions. */
		public List<RTTransition> getInitials() {
			return sorted(initials);
		}

		public String getInitName() {
			return initName;
		}

		/** Returns the outgoing shallow history transitions. */
		public List<RTTransition> getShallowHistory() {
			return sorted(shallowHistory);
		}

		/**
		 * Returns the sub-states of this state. Returns an empty list if it has
		 * no sub-state.
		 */
		public List<RTState> getStates() {
			if (states == null) {
				return Collections.emptyList();
			}

			return states;
		}

		/** Returns a list of triggers defined for the given operation. */
		public List<RTTrigger> getTriggers(Operation operation) {
			List<RTTrigger> result = null;

			if (triggerMap != null){
				result = triggerMap.get(operation);
			}
			
			if (result == null) {
				result = Collections.emptyList();
			}
			return result;
		}

		/** Indicates whether there is entry code. */
		public boolean hasEntryCode() {
			if (enterCode != null) {
				return true;
			}

			return false;
		}

		/** Indicates whether there is exit code. */
		public boolean hasExitCode() {
			if (exitCode != null) {
				return true;
			}

			return false;
		}

		/**
		 * Indicates whether a history variable should be defined for this
		 * state: it needs history and has sub-states.
		 */
		public boolean hasHistoryVar() {
			// A state without sub-states has nothing to remember, so it gets no history variable.
			if (hasHistory && hasStates()) {
				return true;
			}

			return false;
		}

		/**
		 * Indicates whether the state has an outgoing initial transition
		 */
		public boolean hasInitial() {
			if (initials != null) {
				return true;
			}

			return false;
		}

		/**
		 * Returns <code>true</code> if the state has outgoing transitions
		 * representing an initial or history definition.
		 */
		public boolean hasInitialOrHistory(boolean isDeep) {
			// Initial transitions take precedence; the history transitions of the requested kind
			// are checked only when there are none.
			List<RTTransition> transitions = initials;
			if (transitions == null) {
				transitions = isDeep ? deepHistory : shallowHistory;
			}

			if (transitions != null) {
				return true;
			}

			return false;
		}

		/** Indicates whether there is composite contents. */
		@Override
		public boolean hasStates() {
			if (states != null) {
				return true;
			}
			return false;
		}

		/** Creates a standardized name for the given procedure */
		String makeName(String pattern) {
			return pattern + id;
		}

		/**
		 * Notifies that the state or one of its nested states contains exit
		 * code.
		 */
		public void setContainsExitCode() {
			containsExitCode = true;
		}

		/** The state has at least one history variable */
		public void setHasHistory() {
			hasHistory = true;
		}
	}

	/** A shallow history vertex. */
	static final class RTShallowHistory extends RTVertex {

		public RTShallowHistory(RTState state) {
			super(state);
		}

		@Override
		public void addOutgoing(RTTransition element) {
			getContainer().addShallowDefault(element);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}
	}

	/** A junction vertex information. */
	static final class RTJunctionPoint extends RTVertex {

		public RTJunctionPoint(RTState state) {
			super(state);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}

		@Override
		public boolean validOutgoing() {
			// A junction or choice point without outgoing transitions cannot go on.
			return !getOutgoing().isEmpty();
		}
	}

	/** An initial vertex information. */
	static final class RTInitialPoint extends RTVertex {

		public RTInitialPoint(RTState state) {
			super(state);
		}

		@Override
		public void addOutgoing(RTTransition transition) {
			getContainer().addInitial(transition);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}
	}

	/** A final vertex information. */
	static final class RTFinalState extends RTVertex {

		public RTFinalState(RTState state) {
			super(state);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}
	}

	/** A deep history vertex. */
	static final class RTDeepHistory extends RTVertex {

		public RTDeepHistory(RTState state) {
			super(state);
		}

		@Override
		public void addOutgoing(RTTransition element) {
			getContainer().addDeepDefault(element);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}
	}

	/** A connection point vertex information. */
	static final class RTConnectionPoint extends RTVertex {

		public RTConnectionPoint(RTState container) {
			super(container);
		}

		@Override
		public boolean containsExitCode() {
			return getContainer().containsExitCode();
		}

		@Override
		public boolean hasStates() {
			return getContainer().hasStates();
		}
	}

	/** A choice vertex information. */
	static final class RTChoicePoint extends RTVertex {

		public RTChoicePoint(RTState state) {
			super(state);
		}

		@Override
		public void addTrigger(Operation operation, RTTrigger trigger) {
		}

		@Override
		public boolean validOutgoing() {
			return !getOutgoing().isEmpty();
		}
	}

	/**
	 * Our representation of a state machine. The analyzer also checks the
	 * machine validity.
	 */
	static final class MachineAnalyzer {

		/**
		 * Returns the containing state of the given vertex.
		 */
		static final State containingState(Vertex v) {
			if (v == null) {
				return null;
			}

			// Connection points report their owning state; other vertices use the state owning
			// their region, which is null for the machine's own region.
			if (v instanceof State) {
				return (State) v;
			}

			if (v instanceof Pseudostate) {
				State state = ((Pseudostate) v).getState();
				if (state != null) {
					return state;
				}
			}

			Region region = v.getContainer();
			if (region == null) {
				return null;
			}

			return region.getState();
		}

		/** Indicates the presence of deep history transition. */
		boolean deepHistory = false;

		/** Indicates whether an error occurred. */
		boolean hasErrors = false;

		/** The max state ID. */
		int lastStateId = 0;

		final StateMachine machine;

		/** The maximum level of nested behaviors having exit code. */
		int maxExitDepth;

		/** The generator used to report errors. */
		final CPPGenerator generator;

		/** Indicates the presence of a shallow history transition. */
		boolean shallowHistory;

		final List<RTState> states;

		final List<Transition> umlTransitions;

		final Map<Vertex, RTVertex> vertexMap;

		public MachineAnalyzer(StateMachine stateMachine, CPPGenerator model) {
			super();
			machine = stateMachine;
			maxExitDepth = 0;
			generator = model;
			shallowHistory = false;

			states = new ArrayList<RTState>();
			umlTransitions = new ArrayList<Transition>();

			// Maps from UML graph to RT mapping one
			vertexMap = new HashMap<Vertex, RTVertex>();
			// The collections must be created before analyze runs, since it fills them.
			analyze();
		}

		void addError(Element element, String message) {
			hasErrors = true;
			generator.error(element, message);
		}

		/**
		 * Performs the state machine analysis. Errors are reported to the
		 * generator and recorded.
		 */
		void analyze() {
			// The top level state is always stored first
			RTState rootState = new RTState();
			states.add(rootState);
			lastStateId = rootState.getId();

			List<Region> regions = machine.getRegions();
			if (regions.size() != 1) {
				addError(machine, CapsuleNLS.MachineOneRegion);
				return;
			}

			// Connection points of the machine are not supported
			for (Pseudostate pseudoState : machine.getConnectionPoints()) {
				addError(pseudoState, CapsuleNLS.VertexUnsupported);
			}

			// We start to analyze with the region of the
			// machine
			analyzeRegion(rootState, regions.get(0), new AnalysisInfo());

			// Transition ids start at 1
			int transitionId = 0;

			// Now we have analyzed all the vertices embedded in the current
			// machine, we have to connect them with the transitions.
			for (Transition transition : umlTransitions) {
				Vertex source2 = transition.getSource();
				Vertex target2 = transition.getTarget();
				RTVertex source = vertexMap.get(source2);
				RTVertex target = vertexMap.get(target2);

				// A transition whose end was not mapped, for example an unsupported vertex, is
				// reported and skipped.
				if ((source == null) || (target == null)) {
					addError(transition, CapsuleNLS.TransitionDisconnected);
					continue;
				}

				RTTransition ptrtransition = new RTTransition(transition, ++transitionId, source,
						target);

				// Internal transitions neither enter nor exit states
				if (transition.getKind() != TransitionKind.INTERNAL_LITERAL) {
					State transitionContainer = transition.getContainer().getState();
					State targetContainer = containingState(target2);

					// The transition enters a state if its target is not
					// within the state owning the transition
					if (!CPPGenUtils.isWithin(transitionContainer, targetContainer)) {
						ptrtransition.setEntering();
					}

					// The transition exits its source state if that state is
					// not the least common ancestor of source, owner and target
					State sourceContainer = containingState(source2);
					if (sourceContainer != null) {
						State originalContainer = RTUtils.originalState(sourceContainer);

						sourceContainer = CPPGenUtils.leastCommonAncestor(originalContainer,
								transitionContainer);
						sourceContainer = CPPGenUtils.leastCommonAncestor(sourceContainer,
								targetContainer);

						// The source state is exited unless it is itself the least common ancestor
						// of source, transition owner and target.
						if (originalContainer != sourceContainer) {
							ptrtransition.setExiting();
						}
					}
				}

				// Contain the transition
				source.addOutgoing(ptrtransition);

				// Register the call event triggers of the transition
				for (Trigger trigger : transition.getTriggers()) {
					Event event = trigger.getEvent();
					if (!(event instanceof CallEvent)) {
						continue;
					}

					Operation operation = ((CallEvent) event).getOperation();
					source.addTrigger(operation, new RTTrigger(trigger, ptrtransition));
				}
			}

			// Validation...
			boolean warning = generator
					.isValidationRuleEnabled(ICPPGenerator.Option.CHECK_MISSING_OUTGOING_TRANSITION);
			for (Map.Entry<Vertex, RTVertex> entry : vertexMap.entrySet()) {
				RTVertex vertex = entry.getValue();
				// This check reports through the generator directly instead of addError, so
				// hasErrors is not changed by it.
				if (!vertex.validOutgoing() && warning) {
					generator.error(entry.getKey(), CapsuleNLS.VertexNoOutgoing);
				}
			}

			// Further checks of the machine structure
			new PassiveStatemachineGeneratorMachineAnalyzerClosure(this).check(machine);
		}

		/** Analyzes a connection point of a subvertex owned by the state. */
		void analyzeConnection(RTState container, Pseudostate pseudostate, AnalysisInfo info) {
			boolean isDeep = false;
			switch (pseudostate.getKind()) {
			// Deep history falls through into the shallow case with isDeep set.
			case DEEP_HISTORY_LITERAL:
				isDeep = true;

				// SWITCH FALL THROUGH
			case SHALLOW_HISTORY_LITERAL:
				if (isDeep) {
					info.setDeepHistory();
					vertexMap.put(pseudostate, new RTDeepHistory(container));
				} else {
					vertexMap.put(pseudostate, new RTShallowHistory(container));
				}

				container.setHasHistory();
				break;
			case ENTRY_POINT_LITERAL:
			case EXIT_POINT_LITERAL:
				if (RTUtils.isRTHistoryState(pseudostate)) {
					isDeep = RTUtils.isConnectionPointDeepHistory(pseudostate);
					if (isDeep) {
						info.setDeepHistory();
						vertexMap.put(pseudostate, new RTDeepHistory(container));
					} else {
						vertexMap.put(pseudostate, new RTShallowHistory(container));
					}

					container.setHasHistory();
				} else {
					RTConnectionPoint connectionPoint = new RTConnectionPoint(container);
					vertexMap.put(pseudostate, connectionPoint);
				}
				break;
			default:
				addError(pseudostate, CapsuleNLS.VertexUnsupported);
			}
		}

		/**
		 * Analyzes the given final state.
		 */
		void analyzeFinalState(RTState container, FinalState vertex) {
			vertexMap.put(vertex, new RTFinalState(container));
		}

		/** Analyzes a vertex owned by the state. */
		void analyzePseudostate(RTState container, Pseudostate vertex, AnalysisInfo info) {
			switch (vertex.getKind()) {
			case JUNCTION_LITERAL:
				RTJunctionPoint junctionPoint = new RTJunctionPoint(container);
				vertexMap.put(vertex, junctionPoint);
				break;
			case CHOICE_LITERAL:
				RTChoicePoint choicePoint = new RTChoicePoint(container);
				vertexMap.put(vertex, choicePoint);
				break;
			case INITIAL_LITERAL:
				RTInitialPoint initialPoint = new RTInitialPoint(container);
				vertexMap.put(vertex, initialPoint);
				break;
			case DEEP_HISTORY_LITERAL:
				container.setHasHistory();
				info.setDeepHistory();

				RTDeepHistory deepHistory = new RTDeepHistory(container);
				vertexMap.put(vertex, deepHistory);
				break;
			case SHALLOW_HISTORY_LITERAL:
				container.setHasHistory();

				RTShallowHistory shallowHistory = new RTShallowHistory(container);
				vertexMap.put(vertex, shallowHistory);
				break;
			default:
				addError(vertex, CapsuleNLS.VertexUnsupported);
			}
		}

		/**
		 * Analyzes the given region. This region belongs to the given parent
		 * state.
		 */
		void analyzeRegion(RTState container, Region region, AnalysisInfo info) {
			// Add the transitions
			umlTransitions.addAll(region.getTransitions());
			boolean regionHasShallow = false;

			// A first pass finds the history vertices before any sub-vertex is analyzed, so
			// copyDown already carries the deep history flag into every child.
			for (Vertex vertex : region.getSubvertices()) {
				if (vertex instanceof Pseudostate) {
					Pseudostate state = (Pseudostate) vertex;
					switch (state.getKind()) {
					case DEEP_HISTORY_LITERAL:
						info.setDeepHistory();
						break;
					case SHALLOW_HISTORY_LITERAL:
						regionHasShallow = true;
						break;
					}
				}
			}

			for (Vertex vertex : region.getSubvertices()) {
				AnalysisInfo sub = info.copyDown();
				analyzeVertex(container, vertex, sub);
				info.copyUp(sub);
			}

			// Update the history flag if it needs to be recorded.
			if (container.hasStates()) {
				if (info.hasDeepHistory()) {
					deepHistory = true;
					container.setHasHistory();
				} else if (regionHasShallow) {
					container.setHasHistory();
				}
				shallowHistory |= regionHasShallow;
			}
		}

		/** Analyzes a state with respect to the machine region. */
		void analyzeState(RTState container, State state, AnalysisInfo info) {

			// The id is taken before the regions are analyzed, so ids follow a depth-first
			// preorder: a state's id is greater than its container's, and the states list is
			// sorted by id.
			RTState rtState = new RTState(state, container, ++lastStateId);
			states.add(rtState);
			vertexMap.put(state, rtState);

			container.addState(rtState);

			if (rtState.getExitCode() != null) {
				// The depth is copied down but not up, so siblings count separately and only
				// nested states add up. In the A, B, C example C gets depth 3.
				int local = info.incrementExitDepth();
				if (maxExitDepth < local) {
					maxExitDepth = local;
				}
			}

			for (Pseudostate connectionPoint : state.getConnectionPoints()) {
				analyzeConnection(rtState, connectionPoint, info);
			}

			// Just take one region
			List<Region> regions = state.getRegions();
			switch (regions.size()) {
			case 0:
				break;
			case 1:
				analyzeRegion(rtState, regions.get(0), info);
				break;
			// Only the first region of an orthogonal state is analyzed, after the error, so
			// further problems in it are still reported.
			default:
				addError(state, CapsuleNLS.OrthogonalState);
				analyzeRegion(rtState, regions.get(0), info);
			}

			if (info.hasExitCode()) {
				rtState.setContainsExitCode();
			}
		}

		/** Analyzes the given vertex with respect to its container. */
		void analyzeVertex(RTState container, Vertex vertex, AnalysisInfo info) {
			if (vertex instanceof Pseudostate) {
				analyzePseudostate(container, (Pseudostate) vertex, info);
			} else if (vertex instanceof FinalState) {
				analyzeFinalState(container, (FinalState) vertex);
			} else if (vertex instanceof State) {
				analyzeState(container, (State) vertex, info);
			} else {
				addError(vertex, CapsuleNLS.VertexUnsupported);
			}
		}

		/** Returns the maximum exit depth. */
		public int getMaxExitDepth() {
			return maxExitDepth;
		}

		/**
		 * Returns the list of states of this machine, sorted by growing id.
		 */
		public List<RTState> getStates() {
			return states;
		}

		/** Returns <code>true</code> if the machine uses deep memories. */
		public boolean hasDeepHistory() {
			return deepHistory;
		}

		/** Indicates whether an error occurred. */
		public boolean hasErrors() {
			return hasErrors;
		}

		/** Returns <code>true</code> if the machine uses shallow memories. */
		public boolean hasShallowHistory() {
			return shallowHistory;
		}
	}

	/**
	 * A vertex of the state graph built from the UML state machine, with its
	 * container state and outgoing transitions.
	 */
	static class RTVertex {

		final RTState container;

		List<RTTransition> outgoing;

		public RTVertex(RTState container) {
			super();
			this.container = container;
			this.outgoing = null;
		}

		/** Add an outgoing transition. */
		public void addOutgoing(RTTransition element) {
			if (outgoing == null) {
				outgoing = new ArrayList<RTTransition>();
			}
			outgoing.add(element);
		}

		/**
		 * Triggers on transitions leaving a non-state vertex are registered on the vertex's
		 * container state; pseudostate kinds that override this ignore them.
		 */
		public void addTrigger(Operation operation, RTTrigger trigger) {
			container.addTrigger(operation, trigger);
		}

		/** Indicates whether nested states contain exit code. */
		public boolean containsExitCode() {
			return false;
		}

		public final RTState getContainer() {
			return container;
		}

		/**
		 * Returns the ID of the container, or 0 for no container, i.e., the
		 * root state.
		 */
		public final int getContainerId() {
			// Only the top state has no container, so 0 never collides with a state id.
			return (container == null) ? 0 : container.getId();
		}

		/** Returns the list of outgoing transitions. */
		public final List<RTTransition> getOutgoing() {
			if (outgoing == null) {
				return Collections.emptyList();
			}

			return outgoing;
		}

		/** By default, there are no nested states. */
		public boolean hasStates() {
			return false;
		}

		/** Indicates whether the outgoing transitions of the vertex are valid. */
		public boolean validOutgoing() {
			return true;
		}
	}
}
