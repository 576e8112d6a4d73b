/*
 * Models a declaration made of a list of alternates that it owns, built on the declaration base
 * class. The list is exposed through a typed getter and through the reflective eGet, eSet, eUnset
 * and eIsSet switches, all keyed by feature ID 10. It is created on first access, and objects
 * added to it become contained by this declaration. When a contained alternate is moved elsewhere,
 * the framework calls eInverseRemove so the list drops it. Feature IDs not handled here fall
 * through to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Conditional Declaration</b></em>'.
 */
public class CPPConditionalDeclarationImpl
    extends CPPDeclarationImpl
    implements CPPConditionalDeclaration
{
    /**
     * Stays null until getAlternates first runs, which lets eIsSet report the feature unset
     * without allocating a list.
     */
    protected EList<CPPConditionalDeclarationAlternate> alternates;

    protected CPPConditionalDeclarationImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONDITIONAL_DECLARATION;
    }

    @Override
    public EList<CPPConditionalDeclarationAlternate> getAlternates( )
    {
        // Lazy creation: the 10 passed here is the feature ID the containment list uses in its
        // notifications, and it must match the case labels below.
        if ( alternates == null )
        {
            alternates = new EObjectContainmentEList<CPPConditionalDeclarationAlternate>(
                CPPConditionalDeclarationAlternate.class, this, 10 );
        }
        return alternates;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 10:
                // Removes the alternate without sending it another inverse call, because the other
                // end already started the move.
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
            case 10:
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
            case 10:
                // Replaces rather than merges: the list is emptied first, so only the given
                // alternates remain afterwards. newValue must be a collection, or the cast throws.
                getAlternates( ).clear( );
                getAlternates( ).addAll(
                    ( Collection<? extends CPPConditionalDeclarationAlternate> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 10:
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
            case 10:
                // An empty list counts as unset, the same as a list that was never created.
                return alternates != null && !alternates.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPConditionalDeclarationImpl
