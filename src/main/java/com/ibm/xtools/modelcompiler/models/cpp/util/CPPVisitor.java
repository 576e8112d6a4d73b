/*
 * Walks a C++ model graph depth first. It calls a type-specific visit hook before a node's
 * referenced nodes and a matching visitEnd hook after them. visitNode picks the hook pair by the
 * node's EMF classifier ID. If visit returned true, it reflects over every reference of the node's
 * EClass and recurses into each CPPNode value, whether single or held in a list. Every hook here
 * is a default that does no work: visit returns true and visitEnd is empty, so a bare instance
 * walks everything reachable and a subclass overrides only the hooks it needs. Returning false
 * from a visit hook prunes that node, so neither its referenced nodes nor its visitEnd are
 * reached.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPBreak;
import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPCastExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPContinue;
import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPDoLoop;
import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpressionStatement;
import com.ibm.xtools.cpp2.model.CPPFolder;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPFunctionType;
import com.ibm.xtools.cpp2.model.CPPGotoStatement;
import com.ibm.xtools.cpp2.model.CPPHandlerBlock;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPLabeledStatement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNativeType;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPParenthesized;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPragma;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateValueParameter;
import com.ibm.xtools.cpp2.model.CPPTernary;
import com.ibm.xtools.cpp2.model.CPPThrowStatement;
import com.ibm.xtools.cpp2.model.CPPTryStatement;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUnary;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPUsingDeclaration;
import com.ibm.xtools.cpp2.model.CPPUsingDirective;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVolatileType;
import com.ibm.xtools.cpp2.model.CPPWhileLoop;
import com.ibm.xtools.cpp2.model.CPPWorkspace;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Holds no fields. A subclass that keeps per-walk data, such as a stack pushed in visit and popped
 * in visitEnd, can rely on each visit that returns true being paired with exactly one visitEnd,
 * which runs after all of that node's descendants.
 */
public class CPPVisitor {
	/**
	 * Defers the matching visitEnd call. The switch builds a lambda that captures the node already
	 * cast to its concrete type, and visitNode runs it only after every reference of the node has
	 * been walked.
	 */
	interface PostVisit {
		void apply();
	}

	/**
	 * Entry point and recursive step. A null node is ignored, so a caller can pass an unset
	 * single-valued reference straight in. For one node the calls run in order visit, then the
	 * walk of its references, then visitEnd. A subclass therefore sees a pre-order through visit
	 * and a post-order through visitEnd, with one Java stack frame per nesting level.
	 */
	public void visitNode(CPPNode node) {
		if (null == node) {
			return;
		}
		// Stays false for any classifier ID the switch does not list. Such a node is a dead end:
		// no hook runs and its references are not followed.
		boolean visit = false;
		// Every listed case assigns this together with the visit result, so it is non-null
		// whenever visit can be true.
		PostVisit visitEnd = null;
		// The case numbers are the classifier IDs that the model's EMF package gives each EClass,
		// so they must stay in step with that package; an ID that named a different class would
		// make its cast throw ClassCastException. Each cast makes the compiler bind the overload
		// for that exact type, which is what lets a subclass override a single signature. For
		// example, a node whose EClass has ID 49 is cast to CPPFunction and gets
		// visit(CPPFunction) and later visitEnd(CPPFunction).
		switch (node.eClass().getClassifierID()) {
		case 0:
			visit = visit((CPPBaseInitializer) node);
			visitEnd = () -> visitEnd((CPPBaseInitializer) node);
			break;
		case 6:
			visit = visit((CPPHandlerBlock) node);
			visitEnd = () -> visitEnd((CPPHandlerBlock) node);
			break;
		case 7:
			visit = visit((CPPCompositeStatement) node);
			visitEnd = () -> visitEnd((CPPCompositeStatement) node);
			break;
		case 9:
			visit = visit((CPPTryStatement) node);
			visitEnd = () -> visitEnd((CPPTryStatement) node);
			break;
		case 10:
			visit = visit((CPPThrowStatement) node);
			visitEnd = () -> visitEnd((CPPThrowStatement) node);
			break;
		case 11:
			visit = visit((CPPGotoStatement) node);
			visitEnd = () -> visitEnd((CPPGotoStatement) node);
			break;
		case 12:
			visit = visit((CPPLabeledStatement) node);
			visitEnd = () -> visitEnd((CPPLabeledStatement) node);
			break;
		case 13:
			visit = visit((CPPConditionalExpression) node);
			visitEnd = () -> visitEnd((CPPConditionalExpression) node);
			break;
		case 15:
			visit = visit((CPPConditionalDeclaration) node);
			visitEnd = () -> visitEnd((CPPConditionalDeclaration) node);
			break;
		case 17:
			visit = visit((CPPSourceFile) node);
			visitEnd = () -> visitEnd((CPPSourceFile) node);
			break;
		case 20:
			visit = visit((CPPProject) node);
			visitEnd = () -> visitEnd((CPPProject) node);
			break;
		case 21:
			visit = visit((CPPNamespace) node);
			visitEnd = () -> visitEnd((CPPNamespace) node);
			break;
		case 22:
			visit = visit((CPPCompositeType) node);
			visitEnd = () -> visitEnd((CPPCompositeType) node);
			break;
		case 26:
			visit = visit((CPPInheritance) node);
			visitEnd = () -> visitEnd((CPPInheritance) node);
			break;
		case 27:
			visit = visit((CPPMacro) node);
			visitEnd = () -> visitEnd((CPPMacro) node);
			break;
		case 30:
			visit = visit((CPPCastExpression) node);
			visitEnd = () -> visitEnd((CPPCastExpression) node);
			break;
		case 31:
			visit = visit((CPPCompositeExpression) node);
			visitEnd = () -> visitEnd((CPPCompositeExpression) node);
			break;
		case 32:
			visit = visit((CPPBreak) node);
			visitEnd = () -> visitEnd((CPPBreak) node);
			break;
		case 33:
			visit = visit((CPPContinue) node);
			visitEnd = () -> visitEnd((CPPContinue) node);
			break;
		case 34:
			visit = visit((CPPReturn) node);
			visitEnd = () -> visitEnd((CPPReturn) node);
			break;
		case 35:
			visit = visit((CPPStringLiteral) node);
			visitEnd = () -> visitEnd((CPPStringLiteral) node);
			break;
		case 36:
			visit = visit((CPPBinary) node);
			visitEnd = () -> visitEnd((CPPBinary) node);
			break;
		case 37:
			visit = visit((CPPParenthesized) node);
			visitEnd = () -> visitEnd((CPPParenthesized) node);
			break;
		case 38:
			visit = visit((CPPUnary) node);
			visitEnd = () -> visitEnd((CPPUnary) node);
			break;
		case 39:
			visit = visit((CPPRawExpression) node);
			visitEnd = () -> visitEnd((CPPRawExpression) node);
			break;
		case 40:
			visit = visit((CPPFunctionCall) node);
			visitEnd = () -> visitEnd((CPPFunctionCall) node);
			break;
		case 41:
			visit = visit((CPPUserExpression) node);
			visitEnd = () -> visitEnd((CPPUserExpression) node);
			break;
		case 42:
			visit = visit((CPPExpressionStatement) node);
			visitEnd = () -> visitEnd((CPPExpressionStatement) node);
			break;
		case 43:
			visit = visit((CPPDoLoop) node);
			visitEnd = () -> visitEnd((CPPDoLoop) node);
			break;
		case 44:
			visit = visit((CPPFolder) node);
			visitEnd = () -> visitEnd((CPPFolder) node);
			break;
		case 45:
			visit = visit((CPPInclude) node);
			visitEnd = () -> visitEnd((CPPInclude) node);
			break;
		case 46:
			visit = visit((CPPUsingDeclaration) node);
			visitEnd = () -> visitEnd((CPPUsingDeclaration) node);
			break;
		case 47:
			visit = visit((CPPForwardDeclaration) node);
			visitEnd = () -> visitEnd((CPPForwardDeclaration) node);
			break;
		case 48:
			visit = visit((CPPPrimitiveType) node);
			visitEnd = () -> visitEnd((CPPPrimitiveType) node);
			break;
		case 49:
			visit = visit((CPPFunction) node);
			visitEnd = () -> visitEnd((CPPFunction) node);
			break;
		case 50:
			visit = visit((CPPFunctionParameter) node);
			visitEnd = () -> visitEnd((CPPFunctionParameter) node);
			break;
		case 51:
			visit = visit((CPPVariable) node);
			visitEnd = () -> visitEnd((CPPVariable) node);
			break;
		case 52:
			visit = visit((CPPEnum) node);
			visitEnd = () -> visitEnd((CPPEnum) node);
			break;
		case 53:
			visit = visit((CPPEnumLiteral) node);
			visitEnd = () -> visitEnd((CPPEnumLiteral) node);
			break;
		case 54:
			visit = visit((CPPTypedef) node);
			visitEnd = () -> visitEnd((CPPTypedef) node);
			break;
		case 55:
			visit = visit((CPPTemplateTypeParameter) node);
			visitEnd = () -> visitEnd((CPPTemplateTypeParameter) node);
			break;
		case 56:
			visit = visit((CPPConstructor) node);
			visitEnd = () -> visitEnd((CPPConstructor) node);
			break;
		case 57:
			visit = visit((CPPPartInitializer) node);
			visitEnd = () -> visitEnd((CPPPartInitializer) node);
			break;
		case 58:
			visit = visit((CPPUserCode) node);
			visitEnd = () -> visitEnd((CPPUserCode) node);
			break;
		case 59:
			visit = visit((CPPTemplateValueParameter) node);
			visitEnd = () -> visitEnd((CPPTemplateValueParameter) node);
			break;
		case 60:
			visit = visit((CPPTemplateTemplateParameter) node);
			visitEnd = () -> visitEnd((CPPTemplateTemplateParameter) node);
			break;
		case 61:
			visit = visit((CPPTemplateParameterBinding) node);
			visitEnd = () -> visitEnd((CPPTemplateParameterBinding) node);
			break;
		case 62:
			visit = visit((CPPVolatileType) node);
			visitEnd = () -> visitEnd((CPPVolatileType) node);
			break;
		case 64:
			visit = visit((CPPReferenceType) node);
			visitEnd = () -> visitEnd((CPPReferenceType) node);
			break;
		case 65:
			visit = visit((CPPPointerType) node);
			visitEnd = () -> visitEnd((CPPPointerType) node);
			break;
		case 66:
			visit = visit((CPPArrayType) node);
			visitEnd = () -> visitEnd((CPPArrayType) node);
			break;
		case 67:
			visit = visit((CPPTemplateInstantiation) node);
			visitEnd = () -> visitEnd((CPPTemplateInstantiation) node);
			break;
		case 68:
			visit = visit((CPPUsingDirective) node);
			visitEnd = () -> visitEnd((CPPUsingDirective) node);
			break;
		case 69:
			visit = visit((CPPWorkspace) node);
			visitEnd = () -> visitEnd((CPPWorkspace) node);
			break;
		case 70:
			visit = visit((CPPForLoop) node);
			visitEnd = () -> visitEnd((CPPForLoop) node);
			break;
		case 71:
			visit = visit((CPPWhileLoop) node);
			visitEnd = () -> visitEnd((CPPWhileLoop) node);
			break;
		case 72:
			visit = visit((CPPIfStatement) node);
			visitEnd = () -> visitEnd((CPPIfStatement) node);
			break;
		case 73:
			visit = visit((CPPConditional) node);
			visitEnd = () -> visitEnd((CPPConditional) node);
			break;
		case 74:
			visit = visit((CPPSwitchStatement) node);
			visitEnd = () -> visitEnd((CPPSwitchStatement) node);
			break;
		case 75:
			visit = visit((CPPCaseLabel) node);
			visitEnd = () -> visitEnd((CPPCaseLabel) node);
			break;
		case 76:
			visit = visit((CPPDefaultLabel) node);
			visitEnd = () -> visitEnd((CPPDefaultLabel) node);
			break;
		case 77:
			visit = visit((CPPFunctionType) node);
			visitEnd = () -> visitEnd((CPPFunctionType) node);
			break;
		case 78:
			visit = visit((CPPPragma) node);
			visitEnd = () -> visitEnd((CPPPragma) node);
			break;
		case 79:
			visit = visit((CPPUserDeclaration) node);
			visitEnd = () -> visitEnd((CPPUserDeclaration) node);
			break;
		case 80:
			visit = visit((CPPConstType) node);
			visitEnd = () -> visitEnd((CPPConstType) node);
			break;
		case 81:
			visit = visit((CPPElaboratedType) node);
			visitEnd = () -> visitEnd((CPPElaboratedType) node);
			break;
		case 82:
			visit = visit((CPPQualifiedType) node);
			visitEnd = () -> visitEnd((CPPQualifiedType) node);
			break;
		case 83:
			visit = visit((CPPTernary) node);
			visitEnd = () -> visitEnd((CPPTernary) node);
			break;
		case 84:
			visit = visit((CPPNativeType) node);
			visitEnd = () -> visitEnd((CPPNativeType) node);
			break;
		case 85:
			visit = visit((CPPTypeAlias) node);
			visitEnd = () -> visitEnd((CPPTypeAlias) node);
			break;
		}
		// This is the pruning point. When the hook returned false, or the ID was not listed,
		// nothing below runs: no children are visited and no end hook is called.
		if (visit) {
			// getEAllReferences includes inherited references and non-containment references as
			// well as containment ones. The walk therefore follows cross-links to other model
			// nodes, not only owned children.
			EList<? extends EStructuralFeature> refs = node.eClass().getEAllReferences();
			// Features are taken in the order the EClass reports them. Children under an earlier
			// reference are fully visited, including their visitEnd, before any child under a
			// later reference starts.
			for (EStructuralFeature sf : refs) {
				// A null value fails both instanceof tests below and is skipped, so an unset
				// reference adds nothing to the walk.
				Object v = node.eGet(sf);
				// Many-valued references come back as an EList. Elements are visited in list
				// order, and entries that are not CPPNode instances are skipped without descending
				// into them.
				if (v instanceof EList<?>) {
					((EList<?>) v).forEach(obj -> {
						if (obj instanceof CPPNode) {
							// For example, if a node lists two children A and B in one reference,
							// the calls run visit(A), the walk of A's references, visitEnd(A),
							// then the same three steps for B, all before the parent's visitEnd.
							visitNode((CPPNode) obj);
						}
					});
				} else if (v instanceof CPPNode) {
					// A single-valued reference holding a CPPNode recurses the same way. A value
					// of any other type ends the walk along that reference.
					visitNode((CPPNode) v);
				}
			}
			// Every listed case assigns both the result and the lambda, so when visit is true this
			// check passes. The end hook then runs exactly once for the visited node, after all of
			// its references.
			if (null != visitEnd) {
				visitEnd.apply();
			}
		}
	}

	/**
	 * Each visit overload below returns true, so the default walk descends into every reachable
	 * node. An override that returns false skips this node's references and its visitEnd, while
	 * its siblings are still visited.
	 */
	public boolean visit(CPPArrayType arrayType) {
		return true;
	}

	public boolean visit(CPPBaseInitializer initializer) {
		return true;
	}

	public boolean visit(CPPBinary binaryExpr) {
		return true;
	}

	public boolean visit(CPPBreak breakStatement) {
		return true;
	}

	public boolean visit(CPPCaseLabel label) {
		return true;
	}

	public boolean visit(CPPCastExpression castExpression) {
		return true;
	}

	public boolean visit(CPPCompositeExpression compositeExpression) {
		return true;
	}

	public boolean visit(CPPCompositeStatement block) {
		return true;
	}

	public boolean visit(CPPCompositeType compositeType) {
		return true;
	}

	public boolean visit(CPPConditional conditional) {
		return true;
	}

	public boolean visit(CPPConditionalDeclaration conditional) {
		return true;
	}

	public boolean visit(CPPConditionalExpression conditional) {
		return true;
	}

	public boolean visit(CPPConstructor constructor) {
		return true;
	}

	public boolean visit(CPPConstType constType) {
		return true;
	}

	public boolean visit(CPPContinue continueStatement) {
		return true;
	}

