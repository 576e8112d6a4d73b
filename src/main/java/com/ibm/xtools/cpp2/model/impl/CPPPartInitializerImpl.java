/*
 * Models the initialization of a named part with argument expressions: a partName string (feature
 * 4) and an ordered list of actuals (feature 5). The actuals list refers to CPPExpression objects
 * without containing them and resolves proxies as its elements are read. The typed accessors hold
 * the state, and the reflective methods route IDs 4 and 5 to them, with other IDs going to
 * CPPNodeImpl.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>Part Initializer</b></em>'.
 */
public class CPPPartInitializerImpl
    extends CPPNodeImpl
    implements CPPPartInitializer
{
    /**
     * Null default, so partName counts as set only when it is non-null.
     */
    protected static final String PART_NAME_EDEFAULT = null;

    protected String partName = PART_NAME_EDEFAULT;

    /**
     * Lazily created, so it stays null until getActuals runs.
     */
    protected EList<CPPExpression> actuals;

    protected CPPPartInitializerImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_PART_INITIALIZER;
    }

    @Override
    public String getPartName( )
    {
        return partName;
    }

    @Override
    public void setPartName( String newPartName )
    {
        String oldPartName = partName;
        partName = newPartName;
        // The SET notification under ID 4 is sent only when listeners are attached.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldPartName, partName ) );
    }

    @Override
    public EList<CPPExpression> getActuals( )
    {
        if ( actuals == null )
        {
            // Non-containment references under ID 5. Adding an expression leaves its container
            // unchanged, and the same expression is not stored twice.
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
                return getPartName( );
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
                setPartName( ( String ) newValue );
                return;
            case 5:
                // Replaces all actuals with newValue's elements in that collection's iteration
                // order. newValue must be a Collection of CPPExpression.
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
                setPartName( PART_NAME_EDEFAULT );
                return;
            case 5:
                // Drops the references only; the expressions themselves are left as they were.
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
                return PART_NAME_EDEFAULT == null ? partName != null
                    : !PART_NAME_EDEFAULT.equals( partName );
            case 5:
                // An empty list counts as unset, the same as one that was never created.
                return actuals != null && !actuals.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        // Only partName is printed; the actuals list is left out.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (partName: " );
        result.append( partName );
        result.append( ')' );
        return result.toString( );
    }

} //CPPPartInitializerImpl
