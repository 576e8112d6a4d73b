/*
 * Serves as the abstract base for resources that hold other resources. Children live in a
 * containment list with an inverse, created on first access. Feature ID 7 is this side of the
 * link, and 6 is the child's feature that points back. Adding a resource here also sets its
 * back-reference. Setting that back-reference from the child's side reaches eInverseAdd, which
 * puts the child in this list, and eInverseRemove takes it out again when the child leaves.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPResource;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Container</b></em>'.
 */
public abstract class CPPContainerImpl
    extends CPPResourceImpl
    implements CPPContainer
{
    /**
     * Null until getResources first runs; lists that were never created and empty lists both read
     * as unset.
     */
    protected EList<CPPResource> resources;

    protected CPPContainerImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONTAINER;
    }

    @Override
    public EList<CPPResource> getResources( )
    {
        if ( resources == null )
        {
            // 7 is this container's feature ID and 6 the child's feature that refers back. Both
            // must agree with the matching IDs on the resource side.
            resources = new EObjectContainmentWithInverseEList<CPPResource>(
                CPPResource.class, this, 7, 6 );
        }
        return resources;
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 7:
                // The double cast only changes the generic type so basicAdd accepts an
                // InternalEObject. basicAdd inserts without calling back into the child, which
                // already started the link.
                return ( ( InternalEList<InternalEObject> ) ( InternalEList<?> ) getResources( ) )
                    .basicAdd( otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 7:
                // Removes the departing child without a call back, since the child side started
                // the change.
                return ( ( InternalEList<?> ) getResources( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                return getResources( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                // eSet replaces the children: all current resources are removed first, then the
                // resources in newValue are added in order.
                getResources( ).clear( );
                getResources( )
                    .addAll( ( Collection<? extends CPPResource> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                getResources( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                return resources != null && !resources.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPContainerImpl
