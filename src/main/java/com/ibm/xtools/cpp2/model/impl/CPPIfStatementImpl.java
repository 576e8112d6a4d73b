/*
 * Models an if statement as an ordered, contained list of conditionals plus an optional contained
 * else statement. Both are containment features, so assigning a child moves its container pointer
 * to this object. setElse detaches the old else and attaches the new one, batching the resulting
 * notifications into one chain that is dispatched at the end. eInverseRemove lets a child that is
 * being moved elsewhere clear its slot here, through basicSetElse or the list's basicRemove. The
 * reflective methods map feature ID 4 to the conditionals and 5 to the else branch.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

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
 * An implementation of the model object '<em><b>If Statement</b></em>'.
 */
public class CPPIfStatementImpl
    extends CPPStatementImpl
    implements CPPIfStatement
{
    /**
     * Created lazily by getConditionals; null means no list has been requested yet.
     */
    protected EList<CPPConditional> conditionals;

    protected CPPStatement else_;

    protected CPPIfStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_IF_STATEMENT;
    }

    @Override
    public EList<CPPConditional> getConditionals( )
    {
        if ( conditionals == null )
        {
            // The containment list registers this object as the container of each added
            // conditional, with feature ID 4 as the container feature.
            conditionals = new EObjectContainmentEList<CPPConditional>(
                CPPConditional.class, this, 4 );
        }
        return conditionals;
    }

    @Override
    public CPPStatement getElse( )
    {
        return else_;
    }

    /**
     * Assigns the field and queues a SET notification into msgs, starting the chain with this
     * notification when msgs is null. It does no container bookkeeping, so callers must do that
     * themselves, as setElse and eInverseRemove do.
     */
    public NotificationChain basicSetElse( CPPStatement newElse,
        NotificationChain msgs )
    {
        CPPStatement oldElse = else_;
        else_ = newElse;
        if ( eNotificationRequired( ) )
        {
            ENotificationImpl notification = new ENotificationImpl( this,
                Notification.SET, 5, oldElse, newElse );
            if ( msgs == null )
                msgs = notification;
            else
                msgs.add( notification );
        }
        return msgs;
    }

    @Override
    public void setElse( CPPStatement newElse )
    {
        // For the same object no container change is needed, but listeners still get a SET
        // notification whose old and new values are equal.
        if ( newElse != else_ )
        {
            NotificationChain msgs = null;
            // The old else is detached and the new one attached before the field changes. The
            // negative EOPPOSITE_FEATURE_BASE offset marks a containment with no opposite
            // reference. All notifications collect in msgs and are dispatched once.
            if ( else_ != null )
                msgs = ( ( InternalEObject ) else_ ).eInverseRemove( this,
                    EOPPOSITE_FEATURE_BASE - 5, null, msgs );
            if ( newElse != null )
                msgs = ( ( InternalEObject ) newElse ).eInverseAdd( this,
                    EOPPOSITE_FEATURE_BASE - 5, null, msgs );
            msgs = basicSetElse( newElse, msgs );
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5, newElse,
                newElse ) );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                return ( ( InternalEList<?> ) getConditionals( ) )
                    .basicRemove( otherEnd, msgs );
            case 5:
                return basicSetElse( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getConditionals( );
            case 5:
                return getElse( );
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
                // Clearing first makes the list hold exactly newValue's contents in order rather
                // than appending to it, and the removed conditionals lose this object as their
                // container.
                getConditionals( ).clear( );
                getConditionals( ).addAll(
                    ( Collection<? extends CPPConditional> ) newValue );
                return;
            case 5:
                setElse( ( CPPStatement ) newValue );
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
                getConditionals( ).clear( );
                return;
            case 5:
                setElse( ( CPPStatement ) null );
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
                // Reads the field directly so the check does not create an empty list.
                return conditionals != null && !conditionals.isEmpty( );
            case 5:
                return else_ != null;
        }
        return super.eIsSet( featureID );
    }

} //CPPIfStatementImpl
