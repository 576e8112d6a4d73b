/*
 * Serves as the abstract base for data types built from another data type, holding that base type
 * as a plain reference under feature ID 6. getBasicType resolves a proxy on read and replaces the
 * stored field with the result. basicGetBasicType, and eGet with resolve false, return the stored
 * value unresolved. setBasicType stores the reference and notifies, without any inverse calls.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConstructedType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Constructed Type</b></em>'.
 */
public abstract class CPPConstructedTypeImpl
    extends CPPDataTypeImpl
    implements CPPConstructedType
{
    /**
     * May be a proxy until getBasicType resolves it.
     */
    protected CPPDataType basicType;

    protected CPPConstructedTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONSTRUCTED_TYPE;
    }

    @Override
    public CPPDataType getBasicType( )
    {
        // Resolution happens once per proxy: the field is overwritten, and a RESOLVE notification
        // is sent only when the resolved object differs from the proxy.
        if ( basicType != null && basicType.eIsProxy( ) )
        {
            InternalEObject oldBasicType = ( InternalEObject ) basicType;
            basicType = ( CPPDataType ) eResolveProxy( oldBasicType );
            if ( basicType != oldBasicType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldBasicType, basicType ) );
            }
        }
        return basicType;
    }

    public CPPDataType basicGetBasicType( )
    {
        return basicType;
    }

    @Override
    public void setBasicType( CPPDataType newBasicType )
    {
        CPPDataType oldBasicType = basicType;
        basicType = newBasicType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldBasicType, basicType ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                // resolve false skips proxy resolution and hands back whatever is stored.
                if ( resolve )
                    return getBasicType( );
                return basicGetBasicType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setBasicType( ( CPPDataType ) newValue );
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
                // Unsetting stores null, which is exactly what eIsSet tests for.
                setBasicType( ( CPPDataType ) null );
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
                return basicType != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPConstructedTypeImpl
