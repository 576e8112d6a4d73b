/*
 * Adds a single string type text, feature 6, to a CPPDataTypeImpl model element. setType fires a
 * SET notification when listeners are present. eGet, eSet, eUnset and eIsSet handle ID 6 and pass
 * every other ID to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPNativeType;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Native Type</b></em>'.
 */
public class CPPNativeTypeImpl
    extends CPPDataTypeImpl
    implements CPPNativeType
{
    /**
     * Null default, so eUnset stores null and eIsSet is just a null check.
     */
    protected static final String TYPE_EDEFAULT = null;

    protected String type = TYPE_EDEFAULT;

    protected CPPNativeTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_NATIVE_TYPE;
    }

    @Override
    public String getType( )
    {
        return type;
    }

    @Override
    public void setType( String newType )
    {
        String oldType = type;
        type = newType;
        // The notification uses ID 6, the same ID the reflective switches use.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6, oldType,
                type ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                return getType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                // A non-String value fails the cast with ClassCastException before the field
                // changes.
                setType( ( String ) newValue );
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
                setType( TYPE_EDEFAULT );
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
                // After setType("int") this returns true, and after eUnset(6) it returns false
                // again.
                return TYPE_EDEFAULT == null ? type != null
                    : !TYPE_EDEFAULT.equals( type );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints without the type value.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (type: " );
        result.append( type );
        result.append( ')' );
        return result.toString( );
    }

} //CPPNativeTypeImpl
