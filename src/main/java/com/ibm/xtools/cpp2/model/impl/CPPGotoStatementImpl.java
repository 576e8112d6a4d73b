/*
 * Holds the single label attribute of a goto statement model object. The typed accessors and EMF's
 * reflective eGet, eSet, eUnset and eIsSet all route feature ID 4 to the same label field, so
 * typed and reflective access stay consistent, and any other ID falls through to the statement
 * superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPGotoStatement;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Goto Statement</b></em>'.
 */
public class CPPGotoStatementImpl
    extends CPPStatementImpl
    implements CPPGotoStatement
{
    /**
     * A null default means that eIsSet cannot tell a label that was never set from one explicitly
     * set to null.
     */
    protected static final String LABEL_EDEFAULT = null;

    protected String label = LABEL_EDEFAULT;

    protected CPPGotoStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_GOTO_STATEMENT;
    }

    @Override
    public String getLabel( )
    {
        return label;
    }

    @Override
    public void setLabel( String newLabel )
    {
        // The old value is captured before assignment so listeners receive both the old and the
        // new label. The notification object is built only when eNotificationRequired reports
        // listeners, so with none attached a set costs one assignment.
        String oldLabel = label;
        label = newLabel;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldLabel,
                label ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getLabel( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setLabel( ( String ) newValue );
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
                setLabel( LABEL_EDEFAULT );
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
                // With the null default this reduces to label != null, so any non-null label
                // counts as set and eUnset makes it report unset again.
                return LABEL_EDEFAULT == null ? label != null
                    : !LABEL_EDEFAULT.equals( label );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the inherited form, without the label value.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (label: " );
        result.append( label );
        result.append( ')' );
        return result.toString( );
    }

} //CPPGotoStatementImpl
