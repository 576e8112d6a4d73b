/*
 * Represents a qualified type that adds one optional string attribute, memberName, at feature ID
 * 7, on top of the constructed-type base. The accessors read and write the field, and the setter
 * sends a SET notification when listeners are attached. The reflective eGet, eSet, eUnset and
 * eIsSet methods route ID 7 to those accessors and hand any other ID to the superclass, so IDs
 * below 7 belong to inherited features.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Qualified Type</b></em>'.
 */
public class CPPQualifiedTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPQualifiedType
{
    /**
     * The default is null, so a new qualified type has no member name until one is set.
     */
    protected static final String MEMBER_NAME_EDEFAULT = null;

    protected String memberName = MEMBER_NAME_EDEFAULT;

    protected CPPQualifiedTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_QUALIFIED_TYPE;
    }

    @Override
    public String getMemberName( )
    {
        return memberName;
    }

    @Override
    public void setMemberName( String newMemberName )
    {
        String oldMemberName = memberName;
        // Null is accepted, and storing it is how the feature is cleared.
        memberName = newMemberName;
        // Listeners get the old and new names even when they are equal.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldMemberName, memberName ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                return getMemberName( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                // A value that is not a String fails with a ClassCastException.
                setMemberName( ( String ) newValue );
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
                setMemberName( MEMBER_NAME_EDEFAULT );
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
                // With a null default this is just memberName != null, so an empty string still
                // counts as set.
                return MEMBER_NAME_EDEFAULT == null ? memberName != null
                    : !MEMBER_NAME_EDEFAULT.equals( memberName );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the base form.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (memberName: " );
        result.append( memberName );
        result.append( ')' );
        return result.toString( );
    }

} //CPPQualifiedTypeImpl