	public boolean visit(CPPDefaultLabel defaultLabel) {
		return true;
	}

	public boolean visit(CPPDoLoop loop) {
		return true;
	}

	public boolean visit(CPPElaboratedType elaboratedType) {
		return true;
	}

	public boolean visit(CPPEnum enumType) {
		return true;
	}

	public boolean visit(CPPEnumLiteral enumLiteral) {
		return true;
	}

	public boolean visit(CPPExpressionStatement statement) {
		return true;
	}

	public boolean visit(CPPFolder folder) {
		return true;
	}

	public boolean visit(CPPForLoop loop) {
		return true;
	}

	public boolean visit(CPPForwardDeclaration forwardDeclaration) {
		return true;
	}

	/**
	 * If a function node holds its parameters in a list reference, returning false here skips
	 * visit and visitEnd for every parameter, and also skips visitEnd(CPPFunction) for this node.
	 */
	public boolean visit(CPPFunction function) {
		return true;
	}

	public boolean visit(CPPFunctionCall functionCall) {
		return true;
	}

	public boolean visit(CPPFunctionParameter functionParameter) {
		return true;
	}

	public boolean visit(CPPFunctionType functionType) {
		return true;
	}

	public boolean visit(CPPGotoStatement gotoStatement) {
		return true;
	}

	public boolean visit(CPPHandlerBlock block) {
		return true;
	}

	public boolean visit(CPPIfStatement statement) {
		return true;
	}

	public boolean visit(CPPInclude include) {
		return true;
	}

	public boolean visit(CPPInheritance inheritance) {
		return true;
	}

	public boolean visit(CPPLabeledStatement labeledStatement) {
		return true;
	}

	public boolean visit(CPPMacro macro) {
		return true;
	}

	/**
	 * Pruning applies per path. Returning false here stops descent from this namespace, but a node
	 * it references is still visited if another visited node also references it, since
	 * non-containment references are followed too.
	 */
	public boolean visit(CPPNamespace namespace) {
		return true;
	}

	public boolean visit(CPPParenthesized parenExpr) {
		return true;
	}

	public boolean visit(CPPPartInitializer initializer) {
		return true;
	}

	public boolean visit(CPPPointerType pointerType) {
		return true;
	}

	public boolean visit(CPPPragma pragma) {
		return true;
	}

	public boolean visit(CPPPrimitiveType primitiveType) {
		return true;
	}

	/**
	 * An override runs before any of the project's references are walked, so it cannot rely on
	 * work done for the project's descendants; such work belongs in visitEnd.
	 */
	public boolean visit(CPPProject project) {
		return true;
	}

	public boolean visit(CPPQualifiedType qualifiedType) {
		return true;
	}

	public boolean visit(CPPRawExpression rawExpr) {
		return true;
	}

	public boolean visit(CPPReferenceType referenceType) {
		return true;
	}

