/*
 * Abstract base for the type, value and template-template parameter nodes shown here; it adds no
 * features and only reports its own metaclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Template Parameter</b></em>'.
 */
public abstract class CPPTemplateParameterImpl
    extends CPPNamedNodeImpl
    implements CPPTemplateParameter
{
    protected CPPTemplateParameterImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TEMPLATE_PARAMETER;
    }

} //CPPTemplateParameterImpl
