/*
 * Models a primitive type as one enum value plus four boolean modifiers: long, short, signed and
 * unsigned. The enum is kept in its own field, and the four booleans are packed as single bits
 * into the inherited eFlags int. The features use IDs 6 to 10, and the reflective eGet, eSet,
 * eUnset and eIsSet methods switch on those IDs and pass any other ID to the data-type base class.
 * Each setter changes only its own field or bit and sends a SET notification when listeners are
 * attached. No setter looks at the other modifiers, so long and short, for example, can both be
 * true at once.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Primitive Type</b></em>'.
 */
public class CPPPrimitiveTypeImpl
    extends CPPDataTypeImpl
    implements CPPPrimitiveType
{
    /**
     * INT is the default. A fresh object and an unset one both report INT, and eIsSet treats INT
     * as unset.
     */
    protected static final CPPBasicDataTypes BASIC_DATA_TYPE_EDEFAULT = CPPBasicDataTypes.INT;

    protected CPPBasicDataTypes basicDataType = BASIC_DATA_TYPE_EDEFAULT;

    protected static final boolean LONG_EDEFAULT = false;

    /**
     * Each modifier owns one bit of eFlags. LONG is 1<<7 = 128, SHORT is 256, SIGNED is 512 and
     * UNSIGNED is 1024, so the four never overlap.
     */
    protected static final int LONG_EFLAG = 1 << 7;

    protected static final boolean SHORT_EDEFAULT = false;

    protected static final int SHORT_EFLAG = 1 << 8;

    protected static final boolean SIGNED_EDEFAULT = false;

    protected static final int SIGNED_EFLAG = 1 << 9;

    protected static final boolean UNSIGNED_EDEFAULT = false;

    protected static final int UNSIGNED_EFLAG = 1 << 10;

    protected CPPPrimitiveTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_PRIMITIVE_TYPE;
    }

    @Override
    public CPPBasicDataTypes getBasicDataType( )
    {
        return basicDataType;
    }

    @Override
    public void setBasicDataType( CPPBasicDataTypes newBasicDataType )
    {
        CPPBasicDataTypes oldBasicDataType = basicDataType;
        // A null argument is replaced by INT, so the field is never null. After
        // setBasicDataType(null), eIsSet(6) returns false.
        basicDataType = newBasicDataType == null ? BASIC_DATA_TYPE_EDEFAULT
            : newBasicDataType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldBasicDataType, basicDataType ) );
    }

    @Override
    public boolean isLong( )
    {
        // Masks one bit. For example, eFlags = 640 (128 + 512) gives long true and short false.
        return ( eFlags & LONG_EFLAG ) != 0;
    }

    @Override
    public void setLong( boolean newLong )
    {
        // The old value is read from the bit before the bit is changed, so the notification
        // reports the real previous state.
        boolean oldLong = ( eFlags & LONG_EFLAG ) != 0;
        // Setting ORs the mask in and clearing ANDs with its complement. Starting from eFlags 0,
        // setLong(true) gives 128, and setLong(false) brings it back to 0 while leaving the other
        // bits as they were.
        if ( newLong )
            eFlags |= LONG_EFLAG;
        else
            eFlags &= ~LONG_EFLAG;
        // The boolean values are boxed into the notification. A notification is sent even when the
        // bit did not change.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7, oldLong,
                newLong ) );
    }

    @Override
    public boolean isShort( )
    {
        return ( eFlags & SHORT_EFLAG ) != 0;
    }

    @Override
    public void setShort( boolean newShort )
    {
        boolean oldShort = ( eFlags & SHORT_EFLAG ) != 0;
        if ( newShort )
            eFlags |= SHORT_EFLAG;
        else
            eFlags &= ~SHORT_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8, oldShort,
                newShort ) );
    }

    @Override
    public boolean isSigned( )
    {
        return ( eFlags & SIGNED_EFLAG ) != 0;
    }

    @Override
    public void setSigned( boolean newSigned )
    {
        boolean oldSigned = ( eFlags & SIGNED_EFLAG ) != 0;
        if ( newSigned )
            eFlags |= SIGNED_EFLAG;
        else
            eFlags &= ~SIGNED_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 9,
                oldSigned, newSigned ) );
    }

    @Override
    public boolean isUnsigned( )
    {
        return ( eFlags & UNSIGNED_EFLAG ) != 0;
    }

    @Override
    public void setUnsigned( boolean newUnsigned )
    {
        boolean oldUnsigned = ( eFlags & UNSIGNED_EFLAG ) != 0;
        if ( newUnsigned )
            eFlags |= UNSIGNED_EFLAG;
        else
            eFlags &= ~UNSIGNED_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldUnsigned, newUnsigned ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 6:
                return getBasicDataType( );
            case 7:
                // The primitive result is autoboxed to Boolean for the Object return type.
                return isLong( );
            case 8:
                return isShort( );
            case 9:
                return isSigned( );
            case 10:
                return isUnsigned( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setBasicDataType( ( CPPBasicDataTypes ) newValue );
                return;
            case 7:
                // The Boolean is unboxed here, so a null newValue throws a NullPointerException.
                setLong( ( Boolean ) newValue );
                return;
            case 8:
                setShort( ( Boolean ) newValue );
                return;
            case 9:
                setSigned( ( Boolean ) newValue );
                return;
            case 10:
                setUnsigned( ( Boolean ) newValue );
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
                // Unsetting goes through the setters so that listeners see the reset to the
                // defaults.
                setBasicDataType( BASIC_DATA_TYPE_EDEFAULT );
                return;
            case 7:
                setLong( LONG_EDEFAULT );
                return;
            case 8:
                setShort( SHORT_EDEFAULT );
                return;
            case 9:
                setSigned( SIGNED_EDEFAULT );
                return;
            case 10:
                setUnsigned( UNSIGNED_EDEFAULT );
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
                // Identity comparison works here because enum constants are singletons.
                return basicDataType != BASIC_DATA_TYPE_EDEFAULT;
            case 7:
                // With a false default, this is true exactly when the bit is set.
                return ( ( eFlags & LONG_EFLAG ) != 0 ) != LONG_EDEFAULT;
            case 8:
                return ( ( eFlags & SHORT_EFLAG ) != 0 ) != SHORT_EDEFAULT;
            case 9:
                return ( ( eFlags & SIGNED_EFLAG ) != 0 ) != SIGNED_EDEFAULT;
            case 10:
                return ( ( eFlags
                    & UNSIGNED_EFLAG ) != 0 ) != UNSIGNED_EDEFAULT;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy falls back to the base form without listing the attributes.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (basicDataType: " );
        result.append( basicDataType );
        result.append( ", long: " );
        // The modifiers are printed from the bits directly, in the same order as the feature IDs.
        result.append( ( eFlags & LONG_EFLAG ) != 0 );
        result.append( ", short: " );
        result.append( ( eFlags & SHORT_EFLAG ) != 0 );
        result.append( ", signed: " );
        result.append( ( eFlags & SIGNED_EFLAG ) != 0 );
        result.append( ", unsigned: " );
        result.append( ( eFlags & UNSIGNED_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPPrimitiveTypeImpl
