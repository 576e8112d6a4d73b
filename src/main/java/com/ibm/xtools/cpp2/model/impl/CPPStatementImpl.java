/*
 * Abstract EMF base for statement model nodes; it adds no features of its own and only reports its
 * own metaclass to the reflective machinery.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Statement</b></em>'.
 */
public abstract class CPPStatementImpl
    extends CPPNodeImpl
    implements CPPStatement
{
    protected CPPStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        // Each concrete statement shown here overrides this again, so instances report their own
        // EClass rather than this one.
        return CPPPackage.Literals.CPP_STATEMENT;
    }

} //CPPStatementImpl
