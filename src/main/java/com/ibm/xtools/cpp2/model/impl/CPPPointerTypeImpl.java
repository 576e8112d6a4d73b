/*
 * EMF model class for a pointer type that adds no features of its own; it inherits all state and
 * behaviour from the constructed-type base and differs only in its metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPointerType;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Pointer Type</b></em>'.
 */
public class CPPPointerTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPPointerType
{
    protected CPPPointerTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        // Reflection and serialization use this metaclass to tell a pointer type apart from other
        // constructed types.
        return CPPPackage.Literals.CPP_POINTER_TYPE;
    }

} //CPPPointerTypeImpl
