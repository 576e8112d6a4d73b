package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPragma;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Pragma</b></em>'.
 */
public class CPPPragmaImpl
    extends CPPDeclarationImpl
    implements CPPPragma
{
    protected static final String DIRECTIVE_EDEFAULT = null;

    protected String directive = DIRECTIVE_EDEFAULT;

    protected CPPPragmaImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_PRAGMA;
    }

    @Override
    public String getDirective( )
    {
        return directive;
    }

    @Override
    public void setDirective( String newDirective )
    {
        String oldDirective = directive;
        directive = newDirective;
        // The old and new values are captured before this check, so listeners get both even when
        // they are equal.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldDirective, directive ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getDirective( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                // A value that is not a String fails here with a ClassCastException.
                setDirective( ( String ) newValue );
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
                setDirective( DIRECTIVE_EDEFAULT );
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
                // Because the default is null, this reduces to directive != null, so even an empty
                // string counts as set.
                return DIRECTIVE_EDEFAULT == null ? directive != null
                    : !DIRECTIVE_EDEFAULT.equals( directive );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the base form because its attribute values are not loaded.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (directive: " );
        result.append( directive );
        result.append( ')' );
        return result.toString( );
    }

} //CPPPragmaImpl
