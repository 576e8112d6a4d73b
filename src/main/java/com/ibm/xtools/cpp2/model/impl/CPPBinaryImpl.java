/*
 * EMF implementation of a binary expression: left and right operand references, an operator
 * string, and two formatting booleans for the spaces before and after the operator. The two
 * booleans are not fields; they are bits 7 and 8 of the inherited eFlags word, and the constructor
 * sets both bits because both flags default to true. Operands may be proxies: getLeft and getRight
 * resolve them on read, while the basicGet forms do not. Reflective access maps feature IDs 4 to 8
 * in order to left, spaceBeforeOperator, operator, spaceAfterOperator and right, and hands any
 * other ID to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Binary</b></em>'.
 */
public class CPPBinaryImpl
    extends CPPExpressionImpl
    implements CPPBinary
{
    /**
     * Left operand reference; it may be a proxy until getLeft resolves it.
     */
    protected CPPExpression left;

    /**
     * The default of true is matched by the constructor setting this flag's bit; eUnset and eIsSet
     * both compare against this constant.
     */
    protected static final boolean SPACE_BEFORE_OPERATOR_EDEFAULT = true;

    /**
     * The mask 1 << 7 = 128 picks this flag's bit out of the shared eFlags word, so any new flag
     * here needs a bit that no other flag already occupies.
     */
    protected static final int SPACE_BEFORE_OPERATOR_EFLAG = 1 << 7;

    /**
     * A null default means a node whose operator was never set reports it as unset.
     */
    protected static final String OPERATOR_EDEFAULT = null;

    protected String operator = OPERATOR_EDEFAULT;

    protected static final boolean SPACE_AFTER_OPERATOR_EDEFAULT = true;

    /**
     * The mask 1 << 8 = 256 is the bit just above the space-before flag.
     */
    protected static final int SPACE_AFTER_OPERATOR_EFLAG = 1 << 8;

    protected CPPExpression right;

    protected CPPBinaryImpl( )
    {
        super( );
        // Without these two lines a fresh node would read false for both flags even though their
        // declared defaults are true, and eIsSet would then report both as set.
        eFlags |= SPACE_BEFORE_OPERATOR_EFLAG;
        eFlags |= SPACE_AFTER_OPERATOR_EFLAG;
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_BINARY;
    }

    @Override
    public CPPExpression getLeft( )
    {
        // Only a proxy triggers resolution. The resolved object is stored back, and a RESOLVE
        // notification with feature 4 is sent only if the object actually changed.
        if ( left != null && left.eIsProxy( ) )
        {
            InternalEObject oldLeft = ( InternalEObject ) left;
            left = ( CPPExpression ) eResolveProxy( oldLeft );
            if ( left != oldLeft )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldLeft, left ) );
            }
        }
        return left;
    }

    /**
     * Returns the raw field, which may be an unresolved proxy; eGet uses it when resolve is false.
     */
    public CPPExpression basicGetLeft( )
    {
        return left;
    }

    @Override
    public void setLeft( CPPExpression newLeft )
    {
        // The notification carries both the old and the new operand and is sent even when they are
        // the same object.
        CPPExpression oldLeft = left;
        left = newLeft;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldLeft,
                left ) );
    }

    @Override
    public boolean isSpaceBeforeOperator( )
    {
        return ( eFlags & SPACE_BEFORE_OPERATOR_EFLAG ) != 0;
    }

    @Override
    public void setSpaceBeforeOperator( boolean newSpaceBeforeOperator )
    {
        // The old value is read from the bit before it changes. For example, eFlags 0x180 with
        // false clears bit 7, leaving 0x100, and reports true to false.
        boolean oldSpaceBeforeOperator = ( eFlags
            & SPACE_BEFORE_OPERATOR_EFLAG ) != 0;
        // Setting or clearing the single bit leaves every other bit of eFlags untouched.
        if ( newSpaceBeforeOperator )
            eFlags |= SPACE_BEFORE_OPERATOR_EFLAG;
        else
            eFlags &= ~SPACE_BEFORE_OPERATOR_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldSpaceBeforeOperator, newSpaceBeforeOperator ) );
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
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldOperator, operator ) );
    }

    @Override
    public boolean isSpaceAfterOperator( )
    {
        return ( eFlags & SPACE_AFTER_OPERATOR_EFLAG ) != 0;
    }

    @Override
    public void setSpaceAfterOperator( boolean newSpaceAfterOperator )
    {
        // Same pattern on bit 8: eFlags 0x180 with false clears it, leaving 0x080, and reports
        // true to false.
        boolean oldSpaceAfterOperator = ( eFlags
            & SPACE_AFTER_OPERATOR_EFLAG ) != 0;
        if ( newSpaceAfterOperator )
            eFlags |= SPACE_AFTER_OPERATOR_EFLAG;
        else
            eFlags &= ~SPACE_AFTER_OPERATOR_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldSpaceAfterOperator, newSpaceAfterOperator ) );
    }

    @Override
    public CPPExpression getRight( )
    {
        // Resolves a proxy right operand the same way getLeft does, but notifies with feature 8.
        if ( right != null && right.eIsProxy( ) )
        {
            InternalEObject oldRight = ( InternalEObject ) right;
            right = ( CPPExpression ) eResolveProxy( oldRight );
            if ( right != oldRight )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        8, oldRight, right ) );
            }
        }
        return right;
    }

    public CPPExpression basicGetRight( )
    {
        return right;
    }

    @Override
    public void setRight( CPPExpression newRight )
    {
        CPPExpression oldRight = right;
        right = newRight;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8, oldRight,
                right ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                // The resolve argument decides between the proxy-resolving getter and the raw
                // field.
                if ( resolve )
                    return getLeft( );
                return basicGetLeft( );
            case 5:
                // The boolean result is autoboxed to a Boolean for the Object return type.
                return isSpaceBeforeOperator( );
            case 6:
                return getOperator( );
            case 7:
                return isSpaceAfterOperator( );
            case 8:
                if ( resolve )
                    return getRight( );
                return basicGetRight( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setLeft( ( CPPExpression ) newValue );
                return;
            case 5:
                // This is an unboxing cast, so a null newValue throws NullPointerException instead
                // of clearing the flag; eUnset is the way to restore the default.
                setSpaceBeforeOperator( ( Boolean ) newValue );
                return;
            case 6:
                setOperator( ( String ) newValue );
                return;
            case 7:
                setSpaceAfterOperator( ( Boolean ) newValue );
                return;
            case 8:
                setRight( ( CPPExpression ) newValue );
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
                // Unsetting an operand stores null, which eIsSet reports as unset.
                setLeft( ( CPPExpression ) null );
                return;
            case 5:
                // Unset restores true, not false, which matches the bits the constructor sets.
                setSpaceBeforeOperator( SPACE_BEFORE_OPERATOR_EDEFAULT );
                return;
            case 6:
                setOperator( OPERATOR_EDEFAULT );
                return;
            case 7:
                setSpaceAfterOperator( SPACE_AFTER_OPERATOR_EDEFAULT );
                return;
            case 8:
                setRight( ( CPPExpression ) null );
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
                return left != null;
            case 5:
                // A flag counts as set only when it differs from its true default, so a node whose
                // bit 7 is 1 reports false here.
                return ( ( eFlags
                    & SPACE_BEFORE_OPERATOR_EFLAG ) != 0 ) != SPACE_BEFORE_OPERATOR_EDEFAULT;
            case 6:
                // With a null default this reduces to operator != null, so an empty operator
                // string still counts as set.
                return OPERATOR_EDEFAULT == null ? operator != null
                    : !OPERATOR_EDEFAULT.equals( operator );
            case 7:
                return ( ( eFlags
                    & SPACE_AFTER_OPERATOR_EFLAG ) != 0 ) != SPACE_AFTER_OPERATOR_EDEFAULT;
            case 8:
                return right != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the base form and skips its attribute values.
        if ( eIsProxy( ) )
            return super.toString( );

        // Only attributes are printed; the left and right references are left out. For example,
        // operator "+" with default spacing appends " (spaceBeforeOperator: true, operator: +,
        // spaceAfterOperator: true)".
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (spaceBeforeOperator: " );
        result.append( ( eFlags & SPACE_BEFORE_OPERATOR_EFLAG ) != 0 );
        result.append( ", operator: " );
        result.append( operator );
        result.append( ", spaceAfterOperator: " );
        result.append( ( eFlags & SPACE_AFTER_OPERATOR_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPBinaryImpl
