/*
 * Abstract EMF base for expression nodes of the C++ code model; it adds no features and only binds
 * itself to the CPP_EXPRESSION metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Expression</b></em>'.
 */
public abstract class CPPExpressionImpl
    extends CPPNodeImpl
    implements CPPExpression
{
    protected CPPExpressionImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_EXPRESSION;
    }

} //CPPExpressionImpl
