/*
 * Abstract base for nodes that sit inside a CPPContainer, linked by a bidirectional containment.
 * This object's container feature is ID 6, and the container's list feature is ID 7. setContainer,
 * eInverseAdd, eInverseRemove and eBasicRemoveFromContainerFeature keep both ends in step by
 * collecting notifications in one chain and dispatching them together. getProject follows
 * getContainer upward through that same link until it reaches a project.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPResource;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Resource</b></em>'.
 */
public abstract class CPPResourceImpl
    extends CPPNamedNodeImpl
    implements CPPResource
{
    protected CPPResourceImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_RESOURCE;
    }

    @Override
    public CPPContainer getContainer( )
    {
        // A container reached through any other containment feature is not reported, so this
        // returns null even though eInternalContainer is non-null.
        if ( eContainerFeatureID( ) != 6 )
            return null;
        return ( CPPContainer ) eInternalContainer( );
    }

    /**
     * Updates only this side of the link. Callers must update the container's list themselves and
     * then dispatch the returned chain.
     */
    public NotificationChain basicSetContainer( CPPContainer newContainer,
        NotificationChain msgs )
    {
        msgs = eBasicSetContainer( ( InternalEObject ) newContainer, 6, msgs );
        return msgs;
    }

    @Override
    public void setContainer( CPPContainer newContainer )
    {
        // Real work happens only when the container changes, or when the container is the same but
        // is held through a different feature. Otherwise only a touch notification with equal old
        // and new values is sent.
        if ( newContainer != eInternalContainer( )
            || ( eContainerFeatureID( ) != 6 && newContainer != null ) )
        {
            // isAncestor is true when newContainer is this object or lies inside it. Blocking that
            // case keeps the containment tree free of cycles, which getProject relies on.
            if ( EcoreUtil.isAncestor( this, newContainer ) )
                throw new IllegalArgumentException(
                    "Recursive containment not allowed for " + toString( ) );
            NotificationChain msgs = null;
            // The order matters: leave the old container first, then add to the new container's
            // feature-7 list, then set this side. Every notification gathers in msgs and is
            // dispatched once at the end.
            if ( eInternalContainer( ) != null )
                msgs = eBasicRemoveFromContainer( msgs );
            if ( newContainer != null )
                msgs = ( ( InternalEObject ) newContainer ).eInverseAdd( this,
                    7, CPPContainer.class, msgs );
            msgs = basicSetContainer( newContainer, msgs );
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                newContainer, newContainer ) );
    }

    @Override
    public CPPProject getProject( )
    {
        // Starts from this object, so a project returns itself. For a file in a folder in a
        // project, the walk goes file, folder, project and returns the project. If the chain ends
        // without a project, the result is null.
        CPPResource resource = this;
        while ( resource != null && !( resource instanceof CPPProject ) )
            resource = resource.getContainer( );
        return ( CPPProject ) resource;
    }

    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 6:
                // Reached when the container adds this object from its side. The object is first
                // detached from any previous container, so it never has two parents.
                if ( eInternalContainer( ) != null )
                    msgs = eBasicRemoveFromContainer( msgs );
                return basicSetContainer( ( CPPContainer ) otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 6:
                // Clears only this side, because the container is already removing this object
                // from its list.
                return basicSetContainer( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eBasicRemoveFromContainerFeature(
        NotificationChain msgs )
    {
        switch ( eContainerFeatureID( ) )
        {
            case 6:
                // Asks the current container to drop this object from its feature-7 list and
                // chains that notification onto msgs.
                return eInternalContainer( ).eInverseRemove( this, 7,
                    CPPContainer.class, msgs );
        }
        return super.eBasicRemoveFromContainerFeature( msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                return getContainer( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setContainer( ( CPPContainer ) newValue );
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
                // The cast chooses the CPPContainer overload for the null argument.
                setContainer( ( CPPContainer ) null );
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
                // Goes through getContainer, so a container held through another feature counts as
                // unset.
                return getContainer( ) != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPResourceImpl
