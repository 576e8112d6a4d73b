/*
 * Break statement node that adds no features of its own; its one override returns the break EClass
 * so EMF reflection recognises instances as break statements.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBreak;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Break</b></em>'.
 */
public class CPPBreakImpl
    extends CPPStatementImpl
    implements CPPBreak
{
    protected CPPBreakImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_BREAK;
    }

} //CPPBreakImpl
