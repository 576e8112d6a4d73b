package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.CppNamePolicy;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.Vertex;

/**
 * A transformer that generates the behavior of a Capsule class.
 */
public class CapsuleStatemachineTransformer
{

	/**
	 * Collates state machine information.
	 */

	static final class CppAnalyzer
		extends BehaviorAnalyzer<CppTransition, CppState>
	{

		/**
		 * Construct an analyzer.
		 */

		public CppAnalyzer( org.eclipse.uml2.uml.Class capsule, CPPGenerator model )
		{
			super( capsule, model );
		}

		@Override
		protected CppState createStateData( RegionData<CppTransition> region, State state )
		{
			return new CppState( region, state );
		}

		@Override
		protected CppTransition createTransitionData( Transition transition )
		{
			CppTransition result = new CppTransition( transition, generator );
			return result;
		}

	}

	/**
	 * Builds the generated code for the state machine of a capsule.
	 */

	static final class Builder
	{

		/**
		 * The state machine being built.
		 */

		final StateMachine stateMachine;

		/**
		 * The actor being implemented.
		 */

		final CPPCompositeType actor;

		/**
		 * The capsule being built.
		 */

		final org.eclipse.uml2.uml.Class capsule;

		/**
		 * The parent context to add definitions to.
		 */

		final CPPContext context;

		/**
		 * True if errors were found while building the state machine.
		 */

		boolean errorsFound;

		/**
		 * The target CPP model factory.
		 */

		final CPPFactory factory;

		/**
		 * The runtime class model.
		 */

		final CPPFramework framework;

		/**
		 * The generator to add model elements to.
		 */

		final CPPGenerator generator;

		/**
		 * Root of the code segment path hierarchy. Contains the virtual entry
		 * path from which all executions originate.
		 */

		final CodePath rootPath;

		/**
		 * Handle Data dictionary.
		 */

		final CPPTypeManager types;

		/**
		 * Contains all the vertices with IDs. This is computed ahead of the
		 * state array.
		 */

		List<VertexData<?, CppTransition>> idVertices;

		/**
		 * Contains all the transitions from the initial to one or more states.
		 */

		List<CppTransition> initials;

		/**
		 * Contains all the states.
		 */

		List<CppState> states;

		/**
		 * Contains all the transitions other than initials.
		 */

		List<CppTransition> transitions;

		/**
		 * The super capsule of the primary capsule. Null if not derived.
		 */

		org.eclipse.uml2.uml.Class superCapsule;

		/**
		 * The capsule prefix used to refer to a super capsule method.
		 */

		String superPrefix;

		final boolean isNewCodeGenStad;

		/* Default value is false */
		boolean genEmptyEntry = false;

		/* Default value is false */
		boolean genEmptyExit = false;

		/* Default value is false */
		boolean genEmptyEffect = false;

		/* Default value is false */
		boolean genEmptyGuard = false;

		/**
		 * Construct a builder.
		 */

		public Builder( org.eclipse.uml2.uml.Class capsule, StateMachine source, CPPContext context )
		{
			stateMachine = source;
			actor = (CPPCompositeType) context.cppNode;
			this.capsule = capsule;

			this.context = context;
			factory = CPPFactory.eINSTANCE;
			generator = context.getGenerator();
			framework = generator.getFramework();
			rootPath = new CodePath();
			types = generator.getTypeManager();

			isNewCodeGenStad = generator.isNewCPPCodeGenStd();

			// Check whether to generate empty user code.
			// Values is enumeration of "entry", "exit", "effect" and "guard"
			Node node = generator.getOwningNode( capsule );
			if ( node != null )
			{
				Object genEmptyUserCodes =
					node.getProperty( "com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty",//$NON-NLS-1$
						null );
				// The property must be a Set of the strings entry, exit, effect and guard. Any
				// other value leaves all four flags false.
				if ( genEmptyUserCodes instanceof Set )
				{
					genEmptyEntry = ((Set) genEmptyUserCodes).contains( "entry" );//$NON-NLS-1$
					genEmptyExit = ((Set) genEmptyUserCodes).contains( "exit" );//$NON-NLS-1$
					genEmptyEffect = ((Set) genEmptyUserCodes).contains( "effect" );//$NON-NLS-1$
					genEmptyGuard = ((Set) genEmptyUserCodes).contains( "guard" );//$NON-NLS-1$
				}
			}
		}

		/**
		 * Adds an error.
		 */

		public void addError( Element element, String message )
		{
			errorsFound = true;
			generator.error( element, message );
		}

		/**
		 * Determines whether or not a group of transitions all represent is the
		 * trigger set of an event.
		 */

		boolean isFrequentEvent( List<StateData.GuardedTransition<CppTransition>> transitions )
		{
			// The result is true only when at least one trigger exists and every trigger carries
			// the keyword. An empty list gives false.
			boolean isFrequent = false;

			for ( StateData.GuardedTransition<CppTransition> guarded : transitions )
			{
				for ( TriggerData trigger : guarded.getTriggers() )
				{
					if ( trigger.element.hasKeyword( "frequent" ) ) //$NON-NLS-1$
					{
						isFrequent = true;
					}
					else
					{
						// a single trigger without the keyword means the
						// triggers are not all frequent.
						return false;
					}
				}
			}

			return isFrequent;
		}

		/**
		 * Appends method calls and breaks to a list of statements.
		 */

		void addGuardedEffects( List<StateData.GuardedTransition<CppTransition>> data, List<CPPStatement> body )
		{
			ChainBuilder chainBuilder = new ChainBuilder( this );
			boolean handled = chainBuilder.addGuardedTo( data, body );
			// Closes the case when no unconditional chain ended it with a return.
			if ( !handled )
			{
				body.add( CppModelUtil.newBreak() );
			}
		}

		/**
		 * Adds any required local macros to a method.
		 */

		void addLocalMacros( CPPFunction method, //
			boolean doSuperMethod, boolean hasParentMethod )
		{
			// Macros are only emitted for derived capsules. Without a super capsule, no CALLSUPER
			// or SUPERMETHOD is defined.
			if ( method != null && //
				superCapsule != null )
			{
				List<CPPMacro> macros = method.getLocalMacros();
				// When the super capsule has no matching method, CALLSUPER expands to a comment
				// and SUPERMETHOD to nothing. The user code still compiles.
				if ( !hasParentMethod )
				{
					if ( doSuperMethod )
					{
						CPPMacro macro = factory.createCPPMacro();
						macros.add( macro );
						macro.setName( "SUPERMETHOD" );//$NON-NLS-1$
						macro.setReplacement( "" );//$NON-NLS-1$
					}

					CPPMacro macro = factory.createCPPMacro();
					macros.add( macro );
					macro.setName( "CALLSUPER" );//$NON-NLS-1$
					macro.setReplacement( "/* Super Capsule does not have corresponding method */" );//$NON-NLS-1$

					return;
				}

				// Builds "Super::method( a, b )" for CALLSUPER. For example, prefix "Base::",
				// method "t1" and parameters rtdata and rtport give "Base::t1( rtdata, rtport )".
				// With no parameters the result is "Base::t1()".
				StringBuilder buffer = new StringBuilder( superPrefix ).append( method.getName() );

				// Length recorded before '(' is appended, so the substring for SUPERMETHOD is just
				// "Base::t1".
				int methodLength = buffer.length();

				boolean first = true;

				buffer.append( '(' );

				Iterator<CPPFunctionParameter> iterator = method.getParameters().iterator();

				while ( true )
				{
					if ( !iterator.hasNext() )
					{
						if ( !first )
						{
							buffer.append( ' ' );
						}

						buffer.append( ')' );
						break;
					}

					CPPFunctionParameter parameter = iterator.next();

					if ( !first )
					{
						buffer.append( ',' );
					}

					first = false;
					buffer.append( ' ' );
					buffer.append( parameter.getName() );
				}

				String string = buffer.toString();

				if ( doSuperMethod )
				{
					CPPMacro macro = factory.createCPPMacro();
					macros.add( macro );
					macro.setName( "SUPERMETHOD" ); //$NON-NLS-1$
					macro.setReplacement( string.substring( 0, methodLength ) );
				}

				CPPMacro macro = factory.createCPPMacro();
				macros.add( macro );
				macro.setName( "CALLSUPER" );//$NON-NLS-1$
				macro.setReplacement( string );
			}
		}

		/**
		 * Adds a warning.
		 */

		public void addWarning( Element element, String description )
		{
			generator.warning( element, description );
		}

		/**
		 * Adds a warning of a given ID.
		 */

		public void addWarning( int id, Element element, String description )
		{
			generator.getMessageList().report( id, element, description );
		}

		/**
		 * Analysis is the first phase of the build.
		 */

		void analyze()
		{
			CppAnalyzer analyzer = new CppAnalyzer( capsule, generator );
			superCapsule = analyzer.getSuper();
			superPrefix = CapsuleTransformer.getName( superCapsule, //
				capsule, generator ).concat( "::" ); //$NON-NLS-1$
			idVertices = analyzer.getIdVertices();
			initials = analyzer.getInitials();
			states = analyzer.getStates();
			transitions = analyzer.getTransitions();
			errorsFound = analyzer.errorsFound();
		}

		/**
		 * Build phases
		 */

		public void build()
		{
			generator.trace( "Transforming statemachine of capsule %s", //$NON-NLS-1$
				capsule );
			// analyze must come first: it sets superCapsule, superPrefix and the state and
			// transition lists used by every later phase.
			analyze();
			buildEnterExit( true );
			buildEnterExit( false );
			buildTransitions();
			if ( generator.isAbstract( capsule ) )
			{
				buildBehavior( false );
			}
			else
			{
				// When empty guards are generated, the unconditional-initial check is skipped.
				if ( !genEmptyGuard )
				{
					checkInitialization();
				}

				// Errors from analysis or the initialization check stop the build before any chain
				// or dispatch code is generated.
				if ( errorsFound )
				{
					return;
				}

				buildChains();
				if ( errorsFound )
				{
					return;
				}

				// A concrete capsule without any states still gets a pure virtual rtsBehavior, the
				// same as an abstract one.
				buildBehavior(( !states.isEmpty() ) );
				buildStateNames();
				buildStateParents();
			}
		}

		/**
		 * Create the <code>rtsBehavor</code> method.
		 */

		void buildBehavior( boolean concrete )
		{
			CPPFunction method = CppModelUtil.newFunction( actor,//
				"rtsBehavior" ); //$NON-NLS-1$
			List<CPPFunctionParameter> parameters = method.getParameters();
			parameters.add( framework.Behavior_signalIndexParm );
			parameters.add( framework.Behavior_portIndexParm );
			method.setReturnType( framework.VOID );
			method.setVirtual( true );
			method.setVisibility( CPPVisibility.PUBLIC );

			if ( isNewCodeGenStad )
			{
				CppModifierExtention.setOverride( method, true );
			}

			if ( concrete )
			{
				method.setBody( buildBehaviorBody() );
			}
			else
			{
				method.setInBody( false );
				method.setPureVirtual( true );
			}
		}

		/**
		 * Create the body of the <code>rtsBehavoir</code> method.
		 */

		CPPCompositeStatement buildBehaviorBody()
		{
			boolean bMovestateIndexDeclaration = false;

			/* Start building For loop body */
			CPPCompositeStatement forLoopStmt = factory.createCPPCompositeStatement();

			List<CPPStatement> forLoopStmtBody = forLoopStmt.getBody();

			/* Start building function body */
			CPPCompositeStatement funcStmt = factory.createCPPCompositeStatement();
			List<CPPStatement> funcStmtBody = funcStmt.getBody();

			Node node = generator.getOwningNode( capsule );
			if (( null != node ) &&
				node.getBooleanProperty(
					"com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent", false ) ) //$NON-NLS-1$
			{
				buildFrequentTransitions( forLoopStmtBody, funcStmtBody );

				if ( !funcStmtBody.isEmpty() )
				{
					// The initializer goes first so that the fast-lane if statements placed
					// outside the loop can see the index it declares.
					funcStmtBody.add( 0, CppModelUtil.newExpressionStatement(
						framework.Behavior_forInit ) );

					bMovestateIndexDeclaration = true;
				}
			}

			/* Start building switch stmt body */
			CPPSwitchStatement stateSwitch = framework.stateSwitch();
			List<CPPStatement> stateSwitchBody = stateSwitch.getBody();

			// Case 1 is the top state, which only handles the initial signal on the control port.
			stateSwitchBody.add( framework.newCase( 1 ) );
			stateSwitchBody.add( buildTopStateCase() );
			stateSwitchBody.add( framework.unexpectedMessage() );
			stateSwitchBody.add( factory.createCPPReturn() );

			for ( CppState state : states )
			{
				if ( state.isExcluded() )
				{
					continue;
				}
				// Excluded states get no case and fall into the default unexpected-state handling.
				stateSwitchBody.add( framework.newCase( Integer.toString( state.getId() ) //
					+ RTUtils.getQualifiedStateComment( state.element ) ) );

				stateSwitchBody.add( buildStateCase( state ) );
				stateSwitchBody.add( CppModelUtil.newBreak() );
			}

			stateSwitchBody.add( CppModelUtil.newDefault() );
			stateSwitchBody.add( framework.unexpectedState() );
			stateSwitchBody.add( factory.createCPPReturn() );

			/*
			 * Add switch stmt to for loop stmt. The switch statement body is
			 * already added to the switch stmt and hence does not need to be
			 * added to the for loop stmt
			 */
			forLoopStmtBody.add( stateSwitch );

			/* Create for loop and provide for loop stmt (processing loop body) */
			CPPForLoop loop = factory.createCPPForLoop();

			// When fast-lane statements were placed before the loop, the loop initializer has
			// already been emitted at the top of the function. It is left out here so it is not
			// declared twice.
			if ( !bMovestateIndexDeclaration )
			{
				/* Provide for-initialization code */
				loop.setInitializer( framework.Behavior_forInit );
			}

			loop.setBody( forLoopStmt );

			/* Provide for-increment code */
			loop.setIncrement( framework.Behavior_forIncr );

			/* Add for loop stmt to function body */
			funcStmtBody.add( loop );

			return funcStmt;
		}

		/**
		 * Creates the chain hierarchy.
		 */

		void buildChains()
		{
			Collection<CppTransition> active = new HashSet<CppTransition>();

			for ( CppTransition transition : transitions )
			{
				if ( transition.isReachable() )
				{
					transition.addTo( rootPath, this, active );
				}
			}

			if ( errorsFound )
			{
				return;
			}

			rootPath.createChains( this );
			rootPath.defineChains( this );
		}

		/**
		 * Builds the state cases for enter or exit.
		 */

		void buildEnterExit( boolean enter )
		{
			String methodName = enter ? "enterStateV" : "exitStateV"; //$NON-NLS-1$ //$NON-NLS-2$

			List<CPPStatement> switchBody = null;

			for ( CppState state : states )
			{
				CPPFunction method;

				if ( enter )
				{
					method = state.createEntry( this );
				}
				else
				{
					method = state.createExit( this );
				}

				if ( method == null )
				{
					continue;
				}

				// Entry and exit methods get CALLSUPER only, with no SUPERMETHOD, and are treated
				// as having a parent method.
				addLocalMacros( method, false, true );

				// The dispatch method is created only once some state actually has an entry or
				// exit method.
				if ( switchBody == null )
				{
					switchBody = buildEnterExitMethod( methodName );
				}

				switchBody.add( framework.newCase( state.getId() ) );
				switchBody.add( CppModelUtil.newCallStatement( method.getName() ) );
				switchBody.add( CppModelUtil.newBreak() );
			}

			if ( switchBody != null )
			{
				// States without their own method delegate to the super capsule's dispatch method
				// through superPrefix.
				String superMethod = superPrefix.concat( methodName );
				switchBody.add( CppModelUtil.newDefault() );
				switchBody.add( CppModelUtil.newCallStatement( superMethod ) );
				switchBody.add( CppModelUtil.newBreak() );
			}
		}

