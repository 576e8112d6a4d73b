/*
 * Models a constructor as a function with three extra owned parts: base initializers (feature 36),
 * part initializers (feature 37) and a single raw initializer of user code (feature 38). Both
 * lists are containment lists created on first access. setRawInitializer detaches the old raw
 * initializer, attaches the new one and dispatches the collected notifications at once. The
 * reflective switches and eInverseRemove use the same three IDs and pass every other ID to the
 * function base class.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPUserCode;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Constructor</b></em>'.
 */
public class CPPConstructorImpl
    extends CPPFunctionImpl
    implements CPPConstructor
{
    /**
     * Null until getBaseInitializers runs; eIsSet treats null and empty alike, and the part
     * initializers list follows the same rule.
     */
    protected EList<CPPBaseInitializer> baseInitializers;

    protected EList<CPPPartInitializer> partInitializers;

    /**
     * Contained single value; change it through setRawInitializer so its container link follows.
     */
    protected CPPUserCode rawInitializer;

    protected CPPConstructorImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONSTRUCTOR;
    }

    @Override
    public EList<CPPBaseInitializer> getBaseInitializers( )
    {
        if ( baseInitializers == null )
        {
            // The 36 here must equal the case labels below, since the list reports changes and
            // inverse removals under this ID; 37 plays the same role for part initializers.
            baseInitializers = new EObjectContainmentEList<CPPBaseInitializer>(
                CPPBaseInitializer.class, this, 36 );
        }
        return baseInitializers;
    }

    @Override
    public EList<CPPPartInitializer> getPartInitializers( )
    {
        if ( partInitializers == null )
        {
            partInitializers = new EObjectContainmentEList<CPPPartInitializer>(
                CPPPartInitializer.class, this, 37 );
        }
        return partInitializers;
    }

    @Override
    public CPPUserCode getRawInitializer( )
    {
        return rawInitializer;
    }

    /**
     * Low-level store used by setRawInitializer and eInverseRemove. It writes the field and
     * appends a SET notification to msgs, starting a new chain if msgs is null. It makes no
     * inverse calls and does not dispatch.
     */
    public NotificationChain basicSetRawInitializer(
        CPPUserCode newRawInitializer, NotificationChain msgs )
    {
        CPPUserCode oldRawInitializer = rawInitializer;
        rawInitializer = newRawInitializer;
        if ( eNotificationRequired( ) )
        {
            ENotificationImpl notification = new ENotificationImpl( this,
                Notification.SET, 38, oldRawInitializer, newRawInitializer );
            if ( msgs == null )
                msgs = notification;
            else
                msgs.add( notification );
        }
        return msgs;
    }

    @Override
    public void setRawInitializer( CPPUserCode newRawInitializer )
    {
        // Identity check: passing the current object skips all inverse calls and sends only a SET
        // notification with equal old and new values.
        if ( newRawInitializer != rawInitializer )
        {
            NotificationChain msgs = null;
            // The old initializer is released before the new one is attached, and both steps add
            // to the same notification chain.
            if ( rawInitializer != null )
                msgs = ( ( InternalEObject ) rawInitializer ).eInverseRemove(
                    this, EOPPOSITE_FEATURE_BASE - 38, null, msgs );
            if ( newRawInitializer != null )
                msgs = ( ( InternalEObject ) newRawInitializer ).eInverseAdd(
                    this, EOPPOSITE_FEATURE_BASE - 38, null, msgs );
            msgs = basicSetRawInitializer( newRawInitializer, msgs );
            // Dispatching once, after basicSetRawInitializer, sends every notification from the
            // release, the attach and the store in one batch.
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 38,
                newRawInitializer, newRawInitializer ) );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 36:
                // When an initializer is moved into another container, it is taken out of the
                // matching list directly, without a call back.
                return ( ( InternalEList<?> ) getBaseInitializers( ) )
                    .basicRemove( otherEnd, msgs );
            case 37:
                return ( ( InternalEList<?> ) getPartInitializers( ) )
                    .basicRemove( otherEnd, msgs );
            case 38:
                // Only the field is cleared here, because the departing raw initializer is already
                // being linked elsewhere.
                return basicSetRawInitializer( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 36:
                return getBaseInitializers( );
            case 37:
                return getPartInitializers( );
            case 38:
                return getRawInitializer( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 36:
                // Replacement semantics: each list is emptied and refilled from newValue, so eSet
                // with an empty collection has the same effect as eUnset.
                getBaseInitializers( ).clear( );
                getBaseInitializers( ).addAll(
                    ( Collection<? extends CPPBaseInitializer> ) newValue );
                return;
            case 37:
                getPartInitializers( ).clear( );
                getPartInitializers( ).addAll(
                    ( Collection<? extends CPPPartInitializer> ) newValue );
                return;
            case 38:
                setRawInitializer( ( CPPUserCode ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 36:
                getBaseInitializers( ).clear( );
                return;
            case 37:
                getPartInitializers( ).clear( );
                return;
            case 38:
                setRawInitializer( ( CPPUserCode ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 36:
                return baseInitializers != null && !baseInitializers.isEmpty( );
            case 37:
                return partInitializers != null && !partInitializers.isEmpty( );
            case 38:
                return rawInitializer != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPConstructorImpl
