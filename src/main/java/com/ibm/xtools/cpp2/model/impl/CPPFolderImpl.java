/*
 * EMF implementation of the C++ model's folder; it adds nothing to the inherited container
 * behaviour beyond binding to the CPP_FOLDER metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPFolder;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Folder</b></em>'.
 */
public class CPPFolderImpl
    extends CPPContainerImpl
    implements CPPFolder
{
    protected CPPFolderImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FOLDER;
    }

} //CPPFolderImpl
