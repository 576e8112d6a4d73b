/*
 * EMF implementation of a base-class initializer. It holds a reference to the base data type
 * (feature 4) and a list of argument expressions (feature 5). The base may be a proxy: getBase
 * resolves it lazily on read and stores the result back in the field, while basicGetBase returns
 * it untouched, and eGet chooses between the two from its resolve argument. The actuals list is
 * created on first access, which is why eIsSet checks for null before it checks for emptiness.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>Base Initializer</b></em>'.
 */
public class CPPBaseInitializerImpl
    extends CPPNodeImpl
    implements CPPBaseInitializer
{
    /**
     * A plain reference that may still be a proxy until getBase resolves it.
     */
    protected CPPDataType base;

    /**
     * Stays null until getActuals is first called; the other methods in this class reach the list
     * through getActuals, except eIsSet, which reads the field directly.
     */
    protected EList<CPPExpression> actuals;

    protected CPPBaseInitializerImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_BASE_INITIALIZER;
    }

    @Override
    public CPPDataType getBase( )
    {
        // Resolution runs only for proxies, and the resolved object replaces the field so later
        // reads skip the lookup. A RESOLVE notification is sent only when resolution returned a
        // different object and some listener is attached.
        if ( base != null && base.eIsProxy( ) )
        {
            InternalEObject oldBase = ( InternalEObject ) base;
            base = ( CPPDataType ) eResolveProxy( oldBase );
            if ( base != oldBase )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldBase, base ) );
            }
        }
        return base;
    }

    /**
     * Returns the stored reference without proxy resolution; eGet uses it when resolve is false.
     */
    public CPPDataType basicGetBase( )
    {
        return base;
    }

    @Override
    public void setBase( CPPDataType newBase )
    {
        // No equality check is made, so setting the same base again still sends a SET notification
        // when listeners are attached.
        CPPDataType oldBase = base;
        base = newBase;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldBase,
                base ) );
    }

    @Override
    public EList<CPPExpression> getActuals( )
    {
        if ( actuals == null )
        {
            // EObjectResolvingEList resolves proxy elements when they are read and does not
            // contain them; the 5 is this list's feature ID, used in its change notifications.
            actuals = new EObjectResolvingEList<CPPExpression>(
                CPPExpression.class, this, 5 );
        }
        return actuals;
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                if ( resolve )
                    return getBase( );
                return basicGetBase( );
            case 5:
                return getActuals( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setBase( ( CPPDataType ) newValue );
                return;
            case 5:
                // Reflective set replaces the whole list by clearing it and then adding every
                // element, so an empty collection leaves the list empty. A value that is not a
                // Collection fails the cast with a ClassCastException.
                getActuals( ).clear( );
                getActuals( )
                    .addAll( ( Collection<? extends CPPExpression> ) newValue );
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
                // Unset stores null, which is exactly what eIsSet treats as the default.
                setBase( ( CPPDataType ) null );
                return;
            case 5:
                getActuals( ).clear( );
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
                return base != null;
            case 5:
                // A list that is null or empty counts as unset, so a fresh node and a node whose
                // list was cleared both report false.
                return actuals != null && !actuals.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPBaseInitializerImpl
