/*
 * Constructed type node that owns an ordered list of template parameter bindings as a containment
 * feature with ID 7. The list is created lazily on first access, so eIsSet checks the field
 * directly instead of calling the getter. Reflective writes replace the whole list content.
 * eInverseRemove lets EMF detach a binding from this list when the binding is moved to another
 * container.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Template Instantiation</b></em>'.
 */
public class CPPTemplateInstantiationImpl
    extends CPPConstructedTypeImpl
    implements CPPTemplateInstantiation
{
    /**
     * Stays null until getTemplateActuals is first called; eIsSet treats null and empty alike as
     * unset.
     */
    protected EList<CPPTemplateParameterBinding> templateActuals;

    protected CPPTemplateInstantiationImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TEMPLATE_INSTANTIATION;
    }

    @Override
    public EList<CPPTemplateParameterBinding> getTemplateActuals( )
    {
        if ( templateActuals == null )
        {
            // A containment list makes this object the container of each binding added, so a
            // binding belongs to only one such list at a time.
            templateActuals = new EObjectContainmentEList<CPPTemplateParameterBinding>(
                CPPTemplateParameterBinding.class, this, 7 );
        }
        return templateActuals;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 7:
                // basicRemove takes the child out without sending the inverse update back, because
                // the caller is already handling the other end.
                return ( ( InternalEList<?> ) getTemplateActuals( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                return getTemplateActuals( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                // Clearing before addAll makes eSet a full replacement; for example, setting a
                // two-element collection over three existing bindings leaves exactly those two, in
                // the given order.
                getTemplateActuals( ).clear( );
                getTemplateActuals( ).addAll(
                    ( Collection<? extends CPPTemplateParameterBinding> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                getTemplateActuals( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                return templateActuals != null && !templateActuals.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPTemplateInstantiationImpl
