/*
 * Case label statement holding one reference to a CPPExpression under feature ID 4. Typed access
 * goes through getExpression, which resolves a proxy on first read, and setExpression, which
 * stores the new value and fires a SET notification. EMF's reflective eGet, eSet, eUnset and
 * eIsSet send feature 4 to those same methods and pass every other ID to CPPStatementImpl.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Case Label</b></em>'.
 */
public class CPPCaseLabelImpl
    extends CPPStatementImpl
    implements CPPCaseLabel
{
    /**
     * Held as a plain reference: setExpression only assigns the field, so this label never becomes
     * the expression's container. Null means the label has no expression.
     */
    protected CPPExpression expression;

    protected CPPCaseLabelImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CASE_LABEL;
    }

    @Override
    public CPPExpression getExpression( )
    {
        // If the stored object is an unresolved proxy, it is replaced in place by the resolved
        // object. When resolution fails, eResolveProxy returns the proxy itself, the identity
        // check below stays false, and no RESOLVE notification is sent.
        if ( expression != null && expression.eIsProxy( ) )
        {
            InternalEObject oldExpression = ( InternalEObject ) expression;
            expression = ( CPPExpression ) eResolveProxy( oldExpression );
            if ( expression != oldExpression )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldExpression, expression ) );
            }
        }
        return expression;
    }

    /**
     * Returns the field without proxy resolution; eGet uses it when called with resolve set to
     * false, so the result may still be a proxy.
     */
    public CPPExpression basicGetExpression( )
    {
        return expression;
    }

    @Override
    public void setExpression( CPPExpression newExpression )
    {
        CPPExpression oldExpression = expression;
        expression = newExpression;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldExpression, expression ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                if ( resolve )
                    return getExpression( );
                return basicGetExpression( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setExpression( ( CPPExpression ) newValue );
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
                setExpression( ( CPPExpression ) null );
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
                return expression != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPCaseLabelImpl
