/*
 * Represents a handler block: a composite statement carrying an exception name string and a
 * non-containment reference to the data type of the caught exception. Feature IDs 5 and 6 map to
 * these two values across the typed accessors and the reflective eGet, eSet, eUnset and eIsSet
 * methods, and other IDs are delegated to the composite statement superclass. The type reference
 * may hold an unresolved EMF proxy. getExceptionType resolves it lazily and stores the result back
 * in the field, while basicGetExceptionType returns whatever is stored.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPHandlerBlock;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Handler Block</b></em>'.
 */
public class CPPHandlerBlockImpl
    extends CPPCompositeStatementImpl
    implements CPPHandlerBlock
{
    protected static final String EXCEPTION_NAME_EDEFAULT = null;

    protected String exceptionName = EXCEPTION_NAME_EDEFAULT;

    /**
     * This is a plain reference rather than containment, so setting it does not change the type's
     * container. It may hold a proxy until it is first resolved.
     */
    protected CPPDataType exceptionType;

    protected CPPHandlerBlockImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_HANDLER_BLOCK;
    }

    @Override
    public String getExceptionName( )
    {
        return exceptionName;
    }

    @Override
    public void setExceptionName( String newExceptionName )
    {
        String oldExceptionName = exceptionName;
        exceptionName = newExceptionName;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldExceptionName, exceptionName ) );
    }

    @Override
    public CPPDataType getExceptionType( )
    {
        // Resolution is attempted only when a proxy is stored. The resolved object replaces the
        // field, so later calls skip this step.
        if ( exceptionType != null && exceptionType.eIsProxy( ) )
        {
            InternalEObject oldExceptionType = ( InternalEObject ) exceptionType;
            exceptionType = ( CPPDataType ) eResolveProxy( oldExceptionType );
            // A RESOLVE notification is sent only if resolution produced a different object. When
            // the proxy cannot be resolved, eResolveProxy returns it unchanged and nothing is
            // sent.
            if ( exceptionType != oldExceptionType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldExceptionType, exceptionType ) );
            }
        }
        return exceptionType;
    }

    /**
     * Returns the stored value without resolving it, so a caller can inspect a proxy without
     * forcing its resource to be loaded.
     */
    public CPPDataType basicGetExceptionType( )
    {
        return exceptionType;
    }

    @Override
    public void setExceptionType( CPPDataType newExceptionType )
    {
        CPPDataType oldExceptionType = exceptionType;
        exceptionType = newExceptionType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldExceptionType, exceptionType ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 5:
                return getExceptionName( );
            case 6:
                // The resolve flag chooses between the resolving getter and the raw field, for
                // callers that must not force proxy resolution.
                if ( resolve )
                    return getExceptionType( );
                return basicGetExceptionType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 5:
                setExceptionName( ( String ) newValue );
                return;
            case 6:
                setExceptionType( ( CPPDataType ) newValue );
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
                setExceptionName( EXCEPTION_NAME_EDEFAULT );
                return;
            case 6:
                // Unsetting goes through the setter, so listeners get a SET notification from the
                // old type to null.
                setExceptionType( ( CPPDataType ) null );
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
                return EXCEPTION_NAME_EDEFAULT == null ? exceptionName != null
                    : !EXCEPTION_NAME_EDEFAULT.equals( exceptionName );
            case 6:
                // Checks the raw field, so an unresolved proxy counts as set without being
                // resolved.
                return exceptionType != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (exceptionName: " );
        result.append( exceptionName );
        result.append( ')' );
        return result.toString( );
    }

} //CPPHandlerBlockImpl
