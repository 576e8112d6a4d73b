/*
 * Expression node with three independent expression references, condition, true_ and false_, under
 * feature IDs 4, 5 and 6. Each follows the same pattern: a getter that lazily resolves a proxy and
 * caches the result, a basicGet that returns the stored value untouched, and a setter that
 * notifies listeners. The reflective methods map each ID onto that trio, so eGet honours its
 * resolve flag and eUnset writes null through the setter. Nothing ties the three together, so any
 * one can be null while the others are set.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTernary;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Ternary</b></em>'.
 */
public class CPPTernaryImpl
    extends CPPExpressionImpl
    implements CPPTernary
{
    protected CPPExpression condition;

    /**
     * The trailing underscore keeps the field name clear of the Java keyword true; false_ below
     * does the same.
     */
    protected CPPExpression true_;

    protected CPPExpression false_;

    protected CPPTernaryImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TERNARY;
    }

    @Override
    public CPPExpression getCondition( )
    {
        if ( condition != null && condition.eIsProxy( ) )
        {
            InternalEObject oldCondition = ( InternalEObject ) condition;
            // A successful resolution replaces the proxy in the field and is announced with a
            // RESOLVE notification; a failed one leaves the proxy for the next call.
            condition = ( CPPExpression ) eResolveProxy( oldCondition );
            if ( condition != oldCondition )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldCondition, condition ) );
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
        // The old value is captured before the write so the SET notification can report both
        // sides.
        CPPExpression oldCondition = condition;
        condition = newCondition;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldCondition, condition ) );
    }

    @Override
    public CPPExpression getTrue( )
    {
        if ( true_ != null && true_.eIsProxy( ) )
        {
            InternalEObject oldTrue = ( InternalEObject ) true_;
            // Same resolve-and-cache step as for the condition, reported under ID 5.
            true_ = ( CPPExpression ) eResolveProxy( oldTrue );
            if ( true_ != oldTrue )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        5, oldTrue, true_ ) );
            }
        }
        return true_;
    }

    public CPPExpression basicGetTrue( )
    {
        return true_;
    }

    @Override
    public void setTrue( CPPExpression newTrue )
    {
        CPPExpression oldTrue = true_;
        true_ = newTrue;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5, oldTrue,
                true_ ) );
    }

    @Override
    public CPPExpression getFalse( )
    {
        if ( false_ != null && false_.eIsProxy( ) )
        {
            InternalEObject oldFalse = ( InternalEObject ) false_;
            // Same resolve-and-cache step, reported under ID 6.
            false_ = ( CPPExpression ) eResolveProxy( oldFalse );
            if ( false_ != oldFalse )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldFalse, false_ ) );
            }
        }
        return false_;
    }

    public CPPExpression basicGetFalse( )
    {
        return false_;
    }

    @Override
    public void setFalse( CPPExpression newFalse )
    {
        CPPExpression oldFalse = false_;
        false_ = newFalse;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6, oldFalse,
                false_ ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                // With resolve false, proxy resolution is skipped and the result may be a proxy.
                if ( resolve )
                    return getCondition( );
                return basicGetCondition( );
            case 5:
                if ( resolve )
                    return getTrue( );
                return basicGetTrue( );
            case 6:
                if ( resolve )
                    return getFalse( );
                return basicGetFalse( );
        }
        // IDs other than 4, 5 and 6 are handled by the expression superclass.
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                // newValue must be a CPPExpression or null; any other type fails with
                // ClassCastException before the field changes.
                setCondition( ( CPPExpression ) newValue );
                return;
            case 5:
                setTrue( ( CPPExpression ) newValue );
                return;
            case 6:
                setFalse( ( CPPExpression ) newValue );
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
                // Each unset stores null through the matching setter, so it still notifies.
                setCondition( ( CPPExpression ) null );
                return;
            case 5:
                setTrue( ( CPPExpression ) null );
                return;
            case 6:
                setFalse( ( CPPExpression ) null );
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
                // A reference counts as set whenever it is non-null, proxy or not.
                return condition != null;
            case 5:
                return true_ != null;
            case 6:
                return false_ != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPTernaryImpl
