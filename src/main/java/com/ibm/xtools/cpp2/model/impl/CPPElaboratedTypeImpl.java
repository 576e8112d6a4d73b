/*
 * Adds an elaborated-type kind, feature 6, to a data type, stored as an enum constant that falls
 * back to CLASS when given null. Typed and reflective access share the setter, which notifies
 * listeners. eIsSet treats the default kind as unset.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPElaboratedTypeKind;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Elaborated Type</b></em>'.
 */
public class CPPElaboratedTypeImpl
    extends CPPDataTypeImpl
    implements CPPElaboratedType
{
    protected static final CPPElaboratedTypeKind KIND_EDEFAULT = CPPElaboratedTypeKind.CLASS;

    protected CPPElaboratedTypeKind kind = KIND_EDEFAULT;

    protected CPPElaboratedTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_ELABORATED_TYPE;
    }

    @Override
    public CPPElaboratedTypeKind getKind( )
    {
        return kind;
    }

    @Override
    public void setKind( CPPElaboratedTypeKind newKind )
    {
        CPPElaboratedTypeKind oldKind = kind;
        // Passing null stores CLASS, so this setter never stores null, and listeners then see
        // CLASS as the new value.
        kind = newKind == null ? KIND_EDEFAULT : newKind;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6, oldKind,
                kind ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                // Returns the enum constant itself; the resolve and coreType flags make no
                // difference here.
                return getKind( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setKind( ( CPPElaboratedTypeKind ) newValue );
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
                // Unsetting restores CLASS rather than null.
                setKind( KIND_EDEFAULT );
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
                // Identity comparison suffices for enum constants; an explicitly set CLASS cannot
                // be told apart from the default, so it reads as not set.
                return kind != KIND_EDEFAULT;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Proxies print only the inherited text, without the kind.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (kind: " );
        result.append( kind );
        result.append( ')' );
        return result.toString( );
    }

} //CPPElaboratedTypeImpl
