/*
 * Concrete template parameter node that adds no features of its own; it differs from its abstract
 * parent only in reporting its own EClass, so all feature handling is inherited.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter;

import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Template Template Parameter</b></em>'.
 */
public class CPPTemplateTemplateParameterImpl
    extends CPPTemplateParameterImpl
    implements CPPTemplateTemplateParameter
{
    protected CPPTemplateTemplateParameterImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TEMPLATE_TEMPLATE_PARAMETER;
    }

} //CPPTemplateTemplateParameterImpl
