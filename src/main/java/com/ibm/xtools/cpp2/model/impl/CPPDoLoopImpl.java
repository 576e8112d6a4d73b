/*
 * Holds the body statement and condition expression of a do loop as two EMF references, with
 * features 4 and 5 reached either through typed accessors or through reflective eGet, eSet, eUnset
 * and eIsSet. The reflective methods dispatch on the feature number and fall back to the
 * superclass for any other number. Getters resolve proxies lazily and replace the stored reference
 * with the resolved object, while the basicGet variants return the raw field. Setters and
 * resolution both notify listeners only when some adapter requires it.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDoLoop;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Do Loop</b></em>'.
 */
public class CPPDoLoopImpl
    extends CPPStatementImpl
    implements CPPDoLoop
{
    protected CPPStatement body;

    protected CPPExpression condition;

    protected CPPDoLoopImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_DO_LOOP;
    }

    @Override
    public CPPStatement getBody( )
    {
        // A proxy stands in for an object held elsewhere; resolving it here swaps the field in
        // place so later calls skip resolution, and listeners get a RESOLVE event rather than a
        // SET event because the logical value did not change.
        if ( body != null && body.eIsProxy( ) )
        {
            InternalEObject oldBody = ( InternalEObject ) body;
            body = ( CPPStatement ) eResolveProxy( oldBody );
            // If resolution fails EMF hands back the same proxy, so no event is sent.
            if ( body != oldBody )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldBody, body ) );
            }
        }
        return body;
    }

    /**
     * Returns the stored body without resolving, so a proxy may come back; eGet uses this when
     * resolve is false.
     */
    public CPPStatement basicGetBody( )
    {
        return body;
    }

    @Override
    public void setBody( CPPStatement newBody )
    {
        // The old value is captured before the write so the SET notification carries both values;
        // no containment or inverse bookkeeping is done.
        CPPStatement oldBody = body;
        body = newBody;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldBody,
                body ) );
    }

    @Override
    public CPPExpression getCondition( )
    {
        if ( condition != null && condition.eIsProxy( ) )
        {
            InternalEObject oldCondition = ( InternalEObject ) condition;
            condition = ( CPPExpression ) eResolveProxy( oldCondition );
            if ( condition != oldCondition )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        5, oldCondition, condition ) );
            }
        }
        return condition;
    }

    public CPPExpression basicGetCondition( )
    {
        return condition;
    }

    @Override
    public void setCondition( CPPExpression newCondition )
    {
        CPPExpression oldCondition = condition;
        condition = newCondition;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldCondition, condition ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                // The resolve flag chooses between the proxy-resolving getters and the raw fields.
                if ( resolve )
                    return getBody( );
                return basicGetBody( );
            case 5:
                if ( resolve )
                    return getCondition( );
                return basicGetCondition( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setBody( ( CPPStatement ) newValue );
                return;
            case 5:
                setCondition( ( CPPExpression ) newValue );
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
                setBody( ( CPPStatement ) null );
                return;
            case 5:
                setCondition( ( CPPExpression ) null );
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
                // Set means non-null, since these references have no default value.
                return body != null;
            case 5:
                return condition != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPDoLoopImpl
