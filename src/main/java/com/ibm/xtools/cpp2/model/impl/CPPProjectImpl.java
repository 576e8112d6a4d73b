/*
 * EMF model class for a project that adds no features; all state comes from the container base,
 * and it is the node type that CPPResourceImpl.getProject climbs up to.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPProject;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Project</b></em>'.
 */
public class CPPProjectImpl
    extends CPPContainerImpl
    implements CPPProject
{
    protected CPPProjectImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        // getProject identifies projects with an instanceof check on this type.
        return CPPPackage.Literals.CPP_PROJECT;
    }

} //CPPProjectImpl
