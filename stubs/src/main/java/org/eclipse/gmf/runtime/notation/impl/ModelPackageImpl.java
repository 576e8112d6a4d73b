// Stand-in for the generated EPackage/EFactory code of the GMF notation model (NotationPackageImpl,
// NotationFactoryImpl) and of the RSA UML notation model: builds such a package in code. Its objects are
// DynamicEObjectImpls that implement the model's interfaces, whose default methods read the features by name.
package org.eclipse.gmf.runtime.notation.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public abstract class ModelPackageImpl extends EPackageImpl {

	private final Map<EClass, Function<EClass, EObject>> constructors = new HashMap<>();
	private final Map<EDataType, Function<String, Object>> parsers = new HashMap<>();
	private final Map<EDataType, Function<Object, String>> printers = new HashMap<>();

	/**
	 * Registers the package under its namespace URI and under the other URIs that files of the same model use.
	 */
	protected ModelPackageImpl(String name, String nsPrefix, String nsURI, String... otherNsURIs) {
		super(nsURI, new Factory());
		setName(name);
		setNsPrefix(nsPrefix);
		setNsURI(nsURI);
		createResource(nsURI);
		for (String uri : otherNsURIs) {
			EPackage.Registry.INSTANCE.put(uri, this);
		}
	}

	/**
	 * @param constructor creates the objects of the class; null makes the class abstract
	 */
	protected EClass eClass(String name, Class<?> instanceClass, Function<EClass, EObject> constructor,
			EClass... superTypes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(name);
		eClass.setInstanceClass(instanceClass);
		eClass.setAbstract(constructor == null);
		eClass.getESuperTypes().addAll(Arrays.asList(superTypes));
		getEClassifiers().add(eClass);
		constructors.put(eClass, constructor);
		return eClass;
	}

	protected EAttribute attribute(EClass owner, String name, EClassifier type, String defaultValue) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		attribute.setEType(type);
		attribute.setDefaultValueLiteral(defaultValue);
		owner.getEStructuralFeatures().add(attribute);
		return attribute;
	}

	protected EReference reference(EClass owner, String name, EClass type, boolean containment, boolean many) {
		EReference reference = EcoreFactory.eINSTANCE.createEReference();
		reference.setName(name);
		reference.setEType(type);
		reference.setContainment(containment);
		reference.setUpperBound(many ? -1 : 1);
		owner.getEStructuralFeatures().add(reference);
		return reference;
	}

	/** Makes the two references each other's opposite; the second one is derived and not saved. */
	protected void opposites(EReference reference, EReference derived) {
		reference.setEOpposite(derived);
		derived.setEOpposite(reference);
		derived.setTransient(true);
	}

	protected <E extends Enum<E> & Enumerator> EEnum eEnum(String name, Class<E> enumClass) {
		EEnum eEnum = EcoreFactory.eINSTANCE.createEEnum();
		eEnum.setName(name);
		eEnum.setInstanceClass(enumClass);
		for (E value : enumClass.getEnumConstants()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(value.getName());
			literal.setLiteral(value.getLiteral());
			literal.setValue(value.getValue());
			literal.setInstance(value);
			eEnum.getELiterals().add(literal);
		}
		getEClassifiers().add(eEnum);
		return eEnum;
	}

	protected EDataType dataType(String name, Class<?> instanceClass, Function<String, Object> parser,
			Function<Object, String> printer) {
		EDataType dataType = EcoreFactory.eINSTANCE.createEDataType();
		dataType.setName(name);
		dataType.setInstanceClass(instanceClass);
		getEClassifiers().add(dataType);
		parsers.put(dataType, parser);
		printers.put(dataType, printer);
		return dataType;
	}

	/**
	 * GMF's NotationFactory also offers one create method per class, such as createShape; this
	 * factory has only create(EClass).
	 */
	private static class Factory extends EFactoryImpl {

		private ModelPackageImpl model() {
			return (ModelPackageImpl) getEPackage();
		}

		@Override
		public EObject create(EClass eClass) {
			Function<EClass, EObject> constructor = model().constructors.get(eClass);
			if (constructor == null) {
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return constructor.apply(eClass);
		}

		@Override
		public Object createFromString(EDataType eDataType, String value) {
			Function<String, Object> parser = model().parsers.get(eDataType);
			if (parser != null) {
				return value == null ? null : parser.apply(value);
			}
			if (eDataType instanceof EEnum) {
				EEnumLiteral literal = ((EEnum) eDataType).getEEnumLiteralByLiteral(value);
				if (literal == null) {
					throw new IllegalArgumentException("The value '" + value + "' is not a valid enumerator of '" //$NON-NLS-1$ //$NON-NLS-2$
							+ eDataType.getName() + "'"); //$NON-NLS-1$
				}
				return literal.getInstance();
			}
			return super.createFromString(eDataType, value);
		}

		@Override
		public String convertToString(EDataType eDataType, Object value) {
			Function<Object, String> printer = model().printers.get(eDataType);
			if (printer != null) {
				return value == null ? null : printer.apply(value);
			}
			if (value instanceof Enumerator) {
				return ((Enumerator) value).getLiteral();
			}
			return super.convertToString(eDataType, value);
		}
	}
}
