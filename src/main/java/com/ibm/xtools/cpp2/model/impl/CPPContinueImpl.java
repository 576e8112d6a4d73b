/*
 * Represents a continue statement; it carries nothing beyond the statement base class and only
 * reports CPP_CONTINUE as its metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPContinue;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Continue</b></em>'.
 */
public class CPPContinueImpl
    extends CPPStatementImpl
    implements CPPContinue
{
    protected CPPContinueImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONTINUE;
    }

} //CPPContinueImpl
