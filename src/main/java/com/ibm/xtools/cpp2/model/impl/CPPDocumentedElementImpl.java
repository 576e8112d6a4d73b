/*
 * Abstract EMF base that gives each subclass two optional strings: header documentation as feature
 * 0 and body documentation as feature 1. Typed setters record the old value and notify adapters,
 * and the reflective methods dispatch on the feature number to the same accessors, deferring to
 * EObjectImpl for any other number. toString appends both strings. Both strings default to null,
 * which is also what unsetting restores.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDocumentedElement;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Documented Element</b></em>'.
 */
public abstract class CPPDocumentedElementImpl
    extends EObjectImpl
    implements CPPDocumentedElement
{
    /**
     * A null default means an unset string is null rather than empty; eUnset writes this value
     * back.
     */
    protected static final String HEADER_DOCUMENTATION_EDEFAULT = null;

    protected String headerDocumentation = HEADER_DOCUMENTATION_EDEFAULT;

    protected static final String BODY_DOCUMENTATION_EDEFAULT = null;

    protected String bodyDocumentation = BODY_DOCUMENTATION_EDEFAULT;

    protected CPPDocumentedElementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_DOCUMENTED_ELEMENT;
    }

    @Override
    public String getHeaderDocumentation( )
    {
        return headerDocumentation;
    }

    @Override
    public void setHeaderDocumentation( String newHeaderDocumentation )
    {
        // The previous value is kept so the notification reports both old and new; the
        // notification is only built when adapters listen.
        String oldHeaderDocumentation = headerDocumentation;
        headerDocumentation = newHeaderDocumentation;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 0,
                oldHeaderDocumentation, headerDocumentation ) );
    }

    @Override
    public String getBodyDocumentation( )
    {
        return bodyDocumentation;
    }

    @Override
    public void setBodyDocumentation( String newBodyDocumentation )
    {
        String oldBodyDocumentation = bodyDocumentation;
        bodyDocumentation = newBodyDocumentation;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 1,
                oldBodyDocumentation, bodyDocumentation ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            // These feature numbers must match those used in the setters' notifications, 0 for
            // header and 1 for body.
            case 0:
                return getHeaderDocumentation( );
            case 1:
                return getBodyDocumentation( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 0:
                setHeaderDocumentation( ( String ) newValue );
                return;
            case 1:
                setBodyDocumentation( ( String ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 0:
                // Unsetting goes through the setter so listeners see the change back to null.
                setHeaderDocumentation( HEADER_DOCUMENTATION_EDEFAULT );
                return;
            case 1:
                setBodyDocumentation( BODY_DOCUMENTATION_EDEFAULT );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 0:
                // Because the default is null, this reduces to a null check: an empty string
                // counts as set, and only null counts as unset.
                return HEADER_DOCUMENTATION_EDEFAULT == null
                    ? headerDocumentation != null
                    : !HEADER_DOCUMENTATION_EDEFAULT
                        .equals( headerDocumentation );
            case 1:
                return BODY_DOCUMENTATION_EDEFAULT == null
                    ? bodyDocumentation != null
                    : !BODY_DOCUMENTATION_EDEFAULT.equals( bodyDocumentation );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // An unresolved proxy prints only the inherited description, skipping its field values.
        if ( eIsProxy( ) )
            return super.toString( );

        // For example, with only body documentation set to text, the output ends with
        // (headerDocumentation: null, bodyDocumentation: text).
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (headerDocumentation: " );
        result.append( headerDocumentation );
        result.append( ", bodyDocumentation: " );
        result.append( bodyDocumentation );
        result.append( ')' );
        return result.toString( );
    }

} //CPPDocumentedElementImpl
