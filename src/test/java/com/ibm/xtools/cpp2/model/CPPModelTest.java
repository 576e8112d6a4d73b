/*
 * Exercises the C++ model's EMF classes: containment and opposite references, defaults of
 * attributes, qualified names of declarations and resources, moving a member between containers,
 * and lists that may hold the same object more than once. The last test creates each concrete
 * class reflectively and reads every reference.
 */
package com.ibm.xtools.cpp2.model;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.junit.jupiter.api.Test;

public class CPPModelTest {

	/**
	 * Every object in these tests comes from the package's single factory instance.
	 */
	private final CPPFactory f = CPPFactory.eINSTANCE;

	@Test
	public void sourceFileNamespaceClassFunction() {
		CPPProject project = f.createCPPProject();
		project.setName("P");
		CPPFolder folder = f.createCPPFolder();
		folder.setName("src");
		// Setting the folder's container also adds the folder to the project's resources, the
		// opposite end.
		folder.setContainer(project);
		CPPSourceFile file = f.createCPPSourceFile();
		file.setName("Shapes");
		// Adding the file to the folder's resources sets the file's container to the folder.
		folder.getResources().add(file);

		CPPNamespace ns = f.createCPPNamespace();
		ns.setName("geo");
		// Setting the source file puts the namespace into the file's declarations and makes the
		// file its container.
		ns.setSourceFile(file);
		CPPCompositeType cls = f.createCPPCompositeType();
		cls.setName("Circle");
		cls.setNamespace(ns);
		CPPFunction fn = f.createCPPFunction();
		fn.setName("area");
		// Setting the owner type adds the function to the class's type members.
		fn.setOwnerType(cls);

		// containment and opposites
		assertSame(project, folder.eContainer());
		assertSame(folder, file.getContainer());
		assertEquals(1, project.getResources().size());
		assertEquals(java.util.List.of(ns), file.getDeclarations());
		assertSame(file, ns.eContainer());
		assertEquals(java.util.List.of(cls), ns.getNamespaceMembers());
		assertSame(ns, cls.getNamespace());
		assertEquals(java.util.List.of(fn), cls.getTypeMembers());
		assertSame(cls, fn.eContainer());
		assertSame(project, file.getProject());
		// The project is its own project, so the lookup ends at the top of the tree.
		assertSame(project, project.getProject());

		// defaults
		assertTrue(fn.isInHeader());
		assertTrue(fn.isInBody());
		assertEquals(CPPVisibility.UNSPECIFIED, fn.getVisibility());
		assertEquals(CPPInlineKind.NOT_INLINED, fn.getInlineKind());
		assertEquals("dynamic exceptions", fn.getNoexcept());
		assertEquals(CPPCompositeTypeKind.CLASS, cls.getKind());
		assertEquals("h", file.getHeaderExtension());
		assertEquals("cpp", file.getBodyExtension());
		assertEquals(CPPBasicDataTypes.INT, f.createCPPPrimitiveType().getBasicDataType());
		assertTrue(f.createCPPBinary().isSpaceBeforeOperator());
		// Setting null for an enum attribute falls back to the default, UNSPECIFIED.
		fn.setVisibility(null);
		assertEquals(CPPVisibility.UNSPECIFIED, fn.getVisibility(), "null sets the default");

		// fully qualified names, of declarations and of resources
		assertEquals("geo::Circle::area", fn.getFullyQualifiedName());
		assertEquals("geo::Circle", cls.getFullyQualifiedName());
		// Resource names join with '/' from the project down, while declaration names join with
		// '::'.
		assertEquals("P/src/Shapes", file.getFullyQualifiedName());
		CPPTemplateTypeParameter t = f.createCPPTemplateTypeParameter();
		t.setName("T");
		cls.getTemplateFormals().add(t);
		// Once the class has a template formal, its part of the name becomes "Circle< T >", with a
		// space on each side of the parameter.
		assertEquals("geo::Circle< T >::area", fn.getFullyQualifiedName());

		// setting another owner moves the member out of the first one
		CPPCompositeType other = f.createCPPCompositeType();
		// An object has only one container, so the new owner takes the function out of cls.
		fn.setOwnerType(other);
		assertTrue(cls.getTypeMembers().isEmpty());
		assertSame(other, fn.eContainer());
		// The source file is another container feature, so setting it clears the owner type and
		// appends the function after the namespace.
		fn.setSourceFile(file);
		assertNull(fn.getOwnerType());
		assertTrue(other.getTypeMembers().isEmpty());
		assertEquals(java.util.List.of(ns, fn), file.getDeclarations());

		CPPEnum en = f.createCPPEnum();
		CPPEnumLiteral red = f.createCPPEnumLiteral();
		en.getLiterals().add(red);
		// Adding the literal to the enum sets its enum reference, the opposite end.
		assertSame(en, red.getEnum());
	}

	@Test
	public void sharedExpressionsMayRepeatInNonUniqueLists() {
		// The same expression goes into the actuals three times, the last at index 1, and the list
		// keeps all three.
		CPPRawExpression zero = f.createCPPRawExpression();
		CPPFunctionCall call = f.createCPPFunctionCall();
		call.getActuals().add(zero);
		call.getActuals().add(zero);
		call.getActuals().add(1, zero);
		assertEquals(3, call.getActuals().size());
		CPPCompositeExpression comp = f.createCPPCompositeExpression();
		comp.getExpressions().add(zero);
		comp.getExpressions().add(zero);
		assertEquals(2, comp.getExpressions().size());
		CPPFunctionType ft = f.createCPPFunctionType();
		CPPPrimitiveType i = f.createCPPPrimitiveType();
		ft.getParameters().add(i);
		ft.getParameters().add(i);
		assertEquals(2, ft.getParameters().size());
		// These lists do not contain their elements, so the shared expression still has no
		// container.
		assertNull(zero.eContainer(), "expressions are not contained");
	}

	@Test
	public void everyReferenceOfEveryClassIsReadableReflectively() {
		// Abstract classes and non-class classifiers are skipped, since the factory cannot create
		// them.
		for (EClassifier c : CPPPackage.eINSTANCE.getEClassifiers()) {
			if (!(c instanceof EClass) || ((EClass) c).isAbstract())
				continue;
			EObject o = f.create((EClass) c);
			for (EReference ref : o.eClass().getEAllReferences()) {
				Object value = o.eGet(ref);
				if (ref.isMany())
					assertNotNull(value, c.getName() + "." + ref.getName());
				// On a new object, no reference may count as set.
				assertFalse(o.eIsSet(ref), c.getName() + "." + ref.getName());
			}
		}
	}
}
