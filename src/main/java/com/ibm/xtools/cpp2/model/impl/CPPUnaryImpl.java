/*
 * Implements the EMF model object for a C++ unary expression: an operator string, a reference to
 * the operand expression, and two boolean options. The options record postfix placement and
 * whether a space separates the operator from its operand. They are not separate fields but bits
 * in the inherited eFlags word, read and written through masks. Typed setters send SET
 * notifications, and the reflective methods map feature IDs 4 to 7 onto the same accessors.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPUnary;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Unary</b></em>'.
 */
public class CPPUnaryImpl
    extends CPPExpressionImpl
    implements CPPUnary
{
    protected static final String OPERATOR_EDEFAULT = null;

    protected String operator = OPERATOR_EDEFAULT;

    /**
     * Plain reference, not containment; it may hold a proxy, which getExpression resolves on read.
     */
    protected CPPExpression expression;

    protected static final boolean POSTFIX_EDEFAULT = false;

    /**
     * Bit 7 of eFlags, value 128; it must not overlap SPACE_BETWEEN_EFLAG or any other bit stored
     * in eFlags, since set and clear touch only their own bit.
     */
    protected static final int POSTFIX_EFLAG = 1 << 7;

    protected static final boolean SPACE_BETWEEN_EDEFAULT = false;

    /**
     * Bit 8, value 256; with both flags true, these two bits contribute 128 | 256 = 384 to eFlags.
     */
    protected static final int SPACE_BETWEEN_EFLAG = 1 << 8;

    protected CPPUnaryImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_UNARY;
    }

    @Override
    public String getOperator( )
    {
        return operator;
    }

    @Override
    public void setOperator( String newOperator )
    {
        String oldOperator = operator;
        operator = newOperator;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                oldOperator, operator ) );
    }

    @Override
    public CPPExpression getExpression( )
    {
        // Only a proxy is resolved; on success the field is replaced by the loaded object and a
        // RESOLVE notification is sent.
        if ( expression != null && expression.eIsProxy( ) )
        {
            InternalEObject oldExpression = ( InternalEObject ) expression;
            expression = ( CPPExpression ) eResolveProxy( oldExpression );
            if ( expression != oldExpression )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        5, oldExpression, expression ) );
            }
        }
        return expression;
    }

    /**
     * Returns the stored reference, proxy or not, without loading anything.
     */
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
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldExpression, expression ) );
    }

    @Override
    public boolean isPostfix( )
    {
        // A nonzero masked value means true; e.g. eFlags holding only 128 of these bits gives
        // postfix true and spaceBetween false.
        return ( eFlags & POSTFIX_EFLAG ) != 0;
    }

    @Override
    public void setPostfix( boolean newPostfix )
    {
        // The old value is read from the bit before the bit changes, so the notification reports
        // the previous state.
        boolean oldPostfix = ( eFlags & POSTFIX_EFLAG ) != 0;
        // OR sets only this bit and AND with the complement clears only it, leaving the other
        // eFlags bits as they were.
        if ( newPostfix )
            eFlags |= POSTFIX_EFLAG;
        else
            eFlags &= ~POSTFIX_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldPostfix, newPostfix ) );
    }

    @Override
    public boolean isSpaceBetween( )
    {
        return ( eFlags & SPACE_BETWEEN_EFLAG ) != 0;
    }

    @Override
    public void setSpaceBetween( boolean newSpaceBetween )
    {
        // Same mask pattern as setPostfix, applied to bit 8 under feature ID 7.
        boolean oldSpaceBetween = ( eFlags & SPACE_BETWEEN_EFLAG ) != 0;
        if ( newSpaceBetween )
            eFlags |= SPACE_BETWEEN_EFLAG;
        else
            eFlags &= ~SPACE_BETWEEN_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldSpaceBetween, newSpaceBetween ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getOperator( );
            case 5:
                // With resolve false the raw field is returned, so a proxy operand stays
                // unresolved.
                if ( resolve )
                    return getExpression( );
                return basicGetExpression( );
            case 6:
                // The primitive is autoboxed to Boolean for the Object return.
                return isPostfix( );
            case 7:
                return isSpaceBetween( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setOperator( ( String ) newValue );
                return;
            case 5:
                setExpression( ( CPPExpression ) newValue );
                return;
            case 6:
                // Unboxes the Boolean, so newValue must be a non-null Boolean; null throws
                // NullPointerException.
                setPostfix( ( Boolean ) newValue );
                return;
            case 7:
                setSpaceBetween( ( Boolean ) newValue );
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
                setOperator( OPERATOR_EDEFAULT );
                return;
            case 5:
                // Unsetting the operand stores null, after which eIsSet reports feature 5 as
                // unset.
                setExpression( ( CPPExpression ) null );
                return;
            case 6:
                setPostfix( POSTFIX_EDEFAULT );
                return;
            case 7:
                setSpaceBetween( SPACE_BETWEEN_EDEFAULT );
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
                return OPERATOR_EDEFAULT == null ? operator != null
                    : !OPERATOR_EDEFAULT.equals( operator );
            case 5:
                return expression != null;
            case 6:
                // A flag counts as set when its bit differs from the false default, so a cleared
                // bit is reported as unset.
                return ( ( eFlags & POSTFIX_EFLAG ) != 0 ) != POSTFIX_EDEFAULT;
            case 7:
                return ( ( eFlags
                    & SPACE_BETWEEN_EFLAG ) != 0 ) != SPACE_BETWEEN_EDEFAULT;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (operator: " );
        result.append( operator );
        result.append( ", postfix: " );
        // Flags are printed as true or false, taken from the bits; the operand expression is not
        // included.
        result.append( ( eFlags & POSTFIX_EFLAG ) != 0 );
        result.append( ", spaceBetween: " );
        result.append( ( eFlags & SPACE_BETWEEN_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPUnaryImpl
