/*
 * Cast expression node with three features: the cast style at ID 4, the target data type at 5 and
 * the operand expression at 6. Both references resolve proxies lazily in their getters. Each
 * setter stores the value and sends a SET notification. The reflective eGet, eSet, eUnset and
 * eIsSet methods route these three IDs to the typed accessors and pass any other ID to
 * CPPExpressionImpl.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCastExpression;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Cast Expression</b></em>'.
 */
public class CPPCastExpressionImpl
    extends CPPExpressionImpl
    implements CPPCastExpression
{
    /**
     * Default cast style: setCastStyle substitutes it for null, eUnset restores it, and eIsSet
     * treats a field equal to it as unset.
     */
    protected static final CPPCastStyle CAST_STYLE_EDEFAULT = CPPCastStyle.LEGACY;

    protected CPPCastStyle castStyle = CAST_STYLE_EDEFAULT;

    /**
     * Target data type and operand are both plain references, assigned directly by their setters
     * and resolved from proxies on read by getType and getExpression.
     */
    protected CPPDataType type;

    protected CPPExpression expression;

    protected CPPCastExpressionImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CAST_EXPRESSION;
    }

    @Override
    public CPPCastStyle getCastStyle( )
    {
        return castStyle;
    }

    @Override
    public void setCastStyle( CPPCastStyle newCastStyle )
    {
        CPPCastStyle oldCastStyle = castStyle;
        // Null is never stored: setCastStyle(null) stores LEGACY, and the notification carries
        // LEGACY as the new value.
        castStyle = newCastStyle == null ? CAST_STYLE_EDEFAULT : newCastStyle;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldCastStyle, castStyle ) );
    }

    @Override
    public CPPDataType getType( )
    {
        // Same lazy resolution as getExpression: a proxy is swapped for the resolved data type,
        // and a RESOLVE notification with feature 5 is sent only when the object actually changed.
        if ( type != null && type.eIsProxy( ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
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
    public CPPExpression getExpression( )
    {
        if ( expression != null && expression.eIsProxy( ) )
        {
            InternalEObject oldExpression = ( InternalEObject ) expression;
            expression = ( CPPExpression ) eResolveProxy( oldExpression );
            if ( expression != oldExpression )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        6, oldExpression, expression ) );
            }
        }
        return expression;
    }

    public CPPExpression basicGetExpression( )
    {
        return expression;
    }

    @Override
    public void setExpression( CPPExpression newExpression )
    {
        CPPExpression oldExpression = expression;
        expression = newExpression;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldExpression, expression ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            // The cast style is an enum value with nothing to resolve, so the resolve flag is
            // ignored here.
            case 4:
                return getCastStyle( );
            // With resolve false the raw field is returned, which may still be a proxy.
            case 5:
                if ( resolve )
                    return getType( );
                return basicGetType( );
            case 6:
                if ( resolve )
                    return getExpression( );
                return basicGetExpression( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                // A null value ends up as LEGACY through setCastStyle; a value of another type
                // fails the cast with ClassCastException.
                setCastStyle( ( CPPCastStyle ) newValue );
                return;
            case 5:
                setType( ( CPPDataType ) newValue );
                return;
            case 6:
                setExpression( ( CPPExpression ) newValue );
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
                // Unsetting the style writes the default rather than null, so later getCastStyle
                // calls still return a value.
                setCastStyle( CAST_STYLE_EDEFAULT );
                return;
            case 5:
                setType( ( CPPDataType ) null );
                return;
            case 6:
                setExpression( ( CPPExpression ) null );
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
                // Comparing by identity against the default means an explicitly set LEGACY style
                // reports as not set. For example, setCastStyle(LEGACY) followed by eIsSet(4)
                // returns false.
                return castStyle != CAST_STYLE_EDEFAULT;
            case 5:
                return type != null;
            case 6:
                return expression != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Proxies print only the inherited text. The cast style is appended only for resolved
        // objects, and the type and expression are never printed.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (castStyle: " );
        result.append( castStyle );
        result.append( ')' );
        return result.toString( );
    }

} //CPPCastExpressionImpl
