/*
 * Represents a return statement that holds an optional expression through a plain, non-containment
 * reference at feature ID 4. getValue resolves a proxy on demand and writes the resolved object
 * back into the field, while basicGetValue returns the field exactly as stored. The reflective
 * eGet uses its resolve flag to choose between the two. eSet, eUnset and eIsSet handle ID 4 and
 * pass other IDs to the statement base class.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPReturn;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Return</b></em>'.
 */
public class CPPReturnImpl
    extends CPPStatementImpl
    implements CPPReturn
{
    /**
     * A null value means a return with no expression.
     */
    protected CPPExpression value;

    protected CPPReturnImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_RETURN;
    }

    @Override
    public CPPExpression getValue( )
    {
        // Only a proxy is resolved. The resolved object replaces the field, so later calls skip
        // resolution.
        if ( value != null && value.eIsProxy( ) )
        {
            InternalEObject oldValue = ( InternalEObject ) value;
            value = ( CPPExpression ) eResolveProxy( oldValue );
            // A RESOLVE notification is sent only when resolution produced a different object.
            if ( value != oldValue )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldValue, value ) );
            }
        }
        return value;
    }

    /**
     * Returns the stored value without resolving, so the result may still be a proxy.
     */
    public CPPExpression basicGetValue( )
    {
        return value;
    }

    @Override
    public void setValue( CPPExpression newValue )
    {
        CPPExpression oldValue = value;
        // Plain assignment with no inverse update. The expression is not contained, so its own
        // container does not change.
        value = newValue;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldValue,
                value ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                // With resolve true, callers get the resolved object. With resolve false, they get
                // whatever is stored, proxy or not.
                if ( resolve )
                    return getValue( );
                return basicGetValue( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setValue( ( CPPExpression ) newValue );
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
                // The cast chooses the CPPExpression overload for the null argument.
                setValue( ( CPPExpression ) null );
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
                // Checks the raw field without resolving, so an unresolved proxy counts as set.
                return value != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPReturnImpl
