/*
 * Models a conditional construct with an owned statement body (feature ID 4) and a proxy-resolving
 * reference to a condition expression (feature ID 5). setBody keeps containment in step: it
 * detaches the old body, attaches the new one and stores it through basicSetBody. All the gathered
 * notifications are then dispatched together at the end. getCondition swaps an unresolved proxy
 * for the real object on read. basicGetCondition, and eGet with resolve false, return the stored
 * value as is.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Conditional</b></em>'.
 */
public class CPPConditionalImpl
    extends CPPNodeImpl
    implements CPPConditional
{
    /**
     * Contained child; changes go through setBody so the body's container link stays consistent.
     */
    protected CPPStatement body;

    /**
     * May hold an unresolved proxy until getCondition is called.
     */
    protected CPPExpression condition;

    protected CPPConditionalImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONDITIONAL;
    }

    @Override
    public CPPStatement getBody( )
    {
        return body;
    }

    /**
     * Only stores the field and queues a SET notification onto msgs, creating the chain when msgs
     * is null. The caller must do the inverse bookkeeping and dispatch the returned chain.
     */
    public NotificationChain basicSetBody( CPPStatement newBody,
        NotificationChain msgs )
    {
        CPPStatement oldBody = body;
        body = newBody;
        if ( eNotificationRequired( ) )
        {
            ENotificationImpl notification = new ENotificationImpl( this,
                Notification.SET, 4, oldBody, newBody );
            if ( msgs == null )
                msgs = notification;
            else
                msgs.add( notification );
        }
        return msgs;
    }

    @Override
    public void setBody( CPPStatement newBody )
    {
        if ( newBody != body )
        {
            NotificationChain msgs = null;
            // The offset from EOPPOSITE_FEATURE_BASE identifies feature 4 from the container's
            // side. The old body is detached first so it no longer names this object as its
            // container.
            if ( body != null )
                msgs = ( ( InternalEObject ) body ).eInverseRemove( this,
                    EOPPOSITE_FEATURE_BASE - 4, null, msgs );
            // The new body is attached before this object records it, and the notification from
            // that step joins the same chain.
            if ( newBody != null )
                msgs = ( ( InternalEObject ) newBody ).eInverseAdd( this,
                    EOPPOSITE_FEATURE_BASE - 4, null, msgs );
            msgs = basicSetBody( newBody, msgs );
            // One dispatch sends all queued notifications after every link is updated. Setting the
            // same body again still sends a SET notification whose old and new values are equal.
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, newBody,
                newBody ) );
    }

    @Override
    public CPPExpression getCondition( )
    {
        // A proxy is resolved once and the field is overwritten with the result, so later reads
        // skip resolution. A RESOLVE notification goes out only if resolution produced a different
        // object.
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
        // Plain reference assignment: unlike setBody, no inverse calls are made, and the
        // expression's container is untouched.
        condition = newCondition;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldCondition, condition ) );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                // Called when the body is moved to another container; only the field is cleared,
                // without calling back into the body.
                return basicSetBody( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getBody( );
            case 5:
                // resolve false lets callers see a proxy without triggering resolution.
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
                // The body counts as set exactly when its field is non-null; the field is read
                // directly, not through the getter.
                return body != null;
            case 5:
                return condition != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPConditionalImpl
