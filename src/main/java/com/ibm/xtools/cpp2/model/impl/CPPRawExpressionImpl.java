/*
 * Represents an expression held as raw text, with one optional string attribute at feature ID 4.
 * getText and setText work on the field directly, and setText sends a SET notification when
 * listeners are attached. The reflective eGet, eSet, eUnset and eIsSet methods send ID 4 to those
 * accessors and pass any other ID to the expression base class.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPRawExpression;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Raw Expression</b></em>'.
 */
public class CPPRawExpressionImpl
    extends CPPExpressionImpl
    implements CPPRawExpression
{
    /**
     * The default is null, so a new raw expression has no text and unsetting the feature restores
     * null.
     */
    protected static final String TEXT_EDEFAULT = null;

    protected String text = TEXT_EDEFAULT;

    protected CPPRawExpressionImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_RAW_EXPRESSION;
    }

    @Override
    public String getText( )
    {
        return text;
    }

    @Override
    public void setText( String newText )
    {
        String oldText = text;
        // The text is stored exactly as given. Nothing is trimmed or checked, and null is allowed.
        text = newText;
        // A notification is sent only when an adapter is listening, and it carries both the old
        // and the new text.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldText,
                text ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getText( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                // Any value that is not a String throws a ClassCastException here.
                setText( ( String ) newValue );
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
                setText( TEXT_EDEFAULT );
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
                // Because the default is null, an empty string counts as set and only null counts
                // as unset.
                return TEXT_EDEFAULT == null ? text != null
                    : !TEXT_EDEFAULT.equals( text );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy uses the base form and does not append the text.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (text: " );
        result.append( text );
        result.append( ')' );
        return result.toString( );
    }

} //CPPRawExpressionImpl
