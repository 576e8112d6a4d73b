/*
 * Abstract base that gives each model node an arbitrary source element object and an extension
 * list of objects, as features 2 and 3, above what CPPDocumentedElementImpl holds. The typed
 * accessors keep the state and fire SET notifications when listeners exist. The reflective methods
 * route IDs 2 and 3 to those accessors and send other IDs to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * An implementation of the model object '<em><b>Node</b></em>'.
 */
public abstract class CPPNodeImpl
    extends CPPDocumentedElementImpl
    implements CPPNode
{
    /**
     * Null default, so eUnset restores null and eIsSet is true for any non-null source element.
     */
    protected static final Object SOURCE_ELEMENT_EDEFAULT = null;

    /**
     * Typed as Object, so any value can be attached, and nothing here checks its kind.
     */
    protected Object sourceElement = SOURCE_ELEMENT_EDEFAULT;

    protected EList<Object> extension;

    protected CPPNodeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_NODE;
    }

    @Override
    public Object getSourceElement( )
    {
        return sourceElement;
    }

    @Override
    public void setSourceElement( Object newSourceElement )
    {
        Object oldSourceElement = sourceElement;
        sourceElement = newSourceElement;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 2,
                oldSourceElement, sourceElement ) );
    }

    @Override
    public EList<Object> getExtension( )
    {
        if ( extension == null )
        {
            // Unique data list of plain objects owned under ID 3, so an object equal to one
            // already present is not added again.
            extension = new EDataTypeUniqueEList<Object>( Object.class, this,
                3 );
        }
        return extension;
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 2:
                return getSourceElement( );
            case 3:
                return getExtension( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 2:
                // No cast is needed because the field accepts any Object.
                setSourceElement( newValue );
                return;
            case 3:
                // Replaces the list with the elements of newValue, which must be a Collection.
                getExtension( ).clear( );
                getExtension( )
                    .addAll( ( Collection<? extends Object> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 2:
                setSourceElement( SOURCE_ELEMENT_EDEFAULT );
                return;
            case 3:
                getExtension( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 2:
                return SOURCE_ELEMENT_EDEFAULT == null ? sourceElement != null
                    : !SOURCE_ELEMENT_EDEFAULT.equals( sourceElement );
            case 3:
                // An extension list that was created but left empty still counts as unset.
                return extension != null && !extension.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (sourceElement: " );
        result.append( sourceElement );
        result.append( ", extension: " );
        // Extension prints as null until getExtension has been called.
        result.append( extension );
        result.append( ')' );
        return result.toString( );
    }

} //CPPNodeImpl
