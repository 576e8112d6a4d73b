/*
 * Turns a C++ type written as text into a CPPDataType model object. parseType wraps the text in a
 * one-parameter function template declaration with getCode, parses it with the CDT GNU C++ parser,
 * and keeps the resulting parameter declaration in a static cache keyed by the text; clearCache
 * empties that cache. A new parser instance, bound to a type manager and a classifier context,
 * then converts the declaration. It first converts the decl-specifier (primitive, elaborated or
 * named type, plus const/volatile), then the declarator chain (pointers, references, arrays,
 * function types). The manager supplies the const, volatile, pointer and reference wrappers, model
 * lookups and native types, while qualified and template names become qualified types and template
 * instantiations.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPElaboratedTypeKind;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunctionType;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTArrayModifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTElaboratedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTPointer;
import org.eclipse.cdt.core.dom.ast.IASTPointerOperator;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNameSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamedTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTPointerToMember;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTQualifiedName;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTReferenceOperator;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTTemplateId;
import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.parser.NullLogService;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Namespace;

public final class CPPTypeParser {
	/**
	 * After this, each parseType call parses its text again instead of reusing an earlier AST.
	 */
	static public void clearCache() {
		typeCache.clear();
	}

	static CPPDataType parseType(String type, CPPTypeManager manager, Classifier context) {
		// The declaration is kept inside a one-element array so that a failed parse, whose
		// declaration is null, can still be cached, because ConcurrentHashMap does not store null
		// values. Only the AST is shared between calls; the model objects are built anew on every
		// call.
		IASTParameterDeclaration[] value = typeCache.computeIfAbsent(type, key -> {
			String code = getCode(type);
			IASTParameterDeclaration declaration = parse(code);
			return new IASTParameterDeclaration[] { declaration };
		});
		// value[0] is null when the text did not parse to exactly one parameter, and then null is
		// returned without creating a parser instance.
		return ((value == null) || (value[0] == null)) ? null :
			(new CPPTypeParser(manager, context)).getType(value[0]);
	}

	/**
	 * Shared by all callers and threads and keyed by the exact text, so " int" and "int" are
	 * cached as separate entries.
	 */
	final static Map<String, IASTParameterDeclaration[]> typeCache =
			new ConcurrentHashMap<String, IASTParameterDeclaration[]>();

	private final Classifier context;
	private final CPPFactory factory;
	private final CPPTypeManager manager;

	static private final String simpleId(IASTName name) {
		return new String(name.getSimpleID());
	}

	/**
	 * Requires at least two names, with the type's own name last. Starting from the classifier
	 * behind the type's source element, it walks outward through enclosing Classifier namespaces
	 * and compares each trimmed name with the next name to the left. Example: names {"A","B","C"}
	 * with C nested in B nested in A: i starts at 2, B matches names[1], A matches names[0], i
	 * reaches 0 and the result is true. It returns false on the first mismatch, or when an
	 * enclosing namespace is not a Classifier before all names are matched.
	 */
	private static boolean checkNames(CPPDataType type, String[] names) {
		Namespace ns = null;
		Object obj = type.getSourceElement();
		// The source element may be a SourceElement wrapper, which is unwrapped to the model
		// object it refers to.
		if(obj instanceof SourceElement) obj = SourceElement.getSourceEObject(type);
		if(obj instanceof Classifier) ns = (Classifier)obj;
		int i = names.length - 1;
		while((ns != null) && ((ns = ns.getNamespace()) instanceof Classifier)) {
			if(!names[--i].equals(RTUtils.getTrimmedName(ns))) return false;
			if(i == 0) return true;
		}
		return false;
	}

	/**
	 * Flattens a qualified name into its qualifier names plus its last name, then tries a model
	 * lookup through the manager. A multi-part match is discarded unless checkNames confirms the
	 * enclosing classifiers. If any part is a template id, the result is rebuilt by
	 * handleTemplateId. When nothing is found, the result falls back to a native type.
	 */
	private CPPDataType findNamedType(IASTName name, boolean isTypename) {
		IASTName[] astNames;
		boolean isGlobal;
		if(name instanceof ICPPASTQualifiedName) {
			ICPPASTQualifiedName qualified = (ICPPASTQualifiedName)name;
			astNames = new IASTName[qualified.getQualifier().length + 1];
			int k = 0;
			for(ICPPASTNameSpecifier elem : qualified.getQualifier())
				if(elem instanceof IASTName) astNames[k++] = (IASTName)elem;
			astNames[k++] = qualified.getLastName();
			isGlobal = qualified.isFullyQualified();
		} else {
			astNames = new IASTName[] { name };
			isGlobal = false;
		}
		int nameCount = astNames.length;
		CPPDataType type = null;
		// A name marked typename is never looked up in the model; it ends up either as a template
		// construction or as a native type.
		if(!isTypename) {
			String[] names = new String[nameCount];
			for(int i = 0; i < nameCount; i++) names[i] = simpleId(astNames[i]);
			type = manager.findType(names, isGlobal, context);
			if(nameCount > 1) // this is checking the general problem - we could get a wrong symbol
				if((type != null) && !checkNames(type, names)) type = null;
		}
		// Only the first template id triggers the call, because handleTemplateId itself processes
		// every name after it.
		for(int i = 0; i < nameCount; i++)
			if(astNames[i] instanceof ICPPASTTemplateId) {
				type = handleTemplateId(type, i, astNames, isTypename);
				break;
			}
		// The native name is the full written text, including qualifiers and template arguments,
		// e.g. "typename T::value_type" when typename was written.
		if(type == null) {
			String nativeName = name.toString();
			if(isTypename) nativeName = "typename " + nativeName;
			type = manager.getNative(nativeName);
		}
		return type;
	}

	/**
	 * Converts the decl-specifier alone into a base type. Simple specifiers become a new primitive
	 * with its long/short/signed/unsigned flags copied, and kinds not listed in the switch keep
	 * only those flags. Elaborated specifiers become an elaborated type, and named specifiers go
	 * through findNamedType. Any other specifier kind yields null.
	 */
	private CPPDataType getType(IASTDeclSpecifier spec) {
		CPPDataType type = null;
		if(spec instanceof IASTSimpleDeclSpecifier) {
			IASTSimpleDeclSpecifier simple = (IASTSimpleDeclSpecifier)spec;
			CPPPrimitiveType prim = factory.createCPPPrimitiveType();
			prim.setLong(simple.isLong());
			prim.setShort(simple.isShort());
			prim.setSigned(simple.isSigned());
			prim.setUnsigned(simple.isUnsigned());
			switch(simple.getType()) {
			case IASTSimpleDeclSpecifier.t_auto:
				prim.setName("auto");
				break;
			case IASTSimpleDeclSpecifier.t_bool:
				prim.setBasicDataType(CPPBasicDataTypes.BOOL);
				break;
			case IASTSimpleDeclSpecifier.t_char:
				prim.setBasicDataType(CPPBasicDataTypes.CHAR);
				break;
			case IASTSimpleDeclSpecifier.t_double:
				prim.setBasicDataType(CPPBasicDataTypes.DOUBLE);
				break;
			case IASTSimpleDeclSpecifier.t_float:
				prim.setBasicDataType(CPPBasicDataTypes.FLOAT);
				break;
			case IASTSimpleDeclSpecifier.t_int:
				// For long long the long flag is forced on and the second "long" is carried in the
				// name, e.g. "long long int" gets the long flag and the name "long int".
				if(simple.isLongLong()) {
					prim.setLong(true);
					prim.setName("long int");
				} else
					prim.setBasicDataType(CPPBasicDataTypes.INT);
				break;
			// t_unspecified is the kind for modifier-only specifiers such as "unsigned" or "long
			// long"; these become INT unless they are long long, which gets the long flag and the
			// name "long".
			case IASTSimpleDeclSpecifier.t_unspecified:
				if(simple.isLongLong()) {
					prim.setLong(true);
					prim.setName("long");
				} else
					prim.setBasicDataType(CPPBasicDataTypes.INT);
				break;
			case IASTSimpleDeclSpecifier.t_void:
				prim.setBasicDataType(CPPBasicDataTypes.VOID);
				break;
			case IASTSimpleDeclSpecifier.t_wchar_t:
				prim.setBasicDataType(CPPBasicDataTypes.WCHAR_T);
				break;
			}
			type = handleCV(prim, simple);
		} else if(spec instanceof IASTElaboratedTypeSpecifier) {
			IASTElaboratedTypeSpecifier elaboratedSpec = (IASTElaboratedTypeSpecifier)spec;
			CPPElaboratedType elaborated = factory.createCPPElaboratedType();
			elaborated.setName(elaboratedSpec.getName().toString());
			// Any kind other than enum, struct or union, including class, maps to CLASS.
			switch(elaboratedSpec.getKind()) {
			case IASTElaboratedTypeSpecifier.k_enum : elaborated.setKind(CPPElaboratedTypeKind.ENUM); break;
			case IASTElaboratedTypeSpecifier.k_struct : elaborated.setKind(CPPElaboratedTypeKind.STRUCT); break;
			case IASTElaboratedTypeSpecifier.k_union : elaborated.setKind(CPPElaboratedTypeKind.UNION); break;
			default: elaborated.setKind(CPPElaboratedTypeKind.CLASS);
			}
			type = handleCV(elaborated, elaboratedSpec);
		} else if(spec instanceof IASTNamedTypeSpecifier) {
			IASTNamedTypeSpecifier named = (IASTNamedTypeSpecifier)spec;
			boolean isTypename = false;
			if(named instanceof ICPPASTNamedTypeSpecifier)
				isTypename = ((ICPPASTNamedTypeSpecifier)named).isTypename();
			type = findNamedType(named.getName(), isTypename);
			type = handleCV(type, spec);
		}
		return type;
	}

	/**
	 * Used for the top-level parsed parameter and, recursively, for each parameter of a function
	 * type.
	 */
	private CPPDataType getType(IASTParameterDeclaration decl) {
		return handleDeclarator(getType(decl.getDeclSpecifier()), decl.getDeclarator());
	}

	/**
	 * One instance is created per parseType call; manager and context serve all lookups made
	 * during that conversion.
	 */
	private CPPTypeParser(CPPTypeManager manager, Classifier context) {
		this.context = context;
		factory = CPPPackage.eINSTANCE.getCPPFactory();
		this.manager = manager;
	}

	/**
	 * Const is applied before volatile, and each one wraps the type once more through the manager.
	 */
	private CPPDataType handleCV(CPPDataType type, boolean isConst, boolean isVolatile) {
		if(isConst) type = manager.getParsedConst(type);
		if(isVolatile) type = manager.getParsedVolatile(type);
		return type;
	}

	private CPPDataType handleCV(CPPDataType type, IASTDeclSpecifier specifier) {
		return handleCV(type, specifier.isConst(), specifier.isVolatile());	
	}

	private CPPDataType handleCV(CPPDataType type, IASTPointer pointer) {
		return handleCV(type, pointer.isConst(), pointer.isVolatile());
	}

	/**
	 * Processes each declarator level from outside in: pointer operators left to right, then the
	 * array or function suffix, then the nested parenthesised declarator. This order gives C++
	 * precedence. Example "int (*)[3]": the outer level's [3] makes an array of int, then the
	 * nested level's * makes a pointer to that array.
	 */
	private CPPDataType handleDeclarator(CPPDataType type, IASTDeclarator declarator) {
		while(declarator != null) {
			for(IASTPointerOperator op : declarator.getPointerOperators()) {
				if(op instanceof ICPPASTReferenceOperator) {
					// An rvalue reference && is modelled as the reference wrapper applied twice.
					if(((ICPPASTReferenceOperator)op).isRValueReference())
						type = manager.getParsedReference(manager.getParsedReference(type));
					else
						type = manager.getParsedReference(type);
				} else {
					// handle pointer to member
					if((op instanceof ICPPASTPointerToMember) && (type instanceof CPPFunctionType)) {
						ICPPASTPointerToMember pointer = (ICPPASTPointerToMember)op;
						// For a pointer to member function such as "void (A::*)()", the function
						// level has already been processed, so type is the function type. The
						// class name, with any trailing "::" removed, is set as its context as a
						// native type, and the pointer wrapper is still applied afterwards.
						String name = pointer.getName().toString().trim();
						if(name.endsWith("::")) name = name.substring(0, name.length() - 2);
						((CPPFunctionType)type).setContext(manager.getNative(name));
					}
					type = manager.getParsedPointer(type);
				}
				// Qualifiers written after a star apply to the pointer itself, e.g. "int * const"
				// yields a const pointer to int.
				if(op instanceof IASTPointer)
					type = handleCV(type, (IASTPointer)op);
			}
			if(declarator instanceof IASTArrayDeclarator) {
				IASTArrayModifier[] modifiers = ((IASTArrayDeclarator)declarator).getArrayModifiers();
				// Dimensions are walked last to first so that the first written one ends
				// outermost: "int[2][3]" becomes an array of 2 of an array of 3 of int. A size is
				// kept as raw source text, and "[]" leaves it unset.
				for(int i = modifiers.length; --i >= 0;) {
					IASTExpression size = modifiers[i].getConstantExpression();
					CPPArrayType array = factory.createCPPArrayType();
					array.setBasicType(type);
					if(size != null) array.setSize(size.getRawSignature());
					type = array;
				}
			} else if(declarator instanceof IASTFunctionDeclarator) {
				// The type built so far becomes the return type, and each parameter is converted
				// recursively.
				CPPFunctionType functionType = factory.createCPPFunctionType();
				functionType.setBasicType(type);
				if(declarator instanceof IASTStandardFunctionDeclarator) {
					IASTStandardFunctionDeclarator funcDeclarator = (IASTStandardFunctionDeclarator)declarator;
					for(IASTParameterDeclaration pd : funcDeclarator.getParameters()) {
						functionType.getParameters().add(getType(pd));
					}
				}
				if(declarator instanceof ICPPASTFunctionDeclarator) {
					ICPPASTFunctionDeclarator cppFunctionDeclarator = (ICPPASTFunctionDeclarator)declarator;
					functionType.setConst(cppFunctionDeclarator.isConst());
					functionType.setVolatile(cppFunctionDeclarator.isVolatile());
				}
				type = functionType;
			}
			declarator = declarator.getNestedDeclarator();
		}
		return type;
	}

	/**
	 * index is the position of the first template id. A model type found for the full path is
	 * climbed one owner per name after index, so that it stands for astNames[index]; if that climb
	 * fails or nothing was found, a native type is named from the simple ids up to index, without
	 * template arguments. Names from index on are then rebuilt. Example
	 * "std::vector<int>::iterator" with no model match: native "std::vector", then an
	 * instantiation with int, then qualified member "iterator".
	 */
	private CPPDataType handleTemplateId(CPPDataType type, int index, IASTName[] astNames, boolean isTypename) {
		int count = astNames.length;
		for(int i = index; (type != null) && (++i < count);) {
			if(type instanceof CPPDeclaration)
				type = CppModelUtil.getOwnerType((CPPDeclaration)type);
			else
				type = null;
		}
		if(type == null) {
			StringBuilder buffer = new StringBuilder();
			if(isTypename) buffer.append("typename ");
			buffer.append(astNames[0].getSimpleID());
			for(int k = 0; ++k <= index;) {
				buffer.append("::").append(astNames[k].getSimpleID());
			}
			type = manager.getNative(buffer.toString());
		}
		for(int i = index; i < count; i++) {
			IASTName astName = astNames[i];
			if(astName instanceof ICPPASTTemplateId) {
				// When a previous template id already produced an instantiation, the template name
				// is first attached as a member of it, e.g. "A<int>::B<char>" instantiates the
				// qualified A<int>::B with char.
				if(type instanceof CPPTemplateInstantiation) {
					type = qualify(type, astName);
				}
				CPPTemplateInstantiation instantiation = factory.createCPPTemplateInstantiation();
				instantiation.setBasicType(type);
				List<CPPTemplateParameterBinding> actuals = instantiation.getTemplateActuals();
				for(IASTNode arg : ((ICPPASTTemplateId)astName).getTemplateArguments()) {
					CPPTemplateParameterBinding actual = factory.createCPPTemplateParameterBinding();
					// Type arguments are converted recursively, while non-type arguments such as
					// "3" are kept as raw source text.
					if (arg instanceof IASTTypeId)
					{
						IASTTypeId typeId = (IASTTypeId)arg;
						actual.setType(handleDeclarator(getType(typeId.getDeclSpecifier()), typeId.getAbstractDeclarator()));
					}
					else
					{
						actual.setValueLiteral(arg.getRawSignature());
					}
					actuals.add(actual);
				}
				type = instantiation;
			} else
				type = qualify(type, astName);
		}
		return type;
	}

	/**
	 * Only the simple id is used, so any template arguments on the member are not part of the
	 * qualified type.
	 */
	private CPPDataType qualify(CPPDataType type, IASTName member) {
		CPPQualifiedType qualified = factory.createCPPQualifiedType();
		qualified.setBasicType(type);
		qualified.setMemberName(simpleId(member));
		return qualified;
	}

	/**
	 * Matches pointer-to-member syntax: "::" followed by optional whitespace and a star.
	 */
	static Pattern MemberPointerPattern = Pattern.compile("::\\s*\\*");

	/**
	 * parse only accepts text that has this exact shape: a template declaration of one function
	 * with a single parameter.
	 */
	static private final String CodePrefix = "template<typename T>int f( ";
	static private final String CodeSuffix = " );";

	/**
	 * Writes the pointer operators back as text, a star per pointer with " const"/" volatile"
	 * added as declared and an ampersand per reference, e.g. "* const&".
	 */
	protected static String addPointerOptions(IASTDeclarator decl) {
		StringBuilder ptr = new StringBuilder();
		for(IASTPointerOperator op : decl.getPointerOperators()) {
			if(op instanceof IASTPointer) {
				ptr.append('*');
				if(((IASTPointer)op).isConst()) ptr.append(" const");
				if(((IASTPointer)op).isVolatile()) ptr.append(" volatile");
			} else if(op instanceof ICPPASTReferenceOperator)
				ptr.append('&');
		}
		return ptr.toString();
	}

	/**
	 * Examples: "int" gives "template<typename T>int f( int );" and "std::vector<int>" gives
	 * "template<typename T>int f( std::vector<int> p );". The name " p" is added only for text
	 * containing '<', without a pointer-to-member, whose trimmed form does not end in "]"; the
	 * extra 2 in the capacity covers it.
	 */
	public static String getCode(String type) {
		StringBuilder sb = new StringBuilder(
				CodePrefix.length() + CodeSuffix.length() + type.length() + 2);
		sb.append(CodePrefix);
		sb.append(type);
		Matcher m = MemberPointerPattern.matcher(type);
		if(!m.find()) {
			int k = type.indexOf('<');
			if(k >= 0) {
				String tmp = type.trim();
				if(!tmp.endsWith("]")) sb.append(" p"); // give template types a parameter name
			}
		}
		sb.append(CodeSuffix);
		return sb.toString();
	}

	/**
	 * Any CoreException, or a translation unit without exactly one top-level declaration, gives
	 * null.
	 */
	private static IASTDeclaration getDeclarationFromCode(String code) {
		IASTTranslationUnit ast;
		try {
			ast = GPPLanguage.getDefault()
					.getASTTranslationUnit(CPPScannerUtil.createTextContent(code.toCharArray()),
							new ScannerInfo(), null, null,
							12,
							new NullLogService()
							);
		} catch (CoreException e) {
			return null;
		}
		if(ast != null) {
			IASTDeclaration[] declarations = ast.getDeclarations();
			if(declarations.length == 1) return declarations[0];
		}
		return null;
	}

	/**
	 * Unwraps the shape produced by getCode and returns the single parameter. Any other structure
	 * returns null, for example a parse failure, or "int, int", which produces two parameters.
	 */
	public static IASTParameterDeclaration parse(String code) {
		IASTDeclaration declaration = getDeclarationFromCode(code);
		if(declaration instanceof ICPPASTTemplateDeclaration) {
			declaration = ((ICPPASTTemplateDeclaration)declaration).getDeclaration();
			if(declaration instanceof IASTSimpleDeclaration) {
				IASTDeclarator[] declarators = ((IASTSimpleDeclaration)declaration).getDeclarators();
				if(declarators.length == 1) {
					IASTDeclarator declarator = declarators[0];
					if(declarator instanceof ICPPASTFunctionDeclarator) {
						ICPPASTParameterDeclaration[] parameters = ((ICPPASTFunctionDeclarator)declarator).getParameters();
						if(parameters.length == 1) return (IASTParameterDeclaration)parameters[0];
					}
				}
			}
		}
		return null;
	}
}
