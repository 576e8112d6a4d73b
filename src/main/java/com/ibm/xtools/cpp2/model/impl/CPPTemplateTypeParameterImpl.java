/*
 * Template type parameter node that adds one reference, its default data type, with feature ID 6.
 * The reference may be a proxy: getDefaultType resolves and caches it, basicGetDefaultType returns
 * it raw, and eGet chooses between them by its resolve flag. Every write, typed or reflective,
 * goes through setDefaultType, so each one raises a SET notification.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Template Type Parameter</b></em>'.
 */
public class CPPTemplateTypeParameterImpl
    extends CPPTemplateParameterImpl
    implements CPPTemplateTypeParameter
{
    /**
     * Null means the parameter has no default type; a non-null value may still be an unresolved
     * proxy.
     */
    protected CPPDataType defaultType;

    protected CPPTemplateTypeParameterImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TEMPLATE_TYPE_PARAMETER;
    }

    @Override
    public CPPDataType getDefaultType( )
    {
        if ( defaultType != null && defaultType.eIsProxy( ) )
        {
            InternalEObject oldDefaultType = ( InternalEObject ) defaultType;
            // If the resolved object differs from the proxy, it replaces the proxy in the field
            // and a RESOLVE notification reports the swap; if resolution fails, the same proxy
            // comes back and no notification is sent.
            defaultType = ( CPPDataType ) eResolveProxy( oldDefaultType );
            if ( defaultType != oldDefaultType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldDefaultType, defaultType ) );
            }
        }
        return defaultType;
    }

    public CPPDataType basicGetDefaultType( )
    {
        return defaultType;
    }

    @Override
    public void setDefaultType( CPPDataType newDefaultType )
    {
        CPPDataType oldDefaultType = defaultType;
        defaultType = newDefaultType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldDefaultType, defaultType ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                if ( resolve )
                    return getDefaultType( );
                // With resolve false no proxy resolution runs, and the stored value is returned
                // whether or not it is a proxy.
                return basicGetDefaultType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setDefaultType( ( CPPDataType ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 6:
                setDefaultType( ( CPPDataType ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 6:
                // Set means non-null, so a stored proxy counts as set even if it cannot be
                // resolved.
                return defaultType != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPTemplateTypeParameterImpl
