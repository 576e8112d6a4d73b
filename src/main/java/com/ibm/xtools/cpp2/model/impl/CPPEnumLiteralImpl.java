/*
 * Holds one enumeration literal of a C++ code model as an EMF object. It has five string
 * attributes (header and body preface and ending text, and the literal's value) and a container
 * link to its owning CPPEnum. Each setter stores the new value and raises a SET notification when
 * listeners are attached, and the reflective eGet, eSet, eUnset and eIsSet switch on feature IDs 6
 * to 11 to reach those accessors. The enum link is two-sided: setEnum, eInverseAdd, eInverseRemove
 * and eBasicRemoveFromContainerFeature work together so the literal's container pointer and the
 * enum's feature 12 change together. IDs 6 to 9 are also translated to and from the
 * CPPBracketedElement numbering 0 to 3.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBracketedElement;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Enum Literal</b></em>'.
 */
public class CPPEnumLiteralImpl
    extends CPPNamedNodeImpl
    implements CPPEnumLiteral
{
    /**
     * Every attribute default in this class is null, so a new literal starts with all five strings
     * unset, and eUnset returns them to null.
     */
    protected static final String HEADER_PREFACE_EDEFAULT = null;

    protected String headerPreface = HEADER_PREFACE_EDEFAULT;

    protected static final String HEADER_ENDING_EDEFAULT = null;

    protected String headerEnding = HEADER_ENDING_EDEFAULT;

    protected static final String BODY_PREFACE_EDEFAULT = null;

    protected String bodyPreface = BODY_PREFACE_EDEFAULT;

    protected static final String BODY_ENDING_EDEFAULT = null;

    protected String bodyEnding = BODY_ENDING_EDEFAULT;

    protected static final String VALUE_EDEFAULT = null;

    protected String value = VALUE_EDEFAULT;

    protected CPPEnumLiteralImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_ENUM_LITERAL;
    }

    @Override
    public String getHeaderPreface( )
    {
        return headerPreface;
    }

    @Override
    public void setHeaderPreface( String newHeaderPreface )
    {
        // The old value is captured so the notification can carry both old and new values. The
        // field is always written, and a notification is built whenever eNotificationRequired
        // reports listeners, even if the new value equals the old one. Feature 6 matches case 6 in
        // the reflective switches below.
        String oldHeaderPreface = headerPreface;
        headerPreface = newHeaderPreface;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldHeaderPreface, headerPreface ) );
    }

    @Override
    public String getHeaderEnding( )
    {
        return headerEnding;
    }

    @Override
    public void setHeaderEnding( String newHeaderEnding )
    {
        // Same store-then-notify pattern, reported as feature 7.
        String oldHeaderEnding = headerEnding;
        headerEnding = newHeaderEnding;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldHeaderEnding, headerEnding ) );
    }

    @Override
    public String getBodyPreface( )
    {
        return bodyPreface;
    }

    @Override
    public void setBodyPreface( String newBodyPreface )
    {
        // Same store-then-notify pattern, reported as feature 8.
        String oldBodyPreface = bodyPreface;
        bodyPreface = newBodyPreface;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8,
                oldBodyPreface, bodyPreface ) );
    }

    @Override
    public String getBodyEnding( )
    {
        return bodyEnding;
    }

    @Override
    public void setBodyEnding( String newBodyEnding )
    {
        // Same store-then-notify pattern, reported as feature 9.
        String oldBodyEnding = bodyEnding;
        bodyEnding = newBodyEnding;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 9,
                oldBodyEnding, bodyEnding ) );
    }

    @Override
    public String getValue( )
    {
        return value;
    }

    @Override
    public void setValue( String newValue )
    {
        // Same store-then-notify pattern, reported as feature 10.
        String oldValue = value;
        value = newValue;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldValue, value ) );
    }

    @Override
    public CPPEnum getEnum( )
    {
        // Feature 11 is the enum containment slot. If this object sits in some other container
        // through another feature, or in none, the method returns null instead of casting that
        // container.
        if ( eContainerFeatureID( ) != 11 )
            return null;
        return ( CPPEnum ) eInternalContainer( );
    }

    public NotificationChain basicSetEnum( CPPEnum newEnum,
        NotificationChain msgs )
    {
        // Only sets the container pointer and feature ID and appends the resulting notification to
        // msgs. The enum's side is left alone, so the caller is responsible for updating the
        // opposite end.
        msgs = eBasicSetContainer( ( InternalEObject ) newEnum, 11, msgs );
        return msgs;
    }

    @Override
    public void setEnum( CPPEnum newEnum )
    {
        // Full rewiring runs when the enum differs from the current container, or when the same
        // object holds this literal through another feature. Otherwise, for example setEnum(null)
        // on an uncontained literal or setting the current enum again, only a SET notification
        // with identical old and new values is sent.
        if ( newEnum != eInternalContainer( )
            || ( eContainerFeatureID( ) != 11 && newEnum != null ) )
        {
            // Rejects an enum that lies inside this literal's own containment tree, which would
            // make the literal contain itself.
            if ( EcoreUtil.isAncestor( this, newEnum ) )
                throw new IllegalArgumentException(
                    "Recursive containment not allowed for " + toString( ) );
            NotificationChain msgs = null;
            // Detaching from the old container comes first, so the old owner drops this literal
            // and queues its notification before the new link exists.
            if ( eInternalContainer( ) != null )
                msgs = eBasicRemoveFromContainer( msgs );
            // Asks the new enum to record this literal under its feature 12; the literal's own
            // container pointer is set afterwards by basicSetEnum.
            if ( newEnum != null )
                msgs = ( ( InternalEObject ) newEnum ).eInverseAdd( this, 12,
                    CPPEnum.class, msgs );
            msgs = basicSetEnum( newEnum, msgs );
            // The notifications queued by removal, addition and the container change are sent
            // together, once both ends agree.
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 11, newEnum,
                newEnum ) );
    }

    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        // Called from the enum's side when it takes this literal under feature 11. Any previous
        // container is detached first so the literal never has two owners; then the pointer is set
        // without calling back to the enum.
        switch ( featureID )
        {
            case 11:
                if ( eInternalContainer( ) != null )
                    msgs = eBasicRemoveFromContainer( msgs );
                return basicSetEnum( ( CPPEnum ) otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 11:
                // Called when the enum removes this literal. Clearing the pointer through
                // basicSetEnum avoids asking the enum to remove it a second time.
                return basicSetEnum( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eBasicRemoveFromContainerFeature(
        NotificationChain msgs )
    {
        // Runs when the literal leaves its container. If it is held through feature 11, the enum
        // is told to remove it from its feature 12; any other container feature falls to the
        // superclass.
        switch ( eContainerFeatureID( ) )
        {
            case 11:
                return eInternalContainer( ).eInverseRemove( this, 12,
                    CPPEnum.class, msgs );
        }
        return super.eBasicRemoveFromContainerFeature( msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        // Features 6 to 11 are answered here and lower IDs go to the superclass. The resolve and
        // coreType flags play no part for these features.
        switch ( featureID )
        {
            case 6:
                return getHeaderPreface( );
            case 7:
                return getHeaderEnding( );
            case 8:
                return getBodyPreface( );
            case 9:
                return getBodyEnding( );
            case 10:
                return getValue( );
            case 11:
                return getEnum( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 6:
                setHeaderPreface( ( String ) newValue );
                return;
            case 7:
                setHeaderEnding( ( String ) newValue );
                return;
            case 8:
                setBodyPreface( ( String ) newValue );
                return;
            case 9:
                setBodyEnding( ( String ) newValue );
                return;
            case 10:
                setValue( ( String ) newValue );
                return;
            case 11:
                // Goes through the full setEnum path, so a reflective set also updates the enum's
                // side and checks for containment cycles.
                setEnum( ( CPPEnum ) newValue );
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
                setHeaderPreface( HEADER_PREFACE_EDEFAULT );
                return;
            case 7:
                setHeaderEnding( HEADER_ENDING_EDEFAULT );
                return;
            case 8:
                setBodyPreface( BODY_PREFACE_EDEFAULT );
                return;
            case 9:
                setBodyEnding( BODY_ENDING_EDEFAULT );
                return;
            case 10:
                setValue( VALUE_EDEFAULT );
                return;
            case 11:
                // Unsetting the enum removes the literal from its current enum through setEnum's
                // rewiring, since null differs from a non-null container.
                setEnum( ( CPPEnum ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        // With null defaults, a string feature counts as set whenever it is non-null, so an empty
        // string is reported as set.
        switch ( featureID )
        {
            case 6:
                return HEADER_PREFACE_EDEFAULT == null ? headerPreface != null
                    : !HEADER_PREFACE_EDEFAULT.equals( headerPreface );
            case 7:
                return HEADER_ENDING_EDEFAULT == null ? headerEnding != null
                    : !HEADER_ENDING_EDEFAULT.equals( headerEnding );
            case 8:
                return BODY_PREFACE_EDEFAULT == null ? bodyPreface != null
                    : !BODY_PREFACE_EDEFAULT.equals( bodyPreface );
            case 9:
                return BODY_ENDING_EDEFAULT == null ? bodyEnding != null
                    : !BODY_ENDING_EDEFAULT.equals( bodyEnding );
            case 10:
                return VALUE_EDEFAULT == null ? value != null
                    : !VALUE_EDEFAULT.equals( value );
            case 11:
                // The enum link counts as set only while this literal is contained through feature
                // 11.
                return getEnum( ) != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Translates this class's feature IDs into the CPPBracketedElement numbering. For example,
        // derived 8 (bodyPreface) becomes 2, while 10 (value) gives -1, meaning it has no
        // counterpart there.
        if ( baseClass == CPPBracketedElement.class )
        {
            switch ( derivedFeatureID )
            {
                case 6:
                    return 0;
                case 7:
                    return 1;
                case 8:
                    return 2;
                case 9:
                    return 3;
                default:
                    return -1;
            }
        }
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class<?> baseClass )
    {
        // Inverse of the mapping above: base IDs 0 to 3 become 6 to 9, so base 3 returns 9
        // (bodyEnding), and any other base ID gives -1.
        if ( baseClass == CPPBracketedElement.class )
        {
            switch ( baseFeatureID )
            {
                case 0:
                    return 6;
                case 1:
                    return 7;
                case 2:
                    return 8;
                case 3:
                    return 9;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID( baseFeatureID, baseClass );
    }

    @Override
    public String toString( )
    {
        // A proxy shows only the superclass text. Otherwise the five strings are appended, and a
        // null field prints as the word null.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (headerPreface: " );
        result.append( headerPreface );
        result.append( ", headerEnding: " );
        result.append( headerEnding );
        result.append( ", bodyPreface: " );
        result.append( bodyPreface );
        result.append( ", bodyEnding: " );
        result.append( bodyEnding );
        result.append( ", value: " );
        result.append( value );
        result.append( ')' );
        return result.toString( );
    }

} //CPPEnumLiteralImpl
