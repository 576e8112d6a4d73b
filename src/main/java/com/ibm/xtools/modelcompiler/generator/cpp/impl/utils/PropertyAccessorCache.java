package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.cache.IPropertiesCache;
import com.ibm.xtools.modelcompiler.core.properties.impl.PropertiesUtils;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGeneratorRef;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralNull;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Cache of property values.
 * <p>
 * The cache is a map (object, prop_set) -> map(prop, value). It does not invalidate the objects or their values. The assumption is that the property values will not change
 * during the lifetime of the generator/validator.
 */
public class PropertyAccessorCache implements ICPPGeneratorRef {
    /**
     * Sentinel for "looked up, no value", since ConcurrentHashMap cannot store null; it is always
     * compared by identity, and toString keeps it readable in traces.
     */
    static final Object NO_VALUE = new Object() {
        @Override
        public String toString() {
            return "NO_VALUE";
        }
    };

    /**
     * Map from element to map of group+property -> property value.
     * <p>
     * Note: does not recognize changes to element or any referenced object.
     */
    final Map<EObject, Map<String, Object>> cache = new ConcurrentHashMap<>();

    /**
     * Map of stereotype name+property -> default property value.
     */
    final Map<String, Object> defaultValues = new ConcurrentHashMap<>();

    /**
     * Map of group+element type -> matching applicable stereotype, or NO_VALUE if there is none.
     */
    final Map<String, Object> defaultStereotypes = new ConcurrentHashMap<>();

    /**
     * Generator to use for trace generation.
     */
    CPPGenerator generator;

    /**
     * Model loader.
     */
    IRTModelLoader loader;

    /**
     * Get the value of a property. Return null for a null or proxy element or with no value.
     *
     * @param element  the UML element
     * @param group  the property set name
     * @param property  the property name
     * @return  the value of the property or null
     */
    public Object getValue(Element element, String group, String property) {
        if (element == null || element.eIsProxy()) {
            return null;
        }
        // One map per element, created on first access and never removed, so every element ever
        // queried stays referenced by the cache.
        Map<String, Object> cached = cache.computeIfAbsent(element, k -> new ConcurrentHashMap<>());
        String key;
        // Keys join group and property with no separator, so key("ab", "c") and key("a", "bc") are
        // the same entry.
        Object value = cached.get(key = key(group, property));
        if (value == NO_VALUE) {
            return null;
        }
        if (value == null) {
            // ConcurrentHashMap stores nothing when the mapping function returns null, so a
            // property with no value leaves the key absent. compute must not update this same map;
            // it only touches defaultStereotypes and defaultValues.
            value = cached.computeIfAbsent(key, k -> compute(element, group, property));
        }
        return value;
    }

    /**
     * Compute the value of the element's property.
     *
     * @param element the UML element
     * @param group the property set name
     * @param property the property name
     * @return the value of the property or null
     */
    Object compute(Element element, String group, String property) {
        Object  value = computeRaw(element, group, property);
        if (value  == NO_VALUE || value == null) {
            return null;
        }
        // Values are reduced to String, Boolean or Integer; enum literals become their literal
        // string and value specifications are converted.
        if (value instanceof String || value instanceof Boolean || value instanceof Integer) {
            return value;
        }
        if (value instanceof EEnumLiteral lit) {
            return lit.getLiteral();
        }
        if (value instanceof ValueSpecification) {
            return convertValueSpecification(value);
        }
        // Throws, so nothing is cached for this key; the raw value is returned only when a
        // subclass overrides reportUnexpectedValue without throwing.
        reportUnexpectedValue(value);
        return value;
    }

    /**
     * Report unexpected value.
     * <p>
     * Throws runtime exception
     *
     * @param value the unexpected value.
     */
    protected void reportUnexpectedValue(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof EObject eObject) {
            sb.append("Unexpected property set value:").append(System.lineSeparator());
            sb.append("    eClass = ").append(eObject.eClass().getName()).append(System.lineSeparator());
            sb.append("    uri = ").append(EcoreUtil.getURI(eObject)).append(System.lineSeparator());
            sb.append("    ePackage uri = ").append(eObject.eClass().getEPackage().getNsURI()).append(System.lineSeparator());
        } else {
            sb.append("Unexpected property set value:").append(System.lineSeparator());
            sb.append("    type = ").append(value.getClass()).append(System.lineSeparator());
            sb.append("    value = ").append(value).append(System.lineSeparator());
        }
        // Thrown from inside computeIfAbsent in getValue, so it reaches the caller and leaves no
        // cache entry.
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Convert UML value specification to a POJO.
     *
     * @param value value specification to convert
     * @return the POJO
     */
    protected Object convertValueSpecification(Object value) {
        ValueSpecification  spec = (ValueSpecification)value;
        if (spec instanceof LiteralBoolean) {
            return ((LiteralBoolean)spec).booleanValue();
        }
        if (spec instanceof LiteralInteger) {
            return ((LiteralInteger)spec).integerValue();
        }
        if (spec instanceof LiteralString) {
            return ((LiteralString)spec).getValue();
        }

        // Other value specifications fall back to toString(), unlike getDefaultValue(Property),
        // which uses stringValue().
        return spec.toString();
    }

    /**
     * Compute the raw value of a property.
     *
     * @param element  the UML element
     * @param group  the property set name
     * @param property  the property name
     * @return  the value of the property or null
     */
    Object computeRaw(Element element, String group, String property) {
        IPropertiesCache propCache = loader.getPropertiesCache();
        List<DynamicEObjectImpl> applications = propCache.getStereotypeApplications(IPropertiesCache.Lang.CPP, element, group);
        traceApplications(applications, element, group, property);
        // The first application that declares the feature decides, even when that feature is
        // unset; later applications are not consulted.
        for (DynamicEObjectImpl application : applications) {
            EClass  eClass = application.eClass();
            EStructuralFeature  feature = eClass.getEStructuralFeature(property);
            if (feature != null) {
                // Unset feature: the stereotype's own default is used, and custom model defaults
                // are skipped (allowCustom is false).
                if (!application.eIsSet(feature)) {
                    return getDefaultValue(false, element, application, property);
                }
                Object value = application.eGet(feature);
                // Structured values are reduced to their "body" attribute.
                if (value instanceof DynamicEObjectImpl) {
                    return getBodyValue((DynamicEObjectImpl) value);
                }
                return value;
            }
        }
        // No application declares the property, so fall back to an applicable stereotype whose
        // name starts with group + type, e.g. group "Foo" on a capsule gives prefix "FooCapsule".
        String  key = key(group, type(element));
        // Cached per group and type, not per element, so the first element of a type decides the
        // stereotype for all later ones; NO_VALUE records that none matched.
        Object  stereotype = defaultStereotypes.computeIfAbsent(key, k -> {
            for (Stereotype candidate : element.getApplicableStereotypes()) {
                if (candidate.getName().startsWith(key)) {
                    return candidate;
                }
            }
            return NO_VALUE;
        });
        if (stereotype instanceof Stereotype) {
            // Only this fallback path allows custom defaults from the model.
            return getDefaultValue(true, element, (Stereotype)stereotype, property);
        }
        return NO_VALUE;
    }

    void traceApplications(List<DynamicEObjectImpl> applications, Element element, String group, String property) {
        // Returns early when tracing is off, so URIs are not computed.
        if (generator == null || !generator.getMessageList().isTraceEnabled()) {
            return;
        }
        if (applications.size() > 1) {
            generator.trace("Detected multiple stereotype applications of '%s::%s' to '%s'", group, property, EcoreUtil.getURI(element));
            applications.forEach(obj -> trace("Stereotype application '%s'", EcoreUtil.getURI(obj)));
        } else if (applications.size() == 1) {
            generator.trace("Detected single stereotype application '%s' of '%s::%s' to '%s'", EcoreUtil.getURI(applications.get(0)), group, property, EcoreUtil.getURI(element));
        }
    }

    /**
     * Get UML element type.
     *
     * @param element the UML/RT element
     * @return the type string
     */
    String type(Element element) {
        // Checked before the metaclass so capsules report "Capsule" instead of their metaclass
        // name.
        if (RTUtils.isCapsule(element)) {
            return "Capsule";
        }
        // Exact eClass match, so subclasses of Property keep their own metaclass name.
        if (UMLPackage.Literals.PROPERTY.equals(element.eClass())) {
            return "Attribute";
        }
        return element.eClass().getName();
    }

    Object getCustomDefaultValue(Element context, Stereotype stereotype, String property) {
        // A Model context yields no custom default.
        if (context instanceof Model) {
            return null;
        }
        org.eclipse.uml2.uml.Package model = PropertiesUtils.getRootPackage(context);
        Object value = PropertiesUtils.getPropertyValueFromModel(model, stereotype, property);
        if (value == null) {
            // The element's root package is searched first, then the default model; model is
            // reassigned so the trace names the model where the value was found.
            model = PropertiesUtils.getDefaultModel(model, loader);
            value = PropertiesUtils.getPropertyValueFromModel(model, stereotype, property);
        }
        if (value == null) {
            return null;
        }
        trace(format("Found custom default value '%s' for %s::%s on model %s", value, stereotype.getName(), property, model.getName()));
        if (value instanceof DynamicEObjectImpl) {
            return getBodyValue((DynamicEObjectImpl) value);
        }
        return value;
    }

    /**
     * Get the default value of the property in the stereotype or null.
     *
     * @param allowCustom  allow for custom default value to be found
     * @param context  context element
     * @param stereotype  the stereotype
     * @param property  the property name
     * @return the default value of the property or null
     */
    Object getDefaultValue(boolean allowCustom, Element context, Stereotype stereotype, String property) {
        // Custom defaults depend on the context element, so they are looked up on every call and
        // never cached.
        Object  custom = allowCustom ? getCustomDefaultValue(context, stereotype, property) : null;
        if (custom != null) {
            return custom;
        }

        // Cached by stereotype name + property, shared across all elements.
        String  key = key(stereotype.getName(), property);
        Object  result = defaultValues.get(key);
        if (result == null) {
            Optional<Property>  attr = stereotype.getAllAttributes().stream().filter(prop -> prop.getName().equals(property)).findFirst();
            result = attr != null && attr.isPresent() ? getDefaultValue(attr.get()) : null;
        } else if (result == NO_VALUE) {
            return null;
        }
        // A missing default is stored as NO_VALUE so the attribute search runs once per key.
        Object  value = (result != null) ? result : NO_VALUE;
        // computeIfAbsent keeps the first stored value when threads race, and traces only on
        // insertion.
        return defaultValues.computeIfAbsent(key, k -> {
            trace("Setting default value of %s::%s to %s", stereotype.getName(), property, value);
            return value;
        });
    }

    /**
     * Get the default value of the property in the stereotype application or null.
     *
     * @param allowCustom  allow for custom default value to be found
     * @param context  the UML element or package description
     * @param application  model of the stereotype application
     * @param property  the property name
     * @return the default value of the property or null
     */
    Object getDefaultValue(boolean allowCustom, Element context, DynamicEObjectImpl application, String property) {
        Stereotype  stereotype = UMLUtil.getStereotype(application);
        if (stereotype == null) {
            return null;
        }
        return getDefaultValue(allowCustom, context, stereotype, property);
    }

    /**
     * Get the default value of the attribute's metamodel.
     *
     * @param attr  attribute instance in a stereotype metamodel
     * @return the default value of the property or null
     */
    Object getDefaultValue(Property attr) {
        Object value = attr != null ? attr.getDefaultValue() : null;
        if (value instanceof LiteralNull) {
            return null;
        }
        if (value instanceof LiteralString) {
            // An empty string default counts as no value; whitespace is kept.
            return nullIfEmpty(((LiteralString)value).getValue());
        }
        if (value instanceof DynamicEObjectImpl) {
            return getBodyValue((DynamicEObjectImpl) value);
        }
        if (value instanceof LiteralBoolean) {
            return ((LiteralBoolean)value).booleanValue();
        }
        if (value instanceof LiteralInteger) {
            return ((LiteralInteger)value).integerValue();
        }
        // Must follow the specific literal checks, since those are ValueSpecifications too.
        if (value instanceof ValueSpecification) {
            return ((ValueSpecification)value).stringValue();
        }
        return value;
    }

    private Object getBodyValue(DynamicEObjectImpl value) {
        if (value == null) {
            return null;
        }
        // Returns the first attribute named "body", or null when the class has none.
        for (EAttribute attr : value.eClass().getEAllAttributes()) {
            if ("body".equals(attr.getName())) {
                return value.eGet(attr);
            }
        }
        return null;
    }

    String key(String first, String second) {
        // first must not be null; the StringBuilder constructor throws on null.
        return new StringBuilder(first).append(second).toString();
    }

    public void setLoader(IRTModelLoader loader) {
        this.loader = loader;
    }

    @Override
    public void setGenerator(ICPPGenerator generator) {
        // Requires a CPPGenerator whose model loader is an IRTModelLoader; otherwise it throws
        // ClassCastException. It also replaces any loader set by setLoader.
        this.generator = (CPPGenerator) generator;
        this.loader = (IRTModelLoader) generator.getModelLoader();
    }

    @Override
    public ICPPGenerator getGenerator() {
        return generator;
    }

    static String nullIfEmpty(String value) {
        // Only "" becomes null; " " is returned unchanged.
        return value == null || value.length() != 0 ? value : null;
    }

    void trace(String msg, Object...args) {
        // Tracing is silently skipped until a generator is set.
        if (generator != null) {
            generator.trace(msg, args);
        }
    }

    void trace(Supplier<String> s) {
        if (generator != null) {
            generator.getMessageList().trace(s);
        }
    }

    Supplier<String> format(String msg, Object...args) {
        return () -> {
            // With no args the message is returned as is, so a literal '%' is not treated as a
            // format specifier.
            return args.length > 0 ? String.format(msg, args) : msg;
        };
    }
}
