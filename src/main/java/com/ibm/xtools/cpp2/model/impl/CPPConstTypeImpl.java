/*
 * Marks a constructed type as const. It adds no fields or behaviour beyond reporting the
 * CPP_CONST_TYPE metaclass, so its wrapped type comes from the inherited basicType reference.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Const Type</b></em>'.
 */
public class CPPConstTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPConstType
{
    protected CPPConstTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONST_TYPE;
    }

} //CPPConstTypeImpl
