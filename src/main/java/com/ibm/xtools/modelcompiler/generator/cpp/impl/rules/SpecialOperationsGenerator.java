/*
 * Generates the C++ special members of a modeled class: default, copy and move constructors,
 * destructor, copy and move assignment, equality and inequality, stream insertion and extraction
 * operators, and a getClassData override. generate filters out non-composite and union types, then
 * hands the class to a new Builder, whose build step asks the class's property accessor which
 * members to produce. Before producing a member, the Builder searches the UML operations with an
 * OperationFinder, so an equivalent member the user already wrote suppresses the generated one. An
 * OperationFinder chains OperationTester checks (a name regex, the query flag, parameter-type
 * regexes) and returns the first operation that passes all of them. Bodies are assembled from
 * CPPFactory nodes with helpers in Base, which also builds the loops over array fields; the
 * argument of generated copy, compare and stream members is named rtg_arg.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPBinary;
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
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPUnary;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.ClassNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPSpecialOperationsTypeWriter;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.ExtensionHelper;
import com.ibm.xtools.modelcompiler.models.cpp.util.ICPPModelExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Holds only static entry points; all per-class state lives in the Builder created by each
 * generate call.
 */
@SuppressWarnings({"nls", "boxing"})
public class SpecialOperationsGenerator {
	
	/**
	 * Creates the destructor
	 */
	public static CPPFunction buildDestructor(CPPContext context, org.eclipse.uml2.uml.Class clazz, CPPCompositeType type) {
		// The destructor body gets one call statement for each operation of clazz flagged
		// call-from-destructor, in the order getOperations returns them.
		CPPCompositeStatement block = CPPFactory.eINSTANCE.createCPPCompositeStatement();
		List<CPPStatement> body = block.getBody();
		
		CPPFunction dtor = CppModelUtil.newDestructor(type);
		dtor.setBody(block);
		
		// Operations are skipped with a warning when they are unnamed, or when a signature
		// parameter lacks a default, because the call is emitted with no arguments; e.g.
		// cleanup(int level = 0) is called as cleanup(), while cleanup(int level) only produces a
		// warning.
		for(Operation operation :clazz.getOperations()) {
			CppPropertyAccessor opro = context.generator.newPropertyAccessor(operation);
			if(opro.isCallFromDestructor() == false) continue;
			
			String opName = RTUtils.getTrimmedName(operation);
			if(opName.length() == 0) {
				context.generator.warning(operation, ClassNLS.CallNoName);
				continue;
			}
			
			if(Builder.allDefaultParms(context, operation) == false) {
				context.generator.warning(operation, ClassNLS.DestructorCall);
				continue;
			}
			
			CPPStatement statement = CppModelUtil.newCallStatement(opName);
			body.add(statement);
		}
		
		// Returned without inline, virtual, default, deleted or visibility settings; the instance
		// buildDestructor applies those afterwards.
		return dtor;
	}
	
	/**
	 * Get the copy constructor operation.
	 */
	public static Operation getCopyConstructor(CPPContext context, org.eclipse.uml2.uml.Class clazz) {		
		// The constructor name regex is the trimmed class name, and the copy constructor is the
		// first such operation whose leading signature parameter matches constRefPattern and whose
		// remaining ones are defaulted, e.g. Foo(const Foo&) or Foo(Foo const &, int n = 0).
		NameTester tester = new NameTester(RTUtils.getTrimmedName(clazz));
		return new OperationFinder(tester, Builder._OneConstRefParm).findIn(context, clazz);
	}
	
	/**
	 * Get the move constructor operation.
	 */
	public static Operation getMoveConstructor(CPPContext context, org.eclipse.uml2.uml.Class clazz) {		
		// Same search with moveRefPattern, so Foo(Foo&&) or Foo(const Foo&&) counts as the move
		// constructor.
		NameTester tester = new NameTester(RTUtils.getTrimmedName(clazz));
		return new OperationFinder(tester, Builder._OneRefParm).findIn(context, clazz);
	}
	
	/**
	 * Get the default constructor operation.
	 */
	public static Operation getDefaultConstructor(CPPContext context, org.eclipse.uml2.uml.Class clazz) {
		// A constructor whose signature parameters are absent, a lone void, or all defaulted
		// counts as default, e.g. Foo(), Foo(void) or Foo(int n = 0).
		NameTester tester = new NameTester(RTUtils.getTrimmedName(clazz));
		return new OperationFinder(tester, Builder._AllDefaultParms).findIn(context, clazz);
	}
	
	
	/**
	 * Get the destructor operation.
	 */
	public static Operation getDestructor(CPPContext context, org.eclipse.uml2.uml.Class clazz) {
		// The regex allows whitespace between the tilde and the name, so for class Foo both ~Foo
		// and ~ Foo are found; NameTester requires the whole trimmed name to match.
		String regex = '~' + "\\s*" + RTUtils.getTrimmedName(clazz);
		NameTester tester = new NameTester(regex);
		return new OperationFinder(tester, Builder._AllDefaultParms).findIn(context, clazz);
	}
	
	/**
	 * Does user define destructor exist.
	 * @return	true if exist
	 */
	public static boolean hasDestructor(CPPContext context, org.eclipse.uml2.uml.Class clazz){	
		// True exactly when getDestructor finds an operation.
		if(getDestructor(context, clazz) != null)
		return true;
		
		return false;
	}
	
	/**
	 * Initializes the fields of the class to default values. 
	 */
	public static void initializeFields(List<FieldInfo> fields, CPPConstructor ctor, CPPContext context, CPPTransformerUML transformer) {
		// Lets callers without a Builder reuse the field-initialization logic; the temporary Base
		// only supplies the factory, framework and loop helpers.
		Base builder = new Base(context, transformer);
		builder.initializeFields(fields, ctor);
	}
	
	
	// Entry point: only composite types get special members, and among them unions are excluded;
	// each accepted class gets a fresh Builder, so the cached base-part names belong to that class
	// alone.
	public static void generate(CPPDataType element, org.eclipse.uml2.uml.Class clazz, CPPContext context, CPPTransformerUML transformer) {
		if(element instanceof CPPCompositeType == false) return;
		CPPCompositeType type = (CPPCompositeType) element;
		if(type.getKind() == CPPCompositeTypeKind.UNION) return;
		
		Builder builder = new Builder(type, clazz, context, transformer);
		builder.build();
	}
	
	
	
	// Holds per-class state for one generate call: the UML class, its accessor, its non-static
	// fields, the target C++ type and the lazily computed base names. The static testers, finders
	// and patterns it declares hold no state and are shared across calls.
	static final class Builder extends Base  {
		
		// all parameters are void or have default values; static
		static final OperationTester _AllDefaultParms = new OperationTester() {
			// Delegates to allDefaultParms, so the default-constructor and destructor lookups
			// apply the same parameter rule.
			public boolean test(CPPContext context, Classifier clazz, Operation operation) {
				return allDefaultParms(context, operation);
			}
		};
		
		// stream>>extraction operator tester; static
		static final OperationTester _ExtractionParms = new OperationTester() {			
			public boolean test(CPPContext context,  Classifier clazz, Operation operation) {
				// Extraction form: the first signature parameter is an istream reference and the
				// second a non-const reference to the class, e.g. operator>>(std::istream&, Foo&);
				// the class pattern is compiled on each call from the class name.
				String pattern = RTUtils.getTrimmedName(clazz) + "\\s*&";
				return typesMatch(context, operation, istreamRef,  Pattern.compile(pattern));
			}
		};
		// stream<<insertion operator tester; static
		static final OperationTester _InsertionParms = new OperationTester() {			
			public boolean test(CPPContext context, Classifier clazz, Operation operation) {
				// Insertion form: operator<<(ostream&, const Foo&), accepting any of the three
				// const-reference spellings for the second parameter.
				return typesMatch(context, operation, ostreamRef, constRefPattern(clazz));
			}			
		};
		
		// operator==(clazz const&) if member, ==(clazz const&, clazz const&) if not; static
		static final OperationTester _EqualitySignature = new OperationTester() {			
			public boolean test(CPPContext context, Classifier clazz, Operation operation) {
				// A free operator== needs two const-reference parameters; a member needs one and
				// must be a query, and a non-query member is rejected outright. E.g. the member
				// bool operator==(const Foo&) const passes with one pattern.
				Pattern[] patterns;
				if(isMember(operation, context) == false) {
					patterns = new Pattern[2];									
				} 
				else if(operation.isQuery() == false) return false;
				else patterns = new Pattern[1];
				
				Pattern pattern = constRefPattern(clazz);
				// Every slot gets the same pattern; only the array length encodes member versus
				// free form.
				for(int i = patterns.length; --i >= 0;) {
					patterns[i] = pattern;
				}
				
				return typesMatch(context, operation, patterns);				
			}			
		};
		
		// operator==(clazz &&) if member, ==(clazz &&, clazz &&) if not; static
		static final OperationTester _MoveEqualitySignature = new OperationTester() {			
			// Same shape as _EqualitySignature, but it uses the rvalue-reference pattern instead
			// of the const-reference one.
			public boolean test(CPPContext context, Classifier clazz, Operation operation){
				Pattern[] patterns;
				if(isMember(operation, context) == false) {
					patterns = new Pattern[2];									
				} 
				else if(operation.isQuery() == false) return false;
				else patterns = new Pattern[1];
				
				Pattern pattern = moveRefPattern(clazz);
				for(int i = patterns.length; --i >= 0;) {
					patterns[i] = pattern;
				}
				
				return typesMatch(context, operation, patterns);				
			}			
		};

		// a single (clazz const&) parameter; static
		static final OperationTester _OneConstRefParm = new OperationTester() {			
			public boolean test(CPPContext context, Classifier clazz, Operation operation) {
				return typesMatch(context, operation, constRefPattern(clazz));
			}			
		};
		
		// a single (clazz &&) parameter; static
		static final OperationTester _OneRefParm = new OperationTester() {			
			public boolean test(CPPContext context, Classifier clazz, Operation operation) {
				return typesMatch(context, operation, moveRefPattern(clazz));
			}			
		};
		

		/**
		 * Copy assignment must be a non-query operator= with a const-reference parameter. Because
		 * NameTester matches the whole name, operator\s*= does not accept operator==.
		 */
		static final OperationFinder AssignmentFinder = new OperationFinder(NotQueryTester.INSTANCE, new NameTester("operator\\s*="), _OneConstRefParm);
		
		/**
		 * Move assignment differs from AssignmentFinder only in the rvalue-reference parameter
		 * test.
		 */
		static final OperationFinder MoveAssignmentFinder = new OperationFinder(NotQueryTester.INSTANCE, new NameTester("operator\\s*="), _OneRefParm);

		/**
		 * Equality and inequality lookups share _EqualitySignature; only the name regex differs.
		 */
		static final OperationFinder EqualityFinder = new OperationFinder(new NameTester("operator\\s*=="), _EqualitySignature);

		static final OperationFinder ExtractionFinder = new OperationFinder(new NameTester("operator\\s*>>"), _ExtractionParms);

		static final OperationFinder InequalityFinder = new OperationFinder(new NameTester("operator\\s*!="), _EqualitySignature);

		static final OperationFinder InsertionFinder = new OperationFinder(new NameTester("operator\\s*<<"), _InsertionParms);
		
		// three possible fully qualified names for istream
		static final Pattern istreamRef = Pattern.compile("(?:(?:::\\s*)?std\\s*::\\s*)?istream\\s*&"); 
		// three possible fully qualified names for ostream
		static final Pattern ostreamRef = Pattern.compile("(?:(?:::\\s*)?std\\s*::\\s*)?ostream\\s*&");
		/**
		 * Matched with matches() against the trimmed type text, so only exactly void qualifies,
		 * not void*.
		 */
		static final Pattern VOID = Pattern.compile("void");
		/**
		 * Name of the argument in generated copy, move, compare and stream members;
		 * addConstRefParameter and addRefParameter spell the same literal.
		 */
		static final String rtg_arg = "rtg_arg";

			
		/**
		 * Walks the signature parameters: a lone void counts as no parameters, and the first
		 * non-void one hands off to allDefaultsAfter. Traces: () and (void) give true, (int a = 1,
		 * int b = 2) gives true, (int a) gives false, and (void, int) gives false because voidRead
		 * is already set when the int is seen.
		 */
		static boolean allDefaultParms(CPPContext context, Operation operation) {
			List<Parameter> parameters = operation.getOwnedParameters();
			boolean voidRead = false;
			
			int count = parameters.size();
			for (int i = 0; i < count; i++) {
				Parameter parm = parameters.get(i);
				if(affectsSignature(context, parm) == false) continue;
			
				if(voidRead) return false;
				if(typeMatches(context, parm, VOID) == false) {
					return allDefaultsAfter(context, parameters, i);
				}
				// the parameter type is void
				voidRead = true;
			}
			
			// at this point, there is no parameter or void is the only one, the operation signature matches
			return true;	
		}
		/**
		 * From index on, every parameter that affects the signature must carry a default value;
		 * return, exception and untyped parameters are ignored. An index at or past the end yields
		 * true.
		 */
		static boolean allDefaultsAfter(CPPContext context, List<Parameter> parameters, int index) {
			int count = parameters.size();
			
			for(; index < count; index++) {
				Parameter parameter = parameters.get(index);
				if(affectsSignature(context, parameter) == false) continue;
				if(parameter.getDefaultValue() == null) return false;				
			}
			
			// at this point, all parameters that affect the signature are optional
			return true;
		}
		/**
		 * Return-direction and exception parameters do not appear in a C++ parameter list; a
		 * parameter without a UML type counts only if the generator can still derive a type for
		 * it.
		 */
		static boolean affectsSignature(CPPContext context, Parameter parameter) {
			if(parameter.isException()) return false;
			if(parameter.getDirection() == ParameterDirectionKind.RETURN_LITERAL) return false;
			if(parameter.getType() != null) return true;
			// no UML type, ask the generator for the parameter type
			return context.generator.getParameterType(parameter) != null;
		}
		/**
		 * For class Foo the regex accepts const Foo&, Foo const & and Foo& const, with flexible
		 * whitespace around the tokens.
		 */
		static Pattern constRefPattern(Classifier clazz) {
			String name = RTUtils.getTrimmedName(clazz);
			StringBuilder builder = new StringBuilder();
			builder.append("const\\s+").append(name).append("\\s*&");
			builder.append("|").append(name).append("\\s+const\\s*&");
			builder.append("|").append(name).append("\\s*&\\s*const");
			return Pattern.compile(builder.toString());
		}
		
