/*
 * Model object for a default label statement that adds no features of its own; it only reports its
 * EClass so reflective EMF access finds its metadata.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Default Label</b></em>'.
 */
public class CPPDefaultLabelImpl
    extends CPPStatementImpl
    implements CPPDefaultLabel
{
    protected CPPDefaultLabelImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_DEFAULT_LABEL;
    }

} //CPPDefaultLabelImpl
