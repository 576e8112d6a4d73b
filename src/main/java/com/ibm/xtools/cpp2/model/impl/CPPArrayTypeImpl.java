/*
 * EMF implementation of the array constructed type; it adds one string attribute, the size, to the
 * features inherited from the constructed-type base. The typed getter and setter work on a plain
 * field. The reflective eGet, eSet, eUnset and eIsSet route feature ID 7 to them and pass every
 * other ID to the superclass. For that reason, 7 has to stay in step with the size feature's
 * position in the class's feature numbering.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Array Type</b></em>'.
 */
public class CPPArrayTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPArrayType
{
    /**
     * The null default means an array type whose size was never given counts as unset.
     */
    protected static final String SIZE_EDEFAULT = null;

    protected String size = SIZE_EDEFAULT;

    protected CPPArrayTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_ARRAY_TYPE;
    }

    @Override
    public String getSize( )
    {
        return size;
    }

    @Override
    public void setSize( String newSize )
    {
        // The old value is captured before assignment so listeners receive both old and new
        // values. No equality check is made, so setting the same string again still notifies.
        String oldSize = size;
        size = newSize;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7, oldSize,
                size ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                return getSize( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                setSize( ( String ) newValue );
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
                setSize( SIZE_EDEFAULT );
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
                // With a null default this reduces to size != null, so an empty string "" counts
                // as set.
                return SIZE_EDEFAULT == null ? size != null
                    : !SIZE_EDEFAULT.equals( size );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the base form and skips its attribute values.
        if ( eIsProxy( ) )
            return super.toString( );

        // For example, size "10" appends " (size: 10)" to the base text, and a null size appends "
        // (size: null)".
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (size: " );
        result.append( size );
        result.append( ')' );
        return result.toString( );
    }

} //CPPArrayTypeImpl