		/**
		 * For Foo it accepts Foo&&, const Foo&&, volatile Foo&& and const volatile Foo&&; the type
		 * text is trimmed before it is tested.
		 */
		static Pattern moveRefPattern(Classifier clazz) {
			String name = RTUtils.getTrimmedName(clazz);
			StringBuilder builder = new StringBuilder();
			builder.append("\\s*").append(name).append("\\s*&&");
			builder.append("|").append("const\\s+").append(name).append("\\s*&&");
			builder.append("|").append("volatile\\s+").append(name).append("\\s*&&");
			builder.append("|").append("const\\s+volatile\\s+").append(name).append("\\s*&&");
			return Pattern.compile(builder.toString());
		}
		/**
		 * A static operation is never a member; otherwise only the accessor's Member operation
		 * kind counts as one.
		 */
		static boolean isMember(Operation operation, CPPContext context) {
			if(operation.isStatic()) return false;
			
			CppPropertyAccessor accessor = context.generator.newPropertyAccessor(operation);
			if(accessor.getOperationKind() == CppPropertyAccessor.OperationKind.Member) return true;			
			return false;			
		}
		
		/**
		 * Prefers the native C++ type text from the accessor and falls back to the UML type name;
		 * with no type text at all the parameter does not match. Surrounding spaces are trimmed
		 * before the whole-string match.
		 */
		static boolean typeMatches(CPPContext context, Parameter parameter, Pattern pattern) {
			CppPropertyAccessor access = context.generator.newPropertyAccessor(parameter);
			String type = access.getNativeType();
			
			if(type == null) {	// no native type, fall back to the UML type
				Type umlType = parameter.getType();
				if(umlType == null) return false;
				// return true iff the parameter type matches
				type = umlType.getName();
				if(type == null) return false;				
			}

			Matcher matcher = pattern.matcher(type.trim());
			return matcher.matches();
		}
		
		/**
		 *  Test iff the operation's signature matches the specified arguments
		 * @return true iff the signature matches
		 */
		static boolean typesMatch(CPPContext context, Operation operation, Pattern... patterns) {
			// Patterns are matched in order against signature parameters; once all are consumed
			// the loop breaks, and the remaining parameters must be defaulted. Trace for
			// operator==(const Foo& o, int k = 0) with one pattern: o matches, k triggers the
			// break with i pointing at k, and allDefaultsAfter accepts k because it has a default.
			List<Parameter> parameters = operation.getOwnedParameters();
			
			int count = parameters.size();
			int typeCount = patterns.length;
			// Quick rejection that counts all owned parameters, before return and exception
			// parameters are filtered out.
			if(count < typeCount) return false;
			
			int nextPattern = 0;
			int i = -1;
			while(++i < count) {
				Parameter parameter = parameters.get(i);				
				if(affectsSignature(context, parameter) == false) continue;
				
				// Reached only for a signature parameter, so i stays on the first one not covered
				// by a pattern, which is where the default check starts.
				if(nextPattern == typeCount) break;

				Pattern pattern = patterns[nextPattern++];
				if(typeMatches(context, parameter, pattern) == false) return false;
			}
			
			return allDefaultsAfter(context, parameters, i); 	
		}
		
		final org.eclipse.uml2.uml.Class clazz;
		final boolean hasStatemachine;
		final CppPropertyAccessor accessor;
		final CPPCompositeType type;
		final List<FieldInfo> fields;
				
		/**
		 * Filled by the first getBasePartNames call; null means not yet computed, so the base list
		 * of type must be complete before that call.
		 */
		List<String> basePartNames = null;
		
		/**
		 * Reads accessor, which is why the constructor assigns accessor before computing
		 * hasStatemachine; a null class or disabled state-machine generation yields false.
		 */
		boolean hasStatemachine(org.eclipse.uml2.uml.Class clazz) {
			if(clazz == null) return false;
			if(accessor.generateStateMachine() == false) return false;
			
			for(Behavior behavior : clazz.getOwnedBehaviors()) {
				if(behavior instanceof StateMachine) return true;
			}
			return false;
		}
		
		/**
		 * The parameter type is a reference to the const type, e.g. const Foo&, named rtg_arg.
		 */
		void addConstRefParameter(CPPFunction method) {
			CPPTypeManager typeManager = context.generator.getTypeManager();
			CPPDataType parmType = typeManager.getReference(typeManager.getConst(type));
			CppModelUtil.newParameter(method, "rtg_arg", parmType);
		}
		
		/**
		 * Applies getReference twice to the type to form the rvalue-reference parameter Foo&&; the
		 * parameterType string is only checked for null, and a null resulting type adds no
		 * parameter.
		 */
		void addRefParameter(CPPFunction method, String parameterType) {
			if(parameterType == null) return;

			CPPTypeManager typeManager = context.generator.getTypeManager();
			CPPDataType parmType = typeManager.getReference(typeManager.getReference(type));
			if(parmType != null)
				CppModelUtil.newParameter(method, "rtg_arg", parmType);
		}
		
		/**
		 * Assignment order matters: accessor must be set before hasStatemachine(clazz) runs, since
		 * that method reads it.
		 */
		public Builder(CPPCompositeType type, org.eclipse.uml2.uml.Class clazz, CPPContext context, CPPTransformerUML transformer) {
			super(context, transformer);
			this.clazz = clazz;
			accessor = context.generator.newPropertyAccessor(clazz);
			fields = context.generator.getNonStaticFields(clazz);
			this.type = type;
			hasStatemachine = hasStatemachine(clazz);
		}

		/**
		 * Each member is produced only when the accessor enables it, and each builder method
		 * returns early if the class already declares an equivalent operation. When the default
		 * constructor is not generated, the attribute-initialization check runs instead, so
		 * ignored attribute defaults are still reported.
		 */
		public void build() {
			if(accessor.generateDefaultConstructor()) {
				buildDefaultConstructor();
			}
			else {
				checkAttributeInitialization();
			}
			
			
			if(accessor.generateDestructor()) {
				generator.trace("Generating destructor for %s", clazz);
				buildDestructor();
			}
			if(accessor.generateCopyConstructor()) {
				generator.trace("Generating copy constructor for %s", clazz);
				buildCopyConstructor();
			}
			if(accessor.generateMoveConstructor()) {
				generator.trace("Generating move constructor for %s", clazz);
				buildMoveConstructor();
			}
			if(accessor.generateAssignment()) {
				generator.trace("Generating assignment for %s", clazz);
				buildAssignment();
			}
			if(accessor.generateMoveAssignment()) {
				generator.trace("Generating move assignment for %s", clazz);
				buildMoveAssignment();
			}
			if(accessor.generateEqualityOperator()) {
				generator.trace("Generating equality operator for %s", clazz);
				buildEqualityOperator();
			}
			if(accessor.generateInequalityOperator()) {
				generator.trace("Generating inequality operator for %s", clazz);
				buildInequalityOperator();
			}
			if(accessor.generateInsertionOperator()) {
				generator.trace("Generating insertion operator for %s", clazz);
				buildInsertionOperator();
			}
			if(accessor.generateExtractionOperator()) {
				generator.trace("Generating extract operator for %s", clazz);
				buildExtractionOperator();
			}
			// getClassData is added only for classes with a supertype named RTDataObject,
			// independent of the accessor settings.
			if(RTUtils.hasSuperNamed(clazz, "RTDataObject")) {
				generator.trace("Generating buildGetClassData %s", clazz);
				buildGetClassData(type);
			}
		}

		/**
		 * At message level 1, reports each field whose initializer kind is Constructor and that
		 * has a default value, but only when the class declares no constructor operation of its
		 * own to carry that initializer. Any user constructor, whatever its parameters, suppresses
		 * all these reports.
		 */
		void checkAttributeInitialization() {
			//Don't need to run through this logic if the messages aren't enabled anyways.
			if(generator.getMessageList().isEnabled(1) == false) return ;
			List<FieldInfo> attributeList = new ArrayList<FieldInfo>();
			for(FieldInfo field : fields) {
				if(field.getInitializerKind() == CppPropertyAccessor.InitializerKind.Constructor) {
					if(field.getField().getDefault() != null) {
						attributeList.add(field);
					}
				}
			}
			// the path of least resistance
			if(attributeList.isEmpty()) return ;
			
			for(Operation operation : clazz.getOperations()) {
				// a constructor exists where the attributes can be initialized
				if(OperationTransformer.isConstructor(operation.getName(), clazz)) return ;
			}
			
			for(FieldInfo att : attributeList) {
				generator.getMessageList().report(1, att.getField(), "This attribute has a default value and the 'Initializer Kind' property is set to 'Constructor', but no constructor will be generated where it can be initialized. The attribute default value will be ignored.");
			}
		}
		
		/**
		 * Skipped if a user copy constructor exists. Scalar fields with Constructor or Brace kind
		 * are copied in the member-initializer list from rtg_arg.field; all other fields, arrays
		 * included, are copied by assignment in the body.
		 */
		void buildCopyConstructor() {
			if(getCopyConstructor(context, clazz) != null) return;

			boolean optimize = generator.shouldOptimizeMultiDimAccess();
			
			CPPConstructor ctor = factory.createCPPConstructor();	
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
			ctor.setBody(block);
			ctor.setExplicit(accessor.isCopyConstructorExplicit());

			if(accessor.isCopyConstructorInline()) {
				ctor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}
			
			ctor.setName(type.getName());
			ctor.setOwnerType(type);
			ctor.setVisibility(accessor.getCopyConstructorVisibility());
			
			addConstRefParameter(ctor);

			List<CPPPartInitializer> initializers = ctor.getPartInitializers();
			// Each base part is initialized from rtg_arg, giving Base(rtg_arg) per base class.
			buildBaseInitializers(initializers, rtg_arg);
			
			boolean useIndex = false;
			for(FieldInfo fInfo : fields) {
				int dimCount = fInfo.getDimensionCount();
				String name = fInfo.getReference("rtg_index");
				String initializer = rtg_arg + "." + name;
				// if not a multi-dimensional array
				if(dimCount == 0) 				
				{
					if ( fInfo.getInitializerKind() == CppPropertyAccessor.InitializerKind.Constructor) {
						CPPExpression exprInitializer= framework.getExpression(initializer);						
						CPPPartInitializer partInitializer = CppModelUtil.newPartInitializer(name, exprInitializer);						
						initializers.add(partInitializer);						
						continue;						
					}
					else if ( fInfo.getInitializerKind() == CppPropertyAccessor.InitializerKind.Brace) {
						CPPExpression exprInitializer= framework.getExpression(initializer);						
						CPPPartInitializer partInitializer = CppModelUtil.newPartInitializer(name, exprInitializer);
						//mark as a brace initializer
						CppModifierExtention.Modifiers.Initializer_Brace.setValue(partInitializer, true);
						initializers.add(partInitializer);						
						continue;
					}					
				}
				
				// With optimization off, each dimension gets its own nested loop over
				// getMultiDimReference; with it on, an array is walked as one flat loop over its
				// total size using the shared rtg_index.
				String[] dims = fInfo.getDimenstions();
				
				if(optimize == false) {
					name = fInfo.getMultiDimReference("rtg_index");
					initializer = rtg_arg + "." + name;
				}
				
				CPPExpression expression = newBinary(name, "=", initializer);
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
				
				if(optimize == false) {
					// Wrapping from the last dimension outward puts the loop for dims[0]
					// outermost; for dims {2, 3} this yields a loop over rtg_index0 from 2 - 1
					// down to 0 that contains a loop over rtg_index1 from 3 - 1 down to 0.
					for(int i = dims.length; --i >= 0;) {
						String index = "rtg_index" + String.valueOf(i);
						statement = newDimLoopDown(statement, fInfo, index, dims[i]);
					}
				}
				else if(dimCount != 0) {
					statement = newLoopDown(statement, fInfo);
					useIndex = true;
				}
				body.add(statement);
			}
			
			// The state-machine member, named rtg_state_ followed by the UML class name, is copied
			// in the initializer list.
			if(hasStatemachine) {
				String name = "rtg_state_" + clazz.getName();
				String initializer = rtg_arg + "." + name;
				CPPPartInitializer partInitializer = CppModelUtil.newPartInitializer(name, framework.getExpression(initializer)); 
				initializers.add(partInitializer);
			}
			
			// The shared index is declared only when at least one flat loop uses it.
			if(useIndex) {
				insertIndexVar(body);
			}
			
			// The default and deleted flags are applied after the body and initializers are built;
			// validateKeyWords warns if both end up set.
			if(accessor.isDefaultCopyConstructor()) {
				CppModifierExtention.Modifiers.Default.setValue(ctor, true);
			}
			if(accessor.isDeletedCopyConstructor()) {
				CppModifierExtention.Modifiers.Deleted.setValue(ctor, true);
			}
			
			validateKeyWords(ctor);
			
		}
		
		void buildMoveConstructor() {
			// Only base parts are initialized from rtg_arg; fields get no initializer or statement
			// here, and visibility is always public.
			if(getMoveConstructor(context, clazz) != null) return;
			
			CPPConstructor ctor = factory.createCPPConstructor();	
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
			ctor.setBody(block);			
			ctor.setName(type.getName());
			ctor.setOwnerType(type);
			ctor.setVisibility(CPPVisibility.PUBLIC);
			
			addRefParameter(ctor, CPPTypeManager.ParameterType.Type.name());

			List<CPPPartInitializer> initializers = ctor.getPartInitializers();
			buildBaseInitializers(initializers, rtg_arg);
			
			if(accessor.isDefaultMoveConstructor()) {
				CppModifierExtention.Modifiers.Default.setValue(ctor, true);
			}
			if(accessor.isDeletedMoveConstructor()) {
				CppModifierExtention.Modifiers.Deleted.setValue(ctor, true);
			}
			
			validateKeyWords(ctor);
		}
		
		void buildDefaultConstructor() {
			// When there is no user default constructor, the generated one initializes base parts
			// with no arguments, then fields through initializeFields, and is recorded on
			// context.cppNode, so DefaultConstructorExt.get on that node returns it.
			if(getDefaultConstructor(context, clazz) != null) return;
			
			CPPConstructor ctor = factory.createCPPConstructor();
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			ctor.setBody(block);
			ctor.setExplicit(accessor.isDefaultConstructorExplicit());
			
			if(accessor.isDefaultConstructorInline()) {
				ctor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}
			
			ctor.setName(type.getName());
			ctor.setOwnerType(type);
			ctor.setVisibility(accessor.getDefaultConstructorVisibility());
			
			buildBaseInitializers(ctor.getPartInitializers(), null);
			initializeFields(fields, ctor);
			DefaultConstructorExt.set(context.cppNode, ctor);
			
			// When marked default or deleted, the constructor also runs the same attribute check
			// that applies when no default constructor is generated.
			if(accessor.isDefaultDefaultConstructor()) {
				CppModifierExtention.Modifiers.Default.setValue(ctor, true);
				checkAttributeInitialization();
			}
			if(accessor.isDeletedDefaultConstructor()) {
				CppModifierExtention.Modifiers.Deleted.setValue(ctor, true);
				checkAttributeInitialization();
			}
			
			validateKeyWords(ctor);
		}
		
		void buildMoveAssignment() {					
			//check to see if user define move assignment operator is there
			if(SpecialOperationsGenerator.Builder.MoveAssignmentFinder.findIn(context, clazz) != null) {
				return;
			}	
			
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
			String oper = "operator=";
			
			for(String name : getBasePartNames() ) {
				name += "::" + oper;
				CPPExpression expression = CppModelUtil.newFunctionCall(name, framework.getExpression(rtg_arg));
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
				body.add(statement);
			}						
						
			CPPFunction method = CppModelUtil.newFunction(type, oper);

			// For a class template Foo<T, U>, the return type is a reference to the instantiation
			// Foo<T, U>, built by binding each formal's name as a literal actual; a non-template
			// class returns Foo&.
			CPPDataType theType = type;
			List<CPPTemplateParameter> formals = type.getTemplateFormals();			
			if(formals.isEmpty() == false) {
				CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
				instantiation.setBasicType(type);
				List<CPPTemplateParameterBinding> bindings = instantiation.getTemplateActuals();
				for(CPPTemplateParameter formal : formals) {
					CPPTemplateParameterBinding binding = factory.createCPPTemplateParameterBinding();
					binding.setValueLiteral(formal.getName());
					bindings.add(binding);
				}
				theType = instantiation;
			}
			method.setReturnType(generator.getTypeManager().getReference(theType));

			method.setVisibility(CPPVisibility.PUBLIC);
			
			addRefParameter(method, CPPTypeManager.ParameterType.Type.name());
			
			// return *this
			body.add(newReturn(framework.getExpression("*this")));
			method.setBody(block);
			
			if(accessor.isDefaultMoveAssignmentOperator()) {
				CppModifierExtention.Modifiers.Default.setValue(method, true);
			}
			if(accessor.isDeletedMoveAssignmentOperator()) {
				CppModifierExtention.Modifiers.Deleted.setValue(method, true);
			}
			
			validateKeyWords(method);
						
		}
		
		/**
		 * Warns when a node is marked both default and deleted.
		 */
		private void validateKeyWords(CPPNode node){
			// Emits ClassNLS.ConflictingKeyWords against the class when both flags are set; the
			// node itself is not changed.
			if(node == null) return ;
					
			if(CppModifierExtention.Modifiers.Default.isSet(node)
				&& CppModifierExtention.Modifiers.Deleted.isSet(node)){
				String msg = NLS.bind(ClassNLS.ConflictingKeyWords, clazz.getName());
				context.generator.warning(clazz, msg);
			}
		}
		
		/**
		 * The generated body is if (this != &rtg_arg) followed by base operator= calls, field
		 * assignments and the state copy, then return *this. Read-only fields are skipped.
		 */
		void buildAssignment() {
			if(AssignmentFinder.findIn(context, clazz) != null) return;
			
			boolean optimize = generator.shouldOptimizeMultiDimAccess();			
			
			CPPCompositeStatement ifBlock = factory.createCPPCompositeStatement();
			List<CPPStatement> body = ifBlock.getBody();
			
			String oper = "operator=";
			for(String name : getBasePartNames() ) {
				name += "::" + oper;
				CPPExpression expression = CppModelUtil.newFunctionCall(name, framework.getExpression(rtg_arg));
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
				body.add(statement);
			}
			
			
			boolean useIndex = false;
			boolean useBraces = false;
			for(FieldInfo fInfo : fields) {
				if(fInfo.isReadOnly()) continue;
				
				String[] dims = fInfo.getDimenstions();
				String name;
				// Multi-dimension names are used only when optimization is off and the field is an
				// array.
				if(optimize == false && dims.length > 0) {
					name = fInfo.getMultiDimReference("rtg_index");
				}
				else {
					name = fInfo.getReference("rtg_index");
				}
				String initializer = rtg_arg + "." + name;				
				CPPExpression expression = newBinary(name, "=", initializer);
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
				if(optimize == false) {
					// Set on each writable field, so it reflects the most recent one; it forces
					// the block when that field's nested loops would otherwise stand alone under
					// the if.
					useBraces = dims.length > 0;
					for(int i = dims.length; --i >= 0;) {
						String index = "rtg_index" + String.valueOf(i);
						statement = newDimLoopDown(statement, fInfo, index, dims[i]);
					}
				}
				else if(fInfo.getDimensionCount() != 0) {
					statement = newLoopDown(statement, fInfo);
					useIndex = true;
				}
				
				body.add(statement);
			}
			
			if(hasStatemachine) {
				String name = "rtg_state_" + clazz.getName();
				String initializer = rtg_arg + "." + name;
				CPPExpression expression = newBinary(name, "=", initializer); 
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
				body.add(statement);
			}

			// The index declaration goes into the guarded block, which then holds at least two
			// statements, so the block rather than a lone statement is placed under the if.
			if(useIndex) {
				insertIndexVar(body);
			}
						
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			CPPCompositeStatement outer = block;
			List<CPPStatement> outerBody = block.getBody();
			
			CPPExpression expression = framework.getExpression("this != &rtg_arg");		
			CPPStatement statement;
			// With exactly one statement, the if takes it directly, e.g. if (this != &rtg_arg) x =
			// rtg_arg.x; otherwise the whole block is used.
			if(optimize) {
				statement = body.size() == 1 ? body.get(0) : ifBlock;
			}
			else {
				statement = body.size() == 1 && useBraces == false ? body.get(0) : ifBlock;  
			}
						
			CPPStatement ifStatement = newIf(expression, statement);
			outerBody.add(ifStatement);
			
			// return *this
			statement = newReturn(framework.getExpression("*this"));
			outerBody.add(statement);
						
			CPPFunction method = CppModelUtil.newFunction(type, oper);
			method.setBody(outer);
			
			if(accessor.isAssignmentInline()) {
				method.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}

			CPPDataType theType = type;
			List<CPPTemplateParameter> formals = type.getTemplateFormals();
			if(formals.isEmpty() == false) {
				CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
				instantiation.setBasicType(type);
				List<CPPTemplateParameterBinding> bindings = instantiation.getTemplateActuals();
				for(CPPTemplateParameter formal : formals) {
					CPPTemplateParameterBinding binding = factory.createCPPTemplateParameterBinding();
					binding.setValueLiteral(formal.getName());
					bindings.add(binding);
				}
				theType = instantiation;
			}
			method.setReturnType(generator.getTypeManager().getReference(theType));

			method.setVisibility(accessor.getAssignmentVisibility());
			
			addConstRefParameter(method);
			
			if(accessor.isDefaultCopyAssignmentOperator()) {
				CppModifierExtention.Modifiers.Default.setValue(method, true);
			}
			if(accessor.isDeletedCopyAssignmentOperator()) {
				CppModifierExtention.Modifiers.Deleted.setValue(method, true);
			}
			
			validateKeyWords(method);
		}

		// sets the base class parts; initializer may be null;
		void buildBaseInitializers(List<CPPPartInitializer> initializers, String initializer) {
			CPPExpression[] expressions;
			if(initializer == null) expressions = new CPPExpression[0];
			else expressions = new CPPExpression[] {framework.getExpression(initializer)};

			for(String name : getBasePartNames()) 
			{
				CPPPartInitializer element = CppModelUtil.newPartInitializer(name, expressions);
				initializers.add(element);
			}
		}

		void buildDestructor() {
			// Skipped when the class declares ~Name. Virtual is applied only when requested and
			// the accessor's class kind is not a union.
			if(getDestructor(context, clazz) != null) return;

			CPPFunction destructor = SpecialOperationsGenerator.buildDestructor(context, clazz, type);
			if(accessor.isDestructorInline()) {
				destructor.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}
			boolean virtual = accessor.isDestructorVirtual();
			if(virtual && accessor.getClassKind() != CPPCompositeTypeKind.UNION) {
				destructor.setVirtual(true);
			}
			
			if(accessor.isDefaultDestructor()) {
				CppModifierExtention.Modifiers.Default.setValue(destructor, true);
			}
			if(accessor.isDeletedDestructor()) {
				CppModifierExtention.Modifiers.Deleted.setValue(destructor, true);
			}

			destructor.setVisibility(accessor.getDestructorVisibility());
		}

		void buildEqualityOperator() {
			// operator== is a const member returning bool with a const Foo& parameter; its body
			// comes from compareBody(true).
			if(EqualityFinder.findIn(context, clazz) != null) return;
			
			CPPFunction method = CppModelUtil.newFunction(type, "operator==");
			method.setBody(compareBody(true));
			method.setConst(true);
			if(accessor.isEqualityOperatorInline()) {
				method.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}
			method.setReturnType(framework.BOOL);
			method.setVisibility(accessor.getEqualityOperatorVisibility());
			
			addConstRefParameter(method);
		}

		void buildExtractionOperator() {
			// Produces a private friend operator>>(istream& stream, Foo& rtg_arg) that reads each
			// writable field in order, arrays element by element upward from index 0, and returns
			// stream.
			if(ExtractionFinder.findIn(context, clazz) != null) return;
			
			boolean useIndex = false;
			String oper = "operator>>";
			
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
					
			CPPFunction method = CppModelUtil.newFunction(type, oper);
			method.setBody(block);
			method.setFriend(true);
			method.setReturnType(framework.istreamRef);
			method.setVisibility(CPPVisibility.PRIVATE);
			CppModelUtil.newParameter(method, "stream", framework.istreamRef);
			CppModelUtil.newParameter(method, rtg_arg, generator.getTypeManager().getReference(type));
			
			for(FieldInfo fInfo : fields) {
				if(fInfo.isReadOnly()) continue;
				
				String name = fInfo.getReference("rtg_index");
				String initializer = rtg_arg + "." + name;
				CPPExpression expression = newBinary("stream", ">>", initializer);
				CPPStatement statement = CppModelUtil.newExpressionStatement(expression);

				// Array fields read every element through a flat ascending loop on the shared
				// rtg_index.
				if(fInfo.getDimensionCount() != 0) {
					statement = newLoopUp(statement, fInfo);
					useIndex = true;
				}
				body.add(statement);
			}
			
			if(useIndex) {
				insertIndexVar(body);
			}

			CPPStatement statement = newReturn(framework.getExpression("stream"));
			body.add(statement);
		}

		/**
		 * Returns the class descriptor, or the framework null pointer when DescriptorUtil has
		 * none; the method is a virtual const member placed in the header, and it is marked
		 * override when the newer C++ standard generation is on.
		 */
		void buildGetClassData(CPPCompositeType type) {
			CPPExpression descriptor = DescriptorUtil.getDescriptor(clazz, generator);
			if(descriptor == null)
				descriptor = framework.nullPointer;

			CPPReturn returnStatement = factory.createCPPReturn();
			returnStatement.setValue(descriptor);
			
			CPPFunction method = CppModelUtil.newFunction(type, "getClassData");
			method.setBody(CppModelUtil.newSingletonBlock(returnStatement));
			method.setConst(true);
			method.setInHeader(true);
			method.setReturnType(framework.RTObject_classPtr);
			method.setVirtual(true);
			method.setVisibility(CPPVisibility.PUBLIC);
			
			// set override if gen new c++ codegen is enabled
			if(generator.isNewCPPCodeGenStd()){
			    CppModifierExtention.setOverride(method, true);
			}
		}

		void buildInequalityOperator() {
			if(InequalityFinder.findIn(context, clazz) != null) return;

			CPPCompositeStatement block;
			// If no operator== will exist, the full comparison is built with inverted results;
			// otherwise the body is just return !operator==(rtg_arg), reusing the generated or
			// user-written equality.
			if(accessor.generateEqualityOperator() == false &&
				EqualityFinder.findIn(context, clazz) == null) 
				{
					block = compareBody(false);
				}
			else  {	
				CPPExpression expression = framework.getExpression(rtg_arg);
				String operator = "operator==";
				expression = CppModelUtil.newFunctionCall(operator, expression);
				expression = newUnary("!", expression);
				CPPStatement statement = newReturn(expression);
				block = CppModelUtil.newSingletonBlock(statement);
			}
			
			CPPFunction method = CppModelUtil.newFunction(type, "operator!=");
			method.setBody(block);
			method.setConst(true);
			if(accessor.isInequalityOperatorInline()) {
				method.setInlineKind(CPPInlineKind.INSIDE_CLASS);
			}
			method.setReturnType(framework.BOOL);
			method.setVisibility(accessor.getInequalityOperatorVisibility());

			addConstRefParameter(method);
		}

		void buildInsertionOperator() {
			// Produces a private friend operator<<(ostream& stream, const Foo& rtg_arg) that
			// writes every field, read-only ones included, and returns stream.
			if(InsertionFinder.findIn(context, clazz) != null) return;

			boolean useIndex = false;
			String oper = "operator<<";
			
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
					
			CPPFunction method = CppModelUtil.newFunction(type, oper);
			method.setBody(block);
			method.setFriend(true);
			method.setReturnType(framework.ostreamRef);
			method.setVisibility(CPPVisibility.PRIVATE);
			CppModelUtil.newParameter(method, "stream", framework.ostreamRef);
			addConstRefParameter(method);
			
			for(FieldInfo fInfo : fields) {
				String name = fInfo.getReference("rtg_index");
				String initializer = rtg_arg + "." + name;
				CPPExpression expression = newBinary("stream", "<<", initializer);
				CPPStatement statement;
				// Array elements are written in ascending order, with a space before every element
				// but the first, so a three-element array prints as a0 a1 a2 with no trailing
				// newline.
				if(fInfo.getDimensionCount() != 0) {
					useIndex = true;					
					CPPExpression spaceExpresssion = framework.getExpression("stream << ' '");					
					
					CPPExpression condition = newBinary("rtg_index", "!=", "0");
					
					CPPCompositeStatement blk = factory.createCPPCompositeStatement();
					List<CPPStatement> bodyStatements = blk.getBody();
					CPPStatement tmpStatement = CppModelUtil.newExpressionStatement(spaceExpresssion);
					
					CPPStatement ifStatement = newIf(condition, tmpStatement);
					bodyStatements.add(ifStatement);
					bodyStatements.add(CppModelUtil.newExpressionStatement(expression));																				
					
					statement = newLoopUp(blk, fInfo);
				}
				else {
					// Each scalar is written as stream << rtg_arg.x followed by a newline
					// character, one field per line.
					CPPBinary binary = factory.createCPPBinary();
					binary.setLeft(expression);
					binary.setOperator("<<");
					binary.setRight(framework.getExpression("'\\n'"));
					statement = CppModelUtil.newExpressionStatement(binary);
				}
				body.add(statement);
			}
			
			if(useIndex) {
				insertIndexVar(body);
			}

			CPPStatement statement = newReturn(framework.getExpression("stream"));
			body.add(statement);
		}


		/**
		 * Builds the body shared by == (affirmative true) and != (false). For ==: if (this ==
		 * &rtg_arg) return true; for each base, if (!Base::operator==(rtg_arg)) return false; for
		 * each field, if (x != rtg_arg.x) return false; finally return true. For != the constant
		 * results swap, and bases are tested with Base::operator!=.
		 */
		CPPCompositeStatement compareBody(boolean affirmative) {
			// note that negative is not the mathematical negative,
			// it means false for an equality test, and true for the != test
			CPPExpression positive = framework.getBoolean(affirmative);
			CPPExpression negative = framework.getBoolean(!affirmative);

			boolean optimize = generator.shouldOptimizeMultiDimAccess();
			
			CPPCompositeStatement block = factory.createCPPCompositeStatement();
			List<CPPStatement> body = block.getBody();
					
			for(String parent : getBasePartNames()) {
				CPPExpression expression = framework.getExpression("rtg_arg");
				if(affirmative) {
					expression = CppModelUtil.newFunctionCall(parent + "::operator==", expression);
					expression = newUnary("!", expression);
				}
				else {
					expression = CppModelUtil.newFunctionCall(parent + "::operator!=", expression);					
				}
				
				CPPStatement statement = newReturn(negative);
				statement = newIf(expression, statement);
				body.add(statement);
			}

			boolean useIndex = false;
			for(FieldInfo fInfo : fields) {
				int dimCount = fInfo.getDimensionCount();	
				String[] dims = fInfo.getDimenstions();
				String name = fInfo.getReference("rtg_index");
				if(optimize == false && dims.length > 0) {
					name = fInfo.getMultiDimReference("rtg_index");
				}
				
				// Fields are always compared with !=, even for ==, because a difference
				// short-circuits with the negative result.
				CPPExpression expression = newBinary(name, "!=", "rtg_arg." + name);
				CPPStatement statement = newIf(expression, newReturn(negative));
				
				if(optimize == false) {
					for(int i = dims.length; --i >= 0;) {
						String index = "rtg_index" + String.valueOf(i);
						statement = newDimLoopDown(statement, fInfo, index, dims[i]);
					}
				}
				else if(dimCount != 0) {
					statement = newLoopDown(statement, fInfo);
					useIndex = true;
				}
				
				body.add(statement);
			}
			
			// The self-check is inserted at index 0 after all other statements are built, and the
			// index declaration is inserted after that, so the declaration ends up first and the
			// self-check second.
			CPPExpression expression = framework.getExpression("this == &rtg_arg");	
			CPPStatement statement = newIf(expression, newReturn(positive));
			body.add(0, statement);
			
			if(useIndex) {
				insertIndexVar(body);
			}
			
			// Reaching this return means no base and no field differed.
			statement = newReturn(positive);
			body.add(statement);
			
			return block;
		}
		
		/**
		 * Computed once per Builder and then cached. Each base type is written to text by
		 * CPPSpecialOperationsTypeWriter into one StringBuilder that is cleared before each base;
		 * the text then serves as Base in Base::operator= calls and Base(...) initializers.
		 */
		List<String> getBasePartNames() {
			List<String> result = this.basePartNames;
			
			if(result == null) {
				List<CPPInheritance> bases = type.getBases();
				int count = bases.size();
				if(count != 0) {
					// When two bases share a simple name, the writer is created with useGlobal
					// set.
					boolean useGlobal = hasNameClash(bases); 
					result = new ArrayList<String>(count);
					StringBuilder builder = new StringBuilder();
					CPPSpecialOperationsTypeWriter writer = new CPPSpecialOperationsTypeWriter(builder, useGlobal);
		
					for(CPPInheritance base : bases) {
						builder.setLength(0);
						writer.write(base.getBase());
						result.add(builder.toString());
					}
				}
				else {
					result = Collections.emptyList();
				}
			
				this.basePartNames = result;
			}
			
			return result;
		}
		
		/**
		 * Returns true as soon as two non-null base types report the same getName value; null
		 * bases are ignored.
		 */
		boolean hasNameClash(List<CPPInheritance> bases){
		   if(bases == null || bases.isEmpty()) return false;
		   
		   Set<String> nameSet = new HashSet<String>();		   
		   
		   for(CPPInheritance  inh : bases){
		     CPPDataType type = inh.getBase();
		     
		     if(type != null){
		       if(nameSet.contains(type.getName()))
		           return true;
		       
		       nameSet.add(type.getName());		        
		     }
		   }
		   
		   nameSet.clear();
		   nameSet = null;
		   
		   return false;
		}

		/**
		 * Wraps one condition and its body in a single-branch if statement.
		 */
		CPPStatement newIf(CPPExpression condition, CPPStatement body) {
			CPPConditional conditional = factory.createCPPConditional();
			conditional.setBody(body);
			conditional.setCondition(condition);
			CPPIfStatement ifStatement = factory.createCPPIfStatement();
			ifStatement.getConditionals().add(conditional);
			return  ifStatement;
		}


		CPPStatement newReturn(CPPExpression rval) {
			CPPReturn ret = factory.createCPPReturn();
			ret.setValue(rval);
			return ret;
		}


		CPPExpression newUnary(String token, CPPExpression expression) {
			CPPUnary unary = factory.createCPPUnary();
			unary.setOperator(token);
			unary.setExpression(expression);
			return unary;
		}


	}
	// A single predicate over an operation in the context of its classifier; an OperationFinder
	// combines several.
	interface OperationTester {
		boolean test(CPPContext context, Classifier clazz, Operation operation);
	}

	// Whole-string regex match against the operation's trimmed name; the pattern is compiled once
	// per tester.
	static final class NameTester implements OperationTester {

		final Pattern pattern;
		public NameTester(String regex) {
			pattern = Pattern.compile(regex);
		}
		public boolean test(CPPContext context, Classifier clazz, Operation operation) {
			String name = RTUtils.getTrimmedName(operation);
			Matcher matcher = pattern.matcher(name);
			return matcher.matches();			
		}
		
	}

	/**
	 * The tester that rejects query operations
	 */
	static final class NotQueryTester implements OperationTester {

		/**
		 * The static instance
		 */ 
		public static final NotQueryTester INSTANCE = new NotQueryTester();
		
		/**
		 * Rejects operations marked isQuery, e.g. a const operator= is not accepted as the user's
		 * assignment.
		 */
		public boolean test(CPPContext context, Classifier clazz, Operation operation) {
			return operation.isQuery() == false;
		}
		
	}
	
	// Returns the first operation, in getOperations order, that passes every tester, or null if
	// none does; testers run in array order and stop at the first failure.
	static final class OperationFinder {

		final OperationTester[] testers;
		
		public OperationFinder(OperationTester... tests) {
			testers = tests;
		}
		
		public Operation findIn(CPPContext context, Classifier clazz){
			for(Operation operation : clazz.getOperations()) {
				if(select(context, clazz, operation)) return operation;
			}
			
			return null;
		}
		
		boolean select(CPPContext context, Classifier clazz, Operation operation) {
			for(OperationTester tester : testers) {
				if(tester.test(context, clazz, operation) == false) return false;
			}
			
			return true;
		}
		
	}
	
	// Shared construction helpers; holds the generator, its framework, the factory singleton and
	// the transformer for one context.
	static class Base  {
		/**
		 * Name of the flat-array index variable; Builder spells the same text as a literal.
		 */
		static final String rtg_index = "rtg_index";
		
		protected final CPPContext context;
		protected final CPPFactory factory = CPPFactory.eINSTANCE;
		protected final CPPFramework framework;
		protected final CPPGenerator generator;
		protected final CPPTransformerUML transformer;
		
		Base(CPPContext context, CPPTransformerUML transformer)  {
			this.generator = context.generator;
			framework = this.generator.getFramework();
			this.transformer = transformer;
			this.context = context;
		}

		// adds a part initializer built from the field's default value, if it has one
		final void buildInitializer(FieldInfo info, List<CPPPartInitializer> initializers, String name) {
			Property property = info.getField();
			ValueSpecification defaultValueSpecification= property.getDefaultValue();
			if ( defaultValueSpecification == null )
				return;
			String initializer = RTUtils.getInitializer(property);
			if(initializer != null) {
				initializers.add(CppModelUtil.newPartInitializer(name, framework.getExpression(initializer)));
			}
		}

		/**
		 * Fields whose initializer kind is Brace or Equal are left out here. Scalar
		 * Constructor-kind fields go into the member-initializer list from their default value;
		 * every other field with initializer text gets an assignment statement, looped over its
		 * dimensions.
		 */
		final void initializeFields(List<FieldInfo> fields, CPPConstructor ctor) {
			List<CPPStatement> body = ctor.getBody().getBody();
			List<CPPPartInitializer> initializers = ctor.getPartInitializers();
			boolean optimize = generator.shouldOptimizeMultiDimAccess();
			
			boolean useIndex = false;			
			for(FieldInfo fInfo : fields) {
				if(fInfo.getInitializerKind() != CppPropertyAccessor.InitializerKind.Brace 
					&& fInfo.getInitializerKind() != CppPropertyAccessor.InitializerKind.Equal) {
					int dimCount = fInfo.getDimensionCount();
					String name = fInfo.getReference(rtg_index);
					// Arrays never use the initializer list, even with Constructor kind; they fall
					// through to element-wise assignment.
					if(dimCount == 0 && fInfo.getInitializerKind() == CppPropertyAccessor.InitializerKind.Constructor) {
						buildInitializer(fInfo, initializers, name);
						continue;
					}
					String[] dims = fInfo.getDimenstions();
					String initializer = fInfo.getInitializer();
					
					if(optimize == false && dims.length > 0) {
						name = fInfo.getMultiDimReference("rtg_index");
					}
					// Checked after the name is chosen; a field without initializer text
					// contributes nothing.
					if(initializer == null) continue;
					CPPExpression expression = newBinary(name, "=", initializer);
					CPPStatement statement = CppModelUtil.newExpressionStatement(expression);
					
					if(optimize == false) {	
						for(int j = dims.length; --j >= 0;) { // we use j just so indices seem to match
							String index = rtg_index + String.valueOf(j);
							statement = newDimLoopDown(statement, fInfo, index, dims[j]);
						}
					}
					else if(dimCount != 0) {
						statement = newLoopDown(statement, fInfo);
						useIndex = true;
					}

					body.add(statement);
				}
			}
			
			if(useIndex) {
				insertIndexVar(body);
			}
		}
		
		/**
		 * Inserted at position 0 so the declaration precedes every loop that uses rtg_index.
		 */
		final void insertIndexVar(List<CPPStatement> body) {
			// add the index to the block start
			// int rtg_index;
			CPPVariable var = factory.createCPPVariable();
			var.setName(rtg_index);
			var.setType(framework.INT);
			body.add(0, var);			
		}

		/**
		 * Both operands are parsed from text through the framework, e.g. newBinary("x", "=",
		 * "rtg_arg.x") gives x = rtg_arg.x.
		 */
		final CPPExpression newBinary(String left, String oper, String right) {
			CPPBinary binary = factory.createCPPBinary();
			binary.setLeft(framework.getExpression(left));
			binary.setOperator(oper);
			binary.setRight(framework.getExpression(right));
			return binary;
		}

		// for(rtg_index = dim - 1; rtg_index >= 0; --rtg_index)
		// body such that the index is already initialized from the enclosing block above
		final CPPStatement newLoopDown(CPPStatement body, FieldInfo info) {
			CPPForLoop loop = factory.createCPPForLoop();
			// For a total size of 6, the loop runs rtg_index from 6 - 1 down to 0; the size text
			// is inserted as is, and the shared rtg_index must be declared through insertIndexVar.
			loop.setInitializer(framework.getExpression(rtg_index + " = " + info.getTotalSize() + " - 1"));
			loop.setCondition(framework.getExpression(rtg_index + " >= 0"));
			loop.setBody(body);
			loop.setIncrement(framework.getExpression(" -- " + rtg_index));
			return loop;
		}
		
		/**
		 * Declares its own int index in the loop header, so nested loops need no insertIndexVar;
		 * e.g. index rtg_index1 with dim 3 gives for (int rtg_index1 = 3 - 1; rtg_index1 >= 0;
		 * --rtg_index1).
		 */
		final CPPStatement newDimLoopDown(CPPStatement body, FieldInfo info, String index, String dim) {
			CPPForLoop loop = factory.createCPPForLoop();
			// the loop variable is declared and initialized in the loop itself
			loop.setInitializer(framework.getExpression("int " + index + " = " + dim + " - 1" ));
			loop.setCondition(framework.getExpression(index + " >= 0"));
			loop.setBody(body);
			loop.setIncrement(framework.getExpression(" -- " + index));
			return loop;
		}

		// for(rtg_index = 0; rtg_index < dim; ++rtg_index)
		// body such that the index is declared above before loop
		final CPPStatement newLoopUp(CPPStatement body, FieldInfo info) {
			CPPForLoop loop = factory.createCPPForLoop();
			loop.setInitializer(framework.getExpression(rtg_index + " = 0"));
			loop.setCondition(framework.getExpression(rtg_index + " < " + info.getTotalSize()));
			loop.setIncrement(framework.getExpression(" ++ " + rtg_index));
			loop.setBody(body);
			return loop;
		}

	}
	
	// Model extension that records a node's generated default constructor under the ID
	// defaultConstructor.
	public static class DefaultConstructorExt implements ICPPModelExtension {

		public static final String ID = "defaultConstructor";

		public String getID() {
			return ID;
		}
		
		CPPConstructor constructor;
		DefaultConstructorExt(CPPConstructor constructor) {
			this.constructor = constructor;
		}

		/**
		 * Passing null removes an existing extension; otherwise the extension is created on first
		 * use or updated in place, so this method never adds a second one to a node.
		 */
		public static void set(CPPNode node, CPPConstructor constructor) {
			DefaultConstructorExt ext = (DefaultConstructorExt) ExtensionHelper.getExtension(node, "defaultConstructor");
			if(constructor == null && ext != null) {
				node.getExtension().remove(ext);
			}
			else if(ext == null) {
				ext = new DefaultConstructorExt(constructor);
				node.getExtension().add(ext);
			}
			else {
				ext.setConstructor(constructor);
				
			}
		}
		
		void setConstructor(CPPConstructor constructor) {
			this.constructor = constructor;
		}

		/**
		 * Returns null when no extension has been set on the node.
		 */
		public static CPPConstructor get(CPPNode node) {
			DefaultConstructorExt ext = (DefaultConstructorExt) ExtensionHelper.getExtension(node, ID);
			return ext != null ? ext.constructor : null;
		}
		
	}
}
