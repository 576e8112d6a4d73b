/*
 * Models a C++ for loop by extending the while-loop object with two more expression references:
 * the initializer (feature 6) and the increment (feature 7). Each is proxy-resolving. The get
 * method resolves and caches a proxy, and the basicGet method returns the raw field. The
 * reflective switches handle IDs 6 and 7 and fall back to the superclass for every other ID, so
 * whatever the while-loop superclass holds is inherited unchanged.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>For Loop</b></em>'.
 */
public class CPPForLoopImpl
    extends CPPWhileLoopImpl
    implements CPPForLoop
{
    /**
     * Both references are non-containment. The setters just assign, so the expressions keep their
     * own container and may be proxies until resolved.
     */
    protected CPPExpression initializer;

    protected CPPExpression increment;

    protected CPPForLoopImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FOR_LOOP;
    }

    @Override
    public CPPExpression getInitializer( )
    {
        // The field is replaced only when eResolveProxy returns a different object, and then a
        // RESOLVE is raised with feature 6. The next call finds a non-proxy and does no work.
        if ( initializer != null && initializer.eIsProxy( ) )
        {
            InternalEObject oldInitializer = ( InternalEObject ) initializer;
            initializer = ( CPPExpression ) eResolveProxy( oldInitializer );
            if ( initializer != oldInitializer )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldInitializer, initializer ) );
            }
        }
        return initializer;
    }

    public CPPExpression basicGetInitializer( )
    {
        return initializer;
    }

    @Override
    public void setInitializer( CPPExpression newInitializer )
    {
        // There is no check for an unchanged value: listeners get a SET with feature 6 even when
        // the same expression is set again.
        CPPExpression oldInitializer = initializer;
        initializer = newInitializer;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldInitializer, initializer ) );
    }

    @Override
    public CPPExpression getIncrement( )
    {
        // Same lazy resolution as getInitializer, reported with feature 7.
        if ( increment != null && increment.eIsProxy( ) )
        {
            InternalEObject oldIncrement = ( InternalEObject ) increment;
            increment = ( CPPExpression ) eResolveProxy( oldIncrement );
            if ( increment != oldIncrement )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        7, oldIncrement, increment ) );
            }
        }
        return increment;
    }

    public CPPExpression basicGetIncrement( )
    {
        return increment;
    }

    @Override
    public void setIncrement( CPPExpression newIncrement )
    {
        CPPExpression oldIncrement = increment;
        increment = newIncrement;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldIncrement, increment ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                // The resolve flag chooses between the resolving getters and the raw basicGet
                // methods, so a reflective read with resolve set to false never triggers a proxy
                // lookup.
                if ( resolve )
                    return getInitializer( );
                return basicGetInitializer( );
            case 7:
                if ( resolve )
                    return getIncrement( );
                return basicGetIncrement( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setInitializer( ( CPPExpression ) newValue );
                return;
            case 7:
                setIncrement( ( CPPExpression ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 6:
                // Unsetting stores null for either reference, after which eIsSet is false for it.
                setInitializer( ( CPPExpression ) null );
                return;
            case 7:
                setIncrement( ( CPPExpression ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 6:
                // Set means a non-null raw field, so a still-unresolved proxy counts as set.
                return initializer != null;
            case 7:
                return increment != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPForLoopImpl
