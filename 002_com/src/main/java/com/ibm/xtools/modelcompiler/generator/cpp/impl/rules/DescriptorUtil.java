package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Type;

/**
 * Utility to help maintaining Type Descriptors
 */
public class DescriptorUtil {

    public final static class TypeInfo {
    	
    	private final CPPGenerator generator;
    	private String nativeType;
    	private final String descHint;
    	private final Type typeWithDesc;
    	
    	public TypeInfo(Type type, CPPGenerator generator) {
    		this.generator = generator;
    		nativeType = null;
    		// The hint is read from the type as given, not from the type init() resolves to.
    		descHint = generator.newPropertyAccessor(type).getTypeDescriptorHint();
    		// init() also sets nativeType as a side effect, so it must run after nativeType is
    		// cleared.
    		this.typeWithDesc = init(type);
    	}
    	
        public CPPExpression getDescriptor() {
            if (typeWithDesc == null) {
                return null;
            }
            
        	CPPExpression descriptor;
        	CPPTypeManager types = generator.getTypeManager();
        	
        	// For native types, the built-in descriptor table is checked first. Primitive types
        	// then fall back to the type manager, and other types fall back to the hint.
        	if (nativeType != null) {
        		descriptor = DescriptorUtil.getNativeDescriptor(nativeType, generator);
        		if (descriptor == null && typeWithDesc instanceof PrimitiveType)
        			descriptor = types.findTypeDescriptor(typeWithDesc);
        		else if (descriptor == null && descHint != null)
            		descriptor = makeDescriptorFromHint();
        	} else {
     	 		// A missing descriptor is created as "&Qualifiers::RTType_Name" and registered, so
     	 		// later lookups return the same expression. For example, Foo nested in capsule Cap
     	 		// gives "&Cap_Actor::RTType_Foo".
     	 		descriptor = types.findTypeDescriptor(typeWithDesc);
     	 		
     	 		if (descriptor == null) {
     	 			StringBuilder buffer = new StringBuilder();
     	 			buffer.append('&');
     	 			DescriptorUtil.writeQualifiers(buffer, typeWithDesc);
     	 			buffer.append("RTType_").append(RTUtils.getTrimmedName(typeWithDesc));
     	 			descriptor = generator.getFramework().getExpression(buffer.toString());
     	    		types.defineTypeDescriptor(typeWithDesc, descriptor);
     	 		}
        	}
        	
            return descriptor;
        }

        private CPPExpression makeDescriptorFromHint() {
       		CPPExpression descriptor = null;
       		DescriptorHint hint = new DescriptorHint(descHint, generator);

       		switch (hint.getSTLKind()) {
       		    case UNKNOWN:
       		    	// An unrecognised container kind yields no descriptor.
       		    	return null; // bail out with unknown STL-like container name
       		    case MAP:       		    	
       		    case SET:
       		    case VECTOR:
       		    case LIST:
       		    	descriptor = generateDescriptor();
       		    	if (descriptor != null) {
       		    		// The hint and native type are attached only when a descriptor was
       		    		// actually produced.
       		    		DescriptorHint.setHint(descriptor, hint);
       		    		hint.setNativeType(nativeType);
       		    	}
       		    	break;
       		}
       		
       		return descriptor;
       	}
       	
        private CPPExpression generateDescriptor() {
       		CPPExpression descriptor = null;
       		CPPTypeManager types = generator.getTypeManager();
       		
     	 	descriptor = types.findTypeDescriptor(typeWithDesc);
     	 		
 	 		if (descriptor == null) {
 	 			StringBuilder buffer = new StringBuilder();
 	 			buffer.append('&');
 	 			DescriptorUtil.writeQualifiers(buffer, typeWithDesc);
 	 			buffer.append("RTType_").append(RTUtils.getTrimmedName(typeWithDesc));
 	 			descriptor = generator.getFramework().getExpression(buffer.toString());
 	    		types.defineTypeDescriptor(typeWithDesc, descriptor);
 	 		}
       		
       		return descriptor;
       	}

        /**
         * Get the Type that carries the descriptor
         * @return Descriptor Type
         */
        public Type getDescriptorType() {
        	return typeWithDesc;
        }
    	
        public Classifier getNonPrimitiveDescriptorType() {
        	// A native spelling with a built-in descriptor needs no user classifier.
        	if (nativeType != null && getNativeDescriptorName(nativeType, generator) != null)
        		return null;
        	if (typeWithDesc == null || typeWithDesc instanceof PrimitiveType)
        		return null;
            if (typeWithDesc instanceof Classifier) {
                return (Classifier) typeWithDesc;
            }
            
            return null;
        }

        /**
         * Examine a Type&#46; If the type refers to a descriptor (as in Data&#46;) or a typedef
         * that is associated with a descriptor (as in Data&#46;u) then return that descriptor
         * and the Type it specifies&#46; If no descriptor present, return null&#46;
         * @param type is the type that we wish to check in order to find the Type of descriptor
         */
        private Classifier init(Type type) {
            // Created lazily; it holds every typedef or alias already visited so that a cyclic
            // alias chain ends with null instead of looping forever.
            Set<Type> active = null;

            while (true) {
            	// Reset on each step, so after the loop nativeType reflects only the last alias or
            	// implementation type that was followed.
            	nativeType = null;
            	
                if (!(type instanceof Classifier)) {
                	return null;
                }

                Classifier cls = (Classifier)type;
                CppPropertyAccessor accessor = generator.newPropertyAccessor(cls);
                if (TemplateFormalsGenerator.checkTemplateFormalsForClassifierAndOwners(cls) && !accessor.isAliasType())
                    return null; // formal template parameter

                // uml primitive type
                if (cls instanceof PrimitiveType) {
                	nativeType = cls.getName();
                	return cls;
                }
                
                // something might want to distinguish between those whose
                // descriptors are always intrinsic and those whose descriptors are user-provided
                // but this stems from how our model is laid out.   Those models who
                // come from our runtime are stored in the TARGET_RTS and should both
                // 1) use a common descriptor (IntrinsicDescriptors.h)
                // 2) use lifecycle manager
                // This is imperfect because just because the owned by the TARGET_RTS node
                // doesn't mean that the implementation is coming from our runtime library.
                // If the user puts some other config into the TARGET_RTS to point at a model
                // that they have constructed, they will not properly get a descriptor.
                Node node = generator.getOwningNode(cls);
                // Only types owned by the TargetRTS environment, or owned by no node, get a
                // descriptor.
                if (node != null && !node.isEnvironment(CppEnvironment.TargetRTS))
                    return null;

                // Be readonly on utility namespaces
                if (UMLRTProfile.hasAppliedStereotype(cls, "Standard::Utility"))
                	return null;
                	
                // Manual returns the classifier as-is, without following any typedef or alias
                // behind it.
                switch (accessor.getClassGenerateDescriptor()) {
                    case False:
                        return null;
                    case Manual:
                        return cls;
                    default:
                        break;
                }

                if (accessor.isTypedef() || accessor.isAliasType()) {
                    // examine what is being performed
                    int count = accessor.countTypedefBodyOverrides();
                    // Five body overrides keep the classifier itself. Zero overrides follow the
                    // alias. Any other count needs a descriptor hint, otherwise there is no
                    // descriptor.
                    switch (count) {
                        case 5:
                            return cls; // duck type not going to get replaced or dropped
                        case 0:
                            break;
                        default:
                            if (accessor.getTypeDescriptorHint() == null)
                                return null;
                            break;
                    }

                    if (active == null)
                        active = new HashSet<Type>();
                    if (!active.add(cls))
                    	return null; // cyclic error
                        	
                    if (accessor.isAliasType()) {
                        nativeType = accessor.getAliasType();
                    } else {
                        nativeType = accessor.getImplementationType();
                    }

                    // follow alias
                    Type base = generator.getTypeManager().getBaseType(cls, nativeType);
                    // When the base type cannot be resolved, the typedef itself becomes the
                    // descriptor type.
                    if (base != null) {
                        type = base;
                        continue;
                    }
                }
                
            	return cls; // concrete type
            }

        }

        public boolean isNativeType() {
        	if (nativeType != null)
        		return true;
        	else
        		return false;
        }
    }
    
    private static final Map<String, String> primDesc = new HashMap<String, String>();

    static {
        add("&RTType_bool", "bool");
        add("&RTType_char", "char");
        add("&RTType_RTpchar", "char *");
        add("&RTType_double", "double");
        add("&RTType_float", "float");
        add("&RTType_int", "int");
        add("&RTType_int", "int", "signed");
        add("&RTType_long", "long");
        // The long forms such as "long int" are registered separately so either spelling maps to
        // the same descriptor.
        add("&RTType_long", "long", "int");
        add("&RTType_longdouble", "long", "double");
        add("&RTType_longlong", "long", "long");
        add("&RTType_longlong", "long", "long", "int");
        add("&RTType_unsignedlonglong", "unsigned", "long", "long");
        add("&RTType_unsignedlonglong", "unsigned", "long", "long", "int");
        add("&RTType_short", "short");
        add("&RTType_short", "short", "int");
        add("&RTType_unsigned", "unsigned");
        add("&RTType_unsigned", "unsigned", "int");
        add("&RTType_RTuchar", "unsigned", "char");
        add("&RTType_RTulong", "unsigned", "long");
        add("&RTType_RTulong", "unsigned", "long", "int");
        add("&RTType_RTushort", "unsigned", "short");
        add("&RTType_RTushort", "unsigned", "short", "int");
        add("&RTType_void", "void");
        add("&RTType_RTpvoid", "void *");
    }

