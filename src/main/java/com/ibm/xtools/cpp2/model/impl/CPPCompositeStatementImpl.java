/*
 * Statement node whose body is an ordered list of CPPStatement objects that it contains, under
 * feature ID 4. Because the list is a containment list, adding a statement makes this node its
 * container. EMF calls back into eInverseRemove when a contained statement is moved to another
 * container. The reflective methods reach the list through getBody.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Composite Statement</b></em>'.
 */
public class CPPCompositeStatementImpl
    extends CPPStatementImpl
    implements CPPCompositeStatement
{
    protected EList<CPPStatement> body;

    protected CPPCompositeStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_COMPOSITE_STATEMENT;
    }

    @Override
    public EList<CPPStatement> getBody( )
    {
        if ( body == null )
        {
            // Containment list created lazily with this node as owner. A statement added here is
            // taken out of any earlier container, since an EMF object has at most one container.
            body = new EObjectContainmentEList<CPPStatement>(
                CPPStatement.class, this, 4 );
        }
        return body;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                // EMF has already updated the statement's side before this call; basicRemove only
                // takes it out of the body list without calling back to the statement.
                return ( ( InternalEList<?> ) getBody( ) )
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
                return getBody( );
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
                // Clearing before adding means eSet replaces the body, and the statements cleared
                // out lose this node as their container.
                getBody( ).clear( );
                getBody( )
                    .addAll( ( Collection<? extends CPPStatement> ) newValue );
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
                getBody( ).clear( );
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
                return body != null && !body.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPCompositeStatementImpl
