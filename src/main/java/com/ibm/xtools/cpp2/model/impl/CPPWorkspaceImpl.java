/*
 * EMF model object for a C++ workspace; it inherits all its content from CPPContainerImpl and
 * differs only in naming CPP_WORKSPACE as its static EClass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPWorkspace;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Workspace</b></em>'.
 */
public class CPPWorkspaceImpl
    extends CPPContainerImpl
    implements CPPWorkspace
{
    protected CPPWorkspaceImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_WORKSPACE;
    }

} //CPPWorkspaceImpl