		/**
		 * Create the enter or exit state dispatch procedure.
		 */

		List<CPPStatement> buildEnterExitMethod( String methodName )
		{
			CPPSwitchStatement stateSwitch = CppModelUtil.newSwitchStatement( //
				framework.Behavior_getCurrentState );

			CPPFunction method = newProtectedMethod( methodName );

			method.setBody( CppModelUtil.newSingletonBlock( stateSwitch ) );
			method.setVirtual( true );
			if ( isNewCodeGenStad )
			{
				CppModifierExtention.setOverride( method, true );
			}

			return stateSwitch.getBody();
		}

		/**
		 * Build the code for handling frequent triggers
		 */
		void buildFrequentTransitions( //
			List<CPPStatement> forLoopStmtBody, //
			List<CPPStatement> funcStmtBody //
		)
		{
			for ( CppState state : states )
			{
				if ( state.isExcluded() )
				{
					continue;
				}

				for ( StateData.PortHandler<CppTransition> portHandler : state.getHandlers() )
				{
					ChainBuilder chainBuilder = new ChainBuilder( this );

					// Container id 1 is the top state (case 1 in the state switch), so any other
					// container means the state is nested.
					boolean bHasParentState = ( state.getContainerId() != 1 );
					// Only leaf states get fast-lane checks before the loop. Composite states need
					// the loop so that unhandled signals can move on to the parent.
					boolean bGenerateOutsideForStmt = !state.hasSubstates();

					List<StateData.EventHandler<CppTransition>> handlers = portHandler.getHandlers();
					for ( StateData.EventHandler<CppTransition> eventHandler : handlers )
					{
						if ( isFrequentEvent( eventHandler.transitions ) )
						{
							CPPIfStatement ifStatement = factory.createCPPIfStatement();
							CPPConditional conditional = factory.createCPPConditional();

							CPPExpression condition =
								framework.getExpression( "/* frequent trigger */ LIKELY(stateIndex == " //$NON-NLS-1$
									+ Integer.toString( state.getId() ) + "/*" + state.getElementName() + "*/" //$NON-NLS-1$//$NON-NLS-2$
									+ " && portIndex == " //$NON-NLS-1$
									+ Integer.toString( portHandler.getPortId() ) + "/*" //$NON-NLS-1$
									+ portHandler.getPortElement().getName() + "*/" //$NON-NLS-1$
									+ " && signalIndex == " //$NON-NLS-1$
									+ ProtocolTransformer.getSignalName(
										portHandler.getPortElement(), eventHandler.eventName ) + ")" );//$NON-NLS-1$

							conditional.setCondition( condition );

							CPPCompositeStatement ifBranchStmt =
								factory.createCPPCompositeStatement();
							List<CPPStatement> ifBranchStmtBody = ifBranchStmt.getBody();
							/* Add transition cases */
							boolean handled =
								chainBuilder.addGuardedTo( eventHandler.transitions, ifBranchStmtBody );
							if ( !handled )
							{
								// Unhandled outside the loop: a top-level leaf returns at once. A
								// nested leaf falls through into the loop so its parents are
								// tried. Inside the loop, continue moves straight to the increment
								// step.
								if ( bGenerateOutsideForStmt )
								{
									if ( !bHasParentState )
									{
										ifBranchStmtBody.add( factory.createCPPReturn() );
									}
								}
								else
								{
									ifBranchStmtBody.add( factory.createCPPContinue() );
								}
							}

							conditional.setBody( ifBranchStmt );
							ifStatement.getConditionals().add( conditional );
							if ( bGenerateOutsideForStmt )
							{
								/* Add if stmt to function body */
								funcStmtBody.add( ifStatement );
							}
							else
							{
								forLoopStmtBody.add( ifStatement );
							}
						}
					}

					List<StateData.GuardedTransition<CppTransition>> defaults =
						portHandler.getDefaults();
					if ( handlers.isEmpty() //
						&& isFrequentEvent( defaults ) )
					{
						CPPIfStatement ifStatement = factory.createCPPIfStatement();
						CPPConditional conditional = factory.createCPPConditional();

						CPPExpression condition =
							framework.getExpression( "/* frequent * trigger */ LIKELY(stateIndex == " //$NON-NLS-1$
								+ Integer.toString( state.getId() ) + "/*" + state.getElementName() + "*/" //$NON-NLS-1$//$NON-NLS-2$
								+ " && portIndex == " //$NON-NLS-1$
								+ Integer.toString( portHandler.getPortId() ) + "/*" //$NON-NLS-1$
								+ portHandler.getPortElement().getName() + "*/)" ); //$NON-NLS-1$

						conditional.setCondition( condition );

						CPPCompositeStatement ifBranchStmt =
							factory.createCPPCompositeStatement();
						List<CPPStatement> ifBranchStmtBody = ifBranchStmt.getBody();
						/* Add transition cases */
						boolean handled = chainBuilder.addGuardedTo( defaults, ifBranchStmtBody );
						if ( !handled )
						{
							if ( bGenerateOutsideForStmt )
							{
								if ( !bHasParentState )
								{
									ifBranchStmtBody.add( factory.createCPPReturn() );
								}
							}
							else
							{
								ifBranchStmtBody.add( factory.createCPPContinue() );
							}
						}

						conditional.setBody( ifBranchStmt );
						ifStatement.getConditionals().add( conditional );
						if ( bGenerateOutsideForStmt )
						{
							/* Add if stmt to function body */
							funcStmtBody.add( ifStatement );
						}
						else
						{
							forLoopStmtBody.add( ifStatement );
						}
					}
				}
			}
		}

		/**
		 * Create the case for any given port.
		 */

		void buildPortCase( //
			List<CPPStatement> portSwitchBody, StateData.PortHandler<CppTransition> portHandler )
		{
			Node node = generator.getOwningNode( capsule );
			boolean bOptimiseFrequentTriggers =
				( null != node ) && node.getBooleanProperty(
					"com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent", //$NON-NLS-1$
					false );

			Port port = portHandler.getPortElement();
			List<StateData.EventHandler<CppTransition>> handlers = portHandler.getHandlers();
			List<StateData.GuardedTransition<CppTransition>> defaults = portHandler.getDefaults();

			if ( !handlers.isEmpty() )
			{
				CPPSwitchStatement signalSwitch = framework.signalSwitch();
				List<CPPStatement> signalSwitchBody = signalSwitch.getBody();

				for ( StateData.EventHandler<CppTransition> eventHandler : handlers )
				{
					// Frequent events are already handled by the fast-lane checks ahead of the
					// switch, so they get no case here. This must use the same property test as
					// buildBehaviorBody.
					if ( bOptimiseFrequentTriggers &&
						isFrequentEvent( eventHandler.transitions ) )
					{
						continue;
					}

					String eventName = eventHandler.eventName;
					String name = ProtocolTransformer.getSignalName( port, eventName );
					signalSwitchBody.add( framework.newCase( name ) );
					addGuardedEffects( eventHandler.transitions, signalSwitchBody );
				}

				signalSwitchBody.add( CppModelUtil.newDefault() );
				addGuardedEffects( defaults, signalSwitchBody );
				portSwitchBody.add( signalSwitch );
				portSwitchBody.add( CppModelUtil.newBreak() );
			}
			else
			{
				addGuardedEffects( defaults, portSwitchBody );
			}
		}

		/**
		 * Create the case for any state.
		 */

