/*
 * Builds small C++ models by hand with CPPFactory, writes them with CPPSourceWriter into a
 * temporary folder and compares the header and implementation it produces with the expected text.
 * Each test sets up a workspace holding project P, which holds one source file, and then adds
 * types, members and statements owned by that file. ProjectGenerator.init() runs before the writer
 * is created. The first test compares whole files with white space folded to single blanks, so the
 * order of tokens is checked exactly; the second test checks fragments only.
 */
package com.ibm.xtools.modelcompiler.models.cpp.writer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.common.io.ProjectGenerator;
import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPExpressionStatement;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPWhileLoop;
import com.ibm.xtools.cpp2.model.CPPWorkspace;

public class CPPSourceWriterTest {

	private final CPPFactory f = CPPFactory.eINSTANCE;

	@Test
	public void writesHeaderAndImplementationOfAClass(@TempDir Path out) throws Exception {
		CPPWorkspace workspace = f.createCPPWorkspace();
		workspace.setName("");
		CPPProject project = f.createCPPProject();
		project.setName("P");
		workspace.getResources().add(project);
		CPPSourceFile file = f.createCPPSourceFile();
		file.setName("Shape");
		// The file's name has no extension; the writer derives Shape.h and Shape.cpp from it
		// inside the project folder P, as the paths read back below show.
		file.setContainer(project);

		CPPInclude include = f.createCPPInclude();
		include.setFilename("Shape.h");
		include.setQuoted(true);
		// Kept out of the header, so the expected header has no include and the implementation
		// starts with it.
		include.setInHeader(false);
		include.setSourceFile(file);

		CPPCompositeType shape = f.createCPPCompositeType();
		shape.setName("Shape");
		shape.setSourceFile(file);
		CPPPrimitiveType intType = f.createCPPPrimitiveType();

		CPPVariable count = f.createCPPVariable();
		count.setName("count");
		count.setType(intType);
		// No visibility is set on count, and the expected header places it before the public:
		// label that precedes the members set to PUBLIC.
		count.setOwnerType(shape);

		CPPConstructor ctor = f.createCPPConstructor();
		ctor.setName("Shape");
		ctor.setVisibility(CPPVisibility.PUBLIC);
		CPPPartInitializer init = f.createCPPPartInitializer();
		init.setPartName("count");
		// The part initializer's actuals become the text inside count( 0 ) in the constructor's
		// initializer list.
		init.getActuals().add(raw("0"));
		ctor.getPartInitializers().add(init);
		// An empty composite statement prints as an empty body, { }.
		ctor.setBody(f.createCPPCompositeStatement());
		ctor.setOwnerType(shape);

		CPPFunction area = f.createCPPFunction();
		area.setName("area");
		area.setVisibility(CPPVisibility.PUBLIC);
		area.setReturnType(intType);
		CPPCompositeStatement body = f.createCPPCompositeStatement();
		CPPIfStatement ifStmt = f.createCPPIfStatement();
		CPPConditional cond = f.createCPPConditional();
		// binary supplies the two operands and the operator, and the writer separates them with
		// blanks, which gives if( count > 0 ).
		cond.setCondition(binary("count", ">", "0"));
		CPPReturn returnCount = f.createCPPReturn();
		returnCount.setValue(raw("count"));
		CPPCompositeStatement then = f.createCPPCompositeStatement();
		then.getBody().add(returnCount);
		cond.setBody(then);
		ifStmt.getConditionals().add(cond);
		body.getBody().add(ifStmt);
		CPPWhileLoop loop = f.createCPPWhileLoop();
		loop.setCondition(binary("count", "<", "10"));
		CPPExpressionStatement increment = f.createCPPExpressionStatement();
		increment.setExpression(raw("count++"));
		CPPCompositeStatement loopBody = f.createCPPCompositeStatement();
		loopBody.getBody().add(increment);
		loop.setBody(loopBody);
		body.getBody().add(loop);
		CPPReturn returnZero = f.createCPPReturn();
		returnZero.setValue(raw("0"));
		body.getBody().add(returnZero);
		area.setBody(body);
		area.setOwnerType(shape);

		CPPEnum color = f.createCPPEnum();
		color.setName("Color");
		color.setVisibility(CPPVisibility.PUBLIC);
		// With setInBody(false) the enum is declared inside the class in the header, and the exact
		// implementation text shows nothing for it there. RED has no value and prints bare, while
		// GREEN prints as GREEN = 2.
		color.setInBody(false);
		CPPEnumLiteral red = f.createCPPEnumLiteral();
		red.setName("RED");
		CPPEnumLiteral green = f.createCPPEnumLiteral();
		green.setName("GREEN");
		green.setValue("2");
		color.getLiterals().add(red);
		color.getLiterals().add(green);
		color.setOwnerType(shape);

		CPPTypedef size = f.createCPPTypedef();
		size.setName("Size");
		size.setType(intType);
		size.setVisibility(CPPVisibility.PUBLIC);
		// Likewise the typedef appears only in the header, as typedef int Size inside the class.
		size.setInBody(false);
		size.setOwnerType(shape);

		ProjectGenerator.init(); // as the generator does before writing
		CPPSourceWriter writer = new CPPSourceWriter(new MessageList(), new Env(), out,
				IncrementalFileWriter.Mode.Force, null);
		IStatus status = writer.generate(List.of(workspace));
		// On failure the supplier lists the status's children, so the report shows each problem
		// and not just the top status.
		assertTrue(status.isOK(), () -> String.valueOf(List.of(status.getChildren())));

		String header = text(out.resolve("P/Shape.h"));
		assertEquals("#ifndef Shape_h #define Shape_h class Shape { int count; public: Shape( void ); "
				+ "int area( void ); enum Color { RED , GREEN = 2 }; typedef int Size; }; #endif /* Shape_h */", header);
		String impl = text(out.resolve("P/Shape.cpp"));
		assertEquals("#include \"Shape.h\" Shape::Shape( void ) : count( 0 ) { } "
				+ "int Shape::area( void ) { if( count > 0 ) { return count; } "
				+ "while( count < 10 ){ count++; } return 0; }", impl);
	}

	@Test
	public void writesInitializersNoexceptInlineAndTemplateStatics(@TempDir Path out) throws Exception {
		CPPWorkspace workspace = f.createCPPWorkspace();
		workspace.setName("");
		CPPProject project = f.createCPPProject();
		project.setName("P");
		workspace.getResources().add(project);
		CPPSourceFile file = f.createCPPSourceFile();
		file.setName("D");
		file.setContainer(project);
		CPPPrimitiveType intType = f.createCPPPrimitiveType();

		CPPCompositeType base = f.createCPPCompositeType();
		base.setName("B");
		base.setSourceFile(file);
		CPPCompositeType derived = f.createCPPCompositeType();
		derived.setName("D");
		derived.setSourceFile(file);
		CPPInheritance inheritance = f.createCPPInheritance();
		inheritance.setBase(base);
		inheritance.setVisibility(CPPVisibility.PUBLIC);
		// The inheritance is added to D's bases; B, defined in the same file, is the class that
		// the base initializer below names.
		derived.getBases().add(inheritance);
		CPPVariable x = f.createCPPVariable();
		x.setName("x");
		x.setType(intType);
		x.setOwnerType(derived);
		CPPConstructor ctor = f.createCPPConstructor();
		ctor.setName("D");
		ctor.setVisibility(CPPVisibility.PUBLIC);
		CPPBaseInitializer baseInit = f.createCPPBaseInitializer();
		baseInit.setBase(base);
		// Base initializers are written before part initializers, and this one has no actuals,
		// which gives B( ) , x( 0 ).
		ctor.getBaseInitializers().add(baseInit);
		CPPPartInitializer partInit = f.createCPPPartInitializer();
		partInit.setPartName("x");
		partInit.getActuals().add(raw("0"));
		ctor.getPartInitializers().add(partInit);
		ctor.setBody(f.createCPPCompositeStatement());
		ctor.setOwnerType(derived);

		CPPFunction get = f.createCPPFunction();
		get.setName("get");
		get.setVisibility(CPPVisibility.PUBLIC);
		get.setReturnType(intType);
		get.setNoexcept("true");
		// With inline kind OUTSIDE_CLASS the body is defined in the header after the class,
		// prefixed with inline and qualified as D::get. The noexcept value "true" prints as plain
		// noexcept.
		get.setInlineKind(CPPInlineKind.OUTSIDE_CLASS);
		CPPCompositeStatement body = f.createCPPCompositeStatement();
		CPPReturn returnX = f.createCPPReturn();
		returnX.setValue(raw("x"));
		body.getBody().add(returnX);
		get.setBody(body);
		get.setOwnerType(derived);

		CPPCompositeType template = f.createCPPCompositeType();
		template.setName("T");
		template.setSourceFile(file);
		CPPTemplateTypeParameter param = f.createCPPTemplateTypeParameter();
		param.setName("X");
		param.setDefaultType(intType);
		template.getTemplateFormals().add(param);
		CPPVariable n = f.createCPPVariable();
		n.setName("n");
		n.setType(intType);
		n.setStatic(true);
		n.setInBody(false);
		n.setVisibility(CPPVisibility.PUBLIC);
		// A static member of a template that has an initial value is expected to be defined in the
		// header, as template<typename X > int T< X >::n = 0;.
		n.setInitialValue(raw("0"));
		n.setOwnerType(template);

		ProjectGenerator.init();
		CPPSourceWriter writer = new CPPSourceWriter(new MessageList(), new Env(), out,
				IncrementalFileWriter.Mode.Force, null);
		IStatus status = writer.generate(List.of(workspace));
		assertTrue(status.isOK(), () -> String.valueOf(List.of(status.getChildren())));

		String header = text(out.resolve("P/D.h"));
		String impl = text(out.resolve("P/D.cpp"));
		assertTrue(impl.contains("D::D( void ) : B( ) , x( 0 ) { }"), impl);
		assertTrue(header.contains("inline int D::get( void ) noexcept {"), header);
		assertTrue(header.contains("template<typename X > int T< X >::n = 0;"), header);
	}

	private CPPRawExpression raw(String text) {
		CPPRawExpression expr = f.createCPPRawExpression();
		expr.setText(text);
		return expr;
	}

	/**
	 * Both operands are wrapped as raw expressions, so they print exactly as given.
	 */
	private CPPExpression binary(String left, String op, String right) {
		CPPBinary expr = f.createCPPBinary();
		expr.setLeft(raw(left));
		expr.setOperator(op);
		expr.setRight(raw(right));
		return expr;
	}

	/** The file's text with each run of white space made one blank, so that the check is on tokens and their order. */
	private static String text(Path file) throws Exception {
		return Files.readString(file).trim().replaceAll("\\s+", " ");
	}
}
