/*
 * Models a C++ forward declaration that points at one user-defined type through a proxy-resolving,
 * non-containment reference held as feature 10. getType resolves and caches a proxy, while
 * basicGetType skips resolution. The reflective eGet, eSet, eUnset and eIsSet route feature 10 to
 * these methods and leave other IDs to the declaration superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Forward Declaration</b></em>'.
 */
public class CPPForwardDeclarationImpl
    extends CPPDeclarationImpl
    implements CPPForwardDeclaration
{
    protected CPPUserDefinedType type;

    protected CPPForwardDeclarationImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FORWARD_DECLARATION;
    }

    @Override
    public CPPUserDefinedType getType( )
    {
        // A proxy is swapped for the resolved type only if resolution produced another object.
        // Listeners then get a RESOLVE notification with feature 10, with the old proxy as the
        // previous value.
        if ( type != null && type.eIsProxy( ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
            type = ( CPPUserDefinedType ) eResolveProxy( oldType );
            if ( type != oldType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        10, oldType, type ) );
            }
        }
        return type;
    }

    public CPPUserDefinedType basicGetType( )
    {
        return type;
    }

    @Override
    public void setType( CPPUserDefinedType newType )
    {
        CPPUserDefinedType oldType = type;
        // Assignment does not affect where the type is contained; the forward declaration only
        // refers to it.
        type = newType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10, oldType,
                type ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                if ( resolve )
                    return getType( );
                return basicGetType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setType( ( CPPUserDefinedType ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                setType( ( CPPUserDefinedType ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                // Checks the raw field, so a proxy counts as set without being resolved.
                return type != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPForwardDeclarationImpl
