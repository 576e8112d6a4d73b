/*
 * Expression node holding a single nullable string attribute. The attribute can be read and
 * written through its typed getter and setter, or through EMF's reflective eGet, eSet, eUnset and
 * eIsSet. Those reflective methods send feature ID 4 to the attribute and pass every other ID to
 * the superclass. The setter is the only write path, so reflective writes and unsets raise the
 * same SET notification as a direct call.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>String Literal</b></em>'.
 */
public class CPPStringLiteralImpl
    extends CPPExpressionImpl
    implements CPPStringLiteral
{
    /**
     * The default is null, so a literal that was unset looks the same as one that was never
     * assigned.
     */
    protected static final String STRING_EDEFAULT = null;

    protected String string = STRING_EDEFAULT;

    protected CPPStringLiteralImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_STRING_LITERAL;
    }

    @Override
    public String getString( )
    {
        return string;
    }

    @Override
    public void setString( String newString )
    {
        // The old value is kept so listeners see both sides of the change; the notification object
        // is built only when eNotificationRequired reports that one is needed.
        String oldString = string;
        string = newString;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldString, string ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getString( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setString( ( String ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 4:
                setString( STRING_EDEFAULT );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 4:
                // With a null default this reduces to string != null; for example after
                // setString("abc") it is true, and after eUnset(4) it is false again.
                return STRING_EDEFAULT == null ? string != null
                    : !STRING_EDEFAULT.equals( string );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (string: " );
        result.append( string );
        result.append( ')' );
        return result.toString( );
    }

} //CPPStringLiteralImpl