	public boolean visit(CPPReturn returnStatement) {
		return true;
	}

	public boolean visit(CPPSourceFile sourceFile) {
		return true;
	}

	public boolean visit(CPPStringLiteral stringLiteral) {
		return true;
	}

	public boolean visit(CPPSwitchStatement switchStatement) {
		return true;
	}

	public boolean visit(CPPTemplateInstantiation templateInstantiation) {
		return true;
	}

	public boolean visit(CPPTemplateParameterBinding templateParameterBinding) {
		return true;
	}

	public boolean visit(CPPTemplateTemplateParameter templateTemplateParameter) {
		return true;
	}

	public boolean visit(CPPTemplateTypeParameter templateTypeParameter) {
		return true;
	}

	public boolean visit(CPPTemplateValueParameter templateValueParameter) {
		return true;
	}

	public boolean visit(CPPTernary ternaryExpr) {
		return true;
	}

	public boolean visit(CPPThrowStatement throwStatement) {
		return true;
	}

	public boolean visit(CPPTryStatement tryStatement) {
		return true;
	}

	public boolean visit(CPPTypedef typedef) {
		return true;
	}

	public boolean visit(CPPTypeAlias typeAlias) {
		return true;
	}

	public boolean visit(CPPUnary unaryExpr) {
		return true;
	}

	public boolean visit(CPPUserCode code) {
		return true;
	}

	public boolean visit(CPPUserDeclaration declaration) {
		return true;
	}

	public boolean visit(CPPUserDefinedType type) {
		return true;
	}

	public boolean visit(CPPUserExpression expression) {
		return true;
	}

	public boolean visit(CPPUsingDeclaration usingDeclaration) {
		return true;
	}

	public boolean visit(CPPUsingDirective usingDirective) {
		return true;
	}

	public boolean visit(CPPVariable variable) {
		return true;
	}

	public boolean visit(CPPVolatileType volatileType) {
		return true;
	}

	public boolean visit(CPPWhileLoop loop) {
		return true;
	}

	public boolean visit(CPPWorkspace workspace) {
		return true;
	}

	/**
	 * As with every visit overload, visitNode calls this only for a node whose classifier ID maps
	 * to this type, which is 84 for native types.
	 */
	public boolean visit(CPPNativeType nativeType) {
		return true;
	}

	/**
	 * Each visitEnd overload below is empty. visitNode calls it only when the matching visit
	 * returned true, and only after every node reachable through the node's references has been
	 * walked, so an override sees results gathered from the whole subtree.
	 */
	public void visitEnd(CPPArrayType arrayType) {
	}

	public void visitEnd(CPPBaseInitializer initializer) {
	}

	public void visitEnd(CPPBinary binaryExpr) {
	}

	public void visitEnd(CPPBreak breakStatement) {
	}

	public void visitEnd(CPPCaseLabel label) {
	}

	public void visitEnd(CPPCastExpression castExpression) {
	}

	public void visitEnd(CPPCompositeExpression compositeExpression) {
	}

	public void visitEnd(CPPCompositeStatement block) {
	}

	public void visitEnd(CPPCompositeType compositeType) {
	}

	public void visitEnd(CPPConditional conditional) {
	}

	public void visitEnd(CPPConditionalDeclaration conditional) {
	}

	public void visitEnd(CPPConditionalExpression conditional) {
	}

	public void visitEnd(CPPConstructor constructor) {
	}

	public void visitEnd(CPPConstType constType) {
	}

	public void visitEnd(CPPContinue continueStatement) {
	}

	public void visitEnd(CPPDefaultLabel defaultLabel) {
	}

	public void visitEnd(CPPDoLoop loop) {
	}

	public void visitEnd(CPPElaboratedType elaboratedType) {
	}

	public void visitEnd(CPPEnum enumType) {
	}

	public void visitEnd(CPPEnumLiteral enumLiteral) {
	}

	public void visitEnd(CPPExpressionStatement statement) {
	}

	public void visitEnd(CPPFolder folder) {
	}

	public void visitEnd(CPPForLoop loop) {
	}

	public void visitEnd(CPPForwardDeclaration forwardDeclaration) {
	}

	/**
	 * With the default visit returning true, this runs once per function node reached. By then
	 * visitEnd has already run for each node reached through the function's references.
	 */
	public void visitEnd(CPPFunction function) {
	}

	public void visitEnd(CPPFunctionCall functionCall) {
	}

	public void visitEnd(CPPFunctionParameter functionParameter) {
	}

	public void visitEnd(CPPFunctionType functionType) {
	}

	public void visitEnd(CPPGotoStatement gotoStatement) {
	}

	public void visitEnd(CPPHandlerBlock block) {
	}

	public void visitEnd(CPPIfStatement statement) {
	}

	public void visitEnd(CPPInclude include) {
	}

	public void visitEnd(CPPInheritance inheritance) {
	}

	public void visitEnd(CPPLabeledStatement labeledStatement) {
	}

	public void visitEnd(CPPMacro macro) {
	}

	public void visitEnd(CPPNamespace namespace) {
	}

	public void visitEnd(CPPParenthesized parenExpr) {
	}

	public void visitEnd(CPPPartInitializer initializer) {
	}

	public void visitEnd(CPPPointerType pointerType) {
	}

	public void visitEnd(CPPPragma pragma) {
	}

	public void visitEnd(CPPPrimitiveType primitiveType) {
	}

	public void visitEnd(CPPProject project) {
	}

	public void visitEnd(CPPQualifiedType qualifiedType) {
	}

	public void visitEnd(CPPRawExpression rawExpr) {
	}

	public void visitEnd(CPPReferenceType referenceType) {
	}

	public void visitEnd(CPPTypeAlias typeAlias) {
	}

	public void visitEnd(CPPReturn returnStatement) {
	}

	public void visitEnd(CPPSourceFile sourceFile) {
	}

	public void visitEnd(CPPStringLiteral stringLiteral) {
	}

	public void visitEnd(CPPSwitchStatement switchStatement) {
	}

	public void visitEnd(CPPTemplateInstantiation templateInstantiation) {
	}

	public void visitEnd(CPPTemplateParameterBinding templateParameterBinding) {
	}

	public void visitEnd(CPPTemplateTemplateParameter templateTemplateParameter) {
	}

	public void visitEnd(CPPTemplateTypeParameter templateTypeParameter) {
	}

	public void visitEnd(CPPTemplateValueParameter templateValueParameter) {
	}

	public void visitEnd(CPPTernary ternaryExpr) {
	}

	public void visitEnd(CPPThrowStatement throwStatement) {
	}

	public void visitEnd(CPPTryStatement tryStatement) {
	}

	public void visitEnd(CPPTypedef typedef) {
	}

	public void visitEnd(CPPUnary unaryExpr) {
	}

	public void visitEnd(CPPUserCode code) {
	}

	public void visitEnd(CPPUserDeclaration declaration) {
	}

	public void visitEnd(CPPUserDefinedType type) {
	}

	public void visitEnd(CPPUserExpression expression) {
	}

	public void visitEnd(CPPUsingDeclaration usingDeclaration) {
	}

	public void visitEnd(CPPUsingDirective usingDirective) {
	}

	public void visitEnd(CPPVariable variable) {
	}

	public void visitEnd(CPPVolatileType volatileType) {
	}

	public void visitEnd(CPPWhileLoop loop) {
	}

	public void visitEnd(CPPWorkspace workspace) {
	}

	/**
	 * visitNode catches nothing. An override here, or in any other hook, that throws aborts the
	 * whole walk, because the exception unwinds through every recursive visitNode call above it.
	 */
	public void visitEnd(CPPNativeType nativeType) {
	}
}