		CPPStatement buildStateCase( CppState state )
		{
			CPPSwitchStatement portSwitch = CppModelUtil.newSwitchStatement(
				framework.Behavior_portIndex );
			List<CPPStatement> portSwitchBody = portSwitch.getBody();

			// Port 0 is the control port. Its init signal runs the state's initial transitions.
			portSwitchBody.add( framework.newCase( "0 /*RTControlPort*/" ) ); //$NON-NLS-1$
			portSwitchBody.add( buildSystemPortCase( state.getInitials() ) );
			portSwitchBody.add( CppModelUtil.newBreak() );

			for ( StateData.PortHandler<CppTransition> handler : state.getHandlers() )
			{
				Node node = generator.getOwningNode( capsule );
				boolean bOptimiseFrequentTriggers =
					( null != node ) && node.getBooleanProperty(
						"com.ibm.xtools.umldt.rt.transform.cpp.FastLaneForFrequent", //$NON-NLS-1$
						false );

				// Mirrors the defaults-only branch of buildFrequentTransitions. A port whose only
				// triggers are frequent defaults is handled entirely in the fast lane.
				if ( handler.getHandlers().isEmpty() && //
					bOptimiseFrequentTriggers &&
					isFrequentEvent( handler.getDefaults() ) )
				{
					continue;
				}
				portSwitchBody.add( framework.newCase( //
					Integer.toString( handler.getPortId() ) + " /*" //$NON-NLS-1$
						+ handler.getPortElement().getName() + "*/" ) );//$NON-NLS-1$
				buildPortCase( portSwitchBody, handler );
			}

			portSwitchBody.add( CppModelUtil.newDefault() );
			portSwitchBody.add( CppModelUtil.newBreak() );

			return portSwitch;
		}

		/**
		 * Creates the state names array.
		 */

		void buildStateNames()
		{
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			CPPVariable names = factory.createCPPVariable();
			names.setInHeader( false );
			names.setInitialValue( init );
			names.setName( "rtg_state_names" ); //$NON-NLS-1$
			names.setStatic( true );
			names.setType( framework.StringArray );
			context.addPreamble( names );

			Collection<CPPExpression> values = init.getExpressions();
			values.add( value( CapsuleNLS.SuperTopState ) );
			Node node = generator.getOwningNode( capsule );
			boolean genFullyQualifiedStateNames =
				( null != node ) && node.getBooleanProperty(
					"com.ibm.xtools.umldt.rt.transform.cpp.GenFullyQualifiedStateNames", //$NON-NLS-1$
					false );

			// Entry 0 is the super top state. The remaining names follow idVertices in order,
			// which must match the ids used to index this array.
			for ( VertexData<?, CppTransition> vertex : idVertices )
			{
				String stateName;
				if ( genFullyQualifiedStateNames )
				{
					stateName = RTUtils.getQualifiedStateName( vertex.getRootElement() );
				}
				else
				{
					stateName = vertex.getElementName();
				}

				values.add( value( stateName ) );
			}
		}

		/**
		 * Build the parent state array
		 */

		void buildStateParents()
		{
			CPPCompositeExpression init = factory.createCPPCompositeExpression();
			CPPVariable parents = CppModelUtil.newField( actor, "rtg_parent_state" ); //$NON-NLS-1$
			parents.setInitialValue( init );
			parents.setStatic( true );
			parents.setType( framework.RTStateIdArray );
			parents.setVisibility( CPPVisibility.PUBLIC );

			Collection<CPPExpression> values = init.getExpressions();
			// Entry 0 holds 0 for the super top state. Entry k is the container id of the k-th
			// state in states.
			values.add( value( 0 ) );

			for ( CppState state : states )
			{
				values.add( value( state.getContainerId() ) );
			}
		}

		/**
		 * Creates a system signal case.
		 */

		CPPStatement buildSystemPortCase( List<CppTransition> init )
		{
			CPPSwitchStatement signalSwitch = framework.signalSwitch();

			List<CPPStatement> signalSwitchBody = signalSwitch.getBody();
			signalSwitchBody.add( framework.newCase( "1 /*RTInitSignal*/" ) ); //$NON-NLS-1$

			ChainBuilder chainBuilder = new ChainBuilder( this );
			boolean handled = chainBuilder.addTo( init, signalSwitchBody );
			// An init signal with no unconditional initial returns without entering a state.
			if ( !handled )
			{
				signalSwitchBody.add( factory.createCPPReturn() );
			}

			signalSwitchBody.add( CppModelUtil.newDefault() );
			signalSwitchBody.add( CppModelUtil.newBreak() );

			return signalSwitch;
		}

		/**
		 * Create the case for a top-state signal.
		 */

		CPPStatement buildTopStateCase()
		{
			CPPSwitchStatement portSwitch = CppModelUtil.newSwitchStatement( //
				framework.Behavior_portIndex );
			List<CPPStatement> portSwitchBody = portSwitch.getBody();
			portSwitchBody.add( framework.newCase( 0 ) );
			portSwitchBody.add( buildSystemPortCase( initials ) );
			portSwitchBody.add( CppModelUtil.newBreak() );
			portSwitchBody.add( CppModelUtil.newDefault() );
			portSwitchBody.add( CppModelUtil.newBreak() );
			return portSwitch;
		}

		/**
		 * Generate all the guard and effect procedures.
		 */

		void buildTransitions()
		{
			for ( CppTransition transition : transitions )
			{
				if ( transition.isExcluded() )
				{
					continue;
				}
				for ( CPPFunction method : transition.createTriggerGuards( this ) )
				{
					// Trigger guards are always given a CALLSUPER to a matching super method.
					addLocalMacros( method, true, true );
				}

				addLocalMacros( transition.createGuard( this ), true,
					transition.hasParentGuard() );
				addLocalMacros( transition.createEffect( this ), true,
					transition.hasParentEffect() );
			}
		}

		/**
		 * Constructs an RTData cast expression.
		 * 
		 * @param type is the data value type or null for none;
		 * @param isConstRtData If true, then add const modifier
		 */

		public CPPExpression castData( Type type, //
			boolean isConstRtData )
		{
			CPPExpression data = framework.Behavior_msg_data;
			if ( type != null )
			{
				CPPDataType dataType = getDataType( type, isConstRtData );
				data = CppModelUtil.newCast( data, dataType,
					framework.castStyle( CPPCastStyle.STATIC ) );
			}
			return data;
		}

		/**
		 * Constructs an RTData cast expression using data type name
		 * 
		 * @param type is the data type name
		 */

		public CPPExpression castData( String type )
		{
			CPPExpression data = framework.Behavior_msg_data;
			if ( type != null )
			{
				CPPDataType dataType = getNativeDataType( type, false );
				data = CppModelUtil.newCast( data, dataType,
					framework.castStyle( CPPCastStyle.STATIC ) );
			}
			return data;
		}

		/**
		 * Constructs a port cast expression.
		 * 
		 * @param type is the data value type or null for none;
		 */

		public CPPExpression castPort( Type type )
		{
			if ( type == null )
			{
				return framework.Behavior_msg_sap;
			}

			CPPDataType dataType = getPortType( type );
			return CppModelUtil.newCast(
				framework.Behavior_msg_sap__NOLINT,
				dataType, framework.castStyle( CPPCastStyle.STATIC ) );
		}

		/**
		 * Ensures there is at least one unconditined initial state. Fails
		 * otherwise.
		 */

		void checkInitialization()
		{
			// Initial transitions exist, but at least one must be unconditional. Otherwise the
			// machine could start with no state entered.
			if ( !initials.isEmpty() )
			{
				for ( CppTransition transition : initials )
				{
					if ( transition.isUnconditional() )
					{
						return;
					}
				}

				addError( getMachine(), //
					CapsuleNLS.MachineConditionalInit );
				return;
			}
			// A machine with neither initials nor states is accepted. States without any initial
			// transition are an error.
			if ( states.isEmpty() )
			{
				return;
			}

			addError( getMachine(), //
				CapsuleNLS.MachineConditionalInit );
		}

		/**
		 * Retrieves a type.
		 * 
		 * @param type data type;
		 * @param isConstRtData If true, then add const modifier
		 */

		CPPDataType getDataType( Type type, boolean isConstRtData )
		{
			CPPDataType dataType;

			// A null type gives an untyped void pointer, const when requested. Otherwise the
			// result is T* or const T*.
			if ( type == null )
			{
				if ( isConstRtData )
				{
					dataType = framework.PCVOID;
				}
				else
				{
					dataType = framework.PVOID;
				}
			}
			else
			{
				dataType = types.findType( type );
				if ( isConstRtData )
				{
					dataType = types.getConst( dataType );
				}
				dataType = types.getPointer( dataType );
			}
			return dataType;
		}

		/**
		 * Retrieves a native type.
		 * 
		 * @param type native data type name
		 * @param isConstRtData If true, then add const modifier
		 */

		CPPDataType getNativeDataType( String type, boolean isConstRtData )
		{
			CPPDataType dataType;
			dataType = types.getNative( type );
			if ( isConstRtData )
			{
				dataType = types.getConst( dataType );
			}
			dataType = types.getPointer( dataType );

			return dataType;
		}

		/**
		 * Returns the list of following transitions or null if none. This is a
		 * vertex-static function.
		 */

		public List<CppTransition> getFollowing( CppTransition transition, //
			boolean excludeChoice )
		{
			// Null marks the end of a path: internal transitions, state targets and history
			// targets all stop here.
			if ( transition.isInternal() )
			{
				return null;
			}

			VertexData<?, CppTransition> target = transition.getTarget();
			Vertex vertex = (Vertex) target.getElement();

			if ( vertex instanceof State )
			{
				return null;
			}

			List<CppTransition> outgoing = target.getOutgoing();

			if ( vertex instanceof Pseudostate )
			{
				switch ( ((Pseudostate) vertex).getKind() )
				{
				case DEEP_HISTORY_LITERAL:
				case SHALLOW_HISTORY_LITERAL:
					return null;

				case JUNCTION_LITERAL:
					if (( outgoing == null ) && generator.isValidationRuleEnabled(
						ICPPGenerator.Option.CHECK_MISSING_OUTGOING_TRANSITION ) )
					{
						addWarning( vertex, CapsuleNLS.VertexNoOutgoing );
					}
					break;

				case CHOICE_LITERAL:
					if (( outgoing == null ) && generator.isValidationRuleEnabled(
						ICPPGenerator.Option.CHECK_MISSING_OUTGOING_TRANSITION ) )
					{
						addWarning( vertex, CapsuleNLS.VertexNoOutgoing );
					}

					// With excludeChoice, a choice ends the static code path, so transitions
					// leaving it get no chain of their own here. Their guards are evaluated inside
					// the preceding chain body, where addChainSegment calls getFollowing with
					// false.
					if ( excludeChoice )
					{
						outgoing = null;
					}
					break;

				default:
					break;
				}
			}

			return outgoing;
		}

		/**
		 * Returns the state machine.
		 */

		protected StateMachine getMachine()
		{
			return stateMachine;
		}

		/**
		 * Returns the port data type from an interface.
		 */

		CPPDataType getPortType( Type type )
		{
			CPPDataType dataType = null;

			if ( type instanceof Interface )
			{
				dataType = ProtocolTransformer.findPortType( (Interface) type, types );
			}

			// Non-interface types, or interfaces with no port type found, fall back to RTProtocol.
			if ( dataType == null )
			{
				dataType = framework.RTProtocol;
			}

			dataType = types.getPointer( dataType );

			return dataType;
		}

		/**
		 * Create the data parameter.
		 * 
		 * @param type data type;
		 * @param isConstRtData If true, then add const modifier
		 */

		public CPPFunctionParameter newDataParm( Type type, boolean isConstRtData )
		{
			CPPFunctionParameter dataParameter = CppModelUtil.newParameter( null,
				"rtdata", getDataType( type, isConstRtData ) ); //$NON-NLS-1$
			// Marked as maybe unused because the user code in the body may not refer to the
			// parameter.
			framework.setMaybeUnused( dataParameter );
			return dataParameter;
		}

		/**
		 * Create the data parameter.
		 * 
		 * @param type data type name;
		 * @param isConstRtData If true, then add const modifier
		 */

		public CPPFunctionParameter newDataParm( String type, boolean isConstRtData )
		{
			CPPFunctionParameter dataParameter = CppModelUtil.newParameter( null,
				"rtdata", getNativeDataType( type, isConstRtData ) ); //$NON-NLS-1$
			framework.setMaybeUnused( dataParameter );
			return dataParameter;
		}

		/**
		 * Create the port parameter.
		 */

		public CPPFunctionParameter newPortParm( Type type )
		{
			CPPFunctionParameter portParameter = CppModelUtil.newParameter( null,
				framework.rtport_parameter_name, getPortType( type ) );
			framework.setMaybeUnused( portParameter );
			return portParameter;
		}

		/**
		 * Create a protected void method.
		 */

		CPPFunction newProtectedMethod( String name )
		{
			CPPFunction method = CppModelUtil.newFunction( actor, name );
			method.setReturnType( framework.VOID );
			method.setVisibility( CPPVisibility.PROTECTED );

			return method;
		}

		/**
		 * Create a user method.
		 */

		CPPFunction newUserMethod( String name, Element element )
		{
			CPPFunction method = newProtectedMethod( name );
			method.setBody( factory.createCPPCompositeStatement() );
			method.setPrefix( "INLINE_METHODS" );//$NON-NLS-1$
			generator.sourceRef( method, element );

			return method;
		}

		/**
		 * Create a method whose body is user code.
		 */

		public CPPFunction newUserMethod( String name, String code, Behavior behavior )
		{
			CPPFunction method = newUserMethod( name, behavior );
			CPPUserCode userCode = CppModelUtil.newUserCode( code );
			generator.sourceRef( userCode, behavior );
			method.getBody().getBody().add( userCode );

			return method;
		}

		/**
		 * Create a method whose body is user code.
		 */

		public CPPFunction newUserMethod( String name, String code, Element behavior, SourceElement.RegionKind kind )
		{
			CPPFunction method = newUserMethod( name, behavior );
			CPPUserCode userCode = CppModelUtil.newUserCode( code );
			generator.sourceRef( userCode, behavior, kind );
			method.getBody().getBody().add( userCode );

			return method;
		}

		/**
		 * Create a guard method.
		 */

		public CPPFunction newUserMethod( String name, String code, Constraint constraint )
		{
			CPPFunction method = newUserMethod( name, constraint );
			CPPUserCode userCode = CppModelUtil.newUserCode( code );
			generator.sourceRef( userCode, constraint );
			method.getBody().getBody().add( userCode );

			return method;
		}

		/**
		 * Separates conditional and continued branches. Duplicate continued
		 * branches are filtered and ignored.
		 * <p>
		 * Returns continued branch or null if none.
		 * 
		 * @param transitionList the transitions to separate;
		 * @param conditional collects the conditional transitions.
		 */

		public CppTransition split( List<CppTransition> transitionList, //
			List<CppTransition> conditional )
		{
			CppTransition unconditional = null;

			for ( CppTransition transition : transitionList )
			{
				// Conditional transitions keep their order. Only the first unconditional one is
				// returned.
				if ( !transition.isUnconditional() )
				{
					conditional.add( transition );
				}
				else if ( unconditional == null )
				{
					unconditional = transition;
				}
				else if ( generator.isValidationRuleEnabled(
					ICPPGenerator.Option.CHECK_MISSING_OUTGOING_TRANSITION ) )
				{
					addWarning( 2, transition.getElement(), CapsuleNLS.TransitionUnreachable );
				}
			}

			return unconditional;
		}

		/**
		 * Returns an int value expression.
		 */

		CPPExpression value( int number )
		{
			return framework.getInteger( number );
		}

		/**
		 * Returns a string value expression.
		 */

		CPPExpression value( String string )
		{
			return framework.getString( string );
		}

	}

	/**
	 * Builds chained calls.
	 */

	static final class ChainBuilder
	{

		/**
		 * The parent elaboration .
		 */

