/*
 * EMF model class for a reference type that declares no features of its own; everything is
 * inherited from the constructed-type base, and only eStaticClass returns a different metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPReferenceType;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Reference Type</b></em>'.
 */
public class CPPReferenceTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPReferenceType
{
    protected CPPReferenceTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        // Reflection uses this metaclass to tell a reference type apart from pointer and qualified
        // types.
        return CPPPackage.Literals.CPP_REFERENCE_TYPE;
    }

} //CPPReferenceTypeImpl
