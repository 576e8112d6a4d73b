/*
 * Serves as the abstract common base for data types, adding no features to the named node base and
 * only reporting CPP_DATA_TYPE as its metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Data Type</b></em>'.
 */
public abstract class CPPDataTypeImpl
    extends CPPNamedNodeImpl
    implements CPPDataType
{
    protected CPPDataTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_DATA_TYPE;
    }

} //CPPDataTypeImpl