		final Builder builder;

		/**
		 * The current point in the code segment path tree. This is adjusted
		 * while a single transition is added.
		 */

		CodePath path;

		/**
		 * Constructs a builder.
		 */

		public ChainBuilder( Builder builder )
		{
			this.builder = builder;
			path = builder.rootPath;
		}

		/**
		 * Adds additional statements to guarded transitions, shared by event.
		 * Also adds the transition itself.
		 */

		public boolean addGuardedTo( List<StateData.GuardedTransition<CppTransition>> data, //
			List<CPPStatement> body )
		{
			CPPFactory factory = builder.factory;
			List<CppTransition> unconstrained = new ArrayList<CppTransition>( data.size() );

			for ( StateData.GuardedTransition<CppTransition> guarded : data )
			{
				CppTransition transition = guarded.getTransition();

				for ( TriggerData trigger : guarded.getTriggers() )
				{
					List<ConstraintData> constraints = trigger.getConstraints();
					// Each constrained trigger gets its own if block. Unconstrained triggers are
					// collected and emitted after them, so the constrained checks run first.
					if ( constraints.isEmpty() )
					{
						unconstrained.add( transition );
					}
					else
					{

						CPPExpression condition = transition.buildCondition( //
							constraints, builder );
						CPPCompositeStatement variant = factory.createCPPCompositeStatement();
						CPPConditional conditional = factory.createCPPConditional();
						conditional.setBody( variant );
						conditional.setCondition( condition );
						CPPIfStatement ifStatement = factory.createCPPIfStatement();
						ifStatement.getConditionals().add( conditional );
						body.add( ifStatement );
						addTo( Collections.singletonList( transition ), variant.getBody() );
					}
				}
			}

			// Returns false when no unconconditional path closes the list. The caller then adds
			// its own break, return or continue.
			return addTo( unconstrained, body );
		}

		/**
		 * Adds a single transition to the chain.
		 */

		boolean addTo( CppTransition transition, List<CPPStatement> body )
		{
			// Saves the current path so each sibling transition starts from the same prefix. The
			// finally block restores it even when the recursive call returns early.
			CodePath savedPath = path;

			try
			{
				path = path.append( transition );

				List<CppTransition> following = builder.getFollowing( transition, true );
				if ( following != null )
				{
					return addTo( following, body );
				}

				// Only leaf paths own a chain procedure, created by createChains during
				// buildChains. So this call is valid only after buildChains has run on the same
				// rootPath, with the same excludeChoice setting used here.
				body.add( path.getChainCall() );
				body.add( CppModelUtil.newReturn() );
			}
			finally
			{
				path = savedPath;
			}

			return true;
		}

		/**
		 * Adds multiple transitions to the chain. This will include calls to
		 * constraints if present. Returns true if base for the chain was found.
		 */

		public boolean addTo( List<CppTransition> transitions, List<CPPStatement> body )
		{
			// An empty list yields no statements and false, so the caller supplies the fallthrough
			// statement.
			if ( transitions.isEmpty() )
			{
				return false;
			}

			CPPFactory factory = builder.factory;

			List<CppTransition> conditional = new ArrayList<CppTransition>();
			CppTransition unconditional = builder.split( transitions, conditional );

			for ( CppTransition transition : conditional )
			{
				if ( transition.isExcluded() )
				{
					continue;
				}
				CPPExpression condition = transition.getGuardCall( builder );

				CPPCompositeStatement variant = factory.createCPPCompositeStatement();
				CPPConditional guarded = factory.createCPPConditional();
				guarded.setBody( variant );
				guarded.setCondition( condition );
				CPPIfStatement ifStatement = factory.createCPPIfStatement();
				ifStatement.getConditionals().add( guarded );
				body.add( ifStatement );
				addTo( transition, variant.getBody() );
			}

			// Only guarded branches were emitted, so control can still fall past them.
			if ( unconditional == null )
			{
				return false;
			}

			return addTo( unconditional, body );
		}

	}

	/**
	 * Operates a chain of transitions.
	 */

	static final class CodePath
	{

		/**
		 * The chain procedure or null if not single exit point.
		 */

		CPPFunction chain;

		/**
		 * The paths that extend this path, indexed by last transition.
		 */

		final Map<CppTransition, CodePath> extensions;

		/**
		 * The prefix of this path or null if there is none.
		 */

		final CodePath prefix;

		/**
		 * The last transition in this path and null only on the root path.
		 */

		final CppTransition transition;

		/**
		 * Creates the root code path.
		 */

		public CodePath()
		{
			this( null, null );
		}

		/**
		 * Creates a path.
		 * 
		 * @param prefix may be null only if transition is null.
		 * @param transition may be null only if the prefix is null.
		 */

		CodePath( CodePath prefix, CppTransition transition )
		{
			// TreeMap keeps extensions sorted by transition, so CppTransition must be Comparable.
			// The sort also fixes the order in which chain procedures are created and defined.
			extensions = new TreeMap<CppTransition, CodePath>();
			this.prefix = prefix;
			this.transition = transition;
		}

		/**
		 * Creates the path that extends this path with the given transition.
		 * 
		 * @param segment may not be null
		 */

		public CodePath append( CppTransition segment )
		{
			// Reusing an existing extension merges shared prefixes, so each distinct path gets
			// exactly one node.
			CodePath extension = extensions.get( segment );
			if ( extension == null )
			{
				extension = new CodePath( this, segment );
				extensions.put( segment, extension );
			}

			return extension;
		}

		/**
		 * Creates a chain procedure at this node;
		 * 
		 * @param builder
		 */

		void createChain( Builder builder )
		{
			// A chain is created once per leaf path.
			assert ( chain == null );

			String name = makeName( null ).toString();
			chain = CppModelUtil.newFunction( builder.actor, name );
			chain.setPrefix( "INLINE_CHAINS" ); //$NON-NLS-1$
			chain.setReturnType( builder.framework.VOID );
			chain.setVisibility( CPPVisibility.PRIVATE );
		}

		/**
		 * Creates all the chains at this node and all nodes below.
		 * 
		 * @param builder
		 */

		public void createChains( Builder builder )
		{
			// Only leaves that carry a transition get a chain. The root with no extensions creates
			// nothing.
			if ( !extensions.isEmpty() )
			{
				for ( CodePath extension : extensions.values() )
				{
					extension.createChains( builder );
				}
			}
			else
			{
				if ( transition != null )
				{
					createChain( builder );
				}
			}
		}

		/**
		 * Define the chain procedure implementation.
		 * 
		 * @param builder
		 */

		void defineChain( Builder builder )
		{
			assert ( chain != null );

			CPPCompositeStatement block = CPPFactory.eINSTANCE.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();

			defineChain( body, builder, true );

			// The chain is a void procedure, so a trailing return left by the final segment's
			// continuation adds nothing and is dropped. A return anywhere earlier is kept.
			int last = body.size() - 1;
			if (( last >= 0 ) && body.get( last ) instanceof CPPReturn )
			{
				body.remove( last );
			}

			chain.setBody( block );
		}

		/**
		 * Fills out the body of a chain procedure declaration.
		 * 
		 * @param body procedure body under creation;
		 * @param builder the principal builder;
		 * @param last true if the last path of a chain.
		 */

		void defineChain( List<CPPStatement> body, Builder builder, boolean last )
		{
			if ( prefix != null )
			{
				// Prefix segments are emitted first and with last=false. Only the final segment of
				// a chain follows continuations or history.
				prefix.defineChain( body, builder, false );
			}

			if ( transition != null )
			{
				transition.addChainSegment( body, builder, last );
			}
		}

		/**
		 * Defines the chains for this node and all those below it.
		 * 
		 * @param builder
		 */

		public void defineChains( Builder builder )
		{
			if ( !extensions.isEmpty() )
			{
				for ( CodePath extension : extensions.values() )
				{
					extension.defineChains( builder );
				}
			}
			else
			{
				if ( transition != null )
				{
					defineChain( builder );
				}
			}
		}