    private static void add(String address, String name) {
        primDesc.put(name, address);
    }

    private static void add(String address, String... names) {
        final int count = names.length;
        add(address, names, new int[count], 0, new BitSet(count));
    }

    /**
     * Recursively builds every ordering of the words, so "unsigned long long int" is registered
     * under all 24 orderings, such as "long unsigned int long". Repeated words like "long long"
     * give duplicate keys that just overwrite with the same address.
     */
    private static void add(String address, String[] names, int[] indices, final int depth, BitSet used) {
        final int length = names.length;
        if (depth < length) {
            for (int index = 0; index < length; ++index) {
                if (!used.get(index)) {
                    indices[depth] = index;
                    used.set(index);
                    add(address, names, indices, depth + 1, used);
                    used.clear(index);
                }
            }
        } else {
                StringBuilder name = new StringBuilder();
                for (int index = 0; index < length; ++index) {
                    if (index != 0)
                        name.append(' ');
                    name.append(names[indices[index]]);
                }
                add(address, name.toString());
            }
    }

    /**
     * Normalises a type spelling for lookup: every '*' gets a space in front, whitespace becomes a
     * single space, and leading spaces are dropped. For example "char*" becomes "char *" and
     * "unsigned\tlong" becomes "unsigned long".
     */
    private static String clean(String type) {
        final int length = type.length();
        // Twice the length because every '*' can add one extra character.
        char[] buffer = new char[length * 2];
        int k = -1;

        for (int i = 0; i < length; ++i) {
            char ch = type.charAt(i);
            if (ch == '*'){
                ++k;
                buffer[k] = ' ';
            }

            else if (Character.isWhitespace(ch)) {
                ch = ' ';
            }

            ++k;
            buffer[k] = ch;
        }

        // remove white space runs

        char last = ' ';
        final int len2 = k + 1;

        k = -1;

        for (int i = 0; i < len2; ++i) {
            char ch = buffer[i];
            if (ch != ' ' || last != ' ') {
                ++k;
                buffer[k] = ch;
                last = ch;
            }
        }

        return new String(buffer, 0, k + 1);
    }
    
    public static CPPExpression getDescriptor(Type type, CPPGenerator generator) {
    	TypeInfo info = new TypeInfo(type, generator);
    	
    	return info.getDescriptor();
    }

    /**
     * Get descriptor for a native C++ type
     * @param nativeName Name of the native C++ type
     * @param generator Generator
     * @return RTTypeDescriptor for the native type
     */
    public static CPPExpression getNativeDescriptor(String nativeName, CPPGenerator generator) {
    	String descriptor = getNativeDescriptorName(nativeName, generator);
    	
    	if (descriptor != null) {
    		return generator.getFramework().getExpression(descriptor);
    	} else {
    		return null;
    	}
    }

    /**
     * Retrieves the string name of native C++ type descriptor
     * @param nativeName Name of the native C++ type
     * @param generator Generator
     * @return Name of RTTypeDescriptor for the native type
     */
    public static String getNativeDescriptorName(String nativeName, CPPGenerator generator) {
        // The exact trimmed spelling is tried first; clean() is used only when that misses.
        // nativeName must not be null.
        nativeName = nativeName.trim();
        String descriptor = primDesc.get(nativeName);
        if (descriptor == null) {
            nativeName = clean(nativeName);
            descriptor = primDesc.get(nativeName);
        }
        
        if (descriptor == null) {
        	return null;
        } else {
            return descriptor;
        }    	
    }
    
    /**
     * Check if there is a descriptor which actually represents that type
     * @param type Type to check descriptor for
     * @return true if descriptor exists, false if not
     */
    public static boolean hasDescriptor(Type type, CPPGenerator generator) {
    	// Computing the descriptor can register a new one with the type manager, so this check is
    	// not free of side effects.
    	if (getDescriptor(type, generator) != null)
    		return true;
    	else 
    		return false;
    }

    /**
     * Write a qualifier on a name
     * 
     * @param buffer - STring Buffer
     * @param type - Type
     */
    public static void writeQualifiers(StringBuilder buffer, Type type) {
        // Emits enclosing classifiers from outermost to innermost, each followed by "::". It stops
        // at the first owner that is not a classifier, so package names never appear.
        Element owner = type.getOwner();
        if (owner instanceof Classifier) {
            Classifier qualifier = (Classifier)owner;
            writeQualifiers(buffer, qualifier);
            String name = RTUtils.getTrimmedName(qualifier);
            // capsule classes are generated with an _Actor suffix
            if (RTUtils.isCapsule(qualifier)) {
                name += "_Actor";
            }
            buffer.append(name);
            buffer.append("::");
        }
    }

}
