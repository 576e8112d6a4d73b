/*
 * Represents a source file as a resource that carries three string attributes and a list of
 * declarations. The attributes are the body extension, the header extension and an optional
 * header-protection macro, at IDs 7, 8 and 9. The declarations list, at ID 10, is a containment
 * with an inverse: each declaration points back to this file through its feature 4. eInverseAdd
 * and eInverseRemove let a declaration join or leave the list from its own side. The reflective
 * eGet, eSet, eUnset and eIsSet methods cover IDs 7 to 10 and pass lower IDs to CPPResourceImpl.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPSourceFile;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Source File</b></em>'.
 */
public class CPPSourceFileImpl
    extends CPPResourceImpl
    implements CPPSourceFile
{
    /**
     * "cpp" is the default. eIsSet uses equals, so explicitly setting "cpp" still counts as unset.
     */
    protected static final String BODY_EXTENSION_EDEFAULT = "cpp";

    protected String bodyExtension = BODY_EXTENSION_EDEFAULT;

    /**
     * "h" is the default, and it works the same way as the body extension.
     */
    protected static final String HEADER_EXTENSION_EDEFAULT = "h";

    protected String headerExtension = HEADER_EXTENSION_EDEFAULT;

    /**
     * A null default means no macro is chosen until one is set.
     */
    protected static final String HEADER_PROTECTION_MACRO_EDEFAULT = null;

    protected String headerProtectionMacro = HEADER_PROTECTION_MACRO_EDEFAULT;

    protected EList<CPPDeclaration> declarations;

    protected CPPSourceFileImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_SOURCE_FILE;
    }

    @Override
    public String getBodyExtension( )
    {
        return bodyExtension;
    }

    @Override
    public void setBodyExtension( String newBodyExtension )
    {
        String oldBodyExtension = bodyExtension;
        // The value is stored as given, with no check. Setting null makes eIsSet report true,
        // because null differs from "cpp".
        bodyExtension = newBodyExtension;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldBodyExtension, bodyExtension ) );
    }

    @Override
    public String getHeaderExtension( )
    {
        return headerExtension;
    }

    @Override
    public void setHeaderExtension( String newHeaderExtension )
    {
        String oldHeaderExtension = headerExtension;
        headerExtension = newHeaderExtension;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8,
                oldHeaderExtension, headerExtension ) );
    }

    @Override
    public String getHeaderProtectionMacro( )
    {
        return headerProtectionMacro;
    }

    @Override
    public void setHeaderProtectionMacro( String newHeaderProtectionMacro )
    {
        String oldHeaderProtectionMacro = headerProtectionMacro;
        headerProtectionMacro = newHeaderProtectionMacro;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 9,
                oldHeaderProtectionMacro, headerProtectionMacro ) );
    }

    @Override
    public EList<CPPDeclaration> getDeclarations( )
    {
        // The list is created lazily on first access. eIsSet and toString read the field directly,
        // so they never create it.
        if ( declarations == null )
        {
            // The arguments are the element class, the owner, the owner's feature ID 10 and the
            // declaration's inverse feature ID 4. Adding a declaration sets its container to this
            // file and removes it from any previous container.
            declarations = new EObjectContainmentWithInverseEList<CPPDeclaration>(
                CPPDeclaration.class, this, 10, 4 );
        }
        return declarations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 10:
                // Called when a declaration attaches itself from its own side. basicAdd inserts
                // without calling back to the declaration, which stops the two ends from looping.
                // The double cast only changes the generic type.
                return ( ( InternalEList<InternalEObject> ) ( InternalEList<?> ) getDeclarations( ) )
                    .basicAdd( otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 10:
                // Likewise removes without calling back, because the declaration is already
                // detaching itself.
                return ( ( InternalEList<?> ) getDeclarations( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                return getBodyExtension( );
            case 8:
                return getHeaderExtension( );
            case 9:
                return getHeaderProtectionMacro( );
            case 10:
                return getDeclarations( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                setBodyExtension( ( String ) newValue );
                return;
            case 8:
                setHeaderExtension( ( String ) newValue );
                return;
            case 9:
                setHeaderProtectionMacro( ( String ) newValue );
                return;
            case 10:
                // Replaces the whole list: clear detaches every current declaration, then addAll
                // adds the new ones in the collection's iteration order. A declaration in both
                // lists is removed and then added again.
                getDeclarations( ).clear( );
                getDeclarations( ).addAll(
                    ( Collection<? extends CPPDeclaration> ) newValue );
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
                setBodyExtension( BODY_EXTENSION_EDEFAULT );
                return;
            case 8:
                setHeaderExtension( HEADER_EXTENSION_EDEFAULT );
                return;
            case 9:
                setHeaderProtectionMacro( HEADER_PROTECTION_MACRO_EDEFAULT );
                return;
            case 10:
                // Unsetting empties the list, and every removed declaration loses this file as its
                // container.
                getDeclarations( ).clear( );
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
                // The branches follow the generated pattern. For the body and header extensions
                // the default is non-null, so the equals branch is the one that runs, and a null
                // value counts as set.
                return BODY_EXTENSION_EDEFAULT == null ? bodyExtension != null
                    : !BODY_EXTENSION_EDEFAULT.equals( bodyExtension );
            case 8:
                return HEADER_EXTENSION_EDEFAULT == null
                    ? headerExtension != null
                    : !HEADER_EXTENSION_EDEFAULT.equals( headerExtension );
            case 9:
                return HEADER_PROTECTION_MACRO_EDEFAULT == null
                    ? headerProtectionMacro != null
                    : !HEADER_PROTECTION_MACRO_EDEFAULT
                        .equals( headerProtectionMacro );
            case 10:
                // A list that was never created and an empty list both count as unset.
                return declarations != null && !declarations.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        // The declarations are left out, so the text stays short whatever the list holds.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (bodyExtension: " );
        result.append( bodyExtension );
        result.append( ", headerExtension: " );
        result.append( headerExtension );
        result.append( ", headerProtectionMacro: " );
        result.append( headerProtectionMacro );
        result.append( ')' );
        return result.toString( );
    }

} //CPPSourceFileImpl
