/*
 * Composite statement that also owns a list of handler blocks as a containment feature with ID 5.
 * getHandlers creates the list on first access, and the reflective methods work through that
 * getter. The exception is eIsSet, which reads the field so that asking does not create an empty
 * list. eInverseRemove lets EMF take a handler out of this list when the handler moves to another
 * container.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPHandlerBlock;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTryStatement;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Try Statement</b></em>'.
 */
public class CPPTryStatementImpl
    extends CPPCompositeStatementImpl
    implements CPPTryStatement
{
    /**
     * Null until first access; null and empty are both reported as unset.
     */
    protected EList<CPPHandlerBlock> handlers;

    protected CPPTryStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TRY_STATEMENT;
    }

    @Override
    public EList<CPPHandlerBlock> getHandlers( )
    {
        if ( handlers == null )
        {
            // As a containment list, it records this statement as each handler's container, so
            // adding a handler that is held elsewhere moves it here.
            handlers = new EObjectContainmentEList<CPPHandlerBlock>(
                CPPHandlerBlock.class, this, 5 );
        }
        return handlers;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 5:
                return ( ( InternalEList<?> ) getHandlers( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 5:
                return getHandlers( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 5:
                // eSet replaces the content: for example, passing a list of one handler over two
                // existing ones leaves just that one, in the given order.
                getHandlers( ).clear( );
                getHandlers( ).addAll(
                    ( Collection<? extends CPPHandlerBlock> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 5:
                getHandlers( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 5:
                return handlers != null && !handlers.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPTryStatementImpl
