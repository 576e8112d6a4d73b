/*
 * Implements the EMF model object for a C++ using declaration, whose only own state is the target
 * name string stored under feature ID 10. setTargetName notifies attached adapters. eGet, eSet,
 * eUnset and eIsSet dispatch ID 10 to that field and pass other IDs up to CPPDeclarationImpl. The
 * target is a plain string, not a model reference, so nothing is resolved or contained.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPUsingDeclaration;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Using Declaration</b></em>'.
 */
public class CPPUsingDeclarationImpl
    extends CPPDeclarationImpl
    implements CPPUsingDeclaration
{
    /**
     * Null default, so eIsSet reports the target as set only when targetName is non-null.
     */
    protected static final String TARGET_NAME_EDEFAULT = null;

    protected String targetName = TARGET_NAME_EDEFAULT;

    protected CPPUsingDeclarationImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_USING_DECLARATION;
    }

    @Override
    public String getTargetName( )
    {
        return targetName;
    }

    @Override
    public void setTargetName( String newTargetName )
    {
        // The old name is captured before assignment so the SET notification can carry both the
        // previous and the new name.
        String oldTargetName = targetName;
        targetName = newTargetName;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldTargetName, targetName ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getTargetName( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                // The cast accepts a String or null; another type throws ClassCastException.
                setTargetName( ( String ) newValue );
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
                // Unsetting goes through the setter, so adapters receive a notification for the
                // reset to null.
                setTargetName( TARGET_NAME_EDEFAULT );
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
                return TARGET_NAME_EDEFAULT == null ? targetName != null
                    : !TARGET_NAME_EDEFAULT.equals( targetName );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy's fields are not loaded, so only the inherited description is returned.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (targetName: " );
        result.append( targetName );
        result.append( ')' );
        return result.toString( );
    }

} //CPPUsingDeclarationImpl