		/**
		 * Returns a call to the chain method.
		 */

		public CPPStatement getChainCall()
		{
			return CppModelUtil.newCallStatement( chain.getName() );
		}

		/**
		 * Make a name fragment. In the absence of any transition will not
		 * provide a result.
		 */

		StringBuilder makeName( StringBuilder buffer )
		{
			if ( prefix != null )
			{
				buffer = prefix.makeName( buffer );
			}

			if ( transition != null )
			{
				if ( buffer == null )
				{
					// The first transition supplies the base name. Each later segment appends "_"
					// and its id, so a path of three transitions gives the first transition's
					// chain name followed by "_id2_id3".
					buffer = transition.makeNameBuffer( "chain", CppNamePolicy.INSTANCE ); //$NON-NLS-1$
				}
				else
				{
					buffer.append( '_' );
					buffer.append( transition.getId() );
				}
			}

			return buffer;
		}

	}

	/**
	 * CPP-specific state data.
	 */

	static final class CppState
		extends StateData<CppTransition>
	{

		/**
		 * Construct a CPP-specific state data.
		 */

		public CppState( RegionData<CppTransition> region, State state )
		{
			super( region, state );
		}

		/**
		 * Generate the enter method if present.
		 * 
		 * @param builder
		 */

		public CPPFunction createEntry( Builder builder )
		{
			// Inherited states are skipped so the derived capsule does not redefine the super
			// capsule's entry method.
			if ( isInherited() )
			{
				return null;
			}

			String code = getEntryCode();

			if ( code == null )
			{
				if ( !builder.genEmptyEntry )
				{
					return null;
				}
				else
				{
					code = "";//$NON-NLS-1$
				}
			}

			CPPFunction newEntryMethod = null;
			// Empty generated entry code has no entry Behavior, so the state element is referenced
			// with the ENTRY region kind.
			if ( builder.genEmptyEntry && null == getEntryCode() )
			{
				newEntryMethod =
					builder.newUserMethod( makeName( "enter", CppNamePolicy.INSTANCE ), code, //$NON-NLS-1$
						getElement(), SourceElement.RegionKind.ENTRY );
			}
			else
			{
				newEntryMethod = builder.newUserMethod( //
					makeName( "enter", CppNamePolicy.INSTANCE ), code, //$NON-NLS-1$
					getElement().getEntry() );
			}
			return newEntryMethod;
		}

		/**
		 * Generate the exit method if present.
		 * 
		 * @param builder
		 */

		public CPPFunction createExit( Builder builder )
		{
			if ( isInherited() )
			{
				return null;
			}

			String code = getExitCode();

			if ( code == null )
			{
				if ( !builder.genEmptyExit )
				{
					return null;
				}
				else
				{
					code = "";//$NON-NLS-1$
				}
			}

			CPPFunction newExitMethod = null;

			if ( builder.genEmptyExit && null == getExitCode() )
			{
				newExitMethod =
					builder.newUserMethod( makeName( "exit", CppNamePolicy.INSTANCE ), code, //$NON-NLS-1$
						getElement(), SourceElement.RegionKind.EXIT );
			}
			else
			{
				newExitMethod = builder.newUserMethod( //
					makeName( "exit", CppNamePolicy.INSTANCE ), code, //$NON-NLS-1$
					getElement().getExit() );
			}

			return newExitMethod;
		}
	}

	/**
	 * Specifies the CPP mapping of a transition.
	 */

