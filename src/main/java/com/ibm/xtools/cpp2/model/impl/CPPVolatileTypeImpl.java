/*
 * EMF model object for a C++ volatile type; it adds no state of its own to CPPConstructedTypeImpl
 * and only reports CPP_VOLATILE_TYPE as its static EClass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPVolatileType;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Volatile Type</b></em>'.
 */
public class CPPVolatileTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPVolatileType
{
    protected CPPVolatileTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_VOLATILE_TYPE;
    }

} //CPPVolatileTypeImpl
