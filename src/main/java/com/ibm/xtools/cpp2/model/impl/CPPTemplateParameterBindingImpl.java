/*
 * Node binding one template argument, carrying both a nullable text value and a reference to a
 * data type. The text is a plain attribute with feature ID 4. The type is a reference with ID 5
 * that may be a proxy: getType resolves and caches it, basicGetType does not, and eGet chooses
 * between them by its resolve flag. Each typed setter raises a SET notification, and the
 * reflective eSet and eUnset route through those setters, so both paths notify alike. The code
 * does not require either field to be set.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Template Parameter Binding</b></em>'.
 */
public class CPPTemplateParameterBindingImpl
    extends CPPNodeImpl
    implements CPPTemplateParameterBinding
{
    /**
     * The default is null, so eIsSet for the literal is simply a non-null test.
     */
    protected static final String VALUE_LITERAL_EDEFAULT = null;

    protected String valueLiteral = VALUE_LITERAL_EDEFAULT;

    /**
     * Reference to the bound data type; it may be a proxy until getType resolves it.
     */
    protected CPPDataType type;

    protected CPPTemplateParameterBindingImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TEMPLATE_PARAMETER_BINDING;
    }

    @Override
    public String getValueLiteral( )
    {
        return valueLiteral;
    }

    @Override
    public void setValueLiteral( String newValueLiteral )
    {
        String oldValueLiteral = valueLiteral;
        valueLiteral = newValueLiteral;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldValueLiteral, valueLiteral ) );
    }

    @Override
    public CPPDataType getType( )
    {
        if ( type != null && type.eIsProxy( ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
            // If resolution fails, the proxy stays in place and is retried on the next call;
            // otherwise the resolved object replaces it and a RESOLVE notification is sent.
            type = ( CPPDataType ) eResolveProxy( oldType );
            if ( type != oldType )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        5, oldType, type ) );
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
            eNotify( new ENotificationImpl( this, Notification.SET, 5, oldType,
                type ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getValueLiteral( );
            case 5:
                // Without resolve, the stored type is returned as is, possibly still a proxy.
                if ( resolve )
                    return getType( );
                return basicGetType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setValueLiteral( ( String ) newValue );
                return;
            case 5:
                setType( ( CPPDataType ) newValue );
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
                setValueLiteral( VALUE_LITERAL_EDEFAULT );
                return;
            case 5:
                setType( ( CPPDataType ) null );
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
                // Example: after setValueLiteral("int") this is true; after eUnset(4) the field is
                // null again and it is false.
                return VALUE_LITERAL_EDEFAULT == null ? valueLiteral != null
                    : !VALUE_LITERAL_EDEFAULT.equals( valueLiteral );
            case 5:
                return type != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        // Only the literal is printed; the type reference is left out of the text.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (valueLiteral: " );
        result.append( valueLiteral );
        result.append( ')' );
        return result.toString( );
    }

} //CPPTemplateParameterBindingImpl
