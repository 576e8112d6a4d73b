/*
 * Builds and queries an in-memory C++ code model through the model's factory and its EMF
 * containment tree. The query helpers walk eContainer() links upward to find the nearest enclosing
 * type, namespace, function or source file; addAsPeerOf and isConstructor/isDestructor build on
 * those walks. The builder helpers each create one model element, fill in its fields from the
 * arguments, and return it or attach it to a given owner, so generators can nest calls to assemble
 * statements, functions and whole declarations. A few shared raw expressions and two macro-block
 * builders cover fragments that generators reuse.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPBreak;
import com.ibm.xtools.cpp2.model.CPPCastExpression;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPElaboratedTypeKind;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPExpressionStatement;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class CppModelUtil {

	/**
	 * Shared factory used by some builders; others call CPPFactory.eINSTANCE directly, which is
	 * the same instance.
	 */
	static final CPPFactory factory = CPPFactory.eINSTANCE;

	/**
	 * Shared raw-text expressions; each is a single static instance, so every caller that uses one
	 * refers to the same model object.
	 */
	public static final CPPExpression amp_data = newRawExpr("&data"); //$NON-NLS-1$
	public static final CPPExpression data_data = newRawExpr("data.data"); //$NON-NLS-1$
	public static final CPPExpression data_type = newRawExpr("data.type"); //$NON-NLS-1$
	public static final CPPExpression data_rValueRef = newRawExpr("data.rValueRef"); //$NON-NLS-1$
	static {
		// Attaches the #if line to this shared expression's extension list; because the instance
		// is static, every use of data_rValueRef carries that line.
		data_rValueRef.getExtension().add("#if RT_VERSION_NUMBER >= 7105");
	}
	public static final CPPExpression thisExpr = newRawExpr("this"); //$NON-NLS-1$

	public static final CPPExpression voidRTType = newRawExpr("&RTType_void"); //$NON-NLS-1$

	/**
	 * Names that findRole looks for among a composite type's members to pick the base or conjugate
	 * nested type.
	 */
	public static final String Base = "Base"; //$NON-NLS-1$
	public static final String Conjugate = "Conjugate"; //$NON-NLS-1$

	public static final String LastSignalPrefix = "rtiLast_"; //$NON-NLS-1$

	/**
	 * Replaces every character outside ASCII letters, digits and underscore with an underscore,
	 * one for one, so the length is kept; for example "my-port.1" becomes "my_port_1". A null name
	 * throws.
	 */
	public static String getCPPName(final String name) {
		return name.replaceAll("[^a-zA-Z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates a public nested composite type with the given name and sets the container as its
	 * owner type; nothing is returned, so callers find it again with findRole.
	 */
	public static void createRole(final CPPCompositeType container, final String roleName) {
		final CPPCompositeType role = CPPFactory.eINSTANCE.createCPPCompositeType();
		role.setName(roleName);
		role.setOwnerType(container);
		role.setVisibility(CPPVisibility.PUBLIC);
	}

	/**
	 * Returns the first composite-type member of type whose name is Base (isBase true) or
	 * Conjugate (false); a null type or no match gives null, and members of other kinds are
	 * skipped.
	 */
	public static CPPCompositeType findRole(final CPPCompositeType type, final boolean isBase) {
		final String roleName = isBase ? Base : Conjugate;
		if (type == null) {
			return null;
		}
		for (final CPPDeclaration member : type.getTypeMembers()) {
			final CPPCompositeType role = (CPPCompositeType) (member instanceof CPPCompositeType ? member : null);
			if (role != null) {
				if (roleName.equals(role.getName())) {
					return role;
				}
			}
		}
		return null;
	}

	/**
	 * Walks up the containment chain starting at the declaration's parent and returns the first
	 * composite type or namespace met, whichever comes first; reaching the root returns null.
	 */
	public static CPPDeclaration getOwnerTypeOrNamespace(final CPPDeclaration declaration) {
		EObject container = declaration;
		do {
			container = container.eContainer();
			CPPCompositeType ownerType = null;
			if ((ownerType = (container instanceof CPPCompositeType ? (CPPCompositeType) container
					: null)) != null) {
				return ownerType;
			} else {
				CPPNamespace ownerNamespace = null;
				if ((ownerNamespace = (container instanceof CPPNamespace ? (CPPNamespace) container
						: null)) != null) {
					return ownerNamespace;
				}
			}
		} while (container != null);
		return null;
	}
		
	/**
	 * Gives newMember the same owner as type: the nearest enclosing composite type wins and also
	 * forces public visibility; otherwise the nearest namespace; otherwise the source file.
	 */
	public static void addAsPeerOf(final CPPDeclaration newMember, final CPPDeclaration type) {
		EObject container = type;
		do {
			container = container.eContainer();
			CPPCompositeType ownerType = null;
			if ((ownerType = (container instanceof CPPCompositeType ? (CPPCompositeType) container
					: null)) != null) {
				newMember.setOwnerType(ownerType);
				newMember.setVisibility(CPPVisibility.PUBLIC);
				return;
			} else {
				CPPNamespace ownerNamespace = null;
				if ((ownerNamespace = (container instanceof CPPNamespace ? (CPPNamespace) container
						: null)) != null) {
					newMember.setNamespace(ownerNamespace);
					return;
				}
			}
		} while (container != null);
		// Only reached when no enclosing type or namespace exists; the sourceFile may be null if
		// the declaration is not inside a file at all.
		final CPPSourceFile sourceFile = CppModelUtil.getSourceFile(type);
		newMember.setSourceFile(sourceFile);
	}
	
	/**
	 * Maps a model class plus composite kind to the elaborated-type keyword; the EClass test is an
	 * identity check, so only exactly CPP_COMPOSITE_TYPE or CPP_ENUM match.
	 */
	public static CPPElaboratedTypeKind getElaboratedTypeKind(final CPPCompositeTypeKind compositeTypeKind, final EClass typeClass) {
		if(typeClass == CPPPackage.Literals.CPP_COMPOSITE_TYPE && compositeTypeKind != null) {
			// Kind values 0, 1 and 2 give CLASS, STRUCT and UNION; any other value falls out of
			// the switch to the null return.
			switch(compositeTypeKind.getValue()) {
				case 0:
					return CPPElaboratedTypeKind.CLASS;
					
				case 1:
					return CPPElaboratedTypeKind.STRUCT;
					
				case 2:
					return CPPElaboratedTypeKind.UNION;
			}
		} else if(typeClass == CPPPackage.Literals.CPP_ENUM) {
			return CPPElaboratedTypeKind.ENUM;
		}
		
		return null;
	}
	
	/**
	 * Returns the nearest enclosing namespace but stops at the first composite type; for a member
	 * of class C inside namespace N this returns null, not N.
	 */
	public static CPPNamespace getOwnerNamespace(final CPPDeclaration declaration) {
		EObject container = declaration;
		do {
			container = container.eContainer();
			CPPNamespace ownerNamespace = null;
			if ((ownerNamespace = (container instanceof CPPNamespace ? (CPPNamespace) container
					: null)) != null) {
				return ownerNamespace;
			}
		} while (container != null && !(container instanceof CPPCompositeType));
		return null;
	}


	/**
	 * Mirror of getOwnerNamespace: returns the nearest enclosing composite type but gives up at
	 * the first namespace, so a declaration directly inside a namespace has no owner type even if
	 * that namespace sits in a class.
	 */
	public static CPPCompositeType getOwnerType(final CPPDeclaration declaration) {
		EObject container = declaration;
		do {
			container = container.eContainer();
			CPPCompositeType ownerType = null;
			if ((ownerType = (container instanceof CPPCompositeType ? (CPPCompositeType) container
					: null)) != null) {
				return ownerType;
			}
		} while (container != null && !(container instanceof CPPNamespace));
		return null;
	}

	/**
	 * Finds the nearest enclosing function of a statement block with no boundary, so nested blocks
	 * at any depth resolve to their function; null if none.
	 */
	public static CPPFunction getFunctionContext(final CPPCompositeStatement decl) {
		EObject container = decl;
		do {
			container = container.eContainer();
			if (container instanceof CPPFunction) {
				final CPPFunction function = (CPPFunction) container;
				return function;
			}
		} while (container != null);
		return null;
	}

	/**
	 * Walks up until a source file is found; the null check inside the loop ends the walk at the
	 * root and returns null.
	 */
	public static CPPSourceFile getSourceFile(final CPPDeclaration declaration) {
		EObject container = declaration;
		do {
			container = container.eContainer();
			if (container == null) {
				return null;
			}
		} while (!(container instanceof CPPSourceFile));
		final CPPSourceFile file = (CPPSourceFile) container;
		return file;
	}

	/**
	 * Treats a function as a constructor when it is owned by a composite type, as found by
	 * getOwnerType, and its name equals that type's name; newConstructor sets names that pass this
	 * test.
	 */
	public static boolean isConstructor(final CPPFunction function) {
		final CPPCompositeType type = CppModelUtil.getOwnerType(function);
		if (type == null) {
			return false;
		}
		final String name = function.getName();
		if (name == null) {
			return false;
		} else {
			return name.equals(type.getName());
		}
	}

	/**
	 * A destructor name must be at least two characters, start with '~', and the rest, trimmed,
	 * must equal the owner type's name; "~ Foo" in class Foo passes, while "~" alone fails on
	 * length.
	 */
	public static boolean isDestructor(final CPPFunction function) {
		final CPPCompositeType type = CppModelUtil.getOwnerType(function);
		if (type == null) {
			return false;
		}
		final String name = function.getName();
		if (name == null) {
			return false;
		} else if (name.length() < 2) {
			return false;
		} else if (name.charAt(0) != '~') {
			return false;
		} else {
			return name.substring(1).trim().equals(type.getName());
		}
	}

	/**
	 * The array size is kept as text, so it may be a literal or any expression spelled as a
	 * string.
	 */
	public static CPPDataType newArrayType(final CPPDataType type,
			final String size) {
		final CPPArrayType array = CPPFactory.eINSTANCE.createCPPArrayType();
		array.setBasicType(type);
		array.setSize(size);
		return array;
	}

	/**
	 * Builds lhs = rhs as a binary expression and wraps it in an expression statement so it can go
	 * straight into a statement list.
	 */
	public static CPPStatement newAssign(final CPPExpression lhs,
			final CPPExpression rhs) {
		final CPPBinary assign = factory.createCPPBinary();
		assign.setLeft(lhs);
		assign.setOperator("="); //$NON-NLS-1$
		assign.setRight(rhs);
		return newExpressionStatement(assign);
	}

	public static CPPBinary newBinary(CPPExpression left, final String op, CPPExpression right) {
		final CPPBinary cppBinary = factory.createCPPBinary();
		cppBinary.setLeft(left);
		cppBinary.setOperator(op);
		cppBinary.setRight(right);
		return cppBinary;
	}

	public static CPPBreak newBreak() {
		final CPPBreak cppBreak = CPPFactory.eINSTANCE.createCPPBreak();
		return cppBreak;
	}

	/**
	 * Builds a block from the given statements in order; null entries are dropped, so callers may
	 * pass optional statements directly.
	 */
	public static CPPCompositeStatement newBody(final CPPStatement ... stmts) {
		final CPPCompositeStatement body = CPPFactory.eINSTANCE.createCPPCompositeStatement();
		for(final CPPStatement stmt : stmts) {
			if(stmt != null) {
				body.getBody().add(stmt);
			}
		}
		return body;
	}

	public static CPPStatement newCallStatement(final String name, final CPPExpression ... args) {
		return CppModelUtil.newExpressionStatement(CppModelUtil.newFunctionCall(name, args));
	}
	
	/**
	 * Wraps the expression in a cast to dataType; castStyle selects which cast form the model
	 * records.
	 */
	public static CPPExpression newCast(final CPPExpression expression, final CPPDataType dataType, final CPPCastStyle castStyle) {
		final CPPCastExpression cast = CPPFactory.eINSTANCE.createCPPCastExpression();
		cast.setExpression(expression);
		cast.setType(dataType);
		cast.setCastStyle(castStyle);
		return cast;
	}
	
	/**
	 * Collects the expressions, in argument order, into one composite expression for brace-style
	 * initialisation.
	 */
	public static CPPCompositeExpression newCompositeInit(CPPExpression ... expressions) {
		final CPPCompositeExpression init = CPPFactory.eINSTANCE.createCPPCompositeExpression();
		final List<CPPExpression> body = init.getExpressions();
		for(CPPExpression expr : expressions) {
			body.add(expr);
		}
		return init;
	}

	/**
	 * Splits decls into an if part and an else part: the last nElseDecls go to the else alternate
	 * and the rest to the if alternate; with five decls and nElseDecls 2 the first three are under
	 * the condition and the last two under else.
	 */
	public static CPPConditionalDeclaration newConditionalDeclaration(final String condition, final int nElseDecls, final CPPDeclaration ... decls) {
		final CPPConditionalDeclaration conditional = factory.createCPPConditionalDeclaration();
		// if
		final CPPConditionalDeclarationAlternate ifAlternate = factory.createCPPConditionalDeclarationAlternate();
		ifAlternate.setCondition(condition);
		ifAlternate.setKind(CPPConditionalKind.IF);
		conditional.getAlternates().add(ifAlternate);
		// if body 
		int i = 0;
		// The loop index is shared with the else loop so it resumes where the if part stopped; if
		// nElseDecls exceeds decls.length this bound is negative and every decl ends up under
		// else.
		for(; i < decls.length - nElseDecls; i += 1) {
			ifAlternate.getDeclarations().add(decls[i]);
		}
		// else
		if(nElseDecls > 0) {
			// else alternate
			final CPPConditionalDeclarationAlternate elseAlternate = factory.createCPPConditionalDeclarationAlternate();
			elseAlternate.setKind(CPPConditionalKind.ELSE);
			conditional.getAlternates().add(elseAlternate);
			// else body
			for(; i < decls.length; i += 1) {
				elseAlternate.getDeclarations().add(decls[i]);
			}
		}
		
		return conditional;
	}

	/**
	 * Same split as newConditionalDeclaration but for expressions: the trailing nElseDecls
	 * expressions form the else alternate.
	 */
	public static CPPConditionalExpression newConditionalExpression(final String condition, final int nElseDecls, final CPPExpression ... exprs) {
		final CPPConditionalExpression conditional = factory.createCPPConditionalExpression();
		// if
		final CPPConditionalExpressionAlternate ifAlternate = factory.createCPPConditionalExpressionAlternate();
		ifAlternate.setCondition(condition);
		ifAlternate.setKind(CPPConditionalKind.IF);
		conditional.getAlternates().add(ifAlternate);
		// if body 
		int i = 0;
		for(; i < exprs.length - nElseDecls; i += 1) {
			ifAlternate.getExpressions().add(exprs[i]);
		}
		// else
		if(nElseDecls > 0) {
			// else alternate
			final CPPConditionalExpressionAlternate elseAlternate = factory.createCPPConditionalExpressionAlternate();
			elseAlternate.setKind(CPPConditionalKind.ELSE);
			conditional.getAlternates().add(elseAlternate);
			// else body
			for(; i < exprs.length; i += 1) {
				elseAlternate.getExpressions().add(exprs[i]);
			}
		}
		
		return conditional;
	}

	/**
	 * Names the call "new " plus the type name, so newConstruction("Foo", a) yields a call named
	 * "new Foo" with actual a.
	 */
	public static CPPExpression newConstruction(final String name, final CPPExpression ... args) {
		final String constructor = "new ".concat(name); //$NON-NLS-1$
		return CppModelUtil.newFunctionCall(constructor, args);
	}
	
	/**
	 * Uses the type's name as the function name, which is what isConstructor checks for.
	 */
	public static CPPConstructor newConstructor(final CPPCompositeType type) {
		final CPPConstructor constructor = CPPFactory.eINSTANCE.createCPPConstructor();
		constructor.setName(type.getName());
		constructor.setOwnerType(type);
		return constructor;
	}

	public static CPPDefaultLabel newDefault() {
		final CPPDefaultLabel label = CPPFactory.eINSTANCE.createCPPDefaultLabel();
		return label;
	}
	
	/**
	 * Prefixes '~' to the type name, giving a name that isDestructor recognises for a function
	 * owned by that type.
	 */
	public static CPPFunction newDestructor(final CPPCompositeType type) {
		final CPPFunction destructor = CppModelUtil
				.newFunction(type, "~" + type.getName()); //$NON-NLS-1$
		return destructor;
	}

	public static CPPStatement newExpressionStatement(final CPPExpression expression) {
		final CPPExpressionStatement statement = CPPFactory.eINSTANCE.createCPPExpressionStatement();
		statement.setExpression(expression);
		return statement;
	}

	/**
	 * Minimal field: only the name and owner are set, leaving type and visibility for the caller.
	 */
	public static CPPVariable newField(final CPPCompositeType type, final String name) {
		final CPPVariable field = CPPFactory.eINSTANCE.createCPPVariable();
		field.setName(name);
		field.setOwnerType(type);
		return field;
	}

	/**
	 * Same as the six-argument form with no initial value.
	 */
	public static CPPVariable newField(final CPPCompositeType owner, final CPPVisibility visibility, final boolean isStatic, final String name, final CPPDataType type) {
		return newField(owner, visibility, isStatic, name, type, null);
	}
	
	public static CPPVariable newField(final CPPCompositeType owner, final CPPVisibility visibility, final boolean isStatic, final String name, final CPPDataType type, CPPExpression init) {
		final CPPVariable field = CPPFactory.eINSTANCE.createCPPVariable();
		field.setVisibility(visibility);
		field.setStatic(isStatic);
		field.setName(name);
		field.setType(type);
		// The initial value is set only when given, so a null init leaves the field's default
		// untouched.
		if(init != null) {
			field.setInitialValue(init);
		}
		field.setOwnerType(owner);
		return field;
	}

	public static CPPFunction newFunction(final CPPCompositeType type, final String name) {
		final CPPFunction function = CPPFactory.eINSTANCE.createCPPFunction();
		function.setName(name);
		function.setOwnerType(type);
		return function;
	}

	/**
	 * Optional parts are applied only when non-null: a null visibility or prefix keeps the model
	 * default, and a null owner leaves the function free-standing.
	 */
	public static CPPFunction newFunction(final String name, final CPPDataType returnType, final boolean isStatic, final CPPCompositeStatement body,
			                              final CPPVisibility visibility, final String prefix, final CPPCompositeType owner, final CPPFunctionParameter ... formals) {
		final CPPFunction function = factory.createCPPFunction();
		function.setName(name);
		function.setReturnType(returnType);
		if (visibility != null) {
			function.setVisibility(visibility);
		}
		function.setStatic(isStatic);
		if(prefix != null) {
			function.setPrefix(prefix);
		}
		// Without a body the function is marked as not emitted in the body file, leaving only its
		// declaration.
		if (body != null) {
			function.setBody(body);
		} else {
			function.setInBody(false);
		}
		if (owner != null) {
			function.setOwnerType(owner);
		}

		final List<CPPFunctionParameter> parameters = function.getParameters();
		// Null parameters are skipped, so callers can pass conditionally built parameters without
		// filtering them first.
		for(final CPPFunctionParameter param : formals) {
			if(param != null) {
				parameters.add(param);
			}
		}
		return function;
	}

	/**
	 * Adds the arguments as actuals in order; the name is plain text, which newConstruction relies
	 * on to prepend "new ".
	 */
	public static CPPFunctionCall newFunctionCall(final String name, final CPPExpression ... args) {
		final CPPFunctionCall call = CPPFactory.eINSTANCE.createCPPFunctionCall();
		call.setName(name);
		final List<CPPExpression> actuals = call.getActuals();
		for(final CPPExpression actual : args) {
			actuals.add(actual);
		}
		return call;
	}
	
	/**
	 * With exactly one statement that statement becomes the branch body directly; with zero or
	 * several a block is created, so no statements gives an empty block. Unlike newBody, null
	 * statements are not filtered here.
	 */
	public static CPPIfStatement newIfStatement(final CPPExpression condition, final CPPStatement ... stmts) {
		final CPPIfStatement ifStmt = factory.createCPPIfStatement();
		final CPPConditional ifCond = factory.createCPPConditional();
		ifCond.setCondition(condition);
		ifStmt.getConditionals().add(ifCond);
		if(stmts.length != 1) {
			final CPPCompositeStatement ifBlock = factory.createCPPCompositeStatement();
			ifCond.setBody(ifBlock);
			for(final CPPStatement stmt : stmts) {
				ifBlock.getBody().add(stmt);
			}
		} else {
			ifCond.setBody(stmts[0]);
		}
		return ifStmt;
	}

	/**
	 * Only initializer and increment are set; no loop condition is assigned here, and the body
	 * goes through newBody so null statements are dropped.
	 */
	public static CPPForLoop newLoop(CPPExpression init, CPPExpression incr, CPPStatement ... stmts) {
		final CPPForLoop loop = CPPFactory.eINSTANCE.createCPPForLoop();
		loop.setInitializer(init);
		loop.setIncrement(incr);
		loop.setBody(CppModelUtil.newBody(stmts));
		return loop;
	}

	/**
	 * Adds the macro to the type's local macro list rather than returning it.
	 */
	public static void newMacro(final CPPCompositeType type, final String macroName, final String replacement) {
		final CPPMacro macro = CPPFactory.eINSTANCE.createCPPMacro();
		macro.setName(macroName);
		macro.setReplacement(replacement);
		type.getLocalMacros().add(macro);
	}

	/**
	 * Creates a variable and places it beside peerOf via addAsPeerOf, so it shares peerOf's
	 * enclosing type, namespace or file; the initial value is set even when null.
	 */
	public static CPPVariable newPeerVariable(final CPPCompositeType peerOf, final String name, final CPPDataType type, final CPPExpression init) {
		final CPPVariable variable = CPPFactory.eINSTANCE.createCPPVariable();
		variable.setName(name);
		variable.setType(type);
		variable.setInitialValue(init);
		CppModelUtil.addAsPeerOf(variable, peerOf);
		return variable;
	}
	
	/**
	 * A null name leaves the parameter unnamed; the parameter is not attached to any function.
	 */
	public static CPPFunctionParameter newParameter(final String name,
			final CPPDataType type) {
		final CPPFunctionParameter parameter = factory.createCPPFunctionParameter();
		if (name != null) {
			parameter.setName(name);
		}
		parameter.setType(type);
		return parameter;
	}
	
	/**
	 * Like the two-argument form but appends the parameter to function when one is given; the name
	 * is set even if null.
	 */
	public static CPPFunctionParameter newParameter(final CPPFunction function, final String name,
			final CPPDataType type) {
		final CPPFunctionParameter parameter = CPPFactory.eINSTANCE.createCPPFunctionParameter();
		parameter.setName(name);
		parameter.setType(type);
		if(function != null) {
			function.getParameters().add(parameter);
		}
		return parameter;
	}

	/**
	 * Creates an initializer for the named part with its constructor arguments in order.
	 */
	public static CPPPartInitializer newPartInitializer(final String partName, final CPPExpression ... actuals) {
		final CPPPartInitializer initializer = CPPFactory.eINSTANCE.createCPPPartInitializer();
		initializer.setPartName(partName);
		for(final CPPExpression actual : actuals) {
			initializer.getActuals().add(actual);
		}
		return initializer;
	}
	
	public static CPPProject newProject(final String name) {
		final CPPProject project = CPPFactory.eINSTANCE.createCPPProject();
		project.setName(name);
		return project;
	}
	
	/**
	 * The text is stored verbatim, with no escaping or checking.
	 */
	public static CPPExpression newRawExpr(final String text) {
		final CPPRawExpression expression = CPPFactory.eINSTANCE.createCPPRawExpression();
		expression.setText(text);
		return expression;
	}

	/**
	 * A return with no value, via the overload below.
	 */
	public static CPPReturn newReturn() {
		return newReturn(null);
	}
	/**
	 * The value is set only when non-null, so a null value gives a bare return.
	 */
	public static CPPReturn newReturn(final CPPExpression value) {
		final CPPReturn cppReturn = CPPFactory.eINSTANCE.createCPPReturn();
		if(value != null) {
			cppReturn.setValue(value);
		}
		return cppReturn;
	}

	/**
	 * Wraps a single statement in a block; unlike newBody the statement is added even if null.
	 */
	public static CPPCompositeStatement newSingletonBlock(final CPPStatement stmt) {
		final CPPCompositeStatement block = CPPFactory.eINSTANCE.createCPPCompositeStatement();
		block.getBody().add(stmt);
		return block;
	}

	/**
	 * Builds a block holding only return expr; the value is set without a null check.
	 */
	public static CPPCompositeStatement newSingletonBlockWithReturn(final CPPExpression expr) {
		final CPPReturn cppReturn = CPPFactory.eINSTANCE.createCPPReturn();
		cppReturn.setValue(expr);
		final CPPCompositeStatement block = CPPFactory.eINSTANCE.createCPPCompositeStatement();
		block.getBody().add(cppReturn);
		return block;
	}
	
	public static CPPStringLiteral newStringLiteral(final String value) {
		final CPPStringLiteral literal = CPPFactory.eINSTANCE.createCPPStringLiteral();
		literal.setString(value);
		return literal;
	}

	/**
	 * Statements go into the switch body in order, with nulls skipped; case labels such as
	 * newDefault and newBreak are passed as ordinary statements among them.
	 */
	public static CPPSwitchStatement newSwitchStatement(final CPPExpression expr, final CPPStatement ... stmts) {
		final CPPSwitchStatement switchStatement = CPPFactory.eINSTANCE.createCPPSwitchStatement();
		switchStatement.setExpression(expr);
		for(final CPPStatement stmt : stmts) {
			if(stmt != null) {
				switchStatement.getBody().add(stmt);
			}
		}
		return switchStatement;
	}
	
	/**
	 * Turns a template into an instantiation whose actuals are its own formal names, e.g. a
	 * template with formals T and N becomes the type instantiated with T and N.
	 */
	public static CPPDataType newTemplateInstWithDelegatedArgs(final CPPDataType type) {
		//
		// Instantiate the class or function using the formals as the actuals.
		//
		if(!(type instanceof CPPTemplate)) {
			return type;
		}
		final CPPTemplate templateType = (CPPTemplate)type;
		// Non-templates, and templates with no formals, are returned unchanged rather than
		// wrapped.
		if(templateType.getTemplateFormals() == null || templateType.getTemplateFormals().size() <= 0) {
			return type;
		}
		final CPPTemplateInstantiation inst = CPPFactory.eINSTANCE.createCPPTemplateInstantiation();
		inst.setBasicType(type);
		// Set all the actuals to be the formals.
		for(final CPPTemplateParameter param : templateType.getTemplateFormals()) {
			final CPPTemplateParameterBinding binding = CPPFactory.eINSTANCE.createCPPTemplateParameterBinding();
			// Each actual is the formal's name as a literal, so the instantiation refers to the
			// enclosing template's parameters by name.
			binding.setValueLiteral(param.getName());
			inst.getTemplateActuals().add(binding);
		}
		return inst;
	}
	
	public static CPPUserCode newUserCode(final String code) {
		final CPPUserCode userCode = CPPFactory.eINSTANCE.createCPPUserCode();
		userCode.setText(code);
		return userCode;
	}
	
	/**
	 * Returns null for null text so callers can pass optional user text directly; locations must
	 * be non-null since its in-body and in-header flags are copied onto the declaration.
	 */
	public static CPPUserDeclaration newUserDecl(final String text, final CPPVisibility visibility, final Locations locations) {
		if(text == null) {
			return null;
		}
		final CPPUserDeclaration declaration = CPPFactory.eINSTANCE.createCPPUserDeclaration();
		declaration.setInBody(locations.isInBody());
		declaration.setInHeader(locations.isInHeader());
		declaration.setText(text);
		// A null visibility keeps the model default.
		if(visibility != null) {
			declaration.setVisibility(visibility);
		}
		return declaration;
	}
	
	public static CPPVariable newVariable(final String name, final CPPDataType type, final CPPExpression init) {
		final CPPVariable variable = CPPFactory.eINSTANCE.createCPPVariable();
		variable.setName(name);
		variable.setType(type);
		if(init != null) {
			variable.setInitialValue(init);
		}
		return variable;
	}
	
	/**
	 * Adds the static and in-header flags to the three-argument form's result.
	 */
	public static CPPVariable newVariable(final String name, final CPPDataType type, final CPPExpression init,
			                              final boolean isStatic, final boolean inHeader) {
		final CPPVariable variable = CppModelUtil.newVariable(name, type, init);
		variable.setStatic(isStatic);
		variable.setInHeader(inHeader);
		return variable;
	}
	
	/**
	 * Joins the path's non-empty name elements with underscores, then appends the file name and
	 * "_h", and finally replaces every '.' with '_'; path a/b with file "My.Cls" gives
	 * "a_b_My_Cls_h". A null path gives just the file name part.
	 */
	public static String getHeaderProtectionMacro(final Path path, final CPPSourceFile file) {
		final StringBuilder sb = new StringBuilder();
		if(path != null) {
			path.forEach((p) -> {
				final String name = p.toString();
				// Empty elements are skipped so they do not produce doubled underscores.
				if(name.length() > 0) {
					sb.append(name);
					sb.append('_');
				}
			});
		}
		sb.append(file.getName()).append("_h");
		// Only dots are replaced; other characters in path or file names pass through unchanged.
		final String protectMacro = sb.toString().replace('.', '_');
		return protectMacro;
	}
	
	/**
	 * Appends a header-only block that defines ATTR_UNUSED when it is not already defined: as an
	 * unused attribute under __GNUC__, otherwise as an empty macro.
	 */
	public static void addGCCSpecificMacros(final CPPSourceFile file) {
		final List<CPPDeclaration> declarations = file.getDeclarations();
		// Local factory hides the static field but is the same instance.
		final CPPFactory factory = CPPFactory.eINSTANCE;
		final CPPConditionalDeclaration conditional = factory.createCPPConditionalDeclaration();
		conditional.setInHeader(true);
		conditional.setInBody(false);
		// The inner #ifdef/#else pair; it is placed inside the outer #ifndef so an existing
		// ATTR_UNUSED definition is left alone.
		final CPPConditionalDeclaration GNUC_cond = factory.createCPPConditionalDeclaration();
		GNUC_cond.setInHeader(true);
		GNUC_cond.setInBody(false);
		// GNUC alternate
		final CPPConditionalDeclarationAlternate GNUC_alt1 = factory.createCPPConditionalDeclarationAlternate();
		GNUC_alt1.setCondition("__GNUC__"); //$NON-NLS-1$
		GNUC_alt1.setKind(CPPConditionalKind.IFDEF);
		final CPPMacro macro1 = factory.createCPPMacro();
		macro1.setName("ATTR_UNUSED"); //$NON-NLS-1$
		macro1.setReplacement("__attribute__((unused))");
		GNUC_alt1.getDeclarations().add(macro1);
		GNUC_cond.getAlternates().add(GNUC_alt1);
		// Non-GNUC alternate
		final CPPConditionalDeclarationAlternate GNUC_alt2 = factory.createCPPConditionalDeclarationAlternate();
		GNUC_alt2.setKind(CPPConditionalKind.ELSE);
		// The else macro has no replacement, so ATTR_UNUSED expands to nothing on compilers other
		// than GCC.
		final CPPMacro macro2 = factory.createCPPMacro();
		macro2.setName("ATTR_UNUSED"); //$NON-NLS-1$
		GNUC_alt2.getDeclarations().add(macro2);
		GNUC_cond.getAlternates().add(GNUC_alt2);
		// ATTR_UNUSED alternate
		final CPPConditionalDeclarationAlternate alternate = factory.createCPPConditionalDeclarationAlternate();
		alternate.setCondition("ATTR_UNUSED"); //$NON-NLS-1$
		alternate.setKind(CPPConditionalKind.IFNDEF);
		alternate.getDeclarations().add(GNUC_cond);
		conditional.getAlternates().add(alternate);
		// add the conditional
		declarations.add(conditional);
	}

	/**
	 * Same structure as addGCCSpecificMacros, but for LIKELY(x): __builtin_expect((x),1) under
	 * __GNUC__, plain (x) otherwise.
	 */
	public static void addLikelyMacros(final CPPSourceFile file) {
		final List<CPPDeclaration> declarations = file.getDeclarations();
		final CPPFactory factory = CPPFactory.eINSTANCE;
		final CPPConditionalDeclaration conditional = factory.createCPPConditionalDeclaration();
		conditional.setInHeader(true);
		conditional.setInBody(false);
		final CPPConditionalDeclaration GNUC_cond = factory.createCPPConditionalDeclaration();
		GNUC_cond.setInHeader(true);
		GNUC_cond.setInBody(false);
		// GNUC alternate
		final CPPConditionalDeclarationAlternate GNUC_alt1 = factory.createCPPConditionalDeclarationAlternate();
		GNUC_alt1.setCondition("__GNUC__"); //$NON-NLS-1$
		GNUC_alt1.setKind(CPPConditionalKind.IFDEF);
		final CPPMacro macro1 = factory.createCPPMacro();
		macro1.setName("LIKELY(x)"); //$NON-NLS-1$
		macro1.setReplacement("__builtin_expect((x),1)");
		GNUC_alt1.getDeclarations().add(macro1);
		GNUC_cond.getAlternates().add(GNUC_alt1);
		// Non-GNUC alternate
		final CPPConditionalDeclarationAlternate GNUC_alt2 = factory.createCPPConditionalDeclarationAlternate();
		GNUC_alt2.setKind(CPPConditionalKind.ELSE);
		final CPPMacro macro2 = factory.createCPPMacro();
		macro2.setName("LIKELY(x)"); //$NON-NLS-1$
		macro2.setReplacement("(x)");
		GNUC_alt2.getDeclarations().add(macro2);
		GNUC_cond.getAlternates().add(GNUC_alt2);
		// LIKELY alternate
		final CPPConditionalDeclarationAlternate alternate = factory.createCPPConditionalDeclarationAlternate();
		// The #ifndef tests the bare macro name LIKELY, while the definitions carry the (x)
		// parameter list in their names.
		alternate.setCondition("LIKELY"); //$NON-NLS-1$
		alternate.setKind(CPPConditionalKind.IFNDEF);
		alternate.getDeclarations().add(GNUC_cond);
		conditional.getAlternates().add(alternate);
		// add the conditional
		declarations.add(conditional);
	}

}