	static final class CppTransition
		extends TransitionData<CppTransition>
	{

		/**
		 * Construct a cpp-specific transition.
		 */

		public CppTransition( Transition transition, CPPGenerator generator )
		{
			super( transition, generator );
		}

		/**
		 * Add a chain segment to the chain procedure.
		 * 
		 * @param body the procedure body;
		 * @param builder enclosing builder;
		 * @param last if the last segment in a series.
		 */

		public void addChainSegment( List<CPPStatement> body, //
			Builder builder, boolean last )
		{
			boolean internal = isInternal();

			body.add( rtgChainBegin( builder ) );

			CPPFramework framework = builder.framework;

			if ( !internal )
			{
				// A trigger head leaving a composite source first exits back to that source via
				// rtg_parent_state, before the source itself is exited.
				if ( isTriggerHead() && getSource().hasSubstates() )
				{
					body.add( exitToChainState( builder ) );
				}

				if ( isExiting() )
				{
					body.add( framework.exitState() );
				}
			}

			body.add( framework.rtgTransitionBegin() );

			addTransitionCall( body, builder );

			body.add( framework.rtgTransitionEnd() );

			// Internal transitions neither exit nor enter a state, so entry and continuation steps
			// are skipped.
			if ( internal )
			{
				return;
			}

			if ( isEntering() )
			{
				body.add( enterState( builder ) );
			}

			// Only the final segment continues past a choice (excludeChoice is false here) or
			// resumes history at the target.
			if ( last )
			{
				List<CppTransition> following = builder.getFollowing( this, false );

				if ( following != null )
				{
					new ChainBuilder( builder ).addTo( following, body );
				}
				else if ( getTarget().hasHistory() )
				{
					body.add( framework.processHistory() );
				}
			}
		}

		/**
		 * Adds the path of this segment to a code path.
		 * 
		 * @param rootPath is the root node;
		 * @param builder principal builder;
		 * @param active collects active transitions in the current path.
		 */

		public void addTo( CodePath rootPath, Builder builder, Collection<CppTransition> active )
		{
			if ( !isChainHead() )
			{
				return;
			}

			addToInternal( rootPath, builder, active );

		}

		/**
		 * Add this transition to the given code path.
		 */

		void addToInternal( CodePath path, Builder builder, Collection<CppTransition> active )
		{
			// A transition already on the current path means the junction/choice graph loops back
			// on itself. That is reported as an error instead of recursing forever.
			if ( !active.add( this ) )
			{
				builder.addError( getElement(), CapsuleNLS.TransitionCycle );
				return;
			}

			try
			{
				CodePath extension = path.append( this );

				List<CppTransition> following = builder.getFollowing( this, true );
				if ( following != null )
				{
					for ( CppTransition transition : following )
					{
						transition.addToInternal( extension, builder, active );
					}
				}
			}
			finally
			{
				// Removed on the way out, so a transition reached again through a different branch
				// (a diamond) is not mistaken for a cycle.
				active.remove( this );
			}
		}

		/**
		 * Adds a call to the transition's effect, if it has one.
		 */

		void addTransitionCall( List<CPPStatement> body, Builder builder )
		{
			if ( getEffectCode() != null )
			{
				CPPExpression data = null;
				// The native type name is used only when no model data type is set.
				if ( getEffectDataType() == null && getEffectNativeType() != null )
				{
					data = builder.castData( getEffectNativeType() );
				}
				else
				{
					data = builder.castData( getEffectDataType(), isConstRtDataParameter() );
				}
				CPPExpression port = builder.castPort( getEffectPortType() );
				body.add( CppModelUtil.newCallStatement( getEffectName(),
					data, port ) );
			}
		}

		/**
		 * Builds an expression to evaluate a conjunction of constraints.
		 */

		public CPPExpression buildCondition( //
			List<ConstraintData> constraints, Builder builder )
		{
			// At least one constraint is required. With assertions disabled, an empty list returns
			// null.
			assert ( !constraints.isEmpty() );

			CPPExpression result = null;

			for ( ConstraintData constraint : constraints )
			{
				CPPExpression call = getConstraintCall( constraint, builder );

				if ( result == null )
				{
					result = call;
					continue;
				}

				// The conjunction is left-nested: constraints a, b and c give ((a && b) && c).
				CPPBinary and = builder.factory.createCPPBinary();
				and.setLeft( result );
				and.setOperator( "&&" ); //$NON-NLS-1$
				and.setRight( call );
				result = and;
			}

			return result;
		}

		/**
		 * Returns the effect method, if one should be created or null.
		 */

		public CPPFunction createEffect( Builder builder )
		{
			// An inherited effect is regenerated, with warning 3, only when its type changed.
			// Otherwise the super capsule's method is used.
			if ( !isEffectLocal() )
			{
				if ( isEffectTypeChange() )
				{
					builder.addWarning( 3, getElement(), CapsuleNLS.EffectDuplicated );
				}
				else
				{
					return null;
				}
			}

			String code = getEffectCode();

			if ( code == null )
			{
				if ( !builder.genEmptyEffect )
				{
					return null;
				}
				else
				{
					code = "";//$NON-NLS-1$

				}
			}

			CPPFunction effect;
			// An empty effect has no Behavior to reference, so the transition element is used as
			// the source with the EFFECT region kind.
			if ( builder.genEmptyEffect && code.isEmpty() )
			{
				CPPFunction method = builder.newUserMethod( getEffectName(), //
					getElement() );
				CPPUserCode userCode = CppModelUtil.newUserCode( code );
				generator.sourceRef( userCode, getElement(), SourceElement.RegionKind.EFFECT );
				method.getBody().getBody().add( userCode );
				effect = method;
			}
			else
			{
				effect = builder.newUserMethod( //
					getEffectName(), code, getEffect() );
			}

			List<CPPFunctionParameter> parameters = effect.getParameters();

			if ( getEffectDataType() == null && getEffectNativeType() != null )
			{
				parameters.add( builder.newDataParm( getEffectNativeType(),
					isConstRtDataParameter() ) );
			}
			else
			{
				parameters.add( builder.newDataParm( getEffectDataType(),
					isConstRtDataParameter() ) );
			}
			parameters.add( builder.newPortParm( getEffectPortType() ) );

			return effect;
		}

		/**
		 * Returns the guard method, if one should be created or null.
		 */

		public CPPFunction createGuard( Builder builder )
		{
			// Unconditional transitions never get a guard method.
			if ( isUnconditional() )
			{
				return null;
			}

			if ( !isGuardLocal() )
			{
				if ( isGuardTypeChange() )
				{
					builder.addWarning( 4, getElement(), //
						CapsuleNLS.GuardDuplicated );
				}
				else
				{
					return null;
				}
			}

			String code = getGuardCode();
			if ( code == null )
			{
				if ( !builder.genEmptyGuard )
				{
					return null;
				}
				else
				{
					code = ""; //$NON-NLS-1$
				}
			}

			CPPFunction guard;

			if ( builder.genEmptyGuard && code.isEmpty() )
			{
				CPPFunction method = builder.newUserMethod( //
					getGuardName(), getElement() );

				CPPUserCode userCode = CppModelUtil.newUserCode( code );
				generator.sourceRef( userCode, getElement(), SourceElement.RegionKind.GUARD );
				method.getBody().getBody().add( userCode );
				guard = method;
			}
			else
			{
				guard = builder.newUserMethod( //
					getGuardName(), code, getGuard() );
			}
			// Guards return int and always take a const data pointer, unlike effects, whose
			// constness is configurable.
			guard.setReturnType( builder.framework.INT );
			List<CPPFunctionParameter> parameters = guard.getParameters();
			parameters.add( builder.newDataParm( getGuardDataType(), true ) );
			parameters.add( builder.newPortParm( getGuardPortType() ) );

			return guard;
		}

		/**
		 * Returns declarations of trigger guards.
		 */

		public List<CPPFunction> createTriggerGuards( Builder builder )
		{
			// The immutable empty list is replaced on the first guard, so callers must not add to
			// the returned list.
			List<CPPFunction> guards = Collections.emptyList();

			for ( ConstraintData constraint : getConstraints() )
			{
				Constraint source = constraint.getElement();
				// An inherited constraint is redefined, with warning 4, only when its type changed
				// and the type is not empty.
				if ( constraint.isInherited() )
				{
					if ( constraint.isTypeChange() && !constraint.isEmptyType() )
					{
						builder.addWarning( 4, source, //
							CapsuleNLS.GuardDuplicated );
					}
					else
					{
						continue;
					}
				}

				String name = constraint.makeName( this, CppNamePolicy.INSTANCE );
				CPPFunction guard = builder.newUserMethod( //
					name, constraint.getCode(), source );
				guard.setReturnType( builder.framework.INT );
				List<CPPFunctionParameter> parameters = guard.getParameters();
				parameters.add( builder.newDataParm( constraint.getDataType(), true ) );
				parameters.add( builder.newPortParm( constraint.getPortType() ) );

				if ( guards.isEmpty() )
				{
					guards = new ArrayList<CPPFunction>();
				}

				guards.add( guard );
			}

			return guards;
		}

		/**
		 * Returns a statement to set the state.
		 */

		CPPStatement enterState( Builder builder )
		{
			CPPFunctionCall call = builder.factory.createCPPFunctionCall();
			call.setName( "enterState" ); //$NON-NLS-1$

			List<CPPExpression> actuals = call.getActuals();
			actuals.add( builder.value( getTarget().getId() ) );

			return CppModelUtil.newExpressionStatement( call );
		}

		/**
		 * Returns a statement to exit back to last chain state.
		 */

		CPPStatement exitToChainState( Builder builder )
		{
			CPPFunctionCall call = builder.factory.createCPPFunctionCall();
			call.setName( "exitToChainState" );//$NON-NLS-1$

			List<CPPExpression> actuals = call.getActuals();
			actuals.add( builder.value( getSource().getId() ) );
			actuals.add( builder.framework.Behavior_rtg_parent_state );

			return CppModelUtil.newExpressionStatement( call );
		}

		/**
		 * Returns a call to the guard with typed parameters.
		 */

		CPPExpression getConstraintCall( ConstraintData constraint, //
			Builder builder )
		{
			CPPExpression data = builder.castData( constraint.getDataType(), true );
			CPPExpression port = builder.castPort( constraint.getPortType() );

			String name = constraint.makeName( this, CppNamePolicy.INSTANCE );

			return CppModelUtil.newFunctionCall( //
				name, data, port );
		}

		/**
		 * Returns the name of the effect or null if not defined.
		 */

		String getEffectName()
		{
			return makeName( "transition", CppNamePolicy.INSTANCE ); //$NON-NLS-1$
		}

		/**
		 * Returns a call to the transition guard with typed parameters.
		 */

		public CPPExpression getGuardCall( Builder builder )
		{
			CPPExpression data = builder.castData( getGuardDataType(), true );
			CPPExpression port = builder.castPort( getGuardPortType() );

			return CppModelUtil.newFunctionCall( //
				getGuardName(), data, port );
		}

		/**
		 * Returns the name of the guard or null if not defined.
		 */

		String getGuardName()
		{
			return makeName( "guard", CppNamePolicy.INSTANCE ); //$NON-NLS-1$
		}

		/**
		 * Begin a chain segment.
		 */

		CPPStatement rtgChainBegin( Builder builder )
		{
			CPPFunctionCall call = builder.factory.createCPPFunctionCall();
			call.setName( "rtgChainBegin" ); //$NON-NLS-1$

			List<CPPExpression> actuals = call.getActuals();
			actuals.add( builder.value( getSource().getId() ) );
			actuals.add( builder.value( getElementName() ) );

			return CppModelUtil.newExpressionStatement( call );
		}

	}

	/**
	 * Base capsule delegator.
	 * 
	 * @param capsule the owner of the statemachine to transform.
	 * @param context The target model context.
	 */

	public static void transform( org.eclipse.uml2.uml.Class capsule, CPPContext context )
	{
		// Only the first owned state machine is transformed.
		Optional<Behavior> statemachine =
			capsule.getOwnedBehaviors().stream().filter( b -> b instanceof StateMachine ).findFirst();

		if ( statemachine.isPresent() )
		{
			new Builder( capsule, (StateMachine) statemachine.get(), context ).build();
		}
		else
		{
			context.getGenerator().trace( "Cannot find statemachine in capsule %s", //$NON-NLS-1$
				capsule );
		}
	}

}
