/*
 * Models an expression whose value is chosen among a list of alternates it owns, extending the
 * expression base class. The alternates sit in a containment list under feature ID 4, created on
 * first access. The same ID drives the reflective eGet, eSet, eUnset and eIsSet switches and
 * inverse removal. Alternates added here become contained by this expression. Moving one to
 * another container makes the framework call eInverseRemove, so this list drops it.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Conditional Expression</b></em>'.
 */
public class CPPConditionalExpressionImpl
    extends CPPExpressionImpl
    implements CPPConditionalExpression
{
    /**
     * Null until first requested through getAlternates, so an expression that never touches its
     * alternates allocates no list.
     */
    protected EList<CPPConditionalExpressionAlternate> alternates;

    protected CPPConditionalExpressionImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONDITIONAL_EXPRESSION;
    }

    @Override
    public EList<CPPConditionalExpressionAlternate> getAlternates( )
    {
        if ( alternates == null )
        {
            alternates = new EObjectContainmentEList<CPPConditionalExpressionAlternate>(
                CPPConditionalExpressionAlternate.class, this, 4 );
        }
        return alternates;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                // Detaches the moved alternate directly, without notifying it back, because the
                // other side started the change.
                return ( ( InternalEList<?> ) getAlternates( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getAlternates( );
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
                // eSet swaps the whole content: after the clear, only the elements of newValue
                // remain, in their given order.
                getAlternates( ).clear( );
                getAlternates( ).addAll(
                    ( Collection<? extends CPPConditionalExpressionAlternate> ) newValue );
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
                getAlternates( ).clear( );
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
                // Empty lists and lists that were never created are both reported as unset.
                return alternates != null && !alternates.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPConditionalExpressionImpl
