/*
 * Models one parameter of a C++ function: a named node with a data type reference (feature 6) and
 * a default value kept as text (feature 7). The type is a proxy-resolving reference, read through
 * getType or, without resolution, through basicGetType; the default value is a plain string
 * attribute. Both setters store the value and then notify listeners. Reflective access handles IDs
 * 6 and 7 here and hands every other ID to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Function Parameter</b></em>'.
 */
public class CPPFunctionParameterImpl
    extends CPPNamedNodeImpl
    implements CPPFunctionParameter
{
    /**
     * Refers to the parameter's type without owning it; the setter only assigns, so the type stays
     * in whatever container holds it.
     */
    protected CPPDataType type;

    /**
     * Because this default is null, eIsSet reports feature 7 unset until some string, even an
     * empty one, is stored.
     */
    protected static final String DEFAULT_VALUE_EDEFAULT = null;

    protected String defaultValue = DEFAULT_VALUE_EDEFAULT;

    protected CPPFunctionParameterImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FUNCTION_PARAMETER;
    }

    @Override
    public CPPDataType getType( )
    {
        // A proxy type is resolved on first read and cached in the field. A RESOLVE notification
        // with feature 6 goes out only when the resolved object differs from the proxy.
        if ( type != null && type.eIsProxy( ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
            type = ( CPPDataType ) eResolveProxy( oldType );
            if ( type != oldType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldType, type ) );
            }
        }
        return type;
    }

    public CPPDataType basicGetType( )
    {
        return type;
    }

    @Override
    public void setType( CPPDataType newType )
    {
        CPPDataType oldType = type;
        type = newType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6, oldType,
                type ) );
    }

    @Override
    public String getDefaultValue( )
    {
        return defaultValue;
    }

    @Override
    public void setDefaultValue( String newDefaultValue )
    {
        String oldDefaultValue = defaultValue;
        // The text is stored as given, with no parsing or check against the parameter's type.
        defaultValue = newDefaultValue;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldDefaultValue, defaultValue ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                // With resolve set to false, the raw field is returned, and it may still be a
                // proxy.
                if ( resolve )
                    return getType( );
                return basicGetType( );
            case 7:
                return getDefaultValue( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setType( ( CPPDataType ) newValue );
                return;
            case 7:
                setDefaultValue( ( String ) newValue );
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
                // Unsetting the type stores null, after which eIsSet case 6 is false.
                setType( ( CPPDataType ) null );
                return;
            case 7:
                setDefaultValue( DEFAULT_VALUE_EDEFAULT );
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
                return type != null;
            case 7:
                // With a null default this reduces to defaultValue != null.
                return DEFAULT_VALUE_EDEFAULT == null ? defaultValue != null
                    : !DEFAULT_VALUE_EDEFAULT.equals( defaultValue );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // The type reference is not printed. Only defaultValue is appended after the superclass
        // text; for example, the text ends in (defaultValue: 0) when the stored string is "0".
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (defaultValue: " );
        result.append( defaultValue );
        result.append( ')' );
        return result.toString( );
    }

} //CPPFunctionParameterImpl
